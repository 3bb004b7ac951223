/** Stand-in for Minecraft's Display: only what this mod uses; not the real library. */
package net.minecraft.world.entity;

public class Display {
    public static class BlockDisplay {
    }
}
