/** Stand-in for Minecraft's ServerLevel: only what this mod uses; not the real library. The server's side of a dimension. */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.gamerules.GameRules;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import org.jspecify.annotations.Nullable;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

public class ServerLevel extends Level implements WorldGenLevel, AttachmentTarget {
    private final MinecraftServer server;
    private final long seed;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final StructureManager structureManager = new StructureManager();
    private GlobalPos respawnData;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension, false);
        this.server = server;
        this.seed = seed;
        this.respawnData = GlobalPos.of(dimension, new BlockPos(0, GROUND_Y + 1, 0));
        // As the game keeps a save: the overworld's data in the world folder's data/, another level's under dimensions/.
        var id = dimension.identifier();
        this.dataStorage = new DimensionDataStorage(dimension == OVERWORLD
                ? server.getWorldPath(new LevelResource("data"))
                : server.getWorldPath(new LevelResource("dimensions")).resolve(id.getNamespace()).resolve(id.getPath()).resolve("data"));
        updateSkyBrightness();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    public GameRules getGameRules() {
        return server.getGameRules();
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    public boolean canSpawnEntitiesInChunk(ChunkPos pos) {
        return true;
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entitiesView()) if (e instanceof ServerPlayer p && !p.isRemoved()) out.add(p);
        return out;
    }

    /**
     * As the game's sound packet: each player of this level within the sound's range hears it on its client, all but a
     * player that made it (that one plays it on its own side).
     */
    @Override
    public void playSound(@Nullable Entity source, double x, double y, double z, SoundEvent sound, SoundSource category,
            float volume, float pitch) {
        double range = sound.getRange(volume);
        for (ServerPlayer p : players()) {
            if (p == source || p.distanceToSqr(x, y, z) >= range * range) continue;
            p.toClient(mc -> mc.level.playSound(mc.player, x, y, z, sound, category, volume, pitch));
        }
    }

    /** Every entity of the level that the test accepts. */
    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> type, Predicate<? super T> test) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            T t = type.tryCast(e);
            if (t != null && test.test(t)) out.add(t);
        }
        return out;
    }

    /** Adds the entity to the level's entities (its chunk loaded) and runs the entity load event; an entity already in it stays. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        boolean already = entitiesView().contains(entity) && entity.level() == this;
        if (!super.addFreshEntity(entity)) return false;
        if (already) return true;
        loadChunksAround(entity);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        return true;
    }

    // ---- chunks: a chunk loads when the level first provides it (an entity in it, a player near it, a load asked for) ----

    /** Chunks loaded around each player, in each direction. */
    private static final int PLAYER_CHUNK_RADIUS = 2;
    private final java.util.Map<Long, net.minecraft.world.level.chunk.LevelChunk> loadedChunks = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Set<Long> generatedChunks = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** The chunk, loaded if it was not: the chunk load event runs on a first load ({@code generated} the first time ever). */
    @Override
    public net.minecraft.world.level.chunk.LevelChunk getChunk(int chunkX, int chunkZ) {
        long key = ChunkPos.pack(chunkX, chunkZ);
        net.minecraft.world.level.chunk.LevelChunk chunk = loadedChunks.get(key);
        if (chunk != null) return chunk;
        boolean generated;
        synchronized (loadedChunks) {
            chunk = loadedChunks.get(key);
            if (chunk != null) return chunk;
            chunk = new net.minecraft.world.level.chunk.LevelChunk(this, new ChunkPos(chunkX, chunkZ));
            loadedChunks.put(key, chunk);
            generated = generatedChunks.add(key);
        }
        if (generated) getChunkSource().getGenerator().applyBiomeDecoration(this, chunk);
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(this, chunk, generated);
        return chunk;
    }

    @Override
    public net.minecraft.world.level.chunk.@Nullable LevelChunk getChunk(int chunkX, int chunkZ,
            net.minecraft.world.level.chunk.status.ChunkStatus status, boolean create) {
        return create ? getChunk(chunkX, chunkZ) : chunkNow(chunkX, chunkZ);
    }

    /**
     * The chunk without loading it: the loaded one, else a view of the (always present) flat world's column that is not
     * counted as loaded.
     */
    public net.minecraft.world.level.chunk.LevelChunk chunkNow(int chunkX, int chunkZ) {
        net.minecraft.world.level.chunk.LevelChunk chunk = loadedChunks.get(ChunkPos.pack(chunkX, chunkZ));
        return chunk != null ? chunk : new net.minecraft.world.level.chunk.LevelChunk(this, new ChunkPos(chunkX, chunkZ));
    }

    /** Whether the chunk has been loaded (the load event ran for it). */
    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        return loadedChunks.containsKey(ChunkPos.pack(chunkX, chunkZ));
    }

    /** Loads the entity's chunk, and for a player the chunks around it. */
    private void loadChunksAround(Entity e) {
        int cx = e.getBlockX() >> 4, cz = e.getBlockZ() >> 4;
        int r = e instanceof ServerPlayer ? PLAYER_CHUNK_RADIUS : 0;
        for (int x = cx - r; x <= cx + r; x++) {
            for (int z = cz - r; z <= cz + r; z++) getChunk(x, z);
        }
    }

    // ---- tracking: which entities each player's client is sent ----

    private final java.util.Map<ServerPlayer, java.util.Set<Entity>> tracked = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Each player tracks the entities within their type's tracking range that are sent to it; one coming into range
     * runs the start-tracking event.
     */
    private void updateTracking() {
        List<ServerPlayer> players = players();
        tracked.keySet().retainAll(players);
        for (ServerPlayer p : players) {
            java.util.Set<Entity> seen = tracked.computeIfAbsent(p, k -> java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>()));
            for (Entity e : getAllEntities()) {
                if (e == p) continue;
                double range = Math.max(1, e.getType().clientTrackingRange()) * 16.0;
                boolean inRange = Math.abs(e.getX() - p.getX()) <= range && Math.abs(e.getZ() - p.getZ()) <= range
                        && e.broadcastToPlayer(p);
                if (!inRange) {
                    seen.remove(e);
                } else if (seen.add(e)) {
                    net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents.START_TRACKING.invoker().onStartTracking(e, p);
                }
            }
            seen.removeIf(Entity::isRemoved);
        }
    }

    /** Adds a player that joined or arrived. */
    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
    }

    /** Takes a player that left out of the level. */
    public void removePlayer(ServerPlayer player) {
        // A player already taken out (e.g. dead and gone from the level) was unloaded then.
        boolean present = entitiesView().contains(player);
        player.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        if (present) ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(player, this);
        purgeRemovedEntities();
    }

    /** One tick of this level: time moves on and the sky darkens by it, booked block ticks that fell due run, then every entity ticks (a passenger after its vehicle); removed entities are unloaded. */
    public void tick() {
        advanceTime();
        updateSkyBrightness();
        for (BlockPos pos : takeDueBlockTicks()) {
            getBlockState(pos).tick(this, pos, getRandom());
        }
        randomTicks();
        net.minecraft.world.level.NaturalSpawner.spawnAroundPlayers(this);
        for (Entity e : getAllEntities()) {
            if (!e.isRemoved() && !e.isPassenger()) tickWithPassengers(e);
        }
        for (Entity e : getAllEntities()) {
            if (!e.isRemoved() && e.level() == this) loadChunksAround(e);
        }
        updateTracking();
        for (Entity e : entitiesView()) {
            if (e.isRemoved()) ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(e, this);
        }
        purgeRemovedEntities();
    }

    /** An entity's tick, then its passengers' ride ticks, so each sits where its vehicle went. */
    private static void tickWithPassengers(Entity e) {
        if (e.isPassenger()) e.rideTick();
        else e.tick();
        for (Entity p : e.getPassengers()) if (!p.isRemoved()) tickWithPassengers(p);
    }

    /** Chunks around each player whose blocks get random ticks, and how many random blocks per 16-block section a tick. */
    private static final int RANDOM_TICK_CHUNKS = 4;
    private static final int RANDOM_TICKS_PER_SECTION = 3;

    /** Random ticks: a few blocks picked at random in every section near a player tick if their block ticks randomly. */
    private void randomTicks() {
        java.util.Set<Long> done = new java.util.HashSet<>();
        int minSection = getMinY() >> 4;
        int maxSection = (getMinY() + getHeight() - 1) >> 4;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (ServerPlayer p : players()) {
            int pcx = p.getBlockX() >> 4, pcz = p.getBlockZ() >> 4;
            for (int cx = pcx - RANDOM_TICK_CHUNKS; cx <= pcx + RANDOM_TICK_CHUNKS; cx++) {
                for (int cz = pcz - RANDOM_TICK_CHUNKS; cz <= pcz + RANDOM_TICK_CHUNKS; cz++) {
                    if (!done.add(ChunkPos.pack(cx, cz))) continue;
                    for (int sy = minSection; sy <= maxSection; sy++) {
                        for (int i = 0; i < RANDOM_TICKS_PER_SECTION; i++) {
                            pos.set((cx << 4) + getRandom().nextInt(16), (sy << 4) + getRandom().nextInt(16), (cz << 4) + getRandom().nextInt(16));
                            var state = getBlockState(pos);
                            if (state.isRandomlyTicking()) state.randomTick(this, pos.immutable(), getRandom());
                        }
                    }
                }
            }
        }
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public long getSeed() {
        return seed;
    }

    /** Where players of this level respawn by default. */
    public GlobalPos getRespawnData() {
        return respawnData;
    }

    public void setRespawnData(GlobalPos respawnData) {
        this.respawnData = respawnData;
    }
}
