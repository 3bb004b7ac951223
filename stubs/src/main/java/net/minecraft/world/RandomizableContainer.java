/** Stand-in for Minecraft's RandomizableContainer: only what this mod uses; not the real library. */
package net.minecraft.world;

public class RandomizableContainer {
}
