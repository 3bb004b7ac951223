/*
 * Builds and registers the plains, marsh and warm-land tree content in static field initializers,
 * so the blocks and items exist as soon as the class loads. Every block passes through add, which
 * registers the block, usually a matching item, and records the block in ALL in declaration order.
 * wood expands one tree into a full set of fifteen wood blocks, and the TreePlan.Blocks records
 * bundle the parts that tree growers place. register must run after loading to wire stripping,
 * flammability and the creative tab from the same fields and from ALL.
 */
package com.pelvanor.tempest.art.treesc;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.art.HangingMossBlock;
import com.pelvanor.tempest.art.TempestSoundTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTabOutput;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodProperties;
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
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.block.state.properties.WoodType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * Registers the plains (sunshade), marsh (siss-willow) and warm-land (amber palm) trees,
 * their plants and food items.
 */
public final class PlainsMarshTrees {

    /**
     * Declared ahead of every add call on purpose: static initializers run top to bottom, so
     * moving this below the first block field would leave ALL null when add appends to it.
     */
    private static final List<Block> ALL = new ArrayList<>();

    /** Sunshade — plains/grassland cover. */
    public static final WoodSet SUNSHADE = wood("sunshade", MapColor.SAND, MapColor.TERRACOTTA_ORANGE,
            MapColor.COLOR_YELLOW, p -> new PlainsMarshPlants.Sapling(SunshadeTree::grow, PlainsMarshPlants::plainsGround, p));
    public static final Block SUN_DAISY = add("sun_daisy", p -> new PlainsMarshPlants.Flower(MobEffects.SATURATION, 0.35f, PlainsMarshPlants::plainsGround, p), plant(MapColor.PLANT).offsetType(BlockBehaviour.OffsetType.XZ));
    public static final Block MOON_DAISY = add("moon_daisy", p -> new PlainsMarshPlants.Flower(MobEffects.REGENERATION, 4f, PlainsMarshPlants::plainsGround, p), plant(MapColor.PLANT).offsetType(BlockBehaviour.OffsetType.XZ));
    public static final Block GOLDEN_PLUME_GRASS = add("golden_plume_grass", p -> new PlainsMarshPlants.Bush(PlainsMarshPlants::plainsGround, p), plant(MapColor.COLOR_YELLOW).replaceable().offsetType(BlockBehaviour.OffsetType.XYZ).ignitedByLava());
    public static final Block STEPPE_BROOM = add("steppe_broom", p -> new PlainsMarshPlants.Bush(PlainsMarshPlants::plainsGround, p), plant(MapColor.COLOR_YELLOW).offsetType(BlockBehaviour.OffsetType.XZ).ignitedByLava());

    /** Siss-Willow — marsh/swamp wetland tree; trailing strands hang near the water. */
    public static final WoodSet WILLOW = wood("siss_willow", MapColor.COLOR_BROWN, MapColor.WOOD, MapColor.COLOR_GREEN,
            p -> new PlainsMarshPlants.WaterSapling(SissWillow::grow, PlainsMarshPlants::marshGround, p));
    /**
     * Strands come from the shared hanging moss block class and are replaceable, so placement can
     * overwrite them like tall grass.
     */
    public static final Block WILLOW_STRANDS = add("siss_willow_strands", HangingMossBlock::new, plant(MapColor.COLOR_GREEN).replaceable().ignitedByLava());
    /**
     * The third argument swaps the usual BlockItem for a placer that targets the water surface, so
     * the lily is put on water rather than against a solid face.
     */
    public static final Block WATER_LILY = add("siss_water_lily", PlainsMarshPlants.WaterLily::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).instabreak().sound(TempestSoundTypes.steps(SoundType.LILY_PAD)).noOcclusion().pushReaction(PushReaction.DESTROY),
            net.minecraft.world.item.PlaceOnWaterBlockItem::new);
    public static final Block MARSH_HYACINTH = add("marsh_hyacinth", PlainsMarshPlants.MarshPlant::new, plant(MapColor.COLOR_PURPLE).offsetType(BlockBehaviour.OffsetType.XZ));
    public static final Block CATTAIL = add("siss_cattail", PlainsMarshPlants.MarshPlant::new, plant(MapColor.COLOR_BROWN).offsetType(BlockBehaviour.OffsetType.XZ).ignitedByLava());
    public static final Block MARSH_MYRTLE = add("marsh_myrtle", p -> new PlainsMarshPlants.Bush(PlainsMarshPlants::marshGround, p), plant(MapColor.COLOR_GREEN).offsetType(BlockBehaviour.OffsetType.XZ).ignitedByLava());

    /** Amber palm — warm-land tree; date clusters hang on it. */
    public static final WoodSet PALM = wood("amber_palm", MapColor.TERRACOTTA_BROWN, MapColor.TERRACOTTA_YELLOW,
            MapColor.COLOR_GREEN, p -> new PlainsMarshPlants.Sapling(AmberPalm::grow, PlainsMarshPlants::warmGround, p));
    /**
     * A null item factory gives this block no item of its own; AMBER_DATE below becomes its item,
     * so placing a date places a cluster.
     */
    public static final Block DATE_CLUSTER = add("amber_date_cluster", PlainsMarshPlants.DateCluster::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE).randomTicks().strength(0.2f, 3f)
                    .sound(TempestSoundTypes.steps(SoundType.WOOD)).noOcclusion().pushReaction(PushReaction.DESTROY), null);
    public static final Block RED_HIBISCUS = add("red_hibiscus", p -> new PlainsMarshPlants.Flower(MobEffects.FIRE_RESISTANCE, 4f, PlainsMarshPlants::warmGround, p), plant(MapColor.COLOR_RED).offsetType(BlockBehaviour.OffsetType.XZ));
    public static final Block FIRECREST = add("firecrest", p -> new PlainsMarshPlants.Flower(MobEffects.SPEED, 5f, PlainsMarshPlants::warmGround, p), plant(MapColor.COLOR_ORANGE).offsetType(BlockBehaviour.OffsetType.XZ));
    public static final Block EURAZANIAN_FERN = add("eurazanian_fern", p -> new PlainsMarshPlants.Bush(PlainsMarshPlants::warmGround, p), plant(MapColor.PLANT).replaceable().offsetType(BlockBehaviour.OffsetType.XYZ).ignitedByLava());
    /**
     * Also registered without an item; SUNBERRY is its item, in the same way as the date.
     */
    public static final Block SUNBERRY_BUSH = add("sunberry_bush", PlainsMarshPlants.SunberryBush::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).randomTicks().noCollision().sound(TempestSoundTypes.steps(SoundType.SWEET_BERRY_BUSH)).pushReaction(PushReaction.DESTROY), null);
    /**
     * Must follow DATE_CLUSTER, since the block field has to be set before this initializer reads
     * it. The item uses its own translation key, not the block's, so it shows the food name.
     */
    public static final Item AMBER_DATE = item("amber_date", DATE_CLUSTER, new FoodProperties.Builder().nutrition(4).saturationModifier(0.5f).build());
    public static final Item SUNBERRY = item("sunberry", SUNBERRY_BUSH, new FoodProperties.Builder().nutrition(3).saturationModifier(0.4f).build());

    /**
     * Null slots mean the tree has no hanging or fruit block: sunshade has neither, willow only
     * strands, palm only date clusters.
     */
    public static final TreePlan.Blocks SUNSHADE_BLOCKS = new TreePlan.Blocks(SUNSHADE.log(), SUNSHADE.wood(), SUNSHADE.leaves(), SUNSHADE.sapling(), null, null);
    public static final TreePlan.Blocks WILLOW_BLOCKS = new TreePlan.Blocks(WILLOW.log(), WILLOW.wood(), WILLOW.leaves(), WILLOW.sapling(), WILLOW_STRANDS, null);
    public static final TreePlan.Blocks PALM_BLOCKS = new TreePlan.Blocks(PALM.log(), PALM.wood(), PALM.leaves(), PALM.sapling(), null, DATE_CLUSTER);

    private PlainsMarshTrees() {}

    /**
     * Shared base for planks and the shaped pieces; door, trapdoor and plate callers override
     * strength or collision on top of it.
     */
    private static BlockBehaviour.Properties planks(MapColor map) {
        return BlockBehaviour.Properties.of().mapColor(map).instrument(NoteBlockInstrument.BASS)
                .strength(2.0f, 3.0f).sound(TempestSoundTypes.steps(SoundType.WOOD)).ignitedByLava();
    }

    /**
     * Plants have no collision, break instantly and are destroyed rather than pushed by pistons.
     */
    private static BlockBehaviour.Properties plant(MapColor map) {
        return BlockBehaviour.Properties.of().mapColor(map).noCollision().instabreak()
                .sound(TempestSoundTypes.steps(SoundType.GRASS)).pushReaction(PushReaction.DESTROY);
    }

    /**
     * Registers fifteen blocks in a fixed order, which is also their order in ALL and so in the
     * creative tab.
     */
    private static WoodSet wood(String prefix, MapColor barkMap, MapColor woodMap, MapColor leafMap,
                                Function<BlockBehaviour.Properties, Block> saplingFactory) {
        // logProperties picks the map colour by axis: the top colour (woodMap) on an upright log,
        // the side colour (barkMap) otherwise. The wood block is bark on every face and the
        // stripped pair is bare wood throughout.
        Block log = add(prefix + "_log", RotatedPillarBlock::new, Blocks.logProperties(woodMap, barkMap, TempestSoundTypes.steps(SoundType.WOOD)));
        Block wood = add(prefix + "_wood", RotatedPillarBlock::new, Blocks.logProperties(barkMap, barkMap, TempestSoundTypes.steps(SoundType.WOOD)));
        Block strippedLog = add("stripped_" + prefix + "_log", RotatedPillarBlock::new, Blocks.logProperties(woodMap, woodMap, TempestSoundTypes.steps(SoundType.WOOD)));
        Block strippedWood = add("stripped_" + prefix + "_wood", RotatedPillarBlock::new, Blocks.logProperties(woodMap, woodMap, TempestSoundTypes.steps(SoundType.WOOD)));
        Block planks = add(prefix + "_planks", Block::new, planks(woodMap));
        // Stairs take the planks' default state, so planks must be registered first.
        Block stairs = add(prefix + "_stairs", p -> new StairBlock(planks.defaultBlockState(), p), planks(woodMap));
        Block slab = add(prefix + "_slab", SlabBlock::new, planks(woodMap));
        Block fence = add(prefix + "_fence", FenceBlock::new, planks(woodMap));
        // Gate, door, trapdoor, button and plate all borrow spruce's wood type or block set, which
        // supplies their sounds and open/close behaviour.
        Block gate = add(prefix + "_fence_gate", p -> new FenceGateBlock(WoodType.SPRUCE, p), planks(woodMap).forceSolidOn());
        // DoubleHighBlockItem places both halves of the door.
        Block door = add(prefix + "_door", p -> new DoorBlock(BlockSetType.SPRUCE, p), planks(woodMap).strength(3.0f).noOcclusion().pushReaction(PushReaction.DESTROY), DoubleHighBlockItem::new);
        // Mobs can never spawn on the trapdoor.
        Block trapdoor = add(prefix + "_trapdoor", p -> new TrapDoorBlock(BlockSetType.SPRUCE, p), planks(woodMap).strength(3.0f).noOcclusion().isValidSpawn((s, l, pos, e) -> false));
        // The 30 is how many ticks the button stays pressed after use.
        Block button = add(prefix + "_button", p -> new ButtonBlock(BlockSetType.SPRUCE, 30, p), BlockBehaviour.Properties.of().noCollision().strength(0.5f).pushReaction(PushReaction.DESTROY));
        Block pplate = add(prefix + "_pressure_plate", p -> new PressurePlateBlock(BlockSetType.SPRUCE, p), planks(woodMap).forceSolidOn().noCollision().strength(0.5f).pushReaction(PushReaction.DESTROY));
        // Random ticks drive leaf decay; the other overrides keep leaves from suffocating,
        // blocking view, conducting redstone or allowing spawns.
        Block leaves = add(prefix + "_leaves", p -> new LeavesBlock(AmbientLeavesBlockSoundPlayer.noAmbientSound(), p),
                BlockBehaviour.Properties.of().mapColor(leafMap).strength(0.2f).randomTicks().sound(TempestSoundTypes.steps(SoundType.GRASS))
                        .noOcclusion().isValidSpawn((s, l, pos, e) -> false).isSuffocating((s, l, pos) -> false)
                        .isViewBlocking((s, l, pos, b) -> false).ignitedByLava().pushReaction(PushReaction.DESTROY)
                        .isRedstoneConductor((s, l, pos) -> false));
        // Random ticks are enabled so the sapling class receives them to grow.
        Block sapling = add(prefix + "_sapling", saplingFactory, plant(MapColor.PLANT).randomTicks());
        return new WoodSet(log, wood, strippedLog, strippedWood, planks, stairs, slab, fence, gate, door, trapdoor, button, pplate, leaves, sapling);
    }

    /**
     * Default path: every block gets a plain BlockItem unless a caller supplies another factory or
     * null.
     */
    private static Block add(String name, Function<BlockBehaviour.Properties, Block> factory, BlockBehaviour.Properties props) {
        return add(name, factory, props, BlockItem::new);
    }

    private static Block add(String name, Function<BlockBehaviour.Properties, Block> factory,
                             BlockBehaviour.Properties props,
                             java.util.function.BiFunction<Block, Item.Properties, Item> itemFactory) {
        // The block and its item share one id. setId runs on the properties before the factory
        // builds the block, because the block reads its id from them at construction.
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, PelvanorTempest.id(name));
        Block block = Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(props.setId(key)));
        // Null skips the item entirely, as for the date cluster and sunberry bush.
        if (itemFactory != null) {
            ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
            Registry.register(BuiltInRegistries.ITEM, itemKey,
                    itemFactory.apply(block, new Item.Properties().setId(itemKey).useBlockDescriptionPrefix()));
        }
        // Even itemless blocks are recorded here, so consumers of ALL must cope with blocks that
        // have no item.
        ALL.add(block);
        return block;
    }

    /**
     * Makes an edible item that places an already registered block; the block must be created
     * first.
     */
    private static Item item(String name, Block block, FoodProperties food) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        return Registry.register(BuiltInRegistries.ITEM, key,
                new BlockItem(block, new Item.Properties().setId(key).food(food).useItemDescriptionPrefix()));
    }

    /**
     * Returns an unmodifiable copy, so callers cannot change the registration list.
     */
    public static List<Block> all() { return List.copyOf(ALL); }
    public static List<WoodSet> woods() { return List.of(SUNSHADE, WILLOW, PALM); }

    /**
     * Called once during mod setup; registering the same stripping or tab listener twice would add
     * duplicates.
     */
    public static void register() {
        net.fabricmc.fabric.api.registry.FlammableBlockRegistry fire = net.fabricmc.fabric.api.registry.FlammableBlockRegistry.getDefaultInstance();
        for (WoodSet w : woods()) {
            // Right-clicking a log or wood with an axe turns it into the stripped form from the
            // same set.
            net.fabricmc.fabric.api.item.v1.BlockTransformerHelper.registerStripping(w.log(), w.strippedLog());
            net.fabricmc.fabric.api.item.v1.BlockTransformerHelper.registerStripping(w.wood(), w.strippedWood());
            // The two numbers are burn odds then spread odds; logs and wood catch slowly and
            // rarely spread fire.
            for (Block b : new Block[]{w.log(), w.wood(), w.strippedLog(), w.strippedWood()}) fire.add(b, 5, 5);
            // Only these five shaped pieces are made flammable; doors, trapdoors, buttons and
            // pressure plates are left out.
            for (Block b : new Block[]{w.planks(), w.stairs(), w.slab(), w.fence(), w.gate()}) fire.add(b, 5, 20);
            // Leaves catch and spread much faster than wood.
            fire.add(w.leaves(), 30, 60);
        }
        // Only these six plants burn; the flowers, lily, hyacinth, saplings and the two fruit
        // blocks are not listed.
        for (Block b : new Block[]{GOLDEN_PLUME_GRASS, STEPPE_BROOM, WILLOW_STRANDS, CATTAIL, MARSH_MYRTLE, EURAZANIAN_FERN}) fire.add(b, 60, 100);
        // The key is built from the mod id, so this listener attaches to the mod's own tab, not a
        // vanilla one.
        ResourceKey<CreativeModeTab> tab = ResourceKey.create(Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_blocks"));
        // Fruit-bearing blocks show their food item in the tab instead of the block.
        CreativeModeTabEvents.modifyOutputEvent(tab).register((FabricCreativeModeTabOutput out) -> {
            // Entries follow ALL, which is field declaration order, so reordering the fields
            // reorders the tab.
            for (Block b : ALL) {
                // The two itemless blocks cannot be shown directly, so their food items stand in;
                // any new itemless block needs a branch here too.
                if (b == DATE_CLUSTER) out.accept(AMBER_DATE);
                else if (b == SUNBERRY_BUSH) out.accept(SUNBERRY);
                else out.accept(b);
            }
        });
    }

    /** A wood family: logs + stripped, planks, stairs/slab/fence/gate/door/trapdoor/button/plate, leaves, sapling. */
    public record WoodSet(Block log, Block wood, Block strippedLog, Block strippedWood, Block planks, Block stairs, Block slab,
                          Block fence, Block gate, Block door, Block trapdoor, Block button, Block plate,
                          Block leaves, Block sapling) {}
}
