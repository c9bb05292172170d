/*
 * Wraps one MIDP media Player for a MIDI resource: the constructor creates it and sets how often
 * it repeats, and play and stop start or halt it, printing any exception instead of throwing it.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one MIDI resource through the MIDP media API, repeating it loopCount times (-1 for ever).
 */
public final class MidiPlayer {

    Player player;

    public MidiPlayer(String resource, int loopCount) {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/midi");
            // MIDP only accepts a loop count before the player starts, so it is set right after
            // creation.
            player.setLoopCount(loopCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void play() {
        try {
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        try {
            player.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
