/** Stand-in for Minecraft's SoundManager: only what this mod uses; not the real library. */
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

/**
 * Plays nothing, but keeps which sounds are playing: a played sound is active until stopped;
 * a one-shot sound ends on the next tick, a tickable one when it says it stopped.
 */
public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();
    private final List<SoundEventListener> listeners = new ArrayList<>();

    public void play(SoundInstance sound) {
        if (sound == null) return;
        synchronized (playing) { playing.add(sound); }
        WeighedSoundEvents events = new WeighedSoundEvents(sound.getIdentifier());
        float range = Math.max(sound.getVolume(), 1.0F) * 16.0F;
        for (SoundEventListener l : List.copyOf(listeners)) l.onPlaySound(sound, events, range);
    }

    public void stop(SoundInstance sound) {
        synchronized (playing) { playing.remove(sound); }
    }

    public void stop() {
        synchronized (playing) { playing.clear(); }
    }

    public boolean isActive(SoundInstance sound) {
        synchronized (playing) { return playing.contains(sound); }
    }

    public void addListener(SoundEventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SoundEventListener listener) {
        listeners.remove(listener);
    }

    /** One tick: tickable sounds tick (and end once stopped), one-shot sounds end. */
    public void tick(boolean paused) {
        List<SoundInstance> now;
        synchronized (playing) { now = List.copyOf(playing); }
        for (SoundInstance s : now) {
            if (s instanceof TickableSoundInstance t) {
                if (!paused) t.tick();
                if (t.isStopped()) stop(s);
            } else if (!s.isLooping()) {
                stop(s);
            }
        }
    }
}
