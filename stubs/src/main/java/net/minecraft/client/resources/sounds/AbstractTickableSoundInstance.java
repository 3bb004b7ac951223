/** Stand-in for Minecraft's AbstractTickableSoundInstance: only what this mod uses; not the real library. */
package net.minecraft.client.resources.sounds;

public class AbstractTickableSoundInstance {
}
