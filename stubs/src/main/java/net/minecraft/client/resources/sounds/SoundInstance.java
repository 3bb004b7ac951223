/** Stand-in for Minecraft's SoundInstance: only what this mod uses; not the real library. */
package net.minecraft.client.resources.sounds;

public class SoundInstance {
}
