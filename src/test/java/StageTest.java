/*
 * Drives whole games with the loop thread running, so each change to shared game state is made
 * while holding the view's lock. Before each test it moves the view to state 15 and starts a new
 * game. One test clears stages 1 to 5 in turn and checks that each stage's screen uses that
 * stage's own wave table. After the ending it enters a name. The other test loses the last life
 * and checks the saved record and high score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * How a game ends: stage after stage to the ending, or out of lives; then name entry.
 */
public class StageTest {
    static GameView view;

    @BeforeClass
    public static void startGame() {
        view = Phone.startAtMenu();
    }

    @Before
    public void newGame() {
        // The loop thread is live here, unlike in RulesTest, so state changes are made under the
        // view's lock.
        synchronized (view) {
            view.changeState(15);
        }
        Phone.drawn();
        Phone.newGame(view, 0);
    }

    @Test
    public void clearedStagesLeadThroughAllFiveToTheEndingThenNameEntry() {
        int[][][] tables = {GameView.lev.stage1Waves, GameView.lev.stage2Waves, GameView.lev.stage3Waves,
                GameView.lev.stage4Waves, GameView.lev.stage5Waves};
        for (int stage = 1; stage <= 5; stage++) {
            assertEquals(stage, GameState.stage);
            GameScreen screen = GameView.stageScreen;
            assertSame(tables[stage - 1], screen.waves);
            // the last wave is spawned and every enemy is gone
            synchronized (view) {
                // An index past the last wave and every enemy freed make the stage count as
                // cleared.
                screen.waveIndex = screen.waves.length;
                Monster[] enemies = (Monster[]) Phone.get(screen, "enemies");
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i].state = 0;
                }
            }
            Phone.waitFor(126);
            Phone.drawn();
            view.keyPressed(-5);
            // After stage 5 the test waits on a different value, since the ending comes next
            // rather than another stage.
            Phone.waitFor(stage < 5 ? 0 : 131);
        }
        // the ending's text scrolls up and past, then name entry starts
        long end = System.currentTimeMillis() + 20000;
        while (!((Boolean) Phone.get(view, "textInputMode")).booleanValue()) {
            assertTrue(System.currentTimeMillis() < end);
            Phone.pause(20);
        }
        view.keyPressed(-5);
        view.keyPressed(-7);
        assertEquals(15, GameState.state);
        String[][] table = GameState.scoreTable;
        // The new record lands in the second-to-last row, under the name "A", with "5" in its
        // third column.
        assertEquals("A", table[table.length - 2][0]);
        assertEquals("5", table[table.length - 2][2]);
    }

    @Test
    public void withNoLifeLeftTheScoreScreenLeadsToNameEntryThatSavesTheRecord() {
        GameScreen screen = GameView.stageScreen;
        synchronized (view) {
            // With one life, one health point and an enemy placed on the player, the next contact
            // ends the game with a score of 4321.
            GameState.lives = 1;
            GameState.health = 1;
            GameState.score = 4321;
            Player player = Phone.player(screen);
            Phone.enemy(screen, 5, 100, player.getX(), player.getY());
        }
        Phone.waitFor(128);
        view.keyPressed(-5);
        view.keyPressed(-2);
        view.keyPressed(-5);
        view.keyPressed(-7);
        assertEquals(15, GameState.state);
        // That score beats the table, so it lands in the top row and becomes the high score.
        assertEquals("H", GameState.scoreTable[0][0]);
        assertEquals("4321", GameState.scoreTable[0][1]);
        assertEquals(4321, GameState.highScore);
    }
}
