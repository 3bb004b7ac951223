/** Stand-in for Minecraft's ClientLevel: only what this mod uses; not the real library. */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * The level as the client sees it. It follows the server's level it was made for: blocks,
 * entities, time and weather are read from that level.
 */
public class ClientLevel extends Level implements net.minecraft.client.renderer.block.BlockAndTintGetter {
    private final ClientPacketListener connection;
    private final Level source;
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    private final Holder<DimensionType> dimensionType;
    private final List<AbstractClientPlayer> players = new CopyOnWriteArrayList<>();

    public ClientLevel(ClientPacketListener connection, Level source) {
        super(source.dimension(), true);
        this.connection = connection;
        this.source = source;
        this.dimensionType = new DimensionHolder(source.dimension().identifier());
    }

    /** The server level this client level follows. */
    public Level source() { return source; }
    public ClientPacketListener connection() { return connection; }
    public ClientChunkCache getChunkSource() { return chunkSource; }
    public Holder<DimensionType> dimensionTypeRegistration() { return dimensionType; }

    @Override public BlockState getBlockState(BlockPos pos) { return source.getBlockState(pos); }
    @Override public BlockState @org.jspecify.annotations.Nullable [] sectionArray(int sx, int sy, int sz) { return source.sectionArray(sx, sy, sz); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return source.getBlockEntity(pos); }
    /** The followed level's chunk, without loading it on the server. */
    @Override public LevelChunk getChunk(int chunkX, int chunkZ) {
        return source instanceof net.minecraft.server.level.ServerLevel sl ? sl.chunkNow(chunkX, chunkZ) : source.getChunk(chunkX, chunkZ);
    }

    /** Chunks the client is sent around its player, in each direction. */
    private static final int VIEW_CHUNKS = 2;
    private final java.util.Set<Long> received = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * The server sends the client the loaded chunks around its player: each one this level did not have yet loads here,
     * running the client's chunk load event.
     */
    public void receiveChunksAround(Entity player) {
        int cx = player.getBlockX() >> 4, cz = player.getBlockZ() >> 4;
        for (int x = cx - VIEW_CHUNKS; x <= cx + VIEW_CHUNKS; x++) {
            for (int z = cz - VIEW_CHUNKS; z <= cz + VIEW_CHUNKS; z++) {
                if (source instanceof net.minecraft.server.level.ServerLevel sl && !sl.isChunkLoaded(x, z)) continue;
                if (received.add(((long) x << 32) | (z & 0xFFFFFFFFL))) {
                    net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(this, getChunk(x, z));
                }
            }
        }
    }
    /** Adds a client player (the local one); it stands in for the server's player of the same id. */
    public void addPlayer(AbstractClientPlayer player) {
        players.removeIf(p -> p.getId() == player.getId());
        players.add(player);
    }

    public void removePlayer(AbstractClientPlayer player) {
        players.remove(player);
    }

    /** The client's twin of a server entity: its client player if it has one, else the entity. */
    private Entity twin(Entity e) {
        if (e instanceof Player) {
            for (AbstractClientPlayer p : players) if (p.getId() == e.getId()) return p;
        }
        return e;
    }

    @Override
    public List<? extends Entity> entitiesView() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : source.entitiesView()) out.add(twin(e));
        return out;
    }

    @Override public List<AbstractClientPlayer> players() { return players; }

    @Override
    public Entity getEntity(int id) {
        Entity e = source.getEntity(id);
        return e == null ? null : twin(e);
    }

    @Override
    public Entity getEntity(UUID uuid) {
        Entity e = source.getEntity(uuid);
        return e == null ? null : twin(e);
    }

    @Override
    public Iterable<Entity> getAllEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : source.getAllEntities()) out.add(twin(e));
        return out;
    }
    @Override public long getGameTime() { return source.getGameTime(); }
    @Override public long getDayTime() { return source.getDayTime(); }
    @Override public boolean isRaining() { return source.isRaining(); }
    @Override public int getSkyDarken() { return source.getSkyDarken(); }
    @Override public Holder<Biome> getBiome(BlockPos pos) { return source.getBiome(pos); }

    /**
     * A sound the server sent (kept from {@code source}, this client's player) or one this client's player makes: it
     * plays here when {@code source} is this client's player; others hear it from the server.
     */
    @Override
    public void playSound(@org.jspecify.annotations.Nullable Entity source, double x, double y, double z,
            SoundEvent sound, SoundSource category, float volume, float pitch) {
        if (source == Minecraft.getInstance().player) playLocalSound(x, y, z, sound, category, volume, pitch, false);
    }

    /** Plays the sound at that spot on the client's sound manager. */
    @Override
    public void playLocalSound(double x, double y, double z, SoundEvent sound,
            SoundSource category, float volume, float pitch, boolean distanceDelay) {
        Minecraft.getInstance().getSoundManager().play(
                new SimpleSoundInstance(sound, category, volume, pitch, x, y, z, false));
    }

    /** The entities the renderer walks this frame: those of the followed level. */
    public Iterable<Entity> entitiesForRendering() { return getAllEntities(); }

    /** Sky light where nothing stands above, block light from the brightest emitter beside (as the level works it out). */
    @Override
    public int getBrightness(net.minecraft.world.level.LightLayer layer, BlockPos pos) {
        return source.getBrightness(layer, pos);
    }

    public net.minecraft.world.level.lighting.LevelLightEngine getLightEngine() {
        return net.minecraft.world.level.lighting.LevelLightEngine.EMPTY;
    }

    /**
     * The client's ambient display ticks around a point (the player): random blocks within 16 and
     * within 32 blocks get their {@code animateTick}, so nearer blocks are picked more often.
     */
    public void animateTick(int x, int y, int z) {
        net.minecraft.util.RandomSource random = getRandom();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < 667; i++) {
            doAnimateTick(x, y, z, 16, random, pos);
            doAnimateTick(x, y, z, 32, random, pos);
        }
    }

    private void doAnimateTick(int x, int y, int z, int range, net.minecraft.util.RandomSource random,
                               BlockPos.MutableBlockPos pos) {
        pos.set(x + random.nextInt(range) - random.nextInt(range), y + random.nextInt(range) - random.nextInt(range),
                z + random.nextInt(range) - random.nextInt(range));
        BlockState state = getBlockState(pos);
        if (!state.isAir()) state.getBlock().animateTick(state, this, pos.immutable(), random);
    }

    /** The shade of each block face in a world with a sky: top full, bottom half, sides between. */
    public net.minecraft.world.level.CardinalLighting cardinalLighting() {
        return new net.minecraft.world.level.CardinalLighting(0.5F, 1.0F, 0.8F, 0.8F, 0.6F, 0.6F);
    }

    /** The biome tint at a block, by the resolver. */
    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        return resolver.getColor(getBiome(pos).value(), pos.getX(), pos.getZ());
    }

    /** The dimension type of this level, known by the dimension's id. */
    private static final class DimensionHolder implements Holder<DimensionType> {
        private final Identifier id;
        private final DimensionType value = new DimensionType();

        DimensionHolder(Identifier id) { this.id = id; }

        @Override public DimensionType value() { return value; }
        @Override public boolean isBound() { return true; }
        @Override public boolean is(Identifier other) { return id.equals(other); }
        @Override public boolean is(ResourceKey<DimensionType> key) { return id.equals(key.identifier()); }
        @Override public boolean is(TagKey<DimensionType> tag) { return false; }
        @Override public Stream<TagKey<DimensionType>> tags() { return Stream.empty(); }
        @Override public Optional<ResourceKey<DimensionType>> unwrapKey() { return Optional.empty(); }
    }
}
