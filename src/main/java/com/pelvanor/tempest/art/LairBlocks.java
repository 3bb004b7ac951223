/*
 * Registers the lair blocks, each with a matching block item, and the two lair sound events as
 * soon as the class loads, because every static field is filled in declaration order through add
 * or sound. add records each block in ALL, which register later hands to the shared blocks
 * creative tab; register also gives four of the blocks fire odds. DreadBlock and HoardBlock read
 * the static ambience field on each animate tick and call into it only by chance, so no lair sound
 * plays until other code assigns that field.
 */
package com.pelvanor.tempest.art;

import com.pelvanor.tempest.PelvanorTempest;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.registry.FlammableBlockRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The dragon-lair palette: webs and silk, egg sacks, remains, marks,
 * fungus and stalactites, plus the two lair ambience sounds.
 * {@link DreadBlock} and {@link HoardBlock} play ambience through the
 * {@link Ambience} hook when it is set.
 */
public final class LairBlocks {

    /**
     * Only static members; the private constructor keeps the class from being instantiated.
     */
    private LairBlocks() {
    }

    /**
     * Filled by add in field order, so its order is the order the blocks appear in the creative
     * tab when the register listener walks it.
     */
    public static final List<Block> ALL = new ArrayList<>();

    /**
     * strength(6.0F) sets hardness and blast resistance both to 6; PushReaction.DESTROY makes a
     * piston break the web rather than push it.
     */
    public static final Block STEEL_WEB = add("steel_web", WebBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                    .sound(TempestSoundTypes.SILK).forceSolidOn().noCollision()
                    .strength(6.0F).pushReaction(PushReaction.DESTROY));

    /**
     * ignitedByLava lets nearby lava set it alight; its burn and spread odds are added in
     * register.
     */
    public static final Block SILK_SHROUD = add("silk_shroud", Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.WOOL)
                    .instrument(NoteBlockInstrument.GUITAR).strength(0.8F)
                    .sound(TempestSoundTypes.SILK).ignitedByLava());

    /**
     * Block.box works in sixteenths of a block: 2..14 across and 0..11 up gives a 12 by 12 pixel
     * footprint 11 pixels tall, sitting on the floor; noOcclusion keeps it from hiding
     * neighbouring faces since it does not fill the cube.
     */
    public static final Block EGG_SACK = add("egg_sack",
            props -> new ShapedBlock(Block.box(2, 0, 2, 14, 11, 14), props),
            BlockBehaviour.Properties.of().mapColor(MapColor.SAND).strength(0.5F)
                    .sound(TempestSoundTypes.SLIME).noOcclusion()
                    .pushReaction(PushReaction.DESTROY));

    /**
     * CarpetBlock gives a thin floor covering; like the other silk-sound blocks it is flammable.
     */
    public static final Block CAST_SERPENT_SKIN = add("cast_serpent_skin", CarpetBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK)
                    .strength(0.3F).sound(TempestSoundTypes.SILK).ignitedByLava());

    public static final Block BAT_GUANO = add("bat_guano", Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.TERRACOTTA_BROWN)
                    .strength(0.5F).sound(TempestSoundTypes.EARTH));

    /**
     * strength(1.0F, 3.0F) is hardness 1 with blast resistance 3.
     */
    public static final Block HIVE_EARTH = add("hive_earth", Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.DIRT)
                    .instrument(NoteBlockInstrument.BASEDRUM).strength(1.0F, 3.0F)
                    .sound(TempestSoundTypes.EARTH));

    /**
     * requiresCorrectToolForDrops means it only drops when mined with a suitable tool.
     */
    public static final Block GNAWED_STONE = add("gnawed_stone", Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.STONE)
                    .instrument(NoteBlockInstrument.BASEDRUM).requiresCorrectToolForDrops()
                    .strength(1.5F, 6.0F));

    // the hoard bed: gives off light while glinting
    public static final Block DRAGON_HOARD_BED = add("dragon_hoard_bed", HoardBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.GOLD)
                    .strength(1.2F).sound(TempestSoundTypes.VOLCANIC)
                    .lightLevel(state -> state.getValue(HoardBlock.GLINT) ? 5 : 0));

    /**
     * drips is false, so animateTick rolls for the dread sound; the 4..12 box is an 8-pixel-wide
     * column spanning the full block height.
     */
    public static final Block SILK_COCOON = add("silk_cocoon",
            props -> new DreadBlock(Block.box(4, 0, 4, 12, 16, 12), props, false),
            BlockBehaviour.Properties.of().mapColor(MapColor.WOOL)
                    .strength(0.6F).sound(TempestSoundTypes.SILK).noOcclusion()
                    .ignitedByLava().pushReaction(PushReaction.DESTROY));

    /**
     * Same carpet shape as the serpent skin but not flammable, since register gives it no fire
     * odds.
     */
    public static final Block PREY_REMAINS = add("prey_remains", CarpetBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.SAND).strength(0.3F)
                    .sound(TempestSoundTypes.BONE).noOcclusion()
                    .pushReaction(PushReaction.DESTROY));

    /**
     * MultifaceBlock can cover several faces of the blocks around it; replaceable lets a placed
     * block take its space directly.
     */
    public static final Block CLAW_MARKS = add("claw_marks", MultifaceBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.STONE).noCollision()
                    .strength(0.4F).sound(TempestSoundTypes.ROCK).replaceable()
                    .pushReaction(PushReaction.DESTROY));

    /**
     * Same settings as CLAW_MARKS; only the id differs.
     */
    public static final Block SLITHER_MARKS = add("slither_marks", MultifaceBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.STONE).noCollision()
                    .strength(0.4F).sound(TempestSoundTypes.ROCK).replaceable()
                    .pushReaction(PushReaction.DESTROY));

    /**
     * instabreak breaks it in one hit; the light level is a constant 3 whatever the state.
     */
    public static final Block PALE_LAIR_FUNGUS = add("pale_lair_fungus",
            props -> new ShapedBlock(Block.box(3, 0, 3, 13, 9, 13), props),
            BlockBehaviour.Properties.of().mapColor(MapColor.SNOW).noCollision()
                    .instabreak().sound(TempestSoundTypes.PLANT)
                    .lightLevel(state -> 3).pushReaction(PushReaction.DESTROY));

    /**
     * Shares EGG_SACK's box, but as a DreadBlock with drips false it also rolls for the dread
     * sound, and it glows at a constant 5.
     */
    public static final Block GLOWING_EGG_CLUSTER = add("glowing_egg_cluster",
            props -> new DreadBlock(Block.box(2, 0, 2, 14, 11, 14), props, false),
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_YELLOW)
                    .strength(0.5F).sound(TempestSoundTypes.SLIME).noOcclusion()
                    .lightLevel(state -> 5).pushReaction(PushReaction.DESTROY));

    /**
     * The box runs from y 4 to 16, so the shape hangs from the top of the block space; drips is
     * true, so it rolls for drips and never for dread.
     */
    public static final Block WET_STALACTITE = add("wet_stalactite",
            props -> new DreadBlock(Block.box(5, 4, 5, 11, 16, 11), props, true),
            BlockBehaviour.Properties.of().mapColor(MapColor.DEEPSLATE)
                    .instrument(NoteBlockInstrument.BASEDRUM).requiresCorrectToolForDrops()
                    .strength(1.0F).sound(TempestSoundTypes.DRIPSTONE).noOcclusion()
                    .pushReaction(PushReaction.DESTROY));

    /**
     * Registered only after every block field, because static initialisers run top to bottom.
     */
    public static final SoundEvent DRIP = sound("lair.drip");
    public static final SoundEvent DREAD = sound("lair.dread");

    /**
     * The same id serves as the registry key and as the sound's location; a variable-range event's
     * audible distance follows the volume it is played at.
     */
    private static SoundEvent sound(String name) {
        Identifier id = PelvanorTempest.id(name);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id,
                SoundEvent.createVariableRangeEvent(id));
    }

    // hook through which the lair blocks play their ambience
    public interface Ambience {
        /** Called by dripping blocks. */
        void drip(Level level, BlockPos pos, RandomSource random);

        /** Called by the dread-bearing blocks. */
        void dread(Level level, BlockPos pos, RandomSource random);
    }

    /** Null until set; while null the lair blocks stay silent. */
    public static Ambience ambience = null;

    /** A block with a fixed outline shape. */
    public static class ShapedBlock extends Block {
        /**
         * Returned unchanged for every state, so all states of a block share one outline.
         */
        private final VoxelShape shape;

        public ShapedBlock(VoxelShape shape, BlockBehaviour.Properties props) {
            super(props);
            this.shape = shape;
        }

        /**
         * Only the outline is overridden; the default collision shape follows this outline unless
         * the properties set noCollision, as the fungus does.
         */
        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level,
                BlockPos pos, CollisionContext context) {
            return shape;
        }
    }

    /** A shaped block that now and then drips or plays the dread ambience. */
    public static final class DreadBlock extends ShapedBlock {
        /**
         * Picks which sound the block rolls for: drip when true, dread when false, never both.
         */
        private final boolean drips;

        public DreadBlock(VoxelShape shape, BlockBehaviour.Properties props, boolean drips) {
            super(shape, props);
            this.drips = drips;
        }

        /**
         * Worked odds per animate tick: a dripping block fires about 1 time in 14, a dread block
         * about 1 time in 700.
         */
        @Override
        public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
            // Read once into a local so the null check and the call see the same hook even if the
            // field is reassigned in between.
            Ambience current = ambience;
            // With no hook set, no random number is drawn and nothing plays.
            if (current == null) return;
            if (this.drips) {
                if (random.nextInt(14) == 0) current.drip(level, pos, random);
            } else if (random.nextInt(700) == 0) {
                current.dread(level, pos, random);
            }
        }
    }

    /** Carries a glint state; while glinting it rarely plays the dread ambience. */
    public static final class HoardBlock extends Block {
        /**
         * The bed's light function reads this property, giving light 5 when true and 0 when false.
         */
        public static final BooleanProperty GLINT = BooleanProperty.create("glint");

        public HoardBlock(BlockBehaviour.Properties props) {
            super(props);
            // The default state has GLINT false, so a new bed is dark and silent until something
            // sets the property.
            this.registerDefaultState(this.stateDefinition.any().setValue(GLINT, false));
        }

        /**
         * GLINT must be declared here, or the setValue in the constructor and the light function
         * would throw for a property the state does not have.
         */
        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(GLINT);
        }

        @Override
        public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
            Ambience current = ambience;
            // The 1-in-900 roll is only drawn once a hook exists and GLINT is true, so a
            // non-glinting bed never plays anything.
            if (current != null && state.getValue(GLINT) && random.nextInt(900) == 0) {
                current.dread(level, pos, random);
            }
        }
    }

    /**
     * Registers the block, then a BlockItem under the same name whose display name uses the
     * block's translation key, and finally appends the block to ALL.
     */
    private static Block add(String name, Function<BlockBehaviour.Properties, Block> factory,
                             BlockBehaviour.Properties properties) {
        // setId is applied before the factory runs so the constructed block already carries its
        // registry key.
        ResourceKey<Block> blockKey = ResourceKey.create(Registries.BLOCK, PelvanorTempest.id(name));
        Block block = Registry.register(BuiltInRegistries.BLOCK, blockKey,
                factory.apply(properties.setId(blockKey)));

        ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        Registry.register(BuiltInRegistries.ITEM, itemKey,
                new BlockItem(block, new Item.Properties().setId(itemKey).useBlockDescriptionPrefix()));

        // Added only after both the block and its item are registered, so ALL never holds a block
        // without an item.
        ALL.add(block);
        return block;
    }

    /**
     * Meant to run once: each call adds another tab listener, which would list every block again.
     */
    public static void register() {
        var flammable = FlammableBlockRegistry.getDefaultInstance();
        // The first number is the burn chance and the second the spread chance; the silk blocks
        // get 30 and 60, the steel web a lower 5 and 20, so it catches and burns away less
        // readily.
        flammable.add(SILK_SHROUD, 30, 60);
        flammable.add(STEEL_WEB, 5, 20);
        flammable.add(CAST_SERPENT_SKIN, 30, 60);
        flammable.add(SILK_COCOON, 30, 60);

        ResourceKey<CreativeModeTab> tab = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                PelvanorTempest.id("pelvanor_blocks"));
        // The pelvanor_blocks tab is shared with the other block classes. Their entries appear in
        // the order the register methods run.
        CreativeModeTabEvents.modifyOutputEvent(tab)
                .register(output -> ALL.forEach(output::accept));
    }
}
