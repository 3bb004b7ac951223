/*
 * Registers the Canaat pine wood set, its leaves, sapling and small plants, each as a block plus
 * an item under the same id, all during static initialization of this class. Each field
 * initializer calls add, which registers the block, registers its item and appends the block to
 * ALL, so ALL keeps declaration order. register() then runs the follow-up steps: axe stripping
 * from log to stripped log, fire burn and spread values, and feeding every block in ALL into a
 * shared creative tab. Because the fields are static, the first touch of the class (for example
 * inside register()) registers everything before register() continues.
 */
package com.pelvanor.tempest.art;

import com.pelvanor.tempest.PelvanorTempest;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.item.v1.BlockTransformerHelper;
import net.fabricmc.fabric.api.registry.FlammableBlockRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.BlockItem;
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
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.block.state.properties.WoodType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * The Canaat pine set: logs and wood, building blocks, redstone parts, the
 * leaves, the sapling and the small plants, each registered with its item.
 */
public final class CanaatTrees {

    /**
     * Must stay above the block fields: static initializers run in text order, and every add call
     * appends here, so declaring it lower would leave it null when LOG is built.
     */
    private static final List<Block> ALL = new ArrayList<>();

    // --- the wood ---

    public static final Block LOG = add("canaat_pine_log", RotatedPillarBlock::new,
            Blocks.logProperties(MapColor.TERRACOTTA_WHITE, MapColor.STONE, TempestSoundTypes.steps(SoundType.WOOD)));
    /**
     * Wood uses stone on every face because it is bark all around.
     */
    public static final Block WOOD = add("canaat_pine_wood", RotatedPillarBlock::new,
            Blocks.logProperties(MapColor.STONE, MapColor.STONE, TempestSoundTypes.steps(SoundType.WOOD)));
    public static final Block STRIPPED_LOG = add("stripped_canaat_pine_log", RotatedPillarBlock::new,
            Blocks.logProperties(MapColor.TERRACOTTA_WHITE, MapColor.TERRACOTTA_WHITE, TempestSoundTypes.steps(SoundType.WOOD)));
    public static final Block STRIPPED_WOOD = add("stripped_canaat_pine_wood", RotatedPillarBlock::new,
            Blocks.logProperties(MapColor.TERRACOTTA_WHITE, MapColor.TERRACOTTA_WHITE, TempestSoundTypes.steps(SoundType.WOOD)));

    /**
     * PLANKS must be declared before STAIRS, whose constructor reads PLANKS.defaultBlockState() as
     * the stair's model state.
     */
    public static final Block PLANKS = add("canaat_pine_planks", Block::new, planks());
    public static final Block STAIRS = add("canaat_pine_stairs", p -> new StairBlock(PLANKS.defaultBlockState(), p), planks());
    public static final Block SLAB = add("canaat_pine_slab", SlabBlock::new, planks());
    public static final Block FENCE = add("canaat_pine_fence", FenceBlock::new, planks());
    /**
     * forceSolidOn keeps the gate counted as solid even though its shape is open; WoodType.SPRUCE
     * supplies the open and close sounds.
     */
    public static final Block FENCE_GATE = add("canaat_pine_fence_gate",
            p -> new FenceGateBlock(WoodType.SPRUCE, p), planks().forceSolidOn());
    /**
     * strength(3.0f) sets hardness and blast resistance both to 3, overriding planks() values of 2
     * and 3. DoubleHighBlockItem places the upper half along with the lower one, and DESTROY makes
     * pistons break the door rather than push it.
     */
    public static final Block DOOR = add("canaat_pine_door",
            p -> new DoorBlock(BlockSetType.SPRUCE, p), planks().strength(3.0f).noOcclusion()
                    .pushReaction(PushReaction.DESTROY), DoubleHighBlockItem::new);
    /**
     * The spawn predicate always returns false, so no mob can spawn on top of the trapdoor.
     */
    public static final Block TRAPDOOR = add("canaat_pine_trapdoor",
            p -> new TrapDoorBlock(BlockSetType.SPRUCE, p), planks().strength(3.0f).noOcclusion()
                    .isValidSpawn((s, l, p, e) -> false));
    /**
     * Built from fresh Properties rather than planks(), so it takes no map color, note instrument,
     * wood sound or lava ignition. The 30 is how many ticks the button stays pressed.
     */
    public static final Block BUTTON = add("canaat_pine_button",
            p -> new ButtonBlock(BlockSetType.SPRUCE, 30, p),
            net.minecraft.world.level.block.state.BlockBehaviour.Properties.of().noCollision()
                    .strength(0.5F).pushReaction(PushReaction.DESTROY));
    /**
     * Combines forceSolidOn with noCollision: entities pass through the plate, yet it still counts
     * as solid.
     */
    public static final Block PRESSURE_PLATE = add("canaat_pine_pressure_plate",
            p -> new PressurePlateBlock(BlockSetType.SPRUCE, p),
            planks().forceSolidOn().noCollision().strength(0.5F).pushReaction(PushReaction.DESTROY));

    // --- the needles and their sapling ---

    public static final Block LEAVES = add("canaat_pine_leaves", CanaatNeedlesBlock::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GREEN).strength(0.2f).randomTicks()
                    .sound(TempestSoundTypes.steps(SoundType.GRASS)).noOcclusion()
                    .isValidSpawn((s, l, p, e) -> false).isSuffocating((s, l, p) -> false)
                    .isViewBlocking((s, l, p, box) -> false).ignitedByLava()
                    .pushReaction(PushReaction.DESTROY).isRedstoneConductor((s, l, p) -> false));
    /**
     * randomTicks is required so the sapling receives random ticks at all; plant() alone does not
     * enable them.
     */
    public static final Block SAPLING = add("canaat_pine_sapling", CanaatSaplingBlock::new,
            plant().randomTicks());

    // --- the small plants: two flowers and two grasses ---

    public static final Block CRAG_STAR = add("crag_star",
            p -> new CanaatPlants.Flower(MobEffects.NIGHT_VISION, 5.0f, p),
            plant().offsetType(BlockBehaviour.OffsetType.XZ));
    /**
     * Shares the flower construction of CRAG_STAR and differs only in the effect it is given.
     */
    public static final Block BELLFLOWER = add("canaat_bellflower",
            p -> new CanaatPlants.Flower(MobEffects.SLOW_FALLING, 5.0f, p),
            plant().offsetType(BlockBehaviour.OffsetType.XZ));
    /**
     * replaceable lets blocks be placed straight into this grass, and XYZ also offsets it
     * vertically, unlike the XZ-only flowers.
     */
    public static final Block CRAG_GRASS = add("crag_grass", CanaatPlants.Bush::new,
            plant().replaceable().offsetType(BlockBehaviour.OffsetType.XYZ).ignitedByLava());
    /**
     * Same bush class as CRAG_GRASS, but not replaceable and offset only horizontally.
     */
    public static final Block JUNIPER = add("frostcap_juniper",
            CanaatPlants.Bush::new, plant().offsetType(BlockBehaviour.OffsetType.XZ)
                    .ignitedByLava());

    /**
     * Returns a new Properties on every call, so the setters chained onto it by DOOR, TRAPDOOR and
     * the other fields never leak into other blocks.
     */
    private static net.minecraft.world.level.block.state.BlockBehaviour.Properties planks() {
        return net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                .mapColor(MapColor.TERRACOTTA_WHITE).instrument(NoteBlockInstrument.BASS)
                .strength(2.0f, 3.0f).sound(TempestSoundTypes.steps(SoundType.WOOD)).ignitedByLava();
    }

    /** Shared properties of the small plants. */
    private static net.minecraft.world.level.block.state.BlockBehaviour.Properties plant() {
        // noCollision plus instabreak: entities walk through these plants and they break in a
        // single hit.
        return net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                .mapColor(MapColor.PLANT).noCollision().instabreak()
                .sound(TempestSoundTypes.steps(SoundType.GRASS)).pushReaction(PushReaction.DESTROY);
    }

    /**
     * Shorthand for the common case, where the item is a plain BlockItem.
     */
    private static Block add(String name, java.util.function.Function<net.minecraft.world.level.block.state.BlockBehaviour.Properties, Block> make,
                             net.minecraft.world.level.block.state.BlockBehaviour.Properties props) {
        return add(name, make, props, BlockItem::new);
    }

    /**
     * The block key is written into props before make runs, so the block is constructed with its
     * id already set. The block is registered first because the item factory needs the finished
     * instance. useBlockDescriptionPrefix makes the item reuse the block's translation key.
     */
    private static Block add(String name, java.util.function.Function<net.minecraft.world.level.block.state.BlockBehaviour.Properties, Block> make,
                             net.minecraft.world.level.block.state.BlockBehaviour.Properties props,
                             java.util.function.BiFunction<Block, Item.Properties, Item> item) {
        var key = ResourceKey.create(Registries.BLOCK, PelvanorTempest.id(name));
        Block block = Registry.register(BuiltInRegistries.BLOCK, key, make.apply(props.setId(key)));
        var itemKey = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        Registry.register(BuiltInRegistries.ITEM, itemKey,
                item.apply(block, new Item.Properties().setId(itemKey).useBlockDescriptionPrefix()));
        // Appended only after both registrations succeed, so ALL holds only registered blocks, in
        // declaration order.
        ALL.add(block);
        return block;
    }

    private CanaatTrees() {
    }

    /** Every block of the set. */
    public static List<Block> all() {
        // Returns an unmodifiable snapshot, so callers cannot add to or remove from the internal
        // list.
        return List.copyOf(ALL);
    }

    /**
     * Only needs calling once; touching LOG on the first line has already triggered every add call
     * above.
     */
    public static void register() {
        BlockTransformerHelper.registerStripping(LOG, STRIPPED_LOG);
        BlockTransformerHelper.registerStripping(WOOD, STRIPPED_WOOD);
        var fire = FlammableBlockRegistry.getDefaultInstance();
        // The arguments are burn chance then spread chance; logs and wood catch slowly (5, 5)
        // while planks spread faster (5, 20), and the grasses are the most flammable at 60, 100.
        for (Block b : List.of(LOG, WOOD, STRIPPED_LOG, STRIPPED_WOOD)) fire.add(b, 5, 5);
        for (Block b : List.of(PLANKS, STAIRS, SLAB, FENCE, FENCE_GATE)) fire.add(b, 5, 20);
        fire.add(LEAVES, 30, 60);
        fire.add(CRAG_GRASS, 60, 100);
        fire.add(JUNIPER, 60, 100);

        // The lambda reads ALL when the tab is built, not now, so it lists every block in
        // declaration order.
        var tab = ResourceKey.create(Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_blocks"));
        // Appends to the shared "pelvanor_blocks" tab, which other sets also fill.
        CreativeModeTabEvents.modifyOutputEvent(tab).register(out -> ALL.forEach(out::accept));
    }
}
