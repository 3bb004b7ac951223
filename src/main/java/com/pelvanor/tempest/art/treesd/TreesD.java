/*
 * Builds and registers two tree families, emberbark and gloomwillow, plus the ground plants of
 * each domain, and gives every block a matching item. All of this runs while the class
 * initializes, because every block field calls add(). add() registers the block and its item under
 * the same id and appends the block to ALL. register() then reads ALL and the stripped-log fields,
 * so calling it also forces that registration first. dragonGround and daemonGround are passed into
 * the saplings and plants as their ground tests.
 */
package com.pelvanor.tempest.art.treesd;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.art.CaveBlocksWild;
import com.pelvanor.tempest.art.DaemonDomainBlocksA;
import com.pelvanor.tempest.art.DaemonDomainBlocksB;
import com.pelvanor.tempest.art.DaemonRealmBlocks;
import com.pelvanor.tempest.art.TempestSoundTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.item.v1.BlockTransformerHelper;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.DoubleHighBlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.PressurePlateBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.block.state.properties.WoodType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public final class TreesD {
    /**
     * The class has only static members, so it is never instantiated.
     */
    private TreesD() {
    }

    /**
     * Static fields initialize in textual order, so this list must stay above the first add()
     * call. If it moved below, add() would see null and class initialization would fail.
     */
    private static final List<Block> ALL = new ArrayList<>();

    // emberbark (dragon)
    public static final Block EMBERBARK_LOG = add("emberbark_log", VeinedLogBlock::new, log(MapColor.COLOR_RED, MapColor.COLOR_BLACK, 6));
    /**
     * logProperties takes the top colour, then the side colour. The bark-on-every-face wood uses
     * black for both, while the log shows red on its ends.
     */
    public static final Block EMBERBARK_WOOD = add("emberbark_wood", VeinedLogBlock::new, log(MapColor.COLOR_BLACK, MapColor.COLOR_BLACK, 6));
    /**
     * Stripped variants use plain logProperties rather than log(), so they have no GLOWING-based
     * light and always give light 0.
     */
    public static final Block STRIPPED_EMBERBARK_LOG = add("stripped_emberbark_log", RotatedPillarBlock::new,
            Blocks.logProperties(MapColor.COLOR_RED, MapColor.COLOR_RED, TempestSoundTypes.steps(SoundType.WOOD)));
    public static final Block STRIPPED_EMBERBARK_WOOD = add("stripped_emberbark_wood", RotatedPillarBlock::new,
            Blocks.logProperties(MapColor.COLOR_RED, MapColor.COLOR_RED, TempestSoundTypes.steps(SoundType.WOOD)));
    public static final Block EMBERBARK_PLANKS = add("emberbark_planks", Block::new, planks(MapColor.COLOR_RED));
    /**
     * The stair reads EMBERBARK_PLANKS at construction, so the planks field must be declared above
     * this one.
     */
    public static final Block EMBERBARK_STAIRS = add("emberbark_stairs", p -> new StairBlock(EMBERBARK_PLANKS.defaultBlockState(), p), planks(MapColor.COLOR_RED));
    public static final Block EMBERBARK_SLAB = add("emberbark_slab", SlabBlock::new, planks(MapColor.COLOR_RED));
    public static final Block EMBERBARK_FENCE = add("emberbark_fence", FenceBlock::new, planks(MapColor.COLOR_RED));
    /**
     * Both this gate and the door and trapdoor below reuse spruce's wood and block set types
     * instead of defining their own.
     */
    public static final Block EMBERBARK_FENCE_GATE = add("emberbark_fence_gate", p -> new FenceGateBlock(WoodType.SPRUCE, p), planks(MapColor.COLOR_RED).forceSolidOn());
    /**
     * Doors break when pushed by a piston. DoubleHighBlockItem is passed instead of the default
     * BlockItem, so the item places a two-block-tall door.
     */
    public static final Block EMBERBARK_DOOR = add("emberbark_door", p -> new DoorBlock(BlockSetType.SPRUCE, p),
            planks(MapColor.COLOR_RED).strength(3.0F).noOcclusion().pushReaction(PushReaction.DESTROY), DoubleHighBlockItem::new);
    /**
     * The spawn predicate always returns false, so no mob can spawn on top of a trapdoor.
     */
    public static final Block EMBERBARK_TRAPDOOR = add("emberbark_trapdoor", p -> new TrapDoorBlock(BlockSetType.SPRUCE, p),
            planks(MapColor.COLOR_RED).strength(3.0F).noOcclusion().isValidSpawn((s, l, p, e) -> false));
    /**
     * The 30 is the number of ticks the button stays pressed. Its properties are built fresh
     * rather than from planks().
     */
    public static final Block EMBERBARK_BUTTON = add("emberbark_button", p -> new ButtonBlock(BlockSetType.SPRUCE, 30, p),
            BlockBehaviour.Properties.of().noCollision().strength(0.5F).pushReaction(PushReaction.DESTROY));
    /**
     * The plate has no collision, so entities stand inside its space. Pistons destroy it instead
     * of moving it.
     */
    public static final Block EMBERBARK_PRESSURE_PLATE = add("emberbark_pressure_plate", p -> new PressurePlateBlock(BlockSetType.SPRUCE, p),
            planks(MapColor.COLOR_RED).forceSolidOn().noCollision().strength(0.5F).pushReaction(PushReaction.DESTROY));
    /**
     * The emberbark leaves use a different map colour from the emberbark log.
     */
    public static final Block EMBERBARK_LEAVES = add("emberbark_leaves", TreeLeavesBlock::new, leaves(MapColor.COLOR_ORANGE));
    /**
     * The sapling receives the tree's grow method and the dragon ground test. randomTicks() is
     * needed so the block is given random ticks at all.
     */
    public static final Block EMBERBARK_SAPLING = add("emberbark_sapling", p -> new TreeSaplingBlock(Emberbark::grow, TreesD::dragonGround, p),
            plant(MapColor.COLOR_ORANGE, 0).randomTicks());

    // dragon-domain plants / flowers
    public static final Block DRAGONFIRE_LILY = add("dragonfire_lily", p -> new DragonDaemonPlants.Flower(MobEffects.WEAKNESS, 5.0F, TreesD::dragonGround, p),
            plant(MapColor.COLOR_RED, 0).offsetType(BlockBehaviour.OffsetType.XZ));
    /**
     * The second plant() argument is a fixed light level: this flower emits 6 and the lily above
     * emits 0. Both flowers pass an effect and the value 5.0F to DragonDaemonPlants.Flower.
     */
    public static final Block FLAMECREST = add("flamecrest", p -> new DragonDaemonPlants.Flower(MobEffects.FIRE_RESISTANCE, 5.0F, TreesD::dragonGround, p),
            plant(MapColor.COLOR_ORANGE, 6).offsetType(BlockBehaviour.OffsetType.XZ));
    /**
     * Marked replaceable so placing a block here overwrites it. The XYZ offset also shifts it
     * vertically, while the XZ plants shift only sideways.
     */
    public static final Block FIRE_GRASS = add("fire_grass", p -> new DragonDaemonPlants.Bush(TreesD::dragonGround, p),
            plant(MapColor.COLOR_ORANGE, 3).replaceable().offsetType(BlockBehaviour.OffsetType.XYZ));
    public static final Block EMBER_BUSH = add("ember_bush", p -> new DragonDaemonPlants.Bush(TreesD::dragonGround, p),
            plant(MapColor.COLOR_BLACK, 0).offsetType(BlockBehaviour.OffsetType.XZ));

    // gloomwillow (daemon)
    public static final Block GLOOMWILLOW_LOG = add("gloomwillow_log", VeinedLogBlock::new, log(MapColor.COLOR_PURPLE, MapColor.COLOR_BLACK, 5));
    public static final Block GLOOMWILLOW_WOOD = add("gloomwillow_wood", VeinedLogBlock::new, log(MapColor.COLOR_BLACK, MapColor.COLOR_BLACK, 5));
    public static final Block STRIPPED_GLOOMWILLOW_LOG = add("stripped_gloomwillow_log", RotatedPillarBlock::new,
            Blocks.logProperties(MapColor.COLOR_PURPLE, MapColor.COLOR_PURPLE, TempestSoundTypes.steps(SoundType.WOOD)));
    public static final Block STRIPPED_GLOOMWILLOW_WOOD = add("stripped_gloomwillow_wood", RotatedPillarBlock::new,
            Blocks.logProperties(MapColor.COLOR_PURPLE, MapColor.COLOR_PURPLE, TempestSoundTypes.steps(SoundType.WOOD)));
    public static final Block GLOOMWILLOW_PLANKS = add("gloomwillow_planks", Block::new, planks(MapColor.COLOR_PURPLE));
    public static final Block GLOOMWILLOW_STAIRS = add("gloomwillow_stairs", p -> new StairBlock(GLOOMWILLOW_PLANKS.defaultBlockState(), p), planks(MapColor.COLOR_PURPLE));
    public static final Block GLOOMWILLOW_SLAB = add("gloomwillow_slab", SlabBlock::new, planks(MapColor.COLOR_PURPLE));
    public static final Block GLOOMWILLOW_FENCE = add("gloomwillow_fence", FenceBlock::new, planks(MapColor.COLOR_PURPLE));
    public static final Block GLOOMWILLOW_FENCE_GATE = add("gloomwillow_fence_gate", p -> new FenceGateBlock(WoodType.SPRUCE, p), planks(MapColor.COLOR_PURPLE).forceSolidOn());
    public static final Block GLOOMWILLOW_DOOR = add("gloomwillow_door", p -> new DoorBlock(BlockSetType.SPRUCE, p),
            planks(MapColor.COLOR_PURPLE).strength(3.0F).noOcclusion().pushReaction(PushReaction.DESTROY), DoubleHighBlockItem::new);
    public static final Block GLOOMWILLOW_TRAPDOOR = add("gloomwillow_trapdoor", p -> new TrapDoorBlock(BlockSetType.SPRUCE, p),
            planks(MapColor.COLOR_PURPLE).strength(3.0F).noOcclusion().isValidSpawn((s, l, p, e) -> false));
    public static final Block GLOOMWILLOW_BUTTON = add("gloomwillow_button", p -> new ButtonBlock(BlockSetType.SPRUCE, 30, p),
            BlockBehaviour.Properties.of().noCollision().strength(0.5F).pushReaction(PushReaction.DESTROY));
    public static final Block GLOOMWILLOW_PRESSURE_PLATE = add("gloomwillow_pressure_plate", p -> new PressurePlateBlock(BlockSetType.SPRUCE, p),
            planks(MapColor.COLOR_PURPLE).forceSolidOn().noCollision().strength(0.5F).pushReaction(PushReaction.DESTROY));
    public static final Block GLOOMWILLOW_LEAVES = add("gloomwillow_leaves", TreeLeavesBlock::new, leaves(MapColor.COLOR_CYAN));
    /**
     * The light function reads StrandsBlock.TIP. A state with TIP true emits 3, and every other
     * state emits 0.
     */
    public static final Block GLOOMWILLOW_STRANDS = add("gloomwillow_strands", StrandsBlock::new, BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_CYAN).noCollision().instabreak().sound(TempestSoundTypes.steps(SoundType.HANGING_ROOTS))
            .replaceable().pushReaction(PushReaction.DESTROY).lightLevel(s -> s.getValue(StrandsBlock.TIP) ? 3 : 0));
    /**
     * Gloomwillow grows from daemon ground rather than dragon ground.
     */
    public static final Block GLOOMWILLOW_SAPLING = add("gloomwillow_sapling", p -> new TreeSaplingBlock(Gloomwillow::grow, TreesD::daemonGround, p),
            plant(MapColor.COLOR_PURPLE, 0).randomTicks());

    // daemon-domain plants / flowers
    public static final Block VOIDBLOOM = add("voidbloom", p -> new DragonDaemonPlants.Flower(MobEffects.NIGHT_VISION, 5.0F, TreesD::daemonGround, p),
            plant(MapColor.COLOR_PURPLE, 8).offsetType(BlockBehaviour.OffsetType.XZ));
    public static final Block WRAITHBELL = add("wraithbell", p -> new DragonDaemonPlants.Flower(MobEffects.INVISIBILITY, 5.0F, TreesD::daemonGround, p),
            plant(MapColor.COLOR_CYAN, 6).offsetType(BlockBehaviour.OffsetType.XZ));
    public static final Block COILFERN = add("coilfern", p -> new DragonDaemonPlants.Bush(TreesD::daemonGround, p),
            plant(MapColor.COLOR_CYAN, 3).replaceable().offsetType(BlockBehaviour.OffsetType.XYZ));
    public static final Block HELLTHORN = add("hellthorn", p -> new DragonDaemonPlants.ThornBush(TreesD::daemonGround, p),
            plant(MapColor.COLOR_PURPLE, 2).offsetType(BlockBehaviour.OffsetType.XZ));

    /**
     * Accepts vegetation-supporting and dirt-tagged blocks, farmland, or dragonland rock. Any
     * other state returns false.
     */
    public static boolean dragonGround(BlockState s) {
        return s.is(BlockTags.SUPPORTS_VEGETATION) || s.is(BlockTags.DIRT) || s.is(Blocks.FARMLAND) || s.is(CaveBlocksWild.DRAGONLAND_ROCK);
    }

    /**
     * Contains the same vanilla tags and farmland as dragonGround, plus seven daemon-realm blocks.
     * Dragonland rock is not among them, so a daemon plant is refused there.
     */
    public static boolean daemonGround(BlockState s) {
        return s.is(DaemonRealmBlocks.VIOLET_SOIL)
                || s.is(DaemonDomainBlocksA.VIOLET_GLOWMOSS) || s.is(DaemonDomainBlocksA.VIOLET_CRAG)
                || s.is(DaemonRealmBlocks.VERT_MOSS) || s.is(DaemonDomainBlocksB.VERT_PALE_MOSS)
                || s.is(DaemonDomainBlocksB.VERT_GLOWMOSS) || s.is(DaemonRealmBlocks.DAEMON_STONE)
                || s.is(BlockTags.SUPPORTS_VEGETATION) || s.is(BlockTags.DIRT) || s.is(Blocks.FARMLAND);
    }

    /**
     * Hardness is 2.0 and blast resistance is 3.0. Each caller gets a fresh Properties object, so
     * chained changes such as strength(3.0F) on the door do not leak into other blocks.
     */
    private static BlockBehaviour.Properties planks(MapColor c) {
        return BlockBehaviour.Properties.of().mapColor(c).instrument(NoteBlockInstrument.BASS).strength(2.0F, 3.0F)
                .sound(TempestSoundTypes.steps(SoundType.WOOD));
    }

    /**
     * The lambda first checks hasProperty because it runs for every state of the block. Example:
     * an emberbark log state with GLOWING true gives 6, with GLOWING false it gives 0, and a state
     * lacking GLOWING also gives 0.
     */
    private static BlockBehaviour.Properties log(MapColor top, MapColor side, int light) {
        return Blocks.logProperties(top, side, TempestSoundTypes.steps(SoundType.WOOD))
                .lightLevel(s -> s.hasProperty(VeinedLogBlock.GLOWING) && s.getValue(VeinedLogBlock.GLOWING) ? light : 0);
    }

    /**
     * Leaves get random ticks and never suffocate, block view, conduct redstone or allow spawns.
     * These are the usual leaf traits.
     */
    private static BlockBehaviour.Properties leaves(MapColor c) {
        return BlockBehaviour.Properties.of().mapColor(c).strength(0.2F).randomTicks()
                .sound(TempestSoundTypes.steps(SoundType.GRASS)).noOcclusion()
                .isValidSpawn((s, l, p, e) -> false).isSuffocating((s, l, p) -> false)
                .isViewBlocking((s, l, p, b) -> false).pushReaction(PushReaction.DESTROY)
                .isRedstoneConductor((s, l, p) -> false);
    }

    /**
     * The light level ignores the state, so every state of a plant shines the same. For example,
     * voidbloom is always 8 and fire grass is always 3.
     */
    private static BlockBehaviour.Properties plant(MapColor c, int light) {
        return BlockBehaviour.Properties.of().mapColor(c).noCollision().instabreak()
                .sound(TempestSoundTypes.steps(SoundType.GRASS)).pushReaction(PushReaction.DESTROY)
                .lightLevel(s -> light);
    }

    /**
     * Uses a plain BlockItem when no item factory is given.
     */
    private static Block add(String name, Function<BlockBehaviour.Properties, Block> make, BlockBehaviour.Properties props) {
        return add(name, make, props, BlockItem::new);
    }

    private static Block add(String name, Function<BlockBehaviour.Properties, Block> make,
                             BlockBehaviour.Properties props, BiFunction<Block, Item.Properties, Item> item) {
        // The block and its item share one id string, each under its own registry key.
        ResourceKey<Block> bKey = ResourceKey.create(Registries.BLOCK, PelvanorTempest.id(name));
        // The key is set on the properties before make constructs the block, so the block is
        // created already carrying its id.
        Block block = Registry.register(BuiltInRegistries.BLOCK, bKey, make.apply(props.setId(bKey)));
        ResourceKey<Item> iKey = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        // useBlockDescriptionPrefix makes the item use the block's description key rather than an
        // item key.
        Registry.register(BuiltInRegistries.ITEM, iKey,
                item.apply(block, new Item.Properties().setId(iKey).useBlockDescriptionPrefix()));
        // Blocks are appended in field declaration order, which is the order register() hands them
        // to the tab.
        ALL.add(block);
        return block;
    }

    /**
     * Returns an unmodifiable snapshot, so callers cannot add to or remove from ALL.
     */
    public static List<Block> all() {
        return List.copyOf(ALL);
    }

    /**
     * Pairs each log and wood with its stripped counterpart through BlockTransformerHelper.
     */
    public static void register() {
        BlockTransformerHelper.registerStripping(EMBERBARK_LOG, STRIPPED_EMBERBARK_LOG);
        BlockTransformerHelper.registerStripping(EMBERBARK_WOOD, STRIPPED_EMBERBARK_WOOD);
        BlockTransformerHelper.registerStripping(GLOOMWILLOW_LOG, STRIPPED_GLOOMWILLOW_LOG);
        BlockTransformerHelper.registerStripping(GLOOMWILLOW_WOOD, STRIPPED_GLOOMWILLOW_WOOD);
        ResourceKey<CreativeModeTab> tab = ResourceKey.create(Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_blocks"));
        // The listener reads ALL only when the event fires. By then class initialization has
        // already filled the list.
        CreativeModeTabEvents.modifyOutputEvent(tab).register(out -> ALL.forEach(out::accept));
    }

    /** The blocks of one tree kind; strands may be null. */
    public record Wood(Block log, Block wood, Block leaves, Block strands, Block sapling) {}

    /**
     * These records must come after all block fields. Declared earlier, they would capture null
     * blocks. Emberbark has no strands, so that slot is null.
     */
    public static final Wood EMBERBARK = new Wood(EMBERBARK_LOG, EMBERBARK_WOOD, EMBERBARK_LEAVES, null, EMBERBARK_SAPLING);
    public static final Wood GLOOMWILLOW = new Wood(GLOOMWILLOW_LOG, GLOOMWILLOW_WOOD, GLOOMWILLOW_LEAVES, GLOOMWILLOW_STRANDS, GLOOMWILLOW_SAPLING);
}
