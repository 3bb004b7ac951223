/** Stand-in for Minecraft's WeighedSoundEvents: only what this mod uses; not the real library. */
package net.minecraft.client.sounds;

public class WeighedSoundEvents {
}
