package com.pelvanor.tempest.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.SlimeForm;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.skill.Passives;
import com.pelvanor.tempest.skill.Skills;
import com.pelvanor.tempest.species.Evolution;
import com.pelvanor.tempest.species.Reincarnation;
import com.pelvanor.tempest.species.Species;
import com.pelvanor.tempest.world.start.StartPoints;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionCheck;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.server.players.NameAndId;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.LevelResource;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The character carry-over: an old world's players bring their character
 * to a fresh world ({@code docs/server/PREVIEW_RESET.md}; settings: {@link Settings}).
 *
 * <p>What carries is everything in {@link #character()}. What stays behind is
 * in {@link #LEFT_BEHIND}, each with its reason: places, story and first kills
 * belong to the world, so a character arrives without them.
 *
 * <p>Each character is handed over exactly <b>once</b> per world — the world's
 * ledger remembers who already has theirs. A character that no player of this
 * world claims is carried forward unclaimed by the next export, and stays
 * available until someone takes it.
 */
public final class CarryOver {
    private static final Logger LOG = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** On-disk format version. */
    public static final int FORMAT = 1;
    /** The carry-over folder, in the server's directory. */
    public static final String FOLDER = "tempest_carryover";
    /** The default character file inside {@link #FOLDER}. */
    public static final String FILE = "characters.json";
    /** Codec key of the attachments section in a player {@code .dat}. */
    private static final String ATTACHMENTS_KEY = "fabric:attachments";

    private CarryOver() {
    }

    // -- the rule ----------------------------------------------------------

    /**
     * The persistent attachments that make up a character.
     *
     * <p>What this list does <b>not</b> carry, deliberately, is explained in
     * {@link #LEFT_BEHIND} — read a missing attachment there before adding it
     * here.
     */
    public static List<AttachmentType<?>> character() {
        // This list sets which keys capture writes and which attachments apply sets or clears. An
        // attachment left out is never touched on join.
        return List.of(Reincarnation.ATTACHMENT, SlimeForm.ATTACHMENT, Reincarnation.GENDER,
                Reincarnation.LOOK, Reincarnation.HAIR, Reincarnation.BODY_TYPE, Evolution.TIER,
                Evolution.EP, Evolution.LINES, Skills.LOADOUT, Skills.MAGICULES, Passives.USES);
    }

    /**
     * The things that deliberately do <b>not</b> come along, with the reason.
     */
    public static final Map<String, String> LEFT_BEHIND = Map.ofEntries(
        Map.entry("start_point", "a place in the old world: the new start point is found again"),
        Map.entry("otherworld_came_from", "a place in the old world"),
        Map.entry("story", "story flags and quests are world progress"),
        Map.entry("bosses_beaten", "first kills of this world's bosses are world progress (each world's bosses are fought again)"),
        Map.entry("cutscenes_seen", "the cutscenes of places and story, seen again in the new world"),
        Map.entry("queen_hive_placed", "a flag of this world's Otherworld: the Queen's Hive is placed once per world"),
        Map.entry("death_penalty_pending", "a death in the old world"),
        Map.entry("forbidden_race", "a start-over death in the old world"),
        Map.entry("conjured_blade_stash", "an item (the hand's item under a conjured blade)"),
        Map.entry("partner", "on a wolf, not a player"),
        Map.entry("mini_boss", "on a creature, not a player"),
        Map.entry("lair_ruler", "on a creature (a lair's ruler), not a player"),
        Map.entry("ruler_rests", "on the level: when this world's lair rulers come back"),
        Map.entry("daemon_soaked", "on an item entity, not a player"),
        Map.entry("sealed_cave_tidied", "on the level, not a player"));

    // -- capture -----------------------------------------------------------

    /**
     * Capture the character {@code player} is bringing: the carried
     * attachments through their own persistent codecs (the same encoding
     * {@link #apply apply} reads back).
     */
    public static JsonObject capture(ServerPlayer player) {
        // Registry-aware ops let codecs that refer to registry entries encode against this
        // server's registries.
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, player.level().registryAccess());
        JsonObject out = new JsonObject();
        for (AttachmentType<?> type : character()) {
            capture(out, ops, type, player);
        }
        return out;
    }

    private static <A> void capture(JsonObject out, DynamicOps<JsonElement> json, AttachmentType<A> type, ServerPlayer player) {
        @Nullable Codec<A> codec = type.persistenceCodec();
        @Nullable A value = player.getAttached(type);
        // A non-persistent attachment (no codec) or an unset one writes no key. apply reads that
        // missing key as "clear".
        if (value == null || codec == null) {
            return;
        }
        codec.encodeStart(json, value)
            .resultOrPartial(e -> LOG.warn("Carry-over: can't write {} of {}: {}", type.identifier(), player.getGameProfile().name(), e))
            .ifPresent(v -> out.add(type.identifier().toString(), v));
    }

    /**
     * Recover a character from a player's saved attachment NBT
     * ({@code level/playerdata/<uuid>.dat} → {@code fabric:attachments}).
     * Each attachment is re-encoded through its <b>current</b> codec, so a
     * character saved by an older build upgrades on the way in.
     *
     * <p>An attachment missing under its present id is looked up under the
     * old {@code disintegration:} namespace.
     *
     * @return the character, or {@code null} when the file has none
     */
    public static @Nullable JsonObject fromPlayerNbt(CompoundTag player, HolderLookup.Provider registries) {
        CompoundTag saved = player.getCompound(ATTACHMENTS_KEY).orElse(null);
        if (saved == null) {
            return null;
        }
        RegistryOps<Tag> nbt = RegistryOps.create(NbtOps.INSTANCE, registries);
        RegistryOps<JsonElement> json = RegistryOps.create(JsonOps.INSTANCE, registries);
        JsonObject out = new JsonObject();
        for (AttachmentType<?> type : character()) {
            fromNbt(out, saved, type, nbt, json);
        }
        // An attachments section that yields no carried attachment counts the same as having no
        // section.
        return out.size() == 0 ? null : out;
    }

    private static <A> void fromNbt(JsonObject out, CompoundTag saved, AttachmentType<A> type,
                                    DynamicOps<Tag> nbt, DynamicOps<JsonElement> json) {
        @Nullable Codec<A> codec = type.persistenceCodec();
        if (codec == null) {
            return;
        }
        // The old namespace is tried with the same path, so only the namespace part of the id may
        // differ.
        @Nullable Tag tag = saved.get(type.identifier().toString());
        if (tag == null) {
            tag = saved.get("disintegration:" + type.identifier().getPath());
        }
        if (tag == null) {
            return;
        }
        // The old tag is parsed with the current codec and then encoded to JSON. A partial parse
        // result is still used, and an encoding failure drops the attachment without a log line.
        codec.parse(nbt, tag)
            .resultOrPartial(e -> LOG.warn("Carry-over: unreadable {} in a player file: {}", type.identifier(), e))
            .flatMap(value -> codec.encodeStart(json, value).result())
            .ifPresent(v -> out.add(type.identifier().toString(), v));
    }

    // -- apply -------------------------------------------------------------

    /**
     * Put {@code data} in place as {@code player}'s character: every carried
     * attachment set or cleared. Callers apply the body afterwards.
     */
    public static void apply(ServerPlayer player, JsonObject data) {
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, player.level().registryAccess());
        for (AttachmentType<?> type : character()) {
            apply(player, data, type, ops);
        }
    }

    private static <A> void apply(ServerPlayer player, JsonObject data, AttachmentType<A> type, DynamicOps<JsonElement> ops) {
        @Nullable Codec<A> codec = type.persistenceCodec();
        @Nullable JsonElement value = data.get(type.identifier().toString());
        if (codec == null) {
            return;
        }
        // A key absent from the file clears the attachment, so nothing the joining player already
        // had survives in that slot. A value that fails to parse is only logged, and the existing
        // attachment stays.
        if (value == null) {
            player.removeAttached(type);
            return;
        }
        codec.parse(ops, value)
            .resultOrPartial(e -> LOG.warn("Carry-over: can't read {} for {}: {}", type.identifier(), player.getGameProfile().name(), e))
            .ifPresent(v -> player.setAttached(type, v));
    }

    /** Whether {@code data} is a character at all (a known race) — a file from before any reincarnation brings none. */
    public static boolean hasRace(JsonObject data) {
        @Nullable JsonElement race = data.get(Reincarnation.ATTACHMENT.identifier().toString());
        // The race must be a JSON primitive naming a species that Species.byId knows. An object,
        // an array or an unknown id all count as no character.
        return race != null && race.isJsonPrimitive() && Species.byId(race.getAsString()) != null;
    }

    // -- files -------------------------------------------------------------

    /**
     * The default character file of a server — what a world imports when no
     * other file is set, and where {@code /tempest carryover export} writes.
     */
    public static Path defaultFile(MinecraftServer server) {
        return server.getServerDirectory().resolve(FOLDER).resolve(FILE);
    }

    /**
     * The character file this world <b>imports</b>: what an admin pointed
     * at ({@code /tempest carryover import <file>}), otherwise the default
     * file.
     *
     * <p>Relative paths resolve against the server directory.
     */
    public static Path importFile(MinecraftServer server) {
        String source = State.of(server).source;
        if (source.isEmpty()) {
            return defaultFile(server);
        }
        Path p = Path.of(source);
        // An absolute path is used exactly as stored. A relative one is resolved and normalized
        // against the server directory.
        return p.isAbsolute() ? p : server.getServerDirectory().resolve(p).normalize();
    }

    /**
     * One character in an archive, with the world and time it was exported from.
     *
     * @param name the profile name at export time
     * @param data the carried attachments, in file format
     */
    public record Entry(String name, JsonObject data, String exported, String world) {
    }

    /**
     * A character archive as read from disk.
     *
     * @param worldId the {@link State world-id} of the exporting world (empty for
     *                documents written without it); how {@link #join} refuses a
     *                world's <b>own</b> characters
     */
    public record Archive(String exported, String world, String worldId, Map<UUID, Entry> players) {
    }

    /** The last successfully read archive. */
    private static @Nullable Archive cached;
    private static @Nullable Path cachedPath;
    /** Size and mtime of the cached archive; a changed stamp re-reads. */
    private static long cachedStamp = Long.MIN_VALUE;

    /**
     * Read an archive. Entries without a data object or with an invalid UUID
     * are skipped; an entry without its own export metadata inherits the
     * archive's. Re-reads only when the file changed.
     */
    public static synchronized @Nullable Archive read(Path file) {
        try {
            if (!Files.isRegularFile(file)) {
                return null;
            }
            // The stamp is the mtime XOR the size, so a change to either one almost always changes
            // it. For example, mtime 1000 and size 24 give 1000 ^ 24 = 1008. A stamp that matches
            // for the same path returns the cached archive without parsing.
            long stamp = Files.getLastModifiedTime(file).toMillis() ^ Files.size(file);
            if (file.equals(cachedPath) && stamp == cachedStamp) {
                return cached;
            }
            // A root that isn't a JSON object throws here. The catch below then returns null, the
            // same as for a missing file.
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            Map<UUID, Entry> players = new LinkedHashMap<>();
            String exported = text(root, "exported");
            String world = text(root, "world");
            if (root.get("players") instanceof JsonObject list) {
                for (Map.Entry<String, JsonElement> e : list.entrySet()) {
                    // Values that aren't objects, or that lack a data object, are skipped
                    // silently. Only a bad UUID key is logged.
                    if (e.getValue() instanceof JsonObject o && o.get("data") instanceof JsonObject data) {
                        try {
                            String from = text(o, "exported");
                            String fromWorld = text(o, "world");
                            players.put(UUID.fromString(e.getKey()), new Entry(
                                o.has("name") ? o.get("name").getAsString() : "?", data,
                                from.isEmpty() ? exported : from, fromWorld.isEmpty() ? world : fromWorld));
                        } catch (IllegalArgumentException bad) {
                            LOG.warn("Carry-over: {} isn't a player UUID in {}", e.getKey(), file);
                        }
                    }
                }
            }
            // The cache changes only after a whole file parses. A failed read leaves the earlier
            // cache in place and records no stamp, so the next call tries the file again.
            Archive archive = new Archive(exported, world, text(root, "world_id"), players);
            cached = archive;
            cachedPath = file;
            cachedStamp = stamp;
            return archive;
        } catch (Exception e) {
            LOG.warn("Carry-over: couldn't read {}", file, e);
            return null;
        }
    }

    /**
     * A missing or non-primitive value reads as "", which the callers treat as "not given".
     */
    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    /**
     * What one export did.
     *
     * @param file     the file written
     * @param online   characters captured from players that were on the server
     * @param offline  characters read from the world's player files
     * @param carried  characters from earlier archives that no player of this
     *                 world claimed, kept unchanged
     * @param skipped  players without a race, and unreadable player files
     */
    public record Report(Path file, int online, int offline, int carried, int skipped) {
        /**
         * Skipped players are not part of the total.
         */
        public int total() {
            return online + offline + carried;
        }
    }

    /**
     * Export every character of this world: the online players, every
     * offline player read from {@code playerData} ({@code level/playerdata}),
     * and the unclaimed characters of the import file and the default file,
     * carried forward unchanged.
     */
    public static Report export(MinecraftServer server, Path playerData, Path out) throws IOException {
        List<Archive> previous = new ArrayList<>();
        // The paths are absolute and normalized, so an import file that is the default file is
        // read only once. Insertion order puts the import file first, so its entries win over the
        // default file's on duplicates.
        Set<Path> sources = new LinkedHashSet<>(List.of(
            importFile(server).toAbsolutePath().normalize(),
            defaultFile(server).toAbsolutePath().normalize()));
        for (Path source : sources) {
            if (!Files.exists(source)) {
                continue;
            }
            Archive archive = read(source);
            if (archive == null) {
                LOG.warn("Carry-over: {} is unreadable, so its unclaimed characters aren't carried forward", source);
                continue;
            }
            previous.add(archive);
        }
        return export(server, playerData, out, previous);
    }

    /** {@link #export(MinecraftServer, Path, Path)} with the previous archives already read. */
    public static Report export(MinecraftServer server, Path playerData, Path out, List<Archive> previous) throws IOException {
        JsonObject players = new JsonObject();
        State state = State.of(server);
        Set<UUID> done = new HashSet<>();
        int online = 0;
        int offline = 0;
        int carried = 0;
        int skipped = 0;
        // One timestamp is shared by every entry captured in this export.
        String now = Instant.now().toString();
        String world = server.getWorldData().getLevelName();
        // Players this world already handled count as claimed. Their entries in older archives are
        // dropped, not carried forward again.
        for (String handled : state.handled) {
            try {
                done.add(UUID.fromString(handled));
            } catch (IllegalArgumentException ignored) {
            }
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // An online player is claimed even when skipped for having no race. Any older archive
            // entry of theirs is then dropped, not carried.
            done.add(player.getUUID());
            JsonObject data = capture(player);
            if (!hasRace(data)) {
                skipped++;
                continue;
            }
            players.add(player.getUUID().toString(), entry(player.getGameProfile().name(), data, now, world));
            online++;
        }
        // offline players: the world's own player files
        Set<UUID> here = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            here.add(player.getUUID());
        }
        if (Files.isDirectory(playerData)) {
            List<Path> files = new ArrayList<>();
            try (DirectoryStream<Path> dir = Files.newDirectoryStream(playerData, "*.dat")) {
                dir.forEach(files::add);
            }
            // Natural path order makes the output order the same from run to run for the same
            // files.
            files.sort(null);
            for (Path file : files) {
                String fileName = file.getFileName().toString();
                UUID id;
                try {
                    // The glob guarantees the ".dat" suffix. A name whose stem isn't a UUID is
                    // skipped without claiming anything.
                    id = UUID.fromString(fileName.substring(0, fileName.length() - ".dat".length()));
                } catch (IllegalArgumentException notAPlayer) {
                    continue;
                }
                // The UUID is claimed before the online check, and before the file is even read.
                // An unreadable or raceless player file still stops an older archive entry from
                // being carried for that player.
                done.add(id);
                // here already holds every online UUID, so add returns false only for players
                // captured above.
                if (!here.add(id)) {
                    continue; // online, already captured
                }
                JsonObject data;
                try {
                    // The unlimited heap places no size limit on reading a player file.
                    CompoundTag nbt = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
                    data = fromPlayerNbt(nbt, server.registryAccess());
                } catch (IOException | RuntimeException e) {
                    LOG.warn("Carry-over: couldn't read the player file {}", file, e);
                    skipped++;
                    continue;
                }
                if (data != null && hasRace(data)) {
                    // A UUID missing from the name cache is exported under the name "?".
                    String name = server.services().nameToIdCache().get(id)
                        .map(NameAndId::name).orElse("?");
                    players.add(id.toString(), entry(name, data, now, world));
                    offline++;
                } else {
                    skipped++;
                }
            }
        }
        // carried forward across worlds: unclaimed characters stay available
        for (Archive archive : previous) {
            for (Map.Entry<UUID, Entry> e : archive.players().entrySet()) {
                // done.add is false for a UUID already claimed. The first archive in the list
                // holding a UUID supplies it, and later copies are ignored. Entries without a race
                // are dropped instead of carried.
                if (done.add(e.getKey()) && hasRace(e.getValue().data())) {
                    Entry old = e.getValue();
                    players.add(e.getKey().toString(),
                        entry(old.name(), old.data(), old.exported(), old.world()));
                    carried++;
                }
            }
        }
        JsonObject root = new JsonObject();
        root.addProperty("_about", "Pelvanor: Tempest character carry-over (docs/server/PREVIEW_RESET.md). "
            + "Written by /tempest carryover export; read once per player when they first join a new world "
            + "while the carry_over setting is 1.");
        root.addProperty("format", FORMAT);
        root.addProperty("exported", now);
        root.addProperty("world", world);
        root.addProperty("world_id", state.worldId);
        root.addProperty("seed", server.overworld().getSeed());
        root.addProperty("mod_version", FabricLoader.getInstance().getModContainer("pelvanor_tempest")
            .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse(""));
        root.add("players", players);
        Files.createDirectories(out.getParent());
        // The previous file is moved to base-yyyyMMdd-HHmmss.json first. Two exports within the
        // same second share that name, and REPLACE_EXISTING lets the later backup replace the
        // earlier one.
        if (Files.exists(out)) {
            // keep the previous file under a timestamped name
            String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
            // Only a trailing ".json" is stripped. A name without it keeps its full name before
            // the timestamp.
            String base = out.getFileName().toString().replaceFirst("\\.json$", "");
            Files.move(out, out.resolveSibling(base + "-" + stamp + ".json"), StandardCopyOption.REPLACE_EXISTING);
        }
        // Writing to a sibling .tmp file and then making an atomic move means a reader sees either
        // no file or a complete one. ATOMIC_MOVE throws if the file system can't do it.
        Path tmp = out.resolveSibling(out.getFileName() + ".tmp");
        Files.writeString(tmp, GSON.toJson(root) + "\n", StandardCharsets.UTF_8);
        Files.move(tmp, out, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        LOG.info("Carry-over: wrote {} character(s) to {} ({} online, {} offline, {} carried forward unclaimed, {} without a race skipped)",
            online + offline + carried, out, online, offline, carried, skipped);
        return new Report(out, online, offline, carried, skipped);
    }

    private static JsonObject entry(String name, JsonObject data, String exported, String world) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("exported", exported);
        o.addProperty("world", world);
        o.add("data", data);
        return o;
    }

    // -- join --------------------------------------------------------------

    /**
     * Give a joining player their carried character. Runs once per player
     * (the world's ledger remembers); a player who already has a race is
     * recorded and left as is. A failure is logged and the player joins
     * without their character.
     *
     * @return whether a character was given
     */
    public static boolean onJoin(ServerPlayer player) {
        try {
            return join(player);
        } catch (RuntimeException e) {
            LOG.error("Carry-over: giving {} their character failed; they join without it",
                player.getGameProfile().name(), e);
            return false;
        }
    }

    private static boolean join(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        // The setting is checked before the ledger, so with carry-over off no one is recorded.
        if (!Settings.carryOver()) {
            return false;
        }
        State state = State.of(server);
        String id = player.getUUID().toString();
        if (state.handled.contains(id)) {
            return false;
        }
        // A player who already has a race is recorded in the ledger. No later import can overwrite
        // a character made in this world.
        if (Reincarnation.species(player) != null) {
            // already has a race: nothing to carry
            state.handle(id);
            return false;
        }
        Path file = importFile(server);
        Archive archive = read(file);
        // A missing or unreadable file records nothing. The player gets another chance on a later
        // join once a readable file is there.
        if (archive == null) {
            if (Files.exists(file)) {
                LOG.warn("Carry-over: {} can't be read, so {} joins without a carried character",
                    file, player.getGameProfile().name());
            }
            return false;
        }
        // this world's own export: its characters are already here
        if (!archive.worldId().isEmpty() && archive.worldId().equals(state.worldId)) {
            return false;
        }
        Entry entry = archive.players().get(player.getUUID());
        // No entry or no race also records nothing, so pointing the import at another file later
        // can still give this player a character.
        if (entry == null || !hasRace(entry.data())) {
            return false;
        }
        // apply runs before the ledger entry, and the body is applied only after both. If apply
        // throws, the player isn't recorded and onJoin logs the failure.
        apply(player, entry.data());
        state.handle(id);
        Reincarnation.applyBody(player);
        // This runs after applyBody, so health is filled to the maximum as it stands once the new
        // body is in place.
        player.setHealth(player.getMaxHealth());
        Species species = Reincarnation.species(player);
        LOG.info("Carry-over: {} ({}) gets their character from {} (world \"{}\", exported {}): {} form {}, {} EP",
            player.getGameProfile().name(), id, file, entry.world(), entry.exported(),
            species == null ? "?" : species.id, Evolution.tier(player), Evolution.ep(player));
        if (species != null) {
            player.sendSystemMessage(Component.translatable("carryover.pelvanor_tempest.welcome",
                    Evolution.formWithLine(species, Evolution.tier(player), Reincarnation.gender(player))
                        .withColor(species.color))
                .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
        }
        StartPoints.wake(player);
        return true;
    }

    // -- per-world state ---------------------------------------------------

    /**
     * The "who is already here" ledger (overworld data storage): each
     * player's character is handed over once per world.
     */
    public static final class State extends SavedData {
        final Set<String> handled = new HashSet<>();
        /**
         * Which file this world imports characters from, as the admin
         * pointed at it — relative paths resolve against the server
         * directory. Empty means the default file.
         */
        String source = "";
        /**
         * A random id per world, minted with the state and stamped onto
         * every export — how {@link #join} recognises this world's own
         * exports. Worlds saved without the field mint one on first load.
         */
        String worldId;

        /**
         * A freshly created state is marked dirty so its minted world id reaches disk even if
         * nobody is handled yet.
         */
        public State() {
            this.worldId = UUID.randomUUID().toString();
            setDirty();
        }

        private State(List<String> handled, String source, String worldId) {
            this.handled.addAll(handled);
            this.source = source;
            // A saved state without world_id gets a fresh id and is marked dirty. The new id is
            // saved at once and stays stable from then on.
            this.worldId = worldId.isEmpty() ? UUID.randomUUID().toString() : worldId;
            if (worldId.isEmpty()) {
                setDirty();
            }
        }

        /**
         * Entries are stored as UUID.toString() strings, so lookups must use that same form, as
         * handle does.
         */
        public boolean handled(UUID player) {
            return handled.contains(player.toString());
        }

        /** How many players already have their character in this world (for diagnostics). */
        public int handledCount() {
            return handled.size();
        }

        void handle(String player) {
            if (handled.add(player)) {
                setDirty();
            }
        }

        void source(String path) {
            this.source = path;
            setDirty();
        }

        static final Codec<State> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.listOf().optionalFieldOf("handled", List.of()).forGetter(s -> List.copyOf(s.handled)),
            Codec.STRING.optionalFieldOf("source", "").forGetter(s -> s.source),
            Codec.STRING.optionalFieldOf("world_id", "").forGetter(s -> s.worldId)
        ).apply(i, State::new));
        static final SavedDataType<State> TYPE = new SavedDataType<>(PelvanorTempest.id("carryover"), State::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

        public static State of(MinecraftServer server) {
            // The ledger lives in the overworld's data storage and is created there on first use.
            return server.overworld().getDataStorage().computeIfAbsent(TYPE);
        }
    }

    // -- command -----------------------------------------------------------

    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> registerCommand(dispatcher));
    }

    private static void registerCommand(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("tempest")
            .then(Commands.literal("carryover")
                .requires(Commands.hasPermission(new PermissionCheck.Require(Permissions.COMMANDS_GAMEMASTER)))
                .executes(c -> status(c.getSource()))
                .then(Commands.literal("status").executes(c -> status(c.getSource())))
                .then(Commands.literal("export").executes(c -> export(c.getSource())))
                // point this world's import at another export, or back at the default file
                .then(Commands.literal("import")
                    .then(Commands.literal("default").executes(c -> importFrom(c.getSource(), "")))
                    .then(Commands.argument("file", StringArgumentType.greedyString())
                        .executes(c -> importFrom(c.getSource(), StringArgumentType.getString(c, "file")))))));
    }

    /** {@code /tempest carryover export} — write out every character of this world. */
    private static int export(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        Path out = defaultFile(server);
        try {
            Report r = export(server, server.getWorldPath(LevelResource.PLAYER_DATA_DIR), out);
            source.sendSuccess(() -> Component.translatable("commands.pelvanor_tempest.carryover.exported",
                r.total(), out.toString(), r.online(), r.offline(), r.carried(), r.skipped()), true);
            // At least 1 is returned, so a successful export with no characters isn't mistaken for
            // a failed command, which returns 0.
            return Math.max(1, r.total());
        } catch (IOException | RuntimeException e) {
            LOG.error("Carry-over export to {} failed", out, e);
            source.sendFailure(Component.translatable("commands.pelvanor_tempest.carryover.export_failed",
                out.toString(), String.valueOf(e.getMessage())));
            return 0;
        }
    }

    /** {@code /tempest carryover status} — file, count, old world, how many already carried. */
    private static int status(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        State state = State.of(server);
        Path file = importFile(server);
        boolean on = Settings.carryOver();
        source.sendSuccess(() -> Component.translatable("commands.pelvanor_tempest.carryover.status",
            Component.translatable(on ? "commands.pelvanor_tempest.carryover.on" : "commands.pelvanor_tempest.carryover.off")
                .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.RED), file.toString())
            .withStyle(ChatFormatting.GOLD), false);
        Archive archive = read(file);
        if (archive == null) {
            source.sendSuccess(() -> Component.translatable("commands.pelvanor_tempest.carryover.status.missing")
                .withStyle(ChatFormatting.GRAY), false);
        } else {
            // the same identity the import checks is shown, not the file's name
            boolean own = !archive.worldId().isEmpty() && archive.worldId().equals(state.worldId);
            source.sendSuccess(() -> Component.translatable(own
                    ? "commands.pelvanor_tempest.carryover.status.own"
                    : "commands.pelvanor_tempest.carryover.status.file",
                archive.players().size(), archive.world(), archive.exported())
                .withStyle(ChatFormatting.GRAY), false);
        }
        source.sendSuccess(() -> Component.translatable("commands.pelvanor_tempest.carryover.status.world",
            state.handledCount()).withStyle(ChatFormatting.GRAY), false);
        return archive == null ? 0 : archive.players().size();
    }

    /**
     * {@code /tempest carryover import <file>} — point this world's importer
     * at another export ("default" reverts to the default file). Applies to
     * players joining from now on.
     */
    private static int importFrom(CommandSourceStack source, String path) {
        MinecraftServer server = source.getServer();
        // The new source is saved before the file is read. An unreadable file still switches the
        // import, and the command reports failure.
        State.of(server).source(path.trim());
        Path file = importFile(server);
        Archive archive = read(file);
        if (archive == null) {
            source.sendFailure(
                Component.translatable("commands.pelvanor_tempest.carryover.import.missing", file.toString()));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("commands.pelvanor_tempest.carryover.import",
            file.toString(), archive.players().size()), true);
        return archive.players().size();
    }
}
