/*
 * Builds and registers the gate and phantom stone blocks as static fields, each with a matching
 * block item. The field initializers run top to bottom when the class is first initialized. Every
 * block goes through add, which registers the block and its item under one name and appends the
 * block to ALL. register then lists ALL in a creative tab. The coffer's block entity type is
 * registered after the coffer block because the type is built from that block, and the coffer's
 * Entity reads that type when it is constructed.
 */
package com.pelvanor.tempest.art;

import com.pelvanor.tempest.PelvanorTempest;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public final class OtherworldBuildBlocks {

    /**
     * Holds only static members, so no instance is ever created.
     */
    private OtherworldBuildBlocks() {
    }

    /**
     * Holds every block made by add, in field declaration order. It must be declared above the
     * block fields so that it already exists when their initializers call add.
     */
    public static final List<Block> ALL = new ArrayList<>();

    /**
     * Shared properties for the underworld gate pieces: very hard, glowing
     * and non-occluding.
     */
    private static BlockBehaviour.Properties gateStone() {
        // Hardness 8 and blast resistance 1200 make these pieces slow to mine and very hard to
        // blow up. Each call starts a fresh builder, so the shard can override strength and light
        // without changing the arch or rib.
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.TERRACOTTA_WHITE)
                .instrument(NoteBlockInstrument.BASEDRUM)
                .requiresCorrectToolForDrops()
                .strength(8F, 1200.0F)
                .sound(TempestSoundTypes.steps(SoundType.CALCITE))
                .noOcclusion()
                .lightLevel(s -> 6);
    }

    /** Shared properties for phantom stone masonry. */
    private static BlockBehaviour.Properties phantomStone() {
        // Sets hardness 2.5 and resistance 9. Callers chain more setters onto the fresh builder:
        // the rubble lowers strength to 1.5, and the coffer raises it to 3.
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_GRAY)
                .instrument(NoteBlockInstrument.BASEDRUM)
                .requiresCorrectToolForDrops()
                .strength(2.5F, 9.0F)
                .sound(TempestSoundTypes.steps(SoundType.DEEPSLATE_BRICKS));
    }

    /** Arch piece of the underworld gate. */
    public static final Block UNDERWORLD_GATE_ARCH =
            add("underworld_gate_arch", GateRibBlock::arch, gateStone());

    /** Rib piece of the underworld gate. */
    public static final Block UNDERWORLD_GATE_RIB =
            add("underworld_gate_rib", GateRibBlock::rib, gateStone());

    /** Small glowing gate shard without collision. */
    public static final Block UNDERWORLD_GATE_SHARD =
            add("underworld_gate_shard",
                    props -> new FurnitureBlock(props, Block.box(4, 1, 5, 12, 14, 11)),
                    gateStone().strength(3F, 1200.0F).noCollision().lightLevel(s -> 7)
                            .pushReaction(PushReaction.DESTROY));

    /** Phantom stone tiles. */
    public static final Block PHANTOM_STONE_TILES =
            add("phantom_stone_tiles", Block::new, phantomStone());

    /** Dimly glowing veined phantom stone bricks. */
    public static final Block VEINED_PHANTOM_STONE_BRICKS =
            add("veined_phantom_stone_bricks", Block::new,
                    phantomStone().sound(TempestSoundTypes.steps(SoundType.DEEPSLATE_BRICKS))
                            .lightLevel(s -> 4));

    /** Phantom stone brick wall. */
    public static final Block PHANTOM_STONE_BRICK_WALL =
            add("phantom_stone_brick_wall", WallBlock::new, phantomStone().forceSolidOn());

    /** Low pile of fallen masonry. */
    public static final Block PHANTOM_RUBBLE =
            add("phantom_rubble",
                    props -> new FurnitureBlock(props, Block.box(0, 0, 0, 16, 5, 16)),
                    phantomStone().strength(1.5F, 6.0F).noOcclusion()
                            .pushReaction(PushReaction.DESTROY));

    /** Sealed phantom strongbox; cannot be pushed by pistons. */
    public static final Block PHANTOM_COFFER =
            add("phantom_coffer",
                    props -> new PhantomCofferBlock(props, Block.box(1, 0, 2, 15, 13, 14)),
                    phantomStone().strength(3.0F, 9.0F).noOcclusion()
                            .pushReaction(PushReaction.BLOCK));

    /** Block entity type backing the phantom coffer. */
    public static final BlockEntityType<PhantomCofferBlock.Entity> COFFER_ENTITY =
            Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                    PelvanorTempest.id("phantom_coffer"),
                    new BlockEntityType<>(PhantomCofferBlock.Entity::new, Set.of(PHANTOM_COFFER)));

    /**
     * Builds the block with factory, registers it and a block item under the same name in the mod
     * namespace, records it in ALL and returns it for the caller's field. Reusing a name would
     * collide with a registry key that is already taken.
     */
    private static Block add(String name, Function<BlockBehaviour.Properties, Block> factory,
                             BlockBehaviour.Properties props) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, PelvanorTempest.id(name));
        // The key is set on the properties before the factory runs, so the block is constructed
        // with its registry id already attached.
        Block block = Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(props.setId(key)));
        // The item shares the block's name. useBlockDescriptionPrefix makes the item take the
        // block's translation key for its display name.
        ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        Registry.register(BuiltInRegistries.ITEM, itemKey,
                new BlockItem(block, new Item.Properties().setId(itemKey).useBlockDescriptionPrefix()));
        // The block is appended only after both registrations return, so ALL lists exactly the
        // registered blocks, in the order the fields run.
        ALL.add(block);
        return block;
    }

    /**
     * Calling this static method first initializes the class, which runs every add above. It then
     * hooks the tab so that each time the tab's contents are built, every block in ALL is added as
     * its item in declaration order.
     */
    public static void register() {
        // The tab is found by key, and RegionBlocks uses the same key to append its own blocks to
        // this tab.
        ResourceKey<CreativeModeTab> blocksTab = ResourceKey.create(Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_blocks"));
        CreativeModeTabEvents.modifyOutputEvent(blocksTab)
                .register(entries -> ALL.forEach(entries::accept));
    }
}
