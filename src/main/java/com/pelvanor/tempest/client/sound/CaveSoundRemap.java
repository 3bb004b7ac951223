package com.pelvanor.tempest.client.sound;

import com.pelvanor.tempest.ModSounds;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.art.TempestSoundTypes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * Replaces vanilla block, ambient, water, fire and rain sounds with the mod's own while the player is
 * in the Tempest dimension.
 */
public final class CaveSoundRemap {

    /** The dimension-type the remap is *for* — asked against the active dimension, not the biome. */
    public static final ResourceKey<DimensionType> TEMPEST_OVERWORLD =
            ResourceKey.create(Registries.DIMENSION_TYPE, PelvanorTempest.id("tempest_overworld"));

    /**
     * Keyed by vanilla sound id. Filled once during class initialisation and only read afterwards.
     */
    private static final Map<Identifier, Identifier> TABLE = new HashMap<>();

    static {
        // Cave ambience.
        map("ambient.cave", ModSounds.AMBIENT_CAVE);

        // Vanilla block sound types, by material family. Where several vanilla types share one sound,
        // the first family to claim it keeps it.
        types(TempestSoundTypes.ROCK, SoundType.STONE, SoundType.TUFF);
        types(TempestSoundTypes.DENSE_ROCK, SoundType.DEEPSLATE);
        types(TempestSoundTypes.MASONRY, SoundType.DEEPSLATE_BRICKS, SoundType.DEEPSLATE_TILES, SoundType.POLISHED_DEEPSLATE,
                SoundType.NETHER_BRICKS, SoundType.MUD_BRICKS, SoundType.TUFF_BRICKS, SoundType.POLISHED_TUFF, SoundType.RESIN_BRICKS);
        types(TempestSoundTypes.RESIN, SoundType.RESIN, SoundType.HONEY_BLOCK);
        types(TempestSoundTypes.GRAVEL, SoundType.GRAVEL, SoundType.SUSPICIOUS_GRAVEL);
        types(TempestSoundTypes.SAND, SoundType.SAND, SoundType.SUSPICIOUS_SAND);
        types(TempestSoundTypes.EARTH, SoundType.ROOTED_DIRT, SoundType.PACKED_MUD);
        types(TempestSoundTypes.MUD, SoundType.MUD);
        types(TempestSoundTypes.TURF, SoundType.GRASS);
        types(TempestSoundTypes.PLANT, SoundType.MOSS, SoundType.MOSS_CARPET, SoundType.FUNGUS, SoundType.ROOTS,
                SoundType.HANGING_ROOTS, SoundType.GLOW_LICHEN);
        types(TempestSoundTypes.WET_PLANT, SoundType.WET_GRASS, SoundType.CAVE_VINES);
        types(TempestSoundTypes.CRYSTAL, SoundType.AMETHYST, SoundType.AMETHYST_CLUSTER, SoundType.SMALL_AMETHYST_BUD,
                SoundType.MEDIUM_AMETHYST_BUD, SoundType.LARGE_AMETHYST_BUD);
        types(TempestSoundTypes.ICE, SoundType.GLASS);
        types(TempestSoundTypes.BONE, SoundType.BONE_BLOCK);
        types(TempestSoundTypes.VOLCANIC, SoundType.BASALT, SoundType.NETHER_GOLD_ORE);
        types(TempestSoundTypes.LIMESTONE, SoundType.CALCITE);
        types(TempestSoundTypes.DRIPSTONE, SoundType.DRIPSTONE_BLOCK, SoundType.POINTED_DRIPSTONE);
        types(TempestSoundTypes.SILK, SoundType.COBWEB, SoundType.WOOL);
        types(TempestSoundTypes.SLIME, SoundType.SLIME_BLOCK);
        types(TempestSoundTypes.WOOD, SoundType.WOOD);
        types(TempestSoundTypes.METAL, SoundType.METAL);
        types(TempestSoundTypes.SNOW, SoundType.SNOW, SoundType.POWDER_SNOW);

        // Step sounds supplied per vanilla sound type.
        TempestSoundTypes.forEachStep((vanilla, step) -> pair(vanilla.getStepSound(), step));

        // Amethyst block chimes, which no SoundType carries.
        map("block.amethyst_block.chime", ModSounds.CRYSTAL_CHIME);
        map("block.amethyst_block.resonate", ModSounds.CRYSTAL_RESONATE);

        // Underwater ambience.
        map("ambient.underwater.enter", ModSounds.UNDERWATER_ENTER);
        map("ambient.underwater.exit", ModSounds.UNDERWATER_EXIT);
        map("ambient.underwater.loop", ModSounds.UNDERWATER_LOOP);
        map("ambient.underwater.loop.additions", ModSounds.UNDERWATER_ADDITIONS);
        map("ambient.underwater.loop.additions.rare", ModSounds.UNDERWATER_ADDITIONS_RARE);
        map("ambient.underwater.loop.additions.ultra_rare", ModSounds.UNDERWATER_ADDITIONS_ULTRA_RARE);

        // Lava, fire, water and bubble columns.
        map("block.lava.ambient", ModSounds.LAVA_AMBIENT);
        map("block.lava.pop", ModSounds.LAVA_POP);
        map("block.lava.extinguish", ModSounds.LAVA_EXTINGUISH);
        // Fire extinguishing reuses the lava extinguish sound.
        map("block.fire.extinguish", ModSounds.LAVA_EXTINGUISH);
        map("block.water.ambient", ModSounds.WATER_AMBIENT);
        map("block.bubble_column.bubble_pop", ModSounds.BUBBLE_POP);
        map("block.bubble_column.upwards_ambient", ModSounds.BUBBLE_UPWARDS_AMBIENT);
        map("block.bubble_column.upwards_inside", ModSounds.BUBBLE_UPWARDS_INSIDE);
        map("block.bubble_column.whirlpool_ambient", ModSounds.BUBBLE_WHIRLPOOL_AMBIENT);
        map("block.bubble_column.whirlpool_inside", ModSounds.BUBBLE_WHIRLPOOL_INSIDE);
        map("block.fire.ambient", ModSounds.FIRE_AMBIENT);
        // Rain.
        map("weather.rain", ModSounds.RAIN);
        map("weather.rain.above", ModSounds.RAIN_ABOVE);
    }

    private CaveSoundRemap() {}

    /** The replacement for a vanilla sound id while the Tempest dimension is active, otherwise null. */
    public static Identifier target(Identifier vanilla) {
        Identifier ours = TABLE.get(vanilla);
        // Unmapped ids return null without looking at the level.
        if (ours == null) return null;

        // Ask about the dimension that is active, not the biome.
        ClientLevel level = Minecraft.getInstance().level;
        // With no level loaded, nothing is remapped.
        return level != null && level.dimensionTypeRegistration().is(TEMPEST_OVERWORLD) ? ours : null;
    }

    /** Translate a whole vanilla material family to its Tempest SoundType — every event it can make. */
    private static void types(SoundType ours,
                              SoundType... vanillas) {
        for (SoundType v : vanillas) {
            // All five events of each vanilla type, each taking the matching event of the Tempest
            // type.
            pair(v.getBreakSound(), ours.getBreakSound());
            pair(v.getStepSound(), ours.getStepSound());
            pair(v.getPlaceSound(), ours.getPlaceSound());
            pair(v.getHitSound(), ours.getHitSound());
            pair(v.getFallSound(), ours.getFallSound());
        }
    }

    /** Map one vanilla SoundEvent to its Tempest counterpart, only for the minecraft namespace and only
     *  if that sound has no mapping yet. */
    private static void pair(SoundEvent vanilla, SoundEvent ours) {
        // Sounds a vanilla SoundType carries from another namespace are left unmapped.
        if (!vanilla.location().getNamespace().equals("minecraft")) return;
        TABLE.putIfAbsent(vanilla.location(), ours.location());
    }

    private static void map(String vanilla, SoundEvent ours) {
        // A bare name resolves into the minecraft namespace.
        TABLE.put(Identifier.withDefaultNamespace(vanilla), ours.location());
    }
}
