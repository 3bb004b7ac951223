package com.pelvanor.tempest.art.treesc;

import com.pelvanor.tempest.art.RegionBlocks;
import com.pelvanor.tempest.art.standins.StandInPlants;
import com.pelvanor.tempest.art.treesd.DragonDaemonPlants;
import com.pelvanor.tempest.art.treesd.TreeSaplingBlock;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The ground rules of the plains, marsh and warm-land plants, and their block kinds. Flowers,
 * bushes and saplings are the dragon/daemon kinds under the names these trees use.
 */
public final class PlainsMarshPlants {

    /** Holder of ground rules and nested classes only; never instantiated. */
    private PlainsMarshPlants() {}

    /** Plains soil: the vanilla vegetation and dirt soils, farmland and jura loam. */
    public static boolean plainsGround(BlockState s) {
        return s.is(BlockTags.SUPPORTS_VEGETATION) || s.is(BlockTags.DIRT) || s.is(Blocks.FARMLAND)
                || s.is(RegionBlocks.JURA_LOAM);
    }

    /** Marsh soil: plains soil (mud is dirt), clay and the sands of the banks. */
    public static boolean marshGround(BlockState s) {
        return plainsGround(s) || s.is(Blocks.CLAY) || s.is(BlockTags.SAND);
    }

    /** Warm-land soil: plains soil and sand. */
    public static boolean warmGround(BlockState s) {
        return plainsGround(s) || s.is(BlockTags.SAND);
    }

    /** A flower gated to the given ground. */
    public static class Flower extends DragonDaemonPlants.Flower {

        public Flower(Holder<MobEffect> stew, float seconds, Predicate<BlockState> ground,
                      BlockBehaviour.Properties props) {
            super(stew, seconds, ground, props);
        }
    }

    /** A bush gated to the given ground. */
    public static class Bush extends DragonDaemonPlants.Bush {

        public Bush(Predicate<BlockState> ground, BlockBehaviour.Properties props) {
            super(ground, props);
        }
    }

    /** A sapling gated to the given ground that grows its own tree. */
    public static class Sapling extends TreeSaplingBlock {

        public Sapling(TreeSaplingBlock.Tree tree, Predicate<BlockState> ground, BlockBehaviour.Properties props) {
            super(tree, ground, props);
        }
    }

    /** A sapling that can also stand in shallow water ({@link #WATERLOGGED}), the willow's. */
    public static class WaterSapling extends Sapling {

        public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

        public WaterSapling(TreeSaplingBlock.Tree tree, Predicate<BlockState> ground, BlockBehaviour.Properties props) {
            super(tree, ground, props);
            registerDefaultState(defaultBlockState().setValue(WATERLOGGED, false));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            super.createBlockStateDefinition(builder);
            builder.add(WATERLOGGED);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext ctx) {
            return defaultBlockState().setValue(WATERLOGGED,
                    ctx.getLevel().getFluidState(ctx.getClickedPos()).getType() == Fluids.WATER);
        }

        @Override
        protected FluidState getFluidState(BlockState state) {
            return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
        }

        @Override
        protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
                                         BlockPos pos, Direction dir, BlockPos neighbourPos,
                                         BlockState neighbour, RandomSource random) {
            if (state.getValue(WATERLOGGED)) {
                ticks.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
            }
            return super.updateShape(state, level, ticks, pos, dir, neighbourPos, neighbour, random);
        }
    }

    /** A lily pad on still water, with only air above the water. */
    public static class WaterLily extends BushBlock {

        private static final VoxelShape SHAPE = Block.box(1, 0, 1, 15, 1.5, 15);

        public WaterLily(BlockBehaviour.Properties props) {
            super(props);
        }

        @Override
        protected boolean mayPlaceOn(BlockState below, BlockGetter level, BlockPos pos) {
            return below.getFluidState().is(FluidTags.WATER) && level.getFluidState(pos.above()).isEmpty();
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
            return SHAPE;
        }
    }

    /** A waterside plant on marsh soil (which takes in the sands of banks and oases). */
    public static class MarshPlant extends Bush {

        public MarshPlant(BlockBehaviour.Properties props) {
            super(PlainsMarshPlants::marshGround, props);
        }
    }

    /**
     * A date cluster hanging on the side of an amber palm. Like cocoa it ripens through
     * {@link CocoaBlock#AGE} 0 to 2 and faces the trunk it hangs on, which must be palm log or
     * wood.
     */
    public static class DateCluster extends CocoaBlock {

        public DateCluster(BlockBehaviour.Properties props) {
            super(props);
        }

        @Override
        protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
            BlockState trunk = level.getBlockState(pos.relative(state.getValue(FACING)));
            return trunk.is(PlainsMarshTrees.PALM.log()) || trunk.is(PlainsMarshTrees.PALM.wood());
        }
    }

    /** The sunberry bush of the warm lands; its berry is {@link PlainsMarshTrees#SUNBERRY}. */
    public static class SunberryBush extends StandInPlants.BerryBush {

        public SunberryBush(BlockBehaviour.Properties props) {
            // A supplier, because SUNBERRY is declared after the bush and is still null here.
            super(PlainsMarshPlants::warmGround, () -> PlainsMarshTrees.SUNBERRY, props);
        }
    }
}
