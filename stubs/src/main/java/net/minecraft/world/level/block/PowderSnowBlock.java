/** Stand-in for Minecraft's PowderSnowBlock: only what this mod uses; not the real library. */
package net.minecraft.world.level.block;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Powder snow: entities sink in unless they may walk on it. */
public class PowderSnowBlock extends Block {
    public PowderSnowBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Whether the entity walks on powder snow (the stand-in has no boots that allow it). */
    public static boolean canEntityWalkOnPowderSnow(Entity entity) {
        return false;
    }
}
