/** Stand-in for Minecraft's SoundEvents: only what this mod uses; not the real library. */
package net.minecraft.sounds;

public class SoundEvents {
    public static class SHEEP_SHEAR {
    }
}
