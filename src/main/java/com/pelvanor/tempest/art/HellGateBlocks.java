package com.pelvanor.tempest.art;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.world.realm.daemon.HellGateAltarBlock;

import java.util.ArrayList;
import java.util.List;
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
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;

/**
 * The Hell Gate's blocks + the creative-tab listing.
 *
 * <p>Blocks registered through {@link #add} get a {@code BlockItem} and a
 * creative-tab row; the frame piece and the altar are registered as blocks
 * only and are unbreakable.
 */
public final class HellGateBlocks {

    /** Blocks that get a {@code BlockItem} + a creative-tab row. */
    public static final List<Block> ALL = new ArrayList<>();

    /* ======================= stone set ================ */

    /** The base stone — the stairs take their state from this. */
    public static final Block HELL_GATE_STONE =
            add("hell_gate_stone", Block::new, stone());
    /**
     * The lambda reads HELL_GATE_STONE while this field initialises, and static fields initialise
     * in textual order, so the stone must stay declared above its stairs.
     */
    public static final Block HELL_GATE_STONE_STAIRS =
            add("hell_gate_stone_stairs",
                    p -> new StairBlock(HELL_GATE_STONE.defaultBlockState(), p), stone());
    public static final Block HELL_GATE_STONE_SLAB =
            add("hell_gate_stone_slab", SlabBlock::new, stone());
    /** A faintly lit band of gate stone. */
    public static final Block HELL_GATE_BAND =
            add("hell_gate_band", Block::new, stone().lightLevel(s -> 3));

    /* ======================= composed pieces ================= */

    /** Composed masonry — each state is one 4³-voxel piece in one facing. */
    public static final Block HELL_GATE_MASONRY =
            add("hell_gate_masonry", HellGatePieceBlock::masonry,
                    stone().noOcclusion()
                            .isViewBlocking((s, l, p, b) -> false)
                            .isSuffocating((s, l, p) -> false));
    /** The gate's chain links. */
    public static final Block HELL_GATE_CHAIN =
            add("hell_gate_chain",
                    ChainBlock::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_BLACK)
                            .requiresCorrectToolForDrops()
                            .strength(5.0F, 6.0F)
                            .sound(TempestSoundTypes.steps(SoundType.CHAIN))
                            .noOcclusion());
    /** A small glowing shard; pops off when pushed. */
    public static final Block HELL_GATE_SHARD =
            add("hell_gate_shard",
                    p -> new FurnitureBlock(p,
                            Block.box(4, 1, 5, 12, 14, 11)),
                    stone().strength(2.0F, 6.0F).noCollision()
                            .noOcclusion()
                            .lightLevel(s -> 6)
                            .pushReaction(PushReaction.DESTROY));
    /**
     * Registered with addBlock, so it gets no item, stays out of ALL and never shows in the
     * creative tab.
     */
    public static final Block HELL_GATE_FRAME_PIECE =
            addBlock("hell_gate_frame_piece",
                    HellGateFramePieceBlock::frame,
                    fixed().noOcclusion()
                            .isViewBlocking((s, l, p, b) -> false)
                            .isSuffocating((s, l, p) -> false));
    /** The altar — gives off light. */
    public static final Block HELL_GATE_ALTAR =
            addBlock("hell_gate_altar", HellGateAltarBlock::new,
                    fixed().noOcclusion().lightLevel(s -> 7));

    /**
     * Holder of static registrations only; never instantiated.
     */
    private HellGateBlocks() {}

    /**
     * Returns a fresh Properties on each call, so a caller can chain extra settings without
     * changing the other blocks. Hardness is 2.5 and blast resistance 9.0, and the right tool is
     * needed for drops.
     */
    private static BlockBehaviour.Properties stone() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_GRAY)
                .instrument(NoteBlockInstrument.BASEDRUM)
                .requiresCorrectToolForDrops()
                .strength(2.5F, 9.0F)
                .sound(TempestSoundTypes.steps(SoundType.DEEPSLATE_BRICKS));
    }

    /**
     * Shared by the frame piece and the altar: they drop nothing, pistons cannot move them and no
     * mob spawns on them.
     */
    private static BlockBehaviour.Properties fixed() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_GRAY)
                .instrument(NoteBlockInstrument.BASEDRUM)
                .strength(-1.0F, 3_600_000.0F) // unbreakable (bedrock ref)
                .noLootTable()
                .sound(TempestSoundTypes.steps(SoundType.DEEPSLATE_BRICKS))
                .pushReaction(PushReaction.BLOCK)
                .isValidSpawn((s, l, p, t) -> false);
    }

    /** Register the block only, without an item. */
    private static Block addBlock(String path,
                                  Function<BlockBehaviour.Properties, Block> factory,
                                  BlockBehaviour.Properties props) {
        // The block reads its id from its properties while it is built, so setId must run before
        // the factory is applied.
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, PelvanorTempest.id(path));
        return Registry.register(BuiltInRegistries.BLOCK, key,
                factory.apply(props.setId(key)));
    }

    /** Register a block + its BlockItem + creative-tab row. */
    private static Block add(String path,
                             Function<BlockBehaviour.Properties, Block> factory,
                             BlockBehaviour.Properties props) {
        // The item shares the block's path, and useBlockDescriptionPrefix names it with the
        // block's translation key.
        Block block = addBlock(path, factory, props);
        ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(path));
        Registry.register(BuiltInRegistries.ITEM, itemKey,
                new BlockItem(block, new Item.Properties()
                        .setId(itemKey)
                        .useBlockDescriptionPrefix()));
        // Creative-tab order follows this list, which is field declaration order.
        ALL.add(block);
        return block;
    }

    /** Hook the blocks into the Pelvanor creative tab. */
    public static void register() {
        // The key must match the Pelvanor tab's id for these entries to appear in it.
        ResourceKey<CreativeModeTab> tab = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                PelvanorTempest.id("pelvanor_blocks"));
        // Calling this static method initialises the class first, so every field is registered and
        // ALL is full before the listener is added.
        CreativeModeTabEvents.modifyOutputEvent(tab).register(out -> ALL.forEach(out::accept));
    }
}
