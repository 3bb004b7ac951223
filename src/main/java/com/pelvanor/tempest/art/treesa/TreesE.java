/*
 * Builds three wood sets and nine ground plants as static fields, handing TreesE.ALL as the target
 * list to every WoodSet and TreesA.add call. Static fields initialize in textual order, so ALL is
 * filled while the class loads, before register() can run. register() then sets up stripping and
 * fire for each wood and fire for six plants. It also registers three tree feature codecs and a
 * listener that copies ALL into a creative tab.
 */
package com.pelvanor.tempest.art.treesa;

import com.pelvanor.tempest.PelvanorTempest;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.registry.FlammableBlockRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.sounds.AmbientLeavesBlockSoundPlayer;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/**
 * Field elm, linden and lowland ash woods plus their ground plants. Every block
 * created here is collected in {@link #ALL} and added to the
 * {@code pelvanor_blocks} creative tab.
 */
public final class TreesE {
    /**
     * Holds only static members, so no instances are made.
     */
    private TreesE() {
    }

    /**
     * Must stay above the WoodSet and plant fields, because a field declared later would still be
     * null when their initializers pass TreesE.ALL.
     */
    static final List<Block> ALL = new ArrayList<>();
    /**
     * Each set passes its own Kind to WildSaplingBlock, so a sapling grows only its own tree; the
     * three leaves factories are identical and differ only in map colour.
     */
    public static final WoodSet
            FIELD_ELM = new WoodSet(TreesE.ALL, "field_elm",
            MapColor.TERRACOTTA_BROWN, MapColor.TERRACOTTA_LIGHT_GRAY,
            p -> new LeavesBlock(AmbientLeavesBlockSoundPlayer.noAmbientSound(), p), MapColor.PLANT,
            p -> new WildSaplingBlock(WildTree.Kind.FIELD_ELM, p)),
            LINDEN = new WoodSet(TreesE.ALL, "linden", MapColor.TERRACOTTA_LIGHT_GRAY, MapColor.SAND,
                    p -> new LeavesBlock(AmbientLeavesBlockSoundPlayer.noAmbientSound(), p), MapColor.COLOR_LIGHT_GREEN,
                    p -> new WildSaplingBlock(WildTree.Kind.LINDEN, p)),
            LOWLAND_ASH = new WoodSet(TreesE.ALL, "lowland_ash", MapColor.STONE, MapColor.WOOL,
                    p -> new LeavesBlock(AmbientLeavesBlockSoundPlayer.noAmbientSound(), p), MapColor.PLANT,
                    p -> new WildSaplingBlock(WildTree.Kind.LOWLAND_ASH, p));

    // Flowers and bushes.
    public static final Block
            FIELD_MARIGOLD = TreesA.add(TreesE.ALL, "field_marigold", p -> new WildPlants.Flower(MobEffects.SATURATION, 0.35f, p),
            TreesA.plant().offsetType(BlockBehaviour.OffsetType.XZ)),
            HEDGEROW_GRASS = TreesA.add(TreesE.ALL, "hedgerow_grass", WildPlants.Bush::new, TreesA.plant().replaceable()
                    .offsetType(BlockBehaviour.OffsetType.XYZ).ignitedByLava()),
            HAWTHORN_HEDGE = TreesA.add(TreesE.ALL, "hawthorn_hedge", WildPlants.Bush::new, TreesA.plant()
                    .offsetType(BlockBehaviour.OffsetType.XZ).ignitedByLava()),
            PARKLAND_PRIMROSE = TreesA.add(TreesE.ALL, "parkland_primrose",
                    p -> new WildPlants.Flower(MobEffects.REGENERATION, 4f, p),
                    TreesA.plant().offsetType(BlockBehaviour.OffsetType.XZ)),
            CLOVER_TUFT = TreesA.add(TreesE.ALL, "clover_tuft", WildPlants.Bush::new, TreesA.plant().replaceable()
                    .offsetType(BlockBehaviour.OffsetType.XYZ).ignitedByLava()),
            BOXWOOD_SHRUB = TreesA.add(TreesE.ALL, "boxwood_shrub", WildPlants.Bush::new, TreesA.plant()
                    .offsetType(BlockBehaviour.OffsetType.XZ).ignitedByLava()),
            LOWLAND_MALLOW = TreesA.add(TreesE.ALL, "lowland_mallow", p -> new WildPlants.Flower(MobEffects.HASTE, 4f, p),
                    TreesA.plant().offsetType(BlockBehaviour.OffsetType.XZ)),
            SEDGE_TUFT = TreesA.add(TreesE.ALL, "sedge_tuft", WildPlants.Bush::new, TreesA.plant().replaceable()
                    .offsetType(BlockBehaviour.OffsetType.XYZ).ignitedByLava()),
            ELDERBERRY_BUSH = TreesA.add(TreesE.ALL, "elderberry_bush", WildPlants.Bush::new, TreesA.plant()
                    .offsetType(BlockBehaviour.OffsetType.XZ).ignitedByLava());

    /**
     * Holds the nine plants in declaration order; unlike ALL, it has none of the wood-set blocks.
     */
    public static final Block[] PLANTS = {FIELD_MARIGOLD, HEDGEROW_GRASS, HAWTHORN_HEDGE, PARKLAND_PRIMROSE,
            CLOVER_TUFT, BOXWOOD_SHRUB, LOWLAND_MALLOW, SEDGE_TUFT, ELDERBERRY_BUSH};

    public static List<Block> all() {
        // Returns an unmodifiable snapshot, so blocks added to ALL later never show up in a list
        // already handed out.
        return List.copyOf(ALL);
    }

    public static List<WoodSet> woods() {
        // Builds a new immutable list on each call, always in the order elm, linden, ash.
        return List.of(FIELD_ELM, LINDEN, LOWLAND_ASH);
    }

    public static void register() {
        for (WoodSet w : woods()) w.register();

        // Grasses, hedges and shrubs burn.
        FlammableBlockRegistry fire = FlammableBlockRegistry.getDefaultInstance();
        // The three flowers are not in this array and get no flammability here.
        for (Block b : new Block[]{HEDGEROW_GRASS, HAWTHORN_HEDGE, CLOVER_TUFT, BOXWOOD_SHRUB, SEDGE_TUFT, ELDERBERRY_BUSH}) {
            // Fabric's add takes burn odds, then spread odds: 60 and 100 here, against 5 and 5 for
            // logs in WoodSet.register, so these catch and spread fire far faster.
            fire.add(b, 60, 100);
        }

        // Registers three kinds' codecs as feature types under ids matching the wood names; the
        // other three codecs in WildTreeFeature are not registered here.
        Registry.register(BuiltInRegistries.FEATURE_TYPE, PelvanorTempest.id("field_elm"), WildTreeFeature.FIELD_ELM);
        Registry.register(BuiltInRegistries.FEATURE_TYPE, PelvanorTempest.id("linden"), WildTreeFeature.LINDEN);
        Registry.register(BuiltInRegistries.FEATURE_TYPE, PelvanorTempest.id("lowland_ash"), WildTreeFeature.LOWLAND_ASH);

        ResourceKey<CreativeModeTab> tab = ResourceKey.create(Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_blocks"));
        // The listener reads ALL each time the tab's contents are built, so it sees every block
        // added by then, in insertion order.
        CreativeModeTabEvents.modifyOutputEvent(tab).register(out -> TreesE.ALL.forEach(out::accept));
    }
}
