/** Stand-in for Minecraft's ServerChunkCache: only what this mod uses; not the real library. The level's chunks and load tickets. */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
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

    public ChunkGenerator getGenerator() {
        if (generator == null) throw new IllegalStateException("No chunk generator set for " + level);
        return generator;
    }

    public RandomState randomState() {
        if (randomState == null) throw new IllegalStateException("No random state set for " + level);
        return randomState;
    }

    /** Host side: the generator (and its noise state) this level's chunks come from. */
    public void setGenerator(ChunkGenerator generator, RandomState randomState) {
        this.generator = generator;
        this.randomState = randomState;
    }

    /** The chunk if it is loaded (every chunk of the stand-in's level is). */
    public @Nullable LevelChunk getChunkNow(int x, int z) {
        return level.getChunk(x, z);
    }

    public @Nullable LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        return level.getChunk(x, z);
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
