/** Stand-in for Minecraft's Fluids: only what this mod uses; not the real library. */
package net.minecraft.world.level.material;

public class Fluids {
    public static class WATER {
    }
}
