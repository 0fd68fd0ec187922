/*
 * Loads the game's images from paired resources: a .inf table of big-endian (offset, length) int
 * pairs, read by readInfoTable, and a .dat archive that holds the image data back to back. Each
 * loader reads the whole archive into one temporary buffer sized from the last table entry. It
 * then decodes the entries in a fixed order into public Image fields, which the rest of the
 * program reads directly. Every loader except loadData returns early while its guard field is
 * non-null, and the two release methods null groups of fields so that the next load call rebuilds
 * them. loadData keeps raw bytes instead of decoded images.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ImageCache {

	private int status = 0;
	
    /**
     * Decoded once from /data/bar.png by loadData; neither release method clears it, so later
     * loadData calls skip the decode.
     */
    public Image barImage;
	
	/**
	 * Raw bytes of the sixth etc.dat block; loadData copies them out but does not decode them into
	 * an Image.
	 */
	public byte[] endingImageData;
	/**
	 * Three rows of three, filled row by row from chr.dat entries 0 to 8; also the guard
	 * loadChrImages checks.
	 */
	public Image[][] chrSprites;
    /**
     * Filled from chr.dat entries 11 to 13, after the two chrExtras entries.
     */
    public Image[] chrSide;
    /**
     * chr.dat entries 9 and 10, read between chrSprites and chrSide.
     */
    public Image[] chrExtras;
    public byte[] logoImageData;
    /**
     * First fire.dat entry and the guard for loadFireImages; it is set only when that first decode
     * succeeds.
     */
    public Image fireMain;
    public Image[] fireFrames;
    public Image[] fireSideFrames;
    public Image[] fireEndFrames;
    public Image fireGlow;
    public Image fireSpark;

	//for load item	
    public Image[] itemSprites;
    public Image[] itemExtras;

    public byte[] promptImageData;
    public byte[] promptBlinkImageData;
    public byte[] introImageData;
    public byte[] splashImageData;
    /**
     * Guard shared by both dungeon loaders; holds the three leading tiles of whichever of 2d.dat
     * or 3d.dat was loaded last.
     */
    public Image[] dungeonTiles;
    public Image t_cnr;
    public Image[] t_tlu;
    public Image[] t_tld;
    public Image i_mop;
    /**
     * Two rows when the 2D set is loaded and three rows for the 3D set, so code indexing it should
     * loop on its length.
     */
    public Image[][] t_tbtl;
    public Image[] tiles3d;
    public Image[] dungHideBlack;
    public Image[] dungHideBlackOut;

	public Image[] em_ptn_hd;
	public Image[] em_ptn_bd;
	public Image[] em_ptn_hd2;
	public Image[] em_ptn_bd2;
	public Image[] em_pk_dsg;
	
	public Image[] em_i_door;
	public Image[] em_ills;
	public Image[] em_ills2;

	public Image[] sl_pdp;
	public Image[] em_i_tbr;
	public Image em_t_tbs2;
	public Image[] em_t_bs;
	public Image[] em_t_ls;
	public Image[] em_t_rs;

	public Image[] em_i_cover3;
	public Image em_i_cover2;

	public Image em_i_wa;
	public Image[][] emGrid;
	public Image[] em_seq;
	public Image[][] em_anim3;

	public Image[] bo2_fire4;
	public Image emfireMain;
	public Image[] emfirePair;
	public Image[] enemyShotImages;
	public Image[] bo_chr_koda;
	/**
	 * Guard for loadUnnImages: two rows of six from un.dat, cleared together with bo_chr_koda by
	 * releaseDungeonImages.
	 */
	public Image[][] bo_chr3;
	
	/**
	 * Splits etc.dat into six image blocks in table order: splash, logo, prompt, prompt blink,
	 * intro, ending. The first block is copied from offset 0 whatever its table offset says, so the
	 * archive must start with it.
	 */
	public void loadData()
	{
		// Index of the block being copied, printed on failure so that 0 to 5 point at splash
		// through ending; 0 also covers failures before the first copy.
		int info_cnt = 0;
		try
		{
			//barのみメモリイメージ化
			if(barImage == null) 	barImage = Image.createImage("/data/bar.png");

			// If the table cannot be read this is null, and the first index below throws inside
			// the try, so the catch reports it with info_cnt 0.
			int[][] info_em = readInfoTable("/etc.inf");
			InputStream is2;
			is2 = this.getClass().getResourceAsStream("/etc.dat");
			// Sized to the end of the last table entry: a last entry of offset 1200 and length 300
			// gives a 1500-byte buffer. This relies on the last entry lying furthest into the
			// archive.
			byte[] tmpDataAll = new byte[info_em[info_em.length-1][0] + info_em[info_em.length-1][1]];
			// readFully keeps reading until the buffer is full, as one read call may return fewer
			// bytes.
			new DataInputStream(is2).readFully(tmpDataAll);
			splashImageData = new byte[info_em[info_cnt][1]];
			System.arraycopy(tmpDataAll, 0, splashImageData, 0, info_em[info_cnt][1]);
			info_cnt++;
			
			logoImageData = new byte[info_em[info_cnt][1]];
			// Each later block copies its length in bytes from its table offset into a fresh array
			// of exactly that length.
			System.arraycopy(tmpDataAll, info_em[info_cnt][0], logoImageData, 0, info_em[info_cnt][1]);
			info_cnt++;
			
			promptImageData = new byte[info_em[info_cnt][1]];
			System.arraycopy(tmpDataAll, info_em[info_cnt][0], promptImageData, 0, info_em[info_cnt][1]);
			info_cnt++;	
			
			promptBlinkImageData = new byte[info_em[info_cnt][1]];
			System.arraycopy(tmpDataAll, info_em[info_cnt][0], promptBlinkImageData, 0, info_em[info_cnt][1]);
			info_cnt++;		
			
			introImageData = new byte[info_em[info_cnt][1]];
			System.arraycopy(tmpDataAll, info_em[info_cnt][0], introImageData, 0, info_em[info_cnt][1]);
			info_cnt++;				
				
			endingImageData = new byte[info_em[info_cnt][1]];
			System.arraycopy(tmpDataAll, info_em[info_cnt][0], endingImageData, 0, info_em[info_cnt][1]);

			// Dropping the whole-archive buffer before the collection lets it be reclaimed,
			// leaving only the six block copies.
			tmpDataAll = null;
			System.gc();
			is2.close();

			
		} catch (Exception e){
			System.out.println("byte create err" + e +info_cnt);
		}
	}
	
	
	/**
	 * Only asks the VM to run the garbage collector; no field is released here.
	 */
	public void collect()
	{
		System.gc();
	}
		/**
		 * Nulls the em and chr images, including the guards em_ptn_hd and chrSprites, so
		 * loadEmImages and loadChrImages reload on their next call. em_anim3 and enemyShotImages
		 * are not cleared, but loadEmImages replaces them when it runs again.
		 */
		public void releaseImages()
		{
			em_ptn_hd = null;
			em_ptn_bd = null;
			em_ptn_hd2 = null;
			em_ptn_bd2 = null;
			em_ills = null;
			em_ills2 = null;
			em_t_ls = null;
			em_t_rs = null;
			em_i_door = null;
			sl_pdp = null;
	 		em_pk_dsg = null;
			em_i_wa = null;
			em_t_tbs2 = null;
			em_i_cover2 = null;
			em_t_bs = null;
			em_i_tbr = null;
			em_i_cover3 = null;
			emGrid = null;
			em_seq = null;

			chrSprites = null;
			chrExtras = null;
			chrSide = null;
			// Collecting right after the nulling lets the dropped images be reclaimed before any
			// reload allocates new ones.
			System.gc();
		}
	
		
		/**
		 * Loads em, then chr, collecting between them so the first archive buffer can be reclaimed
		 * before the second is allocated; each loader returns at once if its set is already
		 * present.
		 */
		public void loadAllImages()
		{
			loadEmImages();
			System.gc();
			loadChrImages();
			System.gc();
		}
	
		/**
		 * Runs the same sequence as loadAllImages and adds the fire set, in the order em, chr,
		 * fire, with a collection after each.
		 */
		public void loadCoreImages(int status)
		{
			// em, chr and fire images into memory
			try{	
				loadEmImages();
				System.gc();
				loadChrImages();
				System.gc();
				loadFireImages();
				System.gc();
			} catch (Exception e){
				//画像ロードに失敗　エラーのみはく
				System.out.println("gameImage load err:" + e);
			}

		}

		
		/**
		 * Clears both dungeon sets and the un.dat images, so whichever dungeon loader runs next
		 * passes its dungeonTiles guard and loadUnnImages passes its bo_chr3 guard.
		 */
		public void releaseDungeonImages()
		{
			dungeonTiles = null;
			t_tlu = null;
			t_cnr = null;
			i_mop = null;
			dungeonTiles = null;
			tiles3d = null;
			dungHideBlack = null;
			dungHideBlackOut  = null;
			t_tbtl = null;
			t_tld = null;
			bo_chr_koda= null;
			bo_chr3= null;
					
			System.gc();
		}
	
	/**
	 * Decodes emfire2.dat in order: emfireMain, the two emfirePair images, then seven bo2_fire4
	 * frames, ten entries in all. If the emfireMain decode fails it stays null and the next call
	 * tries again; a failure after it leaves the set partly filled, and later calls return early.
	 */
	public void loadEmfireImages()
		{
			if(emfireMain != null) return;
			
				int[][] info_em = readInfoTable("/emfire2.inf");
				bo2_fire4 = new Image[7];
				emfirePair = new Image[2];
				try{
					InputStream is;
					is = this.getClass().getResourceAsStream("/emfire2.dat");
					byte[] tmpData = new byte[info_em[info_em.length-1][0] + info_em[info_em.length-1][1]];
					new DataInputStream(is).readFully(tmpData);
					// The stream is closed straight after reading because every decode below works
					// from the in-memory buffer.
					is.close();
					int info_cnt = 0;
					emfireMain = Image.createImage(tmpData,info_em[info_cnt][0],info_em[info_cnt][1]);
					info_cnt++;
					emfirePair[0] = Image.createImage(tmpData,info_em[info_cnt][0],info_em[info_cnt][1]);
					info_cnt++;
					emfirePair[1] = Image.createImage(tmpData,info_em[info_cnt][0],info_em[info_cnt][1]);					
					info_cnt++;
					
					for(int i=0;i<bo2_fire4.length;i++)
					{
						bo2_fire4[i] = Image.createImage(tmpData,info_em[info_cnt][0],info_em[info_cnt][1]);
						info_cnt++;
					}
					
					tmpData = null;
				} catch (Exception e){
					System.out.println("fireImage load err:" + e);
				}				
			
		}	
	
	/**
	 * 2D dungeon set from 2d.dat, 15 entries in order: 3 tiles, 2x2 t_tbtl, 2 t_tlu, t_cnr, i_mop,
	 * 2 dungHideBlack, 2 dungHideBlackOut. Shares the dungeonTiles guard with the 3D loader, so
	 * only one of the two sets is loaded until releaseDungeonImages runs.
	 */
	public void loadDungeon2dImages()
		{if(dungeonTiles != null) return;
	
		int[][] info_em = readInfoTable("/2d.inf");
		
		dungeonTiles = null;
		t_tbtl = null;
		t_tlu = null;
		dungHideBlackOut = null;
		dungHideBlack = null;
		
		// Collecting before the new arrays are allocated frees any images these fields still held.
		System.gc();
		
		dungeonTiles = new Image[3];
		// Two rows of two here against three rows in the 3D loader; the loop below reads
		// t_tbtl.length rows, so it consumes 4 table entries.
		t_tbtl= new Image[2][2];
		
		t_tlu = new Image[2];
		dungHideBlackOut = new Image[2];
		dungHideBlack = new Image[2];
		// Advances by one per decoded image, so the field order below must match the archive order
		// exactly; an added or dropped line shifts every later image.
		int info_cnt = 0;
		try{
			InputStream is2;
			is2 = this.getClass().getResourceAsStream("/2d.dat");
			byte[] tmpDataAll = new byte[info_em[info_em.length-1][0] + info_em[info_em.length-1][1]];
			// readFully throws EOFException if the archive is shorter than the table claims, and
			// the catch below reports it.
			new DataInputStream(is2).readFully(tmpDataAll);
			is2.close();
			
			dungeonTiles[0] = Image.createImage(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;
			dungeonTiles[1] = Image.createImage(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;	
			dungeonTiles[2] = Image.createImage(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;
				
			for(int i=0;i<t_tbtl.length;i++)
			{
				t_tbtl[i][0] = Image.createImage(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
				info_cnt++;
				t_tbtl[i][1] = Image.createImage(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
				info_cnt++;
			}	
			t_tlu[0] = Image.createImage(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;
			t_tlu[1] = Image.createImage(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;
			
			t_cnr = Image.createImage(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;
			i_mop = Image.createImage(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;

			dungHideBlack[0] = Image.createImage(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;
			dungHideBlack[1] = Image.createImage(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;
			dungHideBlackOut[0] = Image.createImage(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;
			dungHideBlackOut[1] = Image.createImage(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;										
			
			tmpDataAll = null;
			System.gc();

		} catch (Exception e){
			// A decode failure stops the sequence and leaves the remaining slots null while
			// dungeonTiles stays non-null, so later calls return early until releaseDungeonImages
			// runs.
			System.out.println("2d dungun img load err:" + e + " createCnt");
		}
	}
	
	/**
	 * Decodes 3d.dat in order: 3 dungeonTiles, t_tbtl as 3 rows of 2 row by row, 6 tiles3d, then 4
	 * t_tld, 19 entries. It shares the dungeonTiles guard with the 2D loader and does not touch
	 * the 2D-only fields such as t_tlu or dungHideBlack.
	 */
	public void loadDungeon3dImages()
		{if(dungeonTiles != null) return;
		
		int[][] info_em = readInfoTable("/3d.inf");
		
		dungeonTiles = null;
		t_tbtl = null;
		tiles3d = null;
		t_tld = null;
		
		System.gc();
		
		dungeonTiles = new Image[3];
		// Three rows here against two in the 2D set, so the loop below takes 6 entries.
		t_tbtl= new Image[3][2];
		
		tiles3d = new Image[6];
		t_tld = new Image[4];
		int info_cnt = 0;
		try{
			InputStream is2;
			is2 = this.getClass().getResourceAsStream("/3d.dat");
			byte[] tmpDataAll = new byte[info_em[info_em.length-1][0] + info_em[info_em.length-1][1]];
			new DataInputStream(is2).readFully(tmpDataAll);
			is2.close();
			
			dungeonTiles[0] = Image.createImage(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;
			dungeonTiles[1] = Image.createImage(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;	
			dungeonTiles[2] = Image.createImage(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;
				
			for(int i=0;i<t_tbtl.length;i++)
			{
				t_tbtl[i][0] = Image.createImage(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
				info_cnt++;
				t_tbtl[i][1] = Image.createImage(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
				info_cnt++;
			}	
			
			for(int i=0;i<tiles3d.length;i++)
			{
				tiles3d[i] = Image.createImage(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
				info_cnt++;
			}	
			for(int i=0;i<t_tld.length;i++)
			{
				t_tld[i] = Image.createImage(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
				info_cnt++;
			}

			tmpDataAll = null;
			System.gc();

		} catch (Exception e){
			System.out.println("3d dungun img load err:" + e);
		}
	
	}	

	
	/**
	 * Decodes un.dat as 12 bo_chr3 images, two rows of six with each row filled left to right,
	 * then 5 bo_chr_koda images, 17 entries in all.
	 */
	public void loadUnnImages()
	{
		if(bo_chr3 != null) return;
	
		int[][] info_em = readInfoTable("/un.inf");
		
		bo_chr_koda = new Image[5];
        bo_chr3 = new Image[2][6];
		
		int info_cnt = 0;
		// Printed on failure: 0 means the table or the read failed, 1 a bo_chr3 decode, 2 a
		// bo_chr_koda decode.
		int stepFlg = 0;
		try{
			InputStream is2;
			is2 = this.getClass().getResourceAsStream("/un.dat");
			byte[] tmpDataAll = new byte[info_em[info_em.length-1][0] + info_em[info_em.length-1][1]];
			new DataInputStream(is2).readFully(tmpDataAll);
			is2.close();
			

			stepFlg = 1;
			for(int i=0;i<bo_chr3.length;i++)
			{
				bo_chr3[i][0] = Image.createImage(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
				info_cnt++;
				bo_chr3[i][1] = Image.createImage(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
				info_cnt++;
				bo_chr3[i][2] = Image.createImage(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
				info_cnt++;				
				
				bo_chr3[i][3] = Image.createImage(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
				info_cnt++;
				bo_chr3[i][4] = Image.createImage(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
				info_cnt++;
				bo_chr3[i][5] = Image.createImage(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
				info_cnt++;
			}

			stepFlg = 2;
			for(int i=0;i<bo_chr_koda.length;i++)
			{
				bo_chr_koda[i] = Image.createImage(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
				info_cnt++;
			}	

			
			tmpDataAll = null;
			System.gc();
		} catch (Exception e){
			System.out.println("unn image load err:" + e +"."+ stepFlg);
		}
				
				
	}
		/**
		 * Maps a target code to the first frame of an em field and returns its width; codes 0 to
		 * 11, 13, 16, 17, 20 and 21 are mapped, and any other code, such as 12 or 15, returns the
		 * default 3. The em set must be loaded first, because a null field or a slot left null by
		 * createImageSafe throws NullPointerException here.
		 */
		public int getImageWidth(int target)
		{
			int tmpWidth =3;
			if(target == 0)
			{
				tmpWidth = em_ptn_hd[0].getWidth();
			}
			else if(target == 1)
			{
				tmpWidth = em_ptn_bd[0].getWidth();
			}

			else if(target == 2)
			{
				tmpWidth = em_ptn_hd2[0].getWidth();
			}
			else if(target == 3)
			{
				tmpWidth = em_ptn_bd2[0].getWidth();
			}
			else if(target == 4)
			{
				tmpWidth = em_pk_dsg[0].getWidth();
			}
			else if(target == 5)
			{
				tmpWidth = em_ills[0].getWidth();
			}
			else if(target == 6)
			{
				tmpWidth = em_i_wa.getWidth();
			}
			else if(target == 7)
			{
				tmpWidth = em_ills2[0].getWidth();
			}
			else if(target == 8)
			{
				tmpWidth = em_t_ls[0].getWidth();
			}
			else if(target == 9)
			{
				tmpWidth = em_t_rs[0].getWidth();
			}
			else if(target == 10)
			{
				tmpWidth = em_t_tbs2.getWidth();
			}
			else if(target == 11)
			{
				tmpWidth = em_i_cover2.getWidth();
			}
			else if(target == 13)
			{
				tmpWidth = em_t_bs[0].getWidth();
			}
			else if(target == 16)
			{
				tmpWidth = em_i_door[0].getWidth();
			}
			else if(target == 17)
			{
				tmpWidth = sl_pdp[0].getWidth();
			}
			else if(target == 20)
			{
				tmpWidth = em_i_tbr[0].getWidth();
			}
			else if(target == 21)
			{
				tmpWidth = em_i_cover3[0].getWidth();
			}

			return tmpWidth;
		}
		/**
		 * Uses the same code table as getImageWidth and returns the height; unmapped codes give 3.
		 */
		public int getImageHeight(int target)
		{
			int tmpHeight =3;
			if(target == 0)
			{
				tmpHeight = em_ptn_hd[0].getHeight();
			}
			else if(target == 1)
			{
				tmpHeight = em_ptn_bd[0].getHeight();
			}

			else if(target == 2)
			{
				tmpHeight = em_ptn_hd2[0].getHeight();
			}
			else if(target == 3)
			{
				tmpHeight = em_ptn_bd2[0].getHeight();
			}
			else if(target == 4)
			{
				tmpHeight = em_pk_dsg[0].getHeight();
			}
			else if(target == 5)
			{
				tmpHeight = em_ills[0].getHeight();
			}
			else if(target == 6)
			{
				tmpHeight = em_i_wa.getHeight();
			}
			else if(target == 7)
			{
				tmpHeight = em_ills2[0].getHeight();
			}
			else if(target == 8)
			{
				tmpHeight = em_t_ls[0].getHeight();
			}
			else if(target == 9)
			{
				tmpHeight = em_t_rs[0].getHeight();
			}
			else if(target == 10)
			{
				tmpHeight = em_t_tbs2.getHeight();
			}
			else if(target == 11)
			{
				tmpHeight = em_i_cover2.getHeight();
			}
			else if(target == 13)
			{
				tmpHeight = em_t_bs[0].getHeight();
			}
			else if(target == 16)
			{
				tmpHeight = em_i_door[0].getHeight();
			}
			else if(target == 17)
			{
				tmpHeight = sl_pdp[0].getHeight();
			}
			else if(target == 20)
			{
				tmpHeight = em_i_tbr[0].getHeight();
			}
			else if(target == 21)
			{
				tmpHeight = em_i_cover3[0].getHeight();
			}

			return tmpHeight;
		}
		
		//共通情報ファイル読み込み　実装
		public int[][] readInfoTable(String infFileName)
		{
			// Reads a big-endian int count, then that many (offset, length) int pairs; a count of
			// 2 yields rows {off0, len0} and {off1, len1}. Any failure, including a missing
			// resource, prints a message and returns null, and each caller's first index into the
			// result then throws inside its own try.
			try{
				// image file info data
				InputStream is = this.getClass().getResourceAsStream(infFileName);
			    DataInputStream dis = new DataInputStream(is);

			    int entryCount = dis.readInt();
			    // A negative count throws NegativeArraySizeException, which the catch below
			    // handles like any other failure.
			    int[][] img_info_tbl = new int[entryCount][2];
			    for(int i=0; i<entryCount; i++){
			    	img_info_tbl[i][0] = dis.readInt();
			    	img_info_tbl[i][1] = dis.readInt();
			    }
			    is.close();
				return img_info_tbl;				
			}catch (Exception e){
				System.out.println("info file create err:" + e +".");
				return null;
			}
		}
		
		/**
		 * Decodes chr.dat as 9 chrSprites row by row, then 2 chrExtras, then 3 chrSide, 14
		 * entries. The arrays are allocated before reading, so chrSprites is non-null even if
		 * decoding fails, and later calls do not retry until releaseImages clears it.
		 */
		private void loadChrImages()
		{
			if(chrSprites != null) return;
				
			chrSprites = new Image[3][3];
			chrExtras = new Image[2];
			chrSide = new Image[3];
				
			int[][] info_em = readInfoTable("/chr.inf");
			int info_cnt = 0;
			int errFlg = 0;
			try
			{
				InputStream is2;
				is2 = this.getClass().getResourceAsStream("/chr.dat");
				byte[] tmpDataAll = new byte[info_em[info_em.length-1][0] + info_em[info_em.length-1][1]];
				new DataInputStream(is2).readFully(tmpDataAll);
				is2.close();
				// In the printed error, 1 means the archive was read and a decode failed; 0 means
				// the table or the read failed.
				errFlg = 1;
				for(int i=0;i<chrSprites.length;i++)
				{
					for(int j=0;j<chrSprites[0].length;j++)
					{
						chrSprites[i][j] = Image.createImage(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
						info_cnt++;
					}
				}
				chrExtras[0] = Image.createImage(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
				info_cnt++;
				chrExtras[1] = Image.createImage(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
				info_cnt++;
				chrSide[0] = Image.createImage(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
				info_cnt++;
				chrSide[1] = Image.createImage(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
				info_cnt++;
				chrSide[2] = Image.createImage(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
				
				tmpDataAll = null;
				System.gc();
					
			} catch (Exception e){
				//画像ロードに失敗　エラーのみはく
				System.out.println("chr image create err:" + e +"."+ errFlg);
			}
		}
		
		/**
		 * Decodes fire.dat in order: fireMain, 7 fireFrames, 2 fireSideFrames, fireGlow,
		 * fireSpark, then 2 fireEndFrames, 14 entries.
		 */
		private void loadFireImages()
		{
			if(fireMain != null) return;
			
				int[][] info_em = readInfoTable("/fire.inf");
				int info_cnt = 0;
				fireFrames = new Image[7];
				fireSideFrames = new Image[2];
				fireEndFrames = new Image[2];
				int errFlg = 0;
				try{
					InputStream is;
					is = this.getClass().getResourceAsStream("/fire.dat");
					byte[] tmpData =  new byte[info_em[info_em.length-1][0] + info_em[info_em.length-1][1]];
					new DataInputStream(is).readFully(tmpData);
					is.close();
					errFlg = 1;
					fireMain = Image.createImage(tmpData,info_em[info_cnt][0],info_em[info_cnt][1]);
					info_cnt++;		
					
					for(int i=0;i<fireFrames.length;i++)
					{
						fireFrames[i] = Image.createImage(tmpData,info_em[info_cnt][0],info_em[info_cnt][1]);
						info_cnt++;
					}

					for(int i=0;i<fireSideFrames.length;i++)
					{
						fireSideFrames[i] = Image.createImage(tmpData,info_em[info_cnt][0],info_em[info_cnt][1]);
						info_cnt++;
					}	
					
					fireGlow = Image.createImage(tmpData,info_em[info_cnt][0],info_em[info_cnt][1]);
					info_cnt++;
					fireSpark = Image.createImage(tmpData,info_em[info_cnt][0],info_em[info_cnt][1]);
					info_cnt++;

					fireEndFrames[0] = Image.createImage(tmpData,info_em[info_cnt][0],info_em[info_cnt][1]);
					info_cnt++;
					fireEndFrames[1] = Image.createImage(tmpData,info_em[info_cnt][0],info_em[info_cnt][1]);
					info_cnt++;					
					
					tmpData=null;
					System.gc();
				} catch (Exception e){
					System.out.println("fire image create err:" + e);
				}
				
		}			

		/**
		 * Wraps one decode so that a bad entry yields a null slot instead of ending the whole set.
		 * Only loadEmImages uses it, so em fields can hold null elements even after a load that
		 * printed no error.
		 */
		private Image createImageSafe(byte[] img, int start, int size)
		{
			try{
				return Image.createImage(img,start,size);
			}catch(Exception e)
			{
				System.out.println("Image return err:"+e);
				return null;
			}


		}
		
	//em image info table
	private void loadEmImages()
	{

		// em_ptn_hd is the guard and releaseImages clears it. Since each decode goes through
		// createImageSafe, the sequence continues past bad entries, and only table, read or index
		// errors reach the catch.
		if(em_ptn_hd != null) return;
		em_ptn_hd = new Image[2];
		em_ptn_bd = new Image[2];
		em_ptn_hd2 = new Image[2];
		em_ptn_bd2 = new Image[2];
		em_pk_dsg = new Image[7];
		em_ills = new Image[2];
		em_ills2 = new Image[2];
		em_t_ls = new Image[2];
		em_t_rs = new Image[2];
		em_t_bs = new Image[4];
		em_i_door = new Image[2];
		sl_pdp = new Image[2];
		// em_i_tbr and em_i_cover3 get four slots, but the sequence below fills only slots 0 and 1
		// of each.
		em_i_tbr = new Image[4];
		em_i_cover3 = new Image[4];
		emGrid = new Image[5][2];
		em_seq = new Image[8];
		em_anim3 = new Image[4][3];
		enemyShotImages = new Image[9];
			
		// The sequence consumes 77 table entries: 38 for the single fields and small arrays, 10
		// for emGrid, 12 for em_anim3, then 17 for the split enemyShotImages and em_seq run.
		int[][] info_em = readInfoTable("/em.inf");
		int info_cnt = 0;
		int errFlg = 0;
		try
		{
			InputStream is2;
			is2 = this.getClass().getResourceAsStream("/em.dat");
			byte[] tmpDataAll = new byte[info_em[info_em.length-1][0] + info_em[info_em.length-1][1]];
			new DataInputStream(is2).readFully(tmpDataAll);
			is2.close();
			
			em_ptn_hd[0] = createImageSafe(tmpDataAll, info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;		
			em_ptn_hd[1] = createImageSafe(tmpDataAll, info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;		
			em_ptn_bd[0] = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;		
			em_ptn_bd[1] = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;				
			em_ptn_hd2[0] = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;		
			em_ptn_hd2[1] = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;		
			em_ptn_bd2[0] = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;		
			em_ptn_bd2[1] = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;

			em_pk_dsg[0] = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;				
			em_pk_dsg[1] = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;	
			em_pk_dsg[2] = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;	

			em_pk_dsg[3] = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;	
			em_pk_dsg[4] = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;	
			em_pk_dsg[5] = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;	
			em_pk_dsg[6] = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;	
			em_ills[0] = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;				
			em_ills[1] = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;		
			// In the archive em_i_wa sits between the em_ills and em_ills2 pairs, so it must stay
			// in this position.
			em_i_wa = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;
			em_ills2[0] = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;			
			em_ills2[1] = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;			
			em_t_ls[0] = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;			
			em_t_ls[1] = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;			
			em_t_rs[0] = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;			
			em_t_rs[1] = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;			
			em_t_tbs2 = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;				
			em_i_cover2 = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;	
			em_t_bs[0] = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;				
			em_t_bs[1] = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;		
			em_t_bs[2] = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;				
			em_t_bs[3] = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;		
			em_i_door[0] = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;				
			em_i_door[1] = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;		
			sl_pdp[0] = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);			
			info_cnt++;		
			sl_pdp[1] = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;	
			em_i_tbr[0] = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;				
			em_i_tbr[1] = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);		
			info_cnt++;				
			em_i_cover3[0] = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;	
			em_i_cover3[1] = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;	

			// emGrid takes 10 entries, filled row by row.
			for (int i=0;i<emGrid.length;i++)
			{
				for (int j=0;j<emGrid[0].length;j++)
				{
					emGrid[i][j] = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
					info_cnt++;
				}
			}

			// em_anim3 takes the next 12 entries, four rows of three, filled row by row.
			for (int i=0;i<em_anim3.length;i++)
			{
				for (int j=0;j<em_anim3[0].length;j++)
				{
					em_anim3[i][j] = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
					info_cnt++;
				}
			}

			
			// enemyShotImages is split around em_seq in the archive: slots 0 to 3 come first, then
			// the 8 em_seq entries, then slots 4 to 8. Reordering these loops shifts every later
			// entry.
			for(int i=0;i<4;i++)
			{
				enemyShotImages[i] = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
				info_cnt++;				
			}	
			
			for(int i=0;i<em_seq.length;i++)
			{
				em_seq[i] = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
				info_cnt++;
			}					

			for(int i=0;i<5;i++)
			{
				enemyShotImages[i + 4] = createImageSafe(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
				info_cnt++;				
			}	
		} catch (Exception e){
			//画像ロードに失敗　エラーのみはく
			System.out.println("em image create err:" + e +"."+ errFlg);
		}
		
	}
	
	/**
	 * Decodes item.dat as 12 itemSprites, then 2 itemExtras, 14 entries. Neither release method
	 * here clears itemSprites, so the set loads once and later calls return at the guard.
	 */
	public void loadItemImages()
	{
		if(itemSprites != null) return;
			
		itemSprites = new Image[12];
		itemExtras = new Image[2];

		int[][] info_em = readInfoTable("/item.inf");
		int info_cnt = 0;
		int errFlg = 0;
		try
		{
			InputStream is2;
			is2 = this.getClass().getResourceAsStream("/item.dat");
			byte[] tmpDataAll = new byte[info_em[info_em.length-1][0] + info_em[info_em.length-1][1]];
			new DataInputStream(is2).readFully(tmpDataAll);
			is2.close();
			for(int i=0;i<itemSprites.length;i++)
			{
				itemSprites[i] = Image.createImage(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
				info_cnt++;
			}
			itemExtras[0] = Image.createImage(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
			info_cnt++;
			itemExtras[1] = Image.createImage(tmpDataAll,info_em[info_cnt][0],info_em[info_cnt][1]);
						
			tmpDataAll = null;

		} catch (Exception e){
			//画像ロードに失敗　エラーのみはく
			System.out.println("item image create err:" + e +"."+ errFlg);
		}		
	}	
	
}
