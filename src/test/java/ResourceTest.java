/*
 * Loads every image and data set through a fresh ImageCache and every stage map through TileMap,
 * capturing System.out meanwhile. The game's loaders print their errors, as SoundManager and
 * TimeRiderII do with "err" in the text, so the test fails with the captured output if any of it
 * contains "err". Afterwards it checks the last entry of several arrays, the one each loader reads
 * last. Phone.start runs first so the emulator's Image support is available.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ResourceTest {

    @Test
    public void everyArchiveAndEveryStageMapLoadsThroughTheGamesLoaders() {
        Phone.start();
        ImageCache cache = new ImageCache();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Autoflush makes each println reach the buffer at once.
        System.setOut(new PrintStream(printed, true));
        try {
            cache.loadData();
            cache.loadCoreImages(1);
            cache.loadItemImages();
            cache.loadDungeon2dImages();
            assertNotNull(cache.dungHideBlackOut[1]);
            // The dungeon images are released between the 2D and 3D loads.
            cache.releaseDungeonImages();
            cache.loadDungeon3dImages();
            cache.loadUnnImages();
            cache.loadEmfireImages();
            for (int level = 1; level <= 5; level++) {
                TileMap map = new TileMap(cache);
                map.loadMap(level);
                // Each of the five stage maps is expected to be 15 tiles wide.
                assertEquals(15, map.mapWidth);
                map.draw(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
            }
        } finally {
            // The real console is restored even when a load throws, so later output is not
            // swallowed.
            System.setOut(console);
        }
        assertFalse(printed.toString(), printed.toString().contains("err"));
        // the last entry each loader reads
        assertNotNull(cache.endingImageData);
        assertNotNull(cache.barImage);
        assertNotNull(cache.chrSide[2]);
        assertNotNull(cache.fireEndFrames[1]);
        assertNotNull(cache.enemyShotImages[8]);
        assertNotNull(cache.itemExtras[1]);
        assertNotNull(cache.t_tld[3]);
        assertNotNull(cache.bo_chr_koda[4]);
        assertNotNull(cache.bo2_fire4[6]);
    }
}
