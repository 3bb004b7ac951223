/** Stand-in for Minecraft's SoundSource: only what this mod uses; not the real library. */
package net.minecraft.sounds;

public class SoundSource {
    public static class BLOCKS {
    }
}
