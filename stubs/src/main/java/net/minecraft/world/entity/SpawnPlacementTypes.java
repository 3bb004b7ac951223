/** Stand-in for Minecraft's SpawnPlacementTypes: only what this mod uses; not the real library. */
package net.minecraft.world.entity;

/** The game's placement rules: on solid ground, in water, in lava, or anywhere. */
public interface SpawnPlacementTypes {
    SpawnPlacementType NO_RESTRICTIONS = (level, pos, type) -> true;
    SpawnPlacementType IN_WATER = (level, pos, type) -> !level.getFluidState(pos).isEmpty();
    SpawnPlacementType IN_LAVA = (level, pos, type) -> !level.getFluidState(pos).isEmpty();
    SpawnPlacementType ON_GROUND = (level, pos, type) ->
            level.getBlockState(pos.below()).isSolid() && !level.getBlockState(pos).isSolid();
}
