/*
 * Defines the coffer block, a CrateBlock whose block entity is this file's Entity, tied to the
 * COFFER_ENTITY type registered in OtherworldBuildBlocks. The block creates one Entity for each
 * placed coffer. The entity supplies the container's translatable default name and its open and
 * close sounds.
 */
package com.pelvanor.tempest.art;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A sealed phantom strongbox built on CrateBlock, with its own block entity,
 * name and sounds.
 */
public class PhantomCofferBlock extends CrateBlock {

    /**
     * The shape goes to CrateBlock as its north-facing shape. The registered coffer passes a box
     * 14 wide, 13 tall and 12 deep, measured in sixteenths of a block.
     */
    public PhantomCofferBlock(BlockBehaviour.Properties properties, VoxelShape north) {
        super(properties, north);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos blockPos, BlockState blockState) {
        return new Entity(blockPos, blockState);
    }

    public static class Entity extends CrateBlockEntity {
        public Entity(BlockPos blockPos, BlockState blockState) {
            // Uses the type whose only valid block is the phantom coffer.
            super(OtherworldBuildBlocks.COFFER_ENTITY, blockPos, blockState);
        }

        @Override
        protected Component getDefaultName() {
            return Component.translatable("container.pelvanor_tempest.phantom_coffer");
        }

        /**
         * Volume is 0.6, and the pitch is a random value from 0.55 up to but not including 0.65.
         * The null player means no player is left out of hearing the sound.
         */
        @Override
        protected void playOpenSound(boolean open) {
            // Pot insert sound when opening, pot hit sound when closing, low-pitched.
            level.playSound(null, worldPosition,
                    open ? SoundEvents.DECORATED_POT_INSERT : SoundEvents.DECORATED_POT_HIT,
                    SoundSource.BLOCKS, 0.6f, level.getRandom().nextFloat() * 0.1f + 0.55f);
        }
    }
}
