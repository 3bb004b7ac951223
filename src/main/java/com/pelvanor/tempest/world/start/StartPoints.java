/*
 * Moves players in a Tempest overworld to their race's start point, keeping one landing job per
 * player that the server tick advances until it lands them or gives up. A landing begins on a race
 * change seen in the tick, a call to wake, a death respawn far from the player's own respawn
 * point, or the command. Each of these ends in start, which loads the start point, works out the
 * block target, runs the candidate search on a background executor and stores a Job under the
 * player's UUID. Each tick the job takes the finished candidate list, holds a ticket on each
 * candidate's chunk in turn, and teleports the player to the first nearby column that passes the
 * standing checks. Chunk tickets are counted in a shared map so jobs on the same chunk share one,
 * and per-player state is dropped on disconnect and on server stop.
 */
package com.pelvanor.tempest.world.start;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.logging.LogUtils;
import com.pelvanor.tempest.RespawnEvents;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.species.Reincarnation;
import com.pelvanor.tempest.species.Species;
import com.pelvanor.tempest.world.gen.ContinentLayout;
import com.pelvanor.tempest.world.gen.RegionMapBiomeSource;
import com.pelvanor.tempest.world.gen.SpikeContinent;

import java.io.Reader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.permissions.PermissionCheck;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/// Sends players to their race's [start point][StartPoint]. The chosen spot is remembered in a persistent
/// attachment that is copied on death, and after a death respawn the player is sent back there unless their own
/// respawn point is close. The ground is found by a background search ([StartPointSearch]) and the landing chunk is
/// held by a ticket while it loads.
public final class StartPoints {
    static final Logger LOG = LogUtils.getLogger();

    /**
     * Stored with the block-position codec and kept across death, so afterRespawn can read the
     * spot set by the last landing.
     */
    public static final AttachmentType<BlockPos> START = AttachmentRegistry.create(
            PelvanorTempest.id("start_point"),
            builder -> builder.persistent(BlockPos.CODEC).copyOnDeath());

    /// How many ticks a job waits for a candidate's chunk to load before moving to the next candidate.
    private static final int LOAD_TIMEOUT = 280;

    /// How far a player may move from where the start was requested before an automatic start is dropped.
    private static final double MOVED = 16.0D;

    /// Horizontal nudge radius around each candidate column.
    private static final int NUDGE = 2;

    /**
     * Whether each online player had a species at the previous tick; tick compares it with the
     * current value to catch the moment a species is gained.
     */
    private static final Map<UUID, Boolean> HAD_RACE = new HashMap<>();
    /**
     * At most one pending landing per player; a new start replaces the previous job and releases
     * it.
     */
    private static final Map<UUID, Job> JOBS = new HashMap<>();
    /**
     * Live hold count per level and chunk; every hold adds a ticket, and letGo removes it only
     * once the count runs out.
     */
    private static final Map<Hold, Integer> HOLDS = new HashMap<>();
    /// Cached reflective handle to the region map's private layout field.
    private static @Nullable Field layoutField;

    private StartPoints() {}

    /**
     * Wires the tick loop, disconnect, server stop, respawn and command registration together;
     * without the tick hook, jobs would never advance.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(StartPoints::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            HAD_RACE.remove(handler.player.getUUID());
            // Removing the job without release would leave its chunk ticket and its hold count
            // behind.
            Job job = JOBS.remove(handler.player.getUUID());
            if (job != null) {
                job.release();
            }
        });
        // Jobs are released first so their tickets are removed through letGo, then every static
        // map is emptied so nothing carries over to another server run in the same JVM.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            JOBS.values().forEach(Job::release);
            JOBS.clear();
            HAD_RACE.clear();
            HOLDS.clear();
        });
        RespawnEvents.afterRespawn(StartPoints::afterRespawn);
        CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) -> registerCommand(dispatcher));
    }

    // Plumbing

    /// The layout behind a region map generator; `null` for any other generator or when it can't be read.
    public static @Nullable ContinentLayout layout(ChunkGenerator generator) {
        if (generator.getBiomeSource() instanceof RegionMapBiomeSource source) {
            try {
                // The Field is looked up on first use and reused on every later call.
                Field f = layoutField;
                if (f == null) {
                    f = RegionMapBiomeSource.class.getDeclaredField("layout");
                    f.setAccessible(true);
                    layoutField = f;
                }
                return (ContinentLayout) f.get(source);
            } catch (ReflectiveOperationException | RuntimeException e) {
                LOG.error("Can't read the region map's layout", e);
                return null;
            }
        }
        return null;
    }

    public static boolean isTempestWorld(MinecraftServer server) {
        // Only the overworld's biome source is checked, so the other dimensions never change the
        // answer.
        return server.overworld().getChunkSource().getGenerator().getBiomeSource() instanceof RegionMapBiomeSource;
    }

    /// The scale file's ratio; 150 when the file is absent, broken or gives no positive ratio.
    public static double ratio(ResourceManager resources) {
        Optional<Resource> res = resources.getResource(PelvanorTempest.id("start_points/scale.json"));
        if (res.isEmpty()) {
            return 150.0D;
        }
        try (Reader r = res.get().openAsReader()) {
            JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
            // A missing key falls back to 150; a value of 0 or below also gives 150. For example,
            // ratio -3 gives 150 and ratio 200 gives 200.
            double v = o.has("ratio") ? o.get("ratio").getAsDouble() : 150.0D;
            return v > 0.0D ? v : 150.0D;
        } catch (Exception e) {
            LOG.error("start_points/scale.json could not be read", e);
            return 150.0D;
        }
    }

    public static StartPointSearch.Ground ground(ServerLevel level) {
        // Collects the generator, random state, height range and sea level into one value that the
        // background search can be handed.
        return new StartPointSearch.Ground(level.getChunkSource().getGenerator(), level.getChunkSource().randomState(),
                LevelHeightAccessor.create(level.getMinY(), level.getHeight()), level.getSeaLevel());
    }

    // Wake-up

    private static void tick(MinecraftServer server) {
        // Read once per tick and shared by every player in the loop.
        boolean tempest = isTempestWorld(server);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            boolean has = Reincarnation.species(player) != null;
            // put returns the previous value, which is null on a player's first tick, so a player
            // who joins with a species only records true and isn't sent anywhere.
            Boolean before = HAD_RACE.put(player.getUUID(), has);
            // Fires only on a false-to-true change. A pending job, spectator mode, another
            // dimension, or having both a remembered start and an own respawn point in this level
            // each suppress it.
            if (tempest && before != null && !before && has && !JOBS.containsKey(player.getUUID())
                    && !player.isSpectator() && player.level() == server.overworld()
                    && (player.getAttached(START) == null || ownRespawn(player) == null)) {
                Species species = Reincarnation.species(player);
                // false picks the automatic overload, so the job is cancelled if the player
                // wanders off, and a missing start point is logged.
                start(player, species.id, null, null, false);
            }
        }
        // Finished jobs give up their ticket before being removed through the iterator, since the
        // map is being traversed.
        Iterator<Job> it = JOBS.values().iterator();
        while (it.hasNext()) {
            Job job = it.next();
            if (job.step(server)) {
                job.release();
                it.remove();
            }
        }
    }

    private static void afterRespawn(ServerPlayer oldPlayer, ServerPlayer player, boolean alive) {
        // Only respawns reported with alive false are handled, and only in a Tempest world.
        if (alive || !isTempestWorld(player.level().getServer())) {
            return;
        }
        BlockPos start = player.getAttached(START);
        Species species = Reincarnation.species(player);
        if (start == null || species == null || player.level() != player.level().getServer().overworld()) {
            return;
        }
        BlockPos own = ownRespawn(player);
        // 144 is 12 squared: an own respawn point within 12 blocks of where the player reappeared
        // keeps them there. At 10 blocks (100) they stay; at 13 blocks (169) they are sent to the
        // start.
        if (own != null && own.distToCenterSqr(player.position()) < 144.0D) {
            return;
        }
        // The remembered spot goes first in the candidate list, so the player returns to the same
        // place while it is still standable.
        start(player, species.id, null, start, false);
    }

    /// Sends a player who has a species, is not spectating and is in the overworld of a Tempest world to their
    /// race's start point; does nothing otherwise.
    public static void wake(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        Species species = Reincarnation.species(player);
        if (species == null || !isTempestWorld(server) || player.isSpectator() || player.level() != server.overworld()) {
            return;
        }
        // Recording the race as seen keeps the next tick from treating this as a new false-to-true
        // change.
        HAD_RACE.put(player.getUUID(), true);
        start(player, species.id, null, null, false);
    }

    private static @Nullable BlockPos ownRespawn(ServerPlayer player) {
        ServerPlayer.RespawnConfig config = player.getRespawnConfig();
        // Null when there is no respawn config or it points to another dimension, so callers only
        // ever compare positions within the player's current level.
        if (config == null || config.respawnData().dimension() != player.level().dimension()) {
            return null;
        }
        return config.respawnData().pos();
    }

    // The landing

    /// Starts the ground search and the landing for [player]; false when [race] has no start point. [remembered],
    /// if given, is tried before the searched candidates; [feedback] receives the outcome.
    public static boolean start(ServerPlayer player, String race, @Nullable String option, @Nullable BlockPos remembered,
            @Nullable CommandSourceStack feedback) {
        // The public entry passes true, so the job survives the player moving and no warning is
        // logged for a missing point.
        return start(player, race, option, remembered, feedback, true);
    }

    private static boolean start(ServerPlayer player, String race, @Nullable String option, @Nullable BlockPos remembered,
            boolean fromCommand) {
        return start(player, race, option, remembered, null, fromCommand);
    }

    private static boolean start(ServerPlayer player, String race, @Nullable String option, @Nullable BlockPos remembered,
            @Nullable CommandSourceStack feedback, boolean fromCommand) {
        MinecraftServer server = player.level().getServer();
        ResourceManager resources = server.getResourceManager();
        Optional<StartPoint> point = StartPoint.load(resources, race, option);
        if (point.isEmpty()) {
            // Automatic starts log a missing point; command starts report it to the sender in run
            // instead.
            if (!fromCommand) {
                LOG.warn("No start point for race {}: the player keeps the world spawn", race);
            }
            return false;
        }
        ServerLevel level = server.overworld();
        // layout is null for other generators and is handed to target and search as is.
        ContinentLayout layout = layout(level.getChunkSource().getGenerator());
        BlockPos target = StartPointSearch.target(point.get(), layout, ratio(resources));
        StartPointSearch.Ground ground = ground(level);
        // The search runs on the background executor, so tick never waits on it; its inputs are
        // all computed here on the server thread first.
        CompletableFuture<List<BlockPos>> found = CompletableFuture.supplyAsync(() -> {
            List<BlockPos> list = new ArrayList<>();
            if (remembered != null) {
                list.add(remembered);
            }
            list.addAll(StartPointSearch.search(point.get(), target, layout, ground));
            return list;
        }, Util.backgroundExecutor());
        // origin is the position at request time, from which step measures MOVED. A replaced job
        // gives up its ticket right away.
        Job old = JOBS.put(player.getUUID(), new Job(player.getUUID(), point.get(), target, level, player.position(),
                found, feedback, fromCommand));
        if (old != null) {
            old.release();
        }
        // true only means a job was queued, not that a spot will be found.
        return true;
    }

    /// One pending landing: the async search, the held chunk ticket and the waiting player. Each candidate's chunk
    /// is loaded and the live columns around it are checked for a standing spot.
    private static final class Job {
        final UUID player;
        final StartPoint point;
        final BlockPos target;
        final ServerLevel level;
        final Vec3 origin;
        final CompletableFuture<List<BlockPos>> found;
        final @Nullable CommandSourceStack feedback;
        final boolean fromCommand;
        /**
         * Null until the future is joined; then the remembered spot, if any, followed by the
         * search results in order.
         */
        @Nullable List<BlockPos> candidates;
        int index;
        /**
         * The chunk held for the candidate at index, and how many ticks have been spent waiting
         * for it to load.
         */
        @Nullable ChunkPos ticket;
        int waited;

        Job(UUID player, StartPoint point, BlockPos target, ServerLevel level, Vec3 origin,
                CompletableFuture<List<BlockPos>> found, @Nullable CommandSourceStack feedback, boolean fromCommand) {
            this.player = player;
            this.point = point;
            this.target = target;
            this.level = level;
            this.origin = origin;
            this.found = found;
            this.feedback = feedback;
            this.fromCommand = fromCommand;
        }

        /// Runs one tick of the job; true once it is finished (landed, impossible, or the player left).
        boolean step(MinecraftServer server) {
            // The player is looked up by UUID every tick rather than kept, so the new entity
            // created by a respawn is still found.
            ServerPlayer p = server.getPlayerList().getPlayer(player);
            if (p == null || p.isRemoved()) {
                return true;
            }
            // Automatic starts are dropped if the player turns spectator, changes level or moves
            // more than 16 blocks from origin; command starts ignore all three.
            if (!fromCommand && (p.isSpectator() || p.level() != level || p.position().distanceTo(origin) > MOVED)) {
                return true;
            }
            if (candidates == null) {
                // join is reached only after isDone, so it never blocks the server thread.
                if (!found.isDone()) {
                    return false;
                }
                try {
                    candidates = found.join();
                } catch (RuntimeException e) {
                    LOG.error("Start point search for {} failed", point.race(), e);
                    return true;
                }
                if (candidates.isEmpty()) {
                    LOG.warn("No dry ground near the {} start point ({}, {}): the player stays put", point.race(),
                            target.getX(), target.getZ());
                    reply(Component.literal("No safe ground near " + point.place() + " (" + target.getX() + ", "
                            + target.getZ() + ")"), true);
                    return true;
                }
            }
            while (index < candidates.size()) {
                BlockPos c = candidates.get(index);
                ChunkPos chunk = ChunkPos.containing(c);
                // A new ticket is taken only when the candidate's chunk differs from the held one,
                // so consecutive candidates in one chunk reuse both the ticket and its wait count.
                if (ticket == null || !ticket.equals(chunk)) {
                    release();
                    ticket = chunk;
                    waited = 0;
                    hold(level, chunk);
                }
                // getChunkNow reports only chunks already fully loaded. A candidate gets 280
                // ticks, about 14 seconds at 20 ticks per second, before it is skipped. Later
                // candidates in that same chunk find waited already at the limit and are skipped
                // on the same tick.
                if (level.getChunkSource().getChunkNow(chunk.x(), chunk.z()) == null) {
                    if (++waited < LOAD_TIMEOUT) {
                        return false;
                    }
                    index++;
                    continue;
                }
                // The live player is passed so the body box matches their current pose.
                BlockPos spot = stand(level, c, p, point.terrain());
                if (spot != null) {
                    arrive(p, spot);
                    return true;
                }
                index++;
            }
            // Reached when every candidate was skipped or had no standable column.
            reply(Component.literal("The ground near " + point.place() + " isn't safe to stand on"), true);
            return true;
        }

        void arrive(ServerPlayer p, BlockPos spot) {
            // Centers the player on the block, keeps the yaw and levels the pitch; the empty
            // relative set makes every coordinate absolute.
            p.teleportTo(level, spot.getX() + 0.5D, spot.getY(), spot.getZ() + 0.5D, Set.of(), p.getYRot(), 0.0F, true);
            // Clears fall distance gathered before the teleport so it isn't applied on landing.
            p.fallDistance = 0.0D;
            // The landed spot becomes the remembered start that later death respawns try first.
            p.setAttached(START, spot);
            // The translation key is per race, with the start point's place name as the fallback
            // text.
            Component place = Component.translatableWithFallback(
                    "start_point.pelvanor_tempest." + point.race(), point.place());
            p.sendSystemMessage(Component.translatableWithFallback("start_point.pelvanor_tempest.woke",
                    "You wake near %s.", place).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            // Sends a line such as "r start (P): target 100, 200 -> 101 70 199" to the command
            // sender; automatic jobs have no sender.
            reply(Component.literal(String.format(Locale.ROOT, "%s start (%s%s): target %d, %d -> %d %d %d",
                    point.race(), point.place(), point.option().isEmpty() ? "" : ", option " + point.option(),
                    target.getX(), target.getZ(), spot.getX(), spot.getY(), spot.getZ())), false);
        }

        void reply(Component text, boolean failure) {
            // Automatic jobs carry no feedback source, so their replies are dropped.
            if (feedback == null) {
                return;
            }
            if (failure) {
                feedback.sendFailure(text);
            } else {
                feedback.sendSuccess(() -> text, false);
            }
        }

        /// Drops the held chunk ticket, if any.
        void release() {
            if (ticket != null) {
                letGo(level, ticket);
            }
            // Cleared even when nothing was held, so a later step always takes a fresh ticket.
            ticket = null;
        }
    }

    // Chunk holds: counted per level and chunk so overlapping jobs share one ticket, which is removed when the
    // last holder lets go.

    private static void hold(ServerLevel level, ChunkPos chunk) {
        // Each call adds a ticket of radius 1 and bumps the count; a job holds once per chunk
        // switch, right after releasing its previous chunk.
        HOLDS.merge(new Hold(level, chunk), 1, Integer::sum);
        level.getChunkSource().addTicketWithRadius(TicketType.PORTAL, chunk, 1);
    }

    private static void letGo(ServerLevel level, ChunkPos chunk) {
        Hold key = new Hold(level, chunk);
        // Counts above 1 drop by one and keep the ticket; a count of 1, or no entry at all,
        // removes the entry and the ticket. Example: two jobs hold one chunk, count 2; the first
        // letGo leaves 1, and the second removes the ticket.
        Integer left = HOLDS.computeIfPresent(key, (k, n) -> n > 1 ? n - 1 : null);
        if (left == null) {
            level.getChunkSource().removeTicketWithRadius(TicketType.PORTAL, chunk, 1);
        }
    }

    /**
     * Record equality on level and chunk lets a fresh Hold find the same map entry.
     */
    private record Hold(ServerLevel level, ChunkPos chunk) {}

    // Standing on the land

    /// The closest column in the 5x5 around [column] whose top is above sea level, standable for [player]'s current
    /// pose and, when [terrain] asks for it, outside any structure; `null` when none qualifies.
    static @Nullable BlockPos stand(ServerLevel level, BlockPos column, ServerPlayer player, StartPoint.Terrain terrain) {
        BlockPos best = null;
        // Squared distance of the best column so far; Long.MAX_VALUE lets the first qualifying
        // column win.
        long bestD = Long.MAX_VALUE;
        for (int dx = -NUDGE; dx <= NUDGE; dx++) {
            for (int dz = -NUDGE; dz <= NUDGE; dz++) {
                int x = column.getX() + dx;
                int z = column.getZ() + dz;
                // Neighbours can fall in an adjacent chunk that no job holds; if it isn't loaded,
                // that column is skipped rather than loaded.
                if (level.getChunkSource().getChunkNow(x >> 4, z >> 4) == null) {
                    continue;
                }
                // The heightmap gives the first position above the top motion-blocking block that
                // isn't leaves, which is used as the feet position.
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                BlockPos feet = new BlockPos(x, y, z);
                // Feet at or below sea level are rejected; with sea level 63, y 63 fails and y 64
                // passes.
                if (y <= level.getSeaLevel() || !standable(level, feet, player)) {
                    continue;
                }
                // The predicate accepts any structure, so any structure piece at the feet rules
                // the column out.
                if (terrain.avoidStructures() && level.structureManager().getStructureWithPieceAt(feet, h -> true).isValid()) {
                    continue;
                }
                // Squared offset from the centre column. Because the comparison is strict, ties
                // keep the first column seen in dx-then-dz order, so (-1, 0) beats (0, -1) at
                // distance 1.
                long d = (long) dx * dx + (long) dz * dz;
                if (d < bestD) {
                    bestD = d;
                    best = feet;
                }
            }
        }
        return best;
    }

    private static boolean standable(ServerLevel level, BlockPos feet, ServerPlayer player) {
        BlockState ground = level.getBlockState(feet.below());
        // Leaves, logs and any block holding fluid, waterlogged ones included, are refused as
        // ground.
        if (ground.is(BlockTags.LEAVES) || ground.is(BlockTags.LOGS) || !ground.getFluidState().isEmpty()) {
            return false;
        }
        // A block without a collision shape can't carry the player.
        if (ground.getCollisionShape(level, feet.below()).isEmpty()) {
            return false;
        }
        // every chunk the player's box touches at their current pose must be loaded before checking collisions
        AABB body = player.getDimensions(player.getPose()).makeBoundingBox(feet.getX() + 0.5D, feet.getY(), feet.getZ() + 0.5D);
        for (int cx = Mth.floor(body.minX) >> 4; cx <= Mth.floor(body.maxX) >> 4; cx++) {
            for (int cz = Mth.floor(body.minZ) >> 4; cz <= Mth.floor(body.maxZ) >> 4; cz++) {
                if (level.getChunkSource().getChunkNow(cx, cz) == null) {
                    return false;
                }
            }
        }
        // The spot passes only if the box hits no blocks or entities' colliders and touches no
        // liquid.
        return level.noCollision(player, body) && !level.containsAnyLiquid(body);
    }

    // Command

    private static void registerCommand(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Builds /tempest startpoint <race>, optionally followed by where or an option, and
        // requires gamemaster permission.
        dispatcher.register(Commands.literal("tempest")
                .then(Commands.literal("startpoint")
                        .requires(Commands.hasPermission(new PermissionCheck.Require(Permissions.COMMANDS_GAMEMASTER)))
                        .then(Commands.argument("race", StringArgumentType.word()).suggests((c, b) -> SharedSuggestionProvider
                                        .suggest(raceIds(), b))
                                .executes(c -> run(c, null, false))
                                .then(Commands.literal("where").executes(c -> run(c, null, true)))
                                .then(Commands.argument("option", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(StartPoint
                                                .load(c.getSource().getServer().getResourceManager(),
                                                        StringArgumentType.getString(c, "race"), null)
                                                .map(StartPoint::options).orElse(List.of()), b))
                                        .executes(c -> run(c, StringArgumentType.getString(c, "option"), false))))));
    }

    /**
     * Used only for suggestions; an unknown race is still accepted by the parser and rejected in
     * run.
     */
    private static List<String> raceIds() {
        List<String> ids = new ArrayList<>();
        for (Species s : Species.values()) {
            ids.add(s.id);
        }
        return ids;
    }

    /**
     * Returns 1 when the report was sent and, unless only the report was asked for, a landing was
     * queued; returns 0 on failure.
     */
    private static int run(CommandContext<CommandSourceStack> c, @Nullable String option, boolean whereOnly) {
        CommandSourceStack src = c.getSource();
        String race = StringArgumentType.getString(c, "race");
        MinecraftServer server = src.getServer();
        Optional<StartPoint> point = StartPoint.load(server.getResourceManager(), race, option);
        if (point.isEmpty()) {
            src.sendFailure(Component.literal(option == null ? "No start point for " + race
                    : race + " has no option " + option));
            return 0;
        }
        ContinentLayout layout = layout(server.overworld().getChunkSource().getGenerator());
        double ratio = ratio(server.getResourceManager());
        BlockPos target = StartPointSearch.target(point.get(), layout, ratio);
        StartPoint sp = point.get();
        // (int) truncates the ratio, so 150.7 shows as 1:150; the label names which mapping
        // produced the target.
        String how = layout == null ? "not a Tempest world: canon scale 1:" + (int) ratio
                : layout == SpikeContinent.INSTANCE ? "spike stand-in mapping" : "1:" + (int) ratio;
        src.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "%s: near %s, map %.0f, %.0f km -> blocks %d, %d (%s), radius %d%s%s",
                race, sp.place(), sp.kmX(), sp.kmZ(), target.getX(), target.getZ(), how, sp.radius(),
                sp.option().isEmpty() ? "" : ", option " + sp.option() + " of " + sp.options(),
                sp.pending().isEmpty() ? "" : ", waits on " + sp.pending())), false);
        // where only reports and moves nobody, so it also works from the console.
        if (whereOnly) {
            return 1;
        }
        // getPlayer gives null for non-player sources such as the console or a command block.
        ServerPlayer player = src.getPlayer();
        if (player == null) {
            src.sendFailure(Component.literal("Only a player can be sent to a start point"));
            return 0;
        }
        // Passing src makes this a command start with feedback. Its result is ignored because the
        // point was already found to exist above.
        start(player, race, option, null, src);
        return 1;
    }
}
