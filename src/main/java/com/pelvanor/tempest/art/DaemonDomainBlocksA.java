/*
 * Declares the blocks of three daemon domains, gives each a block item, and defines Wispcap, a
 * small glowing plant with its own rules for what it may stand on. Block fields go through add(),
 * which registers the block and its item and appends the block to ALL in declaration order. rock()
 * is the shared stone preset that most fields then adjust. Class initialization runs those
 * registrations before register() begins; register() then lists ALL in the creative tab and
 * registers the three domains.
 */
package com.pelvanor.tempest.art;

import com.mojang.serialization.MapCodec;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.world.realm.daemon.domain.jaune.JauneDomain;
import com.pelvanor.tempest.world.realm.daemon.domain.rouge.RougeDomain;
import com.pelvanor.tempest.world.realm.daemon.domain.violet.VioletDomain;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.MagmaBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Block content of the Jaune, Rouge and Violet daemon domains.
 */
public final class DaemonDomainBlocksA {
    private DaemonDomainBlocksA() {
    }

    /**
     * Declared before any block field so add() finds it initialized; rock() is a method, so its
     * position does not matter.
     */
    public static final List<Block> ALL = new ArrayList<>();

    /**
     * Rock preset: the given destroy time, explosion resistance 6.0, drops only with the correct
     * tool, and deepslate step sounds. Most callers chain another .sound(), which replaces this
     * one, so only VIOLET_CRAG keeps the deepslate sound.
     */
    private static BlockBehaviour.Properties rock(MapColor map, float strength) {
        return BlockBehaviour.Properties.of()
                .mapColor(map).instrument(NoteBlockInstrument.BASEDRUM)
                .requiresCorrectToolForDrops().strength(strength, 6.0F)
                .sound(TempestSoundTypes.steps(SoundType.DEEPSLATE));
    }

    // Jaune
    public static final Block GILDED_CRAG = add("gilded_crag", Block::new,
            rock(MapColor.SAND, 1.5F).sound(TempestSoundTypes.steps(SoundType.STONE)));
    public static final Block LILAC_MASONRY = add("lilac_masonry", Block::new,
            rock(MapColor.COLOR_MAGENTA, 1.8F).sound(TempestSoundTypes.steps(SoundType.STONE)));
    public static final Block GILDED_MASONRY = add("gilded_masonry", Block::new,
            rock(MapColor.GOLD, 1.8F).sound(TempestSoundTypes.steps(SoundType.STONE)));

    // Rouge
    public static final Block ROUGE_BASALT = add("rouge_basalt", RotatedPillarBlock::new,
            rock(MapColor.TERRACOTTA_BLACK, 1.6F).sound(TempestSoundTypes.steps(SoundType.BASALT)));
    public static final Block ROUGE_MASONRY = add("rouge_masonry", Block::new,
            rock(MapColor.CRIMSON_NYLIUM, 2.0F).sound(TempestSoundTypes.steps(SoundType.NETHER_BRICKS)));
    /**
     * Magma behaviour at light level 13; the spawn predicate always returns false, so no mob may
     * spawn on top of it.
     */
    public static final Block ROUGE_EMBERFLOW = add("rouge_emberflow", MagmaBlock::new,
            rock(MapColor.FIRE, 0.8F).lightLevel(s -> 13)
                    .isValidSpawn((state, level, pos, type) -> false)
                    .sound(TempestSoundTypes.steps(SoundType.TUFF)));

    // Violet
    public static final Block VIOLET_CRAG = add("violet_crag", Block::new,
            rock(MapColor.TERRACOTTA_PURPLE, 1.8F));
    public static final Block VIOLET_MASONRY = add("violet_masonry", Block::new,
            rock(MapColor.COLOR_BLACK, 2.0F).sound(TempestSoundTypes.steps(SoundType.DEEPSLATE_BRICKS)));
    /**
     * Built from the Wispcap class below. replaceable lets placing another block overwrite it, and
     * DESTROY makes pistons break it.
     */
    public static final Block WISPCAP = add("wispcap", Wispcap::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_CYAN)
                    .noCollision().instabreak().replaceable()
                    .sound(TempestSoundTypes.steps(SoundType.FUNGUS))
                    .lightLevel(s -> 10).pushReaction(PushReaction.DESTROY));

    /**
     * Rock preset with amethyst sounds and light level 14, one below the maximum of 15.
     */
    public static final Block SUNSTONE = add("sunstone", Block::new,
            rock(MapColor.GOLD, 1.5F).sound(TempestSoundTypes.steps(SoundType.AMETHYST)).lightLevel(s -> 14));
    /**
     * Not built on rock(): it has no tool requirement, and the single strength value sets both
     * destroy time and resistance to 0.5.
     */
    public static final Block ROUGE_ASH = add("rouge_ash", Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.TERRACOTTA_PINK)
                    .strength(0.5F).sound(TempestSoundTypes.steps(SoundType.SAND)));
    /**
     * Light level 10 with no tool requirement; it is also one of the grounds Wispcap accepts.
     */
    public static final Block VIOLET_GLOWMOSS = add("violet_glowmoss", Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_CYAN)
                    .strength(0.6F).sound(TempestSoundTypes.steps(SoundType.MOSS)).lightLevel(s -> 10));
    // Vanilla amethyst cluster behaviour with full brightness.
    public static final Block WISPLIGHT = add("wisplight", p -> new AmethystClusterBlock(7.0F, 3.0F, p),
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_CYAN)
                    .forceSolidOn().noOcclusion()
                    .sound(TempestSoundTypes.steps(SoundType.AMETHYST_CLUSTER))
                    .strength(1.5F).requiresCorrectToolForDrops()
                    .lightLevel(s -> 15).pushReaction(PushReaction.DESTROY));

    // Low glowing fungus for Violet ground.
    public static class Wispcap extends VegetationBlock {
        /**
         * Returned by codec(); simpleCodec rebuilds a Wispcap from its properties alone.
         */
        public static final MapCodec<Wispcap> CODEC = simpleCodec(Wispcap::new);

        /**
         * Outline in sixteenths of a block: 2 to 14 on x and z and 0 to 10 high, a 12 by 10 by 12
         * box centred on the block.
         */
        private static final VoxelShape SHAPE = Block.box(2.0, 0.0, 2.0, 14.0, 10.0, 14.0);

        public Wispcap(Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends Wispcap> codec() {
            return CODEC;
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return SHAPE;
        }

        @Override
        protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
            // Tests the block under the plant. It accepts violet soil, violet crag, daemon stone,
            // thornwood, violet glowmoss or anything tagged as dirt, and refuses any other ground.
            return state.is(DaemonRealmBlocks.VIOLET_SOIL) || state.is(VIOLET_CRAG)
                    || state.is(DaemonRealmBlocks.DAEMON_STONE) || state.is(DaemonRealmBlocks.THORNWOOD)
                    || state.is(VIOLET_GLOWMOSS) || state.is(BlockTags.DIRT);
        }
    }

    private static Block add(String id, Function<BlockBehaviour.Properties, Block> factory,
                             BlockBehaviour.Properties props) {
        ResourceKey<Block> blockKey = ResourceKey.create(Registries.BLOCK, PelvanorTempest.id(id));
        // setId has to come before factory.apply because the block constructor needs its id on the
        // properties; the item reuses the same id.
        Block block = Registry.register(BuiltInRegistries.BLOCK, blockKey, factory.apply(props.setId(blockKey)));
        ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(id));
        Registry.register(BuiltInRegistries.ITEM, itemKey,
                new BlockItem(block, new Item.Properties().setId(itemKey).useBlockDescriptionPrefix()));
        ALL.add(block);
        return block;
    }

    /** Adds the blocks to the creative tab and registers the Jaune, Rouge and Violet domains. */
    public static void register() {
        ResourceKey<CreativeModeTab> tab = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                PelvanorTempest.id("pelvanor_blocks"));
        // Shares the pelvanor_blocks tab with CaveBlocksWild; this listener appends only this
        // class's blocks, in declaration order.
        CreativeModeTabEvents.modifyOutputEvent(tab).register(output -> ALL.forEach(output::accept));
        JauneDomain.register();
        RougeDomain.register();
        VioletDomain.register();
    }
}
