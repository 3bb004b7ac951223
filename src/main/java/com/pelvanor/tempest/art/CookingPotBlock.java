package com.pelvanor.tempest.art;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The goblin cooking pot: furniture with a fire under it. Flint and steel lights the fire, a
 * shovel puts it out; the block's light level follows {@link #LIT}.
 */
public class CookingPotBlock extends FurnitureBlock {

    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    public CookingPotBlock(BlockBehaviour.Properties props, VoxelShape north) {
        super(props, north);
        // Placed cold.
        registerDefaultState(defaultBlockState().setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(LIT);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        boolean lit = state.getValue(LIT);
        boolean lights = !lit && stack.is(Items.FLINT_AND_STEEL);
        boolean douses = lit && stack.is(ItemTags.SHOVELS);
        // Any other item gets the furniture's own empty-hand handling.
        if (!lights && !douses) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        // The client only swings the hand; the state, sound and tool wear change on the server.
        if (!level.isClientSide()) {
            level.setBlock(pos, state.setValue(LIT, lights), Block.UPDATE_ALL);
            level.playSound(null, pos, lights ? SoundEvents.FLINTANDSTEEL_USE : SoundEvents.FIRE_EXTINGUISH,
                    SoundSource.BLOCKS, 1.0F, level.getRandom().nextFloat() * 0.4F + 0.8F);
            stack.hurtAndBreak(1, player, hand);
        }
        return InteractionResult.SUCCESS;
    }
}
