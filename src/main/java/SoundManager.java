/**
 * What GameScreen asks of its sound manager: whether sound is switched on. It shows the answer as
 * the "Snd:ON" / "Snd:OFF" soft key.
 */
public interface SoundManager {
    boolean isReady();
}
