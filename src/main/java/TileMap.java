/*
 * Loads a level's tileset and tile grid from bundled resource files and draws the visible grid as
 * a vertically scrolling background. loadMap must run before draw or scroll, since it fills
 * mapData, the viewData window and the static tileImages shared by all instances. scroll shifts
 * viewData down one row and feeds in a new top row taken from mapData. draw then renders each
 * cell's image, shifted up by scrollOffset.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

    // Variable declarations 
    private static int tileWidth = 16;
    private static int tileHeight = 16;
    int mapWidth;
    int mapRows;
    private byte[][] mapData;
    private byte[][] viewData;  // tile indexes currently shown
    private boolean ready = true;
    /**
     * Counts how far scroll has fed rows from mapData; a value of k selects row mapRows - 1 - k as
     * the next top row.
     */
    private int scrollIndex = 0;
    /**
     * Vertical pixel shift used by draw; scroll toggles it between 0 and half a tile.
     */
    private int scrollOffset = 0;
    private ImageCache resources;
    private static Image[] tileImages;  // image used for the tileset

    int spare = 0;
    int counter = 0;

    // Constructor
    public TileMap(ImageCache resources) {
        this.resources = resources;
    }

    // Load Map
    public void loadMap(int level) {
        try {
            loadImages(level); // load tile images
            scrollIndex = 0;

            // Read the map data files
            byte[][] tempByte =
                    readMap("/data/mission" + level + "a_.dat");
            byte[][] tempByte2 =
                    readMap("/data/mission" + level + "b_.dat");
            System.out.println("a :" + tempByte.length);
            // Rows from the a file come first, then the b file rows. The width comes from the
            // first a row, so every row of both files must be that long or shorter.
            mapData = new byte[tempByte.length + tempByte2.length][tempByte[0].length];
            for (int c = 0; c < tempByte.length; c++) {
                System.arraycopy(tempByte[c], 0, mapData[c], 0, tempByte[c].length);
            }
            int aLength = tempByte.length;
            for (int c = 0; c < tempByte2.length; c++) {
                System.arraycopy(tempByte2[c], 0, mapData[c + aLength], 0, tempByte2[c].length);
            }

            mapWidth = mapData[0].length;
            mapRows = mapData.length;

            viewData = null;
            System.gc();
            viewData = new byte[mapRows][mapWidth];
            for (int c = 0; c < viewData.length; c++) {
                // Indexing from the last row keeps the bottoms of both grids lined up. Because
                // viewData is the same size as mapData, this copies the whole map.
                System.arraycopy(mapData[mapData.length - 1 - c], 0, viewData[viewData.length - 1 - c], 0, mapWidth);
            }
            // Setting this to mapRows makes the first scroll wrap it to 0, which feeds mapData's
            // last row in at the top.
            scrollIndex = mapRows;
        } catch (Exception e) {
            System.out.println("load map err:" + e);
        }
        System.gc();
    }

    private void loadImages(int level) {
        int x = 0;
        try {
            int[][] tempInfo = readInfo("/data/m" + level + ".inf");
            x = 1;
            tileImages = null;
            System.gc();
            tileImages = new Image[tempInfo.length];
            x = 2;
            // Each info entry is an offset and length into the .dat file, so the last entry's
            // offset plus length gives the size of the buffer.
            byte[] tempByte = new byte[tempInfo[tempInfo.length - 1][0] + tempInfo[tempInfo.length - 1][1]];
            DataInputStream dis = null;
            InputStream is = getClass().getResourceAsStream("/data/m" + level + ".dat");
            dis = new DataInputStream(is);
            dis.readFully(tempByte);
            // x marks how far loading got, and the catch block prints it.
            x = 3;
            int startR = 0;
            for (int c = 0; c < tileImages.length; c++) {
                // Each tile image is decoded from its own slice of the shared buffer; the tile's
                // index in this array is the byte value stored in the map cells.
                tileImages[c] = Image.createImage(tempByte, tempInfo[startR][0], tempInfo[startR][1]);
                startR++;
            }
            is.close();
        } catch (Exception e) {
            System.out.println("map image create err:" + e + "." + x);
        }
    }

    public int[][] readInfo(String fileName) {
        try {
            InputStream is = getClass().getResourceAsStream(fileName);
            DataInputStream dis = new DataInputStream(is);

            // File layout is an entry count followed by two ints per entry.
            int entryCount = dis.readInt();
            int[][] tempInfo = new int[entryCount][2];
            for (int c = 0; c < entryCount; c++) {
                tempInfo[c][0] = dis.readInt();
                tempInfo[c][1] = dis.readInt();
            }
            is.close();
            return tempInfo;
        } catch (Exception e) {
            System.out.println("info file create err:" + e + ".");
        }
        return null;
    }

    private byte[][] readMap(String fileName) {
        try {
            InputStream theStream = null;
            theStream = getClass().getResourceAsStream(fileName);
            DataInputStream dis = null;
            dis = new DataInputStream(theStream);
            // The header holds four ints and only the first two are used; each cell is then read
            // as a full int and kept as a byte.
            byte mapWidth = (byte) dis.readInt();
            byte mapRows = (byte) dis.readInt();
            byte spare = (byte) dis.readInt();
            byte spare2 = (byte) dis.readInt();
            byte[][] tempByte = new byte[mapRows][mapWidth];


            for (int r = 0; r < mapRows; r++) {
                for (int c = 0; c < mapWidth; c++) {
                    tempByte[r][c] = (byte) dis.readInt();
                }
            }
            theStream.close();
            return tempByte;
        } catch (Exception e) {
            System.out.println("map load err:" + e);
        }
        return null;
    }

    // draws the tile map into graphics context
    public void draw(Graphics g) {
        int x;
        int y;
        int errCnt = 0;
        try {
            for (int row = 0; row < viewData.length; row++) {
                for (int col = 0; col < viewData[0].length; col++) {
                    x = tileWidth * col;
                    // For example, row 3 with an offset of 8 is drawn at y = 48 - 8 = 40.
                    y = tileHeight * row - scrollOffset;
                    // Only the right and bottom screen edges are tested; cells off the top are
                    // still drawn.
                    if ((x < GameState.screenWidth) && (y < GameState.screenHeight)) {
                        errCnt = col;
                        // A cell byte outside the tileImages range throws here, and the catch
                        // block reports the last column reached.
                        g.drawImage(tileImages[viewData[row][col]], x, y, 0);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("map drawing err:" + e + "-errCnt:" + errCnt + "mapS:" + (tileImages == null ? 0 : tileImages.length) + ".");
        }
    }

    // Used to scroll the tile map
    public void scroll() {
        // Each scroll call either clears the half-tile offset or sets it and shifts the rows, so
        // two calls step the view through one row.
        if (scrollOffset > 0) {
            scrollOffset = 0;
        } else {
            scrollOffset = tileHeight / 2;
            scrollIndex++;
            if (scrollIndex >= mapRows) {
                scrollIndex = 0;
            }

            // scroll each row down one
            for (int row = viewData.length - 2; row >= 0; row--) {
                System.arraycopy(viewData[row], 0, viewData[row + 1], 0, mapWidth);
            }

            // For a 100-row map, scrollIndex 0 copies row 99 and scrollIndex 5 copies row 94.
            System.arraycopy(mapData[mapRows - 1 - scrollIndex], 0, viewData[0], 0, mapWidth);
        }
    }
}
