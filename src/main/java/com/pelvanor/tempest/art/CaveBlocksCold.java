package com.pelvanor.tempest.art;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.world.gen.caves.cold.ColdCaves;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * The cold and volcanic cave blocks: frost rock, frozen-fall ice and icicles, volcanic and
 * glowing magma rock, and the bone piles left on cave and domain floors. {@link #register()}
 * also registers the cold cave features.
 */
public final class CaveBlocksCold {

    private CaveBlocksCold() {
    }

    /**
     * Must stay above every block field: static fields initialise in textual order and add()
     * appends here.
     */
    public static final List<Block> ALL = new ArrayList<>();

    /** Scattered bones lying flat on the floor; a piston pops them off. */
    public static final Block BONE_PILE = add("bone_pile", CarpetBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.SAND).strength(0.5f)
                    .sound(TempestSoundTypes.BONE).noOcclusion().pushReaction(PushReaction.DESTROY));

    public static final Block FROST_ROCK = add("frost_rock", Block::new,
            stone(MapColor.ICE, 1.5f, TempestSoundTypes.ROCK));

    /** The ice of a frozen waterfall. It never melts. */
    public static final Block FROZEN_FALL_ICE = add("frozen_fall_ice", Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.ICE).instrument(NoteBlockInstrument.CHIME)
                    .strength(0.5f).sound(TempestSoundTypes.ICE));

    /** Hangs from the ceiling; the lowest piece is the tip. */
    public static final Block ICICLE = add("icicle", HangingMossBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.ICE).noCollision().noOcclusion()
                    .strength(0.3f).sound(TempestSoundTypes.ICE).pushReaction(PushReaction.DESTROY));

    public static final Block VOLCANIC_ROCK = add("volcanic_rock", Block::new,
            stone(MapColor.TERRACOTTA_BLACK, 1.8f, TempestSoundTypes.VOLCANIC));

    /** Volcanic rock with magma in its cracks; it gives light. */
    public static final Block GLOWING_MAGMA_ROCK = add("glowing_magma_rock", Block::new,
            stone(MapColor.NETHER, 1.8f, TempestSoundTypes.VOLCANIC).lightLevel(s -> 9));

    /** Blast resistance 6; without the right tool these drop nothing. */
    private static BlockBehaviour.Properties stone(MapColor map, float strength, SoundType sound) {
        return BlockBehaviour.Properties.of()
                .mapColor(map).instrument(NoteBlockInstrument.BASEDRUM)
                .requiresCorrectToolForDrops()
                .strength(strength, 6.0F)
                .sound(sound);
    }

    private static Block add(String id, Function<BlockBehaviour.Properties, Block> factory,
                             BlockBehaviour.Properties props) {
        ResourceKey<Block> blockKey = ResourceKey.create(Registries.BLOCK, PelvanorTempest.id(id));
        Block block = Registry.register(BuiltInRegistries.BLOCK, blockKey, factory.apply(props.setId(blockKey)));
        ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(id));
        Registry.register(BuiltInRegistries.ITEM, itemKey,
                new BlockItem(block, new Item.Properties().setId(itemKey).useBlockDescriptionPrefix()));
        ALL.add(block);
        return block;
    }

    /** Must run once: each call adds another tab listener and registers the features again. */
    public static void register() {
        ColdCaves.register();
        ResourceKey<CreativeModeTab> tab = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                PelvanorTempest.id("pelvanor_blocks"));
        CreativeModeTabEvents.modifyOutputEvent(tab).register(output -> ALL.forEach(output::accept));
    }
}
