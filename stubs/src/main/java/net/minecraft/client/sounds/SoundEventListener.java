/** Stand-in for Minecraft's SoundEventListener: only what this mod uses; not the real library. */
package net.minecraft.client.sounds;

public class SoundEventListener {
}
