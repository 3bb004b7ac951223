/*
 * Registers this tree line's blocks and items and records each block made through add in a list
 * that fills the creative tab. Static fields initialize in declaration order. Each wood(...) call
 * builds a WoodSetB, handing it add as its block factory, and files the set in WOODS under its
 * kind. Each plant field calls add directly. A sapling's callback reaches grow, which takes its
 * kind's set from WOODS and passes a planned shape to TreeBuilderB.place. register() runs after
 * class loading: it registers the wood sets, sets grass and bush flammability, and hooks the tab
 * event that reads ALL.
 */
package com.pelvanor.tempest.art.treesf;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.art.treesa.WildPlants;
import com.pelvanor.tempest.art.treesb.PlantsB;
import com.pelvanor.tempest.art.treesb.TreeBuilderB;
import com.pelvanor.tempest.art.treesb.TreesB;
import com.pelvanor.tempest.art.treesb.WoodSetB;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.registry.FlammableBlockRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.sounds.AmbientLeavesBlockSoundPlayer;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.WoodType;
import net.minecraft.world.level.material.MapColor;

/**
 * Wood sets, saplings, flowers, bushes and grasses of this tree line.
 */
public final class TreesF {

    private TreesF() {
    }

    /**
     * Must stay above the wood sets and plants: static fields initialize in textual order, and
     * wood and add write to these two while the later fields are being built, so declaring them
     * lower would leave them null at that point. ALL keeps insertion order, which becomes the
     * creative-tab order.
     */
    private static final List<Block> ALL = new ArrayList<>();
    /**
     * EnumMap iterates in the declaration order of Kind, so register() visits the sets in that
     * order whatever order the fields below use; a second wood() for the same kind would replace
     * the first entry.
     */
    private static final Map<TreeShapesF.Kind, WoodSetB> WOODS = new EnumMap<>(TreeShapesF.Kind.class);

    /** Leaves without ambient sound. */
    private static Function<BlockBehaviour.Properties, Block> leaves() {
        // Returns a fresh factory on each call.
        return p -> new LeavesBlock(AmbientLeavesBlockSoundPlayer.noAmbientSound(), p);
    }

    /**
     * Only WHITEBARK and GALECROWN answer true; the result is passed to each sapling as its fourth
     * constructor argument.
     */
    public static boolean rocky(TreeShapesF.Kind kind) {
        return kind == TreeShapesF.Kind.WHITEBARK || kind == TreeShapesF.Kind.GALECROWN;
    }

    // ------------------------------------------------------------------
    //  Wood sets, each with a sapling that grows its kind of tree.
    // ------------------------------------------------------------------

    private static WoodSetB wood(TreeShapesF.Kind kind, String name,
                                 MapColor bark, MapColor inner, WoodType type,
                                 BlockSetType setType, MapColor leaf, float minSize) {
        // The sapling callback captures kind and calls grow, which reads WOODS only when a sapling
        // grows, after the put below has run.
        WoodSetB w = new WoodSetB(TreesF::add, name,
                bark, inner, type, setType,
                leaves(), WoodSetB.leafProps(leaf),
                p -> new PlantsB.Sapling(
                        (level, pos, random, size) -> grow(level, pos, random, kind, size),
                        minSize, 1f, rocky(kind), p));
        // Filing the set here is what lets grow, wood(kind) and register() find it; a kind that
        // never passes through this method has no entry and gets null from WOODS.
        WOODS.put(kind, w);
        return w;
    }

    /**
     * All five sets pass 0.35f as minSize to their saplings, and 1f as the argument after it.
     */
    public static final WoodSetB SILVERBARK = wood(TreeShapesF.Kind.SILVERBARK, "silverbark",
            MapColor.METAL, MapColor.SAND, WoodType.BIRCH, BlockSetType.BIRCH, MapColor.COLOR_LIGHT_GREEN, 0.35f);
    public static final WoodSetB WINDELM = wood(TreeShapesF.Kind.WINDELM, "windelm",
            MapColor.COLOR_BROWN, MapColor.WOOD, WoodType.OAK, BlockSetType.OAK, MapColor.PLANT, 0.35f);
    public static final WoodSetB LUNE_CYPRESS = wood(TreeShapesF.Kind.LUNE_CYPRESS, "lune_cypress",
            MapColor.TERRACOTTA_BROWN, MapColor.SAND, WoodType.SPRUCE, BlockSetType.SPRUCE, MapColor.COLOR_GREEN, 0.35f);
    public static final WoodSetB WHITEBARK = wood(TreeShapesF.Kind.WHITEBARK, "whitebark",
            MapColor.QUARTZ, MapColor.TERRACOTTA_WHITE, WoodType.PALE_OAK, BlockSetType.PALE_OAK, MapColor.GOLD, 0.35f);
    public static final WoodSetB GALECROWN = wood(TreeShapesF.Kind.GALECROWN, "galecrown",
            MapColor.STONE, MapColor.WOOD, WoodType.ACACIA, BlockSetType.ACACIA, MapColor.COLOR_GREEN, 0.35f);

    // ------------------------------------------------------------------
    //  Flowers, bushes and grasses.
    // ------------------------------------------------------------------

    private static BlockBehaviour.Properties flower() {
        // XZ offset jitters the plant horizontally within its block.
        return TreesB.plant().offsetType(BlockBehaviour.OffsetType.XZ);
    }

    private static BlockBehaviour.Properties bush() {
        // Like flower() but lava can ignite it.
        return TreesB.plant().offsetType(BlockBehaviour.OffsetType.XZ).ignitedByLava();
    }

    private static BlockBehaviour.Properties grass() {
        // Replaceable lets another block be placed straight over it; XYZ offset also jitters it
        // vertically.
        return TreesB.plant().replaceable().offsetType(BlockBehaviour.OffsetType.XYZ).ignitedByLava();
    }

    /**
     * Flowers pair a status effect with a number passed to the Flower constructor; bushes and
     * grasses take only the properties. Entries down to HOLY_MYRTLE use the PlantsB classes, later
     * ones the WildPlants classes.
     */
    public static final Block SILVER_LILY = add("silver_lily",
            p -> new PlantsB.Flower(MobEffects.NIGHT_VISION, 5f, p), flower());
    public static final Block AZURE_SAGE = add("azure_sage",
            p -> new PlantsB.Flower(MobEffects.SPEED, 6f, p), flower());
    public static final Block STARLACE = add("starlace",
            p -> new PlantsB.Flower(MobEffects.LUCK, 6f, p), flower());
    public static final Block ELVEN_FERN = add("elven_fern", PlantsB.Bush::new, grass());
    public static final Block SARION_GRASS = add("sarion_grass", PlantsB.Bush::new, grass());
    public static final Block SILVERLEAF_SHRUB = add("silverleaf_shrub", PlantsB.Bush::new, bush());
    public static final Block SYLPHFEATHER = add("sylphfeather",
            p -> new PlantsB.Flower(MobEffects.SLOW_FALLING, 5f, p), flower());
    public static final Block SALAMANDER_POPPY = add("salamander_poppy",
            p -> new PlantsB.Flower(MobEffects.FIRE_RESISTANCE, 4f, p), flower());
    public static final Block UNDINE_IRIS = add("undine_iris",
            p -> new PlantsB.Flower(MobEffects.WATER_BREATHING, 5f, p), flower());
    public static final Block SPIRITGRASS = add("spiritgrass", PlantsB.Bush::new, grass());
    public static final Block ULGRACIAN_HEDGE = add("ulgracian_hedge", PlantsB.Bush::new, bush());
    public static final Block SUN_LILY = add("sun_lily",
            p -> new PlantsB.Flower(MobEffects.REGENERATION, 6f, p), flower());
    public static final Block WHITE_CHALICE = add("white_chalice",
            p -> new PlantsB.Flower(MobEffects.SATURATION, 0.35f, p), flower());
    public static final Block GOLDEN_WHEATGRASS = add("golden_wheatgrass", PlantsB.Bush::new, grass());
    public static final Block HOLY_MYRTLE = add("holy_myrtle", PlantsB.Bush::new, bush());
    public static final Block SAINTSTAR = add("saintstar",
            p -> new WildPlants.Flower(MobEffects.RESISTANCE, 5f, p), flower());
    public static final Block VIGIL_LAVENDER = add("vigil_lavender",
            p -> new WildPlants.Flower(MobEffects.NIGHT_VISION, 5f, p), flower());
    public static final Block PALE_TUSSOCK = add("pale_tussock", WildPlants.Bush::new, grass());
    public static final Block SANCTUM_LAUREL = add("sanctum_laurel", WildPlants.Bush::new, bush());
    public static final Block SKY_ASTER = add("sky_aster",
            p -> new WildPlants.Flower(MobEffects.JUMP_BOOST, 5f, p), flower());
    public static final Block JEWEL_THISTLE = add("jewel_thistle",
            p -> new WildPlants.Flower(MobEffects.HASTE, 5f, p), flower());
    public static final Block WINDFEATHER_GRASS = add("windfeather_grass", WildPlants.Bush::new, grass());
    public static final Block WIND_HEATHER = add("wind_heather", WildPlants.Bush::new, bush());

    /** Register one block and its item, and list the block for the creative tab. */
    static Block add(String name, Function<BlockBehaviour.Properties, Block> make,
                         BlockBehaviour.Properties props) {
        // Uses a plain BlockItem as the item.
        return add(name, make, props, BlockItem::new);
    }

    static Block add(String name, Function<BlockBehaviour.Properties, Block> make,
                         BlockBehaviour.Properties props,
                         BiFunction<Block, Item.Properties, Item> item) {
        // Block and item share the same id built from name. Each key is set on its properties
        // before the object is constructed.
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, PelvanorTempest.id(name));
        // The block is registered before its item is made, because the item factory receives the
        // registered block.
        Block block = Registry.register(BuiltInRegistries.BLOCK, key, make.apply(props.setId(key)));
        ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        // useBlockDescriptionPrefix makes the item use the block's description key rather than one
        // of its own.
        Registry.register(BuiltInRegistries.ITEM, itemKey,
                item.apply(block, new Item.Properties().setId(itemKey).useBlockDescriptionPrefix()));
        // Only blocks made through add reach ALL and hence the creative tab.
        ALL.add(block);
        return block;
    }

    // ------------------------------------------------------------------
    //  Tree growth, keyed by kind.
    // ------------------------------------------------------------------

    /**
     * Grow a tree of the given kind at {@code origin}, built from that kind's
     * wood set. The shape is planned from a random stream seeded by {@code source}.
     */
    public static boolean grow(LevelAccessor level, BlockPos origin, RandomSource source,
                               TreeShapesF.Kind kind, float size) {
        // One draw from the world's source seeds the whole plan, so the same draw always gives the
        // same tree. rnd then supplies seed and goes on into plan, so plan sees the stream after
        // that draw.
        Random rnd = new Random(source.nextLong());
        long seed = rnd.nextLong();
        // Null for a kind with no wood set, which would fail on w.log below.
        WoodSetB w = WOODS.get(kind);
        // The result is whatever place reports.
        return TreeBuilderB.place(level, origin, TreeShapesF.plan(kind, rnd, seed, size),
                new TreeBuilderB.Blocks(w.log, w.wood, w.leaves, w.sapling));
    }

    /** The wood set of a kind. */
    public static WoodSetB wood(TreeShapesF.Kind kind) {
        return WOODS.get(kind);
    }

    // ------------------------------------------------------------------
    //  Block lists.
    // ------------------------------------------------------------------

    /** Every block registered here. */
    public static List<Block> all() {
        // Returns an unmodifiable snapshot. Callers cannot change ALL, and blocks added later do
        // not show up in an earlier copy.
        return List.copyOf(ALL);
    }

    /** The flowers, bushes and grasses. */
    public static List<Block> plants() {
        // Written out by hand rather than derived from ALL, so a new plant field must be added
        // here as well.
        return List.of(
                SILVER_LILY, AZURE_SAGE, STARLACE, ELVEN_FERN, SARION_GRASS, SILVERLEAF_SHRUB,
                SYLPHFEATHER, SALAMANDER_POPPY, UNDINE_IRIS, SPIRITGRASS, ULGRACIAN_HEDGE,
                SUN_LILY, WHITE_CHALICE, GOLDEN_WHEATGRASS, HOLY_MYRTLE,
                SAINTSTAR, VIGIL_LAVENDER, PALE_TUSSOCK, SANCTUM_LAUREL,
                SKY_ASTER, JEWEL_THISTLE, WINDFEATHER_GRASS, WIND_HEATHER);
    }

    /** Register the wood sets, plant flammability and creative-tab entries. */
    public static void register() {
        // Uses EnumMap order, so sets are registered in Kind declaration order.
        for (WoodSetB w : WOODS.values()) {
            w.register(true);
        }
        // Grasses and bushes catch fire.
        FlammableBlockRegistry fire = FlammableBlockRegistry.getDefaultInstance();
        // Also a hand-kept list separate from plants(): only grasses and bushes are listed,
        // flowers get no flammability, and a new bush or grass must be added here.
        for (Block b : new Block[]{
                ELVEN_FERN, SARION_GRASS, SILVERLEAF_SHRUB, SPIRITGRASS, ULGRACIAN_HEDGE,
                GOLDEN_WHEATGRASS, HOLY_MYRTLE, PALE_TUSSOCK, SANCTUM_LAUREL, WINDFEATHER_GRASS, WIND_HEATHER}) {
            // The two arguments are Fabric's burn and spread chances.
            fire.add(b, 60, 100);
        }

        ResourceKey<CreativeModeTab> tab = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                PelvanorTempest.id("pelvanor_blocks"));
        // The listener reads ALL each time the tab's contents are built, not when register() runs,
        // so it lists every block in registration order.
        CreativeModeTabEvents.modifyOutputEvent(tab).register(out -> ALL.forEach(out::accept));
    }
}
