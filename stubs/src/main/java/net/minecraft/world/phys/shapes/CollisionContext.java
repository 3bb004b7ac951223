/** Stand-in for Minecraft's CollisionContext: only what this mod uses; not the real library. */
package net.minecraft.world.phys.shapes;

public class CollisionContext {
}
