/*
 * Registers the Canaat cave blocks, each paired with a BlockItem under the same id, plus one
 * standalone crystal shard item. Every block field's initializer goes through add, which registers
 * block and item and records the block in ALL; the shard goes through item instead and is not in
 * ALL. register() then makes the mine timber flammable and appends ALL followed by the shard to
 * the shared creative tab.
 */
package com.pelvanor.tempest.art;

import com.pelvanor.tempest.PelvanorTempest;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * The Canaat cave blocks: mine timber, rubble, the rocks, the crystal blocks
 * and the crystal shard.
 */
public final class CaveBlocksCanaat {

    private CaveBlocksCanaat() {
    }

    /**
     * Declared above the block fields because each add call appends here during static
     * initialization; any lower and the first add would find it null.
     */
    public static final List<Block> ALL = new ArrayList<>();

    /**
     * The trailing strength(2.0f) replaces the hardness and blast resistance that logProperties
     * sets.
     */
    public static final Block OLD_MINE_TIMBER = add("old_mine_timber", RotatedPillarBlock::new,
            Blocks.logProperties(MapColor.COLOR_BROWN, MapColor.TERRACOTTA_BROWN, TempestSoundTypes.WOOD)
                    .strength(2.0f));

    /** Falling rubble whose dust is tinted with the rock's color. */
    public static final Block CANAAT_RUBBLE = add("canaat_rubble",
            p -> new net.minecraft.world.level.block.ColoredFallingBlock(
                    new net.minecraft.util.ColorRGBA(0xFF3A3532), p),
            net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                    .mapColor(MapColor.DEEPSLATE).instrument(NoteBlockInstrument.SNARE)
                    .strength(0.8f).sound(TempestSoundTypes.GRAVEL));

    /**
     * Hardness 1.8 and blast resistance 6; requiresCorrectToolForDrops means breaking it with the
     * wrong tool yields no drop.
     */
    public static final Block SCORCHED_CANAAT_ROCK = add("scorched_canaat_rock", Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK)
                    .instrument(NoteBlockInstrument.BASEDRUM).requiresCorrectToolForDrops()
                    .strength(1.8f, 6f).sound(TempestSoundTypes.DENSE_ROCK));

    /** Glowing rock that drops experience when mined. */
    public static final Block CRYSTAL_VEINED_CANAAT_ROCK = add("crystal_veined_canaat_rock",
            p -> new net.minecraft.world.level.block.DropExperienceBlock(
                    net.minecraft.util.valueproviders.UniformInt.of(1, 3), p),
            BlockBehaviour.Properties.of().mapColor(MapColor.DEEPSLATE)
                    .instrument(NoteBlockInstrument.BASEDRUM).requiresCorrectToolForDrops()
                    .strength(3.0f, 6f).sound(TempestSoundTypes.DENSE_ROCK)
                    .lightLevel(s -> 5));

    /**
     * AmethystBlock adds the chime played when a projectile hits it, and every state emits light
     * level 12.
     */
    public static final Block CANAAT_CRYSTAL_BLOCK = add("canaat_crystal_block",
            net.minecraft.world.level.block.AmethystBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.GOLD).requiresCorrectToolForDrops()
                    .strength(1.5f).sound(TempestSoundTypes.CRYSTAL).lightLevel(s -> 12));

    /**
     * 7 and 3 are the cluster's shape height and side inset; light 8 for every state, and pistons
     * break it rather than push it.
     */
    public static final Block CANAAT_CRYSTAL_CLUSTER = add("canaat_crystal_cluster",
            p -> new net.minecraft.world.level.block.AmethystClusterBlock(7f, 3f, p),
            BlockBehaviour.Properties.of().mapColor(MapColor.GOLD).forceSolidOn().noOcclusion()
                    .strength(1.5f).sound(TempestSoundTypes.CRYSTAL).lightLevel(s -> 8)
                    .pushReaction(PushReaction.DESTROY));

    /**
     * Created through item(), not add, so it has no block and never enters ALL.
     */
    public static final net.minecraft.world.item.Item CANAAT_CRYSTAL_SHARD =
            item("canaat_crystal_shard");

    /**
     * Same steps as the add in CanaatTrees, but the item is always a BlockItem.
     */
    private static Block add(String name,
                             java.util.function.Function<BlockBehaviour.Properties, Block> make,
                             BlockBehaviour.Properties props) {
        var key = ResourceKey.create(Registries.BLOCK, PelvanorTempest.id(name));
        Block block = Registry.register(BuiltInRegistries.BLOCK, key, make.apply(props.setId(key)));
        var itemKey = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        Registry.register(BuiltInRegistries.ITEM, itemKey,
                new BlockItem(block, new net.minecraft.world.item.Item.Properties()
                        .setId(itemKey).useBlockDescriptionPrefix()));
        ALL.add(block);
        return block;
    }

    /**
     * Registers a bare item with default properties; unlike add, it touches no block registry and
     * no list.
     */
    private static net.minecraft.world.item.Item item(String name) {
        var key = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        return Registry.register(BuiltInRegistries.ITEM, key,
                new net.minecraft.world.item.Item(new net.minecraft.world.item.Item.Properties().setId(key)));
    }

    /**
     * Burn and spread chances of 5 and 5 match the Canaat logs.
     */
    public static void register() {
        net.fabricmc.fabric.api.registry.FlammableBlockRegistry.getDefaultInstance()
                .add(OLD_MINE_TIMBER, 5, 5);
        var tab = ResourceKey.create(Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_blocks"));
        // The shard is appended after the blocks, so it appears last among this set's entries in
        // the tab.
        CreativeModeTabEvents.modifyOutputEvent(tab).register(out -> {
            ALL.forEach(out::accept);
            out.accept(CANAAT_CRYSTAL_SHARD);
        });
    }
}
