/*
 * Registers three wood sets, ten plant blocks with matching items, fire values for six plants,
 * three tree feature types and a creative tab listener. Static initialisation builds the wood sets
 * first, then each plant field through add, which registers block and item under one id and
 * appends the block to ALL. register() must then register each wood set, set the fire values,
 * register the features and attach the tab listener. The listener lists every block in ALL when
 * the tab is built.
 */
package com.pelvanor.tempest.art.treesa;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.art.CanaatNeedlesBlock;
import com.pelvanor.tempest.art.TempestSoundTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.registry.FlammableBlockRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.sounds.AmbientLeavesBlockSoundPlayer;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * plants and the three wood sets with their tree features.
 */
public final class TreesA {

    private TreesA() {
    }

    /**
     * Package visibility lets other code in this package read this list or add to it.
     */
    static final List<Block> ALL = new ArrayList<>();

    /**
     * Each wood set pairs a leaves factory with a sapling bound to the matching WildTree.Kind;
     * only imperial pine uses CanaatNeedlesBlock for its leaves, the other two use plain leaves
     * with no ambient sound.
     */
    public static final WoodSet IMPERIAL_PINE = new WoodSet("imperial_pine", MapColor.PODZOL,
            MapColor.TERRACOTTA_ORANGE, CanaatNeedlesBlock::new, MapColor.COLOR_GREEN,
            p -> new WildSaplingBlock(WildTree.Kind.IMPERIAL_PINE, p));

    public static final WoodSet BLEACHTHORN = new WoodSet("bleachthorn", MapColor.QUARTZ,
            MapColor.SAND, p -> new LeavesBlock(AmbientLeavesBlockSoundPlayer.noAmbientSound(), p),
            MapColor.COLOR_YELLOW, p -> new WildSaplingBlock(WildTree.Kind.BLEACHTHORN, p));

    public static final WoodSet GRAVEWOOD = new WoodSet("gravewood", MapColor.COLOR_GRAY,
            MapColor.TERRACOTTA_GRAY, p -> new LeavesBlock(AmbientLeavesBlockSoundPlayer.noAmbientSound(), p),
            MapColor.CRIMSON_NYLIUM, p -> new WildSaplingBlock(WildTree.Kind.GRAVEWOOD, p));

    // the plant table
    public static final Block RIME_CRYSTAL_BLOOM = add("rime_crystal_bloom",
            p -> new WildPlants.Flower(MobEffects.FIRE_RESISTANCE, 4.0F, p),
            plant().offsetType(BlockBehaviour.OffsetType.XZ).lightLevel(s -> 3));
    /**
     * Grasses are replaceable and jitter on all three axes, while flowers and shrubs jitter only
     * horizontally.
     */
    public static final Block FROSTED_GRASS = add("frosted_grass", WildPlants.Bush::new,
            plant().replaceable().offsetType(BlockBehaviour.OffsetType.XYZ).ignitedByLava());
    public static final Block FROST_HEATHER = add("frost_heather", WildPlants.Bush::new,
            plant().offsetType(BlockBehaviour.OffsetType.XZ).ignitedByLava());
    public static final Block PALE_DESERT_LILY = add("pale_desert_lily",
            p -> new WildPlants.Flower(MobEffects.WEAKNESS, 5.0F, p),
            plant().offsetType(BlockBehaviour.OffsetType.XZ));
    public static final Block BLEACHED_GRASS = add("bleached_grass", WildPlants.Bush::new,
            plant().replaceable().offsetType(BlockBehaviour.OffsetType.XYZ).ignitedByLava());
    /**
     * Both thorn plants use WildPlants.Thorns and are later made flammable.
     */
    public static final Block BLEACHTHORN_BUSH = add("bleachthorn_bush", WildPlants.Thorns::new,
            plant().offsetType(BlockBehaviour.OffsetType.XZ).ignitedByLava());
    /**
     * Each flower pairs a mob effect with a number passed to WildPlants.Flower, here wither with
     * 3.0.
     */
    public static final Block JISTAV_SPIDER_LILY = add("jistav_spider_lily",
            p -> new WildPlants.Flower(MobEffects.WITHER, 3.0F, p),
            plant().offsetType(BlockBehaviour.OffsetType.XZ));
    public static final Block GLOOM_BELL = add("gloom_bell",
            p -> new WildPlants.Flower(MobEffects.BLINDNESS, 4.0F, p),
            plant().offsetType(BlockBehaviour.OffsetType.XZ));
    public static final Block ASHEN_GRASS = add("ashen_grass", WildPlants.Bush::new,
            plant().replaceable().offsetType(BlockBehaviour.OffsetType.XYZ).ignitedByLava());
    public static final Block GRAVETHORN_SHRUB = add("gravethorn_shrub", WildPlants.Thorns::new,
            plant().offsetType(BlockBehaviour.OffsetType.XZ).ignitedByLava());

    /**
     * The ten plant blocks as an array, in the same order as their field declarations.
     */
    public static final Block[] PLANTS = {
            RIME_CRYSTAL_BLOOM, FROSTED_GRASS, FROST_HEATHER, PALE_DESERT_LILY, BLEACHED_GRASS,
            BLEACHTHORN_BUSH, JISTAV_SPIDER_LILY, GLOOM_BELL, ASHEN_GRASS, GRAVETHORN_SHRUB
    };

    /**
     * Builds a fresh properties object on each call, so the chained changes for one plant never
     * carry over to another; the id is left for add to set.
     */
    static BlockBehaviour.Properties plant() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak()
                .sound(TempestSoundTypes.steps(SoundType.GRASS)).pushReaction(PushReaction.DESTROY);
    }

    /**
     * Collects into ALL with a plain BlockItem.
     */
    static Block add(String name, Function<BlockBehaviour.Properties, Block> make,
                             BlockBehaviour.Properties props) {
        return add(ALL, name, make, props, BlockItem::new);
    }

    /**
     * Same as above but collects into the caller's list.
     */
    static Block add(List<Block> into, String name, Function<BlockBehaviour.Properties, Block> make,
                             BlockBehaviour.Properties props) {
        return add(into, name, make, props, BlockItem::new);
    }

    // registers the block and its item under the same id and collects the block into the given list
    static Block add(List<Block> into, String name, Function<BlockBehaviour.Properties, Block> make,
                             BlockBehaviour.Properties props,
                             BiFunction<Block, Item.Properties, Item> item) {
        // The id is set on the properties before the factory runs, because the block is
        // constructed from those properties.
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, PelvanorTempest.id(name));
        Block block = Registry.register(BuiltInRegistries.BLOCK, key,
                make.apply(props.setId(key)));
        ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        // The item is built around the block instance returned by the registry and uses the
        // block's description prefix for its name.
        Registry.register(BuiltInRegistries.ITEM, itemKey,
                item.apply(block, new Item.Properties().setId(itemKey).useBlockDescriptionPrefix()));
        into.add(block);
        return block;
    }

    public static List<Block> all() {
        // Returns an unmodifiable copy of ALL.
        return List.copyOf(ALL);
    }

    public static List<WoodSet> woods() {
        // Fixed order, which is the order register() registers the wood sets in.
        return List.of(IMPERIAL_PINE, BLEACHTHORN, GRAVEWOOD);
    }

    public static void register() {
        // Wood sets register before the plant fire values, feature types and tab listener.
        for (WoodSet w : woods()) {
            w.register();
        }
        FlammableBlockRegistry fire = FlammableBlockRegistry.getDefaultInstance();
        // Only the grasses, heather and thorn plants get fire values, burn 60 and spread 100; the
        // four flowers and the rime bloom are left out.
        for (Block b : new Block[]{FROSTED_GRASS, FROST_HEATHER, BLEACHED_GRASS, BLEACHTHORN_BUSH,
                ASHEN_GRASS, GRAVETHORN_SHRUB}) {
            fire.add(b, 60, 100);
        }
        // Feature type ids are imperial_pine, bleachthorn_tree and gravewood_tree, so data that
        // refers to these features must use exactly these ids.
        Registry.register(BuiltInRegistries.FEATURE_TYPE, PelvanorTempest.id("imperial_pine"),
                WildTreeFeature.IMPERIAL_PINE);
        Registry.register(BuiltInRegistries.FEATURE_TYPE, PelvanorTempest.id("bleachthorn_tree"),
                WildTreeFeature.BLEACHTHORN);
        Registry.register(BuiltInRegistries.FEATURE_TYPE, PelvanorTempest.id("gravewood_tree"),
                WildTreeFeature.GRAVEWOOD);
        ResourceKey<CreativeModeTab> tab = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                PelvanorTempest.id("pelvanor_blocks"));
        // The listener reads ALL when the tab is built, so it lists every block collected by then.
        CreativeModeTabEvents.modifyOutputEvent(tab)
                .register(out -> ALL.forEach(out::accept));
    }
}
