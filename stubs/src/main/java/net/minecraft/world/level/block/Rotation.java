/** Stand-in for Minecraft's Rotation: only what this mod uses; not the real library. */
package net.minecraft.world.level.block;

public class Rotation {
    public static class CLOCKWISE_90 {
    }
    public static class NONE {
    }
}
