/** Stand-in for Jade's EntityAccessor: only what this mod uses; not the real library. */
package snownee.jade.api;

import net.minecraft.world.phys.EntityHitResult;

/** Jade looking at an entity. */
public interface EntityAccessor extends Accessor<EntityHitResult> {
}
