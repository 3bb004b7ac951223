/*
 * Loads one boss definition per JSON file in the data packs' bosses folder whenever server data
 * reloads, and publishes all of them as one immutable snapshot. The reload listener parses every
 * file in prepare and only swaps the volatile field in apply, so def, all and errors always see
 * one complete set of definitions together with its matching error list. Problems are collected
 * per file, prefixed with the file's path, logged, and kept for errors(). register also calls the
 * other boss features' register methods and gives TempestMusic and WorldScars predicates that
 * match TempestBoss entities.
 */
package com.pelvanor.tempest.boss;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.boss.charybdis.CharybdisBoss;
import com.pelvanor.tempest.boss.ifrit.IfritBoss;
import com.pelvanor.tempest.boss.zelanus.ZelanusBoss;
import com.pelvanor.tempest.music.TempestMusic;
import com.pelvanor.tempest.skill.FlameTransformation;
import com.pelvanor.tempest.world.WorldScars;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.fabric.api.resource.v1.reloader.SimpleReloadListener;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The boss data files and their management.
 *
 * <p>Each JSON file in a data pack's {@code bosses} folder defines one boss;
 * the definitions are reloaded with the server data.
 */
public final class Bosses {
    private static final Logger LOG = LoggerFactory.getLogger("pelvanor_tempest/boss");

    private static final FileToIdConverter FILES = FileToIdConverter.json("bosses");

    private record Loaded(Map<Identifier, BossDef> defs, List<String> errors) {
    }

    /**
     * Starts empty, so before the first reload def returns null and all and errors are empty. It
     * is volatile so that the reference written in apply is visible to other threads.
     */
    private static volatile Loaded loaded = new Loaded(Map.of(), List.of());

    private Bosses() {
    }

    public static void register() {
        ResourceLoader.get(PackType.SERVER_DATA).registerReloadListener(
                PelvanorTempest.id("bosses"), new SimpleReloadListener<Loaded>() {
                    @Override
                    protected Loaded prepare(PreparableReloadListener.SharedState state) {
                        return Bosses.load(state.resourceManager());
                    }

                    @Override
                    protected void apply(Loaded result,
                                         PreparableReloadListener.SharedState state) {
                        Bosses.loaded = result;
                    }
                });
        // Both predicates match any entity implementing TempestBoss, including ones with no loaded
        // definition.
        TempestMusic.bossIf(e -> e instanceof TempestBoss);
        WorldScars.unstoppableIf(e -> e instanceof TempestBoss);
        BossBars.register();
        BossRecords.register();
        BossCommands.register();
        IfritBoss.register();
        CharybdisBoss.register();
        ZelanusBoss.register();
        FlameTransformation.register();
    }

    public static @Nullable BossDef def(Identifier id) {
        return loaded.defs.get(id);
    }

    public static Map<Identifier, BossDef> all() {
        return loaded.defs;
    }

    public static List<String> errors() {
        return loaded.errors;
    }

    private static Loaded load(ResourceManager manager) {
        Map<Identifier, BossDef> defs = new TreeMap<>();
        List<String> errors = new ArrayList<>();
        for (Map.Entry<Identifier, Resource> entry : FILES.listMatchingResources(manager).entrySet()) {
            // Drops the folder prefix and the .json extension, so bosses/ifrit.json in namespace
            // ns becomes the id ns:ifrit.
            Identifier id = FILES.fileToId(entry.getKey());
            List<String> problems = new ArrayList<>();
            try (Reader reader = entry.getValue().openAsReader()) {
                JsonReader jr = new JsonReader(reader);
                jr.setStrictness(Strictness.STRICT);
                JsonElement root = JsonParser.parseReader(jr);
                // The peek rejects anything left after the first value, for example a second
                // object following the first.
                if (!root.isJsonObject() || jr.peek() != JsonToken.END_DOCUMENT) {
                    problems.add("file: should hold one object");
                } else {
                    // A null result leaves this boss out, while the problems parse added are still
                    // reported below.
                    BossDef def = BossDef.parse(id, root.getAsJsonObject(), problems);
                    if (def != null) {
                        defs.put(id, def);
                    }
                }
            } catch (Exception e) {
                // Any exception, including malformed JSON, is recorded only for this file, and
                // loading continues with the next one.
                problems.add("file: can't be read: " + e.getMessage());
            }
            for (String p : problems) {
                errors.add(entry.getKey() + ": " + p);
            }
        }
        for (String e : errors) {
            LOG.error("Boss data: {}", e);
        }
        LOG.info("Boss data: {} bosses, {} errors", defs.size(), errors.size());
        // Immutable copies, so callers of all and errors cannot change the published snapshot.
        return new Loaded(Map.copyOf(defs), List.copyOf(errors));
    }
}
