import static org.junit.Assert.fail;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator with no window, and drives it the way its keys do.
 */
public class Phone {

    public static GameView start() {
        Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory",
                "--resizableDevice", "240", "320", "TimeRiderII"});
        long end = System.currentTimeMillis() + 20000;
        while (GameView.display == null || !(GameView.display.getCurrent() instanceof GameView)) {
            if (System.currentTimeMillis() > end) {
                fail("the game did not start");
            }
            pause(20);
        }
        return (GameView) GameView.display.getCurrent();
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
}
