import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator with no window, and drives it the way its keys do.
 */
public class Phone {

    public static GameView start() {
        // The system class loader lets the game share the GameState statics the tests read. The
        // memory store makes every run start with no saved scores or options.
        Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory",
                "--resizableDevice", "240", "320", "TimeRiderII"});
        long end = System.currentTimeMillis() + 20000;
        // Headless.main returns before the MIDlet shows its canvas, so this waits up to 20 seconds
        // for GameView to become current.
        while (GameView.display == null || !(GameView.display.getCurrent() instanceof GameView)) {
            if (System.currentTimeMillis() > end) {
                fail("the game did not start");
            }
            pause(20);
        }
        // a faster clock for the game loop
        GameState.frameDelayMs = 10;
        return (GameView) GameView.display.getCurrent();
    }

    /**
     * Starts the game and answers the first screens: English, sound off, then on to the menu.
     */
    public static GameView startAtMenu() {
        GameView view = start();
        view.keyPressed('1');
        view.keyPressed('#');
        view.keyPressed(-5);
        view.keyPressed(-5);
        // 15 is the main menu.
        waitFor(15);
        drawn();
        return view;
    }

    /**
     * From the menu: a new game on the given difficulty, the intro skipped, on to stage 1.
     */
    public static void newGame(GameView view, int difficulty) {
        GameState.selection = 0;
        // Select on entry 0 opens the difficulty choice, and each -2 moves one step down.
        view.keyPressed(-5);
        drawn();
        for (int i = 0; i < difficulty; i++) {
            view.keyPressed(-2);
            drawn();
        }
        view.keyPressed(-5);
        drawn();
        // -7 skips the intro. State 0 is the stage.
        view.keyPressed(-7);
        waitFor(0);
    }

    /**
     * Waits until the screen has been drawn since the last change: keys come faster here than
     * frames, and a screen's first frame is the one that reads its redraw request.
     */
    public static void drawn() {
        long end = System.currentTimeMillis() + 20000;
        // Gives up after 20 seconds and names the state, so a stuck screen fails instead of
        // hanging the run.
        while (GameState.redraw) {
            if (System.currentTimeMillis() > end) {
                fail("no frame drawn in state " + GameState.state);
            }
            pause(5);
        }
    }

    public static void waitFor(int state) {
        long end = System.currentTimeMillis() + 20000;
        while (GameState.state != state) {
            if (System.currentTimeMillis() > end) {
                fail("state " + state + " not reached, still " + GameState.state);
            }
            pause(20);
        }
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Puts an enemy of the given type and life into the stage's first enemy slot.
     */
    public static Monster enemy(GameScreen screen, int type, int life, int x, int y) {
        // Overwrites whatever slot 0 held and gives it a 16 by 16 box.
        Monster enemy = ((Monster[]) get(screen, "enemies"))[0];
        enemy.initType(type);
        enemy.setLevel(life);
        enemy.setX(x);
        enemy.setY(y);
        enemy.setWidth(16);
        enemy.setHeight(16);
        return enemy;
    }

    public static Player player(GameScreen screen) {
        return (Player) get(screen, "player");
    }

    /**
     * Reaches private fields, but only those declared on the object's own class, not inherited
     * ones such as Actor's.
     */
    public static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Finds a declared method whose parameters are all int, one for each value given.
     */
    public static Object call(Object owner, String name, int[] args) {
        try {
            Class[] types = new Class[args.length];
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                types[i] = int.class;
                values[i] = Integer.valueOf(args[i]);
            }
            Method method = owner.getClass().getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(owner, values);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
