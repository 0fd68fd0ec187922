import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstRunShowsLanguageMenuThenSoundPrompt() {
        GameView view = Phone.start();
        assertEquals(557, GameState.state);
        view.keyPressed('1');
        assertEquals(556, GameState.state);
        assertEquals("Sound", GameState.messages[0]);
    }
}
