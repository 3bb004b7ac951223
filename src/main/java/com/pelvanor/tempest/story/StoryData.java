package com.pelvanor.tempest.story;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.pelvanor.tempest.PelvanorTempest;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.fabric.api.resource.v1.reloader.SimpleReloadListener;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.permissions.Permissions;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialogue, quest and cutscene data as JSON resources under {@code data/<namespace>/<folder>/},
 * loaded together on every reload so cross-references between files can be checked at once.
 *
 * <p>Files are read strictly. A file that is not a single JSON object, is not valid JSON, or that
 * its parser rejects yields no entry and is reported. After all files are parsed, every recorded
 * reference is looked up: a missing required target is an error, a missing optional one a warning
 * (it runs as a stub until the file exists). Everything is logged, sent to online operators after
 * a successful data pack reload, and shown by {@code /story check}.
 */
public final class StoryData {

    private static final Logger LOG = LoggerFactory.getLogger("pelvanor_tempest/story");

    /** The three kinds of authored file, one folder each. */
    public enum Kind {
        /**
         * The folder names also appear in reference errors. Dialogue uses a singular folder, while
         * quests and cutscenes are plural.
         */
        DIALOGUE("dialogue"), QUEST("quests"), CUTSCENE("cutscenes");

        public final String folder;
        Kind(String folder) { this.folder = folder; }
    }

    /** One immutable snapshot per load; readers never see a half-loaded world, apply swaps it whole. */
    private record Loaded(Map<Identifier, DialogueDef> dialogues,
                          Map<Identifier, QuestDef> quests,
                          Map<Identifier, CutsceneDef> cutscenes,
                          List<String> errors,
                          List<String> warnings) {
        /**
         * Until the first reload applies, every lookup is empty and no errors or warnings are
         * reported.
         */
        static final Loaded EMPTY = new Loaded(Map.of(), Map.of(), Map.of(), List.of(), List.of());
    }

    @FunctionalInterface
    private interface Parser<T> {
        /**
         * Returning null drops the file. If the parser reported nothing, read() adds a generic
         * error so the drop is not silent.
         */
        @Nullable T parse(Identifier id, JsonObject json, Problems p);
    }

    /**
     * Volatile so a reader on another thread sees the new snapshot. Readers copy it to a local
     * once so all their fields come from the same load.
     */
    private static volatile Loaded loaded = Loaded.EMPTY;

    private StoryData() {}

    public static void register() {
        StoryHooks.bootstrap();
        ResourceLoader.get(PackType.SERVER_DATA).registerReloadListener(
                PelvanorTempest.id("story"), new SimpleReloadListener<Loaded>() {
                    @Override
                    protected Loaded prepare(PreparableReloadListener.SharedState store) {
                        // All parsing and cross-checking happens here, so apply only has to swap
                        // one reference.
                        return load(store.resourceManager());
                    }

                    @Override
                    protected void apply(Loaded data, PreparableReloadListener.SharedState store) {
                        loaded = data;
                        // Dialogue is notified only after the swap, so it sees the new data.
                        Dialogue.afterReload();
                    }
                });
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resources, success) -> {
            // The summary goes out only after a reload that succeeded.
            if (success) tellOperators(server);
        });
    }

    private static Loaded load(ResourceManager resources) {
        List<Problems> all = new ArrayList<>();
        // The read order of kinds does not matter, because references are resolved only after all
        // three are read.
        Map<Identifier, DialogueDef> dialogues = read(resources, Kind.DIALOGUE, all, DialogueDef::parse);
        Map<Identifier, QuestDef> quests = read(resources, Kind.QUEST, all, QuestDef::parse);
        Map<Identifier, CutsceneDef> cutscenes = read(resources, Kind.CUTSCENE, all, CutsceneDef::parse);

        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        // References are checked only after everything is parsed, since a reference can point
        // at a file that is read after the referencing one.
        for (Problems p : all) {
            for (Problems.Ref ref : p.refs()) {
                boolean found = switch (ref.kind()) {
                    // Ids recorded through ref() have already passed parseId, so they reach this
                    // lookup as valid identifiers.
                    case DIALOGUE -> dialogues.containsKey(parseId(ref.id()));
                    case QUEST -> quests.containsKey(parseId(ref.id()));
                    case CUTSCENE -> cutscenes.containsKey(parseId(ref.id()));
                };
                if (found) continue;
                // For a quest reference "crystal_pet" this reads "...: no quests file
                // 'crystal_pet' (looked for data/pelvanor_tempest/quests/crystal_pet.json)".
                String message = p.file() + ": " + ref.where()
                        + ": no " + ref.kind().folder + " file '" + ref.id() + "' (looked for data/"
                        + namespaceOf(ref.id()) + "/" + ref.kind().folder + "/" + pathOf(ref.id()) + ".json)";
                if (ref.required()) errors.add(message);
                else warnings.add(message + "; it runs as a stub until the file exists");
            }
            // In each file's report, its unresolved references come before its own parse errors
            // and warnings.
            errors.addAll(p.errors());
            warnings.addAll(p.warnings());
        }

        // One log line per message, at the right level, so a server owner reads the log file and
        // gets the same report /story check prints.
        for (String e : errors) LOG.error("Story data: {}", e);
        for (String w : warnings) LOG.warn("Story data: {}", w);
        LOG.info("Story data: {} dialogues, {} quests, {} cutscenes; {} errors, {} warnings",
                dialogues.size(), quests.size(), cutscenes.size(), errors.size(), warnings.size());
        // The collections are copied into immutable ones, so the published snapshot cannot change
        // after apply.
        return new Loaded(Map.copyOf(dialogues), Map.copyOf(quests), Map.copyOf(cutscenes),
                List.copyOf(errors), List.copyOf(warnings));
    }

    /** Read every JSON file under one kind's folder across all namespaces, strictly. A file that
     *  fails to read or parse yields no entry, only its reported problems. */
    private static <T> Map<Identifier, T> read(ResourceManager resources, Kind kind,
                                               List<Problems> all, Parser<T> parser) {
        FileToIdConverter converter = FileToIdConverter.json(kind.folder);
        Map<Identifier, T> out = new TreeMap<>();
        for (var entry : converter.listMatchingResources(resources).entrySet()) {
            // The resource key still holds the folder and extension. quests/a/b.json in namespace
            // ns becomes the id ns:a/b.
            Identifier id = converter.fileToId(entry.getKey());
            // The label keeps the full path and the source pack, e.g. "ns:quests/a/b.json
            // [packid]", so a report points at the right pack.
            String file = entry.getKey().getNamespace() + ":" + entry.getKey().getPath()
                    + " [" + entry.getValue().sourcePackId() + "]";
            Problems p = new Problems(file);
            // The report is registered before reading, so a file that fails at any stage still has
            // its problems reported.
            all.add(p);

            JsonObject json = null;
            try (Reader reader = entry.getValue().openAsReader()) {
                JsonReader jr = new JsonReader(reader);
                // Strict mode makes lenient JSON syntax a reported error rather than something
                // silently accepted.
                jr.setStrictness(Strictness.STRICT);
                JsonElement root = JsonParser.parseReader(jr);
                if (!atEnd(jr)) p.error("file", "should hold one object { ... }, found more content after it");
                else if (root.isJsonObject()) json = root.getAsJsonObject();
                else p.error("file", "should hold one object { ... }, found " + Problems.describe(root));
            } catch (JsonParseException | IOException | IllegalStateException e) {
                // Unwrap one level so the report reads as the underlying JSON error.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                p.error("file", "is not valid JSON: " + cause.getMessage());
            }

            // An unreadable file gets no entry and is never handed to the parser.
            if (json == null) continue;
            try {
                T def = parser.parse(id, json, p);
                if (def != null) out.put(id, def);
                else if (p.ok()) p.error("file", "could not be read");
            } catch (RuntimeException e) {
                // A parser bug is reported as a file error instead of failing the whole reload.
                p.error("file", "could not be read: " + e);
                LOG.error("Story data: {} threw", p.file(), e);
            }
        }
        return out;
    }

    // True when nothing but whitespace follows the first JSON value.
    private static boolean atEnd(JsonReader jr) {
        try {
            return jr.peek() == JsonToken.END_DOCUMENT;
        } catch (IOException e) {
            return false;
        }
    }

    private static void tellOperators(MinecraftServer server) {
        Loaded l = loaded;
        // Operators get nothing when there is nothing to report.
        if (l.errors.isEmpty() && l.warnings.isEmpty()) return;
        // Only players with the gamemaster permission get the summary.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) continue;
            player.sendSystemMessage(summary());
        }
    }

    /** The chat summary: counts, a pointer to {@code /story check} when there is anything to
     *  report, and at most six of the messages. */
    public static Component summary() {
        Loaded l = loaded;
        // Singular and plural are chosen per count, e.g. "[Story] 1 error, 3 warnings (all of
        // them: /story check, and the log)".
        MutableComponent out = Component.literal("[Story] " + l.errors.size()
                        + (l.errors.size() == 1 ? " error, " : " errors, ") + l.warnings.size()
                        + (l.warnings.size() == 1 ? " warning" : " warnings")
                        + (l.errors.isEmpty() && l.warnings.isEmpty() ? "" : " (all of them: /story check, and the log)"))
                .withStyle(ChatFormatting.GOLD);
        // Errors and warnings share one cap of six, and errors take it first. With 4 errors and 5
        // warnings, all 4 errors and 2 warnings are shown.
        int shown = 0;
        for (String e : l.errors) {
            if (shown++ < 6) out.append(Component.literal("\n" + e).withStyle(ChatFormatting.RED));
        }
        for (String w : l.warnings) {
            if (shown++ < 6) out.append(Component.literal("\n" + w).withStyle(ChatFormatting.YELLOW));
        }
        return out;
    }

    public static List<String> errors() { return loaded.errors; }
    public static List<String> warnings() { return loaded.warnings; }

    public static Optional<DialogueDef> dialogue(Identifier id) {
        return Optional.ofNullable(loaded.dialogues.get(id));
    }

    public static Optional<QuestDef> quest(Identifier id) {
        return Optional.ofNullable(loaded.quests.get(id));
    }

    public static Optional<CutsceneDef> cutscene(Identifier id) {
        return Optional.ofNullable(loaded.cutscenes.get(id));
    }

    // Ids of the loaded files; files that failed to load are not among them.
    public static Set<Identifier> dialogueIds() {
        // The set comes from the snapshot in place at call time, so a later reload does not change
        // it.
        return loaded.dialogues.keySet();
    }

    public static Set<Identifier> questIds() {
        return loaded.quests.keySet();
    }

    public static Set<Identifier> cutsceneIds() {
        return loaded.cutscenes.keySet();
    }

    /** A reference like {@code crystal_pet} is read as local to the {@code pelvanor_tempest}
     *  namespace; an id containing {@code :} is taken as an explicit namespace. Returns
     *  {@code null} for something {@link Identifier} cannot hold. */
    public static @Nullable Identifier parseId(String s) {
        // "crystal_pet" becomes pelvanor_tempest:crystal_pet and "other:x" stays other:x.
        // Characters Identifier rejects give null.
        return s.indexOf(':') >= 0 ? Identifier.tryParse(s) : Identifier.tryBuild("pelvanor_tempest", s);
    }

    // So an error about WHERE a file was looked for names the same namespace parseId would.
    private static String namespaceOf(String s) {
        Identifier id = parseId(s);
        // "?" stands in for the namespace when the id cannot be parsed, so the message is still
        // built.
        return id == null ? "?" : id.getNamespace();
    }

    private static String pathOf(String s) {
        Identifier id = parseId(s);
        return id == null ? s : id.getPath();
    }

    /** Reads a reference to another story file: the string at {@code key} becomes an
     *  {@link Identifier}. An invalid id is reported and gives {@code null}; a valid one is
     *  recorded for the cross-reference check and returned. */
    static @Nullable Identifier ref(Problems p, JsonObject json, String where, String key, Kind kind, boolean mustExist) {
        String s = p.string(json, where, key, true);
        // With no usable string here there is nothing to record or check.
        if (s == null) return null;
        Identifier id = parseId(s);
        if (id == null) {
            p.error(Problems.join(where, key), "'" + s + "' is not a valid id (a-z, 0-9, _ / . -)");
            return null;
        }
        // The raw string is recorded, not the id, so the report quotes what the file wrote. load()
        // parses it again for the lookup.
        p.ref(kind, s, Problems.join(where, key), mustExist); // checked against the loaded files once everything is read
        return id;
    }

}
