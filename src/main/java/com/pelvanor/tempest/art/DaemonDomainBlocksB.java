/*
 * Defines the blocks of four domains and registers each one, with a matching block item, while the
 * class is being initialised. Each block field calls add, which registers the block and its item
 * under the same name and appends the block to the shared ALL list, so ALL keeps the fields'
 * declaration order. rock and flow build the common property sets, and later chained calls such as
 * lightLevel override what they set. register() hooks the creative tab so that every block in ALL
 * is listed there. Glowbulb is a small plant whose allowed ground includes blocks defined in
 * DaemonRealmBlocks.
 */
package com.pelvanor.tempest.art;

import com.mojang.serialization.MapCodec;
import com.pelvanor.tempest.PelvanorTempest;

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
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * Blocks of the Blanc forest, the Noir deep-dark, the Vert cloud-kingdom
 * and the Bleu domain.
 */
public final class DaemonDomainBlocksB {

    /**
     * Private so the class is only a holder of static fields and is never instantiated.
     */
    private DaemonDomainBlocksB() {
    }

    /**
     * Filled only by add, one entry per field in declaration order. It must stay declared above
     * the block fields: static fields initialise in textual order, so add would otherwise find ALL
     * still null.
     */
    public static final List<Block> ALL = new ArrayList<>();

    /**
     * strength(hardness, 6.0f) sets hardness and a blast resistance of 6, so BLANC_MASONRY gets
     * 1.8 and 6. requiresCorrectToolForDrops means that breaking without the proper tool yields no
     * drop.
     */
    private static BlockBehaviour.Properties rock(MapColor colour, float hardness, SoundType sound) {
        return BlockBehaviour.Properties.of().mapColor(colour)
                .instrument(NoteBlockInstrument.BASEDRUM).requiresCorrectToolForDrops()
                .strength(hardness, 6.0f).sound(sound);
    }

    /**
     * The one-argument strength uses 0.8 for both hardness and resistance. The light lambda
     * ignores the state and always returns light, so NOIR_SHADOWFLOW glows at 7 and both
     * lumenflows at 12. No tool is required for drops.
     */
    private static BlockBehaviour.Properties flow(MapColor colour, int light) {
        return BlockBehaviour.Properties.of().mapColor(colour).strength(0.8f)
                .sound(TempestSoundTypes.steps(SoundType.SOUL_SOIL))
                .lightLevel(state -> light);
    }

    // ---- BLANC : radiant white forest -------------------------------------

    public static final Block BLANC_MASONRY = add("blanc_masonry", Block::new,
            rock(MapColor.QUARTZ, 1.8f, TempestSoundTypes.steps(SoundType.CALCITE)));
    /**
     * Same properties as BLANC_MASONRY. The two are told apart only by their registry name.
     */
    public static final Block BLANC_GILT_STONE = add("blanc_gilt_stone", Block::new,
            rock(MapColor.QUARTZ, 1.8f, TempestSoundTypes.steps(SoundType.CALCITE)));
    public static final Block BLANC_RUBBLE = add("blanc_rubble", Block::new,
            rock(MapColor.QUARTZ, 1.6f, TempestSoundTypes.steps(SoundType.CALCITE)));
    public static final Block BLANC_PALE_STONE = add("blanc_pale_stone", Block::new,
            rock(MapColor.QUARTZ, 1.6f, TempestSoundTypes.steps(SoundType.CALCITE)));
    /**
     * lightLevel chained after rock replaces rock's default of no light. Vein stone emits 6, and
     * BLANC_LAMP below emits 15, the highest level.
     */
    public static final Block BLANC_VEIN_STONE = add("blanc_vein_stone", Block::new,
            rock(MapColor.QUARTZ, 1.6f, TempestSoundTypes.steps(SoundType.CALCITE))
                    .lightLevel(state -> 6));
    public static final Block BLANC_LAMP = add("blanc_lamp", Block::new,
            rock(MapColor.QUARTZ, 1.8f, TempestSoundTypes.steps(SoundType.CALCITE))
                    .lightLevel(state -> 15));

    // ---- NOIR : lightless abyssal world -----------------------------------

    public static final Block NOIR_BRICKS = add("noir_bricks", Block::new,
            rock(MapColor.COLOR_BLACK, 3.0f, TempestSoundTypes.steps(SoundType.POLISHED_DEEPSLATE)));
    /**
     * The two numbers size the cluster's hitbox. Its push reaction is DESTROY, so a piston breaks it
     * instead of moving it.
     */
    public static final Block NOIR_SHARD = add("noir_shard",
            p -> new AmethystClusterBlock(7.0f, 3.0f, p), BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK).forceSolidOn().noOcclusion()
                    .sound(TempestSoundTypes.steps(SoundType.AMETHYST_CLUSTER)).strength(1.5f)
                    .requiresCorrectToolForDrops().lightLevel(state -> 4)
                    .pushReaction(PushReaction.DESTROY));
    /**
     * flow supplies the soul-soil-based sound, so this block differs from the Noir rocks in both
     * feel and hardness.
     */
    public static final Block NOIR_SHADOWFLOW = add("noir_shadowflow", Block::new,
            flow(MapColor.COLOR_BLACK, 7));
    /**
     * Same hardness of 3.0 as NOIR_BRICKS but lit at 6.
     */
    public static final Block NOIR_VEIN_GLASSROCK = add("noir_vein_glassrock", Block::new,
            rock(MapColor.COLOR_BLACK, 3.0f, TempestSoundTypes.steps(SoundType.POLISHED_DEEPSLATE))
                    .lightLevel(state -> 6));
    /**
     * The colour and sound are purple and amethyst rather than the black deepslate of the other
     * Noir blocks. Hardness is 1.5 and light 14.
     */
    public static final Block NOIR_VOIDLIGHT = add("noir_voidlight", Block::new,
            rock(MapColor.COLOR_PURPLE, 1.5f, TempestSoundTypes.steps(SoundType.AMETHYST))
                    .lightLevel(state -> 14));

    // ---- VERT : old-growth cloud kingdom ----------------------------------

    public static final Block VERT_GLOWBULB = add("vert_glowbulb", Glowbulb::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak()
                    .sound(TempestSoundTypes.steps(SoundType.MOSS))
                    .lightLevel(state -> 10).pushReaction(PushReaction.DESTROY));
    /**
     * replaceable lets another block placed into this space overwrite it. noCollision and
     * instabreak make it walk-through and break in one hit. DESTROY means a piston breaks it
     * rather than moving it.
     */
    public static final Block VERT_HANGING_MOSS = add("vert_hanging_moss", HangingMossBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GREEN).noCollision().instabreak()
                    .replaceable().sound(TempestSoundTypes.steps(SoundType.HANGING_ROOTS))
                    .pushReaction(PushReaction.DESTROY));
    /**
     * Light of 12 comes from the flow helper's constant lambda.
     */
    public static final Block VERT_LUMENFLOW = add("vert_lumenflow", Block::new,
            flow(MapColor.EMERALD, 12));
    /**
     * Strength 0.6 with no tool requirement, so it drops with any tool. Glowbulb accepts it as
     * ground.
     */
    public static final Block VERT_PALE_MOSS = add("vert_pale_moss", Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_GREEN).strength(0.6f)
                    .sound(TempestSoundTypes.steps(SoundType.MOSS)));
    /**
     * The STONE-based sound and TERRACOTTA_LIGHT_GREEN colour set the Vert stones apart from the
     * calcite Blanc ones.
     */
    public static final Block VERT_PALE_STONE = add("vert_pale_stone", Block::new,
            rock(MapColor.TERRACOTTA_LIGHT_GREEN, 1.8f, TempestSoundTypes.steps(SoundType.STONE)));
    /**
     * Slightly harder than VERT_PALE_STONE, 2.0 against 1.8, with the same colour and sound.
     */
    public static final Block VERT_PALE_CARVED = add("vert_pale_carved", Block::new,
            rock(MapColor.TERRACOTTA_LIGHT_GREEN, 2.0f, TempestSoundTypes.steps(SoundType.STONE)));
    /**
     * Like VERT_PALE_MOSS but lit at 7. It is also valid ground for Glowbulb.
     */
    public static final Block VERT_GLOWMOSS = add("vert_glowmoss", Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GREEN).strength(0.6f)
                    .sound(TempestSoundTypes.steps(SoundType.MOSS)).lightLevel(state -> 7));
    /**
     * Gray deepslate-sounding stone at full light level 15.
     */
    public static final Block VERT_LIGHTSTONE = add("vert_lightstone", Block::new,
            rock(MapColor.COLOR_GRAY, 2.0f, TempestSoundTypes.steps(SoundType.DEEPSLATE))
                    .lightLevel(state -> 15));

    // ---- BLEU -------------------------------------------------------------

    public static final Block BLEU_CRYSTAL_BLOCK = add("bleu_crystal_block", Block::new,
            rock(MapColor.COLOR_LIGHT_BLUE, 1.5f, TempestSoundTypes.steps(SoundType.AMETHYST))
                    .lightLevel(state -> 13));
    /**
     * Unlit, unlike the other three Bleu blocks, which emit 13, 12 and 6.
     */
    public static final Block BLEU_SLATE_BRICKS = add("bleu_slate_bricks", Block::new,
            rock(MapColor.COLOR_LIGHT_BLUE, 2.0f, TempestSoundTypes.steps(SoundType.DEEPSLATE_BRICKS)));
    /**
     * Same light of 12 as VERT_LUMENFLOW; only the map colour differs.
     */
    public static final Block BLEU_LUMENFLOW = add("bleu_lumenflow", Block::new,
            flow(MapColor.COLOR_BLUE, 12));
    /**
     * Shares hardness 2.0 with BLEU_SLATE_BRICKS but uses the plain deepslate sound and light 6.
     */
    public static final Block BLEU_VEIN_SLATE = add("bleu_vein_slate", Block::new,
            rock(MapColor.COLOR_LIGHT_BLUE, 2.0f, TempestSoundTypes.steps(SoundType.DEEPSLATE))
                    .lightLevel(state -> 6));

    // ---- registration -----------------------------------------------------

    private static Block add(String name, Function<BlockBehaviour.Properties, Block> make,
                             BlockBehaviour.Properties props) {
        // The block and the item keys are built from the same name in separate registries, so the
        // item shares the block's identifier.
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, PelvanorTempest.id(name));
        // setId is applied to the properties before make builds the block, so the constructed
        // block carries its key. The returned instance is the one stored in the field.
        Block block = Registry.register(BuiltInRegistries.BLOCK, key, make.apply(props.setId(key)));
        ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        // useBlockDescriptionPrefix gives the item the block's translation key, so both show the
        // same name.
        Registry.register(BuiltInRegistries.ITEM, itemKey,
                new BlockItem(block, new Item.Properties().setId(itemKey).useBlockDescriptionPrefix()));
        // Appended only after both registrations succeed, so ALL never holds a block without its
        // item.
        ALL.add(block);
        // Returning the block lets each field initialiser keep a direct reference for use
        // elsewhere, such as Glowbulb's checks.
        return block;
    }

    /**
     * Calling this static method first initialises the class, which runs every add, so the blocks
     * exist before the tab listener can read ALL.
     */
    public static void register() {
        // Uses the same tab key as DaemonRealmBlocks.register, so both classes add their blocks to
        // one tab.
        ResourceKey<CreativeModeTab> tab = ResourceKey.create(
                Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_blocks"));
        // The listener runs whenever the tab's contents are built and accepts the blocks in ALL
        // order, which is the field declaration order.
        CreativeModeTabEvents.modifyOutputEvent(tab)
                .register(out -> ALL.forEach(b -> out.accept(b)));
    }

    /** Vert bulb plant: grows on moss, daemon stone or dirt. */
    public static class Glowbulb extends VegetationBlock {
        /**
         * simpleCodec builds a codec that recreates the block from its properties alone. codec()
         * hands back this shared instance.
         */
        public static final MapCodec<Glowbulb> CODEC = simpleCodec(Glowbulb::new);

        /**
         * Measured in sixteenths of a block: 12 wide, centred from 2 to 14 on x and z, and 14
         * high.
         */
        private static final net.minecraft.world.phys.shapes.VoxelShape SHAPE =
                Block.box(2.0, 0.0, 2.0, 14.0, 14.0, 14.0);

        public Glowbulb(BlockBehaviour.Properties props) {
            super(props);
        }

        @Override
        protected MapCodec<? extends Glowbulb> codec() {
            return CODEC;
        }

        @Override
        protected net.minecraft.world.phys.shapes.VoxelShape getShape(BlockState state,
                                                                      BlockGetter level,
                                                                      net.minecraft.core.BlockPos pos,
                                                                      net.minecraft.world.phys.shapes.CollisionContext ctx) {
            // Every state gets the same box. Because the properties use noCollision, this box only
            // outlines the plant and does not block movement.
            return SHAPE;
        }

        @Override
        protected boolean mayPlaceOn(BlockState state, BlockGetter level,
                                     net.minecraft.core.BlockPos pos) {
            // The state checked is the ground block below the plant. Any of five grounds passes:
            // the realm's VERT_MOSS and DAEMON_STONE, this class's pale moss and glowmoss, or any
            // block tagged DIRT. BLEU_SLATE, for example, returns false, so the bulb can't stand
            // there.
            return state.is(DaemonRealmBlocks.VERT_MOSS)
                    || state.is(DaemonDomainBlocksB.VERT_PALE_MOSS)
                    || state.is(DaemonDomainBlocksB.VERT_GLOWMOSS)
                    || state.is(DaemonRealmBlocks.DAEMON_STONE)
                    || state.is(net.minecraft.tags.BlockTags.DIRT);
        }
    }
}
