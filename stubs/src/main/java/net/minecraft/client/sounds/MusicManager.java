/** Stand-in for Minecraft's MusicManager: only what this mod uses; not the real library. */
package net.minecraft.client.sounds;

import net.minecraft.sounds.Music;

/** The background music; this stand-in picks none but keeps what is asked to play. */
public class MusicManager {
    private Music current;

    public void startPlaying(Music music) { this.current = music; }
    public void stopPlaying() { this.current = null; }
    public Music current() { return current; }

    /** The translation key of the playing track, or null when none plays. */
    public String getCurrentMusicTranslationKey() {
        return null;
    }
}
