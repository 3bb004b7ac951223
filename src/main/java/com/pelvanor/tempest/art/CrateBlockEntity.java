/*
 * Block entity behind the goblin crate: a 27-slot inventory that holds either real items or a
 * pending loot table and is shown through a three-row chest menu. startOpen and stopOpen count the
 * current viewers. They call setOpen, which flips the block's OPEN property and plays a barrel
 * sound only when that count moves between zero and one.
 */
package com.pelvanor.tempest.art;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Goblin crate storage. */
public class CrateBlockEntity extends RandomizableContainerBlockEntity {
    /**
     * Size must match getContainerSize and the 27 slots of ChestMenu.threeRows.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);
    /**
     * Current number of viewers; it is not written by saveAdditional.
     */
    private int openers;

    public CrateBlockEntity(BlockPos pos, BlockState state) {
        super(GoblinFurniture.CRATE_ENTITY, pos, state);
    }

    protected CrateBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // While a loot table is pending, only its reference is written and the items are skipped.
        if (!this.trySaveLootTable(output)) {
            ContainerHelper.saveAllItems(output, this.items);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Starts from empty slots, so slots missing from the saved data end up empty instead of
        // keeping old stacks.
        this.items = NonNullList.withSize(this.getContainerSize(), ItemStack.EMPTY);
        if (!this.tryLoadLootTable(input)) {
            ContainerHelper.loadAllItems(input, this.items);
        }
    }

    @Override
    public int getContainerSize() {
        return 27;
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return this.items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.pelvanor_tempest.goblin_crate");
    }

    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        return ChestMenu.threeRows(containerId, inventory, this);
    }

    @Override
    public void startOpen(ContainerUser user) {
        if (!this.remove && this.level != null) {
            // Post-increment: only the call that raises the count from 0 to 1 sets OPEN.
            if (this.openers++ == 0) this.setOpen(true);
        }
    }

    @Override
    public void stopOpen(ContainerUser user) {
        if (!this.remove && this.level != null) {
            // Clamped at zero, so an extra stopOpen cannot push the count negative and hold back
            // the next open.
            this.openers = Math.max(0, this.openers - 1);
            if (this.openers == 0) this.setOpen(false);
        }
    }

    private void setOpen(boolean open) {
        BlockState state = this.getBlockState();
        // Skips both the state change and the sound when the block lacks OPEN or already has the
        // wanted value.
        if (state.hasProperty(CrateBlock.OPEN) && state.getValue(CrateBlock.OPEN) != open) {
            this.level.setBlock(this.worldPosition, state.setValue(CrateBlock.OPEN, open), Block.UPDATE_ALL);
            this.playOpenSound(open);
        }
    }

    protected void playOpenSound(boolean open) {
        // A null player sends the sound to everyone nearby; the pitch is random between 0.8 and
        // 0.9.
        this.level.playSound(null, this.worldPosition,
                open ? SoundEvents.BARREL_OPEN : SoundEvents.BARREL_CLOSE,
                SoundSource.BLOCKS, 0.5F, this.level.getRandom().nextFloat() * 0.1F + 0.8F);
    }
}
