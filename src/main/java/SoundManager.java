/*
 * Plays one MIDI track at a time from the jar's resources. play first closes any current player,
 * then creates, realizes and starts a new one, and loops it without end when asked. Failures are
 * only printed.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the music tracks (/bgm2.mid to /bgm8.mid), one at a time.
 */
public class SoundManager {
    private Player player;

    public void play(int track, boolean loop) {
        stop();
        try {
            InputStream is = getClass().getResourceAsStream("/bgm" + track + ".mid");
            player = Manager.createPlayer(is, "audio/midi");
            player.realize();
            if (loop) {
                player.setLoopCount(-1);
            }
            player.start();
        } catch (Exception e) {
            System.out.println("sound play err:" + e + "." + track);
        }
    }

    public void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
