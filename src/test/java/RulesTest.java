/*
 * Plays the rules of stage 1 one frame at a time. Setup runs once per class: it starts a game,
 * stops the loop thread and joins it, so the tests alone drive update and paint on the shared
 * GameScreen. Before each test the slots are reset and the static GameState counters are restored,
 * with the wave delay pushed far out. Private members are reached by name through Phone's get, set
 * and call helpers. Each test then reads back the counters or actor fields that one rule should
 * change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of play, on stage 1's GameScreen as GameView made it, with the game loop stopped so
 * that each update and paint here is the only one.
 */
public class RulesTest {
    /**
     * Static, so every test shares one view, screen and graphics; anything a test changes on them
     * carries over, which the reset in emptyPlayfield undoes.
     */
    static GameView view;
    static GameScreen screen;
    static Graphics g;
    Player player;
    Monster[] enemies;

    @BeforeClass
    public static void startStageOne() throws InterruptedException {
        view = Phone.startAtMenu();
        Phone.newGame(view, 0);
        // Clearing running and then joining waits for the loop thread to end, so no second thread
        // updates the screen while a test does.
        GameState.running = false;
        view.thread.join();
        screen = GameView.stageScreen;
        // An off-screen 240 by 320 image gives paint a Graphics to draw on without a display.
        g = Image.createImage(240, 320).getGraphics();
    }

    @Before
    public void emptyPlayfield() {
        // GameState is static and survives between tests, so each counter below is set back by
        // hand after the slots are reset.
        screen.initSlots();
        // no wave spawns while a rule is tried
        Phone.set(screen, "waveDelay", Integer.valueOf(100000));
        screen.waveIndex = 0;
        GameState.health = 100;
        GameState.lives = 3;
        GameState.bombs = 3;
        GameState.weaponType = 0;
        GameState.weaponLevel = 0;
        GameState.optionLevel = 0;
        GameState.score = 0;
        player = Phone.player(screen);
        // With no invincibility left, contact damage can land on the first frame, as the death
        // test needs.
        player.invincibleTime = 0;
        enemies = (Monster[]) Phone.get(screen, "enemies");
    }

    /**
     * One iteration is one tick: update, then paint; a count of zero does nothing.
     */
    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            screen.update();
            screen.paint(g);
        }
    }

    private void pickup(int type) {
        // The pickup appears at the player's own position, so the single update that follows
        // collects it.
        Phone.call(screen, "spawnPickup", new int[]{player.getX(), player.getY(), type});
        screen.update();
    }

    @Test
    public void boxesCollideOnlyWhenTheyOverlap() {
        // The box spans x 100 to 119 and y 100 to 109; a box starting at x 119 still shares that
        // column, one starting at x 120 does not, and one starting at y 111 lies below it.
        Actor actor = new Actor();
        actor.setX(100);
        actor.setY(100);
        actor.setWidth(20);
        actor.setHeight(10);
        assertTrue(actor.collides(100, 100, 2, 2));
        assertTrue(actor.collides(119, 100, 20, 2));
        assertFalse(actor.collides(120, 100, 20, 2));
        assertFalse(actor.collides(100, 111, 2, 12));
        // the laser's box, centred at half the player's y and as tall as it, spans 0 to y
        assertTrue(actor.collides(100, 150, 4, 300));
    }

    @Test
    public void aHitTakesLifeAndOnlyTheKillingHitScoresAndStartsTheExplosion() {
        Monster enemy = Phone.enemy(screen, 5, 5, player.getX(), player.getY() - 60);
        // Waiting until the life first drops makes the test independent of how many frames the
        // shots take to reach the enemy 60 pixels up.
        while (enemy.getLife() == 5) {
            frames(1);
        }
        // both shots of the pair hit: 5 - 2 - 2
        assertEquals(1, enemy.getLife());
        assertTrue(enemy.wasHit);
        // Hits that don't kill add nothing to the score.
        assertEquals(0, GameState.score);
        while (enemy.getLife() > 0) {
            frames(1);
        }
        assertEquals(10, GameState.score);
        assertEquals(1, enemy.exploding);
        assertEquals(5, enemy.explosionTime);
        // The explosion counts down 5 to 0 while the state stays 1; the next frame frees the slot,
        // and the score is still 10, so the kill is counted once.
        frames(5);
        assertEquals(1, enemy.state);
        assertEquals(0, enemy.explosionTime);
        frames(1);
        assertEquals(0, enemy.state);
        assertEquals(10, GameState.score);
    }

    @Test
    public void pickupsApplyTheirEffectsUpToTheirCaps() {
        // From 60 a health pickup stops at 100; lives and bombs start at 4 and two pickups stop at
        // 5; three option pickups from 0 stop at 2.
        GameState.health = 60;
        pickup(0);
        assertEquals(100, GameState.health);
        GameState.lives = 4;
        pickup(2);
        pickup(2);
        assertEquals(5, GameState.lives);
        GameState.bombs = 4;
        pickup(5);
        pickup(5);
        assertEquals(5, GameState.bombs);
        pickup(6);
        pickup(6);
        pickup(6);
        assertEquals(2, GameState.optionLevel);
        pickup(7);
        assertEquals(150, ((Integer) Phone.get(screen, "shieldTimer")).intValue());
    }

    @Test
    public void theSameWeaponRaisesItsLevelAndAnotherSwitchesTypeKeepingTheLevel() {
        // Pickups 8, 9 and 10 give weapon types 0, 1 and 2. Type 1 at level 1 takes two more
        // pickups but stops at level 2, and switching to type 2 keeps that 2.
        pickup(8);
        assertEquals(0, GameState.weaponType);
        assertEquals(1, GameState.weaponLevel);
        pickup(9);
        assertEquals(1, GameState.weaponType);
        assertEquals(1, GameState.weaponLevel);
        pickup(9);
        pickup(9);
        assertEquals(2, GameState.weaponLevel);
        pickup(10);
        assertEquals(2, GameState.weaponType);
        assertEquals(2, GameState.weaponLevel);
    }

    @Test
    public void zeroFiresABombOnlyWhileBombsLast() {
        // The first press spends the last bomb; the second finds none and fires nothing, so
        // exactly one active shot of type 14 is found.
        GameState.bombs = 1;
        screen.keyPressed('0');
        assertEquals(0, GameState.bombs);
        screen.keyPressed('0');
        assertEquals(0, GameState.bombs);
        Object[] shots = (Object[]) Phone.get(screen, "playerShots");
        int bombs = 0;
        for (int i = 0; i < shots.length; i++) {
            if (((Byte) Phone.get(shots[i], "active")).intValue() == 1 && ((Integer) Phone.get(shots[i], "type")).intValue() == 14) {
                bombs++;
            }
        }
        assertEquals(1, bombs);
    }

    @Test
    public void aPlayerWithNoHealthExplodesLosesALifeAndRespawnsInvincible() {
        Monster enemy = Phone.enemy(screen, 5, 100, player.getX(), player.getY());
        // Health equal to the contact damage takes it to exactly 0 on the first touching frame.
        GameState.health = GameState.contactDamage;
        frames(1);
        assertEquals(0, GameState.health);
        assertEquals(11, player.state);
        // The enemy is freed and the player moved aside so no further contact happens while the
        // explosion plays out.
        enemy.state = 0;
        player.setX(30);
        while (player.state == 11) {
            frames(1);
        }
        assertEquals(12, player.state);
        assertEquals(2, GameState.lives);
        assertEquals(100, GameState.health);
        assertEquals(GameState.screenWidth / 2, player.getX());
        assertTrue(player.invincibleTime > 0);
        // Once the invincibility frames run out, the state goes from 12 back to 0.
        frames(player.invincibleTime);
        assertEquals(0, player.state);
    }

    /**
     * Sums the active flags of a pool, each 0 or 1, giving the number of shots in use.
     */
    private int active(String pool) {
        Object[] shots = (Object[]) Phone.get(screen, pool);
        int count = 0;
        for (int i = 0; i < shots.length; i++) {
            count += ((Byte) Phone.get(shots[i], "active")).intValue();
        }
        return count;
    }

    @Test
    public void aVolleyWiderThanTheFreeShotSlotsFillsThemAll() {
        Object[] shots = (Object[]) Phone.get(screen, "playerShots");
        GameState.weaponLevel = 2;
        // Steps by 2, so types 0 and 2 are tried at level 2 with only the last two slots free; the
        // volley must fill both.
        for (int type = 0; type <= 2; type += 2) {
            GameState.weaponType = type;
            screen.initSlots();
            for (int i = 0; i < shots.length - 2; i++) {
                Phone.set(shots[i], "active", Byte.valueOf((byte) 1));
            }
            Phone.call(screen, "firePlayerShot", new int[0]);
            assertEquals(shots.length, active("playerShots"));
        }
    }

    @Test
    public void shotsAimedAtAPlayerCloserThanOneStepStillFly() {
        // Targets only 3 pixels away, vertically and then horizontally, must still yield a shot
        // each: three calls, three active shots.
        Phone.call(screen, "spawnAimedShots", new int[]{player.getX(), player.getY() - 3, 0});
        Phone.call(screen, "spawnAimedShots", new int[]{player.getX() - 3, player.getY(), 0});
        Phone.call(screen, "spawnShotAt", new int[]{player.getX() - 50, player.getY() - 3});
        assertEquals(3, active("enemyShots"));
    }

    @Test
    public void theLastWaveEndingOnASpawnFrameLeavesNoWaveToSpawn() {
        Phone.set(screen, "waveDelay", Integer.valueOf(0));
        screen.waveIndex = screen.waves.length - 1;
        // A spawn count equal to the wave's column 3, a zero delay and frame 0 put the last wave
        // at its end on a spawn frame; after one update the index sits just past the table.
        Phone.set(screen, "spawnCount", Integer.valueOf(screen.waves[screen.waveIndex][3]));
        Phone.set(screen, "frameCount", Integer.valueOf(0));
        screen.update();
        assertEquals(screen.waves.length, screen.waveIndex);
    }

    @Test
    public void aWaveEndsAfterItsGroupsAndTheNextSpawnsAfterItsDelay() {
        Phone.set(screen, "waveDelay", Integer.valueOf(0));
        screen.waveIndex = 0;
        Phone.set(screen, "spawnCount", Integer.valueOf(screen.waves[0][3]));
        frames(1);
        assertEquals(1, screen.waveIndex);
        int spawned = 0;
        // Waits at most column 6 of wave 0 plus 13 frames, stopping at the first frame any enemy
        // is live; each must carry wave 1's type from column 0 and life from column 7.
        for (int frame = 0; frame < screen.waves[0][6] + 13 && spawned == 0; frame++) {
            frames(1);
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].state == 1) {
                    assertEquals(screen.waves[1][0], enemies[i].type);
                    assertEquals(screen.waves[1][7], enemies[i].getLife());
                    spawned++;
                }
            }
        }
        // group 21 sends a pair in from the top corners
        assertEquals(2, spawned);
    }
}
