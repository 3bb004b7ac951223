package com.pelvanor.tempest.art;

import com.pelvanor.tempest.PelvanorTempest;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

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
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Goblin Kingdom decoration blocks. Each is registered with a block item, pops off when pushed
 * by a piston, and is added to the {@code pelvanor_blocks} creative tab.
 */
public final class GoblinFurniture {

    private GoblinFurniture() {}

    /**
     * Must be declared above every add call. Static fields initialise in text order, and add would
     * otherwise find this list still null. Its order is the order of the creative tab.
     */
    private static final List<Block> ALL = new ArrayList<>();

    /**
     * Builds new properties on each call, so per-block changes such as the crate's strength do not
     * leak into other blocks.
     */
    private static BlockBehaviour.Properties wood() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(1.5F)
                .sound(TempestSoundTypes.steps(SoundType.WOOD)).noOcclusion().ignitedByLava();
    }

    /** Soft bedding and woven goods. */
    private static BlockBehaviour.Properties soft(SoundType sound) {
        // Lava can ignite these. How readily they catch and spread fire is set in register().
        return BlockBehaviour.Properties.of().mapColor(MapColor.TERRACOTTA_BROWN).strength(0.4F)
                .sound(sound).noOcclusion().ignitedByLava();
    }

    /** Hard furniture: the pot, the jars and the trophy pile. {@code noOcclusion} because none of them
     *  is a full cube. */
    private static BlockBehaviour.Properties hard(SoundType sound, MapColor color) {
        // Not ignited by lava, and none of these blocks is given to the flammable registry.
        return BlockBehaviour.Properties.of().mapColor(color).strength(1.0F).sound(sound).noOcclusion();
    }

    // ── Seating & beds ────────────────────────────────────────────────────────────────────────────────

    /** A wooden stump used as a stool. */
    public static final Block STUMP_STOOL = add("goblin_stump_stool", FurnitureBlock::new, wood(),
            box(3, 0, 3, 13, 8, 13));

    /** A log bench. */
    public static final Block LOG_BENCH = add("goblin_log_bench", FurnitureBlock::new, wood(),
            box(0, 0, 4, 16, 8, 12));

    /** A plank top on a trestle base. */
    public static final Block PLANK_TABLE = add("goblin_plank_table", FurnitureBlock::new, wood(),
            Shapes.or(box(0, 12, 0, 16, 14.5, 16), box(2, 0, 2, 14, 12, 14)));

    /** Dry grass bundled into a bed. A low slab, not a cube — it sits <i>on</i> the ground. */
    public static final Block STRAW_BED = add("goblin_straw_bed", FurnitureBlock::new,
            soft(TempestSoundTypes.steps(SoundType.GRASS)), box(0, 0, 1, 16, 3, 15));

    // ── Soft furnishings — floor and wall ─────────────────────────────────────────────────────────────

    /** A hide laid flat over the floor. */
    public static final Block HIDE_RUG = add("goblin_hide_rug", FurnitureBlock::new,
            soft(TempestSoundTypes.steps(SoundType.WOOL)).noCollision(),
            box(0, 0, 0, 16, 1, 16));

    /** A hide hung flat against the back of the block. */
    public static final Block HIDE_HANGING = add("goblin_hide_hanging", FurnitureBlock::new,
            soft(TempestSoundTypes.steps(SoundType.WOOL)).noCollision(),
            box(1, 1, 13, 15, 15, 16));

    // ── Cooking, storage & containers ─────────────────────────────────────────────────────────────────

    /** Gives off light while lit. */
    public static final Block COOKING_POT = add("goblin_cooking_pot", CookingPotBlock::new,
            hard(TempestSoundTypes.steps(SoundType.STONE), MapColor.STONE)
                    .lightLevel(state -> state.getValue(CookingPotBlock.LIT) ? 13 : 0),
            Shapes.or(box(1, 0, 1, 15, 3, 15), box(3.5, 3, 3.5, 12.5, 10, 12.5)));

    /**
     * A later strength call replaces the 1.0 set by hard().
     */
    public static final Block CLAY_JAR_SMALL = add("goblin_clay_jar_small", FurnitureBlock::new,
            hard(TempestSoundTypes.steps(SoundType.DECORATED_POT), MapColor.TERRACOTTA_ORANGE).strength(0.6F),
            box(3, 0, 3, 13, 8.5, 13));

    /**
     * A later strength call replaces the 1.0 set by hard().
     */
    public static final Block CLAY_JAR_LARGE = add("goblin_clay_jar_large", FurnitureBlock::new,
            hard(TempestSoundTypes.steps(SoundType.DECORATED_POT), MapColor.TERRACOTTA_ORANGE).strength(0.8F),
            box(2, 0, 2, 14, 15, 14));

    public static final Block BASKET = add("goblin_basket", FurnitureBlock::new,
            soft(TempestSoundTypes.steps(SoundType.GRASS)), box(2, 0, 2, 14, 7.5, 14));

    /**
     * Must stay above CRATE_ENTITY, whose Set.of(CRATE) would throw on a still-null field. A later
     * strength call replaces wood()'s 1.5.
     */
    public static final Block CRATE = add("goblin_crate", CrateBlock::new,
            wood().strength(2.0F), box(0.5, 0, 0.5, 15.5, 13, 15.5));

    // ── Tools, craft & trophies ───────────────────────────────────────────────────────────────────────

    public static final Block DRYING_RACK = add("goblin_drying_rack", FurnitureBlock::new, wood(),
            box(0, 0, 7, 16, 16, 9));

    /** A bundle of herbs; no collision and breaks instantly. */
    public static final Block HERB_BUNDLE = add("goblin_herb_bundle", FurnitureBlock::new,
            soft(TempestSoundTypes.steps(SoundType.GRASS)).noCollision().instabreak(),
            box(3, 0, 3, 13, 16, 13));

    /** A pile of bones kept as trophies. */
    public static final Block TROPHY_PILE = add("goblin_trophy_pile", FurnitureBlock::new,
            hard(TempestSoundTypes.steps(SoundType.BONE_BLOCK), MapColor.SAND),
            box(1, 0, 1, 15, 8, 15));

    /** A weapon rack against the back of the block. */
    public static final Block WEAPON_RACK = add("goblin_weapon_rack", FurnitureBlock::new, wood(),
            box(1, 0, 11, 15, 16, 16));

    /** Stacked firewood. */
    public static final Block FIREWOOD_STACK = add("goblin_firewood_stack", FurnitureBlock::new, wood(),
            box(0, 0, 0, 16, 12, 16));

    /** The crate's block entity type. Only {@link #CRATE} is registered for it. */
    public static final BlockEntityType<CrateBlockEntity> CRATE_ENTITY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, PelvanorTempest.id("goblin_crate"),
            new BlockEntityType<>(CrateBlockEntity::new, Set.of(CRATE)));

    // ── Registration ──────────────────────────────────────────────────────────────────────────────────

    private static Block add(String path, BiFunction<BlockBehaviour.Properties, VoxelShape, Block> ctor,
                             BlockBehaviour.Properties props, VoxelShape shape) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, PelvanorTempest.id(path));
        // DESTROY is applied to every block here, overriding whatever push reaction the passed
        // properties carried.
        Block block = Registry.register(BuiltInRegistries.BLOCK, key,
                ctor.apply(props.setId(key).pushReaction(PushReaction.DESTROY), shape));
        // The item uses the block's path, so every block item shares its block's id.
        ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(path));
        Registry.register(BuiltInRegistries.ITEM, itemKey,
                new BlockItem(block, new Item.Properties().setId(itemKey).useBlockDescriptionPrefix()));
        // Added only after registration succeeds. Anything not added through this method never
        // reaches the tab.
        ALL.add(block);
        return block;
    }

    /**
     * Coordinates are in pixels, 0 to 16 per block. For example, box(3, 0, 3, 13, 8, 13) is a
     * 10×8×10 centred stool.
     */
    private static net.minecraft.world.phys.shapes.VoxelShape box(double x0, double y0, double z0,
                                                                  double x1, double y1, double z1) {
        return net.minecraft.world.level.block.Block.box(x0, y0, z0, x1, y1, z1);
    }

    public static void register() {
        // Calling this loads the class, so every add above has already run by this point.
        FlammableBlockRegistry fire = FlammableBlockRegistry.getDefaultInstance();
        // Wood burns; the soft goods catch and burn faster.
        for (Block b : List.of(STUMP_STOOL, LOG_BENCH, PLANK_TABLE, CRATE, DRYING_RACK,
                WEAPON_RACK, FIREWOOD_STACK)) {
            // The first value is the burn chance and the second the spread chance. The soft goods
            // below use 30 and 60, so they catch and spread faster.
            fire.add(b, 5, 20);
        }
        for (Block b : List.of(STRAW_BED, HIDE_RUG, HIDE_HANGING, BASKET, HERB_BUNDLE)) {
            fire.add(b, 30, 60);
        }

        ResourceKey<CreativeModeTab> tab = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                PelvanorTempest.id("pelvanor_blocks"));
        // Each call registers another listener that appends ALL again, so register() should run
        // once.
        CreativeModeTabEvents.modifyOutputEvent(tab)
                .register(out -> ALL.forEach(out::accept));
    }
}
