/**
 * The sound manager GameScreen finds where javax.microedition.media exists. GameScreen never asks
 * it to play anything, so it only holds the on/off switch, which GameTimer flips when the player
 * picks a "Snd:" command.
 */
public class MidiSoundManager implements SoundManager {
    public static boolean soundOn = true;

    public boolean isReady() {
        return soundOn;
    }
}
