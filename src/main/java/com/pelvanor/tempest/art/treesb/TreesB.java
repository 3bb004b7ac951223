/*
 * Builds and registers this mod's second batch of trees and ground plants: three wood sets,
 * fifteen flower, bush and grass blocks, and an item for each block. Static fields are built in
 * text order when the class loads, and each goes through add, which registers the block and its
 * item under the same id and records the block in ALL. register() must be called separately; it
 * sets up stripping and fire behaviour for the wood sets, makes some plants flammable, and hooks
 * ALL into a creative tab.
 */
package com.pelvanor.tempest.art.treesb;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.art.ArtSamples;
import com.pelvanor.tempest.art.TempestSoundTypes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.WoodType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public final class TreesB {
    private TreesB() {
    }

    /**
     * Declared above every set and plant field because static initializers run top to bottom and
     * add appends here; placed below them, it would still be null when MOSSBARK is built.
     */
    private static final List<Block> ALL = new ArrayList<>();

    /**
     * Public because WoodSetB builds saplings from it. Each call returns a fresh Properties, which
     * matters because add stamps the block id onto the object it receives.
     */
    public static BlockBehaviour.Properties plant() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak()
                .sound(TempestSoundTypes.steps(SoundType.GRASS)).pushReaction(PushReaction.DESTROY);
    }

    /**
     * Returns a factory rather than a block, so each wood set creates its own LeavesBlock, with no
     * ambient sound, once add has set the id on the properties.
     */
    private static java.util.function.Function<BlockBehaviour.Properties, Block> leaves() {
        return p -> new LeavesBlock(net.minecraft.world.level.block.sounds.AmbientLeavesBlockSoundPlayer.noAmbientSound(), p);
    }

    // Trees B
    public static final WoodSetB JURA = new WoodSetB("jura", MapColor.WOOD, WoodType.OAK, BlockSetType.OAK,
            ArtSamples.JURA_LOG, ArtSamples.JURA_WOOD, ArtSamples.JURA_PLANKS,
            ArtSamples.JURA_LEAVES, ArtSamples.JURA_SAPLING);
    /**
     * Bark is brown and the inner and plank colour is terracotta red; it goes through the
     * constructor that registers every block of the set, leaves and sapling included, through
     * TreesB::add.
     */
    public static final WoodSetB MOSSBARK = new WoodSetB("mossbark", MapColor.COLOR_BROWN, MapColor.TERRACOTTA_RED,
            WoodType.DARK_OAK, BlockSetType.DARK_OAK,
            leaves(), WoodSetB.leafProps(MapColor.COLOR_GREEN),
            p -> new PlantsB.Sapling(TreeShapesB.Kind.MOSSBARK, 0.4F, 1F, p));
    /**
     * The sound call after leafProps replaces the grass step sound that leafProps sets, because
     * the later setter wins.
     */
    public static final WoodSetB CRYSTALLEAF = new WoodSetB("crystalleaf", MapColor.METAL, MapColor.TERRACOTTA_WHITE,
            WoodType.BIRCH, BlockSetType.BIRCH,
            leaves(), WoodSetB.leafProps(MapColor.DIAMOND).sound(TempestSoundTypes.steps(SoundType.AMETHYST_CLUSTER)),
            p -> new PlantsB.Sapling(TreeShapesB.Kind.CRYSTALLEAF, 0.35F, 1F, p));

    // Plant B
    public static final Block GOLDCUP = add("goldcup", p -> new PlantsB.Flower(net.minecraft.world.effect.MobEffects.SATURATION, 0.35F, p), flower());
    public static final Block JURA_ANEMONE = add("jura_anemone", p -> new PlantsB.Flower(net.minecraft.world.effect.MobEffects.REGENERATION, 8F, p), flower());
    /**
     * The lambda ignores the state, so every state gives off light level 5.
     */
    public static final Block GLOWLEAF = add("glowleaf", PlantsB.Bush::new, flower().lightLevel(s -> 5).ignitedByLava());
    public static final Block JURA_THICKET = add("jura_thicket", PlantsB.Bush::new, bush());
    public static final Block FOREST_GRASS = add("forest_grass", PlantsB.Bush::new, grass());
    public static final Block MOONBELL = add("moonbell", p -> new PlantsB.Flower(net.minecraft.world.effect.MobEffects.NIGHT_VISION, 5F, p), flower());
    public static final Block LANTERN_BELL = add("lantern_bell", p -> new PlantsB.Flower(net.minecraft.world.effect.MobEffects.GLOWING, 5F, p), flower().lightLevel(s -> 8));
    public static final Block DEEP_FERN = add("deep_fern", PlantsB.Bush::new, grass());
    public static final Block PALECAP = add("palecap", PlantsB.Bush::new, flower().sound(TempestSoundTypes.steps(SoundType.FUNGUS)));
    public static final Block SHADELEAF_BUSH = add("shadeleaf_bush", PlantsB.Bush::new, bush());
    public static final Block BAFFLEDIL = add("baffledil", PlantsB.Baffledil::new, flower());
    public static final Block GLASSPETAL = add("glasspetal", p -> new PlantsB.Flower(net.minecraft.world.effect.MobEffects.LUCK, 8F, p), flower().lightLevel(s -> 6).sound(TempestSoundTypes.steps(SoundType.AMETHYST_CLUSTER)));
    public static final Block MANA_LILY = add("mana_lily", p -> new PlantsB.Flower(net.minecraft.world.effect.MobEffects.ABSORPTION, 6F, p), flower().lightLevel(s -> 4));
    public static final Block SHIMMERGRASS = add("shimmergrass", PlantsB.Bush::new, grass());
    /**
     * Built from plant() rather than bush(), so, unlike the other bushes, it does not catch fire
     * from lava.
     */
    public static final Block CRYSTAL_BUSH = add("crystal_bush", PlantsB.Bush::new, plant().offsetType(BlockBehaviour.OffsetType.XZ).sound(TempestSoundTypes.steps(SoundType.AMETHYST_CLUSTER)));

    /**
     * Flowers get a random horizontal offset only, so they stay on the ground surface.
     */
    private static BlockBehaviour.Properties flower() {
        return plant().offsetType(BlockBehaviour.OffsetType.XZ);
    }

    private static BlockBehaviour.Properties bush() {
        return plant().offsetType(BlockBehaviour.OffsetType.XZ).ignitedByLava();
    }

    private static BlockBehaviour.Properties grass() {
        // Replaceable means placing a block into this space overwrites it; XYZ also randomises the
        // vertical offset.
        return plant().replaceable().offsetType(BlockBehaviour.OffsetType.XYZ).ignitedByLava();
    }

    /**
     * Shortcut that gives the block an ordinary BlockItem.
     */
    static Block add(String name, java.util.function.Function<BlockBehaviour.Properties, Block> make, BlockBehaviour.Properties props) {
        return add(name, make, props, BlockItem::new);
    }

    /**
     * Registers the block and its item under the same id from PelvanorTempest.id, adds the block
     * to ALL and returns it. The item factory lets callers such as doors use a different item
     * class.
     */
    public static Block add(String name, java.util.function.Function<BlockBehaviour.Properties, Block> make, BlockBehaviour.Properties props, java.util.function.BiFunction<Block, Item.Properties, Item> item) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, PelvanorTempest.id(name));
        // setId runs before make.apply so that the block's constructor receives properties that
        // already carry its key.
        Block block = Registry.register(BuiltInRegistries.BLOCK, key, make.apply(props.setId(key)));
        ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        // useBlockDescriptionPrefix makes the item take the block's translation key instead of
        // having its own.
        Registry.register(BuiltInRegistries.ITEM, itemKey, item.apply(block, new Item.Properties().setId(itemKey).useBlockDescriptionPrefix()));
        ALL.add(block);
        return block;
    }

    public static List<Block> all() {
        // Returns an unmodifiable snapshot, so blocks added after the call do not show up in it.
        return List.copyOf(ALL);
    }

    public static List<Block> plants() {
        // Fixed list of the fifteen plant fields only; saplings, leaves and wood blocks are not
        // included.
        return List.of(GOLDCUP, JURA_ANEMONE, GLOWLEAF, JURA_THICKET, FOREST_GRASS, MOONBELL, LANTERN_BELL,
                DEEP_FERN, PALECAP, SHADELEAF_BUSH, BAFFLEDIL, GLASSPETAL, MANA_LILY, SHIMMERGRASS, CRYSTAL_BUSH);
    }

    /**
     * Calling this also triggers the class's static initialization if it has not run yet, so all
     * the blocks exist before the steps below use them. JURA passes false because its log, wood,
     * planks and leaves come from ArtSamples.
     */
    public static void register() {
        JURA.register(false);
        MOSSBARK.register(true);
        CRYSTALLEAF.register(true);

        net.fabricmc.fabric.api.registry.FlammableBlockRegistry fire = net.fabricmc.fabric.api.registry.FlammableBlockRegistry.getDefaultInstance();
        // These six get fire values of 60 and 100, the same pair vanilla gives to short grass. The
        // flowers, PALECAP and CRYSTAL_BUSH are left non-flammable.
        for (Block b : new Block[]{JURA_THICKET, FOREST_GRASS, DEEP_FERN, SHADELEAF_BUSH, SHIMMERGRASS, GLOWLEAF}) {
            fire.add(b, 60, 100);
        }

        ResourceKey<net.minecraft.world.item.CreativeModeTab> tab = ResourceKey.create(Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_blocks"));
        // The listener reads ALL each time the tab's contents are built, so every block recorded
        // by add appears, in registration order.
        net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents.modifyOutputEvent(tab)
                .register(out -> ALL.forEach(out::accept));
    }
}
