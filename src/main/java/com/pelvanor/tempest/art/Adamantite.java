/*
 * Registers the adamantite ingot, the adamantite block and that block's item in the game
 * registries as soon as the class is initialised, and register() then adds the block and the ingot
 * to two creative tabs. Static fields initialise top to bottom, so the block is registered before
 * the block item that wraps it. Each call to register() adds another pair of listeners, so it is
 * meant to run once.
 */
package com.pelvanor.tempest.art;

import com.pelvanor.tempest.PelvanorTempest;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;

/**
 * Adamantite ingot, block and block item.
 */
public final class Adamantite {

    private Adamantite() {}

    /* ------------ ingot ------------ */

    public static final ResourceKey<Item> INGOT_KEY = ResourceKey.create(
        Registries.ITEM, PelvanorTempest.id("adamantite_ingot"));
    /**
     * Rarity.RARE tints the item name, and fireResistant keeps a dropped ingot from burning up in
     * fire or lava.
     */
    public static final Item ADAMANTITE_INGOT = Registry.register(BuiltInRegistries.ITEM,
        INGOT_KEY, new Item(new Item.Properties()
            .setId(INGOT_KEY)
            .rarity(Rarity.RARE)
            .fireResistant()));

    /* ------------ block ------------ */

    private static final ResourceKey<Block> BLOCK_KEY = ResourceKey.create(
        Registries.BLOCK, PelvanorTempest.id("adamantite_block"));
    /**
     * Hardness 25 with blast resistance 1200; because of requiresCorrectToolForDrops, breaking it
     * with the wrong tool drops nothing.
     */
    public static final Block ADAMANTITE_BLOCK = Registry.register(BuiltInRegistries.BLOCK,
        BLOCK_KEY, new Block(BlockBehaviour.Properties.of()
            .setId(BLOCK_KEY)
            .mapColor(MapColor.COLOR_PURPLE)
            .instrument(NoteBlockInstrument.IRON_XYLOPHONE)
            .requiresCorrectToolForDrops()
            .strength(25.0F, 1200.0F)
            .sound(TempestSoundTypes.steps(SoundType.NETHERITE_BLOCK))));

    /**
     * Same id as BLOCK_KEY but in the item registry, so the block and its item share the name
     * adamantite_block.
     */
    private static final ResourceKey<Item> BLOCK_ITEM_KEY = ResourceKey.create(
        Registries.ITEM, PelvanorTempest.id("adamantite_block"));
    /**
     * Must stay below ADAMANTITE_BLOCK: it reads that field during static initialisation and would
     * receive null if declared earlier. useBlockDescriptionPrefix makes the item show the block's
     * translated name.
     */
    public static final Item ADAMANTITE_BLOCK_ITEM = Registry.register(BuiltInRegistries.ITEM,
        BLOCK_ITEM_KEY, new BlockItem(ADAMANTITE_BLOCK, new Item.Properties()
            .setId(BLOCK_ITEM_KEY)
            .useBlockDescriptionPrefix()
            .rarity(Rarity.RARE)
            .fireResistant()));

    /**
     * Calling this first initialises the class, so all three registrations exist before the
     * listeners are added; the listeners run only when a tab's contents are built.
     */
    public static void register() {
        ResourceKey<CreativeModeTab> blocksTab = ResourceKey.create(
            Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_blocks"));
        // accept takes the block and adds it through its registered item.
        CreativeModeTabEvents.modifyOutputEvent(blocksTab).register(out ->
            out.accept(ADAMANTITE_BLOCK));

        ResourceKey<CreativeModeTab> itemsTab = ResourceKey.create(
            Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_items"));
        CreativeModeTabEvents.modifyOutputEvent(itemsTab).register(out ->
            out.accept(ADAMANTITE_INGOT));
    }
}
