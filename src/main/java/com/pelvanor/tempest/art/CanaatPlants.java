package com.pelvanor.tempest.art;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Wild plants that grow on mountain ground. */
public final class CanaatPlants {
    private CanaatPlants() {}

    /** Ground that wild growth may stand on. */
    static boolean mountainGround(BlockState s) {
        // Snow blocks count as ground; snow layers don't.
        return s.is(BlockTags.SUPPORTS_VEGETATION) || s.is(BlockTags.DIRT) || s.is(BlockTags.BASE_STONE_OVERWORLD)
            || s.is(RegionBlocks.CANAAT_ROCK) || s.is(Blocks.GRAVEL) || s.is(Blocks.SNOW_BLOCK)
            || s.is(Blocks.COBBLESTONE) || s.is(Blocks.FARMLAND);
    }

    /** Flowers with only the ground test changed. */
    public static class Flower extends FlowerBlock {
        public Flower(Holder<MobEffect> stew, float seconds, BlockBehaviour.Properties props) {
            super(stew, seconds, props);
        }

        @Override
        protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
            return CanaatPlants.mountainGround(state);
        }
    }

    /** Same, for bushes and brush. */
    public static class Bush extends BushBlock {
        public Bush(BlockBehaviour.Properties props) {
            super(props);
        }

        @Override
        protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
            return CanaatPlants.mountainGround(state);
        }
    }
}
