/** Stand-in for Minecraft's BoneMealItem: only what this mod uses; not the real library. */
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BonemealSource;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Bone meal: grows a block that can be grown. */
public class BoneMealItem extends Item {
    public BoneMealItem(Item.Properties properties) {
        super(properties);
    }

    /** Grows the block at the position once, using one bone meal; false when it cannot grow. */
    public static boolean growCrop(ItemStack stack, Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof BonemealableBlock b)
                || !b.isValidBonemealTarget(level, pos, state, BonemealSource.BONE_MEAL)) {
            return false;
        }
        if (level instanceof ServerLevel server && b.isBonemealSuccess(level, level.getRandom(), pos, state, BonemealSource.BONE_MEAL)) {
            b.performBonemeal(server, level.getRandom(), pos, state, BonemealSource.BONE_MEAL);
        }
        stack.shrink(1);
        return true;
    }
}
