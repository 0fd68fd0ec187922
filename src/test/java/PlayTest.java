/*
 * JUnit tests that play real games in the emulator while the game loop runs at Phone's 10 ms frame
 * delay. Each test goes back to the main menu, starts a new game, and then checks from outside
 * what the loop did: steering and stopping, waves and score, pausing, and the screens that
 * touching objects of type 20 and 21 opens. Steps that change the stage or press keys the loop
 * also reacts to take the view's lock, so the loop cannot run a frame halfway through them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A game as a player starts and plays it, with the game loop running (at a faster clock).
 */
public class PlayTest {
    static GameView view;

    @BeforeClass
    public static void startGame() {
        view = Phone.startAtMenu();
    }

    // back to the main menu, as name entry does after a game; the lock keeps the loop out of it
    private void toMenu() {
        synchronized (view) {
            view.changeState(15);
        }
        Phone.drawn();
    }

    private void newGameOnNormal() {
        toMenu();
        // One press down from the first difficulty gives 1, Normal.
        Phone.newGame(view, 1);
    }

    @Test
    public void newGameTakesTheDifficultyThenTheIntroThenStageOne() {
        toMenu();
        GameState.selection = 0;
        view.keyPressed(-5);
        assertEquals(234, GameState.state);
        // Three presses down and one up end on difficulty 1, as asserted below.
        view.keyPressed(-2);
        view.keyPressed(-2);
        view.keyPressed(-2);
        view.keyPressed(-1);
        Phone.drawn();
        view.keyPressed(-5);
        Phone.drawn();
        // Confirming the difficulty starts the intro, 99, with progress already reset to three
        // lives.
        assertEquals(99, GameState.state);
        assertEquals(1, GameState.difficulty);
        assertEquals(3, GameState.lives);
        // The right soft key skips the intro and play starts in state 0.
        view.keyPressed(-7);
        Phone.waitFor(0);
        assertEquals(1, GameState.stage);
        assertSame(GameView.lev.stage1Waves, GameView.stageScreen.waves);
        assertNotNull(GameView.mapScreen);
    }

    @Test
    public void inAStageThePlayerSteersAndStopsWhileWavesComeAndShotsScore() {
        newGameOnNormal();
        GameScreen screen = GameView.stageScreen;
        Player player = Phone.player(screen);
        int x = player.getX();
        // Keypad 3 is one of the directions from 1 to 9. Its release sets the ship's state back to
        // 0, still.
        view.keyPressed('3');
        Phone.pause(200);
        view.keyReleased('3');
        assertEquals(0, player.state);
        // The second read, after a further pause, shows the ship moves only while the key is held.
        Phone.pause(100);
        int stoppedX = player.getX();
        assertTrue(stoppedX > x);
        Phone.pause(100);
        assertEquals(stoppedX, player.getX());
        // This waits up to 20 seconds for waves to come and for shots to score.
        long end = System.currentTimeMillis() + 20000;
        while (GameState.score == 0 && System.currentTimeMillis() < end) {
            Phone.pause(50);
        }
        assertTrue(screen.waveIndex > 0);
        assertTrue(GameState.score > 0);
    }

    @Test
    public void theRightSoftKeyPausesAndContinueGoesOnWherePlayStopped() {
        newGameOnNormal();
        GameScreen screen = GameView.stageScreen;
        synchronized (view) {
            // The right soft key pauses play into state 125 and releases the map screen.
            view.keyPressed(-7);
        }
        assertEquals(125, GameState.state);
        assertNull(GameView.mapScreen);
        int wave = screen.waveIndex;
        // An unchanged wave index after 200 ms shows that waves stop advancing while paused.
        Phone.pause(200);
        assertEquals(wave, screen.waveIndex);
        GameState.selection = 0;
        // Entry 0 of the pause menu continues the same stage and reloads its map and enemy pattern
        // images.
        view.keyPressed(-5);
        assertEquals(0, GameState.state);
        assertSame(screen, GameView.stageScreen);
        assertNotNull(GameView.mapScreen);
        assertNotNull(GameView.resourceLoader.em_ptn_hd);
    }

    private void touch(int type, int state) {
        GameScreen screen = GameView.stageScreen;
        synchronized (view) {
            Player player = Phone.player(screen);
            // The object goes into enemy slot 0 at the player's own position, so the two boxes
            // overlap when the loop next checks them.
            Phone.enemy(screen, type, 1000, player.getX(), player.getY());
        }
        Phone.waitFor(state);
        // the loop opens the screen under this lock: the key comes once it is open
        synchronized (view) {
            view.keyPressed(-5);
        }
        assertEquals(0, GameState.state);
        assertSame(screen, GameView.stageScreen);
    }

    @Test
    public void aType20ObjectOpensTheOverlayAndAType21TheDialogAndSelectReturns() {
        newGameOnNormal();
        touch(20, 129);
        assertNotNull(GameView.mapScreen);
        // The overlay loads the 2D dungeon set, so the 3D tiles stay unloaded.
        assertNull(GameView.resourceLoader.tiles3d);
        newGameOnNormal();
        touch(21, 130);
        // After the dialog, the 2D set's t_tlu is expected to be null.
        assertNull(GameView.resourceLoader.t_tlu);
    }
}
