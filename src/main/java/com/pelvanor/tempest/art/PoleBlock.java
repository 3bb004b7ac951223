/*
 * Picks one of three fixed boxes from the block state's AXIS value, so each placed pole's outline
 * and hit shape run along the axis it was set to.
 */
package com.pelvanor.tempest.art;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A thin wooden pole, 4 pixels thick, placed along any axis like a log. Rope counts an upright
 * pole as a post.
 */
public class PoleBlock extends RotatedPillarBlock {

    /**
     * Pixel coordinates from 0 to 16; the 6..10 spans centre a 4×4 cross-section, and the full
     * 0..16 span lies along the named axis.
     */
    private static final VoxelShape Y = Block.box(6, 0, 6, 10, 16, 10);
    private static final VoxelShape X = Block.box(0, 6, 6, 16, 10, 10);
    private static final VoxelShape Z = Block.box(6, 6, 0, 10, 10, 16);

    public PoleBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Covers all three axis values, so no state lacks a shape.
        return switch (state.getValue(AXIS)) {
            case X -> X;
            case Y -> Y;
            case Z -> Z;
        };
    }
}
