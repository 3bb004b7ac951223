/** Stand-in for Minecraft's EntityHitResult: only what this mod uses; not the real library. */
package net.minecraft.world.phys;

public class EntityHitResult {
}
