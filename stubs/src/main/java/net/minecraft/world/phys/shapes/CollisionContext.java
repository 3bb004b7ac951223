/** Stand-in for Minecraft's CollisionContext: only what this mod uses; not the real library. */
package net.minecraft.world.phys.shapes;

/** Who asks for a collision shape; the stand-in's shapes do not depend on it. */
public interface CollisionContext {
    static CollisionContext empty() {
        return Empty.INSTANCE;
    }

    enum Empty implements CollisionContext { INSTANCE }
}
