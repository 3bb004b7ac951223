package com.pelvanor.tempest.art;

import com.pelvanor.tempest.art.treesb.TreeBuilderB;
import com.pelvanor.tempest.art.treesb.TreeShapesB;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.grower.TreeGrower;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Jura sapling that grows either the full {@link JuraTree} or the shared {@link TreeBuilderB#grow}
 *  engine's {@link TreeShapesB.Kind#JURA} shape instead of a vanilla oak. */
public class JuraSaplingBlock extends SaplingBlock {
	public JuraSaplingBlock(final BlockBehaviour.Properties props) {
		// The oak grower only satisfies the constructor; advanceTree below never calls super, so
		// it grows no oaks.
		super(TreeGrower.OAK, props);
	}

	@Override
	public void advanceTree(final ServerLevel level, final BlockPos pos, final BlockState state,
	                        final RandomSource random) {
		// Stage 0 only ticks up to 1; the next advance grows.
		if (state.getValue(STAGE) == 0) {
			level.setBlock(pos, state.cycle(STAGE), Block.UPDATE_INVISIBLE);
			return;
		}
		// large rolls grow the full Jura tower, smaller ones the shared builder's Jura shape
		final float scale = 0.5F + random.nextFloat() * 0.5F;
		// scale is uniform in [0.5, 1.0), so about 40% of growths take the tower, at 0.85 to 1.0.
		if (scale >= 0.8F)
			JuraTree.grow(level, pos, random, 0.85F + random.nextFloat() * 0.15F);
		else
			TreeBuilderB.grow(level, pos, random, TreeShapesB.Kind.JURA, scale);
	}
}
