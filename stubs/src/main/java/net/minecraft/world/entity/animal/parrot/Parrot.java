/** Stand-in for Minecraft's Parrot: only what this mod uses; not the real library. */
package net.minecraft.world.entity.animal.parrot;

public class Parrot {
    public static class Variant {
    }
}
