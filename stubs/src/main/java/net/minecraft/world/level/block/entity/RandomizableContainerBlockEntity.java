/** Stand-in for Minecraft's RandomizableContainerBlockEntity: only what this mod uses; not the real library. */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.loot.LootTable;
import org.jspecify.annotations.Nullable;

/** A block entity holding a row of items, optionally still waiting on a loot table. */
public abstract class RandomizableContainerBlockEntity extends BlockEntity implements RandomizableContainer, MenuProvider {
    protected @Nullable ResourceKey<LootTable> lootTable;
    protected long lootTableSeed;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    protected abstract NonNullList<ItemStack> getItems();

    protected abstract void setItems(NonNullList<ItemStack> items);

    protected abstract Component getDefaultName();

    protected abstract AbstractContainerMenu createMenu(int containerId, Inventory inventory);

    @Override
    public Component getDisplayName() {
        return getDefaultName();
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // Minecraft first checks canOpen and unpacks the loot table, giving null to a player who
        // may not open it; this stub always builds the menu.
        return createMenu(containerId, inventory);
    }

    @Override
    public @Nullable ResourceKey<LootTable> getLootTable() {
        return lootTable;
    }

    @Override
    public void setLootTable(@Nullable ResourceKey<LootTable> lootTable) {
        this.lootTable = lootTable;
    }

    @Override
    public long getLootTableSeed() {
        return lootTableSeed;
    }

    @Override
    public void setLootTableSeed(long seed) {
        this.lootTableSeed = seed;
    }

    /** Writes the loot table instead of the items while one is still set. */
    protected boolean trySaveLootTable(ValueOutput output) {
        if (lootTable == null) return false;
        output.putString("LootTable", lootTable.identifier().toString());
        if (lootTableSeed != 0L) output.putLong("LootTableSeed", lootTableSeed);
        return true;
    }

    /** Reads a saved loot table; true when there was one (the items are then not read). */
    protected boolean tryLoadLootTable(ValueInput input) {
        var id = input.getString("LootTable").map(Identifier::tryParse);
        if (id.isEmpty() || id.get() == null) return false;
        lootTable = ResourceKey.create(Registries.LOOT_TABLE, id.get());
        lootTableSeed = input.getLongOr("LootTableSeed", 0L);
        return true;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack s : getItems()) if (!s.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        // Unlike Minecraft, reads and writes here never unpack a pending loot table into the
        // slots.
        return getItems().get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack s = getItems().get(slot);
        if (s.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack taken = s.split(count);
        setChanged();
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = getItems().get(slot);
        getItems().set(slot, ItemStack.EMPTY);
        return s;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Minecraft also trims the stack to the container's stack limit; this stub stores it as
        // given.
        getItems().set(slot, stack);
        setChanged();
    }
}
