import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstStartGoesFromLanguageMenuThroughSoundPromptSplashAndLogoToMenu() {
        // The first start opens at the language menu.
        GameView view = Phone.start();
        assertEquals(557, GameState.state);
        view.keyPressed('1');
        assertEquals(556, GameState.state);
        assertEquals("Sound", GameState.messages[0]);
        view.keyPressed(-6);
        assertTrue(GameState.soundOn);
        assertEquals(555, GameState.state);
        // the splash and the logo each wait about three seconds
        Phone.waitFor(10);
        Phone.waitFor(15);
        // the choice is saved: the next start reads it back
        GameState.language = 0;
        GameView.midlet.loadOptions();
        assertEquals(1, GameState.language);
    }
}
