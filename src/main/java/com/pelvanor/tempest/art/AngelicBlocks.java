/*
 * Builds the angels' ruined-city palette during class initialisation. Each public block field
 * calls add, which registers the block through block, registers a matching item and appends the
 * block to ALL. register() later hands ALL to the blocks creative tab in declaration order. Most
 * blocks start from the shared stone() properties and override single settings. Field order
 * matters: ALL, the shapes and SERAPHIC_STONE must be initialised before the fields that use them,
 * because add applies the constructor immediately.
 */
package com.pelvanor.tempest.art;

import com.pelvanor.tempest.PelvanorTempest;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The angels' ruined-city block palette.
 *
 * <p>Every block registered through {@link #add} also gets a block item and is listed in
 * {@link #ALL} for the blocks creative tab. {@link #PALACE_SEAL_VEIL} is registered without
 * an item: an unbreakable, loot-less, immovable, see-through panel.
 */
public final class AngelicBlocks {

    private AngelicBlocks() {}

    /**
     * Filled by add during static initialisation in declaration order, which also becomes the tab
     * order. It must be declared above the first add call, or add would run against a null list.
     */
    public static final List<Block> ALL = new ArrayList<>();

    /** Shared calcite-sounding stone properties. */
    private static BlockBehaviour.Properties stone() {
        // Returns a new builder on every call, so chained overrides such as
        // mapColor(MapColor.GOLD) or lightLevel affect only the block they are written for. The
        // strength call gives hardness 2 and blast resistance 9.
        return BlockBehaviour.Properties.of()
            .mapColor(MapColor.TERRACOTTA_WHITE)
            .instrument(NoteBlockInstrument.BASEDRUM)
            .requiresCorrectToolForDrops()
            .strength(2.0F, 9.0F)
            .sound(TempestSoundTypes.steps(SoundType.CALCITE));
    }

    /**
     * The key is set on the properties before ctor.apply, so the block is constructed already
     * carrying its id. No item is registered here, which is why PALACE_SEAL_VEIL calls this
     * directly instead of add.
     */
    private static Block block(String name, java.util.function.Function<BlockBehaviour.Properties, Block> ctor,
                               BlockBehaviour.Properties props) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, PelvanorTempest.id(name));
        return Registry.register(BuiltInRegistries.BLOCK, key, ctor.apply(props.setId(key)));
    }

    /**
     * The block and its item share one id, and the item takes the block's translated name through
     * useBlockDescriptionPrefix.
     */
    private static Block add(String name, java.util.function.Function<BlockBehaviour.Properties, Block> ctor,
                             BlockBehaviour.Properties props) {
        Block b = block(name, ctor, props);
        ResourceKey<Item> ik = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        Registry.register(BuiltInRegistries.ITEM, ik,
            new BlockItem(b, new Item.Properties().setId(ik).useBlockDescriptionPrefix()));
        ALL.add(b);
        return b;
    }

    /* ------------ the ruined-city palette ------------ */

    public static final Block SERAPHIC_STONE = add("seraphic_stone", Block::new, stone());
    /**
     * The stairs copy SERAPHIC_STONE's default state, so SERAPHIC_STONE must be initialised above
     * this field.
     */
    public static final Block SERAPHIC_STONE_STAIRS = add("seraphic_stone_stairs",
        p -> new StairBlock(SERAPHIC_STONE.defaultBlockState(), p), stone());
    public static final Block SERAPHIC_STONE_SLAB = add("seraphic_stone_slab", SlabBlock::new, stone());
    /**
     * RotatedPillarBlock lets the pillar be placed along any of the three axes.
     */
    public static final Block SERAPHIC_STONE_PILLAR = add("seraphic_stone_pillar", RotatedPillarBlock::new, stone());
    /**
     * Every state gives off light level 7 and shows as gold on maps; all other stone() settings
     * are kept.
     */
    public static final Block HALO_GILT_STONE = add("halo_gilt_stone", Block::new,
        stone().mapColor(MapColor.GOLD).lightLevel(s -> 7));

    /* ---- relief panels ---- */

    /** Full-cube shape shared by the relief panels. */
    private static final VoxelShape WALL_SHAPE = Block.box(0, 0, 0, 16, 16, 16);
    /**
     * The lambda runs inside add straight away, so WALL_SHAPE must be initialised above this
     * field. Both relief panels share the same shape instance.
     */
    public static final Block SERAPH_WING_RELIEF = add("seraph_wing_relief",
        p -> new FurnitureBlock(p, WALL_SHAPE), stone());
    /**
     * Light level 3 makes this panel dimmer than HALO_GILT_STONE at 7.
     */
    public static final Block HALO_RELIEF = add("halo_relief",
        p -> new FurnitureBlock(p, WALL_SHAPE), stone().lightLevel(s -> 3));

    /* ---- seraph statue parts ---- */

    private static final VoxelShape STATUE_BASE_SHAPE = Block.box(1, 0, 1, 15, 16, 15);
    /**
     * Box coordinates are in sixteenths of a block: the torso is 12 wide (2 to 14), 10 deep (3 to
     * 13) and full height.
     */
    private static final VoxelShape STATUE_TORSO_SHAPE = Block.box(2, 0, 3, 14, 16, 13);
    /**
     * The fragment is only 6 of 16 high and spans 14 by 13, a low piece rather than a full column.
     */
    private static final VoxelShape STATUE_FRAGMENT_SHAPE = Block.box(1, 0, 2, 15, 6, 15);

    /**
     * noOcclusion stops these partial shapes from hiding the faces of neighbouring blocks.
     */
    public static final Block SERAPH_STATUE_BASE = add("seraph_statue_base",
        p -> new FurnitureBlock(p, STATUE_BASE_SHAPE),
        stone().noOcclusion());
    public static final Block SERAPH_STATUE_TORSO = add("seraph_statue_torso",
        p -> new FurnitureBlock(p, STATUE_TORSO_SHAPE),
        stone().noOcclusion());
    /**
     * DESTROY makes a piston break the fragment into drops instead of pushing it.
     */
    public static final Block SERAPH_STATUE_FRAGMENT = add("seraph_statue_fragment",
        p -> new FurnitureBlock(p, STATUE_FRAGMENT_SHAPE),
        stone().noOcclusion().pushReaction(PushReaction.DESTROY));

    /* ---- palace seal veil: unbreakable, no loot, cannot be pushed ---- */

    public static final Block PALACE_SEAL_VEIL = block("palace_seal_veil", TransparentBlock::new,
        BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_PURPLE)
            .strength(-1.0F, 3_600_000.0F)
            .noLootTable()
            .noOcclusion()
            .sound(TempestSoundTypes.steps(SoundType.AMETHYST))
            .lightLevel(s -> 4)
            .pushReaction(PushReaction.BLOCK)
            .isValidSpawn((s, l, p, t) -> false)
            .isRedstoneConductor((s, l, p) -> false)
            .isSuffocating((s, l, p) -> false)
            .isViewBlocking((s, l, p, pp) -> false));
    /** PALACE_SEAL_VEIL is registered without a block item and is not in {@link #ALL}. */

    /* ------------ creative tab ------------ */

    public static void register() {
        // The listener reads ALL only when the tab's contents are built, so every block that add
        // appended during static initialisation is included. accept takes each block and adds it
        // through its item.
        ResourceKey<CreativeModeTab> ik = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
            PelvanorTempest.id("pelvanor_blocks"));
        CreativeModeTabEvents.modifyOutputEvent(ik).register(out ->
            ALL.forEach(out::accept));
    }
}
