package com.pelvanor.tempest.art.treesa;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.grower.TreeGrower;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Sapling that grows into a {@link WildTree} of its kind through
 * {@link WildTree#grow}. Bleachthorn saplings may also be planted on sand.
 */
public class WildSaplingBlock extends SaplingBlock {
    private final WildTree.Kind kind;

    public WildSaplingBlock(WildTree.Kind kind, BlockBehaviour.Properties props) {
        // advanceTree below never uses this grower; it only fills the constructor.
        super(TreeGrower.OAK, props);
        this.kind = kind;
    }

    @Override
    protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
        // Sand is accepted in addition to the parent's ground, and only for bleachthorn.
        return super.mayPlaceOn(state, level, pos) || (kind == WildTree.Kind.BLEACHTHORN && state.is(BlockTags.SAND));
    }

    // First advance moves to stage 1; the next grows a tree of random size.
    @Override
    public void advanceTree(ServerLevel level, BlockPos pos, BlockState state, RandomSource random) {
        // Growing takes two advances: the first only moves STAGE from 0 to 1.
        if (state.getValue(STAGE) == 0) {
            // Flag 4 changes the stage without notifying neighbours, as vanilla saplings do.
            level.setBlock(pos, state.cycle(STAGE), Block.UPDATE_INVISIBLE);
        } else {
            // Size falls in [0.3, 1.0): a draw of 0.5 gives 0.3 + 0.35 = 0.65. This is the same
            // range the feature codec allows.
            WildTree.grow(level, pos, random, kind, 0.3f + random.nextFloat() * 0.7f,
                    WildTree.coldHere(level, pos));
        }
    }
}
