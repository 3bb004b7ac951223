package com.pelvanor.tempest.world.realm.daemon;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.art.Adamantite;
import com.pelvanor.tempest.art.DaemonDomainBlocksA;
import com.pelvanor.tempest.art.DaemonRealmBlocks;
import com.pelvanor.tempest.species.EpScale;
import com.pelvanor.tempest.world.realm.daemon.domain.b.DomainsB;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/**
 * Registration hub of the Daemon Realm: its blocks, world generation types, the overworld
 * Hell Gate feature, the gates themselves and the item evolution.
 */
public final class DaemonRealm {
    private DaemonRealm() {}

    /** The dimension key. */
    public static final ResourceKey<Level> LEVEL =
            ResourceKey.create(Registries.DIMENSION, PelvanorTempest.id("daemon_realm"));

    /** The nihility damage type. */
    public static final ResourceKey<DamageType> NIHILITY_DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE, PelvanorTempest.id("nihility"));

    public static final int NIHILITY_EP = EpScale.NIHILITY_RANK.from();

    /** The placed feature that puts Hell Gates into the overworld. */
    static final ResourceKey<PlacedFeature> GATE_OVERWORLD =
            ResourceKey.create(Registries.PLACED_FEATURE, PelvanorTempest.id("hell_gate"));

    /**
     * This must run during mod initialisation, before the built-in registries freeze. Data files
     * name these types by the ids given here.
     */
    public static void register() {
        DaemonRealmBlocks.register();
        Adamantite.register();
        Registry.register(BuiltInRegistries.DENSITY_FUNCTION_TYPE, PelvanorTempest.id("daemon_ground"), DaemonGround.CODEC);
        Registry.register(BuiltInRegistries.BIOME_SOURCE, PelvanorTempest.id("daemon_domains"), DaemonDomainSource.CODEC);
        Registry.register(BuiltInRegistries.FEATURE_TYPE, PelvanorTempest.id("hell_gate"), HellGateFeature.CODEC);
        Registry.register(BuiltInRegistries.FEATURE_TYPE, PelvanorTempest.id("daemon_decor"), DaemonDecorFeature.CODEC);
        Registry.register(BuiltInRegistries.FEATURE_TYPE, PelvanorTempest.id("abyss_island_gate"), AbyssIslandGateFeature.CODEC);
        DomainsB.register();
        DaemonDomainBlocksA.register();
        // Hell Gates also generate in the overworld.
        BiomeModifications.addFeature(BiomeSelectors.foundInOverworld(),
                GenerationStep.Decoration.TOP_LAYER_MODIFICATION,
                GATE_OVERWORLD);
        HellGates.register();
        // Items lying in the Realm evolve over time.
        DaemonRealmEvolution.register();
    }

    /** True when any Hell Gate site is known on this server. */
    public static boolean hasGates(MinecraftServer server) {
        // True as soon as any gate site is known, in any dimension the sites list covers.
        return !HellGates.sites(server).isEmpty();
    }
}
