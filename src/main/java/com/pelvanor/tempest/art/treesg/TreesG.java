/*
 * Creates three sets of tree wood blocks and the undergrowth plants for the orbic, desert and
 * ridge soils, each with a block item of the same id, while TreesG's static fields are
 * initialized. Every block goes through add, which registers the block and its item and appends
 * the block to ALL, so ALL follows the order of the field declarations. The three ground
 * predicates decide where each sapling and plant may stand. The TreePlan.Blocks tables give the
 * tree builders each wood's log, wood, leaves, sapling and optional hanging block. register() then
 * adds stripping pairs, fire values and the creative tab listener, which reads the already filled
 * ALL.
 */
package com.pelvanor.tempest.art.treesg;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.art.HangingMossBlock;
import com.pelvanor.tempest.art.RegionBlocks;
import com.pelvanor.tempest.art.TempestSoundTypes;
import com.pelvanor.tempest.art.treesc.PlainsMarshPlants;
import com.pelvanor.tempest.art.treesc.PlainsMarshTrees;
import com.pelvanor.tempest.art.treesc.TreePlan;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.item.v1.BlockTransformerHelper;
import net.fabricmc.fabric.api.registry.FlammableBlockRegistry;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffect;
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
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.PressurePlateBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.sounds.AmbientLeavesBlockSoundPlayer;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.block.state.properties.WoodType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public final class TreesG {

    /**
     * Declared before every field that calls add, because Java runs static initializers in textual
     * order and add would otherwise find this list still null.
     */
    private static final List<Block> ALL = new ArrayList<>();

    // ===== Ground predicates (pure state) =====

    /** Soil for the dustbole and its undergrowth. */
    public static boolean orbicGround(BlockState s) {
        // Accepts whatever plainsGround accepts, plus orbic clay, any sand and any terracotta. The
        // dustbole sapling and its flowers, grass and bush all share this test.
        return PlainsMarshPlants.plainsGround(s)
            || s.is(RegionBlocks.ORBIC_CLAY) || s.is(BlockTags.SAND) || s.is(BlockTags.TERRACOTTA);
    }

    /** Soil for the palm and the desert plants. */
    public static boolean desertGround(BlockState s) {
        // Plains ground plus any block in the sand tag; shared by the palm sapling and the desert
        // flowers, grasses and brush.
        return PlainsMarshPlants.plainsGround(s) || s.is(BlockTags.SAND);
    }

    /** Soil for the pine and the ridge plants. */
    public static boolean ridgeGround(BlockState s) {
        // Plains ground plus overworld base stone, gravel, cobblestone and canaat rock.
        return PlainsMarshPlants.plainsGround(s) || s.is(BlockTags.BASE_STONE_OVERWORLD)
            || s.is(Blocks.GRAVEL) || s.is(Blocks.COBBLESTONE) || s.is(RegionBlocks.CANAAT_ROCK);
    }

    // ===== wood stock =====

    private static BlockBehaviour.Properties planks(MapColor c) {
        // Each call builds a fresh Properties, so a caller such as the door can chain
        // strength(3.0F) or noOcclusion() without touching the other blocks' settings.
        return BlockBehaviour.Properties.of().mapColor(c).instrument(NoteBlockInstrument.BASS)
            .strength(2.0F, 3.0F).sound(TempestSoundTypes.steps(SoundType.WOOD)).ignitedByLava();
    }

    private static BlockBehaviour.Properties plant(MapColor c) {
        // No collision, instant break and destroyed when pushed. Saplings, flowers, grasses,
        // bushes, the palm skirt and papyrus all start from this.
        return BlockBehaviour.Properties.of().mapColor(c).noCollision().instabreak()
            .sound(TempestSoundTypes.steps(SoundType.GRASS)).pushReaction(PushReaction.DESTROY);
    }

    /**
     * Builds one wood's fifteen blocks and passes them to WoodSet in creation order. For n =
     * "dustbole" the ids run dustbole_log, dustbole_wood, stripped_dustbole_log and so on up to
     * dustbole_sapling. The log shows inner on its ends and bark on its sides, the wood is bark
     * all round, and both stripped blocks are inner all round.
     */
    private static PlainsMarshTrees.WoodSet wood(String n, MapColor bark, MapColor inner, MapColor leaf,
                                                  Function<BlockBehaviour.Properties, Block> sapling) {
        Block log = add(n + "_log", RotatedPillarBlock::new,
            Blocks.logProperties(inner, bark, TempestSoundTypes.steps(SoundType.WOOD)));
        Block wood = add(n + "_wood", RotatedPillarBlock::new,
            Blocks.logProperties(bark, bark, TempestSoundTypes.steps(SoundType.WOOD)));
        Block sLog = add("stripped_" + n + "_log", RotatedPillarBlock::new,
            Blocks.logProperties(inner, inner, TempestSoundTypes.steps(SoundType.WOOD)));
        Block sWood = add("stripped_" + n + "_wood", RotatedPillarBlock::new,
            Blocks.logProperties(inner, inner, TempestSoundTypes.steps(SoundType.WOOD)));
        Block pl = add(n + "_planks", Block::new, planks(inner));
        // The stairs copy the planks' default state, so the planks must already exist when this
        // line runs.
        Block stairs = add(n + "_stairs", p -> new StairBlock(pl.defaultBlockState(), p), planks(inner));
        Block slab = add(n + "_slab", SlabBlock::new, planks(inner));
        Block fence = add(n + "_fence", FenceBlock::new, planks(inner));
        // The gate, door, trapdoor, button and plate reuse spruce's wood type and block set type
        // instead of defining their own.
        Block gate = add(n + "_fence_gate", p -> new FenceGateBlock(WoodType.SPRUCE, p), planks(inner).forceSolidOn());
        // This is the only block in the class given a DoubleHighBlockItem instead of the default
        // BlockItem, so placing it fills two blocks.
        Block door = add(n + "_door", p -> new DoorBlock(BlockSetType.SPRUCE, p),
            planks(inner).strength(3.0F).noOcclusion().pushReaction(PushReaction.DESTROY), DoubleHighBlockItem::new);
        Block trapdoor = add(n + "_trapdoor", p -> new TrapDoorBlock(BlockSetType.SPRUCE, p),
            planks(inner).strength(3.0F).noOcclusion().isValidSpawn((s, l, p, e) -> false));
        // The 30 is how many ticks the button stays pressed.
        Block button = add(n + "_button", p -> new ButtonBlock(BlockSetType.SPRUCE, 30, p),
            BlockBehaviour.Properties.of().noCollision().strength(0.5F).pushReaction(PushReaction.DESTROY));
        Block plate = add(n + "_pressure_plate", p -> new PressurePlateBlock(BlockSetType.SPRUCE, p),
            planks(inner).forceSolidOn().noCollision().strength(0.5F).pushReaction(PushReaction.DESTROY));
        // Random ticks let the leaves update over time. The false predicates stop mobs spawning on
        // them, keep them from suffocating or blocking view, and keep them from conducting
        // redstone.
        Block leaves = add(n + "_leaves", p -> new LeavesBlock(AmbientLeavesBlockSoundPlayer.noAmbientSound(), p),
            BlockBehaviour.Properties.of().mapColor(leaf).strength(0.2F).randomTicks()
                .sound(TempestSoundTypes.steps(SoundType.GRASS)).noOcclusion().isValidSpawn((s, l, p, e) -> false)
                .isSuffocating((s, l, p) -> false).isViewBlocking((s, l, p, box) -> false)
                .ignitedByLava().pushReaction(PushReaction.DESTROY).isRedstoneConductor((s, l, p) -> false));
        // The sapling's class comes from the caller; randomTicks is added so it gets the random
        // ticks it needs to grow.
        Block sap = add(n + "_sapling", sapling, plant(MapColor.PLANT).randomTicks());
        return new PlainsMarshTrees.WoodSet(log, wood, sLog, sWood, pl, stairs, slab,
            fence, gate, door, trapdoor, button, plate, leaves, sap);
    }

    /**
     * The effect and the float s are handed unchanged to PlainsMarshPlants.Flower, together with
     * the soil predicate. The XZ offset shifts each flower sideways within its block.
     */
    private static Block flower(String n, Holder<MobEffect> stew, float s,
                                Predicate<BlockState> ground, MapColor c) {
        return add(n, p -> new PlainsMarshPlants.Flower(stew, s, ground, p),
            plant(c).offsetType(BlockBehaviour.OffsetType.XZ));
    }

    /**
     * Grass is replaceable, so placing a block into its space overwrites it, and it is offset on
     * all three axes. A bush is neither replaceable nor offset vertically.
     */
    private static Block grass(String n, Predicate<BlockState> ground, MapColor c) {
        return add(n, p -> new PlainsMarshPlants.Bush(ground, p),
            plant(c).replaceable().offsetType(BlockBehaviour.OffsetType.XYZ).ignitedByLava());
    }

    private static Block bush(String n, Predicate<BlockState> ground, MapColor c) {
        return add(n, p -> new PlainsMarshPlants.Bush(ground, p),
            plant(c).offsetType(BlockBehaviour.OffsetType.XZ).ignitedByLava());
    }

    private static Block add(String name, Function<BlockBehaviour.Properties, Block> make,
                             BlockBehaviour.Properties props) {
        return add(name, make, props, BlockItem::new);
    }

    private static Block add(String name, Function<BlockBehaviour.Properties, Block> make,
                             BlockBehaviour.Properties props,
                             BiFunction<Block, Item.Properties, Item> item) {
        // The block and its item share this id, built by PelvanorTempest.id.
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, PelvanorTempest.id(name));
        // setId is applied to props before make runs, so the block receives its key while it is
        // being constructed.
        Block block = Registry.register(BuiltInRegistries.BLOCK, key, make.apply(props.setId(key)));
        ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        Registry.register(BuiltInRegistries.ITEM, itemKey,
            item.apply(block, new Item.Properties().setId(itemKey).useBlockDescriptionPrefix()));
        // ALL only grows here, after both registrations have succeeded.
        ALL.add(block);
        return block;
    }

    // ===== the three woods =====

    public static final PlainsMarshTrees.WoodSet DUSTBOLE = wood("dustbole",
        MapColor.TERRACOTTA_LIGHT_GRAY, MapColor.SAND, MapColor.TERRACOTTA_GREEN,
        p -> new PlainsMarshPlants.Sapling(Dustbole::grow, TreesG::orbicGround, p));

    /**
     * Plants are registered right after their wood, so ALL, and with it the creative tab, lists
     * each wood followed by its own undergrowth.
     */
    public static final Block RIFT_THISTLE = flower("rift_thistle", MobEffects.WEAKNESS, 6.0f,
        TreesG::orbicGround, MapColor.COLOR_MAGENTA);
    public static final Block DUST_MARIGOLD = flower("dust_marigold", MobEffects.FIRE_RESISTANCE, 3.0f,
        TreesG::orbicGround, MapColor.COLOR_ORANGE);
    public static final Block WITHERED_GRAIN = grass("withered_grain",
        TreesG::orbicGround, MapColor.SAND);
    public static final Block DUST_SALTBUSH = bush("dust_saltbush",
        TreesG::orbicGround, MapColor.TERRACOTTA_LIGHT_GRAY);

    public static final PlainsMarshTrees.WoodSet PALM = wood("coleus_palm",
        MapColor.TERRACOTTA_WHITE, MapColor.SAND, MapColor.COLOR_GREEN,
        p -> new PlainsMarshPlants.Sapling(ColeusPalm::grow, TreesG::desertGround, p));
    /**
     * A HangingMossBlock that PALM_BLOCKS supplies as the palm's hanging block.
     */
    public static final Block PALM_SKIRT = add("coleus_palm_skirt", HangingMossBlock::new,
        plant(MapColor.SAND).replaceable().ignitedByLava());
    /**
     * Wool sounds and random ticks, and unlike the plant() blocks it keeps its collision.
     */
    public static final Block SANDSPIRE_CACTUS = add("sandspire_cactus", SandspireCactus::new,
        BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).randomTicks().strength(0.4F)
            .sound(TempestSoundTypes.steps(SoundType.WOOL)).pushReaction(PushReaction.DESTROY));

    public static final Block SUNSPUR = flower("sunspur", MobEffects.SPEED, 4.0f,
        TreesG::desertGround, MapColor.COLOR_YELLOW);
    public static final Block DUNE_GRASS = grass("dune_grass",
        TreesG::desertGround, MapColor.SAND);
    public static final Block DUNE_BRUSH = bush("dune_brush",
        TreesG::desertGround, MapColor.WOOD);
    public static final Block OASIS_IRIS = flower("oasis_iris", MobEffects.WATER_BREATHING, 5.0f,
        TreesG::desertGround, MapColor.COLOR_BLUE);
    public static final Block OASIS_SEDGE = grass("oasis_sedge",
        TreesG::desertGround, MapColor.PLANT);
    /**
     * A MarshPlant built straight from its properties, with none of the three ground predicates
     * passed in.
     */
    public static final Block OASIS_PAPYRUS = add("oasis_papyrus", PlainsMarshPlants.MarshPlant::new,
        plant(MapColor.PLANT).offsetType(BlockBehaviour.OffsetType.XZ).ignitedByLava());

    public static final PlainsMarshTrees.WoodSet PINE = wood("khusha_pine",
        MapColor.TERRACOTTA_BLACK, MapColor.TERRACOTTA_RED, MapColor.COLOR_GREEN,
        p -> new PlainsMarshPlants.Sapling(KhushaPine::grow, TreesG::ridgeGround, p));

    public static final Block GENTIAN = flower("khusha_gentian", MobEffects.JUMP_BOOST, 5.0f,
        TreesG::ridgeGround, MapColor.COLOR_BLUE);
    public static final Block MIST_PRIMROSE = flower("mist_primrose", MobEffects.REGENERATION, 3.0f,
        TreesG::ridgeGround, MapColor.COLOR_PINK);
    public static final Block WINDBENT_GRASS = grass("windbent_grass",
        TreesG::ridgeGround, MapColor.PLANT);
    public static final Block RIDGE_AZALEA = bush("ridge_azalea",
        TreesG::ridgeGround, MapColor.COLOR_PINK);

    // ===== block tables for the TreePlan runtime =====

    public static final TreePlan.Blocks DUSTBOLE_BLOCKS = new TreePlan.Blocks(
        DUSTBOLE.log(), DUSTBOLE.wood(), DUSTBOLE.leaves(), DUSTBOLE.sapling(), null, null);
    /** The palm carries its skirt as the hanging block. */
    public static final TreePlan.Blocks PALM_BLOCKS = new TreePlan.Blocks(
        PALM.log(), PALM.wood(), PALM.leaves(), PALM.sapling(), PALM_SKIRT, null);
    /**
     * Only the palm fills the hanging slot; the last slot is null in all three tables.
     */
    public static final TreePlan.Blocks PINE_BLOCKS = new TreePlan.Blocks(
        PINE.log(), PINE.wood(), PINE.leaves(), PINE.sapling(), null, null);

    /**
     * Only static members; the class is never instantiated.
     */
    private TreesG() {}

    /**
     * Returns a copy, so callers cannot change ALL through it.
     */
    public static List<Block> all() { return List.copyOf(ALL); }

    public static List<PlainsMarshTrees.WoodSet> woods() {
        // The same three woods in declaration order; register() iterates this list.
        return List.of(DUSTBOLE, PALM, PINE);
    }

    /**
     * Reading woods() forces class initialization, so every block is registered before this body
     * runs. Each call adds another tab listener, so calling it twice would list every block twice.
     */
    public static void register() {
        FlammableBlockRegistry fire = FlammableBlockRegistry.getDefaultInstance();
        for (PlainsMarshTrees.WoodSet w : woods()) {
            // Stripping maps the log to the stripped log and the wood to the stripped wood, one
            // pair each.
            BlockTransformerHelper.registerStripping(w.log(), w.strippedLog());
            BlockTransformerHelper.registerStripping(w.wood(), w.strippedWood());
            // The two numbers are burn and spread chances. Logs get 5 and 5, planks and their
            // shapes 5 and 20, leaves 30 and 60, and the listed plants 60 and 100, so plants catch
            // and spread fire fastest.
            for (Block b : new Block[]{w.log(), w.wood(), w.strippedLog(), w.strippedWood()}) fire.add(b, 5, 5);
            for (Block b : new Block[]{w.planks(), w.stairs(), w.slab(), w.fence(), w.gate()}) fire.add(b, 5, 20);
            fire.add(w.leaves(), 30, 60);
        }
        // Only these grasses, bushes, the skirt and papyrus are given fire values. The flowers,
        // cactus, saplings, doors, trapdoors, buttons and plates are not listed.
        for (Block b : new Block[]{WITHERED_GRAIN, DUST_SALTBUSH, PALM_SKIRT, DUNE_GRASS, DUNE_BRUSH,
                OASIS_SEDGE, OASIS_PAPYRUS, WINDBENT_GRASS, RIDGE_AZALEA}) {
            fire.add(b, 60, 100);
        }
        ResourceKey<CreativeModeTab> tab = ResourceKey.create(
            Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_blocks"));
        // ALL is read each time the tab builds its contents, so blocks appear there in
        // registration order.
        CreativeModeTabEvents.modifyOutputEvent(tab).register(out -> ALL.forEach(out::accept));
    }
}
