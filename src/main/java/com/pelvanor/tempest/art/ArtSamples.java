/*
 * Registers the Jura wood set and one plain item when the class is initialised, giving each block
 * a block item under the same id. register() then runs the registration of the other art block
 * groups, sets Jura flammability and adds the Jura blocks and the grass item to the two creative
 * tabs. Calling register() first initialises this class, so its own fields are registered before
 * any other group's. Nothing here collects blocks into a list, so tab entries are written out by
 * hand and a new Jura block needs its own accept line.
 */
package com.pelvanor.tempest.art;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.art.standins.AnimalStandIns;
import com.pelvanor.tempest.art.standins.StandInPlants;
import com.pelvanor.tempest.art.treesa.TreesA;
import com.pelvanor.tempest.art.treesa.TreesE;
import com.pelvanor.tempest.art.treesb.TreesB;
import com.pelvanor.tempest.art.treesc.PlainsMarshTrees;
import com.pelvanor.tempest.art.treesd.TreesD;
import com.pelvanor.tempest.art.treesf.TreesF;
import com.pelvanor.tempest.art.treesg.TreesG;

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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.sounds.AmbientLeavesBlockSoundPlayer;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * The Jura wood set and the hipokute grass item; {@link #register()} also runs the
 * registration of the other art block groups.
 */
public final class ArtSamples {

    private ArtSamples() {}

    /**
     * logProperties colours the map WOOD when the log stands upright on the Y axis and PODZOL when
     * it lies on its side.
     */
    public static final Block JURA_LOG         = block("jura_log",  RotatedPillarBlock::new,  Blocks.logProperties(MapColor.WOOD,    MapColor.PODZOL, TempestSoundTypes.steps(SoundType.WOOD)));
    /**
     * Both colours are PODZOL, so the bark block looks the same on maps along every axis.
     */
    public static final Block JURA_WOOD        = block("jura_wood",     RotatedPillarBlock::new,  Blocks.logProperties(MapColor.PODZOL,    MapColor.PODZOL, TempestSoundTypes.steps(SoundType.WOOD)));
    /**
     * ignitedByLava lets nearby lava set the planks alight; how fast fire then spreads comes from
     * the flammability entries in register().
     */
    public static final Block JURA_PLANKS      = block("jura_planks",   Block::new, BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).instrument(NoteBlockInstrument.BASS).strength(2.0F, 3.0F).sound(TempestSoundTypes.steps(SoundType.WOOD)).ignitedByLava());
    /**
     * Leaves with no ambient sound. randomTicks drives the leaf decay check, and DESTROY breaks
     * them rather than letting a piston move them. Spawning, suffocation, view blocking and
     * redstone conduction are all turned off.
     */
    public static final Block JURA_LEAVES      = block("jura_leaves",   p -> new LeavesBlock(AmbientLeavesBlockSoundPlayer.noAmbientSound(), p), BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).strength(0.2F).randomTicks().sound(TempestSoundTypes.steps(SoundType.GRASS)).noOcclusion().isValidSpawn((s, l, p, t) -> false).isSuffocating((s, l, p) -> false).isViewBlocking((s, l, p, pp) -> false).ignitedByLava().pushReaction(PushReaction.DESTROY).isRedstoneConductor((s, l, p) -> false));
    /**
     * The sapling gets random ticks, no collision and instant breaking; a piston destroys it
     * instead of pushing it.
     */
    public static final Block JURA_SAPLING = block("jura_sapling", JuraSaplingBlock::new, BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollision().randomTicks().instabreak().sound(TempestSoundTypes.steps(SoundType.GRASS)).pushReaction(PushReaction.DESTROY));
    /**
     * replaceable lets placing another block overwrite the moss in place, the way grass is
     * replaced.
     */
    public static final Block JURA_HANGING_MOSS = block("jura_hanging_moss", com.pelvanor.tempest.art.HangingMossBlock::new, BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak().replaceable().sound(TempestSoundTypes.steps(SoundType.MOSS_CARPET)).ignitedByLava().pushReaction(PushReaction.DESTROY));

    /* ------------ plain items ------------ */

    public static final Item HIPOKUTE_GRASS = item("hipokute_grass");


    /**
     * Always registers a block item under the same id, using the block's translated name. Unlike
     * AngelicBlocks.block, this helper has no variant that leaves out the item.
     */
    private static Block block(String name, java.util.function.Function<BlockBehaviour.Properties, Block> ctor, BlockBehaviour.Properties props) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, PelvanorTempest.id(name));
        Block block = Registry.register(BuiltInRegistries.BLOCK, key, ctor.apply(props.setId(key)));
        ResourceKey<Item> ik = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        Registry.register(BuiltInRegistries.ITEM, ik, new BlockItem(block, new Item.Properties().setId(ik).useBlockDescriptionPrefix()));
        return block;
    }

    /**
     * Registers a bare item with default properties under the given id.
     */
    private static Item item(String name) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        return Registry.register(BuiltInRegistries.ITEM, key, new Item(new Item.Properties().setId(key)));
    }

    /**
     * The group registrations run first, then Jura flammability and the tab listeners. Each call
     * also triggers static initialisation of the called class if that has not happened yet.
     */
    public static void register() {
        GoblinFurniture.register();
        HutBlocks.register();
        GroundBlocks.register();
        RegionBlocks.register();
        CaveBlocks.register();
        CaveBlocksCanaat.register();
        CaveBlocksMagicule.register();
        CaveBlocksCold.register();
        SealedCaveBlocks.register();
        CaveBlocksWild.register();
        LairBlocks.register();
        MagicOre.register();
        OtherworldBlocks.register();
        HiveBlocks.register();
        CanaatTrees.register();
        TreesD.register();
        TreesB.register();
        TreesF.register();
        TreesA.register();
        TreesE.register();
        PlainsMarshTrees.register();
        TreesG.register();
        StandInPlants.register();
        AnimalStandIns.register();
        LegacyForestFloor.register();
        // Flammability of the Jura wood set: (burn chance, spread chance).
        FlammableBlockRegistry fire = FlammableBlockRegistry.getDefaultInstance();
        fire.add(JURA_LOG, 5, 5);
        fire.add(JURA_WOOD,    5, 5);
        // Example: the moss, at burn 60 and spread 100, catches fire and passes it on far faster
        // than the logs at 5 and 5. The planks burn slowly at 5 but spread fire at 20.
        fire.add(JURA_HANGING_MOSS, 60, 100);
        fire.add(JURA_PLANKS,  5, 20);
        fire.add(JURA_LEAVES,  30, 60);
        ResourceKey<CreativeModeTab> blocks = ResourceKey.create(Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_blocks"));
        // Each accept appends an entry, so the order of these lines is the tab order of the Jura
        // set.
        CreativeModeTabEvents.modifyOutputEvent(blocks).register(out -> {
            out.accept(JURA_LOG);
            out.accept(JURA_WOOD);
            out.accept(JURA_PLANKS);
            out.accept(JURA_LEAVES);
            out.accept(JURA_SAPLING);
            out.accept(JURA_HANGING_MOSS);

        });

        // Only the grass item goes to the items tab; the Jura blocks are listed only in the blocks
        // tab.
        ResourceKey<CreativeModeTab> items = ResourceKey.create(Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_items"));
        CreativeModeTabEvents.modifyOutputEvent(items).register(out -> {
            out.accept(HIPOKUTE_GRASS);
        });
    }
}
