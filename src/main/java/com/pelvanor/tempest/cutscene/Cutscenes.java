package com.pelvanor.tempest.cutscene;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.serialization.Codec;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.story.CutsceneDef;
import com.pelvanor.tempest.story.Problems;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.permissions.PermissionCheck;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server side of the engine: send a cutscene to a player, and hold them in place until
 * it ends.
 *
 * <p>While a player plays: they cannot move, act or take damage, and nearby mobs targeting
 * them are drawn off. If the end never arrives, the grace window reclaims them.
 *
 * @see Arrivals
 * @see CutsceneScript the parsed form shared with the client
 */
public final class Cutscenes {
    private static final Logger LOG = LoggerFactory.getLogger("pelvanor_tempest/cutscene");

    /**
     * Ticks past the cutscene's own end the lock still holds. Absorbs a dropped end packet.
     */
    private static final int GRACE = 100;
    private static final double CALM_RADIUS = 48.0;

    /**
     * At most one session per player, keyed by UUID.
     */
    private static final Map<UUID, Session> PLAYING = new HashMap<>();
    /**
     * Shared by every player. Only the match against the session's own id matters.
     */
    private static int nextSession = 1;

    /**
     * The cutscene ids a player has been shown, oldest first. Cleared by the forget command.
     */
    public static final AttachmentType<List<String>> SEEN = AttachmentRegistry.create(
            PelvanorTempest.id("cutscenes_seen"),
            builder -> builder
                    .persistent(Codec.STRING.listOf())
                    .copyOnDeath()
                    .initializer(List::of));

    private Cutscenes() {}

    /** Registers everything the engine needs: the payloads, the lock, the command and the arrivals. */
    public static void register() {
        CutscenePayloads.register();
        // Each cutscene event type is checked by the script's own rules when the definition parser
        // meets it. Its reports feed the same Problems.
        for (String type : CutsceneScript.TYPES) {
            CutsceneDef.eventType(type, (event, where, problems) ->
                    CutsceneScript.check(event, type, where, report(problems)));
        }

        ServerPlayNetworking.registerGlobalReceiver(CutscenePayloads.EndC2S.TYPE, (payload, context) -> {
            Session s = PLAYING.get(context.player().getUUID());
            // Matching the session id keeps a late end packet from an earlier scene from freeing
            // the player from a newer one. A second play overwrites the map entry, so the old id
            // no longer matches.
            if (s != null && s.id == payload.session()) {
                PLAYING.remove(context.player().getUUID());
            }
        });
        ServerTickEvents.END_SERVER_TICK.register(Cutscenes::tick);
        // Clears the hold on leaving. tick() would also drop the entry once the player is gone,
        // but without a stop.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                PLAYING.remove(handler.player.getUUID()));

        // Held fast: no damage, attacks, use or block breaking while a cutscene plays.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(
                (entity, source, amount) -> !(entity instanceof ServerPlayer p && isPlaying(p)));
        // FAIL cancels the action. PASS leaves it to other handlers and the game.
        AttackEntityCallback.EVENT.register((player, level, hand, entity, hit) -> blocked(player));
        AttackBlockCallback.EVENT.register((player, level, hand, pos, dir) -> blocked(player));
        UseItemCallback.EVENT.register((player, level, hand) -> blocked(player));
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> blocked(player));
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> blocked(player));
        // Returning false cancels the break.
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, be) ->
                !(player instanceof ServerPlayer p && isPlaying(p)));

        CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) ->
                registerCommand(dispatcher));
        Arrivals.register();
    }

    // ---------------------------------------------------------------------------------------
    // Playback
    // ---------------------------------------------------------------------------------------

    /** Plays one cutscene for one player. False when it cannot play, whatever the why. */
    public static boolean play(ServerPlayer player, String id) {
        @Nullable Identifier key = id(id);
        return key != null && play(player, key);
    }

    /** Plays one cutscene for one player, at its arrival site if it has one; at the player otherwise. */
    public static boolean play(ServerPlayer player, Identifier id) {
        // With no arrival site, the scene plays at the player's own position and yaw.
        Arrivals.Site site = Arrivals.site(player, id);
        return site != null
                ? playAt(player, id, site.centre(), site.yaw(), site.extras())
                : playAt(player, id, player.position(), player.getYRot(), null);
    }

    /**
     * Plays one cutscene for one player, pinned to a world spot and yaw. Returns whether it
     * started, having logged why when not.
     */
    public static boolean playAt(ServerPlayer player, Identifier id, Vec3 anchor, float yaw) {
        return playAt(player, id, anchor, yaw, null);
    }

    /**
     * {@link #playAt}, its script filled out first. The extras are top-level keys layered over
     * what the file said.
     */
    public static boolean playAt(ServerPlayer player, Identifier id,
                                 Vec3 anchor, float yaw, @Nullable JsonObject extras) {
        Loaded loaded = load(player.level().getServer(), id);
        // json and object are set together: both or neither. A null json means the file was
        // rejected and errors says why.
        if (loaded.json == null) {
            LOG.warn("Cutscene {} can't play: {}", id, String.join("; ", loaded.errors));
            return false;
        }
        JsonObject json = loaded.object;
        String text = loaded.json;
        // With no extras, the file's text is sent exactly as read.
        if (extras != null && !extras.isEmpty()) {
            // The loaded file is never touched; the merged copy is what the client receives,
            // and what is parsed here.
            json = json.deepCopy();
            for (String k : extras.keySet()) {
                // add replaces a key of the same name whole. There is no deep merge below the top
                // level.
                json.add(k, extras.get(k));
            }
            text = json.toString();
        }
        // Problems found by this parse are dropped. Only load's checks are reported.
        CutsceneScript script = CutsceneScript.parse(json, CutsceneScript.Report.SILENT);

        // Ids count up across all players from 1. The start is the server tick, which tick()
        // measures against.
        Session s = new Session(nextSession++, id, player.level().getServer().getTickCount(),
                script.length, player.level().dimension(), player.position(),
                player.getYRot(), player.getXRot(), script, anchor, yaw);
        PLAYING.put(player.getUUID(), s);
        player.setDeltaMovement(Vec3.ZERO);
        calm(player);
        // Marked seen as it starts, so a scene cut short still counts for playOnce.
        markSeen(player, id);

        ServerPlayNetworking.send(player, new CutscenePayloads.PlayS2C(
                s.id, id.toString(), text, anchor.x, anchor.y, anchor.z, yaw));
        return true;
    }

    /** Plays one cutscene for one player at a world spot unless they have seen it. */
    public static boolean playOnce(ServerPlayer player, Identifier id, Vec3 anchor, float yaw) {
        return !seen(player, id) && playAt(player, id, anchor, yaw);
    }

    /** {@link #playOnce} filled out, as {@link #playAt} above. */
    public static boolean playOnce(ServerPlayer player, Identifier id,
                                   Vec3 anchor, float yaw, @Nullable JsonObject extras) {
        return !seen(player, id) && playAt(player, id, anchor, yaw, extras);
    }

    /** Plays a cutscene for every player near a world spot. Returns how many it reached. */
    public static int playNear(ServerLevel level, Identifier id, Vec3 anchor, float yaw, double radius) {
        int n = 0;
        // Spectators are skipped. The distance is measured in a sphere around the anchor, in all
        // three axes.
        for (ServerPlayer p : level.players()) {
            if (!p.isSpectator() && p.position().distanceTo(anchor) <= radius
                    && playAt(p, id, anchor, yaw)) {
                n++;
            }
        }
        return n;
    }

    /** Ends at once, for every player in the level watching it, the cutscene pinned to {@code anchor}. */
    public static void stopAt(ServerLevel level, Identifier id, Vec3 anchor) {
        for (ServerPlayer p : level.players()) {
            Session s = PLAYING.get(p.getUUID());
            if (s != null && s.cutscene.equals(id) && s.anchor.equals(anchor)) stop(p);
        }
    }

    /** True while the player is held for a cutscene. */
    public static boolean isPlaying(Player player) {
        return PLAYING.containsKey(player.getUUID());
    }

    /** Ends a player's playback at once. */
    public static void stop(ServerPlayer player) {
        Session s = PLAYING.remove(player.getUUID());
        if (s != null) {
            ServerPlayNetworking.send(player, new CutscenePayloads.StopS2C(s.id));
        }
    }

    /** Whether the player has been shown the cutscene. */
    public static boolean seen(ServerPlayer player, Identifier id) {
        return player.getAttachedOrElse(SEEN, List.of()).contains(id.toString());
    }

    /** Marks a cutscene seen, as playing it does. */
    private static void markSeen(ServerPlayer player, Identifier id) {
        List<String> seen = player.getAttachedOrElse(SEEN, List.of());
        if (seen.contains(id.toString())) {
            return;
        }
        List<String> more = new ArrayList<>(seen);
        more.add(id.toString());
        // Stored as a fresh immutable copy. The attachment's value is replaced, never edited in
        // place.
        player.setAttached(SEEN, List.copyOf(more));
    }

    // ---------------------------------------------------------------------------------------
    // Files
    // ---------------------------------------------------------------------------------------

    /** Reads a cutscene id - bare names mean this mod - to a pelvanor_tempest path. */
    public static @Nullable Identifier id(String id) {
        // "intro" becomes pelvanor_tempest:intro. "ns:intro" is parsed as written. An id that fails
        // to parse gives null.
        return id.contains(":")
                ? Identifier.tryParse(id)
                : Identifier.tryBuild("pelvanor_tempest", id);
    }

    private static Loaded load(MinecraftServer server, Identifier id) {
        // pelvanor_tempest:intro is read from pelvanor_tempest:cutscenes/intro.json.
        String file = "cutscenes/" + id.getPath() + ".json";
        Identifier path = Identifier.fromNamespaceAndPath(id.getNamespace(), file);
        Optional<Resource> res = server.getResourceManager().getResource(path);
        if (res.isEmpty()) {
            return new Loaded(null, null, List.of("no file data/" + id.getNamespace() + "/" + file), List.of());
        }
        try (BufferedReader reader = res.get().openAsReader()) {
            StringBuilder text = new StringBuilder();
            char[] buf = new char[4096];
            // read returns -1 at the end. With a non-empty buffer it blocks rather than returning
            // 0, so > 0 ends only at the end.
            for (int n; (n = reader.read(buf)) > 0; ) {
                text.append(buf, 0, n);
            }
            // Throws when the file holds valid JSON that is not an object. The catch below turns
            // that into an error line.
            JsonObject json = JsonParser.parseString(text.toString()).getAsJsonObject();

            Problems problems = new Problems(file);
            for (String k : json.keySet()) {
                if (!CutsceneScript.TOP_FIELDS.contains(k)) {
                    problems.warn(k, "not a cutscene field (ignored)");
                }
            }
            // Validated through the shared definition parser; any error rejects the file.
            CutsceneDef def = CutsceneDef.parse(id, json, problems);
            if (def == null || !problems.ok()) {
                return new Loaded(null, null, problems.errors(), problems.warnings());
            }
            return new Loaded(text.toString(), json, List.of(), problems.warnings());
        } catch (Exception bad) {
            return new Loaded(null, null, List.of(file + ": " + bad.getMessage()), List.of());
        }
    }

    private static CutsceneScript.Report report(Problems p) {
        // Bridges the script's reports into the story Problems, so both parsers collect into one
        // list.
        return new CutsceneScript.Report() {
            @Override
            public void error(String where, String message) {
                p.error(where, message);
            }

            @Override
            public void warn(String where, String message) {
                p.warn(where, message);
            }
        };
    }

    // ---------------------------------------------------------------------------------------
    // The hold
    // ---------------------------------------------------------------------------------------

    /**
     * Holds every playing player fast and ends their cutscene past its time; the grace window
     * absorbs a dropped end packet.
     */
    private static void tick(MinecraftServer server) {
        if (PLAYING.isEmpty()) {
            return;
        }
        long now = server.getTickCount();
        // Removing through removeIf is what lets entries drop out during the walk. Returning true
        // ends the hold; the stop is sent first, and only when the player is still online.
        PLAYING.entrySet().removeIf(entry -> {
            Session s = entry.getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null || player.isRemoved() || player.isDeadOrDying()
                    || player.level().dimension() != s.dimension
                    || now - s.start > s.length + GRACE) {
                if (player != null) {
                    ServerPlayNetworking.send(player, new CutscenePayloads.StopS2C(s.id));
                }
                return true;
            }

            // Frozen in place. The client walks the camera; the body stands where the player
            // stood when it began.
            if (player.position().distanceToSqr(s.lock) > 0.0025 && !player.isPassenger()) {
                player.connection.teleport(s.lock.x, s.lock.y, s.lock.z, s.yRot, s.xRot);
            }
            player.setDeltaMovement(Vec3.ZERO);
            player.fallDistance = 0;

            // This matches at t = 0 and then every 5 ticks, so mobs that pick the player up again
            // are drawn off within a quarter second.
            if ((now - s.start) % 5 == 0) {
                calm(player);
            }
            holdActors(player, s, (int) (now - s.start));
            return false;
        });
    }

    /**
     * Turns each actor marked still toward the player and stops it moving while its face
     * event runs.
     */
    private static void holdActors(ServerPlayer player, Session s, int t) {
        for (CutsceneScript.Face f : s.script.faces) {
            // The window is inclusive at both ends: a face at 40 lasting 10 ticks holds from 40
            // through 50. Only faces marked still are held.
            if (t < f.at() || t > f.at() + f.ticks() || !f.still()) {
                continue;
            }
            Mob mob = actor(player.level(), s, f.actor());
            if (mob == null) {
                continue;
            }
            mob.getNavigation().stop();
            mob.getLookControl().setLookAt(player, 30f, 30f);
            // atan2 gives the angle from +x. Minecraft yaw 0 faces +z, hence the -90. For a player
            // one block +z of the mob, atan2(1, 0) = 90°, and 90 - 90 = 0, facing +z.
            float yaw = (float) Math.toDegrees(Math.atan2(
                    player.getZ() - mob.getZ(), player.getX() - mob.getX())) - 90f;
            mob.setYRot(yaw);
            mob.setYBodyRot(yaw);
            mob.setYHeadRot(yaw);
        }
    }

    /**
     * The mob playing the part: the one of a listed entity type nearest the spot it should be,
     * within the point's radius.
     */
    private static @Nullable Mob actor(ServerLevel level, Session s, CutsceneScript.Point p) {
        double[] v = p.nearSpot() != null ? s.script.spots.get(p.nearSpot()) : null;
        // Named spots are taken as written. Only a raw near offset is multiplied by the script's
        // scale.
        double k = v != null ? 1.0 : s.script.scale();
        if (v == null) {
            v = p.near();
        }
        Vec3 near = frame(s.anchor, s.yaw, v[0] * k, v[1] * k, v[2] * k);
        Mob best = null;
        // The box is a cube, so the search starts at the radius squared. This excludes its corners
        // and keeps only mobs inside the sphere. Because of <=, the last of equally near mobs
        // wins.
        double bestD = p.radius() * p.radius();
        for (Mob m : level.getEntitiesOfClass(Mob.class, new AABB(near, near).inflate(p.radius()),
                m -> p.entity().contains(
                        BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()).toString()))) {
            double d = m.distanceToSqr(near);
            if (d <= bestD) {
                bestD = d;
                best = m;
            }
        }
        return best;
    }

    /** A rig-space offset as a world spot: +z ahead of the rig along its yaw. */
    static Vec3 frame(Vec3 anchor, float yaw, double x, double y, double z) {
        double r = Math.toRadians(yaw);
        double fx = -Math.sin(r);
        double fz = Math.cos(r);
        // Turns a rig offset by the yaw. At yaw 0, (x, y, z) is added unchanged. At yaw 90, fx =
        // -1 and fz = 0, so (1, 0, 2) lands at anchor + (-2, 0, 1): two blocks ahead has become
        // two blocks toward -x.
        return anchor.add(fz * x + fx * z, y, -fx * x + fz * z);
    }

    /** Draws nearby mobs targeting the player off them mid-scene. */
    private static void calm(ServerPlayer player) {
        for (Mob mob : player.level().getEntitiesOfClass(Mob.class,
                player.getBoundingBox().inflate(CALM_RADIUS))) {
            if (mob.getTarget() == player) {
                mob.setTarget(null);
            }
            Brain<?> brain = mob.getBrain();
            // getMemory is only asked of brains that registered the module. The check is for mobs
            // whose brain lacks it.
            if (brain.checkMemory(MemoryModuleType.ATTACK_TARGET, MemoryStatus.REGISTERED)
                    && brain.getMemory(MemoryModuleType.ATTACK_TARGET).filter(t -> t == player).isPresent()) {
                mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
            }
        }
    }

    private static InteractionResult blocked(Player player) {
        return player instanceof ServerPlayer p && isPlaying(p)
                ? InteractionResult.FAIL : InteractionResult.PASS;
    }

    /** One player's playback as the server holds it. */
    private record Session(int id, Identifier cutscene, long start, int length,
                           ResourceKey<Level> dimension, Vec3 lock, float yRot, float xRot,
                           CutsceneScript script, Vec3 anchor, float yaw) {
    }

    /** One cutscene's file as the engine reads it: its text, its fields, or why it failed. */
    private record Loaded(@Nullable String json, @Nullable JsonObject object,
                          List<String> errors, List<String> warnings) {
    }

    // ---------------------------------------------------------------------------------------
    // Command
    // ---------------------------------------------------------------------------------------

    private static void registerCommand(com.mojang.brigadier.CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("cutscene")
                .requires(Commands.hasPermission(new PermissionCheck.Require(Permissions.COMMANDS_GAMEMASTER)))
                .then(Commands.literal("play")
                        .then(Commands.argument("id", StringArgumentType.string())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(ids(c.getSource().getServer()), b))
                                // Self: at you, facing where you face.
                                .executes(c -> playCommand(c.getSource(),
                                        List.of(c.getSource().getPlayerOrException()),
                                        StringArgumentType.getString(c, "id"), null, Float.NaN))
                                .then(Commands.argument("targets", EntityArgument.players())
                                        .executes(c -> playCommand(c.getSource(),
                                                EntityArgument.getPlayers(c, "targets"),
                                                StringArgumentType.getString(c, "id"), null, Float.NaN))
                                        .then(Commands.argument("anchor", Vec3Argument.vec3())
                                                .then(Commands.argument("yaw", FloatArgumentType.floatArg(-360, 360))
                                                        .executes(c -> playCommand(c.getSource(),
                                                                EntityArgument.getPlayers(c, "targets"),
                                                                StringArgumentType.getString(c, "id"),
                                                                Vec3Argument.getVec3(c, "anchor"),
                                                                FloatArgumentType.getFloat(c, "yaw"))))))))
                .then(Commands.literal("stop")
                        .executes(c -> stopCommand(c.getSource(),
                                List.of(c.getSource().getPlayerOrException())))
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(c -> stopCommand(c.getSource(), EntityArgument.getPlayers(c, "targets")))))
                .then(Commands.literal("check")
                        .then(Commands.argument("id", StringArgumentType.string())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(ids(c.getSource().getServer()), b))
                                .executes(c -> checkCommand(c.getSource(), StringArgumentType.getString(c, "id")))))
                .then(Commands.literal("forget")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(c -> {
                                    for (ServerPlayer p : EntityArgument.getPlayers(c, "targets")) {
                                        // Empties the list so playOnce plays every cutscene again.
                                        p.setAttached(SEEN, List.of());
                                    }
                                    c.getSource().sendSuccess(() ->
                                            Component.literal("Forgot every cutscene seen"), true);
                                    return 1;
                                }))));
    }

    /** Every cutscene file the server can see, for completion. */
    private static List<String> ids(MinecraftServer server) {
        List<String> out = new ArrayList<>();
        server.getResourceManager().listResources("cutscenes",
                        p -> p.getPath().endsWith(".json"))
                .keySet()
                .forEach(p -> {
                    String path = p.getPath().substring("cutscenes/".length(),
                            p.getPath().length() - ".json".length());
                    out.add(p.getNamespace().equals("pelvanor_tempest") ? path : p.getNamespace() + ":" + path);
                });
        return out;
    }

    private static int playCommand(CommandSourceStack src, Collection<ServerPlayer> targets,
                                   String raw, @Nullable Vec3 anchor, float yaw) {
        @Nullable Identifier id = id(raw);
        if (id == null) {
            src.sendFailure(Component.literal("Not a cutscene id: " + raw));
            return 0;
        }
        // Check before sending, so a broken cutscene is reported here rather than failing
        // quietly on the player's end.
        Loaded loaded = load(src.getServer(), id);
        if (loaded.json == null) {
            src.sendFailure(Component.literal("Cutscene " + id + " can't play:"));
            for (String e : loaded.errors) {
                src.sendFailure(Component.literal("  " + e));
            }
            return 0;
        }

        int n = 0;
        for (ServerPlayer p : targets) {
            if (playAt(p, id, anchor != null ? anchor : p.position(),
                    Float.isNaN(yaw) ? p.getYRot() : yaw)) {
                n++;
            }
        }
        // A final copy for the message lambda.
        int count = n;
        src.sendSuccess(() -> Component.literal("Playing " + id + " for " + count + " player(s)"), true);
        return n;
    }

    private static int stopCommand(CommandSourceStack src, Collection<ServerPlayer> targets) {
        for (ServerPlayer p : targets) {
            stop(p);
        }
        // Counts the targets named, whether or not each was playing.
        return targets.size();
    }

    /** Runs a cutscene's checks by name and reports the errors, warnings and a summary. */
    private static int checkCommand(CommandSourceStack src, String raw) {
        @Nullable Identifier id = id(raw);
        if (id == null) {
            src.sendFailure(Component.literal("Not a cutscene id: " + raw));
            return 0;
        }
        Loaded loaded = load(src.getServer(), id);
        for (String e : loaded.errors) {
            src.sendFailure(Component.literal(e));
        }
        for (String w : loaded.warnings) {
            src.sendSystemMessage(Component.literal(w).withStyle(net.minecraft.ChatFormatting.YELLOW));
        }
        if (loaded.json != null) {
            CutsceneScript script = CutsceneScript.parse(loaded.object, CutsceneScript.Report.SILENT);
            // Length is in ticks at 20 per second: 200 ticks shows as 10.0 s.
            src.sendSuccess(() -> Component.literal(id + ": ok, " + (script.length / 20f) + " s, "
                    + script.camera.size() + " camera keys, "
                    + script.events.size() + " events"), false);
            return 1;
        }
        return 0;
    }
}
