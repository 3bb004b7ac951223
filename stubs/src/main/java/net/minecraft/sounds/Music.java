/** Stand-in for Minecraft's Music: only what this mod uses; not the real library. A music track choice. */
package net.minecraft.sounds;

import net.minecraft.core.Holder;

public record Music(Holder<SoundEvent> sound, int minDelay, int maxDelay, boolean replaceCurrentMusic) {
}
