/** Stand-in for Minecraft's ServerChunkCache: only what this mod uses; not the real library. The level's chunks and load tickets. */
package net.minecraft.server.level;

import java.util.ArrayList;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;
import org.jspecify.annotations.Nullable;

public class ServerChunkCache {
    /** A ticket keeping chunks around {@code pos} loaded. */
    public record Ticket(TicketType type, ChunkPos pos, int radius) {
    }

    private final ServerLevel level;
    private final List<Ticket> tickets = new ArrayList<>();
    private @Nullable ChunkGenerator generator;
    private @Nullable RandomState randomState;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getLevel() {
        return level;
    }

    /** The generator of this level's chunks: the one the host set, else the flat one with the level's own biomes. */
    public synchronized ChunkGenerator getGenerator() {
        if (generator == null) generator = new ChunkGenerator(new LevelBiomes(level));
        return generator;
    }

    public synchronized RandomState randomState() {
        if (randomState == null) randomState = new RandomState(level.getSeed());
        return randomState;
    }

    /** The biomes the level itself answers, as a biome source. */
    private static final class LevelBiomes extends BiomeSource {
        private final ServerLevel level;

        LevelBiomes(ServerLevel level) {
            this.level = level;
        }

        @Override
        protected MapCodec<? extends BiomeSource> codec() {
            return MapCodec.unit(this);
        }

        @Override
        protected Stream<Holder<Biome>> collectPossibleBiomes() {
            return Stream.of(level.getBiome(BlockPos.ZERO));
        }

        @Override
        public BiomeResolver createResolver(Climate.Sampler sampler) {
            return (x, y, z) -> level.getBiome(new BlockPos(QuartPos.toBlock(x), QuartPos.toBlock(y), QuartPos.toBlock(z)));
        }
    }

    /** Host side: the generator (and its noise state) this level's chunks come from. */
    public void setGenerator(ChunkGenerator generator, RandomState randomState) {
        this.generator = generator;
        this.randomState = randomState;
    }

    /** The chunk without loading it (the stand-in's flat world has every column, so never null). */
    public @Nullable LevelChunk getChunkNow(int x, int z) {
        return level.chunkNow(x, z);
    }

    /** The chunk, loaded first when {@code load} (running the chunk load event on a first load). */
    public @Nullable LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        return load ? level.getChunk(x, z) : level.chunkNow(x, z);
    }

    public synchronized void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.add(new Ticket(type, pos, radius));
    }

    public synchronized void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.remove(new Ticket(type, pos, radius));
    }

    public synchronized List<Ticket> tickets() {
        return List.copyOf(tickets);
    }
}
