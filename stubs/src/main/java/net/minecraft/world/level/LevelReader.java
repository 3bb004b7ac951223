/** Stand-in for Minecraft's LevelReader: only what this mod uses; not the real library. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import org.jspecify.annotations.Nullable;

/** A readable level: blocks, biomes, heights, light and collisions. */
public interface LevelReader extends BlockGetter {
    Holder<Biome> getBiome(BlockPos pos);

    int getSeaLevel();

    RegistryAccess registryAccess();

    boolean isClientSide();

    int getSkyDarken();

    /** The y just above the top block of the column that counts for the type (the bottom when none does). */
    default int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = getMaxY(); y >= getMinY(); y--) {
            if (type.isOpaque().test(getBlockState(p.set(x, y, z)))) return y + 1;
        }
        return getMinY();
    }

    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    default boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    /** Nothing that blocks light stands above this position. */
    default boolean canSeeSky(BlockPos pos) {
        return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
    }

    default int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) return canSeeSky(pos) ? 15 : 0;
        // In this stub block light reaches only one block, the brightest of the block's own
        // emission and its six neighbours' less one, and sky light is 15 or 0. In Minecraft, light
        // spreads through the light engine across many blocks.
        int best = getLightEmission(pos);
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
            best = Math.max(best, getLightEmission(pos.relative(d)) - 1);
        }
        return Math.max(0, best);
    }

    default int getMaxLocalRawBrightness(BlockPos pos) {
        return Math.max(getBrightness(LightLayer.SKY, pos) - getSkyDarken(), getBrightness(LightLayer.BLOCK, pos));
    }

    default boolean hasChunkAt(BlockPos pos) {
        // Only the build height is checked here, whereas Minecraft also needs the chunk to be
        // loaded.
        return !isOutsideBuildHeight(pos);
    }

    default boolean hasChunk(int chunkX, int chunkZ) {
        // Every chunk counts as present in this stub, unlike Minecraft, which reports only chunks
        // that exist in the chunk source.
        return true;
    }

    default boolean isLoaded(BlockPos pos) {
        return hasChunkAt(pos);
    }

    LevelChunk getChunk(int chunkX, int chunkZ);

    default LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    default @Nullable LevelChunk getChunk(int chunkX, int chunkZ, net.minecraft.world.level.chunk.status.ChunkStatus status,
            boolean create) {
        // The status and create arguments are ignored here, so a chunk always comes back;
        // Minecraft can give null when create is false.
        return getChunk(chunkX, chunkZ);
    }

    default boolean containsAnyLiquid(AABB area) {
        int x0 = (int) Math.floor(area.minX), x1 = (int) Math.ceil(area.maxX);
        int y0 = (int) Math.floor(area.minY), y1 = (int) Math.ceil(area.maxY);
        int z0 = (int) Math.floor(area.minZ), z1 = (int) Math.ceil(area.maxZ);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                for (int z = z0; z < z1; z++) {
                    if (!getBlockState(p.set(x, y, z)).getFluidState().isEmpty()) return true;
                }
            }
        }
        return false;
    }

    /** True when no block collision box meets the area. */
    default boolean noCollision(AABB area) {
        return noCollision(null, area);
    }

    default boolean noCollision(Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }

    /** True when no block collision box meets the area (entities do not block in the stand-in). */
    default boolean noCollision(@Nullable Entity entity, AABB area) {
        int x0 = (int) Math.floor(area.minX) - 1, x1 = (int) Math.floor(area.maxX) + 1;
        int y0 = (int) Math.floor(area.minY) - 1, y1 = (int) Math.floor(area.maxY) + 1;
        int z0 = (int) Math.floor(area.minZ) - 1, z1 = (int) Math.floor(area.maxZ) + 1;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    p.set(x, y, z);
                    for (AABB b : getBlockState(p).getCollisionShape(this, p).toAabbs()) {
                        if (b.move(x, y, z).intersects(area)) return false;
                    }
                }
            }
        }
        return true;
    }
}
