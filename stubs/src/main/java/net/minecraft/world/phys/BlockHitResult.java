/** Stand-in for Minecraft's BlockHitResult: only what this mod uses; not the real library. */
package net.minecraft.world.phys;

public class BlockHitResult {
}
