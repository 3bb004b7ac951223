/** Stand-in for Minecraft's Brightness: only what this mod uses; not the real library. Block and sky light levels. */
package net.minecraft.util;

public record Brightness(int block, int sky) {
    public static final Brightness FULL_BRIGHT = new Brightness(15, 15);

    public int pack() {
        return block << 4 | sky << 20;
    }
}
