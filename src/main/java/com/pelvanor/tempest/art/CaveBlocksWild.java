/*
 * Declares a set of cave blocks, gives each a matching block item, and hooks them into world
 * features, fire spread and a creative tab. Every block field is built through add(), which
 * registers the block and its item and appends the block to ALL in declaration order. stone() and
 * plant() supply shared property presets. The block fields are static initializers, so their
 * registrations run when the class is first initialized, before the body of register() executes.
 * register() then adds two feature types, makes three plants flammable and lists ALL in the
 * creative tab.
 */
package com.pelvanor.tempest.art;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.world.gen.caves.dragon.DragonSkeletonFeature;
import com.pelvanor.tempest.world.gen.caves.grotto.RimstonePoolFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.registry.FlammableBlockRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public final class CaveBlocksWild {
    private CaveBlocksWild() {
    }

    /**
     * Must stay above every block field: static initializers run top to bottom, so add() would
     * find a null list if a block field came first. Its order is the order the creative tab shows.
     */
    public static final List<Block> ALL = new ArrayList<>();

    public static final Block DRAGONLAND_ROCK = add("dragonland_rock", Block::new,
            stone(MapColor.TERRACOTTA_RED, 1.5F));

    // Dragon bone pillar; needs the correct tool to drop.
    public static final Block ANCIENT_DRAGON_BONE = add("ancient_dragon_bone", RotatedPillarBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SAND).instrument(NoteBlockInstrument.BASEDRUM)
                    .requiresCorrectToolForDrops()
                    .strength(2.0F, 6.0F).sound(TempestSoundTypes.BONE));

    // Warm glowing fern. Reuses the Glowcap behaviour.
    public static final Block EMBERFERN = add("emberfern", CaveBlocks.Glowcap::new,
            plant(MapColor.COLOR_ORANGE, 6, TempestSoundTypes.PLANT));

    public static final Block FLOWSTONE = add("flowstone", Block::new,
            stone(MapColor.TERRACOTTA_WHITE, 1.2F));

    /**
     * PushReaction.DESTROY makes a piston break the straws instead of moving them; with no
     * collision and instant breaking they act as decoration only.
     */
    public static final Block LIMESTONE_STRAWS = add("limestone_straws", HangingMossBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.TERRACOTTA_WHITE)
                    .noCollision().instabreak().sound(TempestSoundTypes.LIMESTONE)
                    .noOcclusion().pushReaction(PushReaction.DESTROY));

    public static final Block OVERGROWN_STONE = add("overgrown_stone", Block::new,
            stone(MapColor.COLOR_GREEN, 1.5F));

    // Hanging glow plant: only the tip glows (see HangingMossBlock.TIP).
    public static final Block HANGING_CREEPER = add("hanging_creeper", CaveBlocks.HangingRoots::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.PLANT).noCollision().instabreak().replaceable()
                    .randomTicks().sound(TempestSoundTypes.WET_PLANT)
                    .lightLevel(s -> s.getValue(HangingMossBlock.TIP) ? 6 : 0)
                    .ignitedByLava()
                    .pushReaction(PushReaction.DESTROY));

    public static final Block CAVE_FERN = add("cave_fern", CaveBlocks.Glowcap::new,
            plant(MapColor.PLANT, 0, TempestSoundTypes.PLANT));

    public static final Block WINDWORN_SLATE = add("windworn_slate", Block::new,
            stone(MapColor.COLOR_GRAY, 1.8F));

    /**
     * Strength 0.1 and no correct-tool requirement, so it breaks almost at once by hand;
     * register() also makes it flammable.
     */
    public static final Block CRAG_LICHEN = add("crag_lichen", CarpetBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_YELLOW).strength(0.1F)
                    .sound(TempestSoundTypes.PLANT)
                    .pushReaction(PushReaction.DESTROY));

    /**
     * Shared rock preset: the argument is the destroy time, explosion resistance is fixed at 6.0,
     * and drops need the right tool. For example WINDWORN_SLATE gets destroy time 1.8 and
     * resistance 6.0.
     */
    private static BlockBehaviour.Properties stone(MapColor map, float strength) {
        return BlockBehaviour.Properties.of()
                .mapColor(map).instrument(NoteBlockInstrument.BASEDRUM)
                .requiresCorrectToolForDrops()
                .strength(strength, 6.0F)
                .sound(TempestSoundTypes.ROCK);
    }

    /**
     * The light function ignores the block state, so every state emits the same level: 6 for
     * EMBERFERN and 0 for CAVE_FERN.
     */
    private static BlockBehaviour.Properties plant(MapColor map, int light, SoundType sound) {
        return BlockBehaviour.Properties.of()
                .mapColor(map).noCollision().instabreak().randomTicks()
                .sound(sound).lightLevel(s -> light)
                .pushReaction(PushReaction.DESTROY);
    }

    private static Block add(String id, Function<BlockBehaviour.Properties, Block> factory,
                             BlockBehaviour.Properties props) {
        // The block and its item share this id; setId has to run before factory.apply because the
        // block constructor reads its id from the properties.
        ResourceKey<Block> blockKey = ResourceKey.create(Registries.BLOCK, PelvanorTempest.id(id));
        Block block = Registry.register(BuiltInRegistries.BLOCK, blockKey, factory.apply(props.setId(blockKey)));
        ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(id));
        // useBlockDescriptionPrefix gives the item the block's translation key, so both show one
        // name.
        Registry.register(BuiltInRegistries.ITEM, itemKey,
                new BlockItem(block, new Item.Properties().setId(itemKey).useBlockDescriptionPrefix()));
        ALL.add(block);
        return block;
    }

    public static void register() {
        Registry.register(BuiltInRegistries.FEATURE_TYPE, PelvanorTempest.id("dragon_skeleton"),
                DragonSkeletonFeature.CODEC);
        Registry.register(BuiltInRegistries.FEATURE_TYPE, PelvanorTempest.id("rimstone_pool"),
                RimstonePoolFeature.CODEC);
        FlammableBlockRegistry flammable = FlammableBlockRegistry.getDefaultInstance();
        // Arguments are the burn chance, then the spread chance; at 60 and 100 the cave fern
        // catches and passes on fire faster than the other two at 30 and 60.
        flammable.add(HANGING_CREEPER, 30, 60);
        flammable.add(CAVE_FERN, 60, 100);
        flammable.add(CRAG_LICHEN, 30, 60);
        ResourceKey<CreativeModeTab> tab = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                PelvanorTempest.id("pelvanor_blocks"));
        // The listener reads ALL when the tab is built, so it lists every block registered through
        // add().
        CreativeModeTabEvents.modifyOutputEvent(tab).register(output -> ALL.forEach(output::accept));
    }
}
