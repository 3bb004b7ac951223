package com.pelvanor.tempest.world.gen.ore;

import com.pelvanor.tempest.PelvanorTempest;

import java.util.function.Predicate;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectionContext;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/**
 * Registers the magic ore feature types and adds the magic ore placed features to biomes.
 *
 * <ul>
 *   <li>{@link MagicOreConversionFeature magic_ore_conversion} and {@link MagicOreRingFeature magic_ore_ring}
 *       are registered as feature types.</li>
 *   <li>The placed features {@code magic_ore} and {@code magic_ore_conversion} are added to
 *       {@link GenerationStep.Decoration#UNDERGROUND_ORES} in overworld biomes and in every biome
 *       tagged {@code is_tempest}.</li>
 * </ul>
 */
public final class MagicOreGen {
    private MagicOreGen() {}

    /** Biome tag marking the Tempest biomes. */
    private static final TagKey<Biome> IS_TEMPEST = TagKey.create(Registries.BIOME, PelvanorTempest.id("is_tempest"));

    public static final ResourceKey<PlacedFeature> MAGIC_ORE = ResourceKey.create(
            Registries.PLACED_FEATURE, PelvanorTempest.id("magic_ore"));

    public static final ResourceKey<PlacedFeature> CONVERSION = ResourceKey.create(
            Registries.PLACED_FEATURE, PelvanorTempest.id("magic_ore_conversion"));

    public static void register() {
        // These feature type ids share names with placed feature keys, but they live in a
        // different registry.
        Registry.register(BuiltInRegistries.FEATURE_TYPE, PelvanorTempest.id("magic_ore_conversion"), MagicOreConversionFeature.CODEC);
        Registry.register(BuiltInRegistries.FEATURE_TYPE, PelvanorTempest.id("magic_ore_ring"), MagicOreRingFeature.CODEC);

        // Overworld biomes and every biome tagged is_tempest.
        Predicate<BiomeSelectionContext> where = ctx -> ctx.canGenerateIn(LevelStem.OVERWORLD) || ctx.hasTag(IS_TEMPEST);

        // magic_ore is added first, the conversion after it.
        BiomeModifications.addFeature(where, GenerationStep.Decoration.UNDERGROUND_ORES, MAGIC_ORE);
        // Both go into the same step in the order added, so swapping these calls changes which one
        // writes first.
        BiomeModifications.addFeature(where, GenerationStep.Decoration.UNDERGROUND_ORES, CONVERSION);
    }
}
