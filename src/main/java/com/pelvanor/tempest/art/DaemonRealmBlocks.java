/*
 * Defines the realm's ground, gate and building blocks and registers them while the class is being
 * initialised. Most fields go through add, which calls addBlock to register the block, then
 * registers a block item of the same name and appends the block to ALL. The three hell-gate blocks
 * call addBlock directly, so they get no item and stay out of ALL and so out of the creative tab.
 * register() hooks the shared tab to list ALL. Fronds is a small plant, and
 * DaemonDomainBlocksB.Glowbulb also checks VERT_MOSS and DAEMON_STONE from here.
 */
package com.pelvanor.tempest.art;

import com.mojang.serialization.MapCodec;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.world.realm.daemon.HellGateFrameBlock;
import com.pelvanor.tempest.world.realm.daemon.HellGatePortalBlock;
import com.pelvanor.tempest.world.realm.daemon.NihilityBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.ColorRGBA;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ColoredFallingBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * Realm and realm-structure blocks.
 */
public final class DaemonRealmBlocks {

    /**
     * Private so the class only holds static fields.
     */
    private DaemonRealmBlocks() {
    }

    /**
     * Appended by add alone, in field declaration order, and never by addBlock. It must stay above
     * the block fields, since static initialisers run top to bottom and add would otherwise find
     * it null.
     */
    public static final List<Block> ALL = new ArrayList<>();

    /**
     * Every rock gets blast resistance 6 and the deepslate-based sound. Callers that chain a later
     * sound(...), such as LILAC_PILLAR or BLANC_STONE, replace that sound but keep hardness,
     * resistance and the tool requirement.
     */
    private static BlockBehaviour.Properties rock(MapColor colour, float hardness) {
        return BlockBehaviour.Properties.of().mapColor(colour)
                .instrument(NoteBlockInstrument.BASEDRUM).requiresCorrectToolForDrops()
                .strength(hardness, 6.0f).sound(TempestSoundTypes.steps(SoundType.DEEPSLATE));
    }

    // ---- ground ------------------------------------------------------------

    public static final Block DAEMON_STONE = add("daemon_stone", Block::new,
            rock(MapColor.COLOR_GRAY, 1.8f));
    /**
     * Hardness 2.0, a little above DAEMON_STONE's 1.8.
     */
    public static final Block CARVED_DAEMON_STONE = add("carved_daemon_stone", Block::new,
            rock(MapColor.COLOR_GRAY, 2.0f));
    /**
     * The abyssal trio share hardness 2.5 and differ only in map colour, plus light on the veined
     * one.
     */
    public static final Block ABYSSAL_ROCK = add("abyssal_rock", Block::new,
            rock(MapColor.COLOR_BLACK, 2.5f));
    /**
     * Light-gray colour but otherwise identical to ABYSSAL_ROCK.
     */
    public static final Block PALE_ABYSSAL_ROCK = add("pale_abyssal_rock", Block::new,
            rock(MapColor.COLOR_LIGHT_GRAY, 2.5f));
    /**
     * lightLevel after rock overrides rock's default of no light, giving 7.
     */
    public static final Block VEINED_ABYSSAL_ROCK = add("veined_abyssal_rock", Block::new,
            rock(MapColor.COLOR_PURPLE, 2.5f).lightLevel(state -> 7));

    // ---- intangible hell gate ----------------------------------------------

    /** Indestructible veil: no drops, passable, no mob spawns. */
    public static final Block NIHILITY = addBlock("nihility", NihilityBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).noCollision()
                    .replaceable().strength(-1.0f, 3600000.0f).noLootTable().lightLevel(s -> 2)
                    .pushReaction(PushReaction.BLOCK)
                    .isValidSpawn((state, level, pos, type) -> false));

    /** Indestructible frame of the hell gate: no drops, no mob spawns. */
    public static final Block HELL_GATE_FRAME = addBlock("hell_gate_frame", HellGateFrameBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GRAY)
                    .instrument(NoteBlockInstrument.BASEDRUM).strength(-1.0f, 3600000.0f)
                    .noLootTable().sound(TempestSoundTypes.steps(SoundType.DEEPSLATE))
                    .lightLevel(s -> 4).pushReaction(PushReaction.BLOCK)
                    .isValidSpawn((state, level, pos, type) -> false));

    /** The hell-gate portal: indestructible, passable and lit. */
    public static final Block HELL_GATE_PORTAL = addBlock("hell_gate_portal", HellGatePortalBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).noCollision()
                    .strength(-1.0f, 3600000.0f).noLootTable()
                    .sound(TempestSoundTypes.steps(SoundType.GLASS)).lightLevel(s -> 11)
                    .pushReaction(PushReaction.BLOCK).noOcclusion());

    // ---- domain building ---------------------------------------------------

    public static final Block GILDED_DUST = add("gilded_dust",
            p -> new ColoredFallingBlock(new ColorRGBA(0xFFD9B54A), p),
            BlockBehaviour.Properties.of().mapColor(MapColor.GOLD).instrument(NoteBlockInstrument.SNARE)
                    .strength(0.5f).sound(TempestSoundTypes.steps(SoundType.SAND)));
    /**
     * RotatedPillarBlock adds an axis property, so the pillar can lie along x, y or z. The chained
     * stone sound replaces rock's deepslate sound.
     */
    public static final Block LILAC_PILLAR = add("lilac_pillar", RotatedPillarBlock::new,
            rock(MapColor.COLOR_MAGENTA, 1.8f).sound(TempestSoundTypes.steps(SoundType.STONE)));
    /**
     * Not built from rock, so any tool drops it. Fronds accept it as ground, Glowbulb does not.
     */
    public static final Block VIOLET_SOIL = add("violet_soil", Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.TERRACOTTA_PURPLE).strength(0.6f)
                    .sound(TempestSoundTypes.steps(SoundType.ROOTED_DIRT)));
    /**
     * A rotatable log-like block, with hardness and resistance both 2.0 and no tool requirement.
     */
    public static final Block THORNWOOD = add("thornwood", RotatedPillarBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).instrument(NoteBlockInstrument.BASS)
                    .strength(2.0f).sound(TempestSoundTypes.steps(SoundType.WOOD)));

    // ---- sibling-domain materials ------------------------------------------

    public static final Block BLANC_STONE = add("blanc_stone", Block::new,
            rock(MapColor.QUARTZ, 1.6f).sound(TempestSoundTypes.steps(SoundType.CALCITE)));
    /**
     * Tuff-based sound with light 5, keeping rock's hardness scheme at 1.6.
     */
    public static final Block ROUGE_CINDERSTONE = add("rouge_cinderstone", Block::new,
            rock(MapColor.CRIMSON_NYLIUM, 1.6f).sound(TempestSoundTypes.steps(SoundType.TUFF))
                    .lightLevel(state -> 5));
    /**
     * Same hardness and sound as DaemonDomainBlocksB.NOIR_BRICKS, under a different name.
     */
    public static final Block NOIR_GLASSROCK = add("noir_glassrock", Block::new,
            rock(MapColor.COLOR_BLACK, 3.0f).sound(TempestSoundTypes.steps(SoundType.POLISHED_DEEPSLATE)));
    /**
     * Valid ground for both Fronds and Glowbulb.
     */
    public static final Block VERT_MOSS = add("vert_moss", Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GREEN).strength(0.6f)
                    .sound(TempestSoundTypes.steps(SoundType.MOSS)));
    /**
     * replaceable lets a placed block overwrite the fronds. noCollision, instabreak and DESTROY
     * make them walk-through, one-hit and broken by pistons.
     */
    public static final Block VERT_FRONDS = add("vert_fronds", Fronds::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).replaceable().noCollision()
                    .instabreak().sound(TempestSoundTypes.steps(SoundType.GRASS))
                    .pushReaction(PushReaction.DESTROY));
    /**
     * Keeps rock's deepslate sound, unlike the Bleu slate bricks in DaemonDomainBlocksB.
     */
    public static final Block BLEU_SLATE = add("bleu_slate", Block::new,
            rock(MapColor.COLOR_LIGHT_BLUE, 2.0f));
    /**
     * Built like NOIR_SHARD, with the same cluster sizes, forced solidity and DESTROY push, but in
     * light blue and lit at 9 rather than 4.
     */
    public static final Block BLEU_CRYSTAL = add("bleu_crystal",
            p -> new AmethystClusterBlock(7.0f, 3.0f, p), BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_LIGHT_BLUE).forceSolidOn().noOcclusion()
                    .sound(TempestSoundTypes.steps(SoundType.AMETHYST_CLUSTER)).strength(1.5f)
                    .requiresCorrectToolForDrops().lightLevel(state -> 9)
                    .pushReaction(PushReaction.DESTROY));

    // ---- registration ------------------------------------------------------

    /** Registers a block only (for blocks that are never an item). */
    private static Block addBlock(String name, Function<BlockBehaviour.Properties, Block> make,
                                  BlockBehaviour.Properties props) {
        // Used directly by the three gate blocks, whose strength of -1 makes them unbreakable in
        // survival. add calls it first for every other block.
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, PelvanorTempest.id(name));
        // setId runs before make builds the block, so the new block carries its key. The
        // registered block is returned unchanged.
        return Registry.register(BuiltInRegistries.BLOCK, key, make.apply(props.setId(key)));
    }

    private static Block add(String name, Function<BlockBehaviour.Properties, Block> make,
                             BlockBehaviour.Properties props) {
        // Registering the block first is required: the BlockItem below needs the block instance.
        Block block = addBlock(name, make, props);
        // The item key reuses the block's name, so both share one identifier in their own
        // registries.
        ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        // useBlockDescriptionPrefix makes the item show the block's name.
        Registry.register(BuiltInRegistries.ITEM, itemKey,
                new BlockItem(block, new Item.Properties().setId(itemKey).useBlockDescriptionPrefix()));
        // Only reached after both registrations, so ALL holds only blocks that have items.
        ALL.add(block);
        return block;
    }

    /**
     * Calling this static method initialises the class first, so every field has registered before
     * the listener reads ALL.
     */
    public static void register() {
        ResourceKey<CreativeModeTab> tab = ResourceKey.create(
                Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_blocks"));
        // Each time the shared tab builds its contents, the blocks are accepted in ALL order.
        CreativeModeTabEvents.modifyOutputEvent(tab)
                .register(out -> ALL.forEach(b -> out.accept(b)));
    }

    /** Vert frond plant: grows on moss, violet soil, daemon stone or dirt. */
    public static class Fronds extends VegetationBlock {
        /**
         * simpleCodec recreates the plant from its properties alone.
         */
        public static final MapCodec<Fronds> CODEC = simpleCodec(Fronds::new);

        /**
         * 12 wide, centred from 2 to 14, and 12 high in sixteenths of a block: two sixteenths
         * lower than Glowbulb's box.
         */
        private static final net.minecraft.world.phys.shapes.VoxelShape SHAPE =
                Block.box(2.0, 0.0, 2.0, 14.0, 12.0, 14.0);

        /**
         * Properties come from add via make, already carrying the block's key.
         */
        public Fronds(BlockBehaviour.Properties props) {
            super(props);
        }

        /**
         * Returns the shared CODEC rather than building a new one per call.
         */
        @Override
        protected MapCodec<? extends Fronds> codec() {
            return CODEC;
        }

        /**
         * One shape for every state. With noCollision set on VERT_FRONDS, it serves only as the
         * outline.
         */
        @Override
        protected net.minecraft.world.phys.shapes.VoxelShape getShape(BlockState state,
                                                                      BlockGetter level,
                                                                      net.minecraft.core.BlockPos pos,
                                                                      net.minecraft.world.phys.shapes.CollisionContext ctx) {
            // Returns the same precomputed box each time.
            return SHAPE;
        }

        @Override
        protected boolean mayPlaceOn(BlockState state, BlockGetter level,
                                     net.minecraft.core.BlockPos pos) {
            // The state checked is the ground below. VERT_MOSS, VIOLET_SOIL, DAEMON_STONE or
            // anything tagged DIRT passes. Unlike Glowbulb, the pale and glow mosses are refused
            // and violet soil is accepted.
            return state.is(DaemonRealmBlocks.VERT_MOSS)
                    || state.is(DaemonRealmBlocks.VIOLET_SOIL)
                    || state.is(DaemonRealmBlocks.DAEMON_STONE)
                    || state.is(net.minecraft.tags.BlockTags.DIRT);
        }
    }
}
