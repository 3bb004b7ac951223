package com.pelvanor.tempest.world.magicule;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.world.gen.RegionMapBiomeSource;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.fabric.api.resource.v1.reloader.SimpleReloadListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The magicule density of the world, and the data it is tuned with.
 *
 * <h2>Where the numbers live</h2>
 * <ul>
 *   <li>{@code magicules/density.json} — the shape of the field: lattice,
 *       blend radius, depth, hotspots, fallback, reference line, and the
 *       design values of the biomes under {@code biomes}</li>
 *   <li>{@code magicules/curves/<name>.json} — a swap's curve</li>
 * </ul>
 *
 * <h2>What a point's value is</h2>
 * The design values of the biomes blended over a {@code blend_radius} disc
 * around it, plus the hotspot noise and the depth term. Worlds without a
 * RegionMapBiomeSource get the fallback depth rule instead.
 */
public final class MagiculeDensity {
    private MagiculeDensity() {}

    static final Logger LOG = LoggerFactory.getLogger("pelvanor_tempest/magicules");

    /** Loaded design data. Never null: the defaults stand in for a missing or
     *  broken datapack, whose failure is logged. */
    public record Data(MagiculeField.Settings settings, Map<Identifier, Double> biomes,
                       Map<Identifier, MagiculeCurve> curves) {
        static final Data EMPTY = new Data(MagiculeField.Settings.DEFAULT, Map.of(), Map.of());
    }

    private static volatile Data data = Data.EMPTY;

    /** One field per loaded dimension, cleared when the data reloads or the
     *  server stops. */
    private static final Map<ServerLevel, MagiculeField> FIELDS = new WeakHashMap<>();

    public static void register() {
        ResourceLoader.get(PackType.SERVER_DATA).registerReloadListener(
                PelvanorTempest.id("magicules"), new SimpleReloadListener<Data>() {
            @Override
            protected Data prepare(PreparableReloadListener.SharedState store) {
                return load(store.resourceManager());
            }

            @Override
            protected void apply(Data prepared, PreparableReloadListener.SharedState store) {
                data = prepared;
                synchronized (FIELDS) {
                    FIELDS.clear();
                }
            }
        });
        // Drop the cached fields once the server stops.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            synchronized (FIELDS) {
                FIELDS.clear();
            }
        });
        MagiculeCommand.register();
    }

    /** How many magicules are at a position, 0..1. */
    public static double density(ServerLevel level, BlockPos pos) {
        return parts(level, pos).total();
    }

    /** The whole-number percentage shown to a player. */
    public static int percent(ServerLevel level, BlockPos pos) {
        return (int) Math.round(density(level, pos) * 100);
    }

    /** The density broken into its three parts — for {@code /tempest magicules}
     *  and everything else that prefers to explain itself. */
    public static MagiculeField.Parts parts(ServerLevel level, BlockPos pos) {
        MagiculeField field = field(level);
        if (field == null) return MagiculeField.fallback(data.settings(), pos.getY());
        return field.sample(pos.getX(), pos.getY(), pos.getZ(), level.getSeaLevel());
    }

    /** The reference line from the density file. */
    public static double reference() {
        return data.settings().reference();
    }

    /** A biome's design value of magicules, or the default when it has none. */
    public static double designValue(Holder<Biome> biome) {
        Data d = data;
        return biome.unwrapKey()
                .map(k -> d.biomes().get(k.identifier()))
                .orElse(d.settings().defaultValue());
    }

    public static double designValue(Identifier biome) {
        Data d = data;
        return d.biomes().getOrDefault(biome, d.settings().defaultValue());
    }

    /** The curve loaded under {@code id}, else a zero curve: a swap with no
     *  instructions changes nothing. */
    public static MagiculeCurve curve(Identifier skill) {
        MagiculeCurve c = data.curves().get(skill);
        return c != null ? c : new MagiculeCurve(1, 1, 0, 0);
    }

    /** Whether the level has the Tempest biome source and so a magicule field. */
    public static boolean isTempest(ServerLevel level) {
        return field(level) != null;
    }

    public static Data data() {
        return data;
    }

    /** A standalone field over the loaded settings, for callers that have no
     *  level to read a biome source from. */
    public static MagiculeField fieldFor(MagiculeField.BiomeValues values, long seed) {
        return new MagiculeField(data.settings(), values, seed);
    }

    /** The shared, cached field for a level, or null when it has no Tempest
     *  biome source. Built against the loaded settings at the time of the
     *  first sample after a data reload. */
    private static MagiculeField field(ServerLevel level) {
        BiomeSource source = level.getChunkSource().getGenerator().getBiomeSource();
        if (source instanceof RegionMapBiomeSource map) {
            synchronized (FIELDS) {
                return FIELDS.computeIfAbsent(level, l -> new MagiculeField(
                        data.settings(),
                        (x, y, z) -> designValue(map.biomeAt(x, y, z)),
                        l.getSeed()));
            }
        }
        return null;
    }

    private static final FileToIdConverter FILES = FileToIdConverter.json("magicules");
    private static final Identifier DENSITY = PelvanorTempest.id("density");

    /** Loads the density file and every curve under {@code magicules/curves/}.
     *  A file that cannot be read is logged and skipped, so the defaults keep
     *  standing; a curve that cannot be built is dropped on its own and reads
     *  as a zero curve. */
    private static Data load(ResourceManager manager) {
        MagiculeField.Settings settings = MagiculeField.Settings.DEFAULT;
        Map<Identifier, Double> biomes = new HashMap<>();
        Map<Identifier, MagiculeCurve> curves = new HashMap<>();
        Map<Identifier, JsonObject> curveFiles = new HashMap<>();

        for (Map.Entry<Identifier, Resource> e : FILES.listMatchingResources(manager).entrySet()) {
            Identifier id = FILES.fileToId(e.getKey());
            try (Reader reader = e.getValue().openAsReader()) {
                JsonObject o = JsonParser.parseReader(reader).getAsJsonObject();
                if (id.equals(DENSITY)) {
                    settings = settings(o);
                    if (o.has("biomes")) {
                        for (var b : o.getAsJsonObject("biomes").entrySet()) {
                            biomes.put(Identifier.parse(b.getKey()), b.getValue().getAsDouble());
                        }
                    }
                } else if (id.getPath().startsWith("curves/")) {
                    // Curves are built after the loop, once the density file's
                    // reference is known, whatever order the files came in.
                    curveFiles.put(Identifier.fromNamespaceAndPath(id.getNamespace(),
                            id.getPath().substring("curves/".length())), o);
                }
            } catch (Exception ex) {
                LOG.error("Magicule data {}: {}", e.getKey(), ex.toString());
            }
        }
        for (Map.Entry<Identifier, JsonObject> c : curveFiles.entrySet()) {
            JsonObject o = c.getValue();
            try {
                curves.put(c.getKey(), new MagiculeCurve(num(o, "floor", 0),
                        num(o, "reference", settings.reference()), num(o, "at_reference", 0), num(o, "max", 1)));
            } catch (Exception ex) {
                LOG.error("Magicule curve {}: {}", c.getKey(), ex.toString());
            }
        }
        LOG.info("Magicule data: {} biome values, {} curves", biomes.size(), curves.size());
        return new Data(settings, Map.copyOf(biomes), Map.copyOf(curves));
    }

    /** Any part of the formula may be absent and keeps its default, so one
     *  value can be changed without retyping the rest. */
    private static MagiculeField.Settings settings(JsonObject o) {
        MagiculeField.Settings d = MagiculeField.Settings.DEFAULT;
        JsonObject depth = obj(o, "depth"), hot = obj(o, "hotspots"), fb = obj(o, "fallback");
        int lattice = Math.max(1, (int) num(o, "lattice", d.lattice()));
        return new MagiculeField.Settings(
                num(o, "default", d.defaultValue()),
                Math.max(lattice, (int) num(o, "blend_radius", d.blendRadius())),
                lattice,
                num(depth, "amount", d.depthAmount()),
                Math.max(1, num(depth, "span", d.depthSpan())),
                Math.max(1, num(hot, "scale", d.hotspotScale())),
                Math.min(0.95, num(hot, "above", d.hotspotAbove())), // keeps the hotspot ramp's divisor above zero
                num(hot, "amount", d.hotspotAmount()),
                num(fb, "value", d.fallbackValue()),
                num(fb, "y", d.fallbackY()),
                num(fb, "fade", d.fallbackFade()),
                num(o, "reference", d.reference()));
    }

    private static JsonObject obj(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
    }

    private static double num(JsonObject o, String key, double fallback) {
        return o.has(key) ? o.get(key).getAsDouble() : fallback;
    }
}
