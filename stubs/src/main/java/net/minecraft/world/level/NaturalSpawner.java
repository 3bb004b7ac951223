/** Stand-in for Minecraft's NaturalSpawner: only what this mod uses; not the real library. */
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import org.jspecify.annotations.Nullable;

/** Natural mob spawning from the spawn lists of the biomes (see {@code Biome.getMobSettings}). */
public final class NaturalSpawner {
    /** Mobs spawn no nearer to a player than this. */
    private static final double MIN_PLAYER_DISTANCE = 24.0;
    /** How far (in x and z) from the spot the members of a group stand at most. */
    private static final int GROUP_SPREAD = 5;
    /** Tries for each member of a group. */
    private static final int TRIES_PER_MOB = 4;
    /** Chunks within this many chunks of a player take part in a spawning round. */
    private static final int ROUND_CHUNK_RADIUS = 8;
    /** The persistent categories (the animals, which stay) have a round this often, in ticks. */
    private static final int PERSISTENT_ROUND_TICKS = 400;
    /** The chunks a category's cap is given for: those within 8 chunks of one player. */
    private static final int CAP_CHUNKS = 289;

    private NaturalSpawner() {
    }

    /**
     * The level's natural spawning for a tick, while mob spawning is on: category by category (monsters neither on
     * peaceful nor with monster spawning off; the persistent categories every 400 ticks), each loaded chunk within 8
     * chunks of a player tries one group at a random spot of the chunk at or below its surface, while these chunks hold
     * fewer mobs of it (not kept for good) than its cap. The caps are the game's: a category's for the 289 chunks
     * around a player, in proportion to the chunks of the round.
     */
    public static void spawnAroundPlayers(ServerLevel level) {
        GameRules rules = level.getGameRules();
        if (!rules.get(GameRules.SPAWN_MOBS)) return;
        Map<Long, BlockPos> spots = new LinkedHashMap<>();
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator()) continue;
            int pcx = p.getBlockX() >> 4, pcz = p.getBlockZ() >> 4;
            for (int cx = pcx - ROUND_CHUNK_RADIUS; cx <= pcx + ROUND_CHUNK_RADIUS; cx++) {
                for (int cz = pcz - ROUND_CHUNK_RADIUS; cz <= pcz + ROUND_CHUNK_RADIUS; cz++) {
                    if (level.isChunkLoaded(cx, cz)) spots.computeIfAbsent(ChunkPos.pack(cx, cz), k -> randomSpot(level, k));
                }
            }
        }
        // The mobs of each category (not kept for good) in these chunks, counted once for the round.
        int[] counts = new int[MobCategory.values().length];
        for (Entity e : level.getAllEntities()) {
            if (e instanceof Mob m && !m.isPersistenceRequired()
                    && spots.containsKey(ChunkPos.pack(m.getBlockX() >> 4, m.getBlockZ() >> 4))) {
                counts[m.getType().getCategory().ordinal()]++;
            }
        }
        for (MobCategory category : MobCategory.values()) {
            if (category.isPersistent() && level.getGameTime() % PERSISTENT_ROUND_TICKS != 0) continue;
            if (category == MobCategory.MONSTER
                    && (level.getDifficulty() == Difficulty.PEACEFUL || !rules.get(GameRules.SPAWN_MONSTERS))) continue;
            int cap = category.getMaxInstancesPerChunk() * spots.size() / CAP_CHUNKS;
            if (cap <= 0) continue; // MISC (cap -1) never spawns naturally
            int i = category.ordinal();
            for (BlockPos spot : spots.values()) {
                if (counts[i] >= cap) break;
                spawnCategoryForPosition(category, level, level.getChunkAt(spot), spot, (type, l, pos, chunk) -> true,
                        (mob, chunk) -> counts[i]++);
            }
        }
    }

    /** A random spot of the chunk, from the bottom of the level up to the free block above its surface. */
    private static BlockPos randomSpot(ServerLevel level, long chunk) {
        RandomSource random = level.getRandom();
        int x = (ChunkPos.getX(chunk) << 4) + random.nextInt(16), z = (ChunkPos.getZ(chunk) << 4) + random.nextInt(16);
        int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
        return new BlockPos(x, random.nextIntBetweenInclusive(level.getMinY(), top), z);
    }

    /**
     * Tries one group of the category at the position: an entry of the category picked by weight from the spawn list
     * of the biome there, as many as its group size (at random in its range), each on its own spot within a few blocks
     * of the position (at its height), no nearer to a player than 24 blocks, where the kind's placement, the filter,
     * its spawn rules and its own check allow and its box meets no block; each is finalized (the group's data passed
     * along), added to the level, and told to the callback.
     */
    public static void spawnCategoryForPosition(MobCategory category, ServerLevel level, LevelChunk chunk, BlockPos pos,
            SpawnPredicate filter, AfterSpawnCallback callback) {
        RandomSource random = level.getRandom();
        MobSpawnSettings.SpawnerData data = pick(level.getBiome(pos).value().getMobSettings().getMobs(category), random);
        if (data == null) return;
        EntityType<?> type = data.type();
        int size = random.nextIntBetweenInclusive(data.minCount(), data.maxCount());
        SpawnGroupData group = null;
        for (int tries = 0, spawned = 0; spawned < size && tries < size * TRIES_PER_MOB; tries++) {
            BlockPos at = pos.offset(random.nextIntBetweenInclusive(-GROUP_SPREAD, GROUP_SPREAD), 0,
                    random.nextIntBetweenInclusive(-GROUP_SPREAD, GROUP_SPREAD));
            double x = at.getX() + 0.5, z = at.getZ() + 0.5;
            if (level.getNearestPlayer(x, at.getY(), z, MIN_PLAYER_DISTANCE, false) != null
                    || !SpawnPlacements.isSpawnPositionOk(type, level, at) || !filter.test(type, level, at, chunk)
                    || !SpawnPlacements.checkSpawnRules(type, level, EntitySpawnReason.NATURAL, at, random)
                    || !level.noCollision(type.getSpawnAABB(x, at.getY(), z))) continue;
            if (!(type.create(level, EntitySpawnReason.NATURAL) instanceof Mob mob)) return;
            mob.snapTo(x, at.getY(), z, random.nextFloat() * 360.0F, 0.0F);
            if (!mob.checkSpawnRules(level, EntitySpawnReason.NATURAL)) continue;
            mob.yHeadRot = mob.getYRot();
            mob.yBodyRot = mob.getYRot();
            group = mob.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.NATURAL, group);
            level.addFreshEntity(mob);
            callback.run(mob, chunk);
            spawned++;
        }
    }

    /** An entry picked at random, each as likely as its weight; null from an empty list. */
    private static MobSpawnSettings.@Nullable SpawnerData pick(List<MobSpawnSettings.SpawnerData> entries, RandomSource random) {
        int total = 0;
        for (MobSpawnSettings.SpawnerData e : entries) total += e.weight();
        if (total <= 0) return null;
        int roll = random.nextInt(total);
        for (MobSpawnSettings.SpawnerData e : entries) {
            roll -= e.weight();
            if (roll < 0) return e;
        }
        return null;
    }

    /** Whether a type may spawn at a position. */
    @FunctionalInterface
    public interface SpawnPredicate {
        boolean test(EntityType<?> type, ServerLevel level, BlockPos pos, LevelChunk chunk);
    }

    /** Told of each mob spawned. */
    @FunctionalInterface
    public interface AfterSpawnCallback {
        void run(Mob mob, LevelChunk chunk);
    }
}
