/*
 * JUnit tests that drive the menus of one emulated game, started once for the class and left at
 * the main menu. They press keys by calling GameView.keyPressed with codes -1 up, -2 down, -3
 * left, -4 right, -5 select, -6 left soft key and -7 right soft key, and then read the static
 * GameState. Before each test, the text panel is closed and the menu is set with its first entry
 * chosen. Records and options go to the emulator's in-memory store, so what one test saves stays
 * there for the tests that run after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    static GameView view;

    @BeforeClass
    public static void startGame() {
        view = Phone.startAtMenu();
    }

    @Before
    public void backToMenu() {
        // GameState is static and shared by every test, so leftovers from a test must be cleared
        // here.
        GameState.showingText = false;
        GameState.selection = 0;
        view.changeState(15);
    }

    private void openEntry(int entry) {
        // This sets the entry directly instead of stepping to it with arrows.
        GameState.selection = entry;
        view.keyPressed(-5);
    }

    private void render() {
        // the game loop paints under this lock too
        synchronized (view) {
            view.renderState(Image.createImage(240, 320).getGraphics());
            view.painting = false;
        }
    }

    @Test
    public void mainMenuWrapsOverItsSixEntriesAndOpensThem() {
        view.keyPressed(-1);
        assertEquals(5, GameState.selection);
        view.keyPressed(-2);
        assertEquals(0, GameState.selection);
        view.keyPressed(-5);
        // Entry 0, new game, first opens the difficulty screen rather than play.
        assertEquals(234, GameState.state);
        for (int entry = 1; entry <= 4; entry++) {
            view.changeState(15);
            openEntry(entry);
            assertEquals(entry, GameState.state);
        }
        view.changeState(15);
        openEntry(5);
        // Exit changes no state; it opens the quit panel over the menu.
        assertTrue(GameState.showingText);
    }

    @Test
    public void settingsSwitchLanguageAndSoundAndBackSavesThem() {
        openEntry(2);
        // The first settings row is the language: one select switches English to German, 2. Then
        // down moves to the sound row.
        view.keyPressed(-5);
        assertEquals(2, GameState.language);
        view.keyPressed(-2);
        view.keyPressed(-5);
        assertTrue(GameState.soundOn);
        view.keyPressed(-5);
        assertFalse(GameState.soundOn);
        // Leaving settings saves the options and reloads the texts, which the German menu entry
        // and the stored 2 below both show.
        view.keyPressed(-7);
        assertEquals(15, GameState.state);
        assertEquals("Neues Spiel", GameState.menuItems[0]);
        // Clearing the language first proves that loadOptions read 2 from the store.
        GameState.language = 0;
        GameView.midlet.loadOptions();
        assertEquals(2, GameState.language);
        // and back to English for the other tests
        openEntry(2);
        view.keyPressed(-5);
        view.keyPressed(-7);
        assertEquals("New game", GameState.menuItems[0]);
    }

    @Test
    public void helpSwitchesToTheItemGridWhereArrowsMoveTheCap() {
        openEntry(3);
        assertEquals(3, GameState.state);
        render();
        // The left soft key switches help from the text to the item grid.
        view.keyPressed(-6);
        assertEquals(1, GameState.menuCursor);
        view.keyPressed(-4);
        assertEquals(1, GameState.itemIndex);
        view.keyPressed(-1);
        assertEquals(6, GameState.itemIndex);
        view.keyPressed(-2);
        assertEquals(1, GameState.itemIndex);
        view.keyPressed(-3);
        view.keyPressed(-3);
        assertEquals(9, GameState.itemIndex);
        render();
        view.keyPressed(-7);
        assertEquals(15, GameState.state);
    }

    @Test
    public void creditsShowAndGoBack() {
        openEntry(4);
        assertEquals(4, GameState.state);
        render();
        view.keyPressed(-7);
        assertEquals(15, GameState.state);
    }

    @Test
    public void highScoresListEverySavedScoreBestFirst() {
        // The in-memory store is expected to be empty at this point.
        assertFalse(GameView.midlet.hasRecords());
        openEntry(1);
        render();
        view.keyPressed(-7);
        // Saved as 300, 900, 10; loadRecords sorts them to 900, 300, 10.
        GameView.midlet.saveRecord(new String[]{"AB", "300", "2"});
        GameView.midlet.saveRecord(new String[]{"CD", "900", "4"});
        GameView.midlet.saveRecord(new String[]{"EF", "10", "1"});
        String[][] table = GameView.midlet.loadRecords();
        // saveRecord leaves scoreTable as it was, so the test puts the reloaded rows there itself.
        GameState.scoreTable = table;
        openEntry(1);
        render();
        // the table shows rows 0 to length - 2: one row after the three saved
        assertEquals(4, table.length);
        assertEquals("CD", table[0][0]);
        assertEquals("900", table[0][1]);
        assertEquals("4", table[0][2]);
        assertEquals("AB", table[1][0]);
        assertEquals("EF", table[2][0]);
    }

    @Test
    public void nameEntryTakesFourLettersDeletesAndSavesTheRecord() {
        GameState.score = 1234;
        GameState.stage = 3;
        // Name entry saves the score and stage held in GameState, which is why both are set first.
        view.changeState(128);
        view.keyPressed(-5);
        for (int i = 0; i < 5; i++) {
            view.keyPressed(-5);
        }
        view.keyPressed(-6);
        view.keyPressed(-4);
        view.keyPressed(-5);
        view.keyPressed(-7);
        assertEquals(15, GameState.state);
        assertEquals("AAAB", GameState.scoreTable[0][0]);
        assertEquals(1234, GameState.highScore);
        String[][] table = GameView.midlet.loadRecords();
        assertEquals("1234", table[0][1]);
        assertEquals("3", table[0][2]);
    }

    @Test
    public void musicPlaysOnlyWhileSoundIsOn() {
        GameState.soundOn = true;
        view.playMusic(2, true);
        // Phone.get reads the private player field through reflection.
        Player player = (Player) Phone.get(GameView.soundManager, "player");
        assertEquals(Player.STARTED, player.getState());
        openEntry(2);
        // This puts the cursor straight on the sound row.
        GameState.menuCursor = 1;
        view.keyPressed(-5);
        assertFalse(GameState.soundOn);
        // Switching sound off stops the track and drops the player, and playMusic then creates
        // none while sound stays off.
        assertNull(Phone.get(GameView.soundManager, "player"));
        view.playMusic(3, true);
        assertNull(Phone.get(GameView.soundManager, "player"));
        view.keyPressed(-7);
    }
}
