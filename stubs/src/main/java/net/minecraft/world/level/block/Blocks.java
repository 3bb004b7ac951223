/** Stand-in for Minecraft's Blocks: only what this mod uses; not the real library. */
package net.minecraft.world.level.block;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.ColorRGBA;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/** The built-in blocks the mod names, registered in the block registry. */
public final class Blocks {
    public static final Block AIR = register("air", Block::new, Properties.of().replaceable().noCollision().noLootTable().air());
    public static final Block STONE = register("stone", Block::new, Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops());
    public static final Block GRASS_BLOCK = register("grass_block", GrassBlock::new, Properties.of().mapColor(MapColor.GRASS).randomTicks().strength(0.6F).sound(SoundType.GRASS));
    public static final Block DIRT = register("dirt", Block::new, Properties.of().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL));
    public static final Block COARSE_DIRT = register("coarse_dirt", Block::new, Properties.of().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL));
    /**
     * Plain Block here, so bone meal grows no hanging roots, unlike the game's rooted dirt.
     */
    public static final Block ROOTED_DIRT = register("rooted_dirt", Block::new, Properties.of().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.ROOTED_DIRT));
    /**
     * A plain Block here; the game's mud is its own class with a lower collision box.
     */
    public static final Block MUD = register("mud", Block::new, Properties.of().mapColor(MapColor.TERRACOTTA_CYAN).sound(SoundType.MUD));
    /**
     * Plain Blocks here: farmland has no moisture state and both are full cubes, unlike the game.
     */
    public static final Block FARMLAND = register("farmland", Block::new, Properties.of().mapColor(MapColor.DIRT).randomTicks().strength(0.6F).sound(SoundType.GRAVEL));
    public static final Block DIRT_PATH = register("dirt_path", Block::new, Properties.of().mapColor(MapColor.DIRT).strength(0.65F).sound(SoundType.GRASS));
    /**
     * Plain Block here; the game's moss block takes bone meal and spreads moss.
     */
    public static final Block MOSS_BLOCK = register("moss_block", Block::new, Properties.of().mapColor(MapColor.COLOR_GREEN).strength(0.1F).sound(SoundType.MOSS).pushReaction(PushReaction.DESTROY));
    public static final Block COBBLESTONE = register("cobblestone", Block::new, Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(2.0F, 6.0F));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", Block::new, Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(2.0F, 6.0F));
    public static final Block DEEPSLATE = register("deepslate", RotatedPillarBlock::new, Properties.of().mapColor(MapColor.DEEPSLATE).requiresCorrectToolForDrops().strength(3.0F, 6.0F).sound(SoundType.DEEPSLATE));
    public static final Block CALCITE = register("calcite", Block::new, Properties.of().mapColor(MapColor.TERRACOTTA_WHITE).requiresCorrectToolForDrops().strength(0.75F).sound(SoundType.CALCITE));
    public static final Block BASALT = register("basalt", RotatedPillarBlock::new, Properties.of().mapColor(MapColor.COLOR_BLACK).requiresCorrectToolForDrops().strength(1.25F, 4.2F).sound(SoundType.BASALT));
    public static final Block POLISHED_BASALT = register("polished_basalt", RotatedPillarBlock::new, Properties.of().mapColor(MapColor.COLOR_BLACK).requiresCorrectToolForDrops().strength(1.25F, 4.2F).sound(SoundType.BASALT));
    public static final Block SMOOTH_BASALT = register("smooth_basalt", Block::new, Properties.of().mapColor(MapColor.COLOR_BLACK).requiresCorrectToolForDrops().strength(1.25F, 4.2F).sound(SoundType.BASALT));
    public static final Block BLACKSTONE = register("blackstone", Block::new, Properties.of().mapColor(MapColor.COLOR_BLACK).requiresCorrectToolForDrops().strength(1.5F, 6.0F));
    public static final Block OBSIDIAN = register("obsidian", Block::new, Properties.of().mapColor(MapColor.COLOR_BLACK).requiresCorrectToolForDrops().strength(50.0F, 1200.0F));
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", Block::new, Properties.of().mapColor(MapColor.COLOR_BLACK).requiresCorrectToolForDrops().strength(50.0F, 1200.0F).lightLevel(s -> 10));
    public static final Block SAND = register("sand", p -> new ColoredFallingBlock(new ColorRGBA(0xFFDBD3A0), p), Properties.of().mapColor(MapColor.SAND).strength(0.5F).sound(SoundType.SAND));
    /**
     * Plain Blocks here, with no dusted state or block entity, unlike the game's brushable
     * suspicious sand and gravel.
     */
    public static final Block SUSPICIOUS_SAND = register("suspicious_sand", Block::new, Properties.of().mapColor(MapColor.SAND).strength(0.25F).sound(SoundType.SUSPICIOUS_SAND).pushReaction(PushReaction.DESTROY));
    public static final Block GRAVEL = register("gravel", p -> new ColoredFallingBlock(new ColorRGBA(0xFF807C7B), p), Properties.of().mapColor(MapColor.STONE).strength(0.6F).sound(SoundType.GRAVEL));
    public static final Block SUSPICIOUS_GRAVEL = register("suspicious_gravel", Block::new, Properties.of().mapColor(MapColor.STONE).strength(0.25F).sound(SoundType.SUSPICIOUS_GRAVEL).pushReaction(PushReaction.DESTROY));
    public static final Block CLAY = register("clay", Block::new, Properties.of().mapColor(MapColor.COLOR_LIGHT_GRAY).strength(0.6F).sound(SoundType.GRAVEL));
    public static final Block SOUL_SOIL = register("soul_soil", Block::new, Properties.of().mapColor(MapColor.COLOR_BROWN).strength(0.5F).sound(SoundType.SOUL_SOIL));
    public static final Block SNOW_BLOCK = register("snow_block", Block::new, Properties.of().mapColor(MapColor.SNOW).requiresCorrectToolForDrops().strength(0.2F).sound(SoundType.SNOW));
    public static final Block SNOW = register("snow", SnowLayerBlock::new, Properties.of().mapColor(MapColor.SNOW).replaceable().forceSolidOff().randomTicks().strength(0.1F).requiresCorrectToolForDrops().sound(SoundType.SNOW).pushReaction(PushReaction.DESTROY));
    public static final Block PACKED_ICE = register("packed_ice", Block::new, Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE).friction(0.98F).strength(0.5F).sound(SoundType.GLASS));
    public static final Block MAGMA_BLOCK = register("magma_block", MagmaBlock::new, Properties.of().mapColor(MapColor.FIRE).requiresCorrectToolForDrops().lightLevel(s -> 3).strength(0.5F));
    public static final Block GLASS = register("glass", TransparentBlock::new, Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion().isValidSpawn((s, l, p, t) -> false).isRedstoneConductor((s, l, p) -> false).isSuffocating((s, l, p) -> false).isViewBlocking((s, l, p, b) -> false));
    /**
     * Bush blocks here, so bone meal never turns them into tall grass or large fern as in the
     * game.
     */
    public static final Block SHORT_GRASS = register("short_grass", BushBlock::new, Properties.of().mapColor(MapColor.PLANT).replaceable().noCollision().instabreak().sound(SoundType.GRASS).offsetType(BlockBehaviour.OffsetType.XYZ).ignitedByLava().pushReaction(PushReaction.DESTROY));
    public static final Block FERN = register("fern", BushBlock::new, Properties.of().mapColor(MapColor.PLANT).replaceable().noCollision().instabreak().sound(SoundType.GRASS).offsetType(BlockBehaviour.OffsetType.XYZ).ignitedByLava().pushReaction(PushReaction.DESTROY));
    /**
     * One map colour on every axis and no instrument; the game builds spruce logs from
     * logProperties with a brown side colour.
     */
    public static final Block SPRUCE_LOG = register("spruce_log", RotatedPillarBlock::new, Properties.of().mapColor(MapColor.PODZOL).strength(2.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final Block AMETHYST_BLOCK = register("amethyst_block", AmethystBlock::new, Properties.of().mapColor(MapColor.COLOR_PURPLE).strength(1.5F).sound(SoundType.AMETHYST).requiresCorrectToolForDrops());
    /**
     * Random ticks are flagged, but an AmethystBlock grows no buds, unlike the game's budding
     * amethyst.
     */
    public static final Block BUDDING_AMETHYST = register("budding_amethyst", AmethystBlock::new, Properties.of().mapColor(MapColor.COLOR_PURPLE).randomTicks().strength(1.5F).sound(SoundType.AMETHYST).requiresCorrectToolForDrops().pushReaction(PushReaction.DESTROY));
    public static final Block COBWEB = register("cobweb", WebBlock::new, Properties.of().mapColor(MapColor.WOOL).sound(SoundType.COBWEB).forceSolidOn().noCollision().requiresCorrectToolForDrops().strength(4.0F).pushReaction(PushReaction.DESTROY));
    public static final Block RAIL = register("rail", RailBlock::new, Properties.of().noCollision().strength(0.7F).sound(SoundType.METAL));
    /**
     * A BaseFireBlock here, with no age state, spreading or burning out, unlike the game's fire.
     */
    public static final Block FIRE = register("fire", BaseFireBlock::new, Properties.of().mapColor(MapColor.FIRE).replaceable().noCollision().instabreak().lightLevel(s -> 15).sound(SoundType.WOOL).pushReaction(PushReaction.DESTROY));
    public static final Block WATER = register("water", p -> new LiquidBlock(Fluids.WATER, p), Properties.of().mapColor(MapColor.WATER).replaceable().noCollision().strength(100.0F).pushReaction(PushReaction.DESTROY).noLootTable().liquid().sound(SoundType.STONE));
    public static final Block LAVA = register("lava", p -> new LiquidBlock(Fluids.LAVA, p), Properties.of().mapColor(MapColor.FIRE).replaceable().noCollision().randomTicks().strength(100.0F).lightLevel(s -> 15).pushReaction(PushReaction.DESTROY).noLootTable().liquid().sound(SoundType.STONE));

    private Blocks() {
    }

    /** Log settings: the top colour on the ends (axis Y), the side colour otherwise. */
    public static Properties logProperties(MapColor top, MapColor side, SoundType sound) {
        return Properties.of()
                .mapColor(s -> s.getValue(RotatedPillarBlock.AXIS) == net.minecraft.core.Direction.Axis.Y ? top : side)
                .instrument(net.minecraft.world.level.block.state.properties.NoteBlockInstrument.BASS)
                .strength(2.0F).sound(sound).ignitedByLava();
    }

    private static Block register(String name, Function<Properties, Block> factory, Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }
}
