/*
 * Opens the quit panel from the menu's last entry, closes it with the right soft key, then reopens
 * it and answers yes with the left soft key, which stops the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuitTest {

    @Test
    public void quitPanelNoClosesItAndYesEndsTheGame() {
        GameView view = Phone.startAtMenu();
        GameState.selection = 5;
        view.keyPressed(-5);
        assertTrue(GameState.showingText);
        view.keyPressed(-7);
        assertFalse(GameState.showingText);
        assertEquals(15, GameState.state);
        view.keyPressed(-5);
        view.keyPressed(-6);
        assertFalse(GameState.running);
    }
}
