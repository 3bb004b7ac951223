/*
 * Sapling that grows through a supplied Tree callback and can only be placed on blocks the ground
 * predicate accepts. advanceTree does not call the parent's version, so the OAK grower passed to
 * it is never used for growth.
 */
package com.pelvanor.tempest.art.treesd;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.grower.TreeGrower;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A sapling that can only be placed on the given ground and grows its own tree after two stages. */
public class TreeSaplingBlock extends SaplingBlock {

    /**
     * grow reports whether a tree was placed. advanceTree ignores the result, so a failed attempt
     * leaves the sapling at stage 1 to try again.
     */
    public interface Tree {

        boolean grow(ServerLevel level, BlockPos pos, RandomSource random, float age);
    }

    private final Tree tree;
    private final Predicate<BlockState> ground;

    public TreeSaplingBlock(Tree tree, Predicate<BlockState> ground, BlockBehaviour.Properties props) {
        super(TreeGrower.OAK, props);
        this.tree = tree;
        this.ground = ground;
    }

    @Override
    protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
        return ground.test(state);
    }

    @Override
    public void advanceTree(ServerLevel level, BlockPos pos, BlockState state, RandomSource random) {
        // The first advance only moves STAGE from 0 to 1; the next one grows the tree.
        if (state.getValue(STAGE) == 0) {
            level.setBlock(pos, state.cycle(STAGE), Block.UPDATE_INVISIBLE);
            return;
        }
        // The age passed on is in the range 0.3 up to but not including 1.0.
        tree.grow(level, pos, random, 0.3f + random.nextFloat() * 0.7f);
    }
}
