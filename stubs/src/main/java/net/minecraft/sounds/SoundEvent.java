/** Stand-in for Minecraft's SoundEvent: only what this mod uses; not the real library. */
package net.minecraft.sounds;

public class SoundEvent {
}
