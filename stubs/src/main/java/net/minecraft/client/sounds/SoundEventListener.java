/** Stand-in for Minecraft's SoundEventListener: only what this mod uses; not the real library. */
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Told of every sound the sound manager plays. */
@FunctionalInterface
public interface SoundEventListener {
    void onPlaySound(SoundInstance sound, WeighedSoundEvents events, float range);
}
