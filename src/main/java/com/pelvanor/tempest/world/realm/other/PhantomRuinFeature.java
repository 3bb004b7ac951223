package com.pelvanor.tempest.world.realm.other;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.art.OtherworldBlocks;
import com.pelvanor.tempest.art.OtherworldBuildBlocks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Places a phantom ruin from a structure template on ground near the
 * chunk centre, away from the world origin.
 */
public record PhantomRuinFeature(int minDistance) implements Feature {

    /**
     * Defaults to 640 blocks from the origin.
     */
    public static final MapCodec<PhantomRuinFeature> CODEC = RecordCodecBuilder.mapCodec(i ->
        i.group(
            Codec.intRange(0, 100000).optionalFieldOf("min_distance", 640).forGetter(PhantomRuinFeature::minDistance)
        ).apply(i, PhantomRuinFeature::new));

    public static final ResourceKey<LootTable> LOOT =
        ResourceKey.create(Registries.LOOT_TABLE, PelvanorTempest.id("chests/phantom_base"));

    /**
     * Ruin templates.
     */
    public static final String[] KINDS = {
        "ruin_hall", "ruin_tower", "ruin_court", "ruin_quarters"
    };
    /**
     * Must match KINDS in length and sum to 11, the bound in place(). Otherwise the pick loop runs
     * off the array.
     */
    private static final int[] WEIGHTS = {3, 3, 2, 3};

    /**
     * What a ruin's floor may be.
     */
    private static final Block[] FLOOR = {
        OtherworldBuildBlocks.PHANTOM_STONE_TILES,
        OtherworldBlocks.PHANTOM_STONE_BRICKS,
        OtherworldBlocks.CRACKED_PHANTOM_STONE_BRICKS,
        OtherworldBlocks.MAGICULE_MASS_CRUST,
        OtherworldBlocks.CONDENSED_MAGICULE
    };

    public MapCodec<PhantomRuinFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
        // Horizontal distance only; y does not count.
        if (Math.hypot(pos.getX(), pos.getZ()) < minDistance) return false;

        // & ~15 rounds down for negatives too, e.g. x = -5 gives -16 + 8 = -8.
        int cx = (pos.getX() & ~15) + 8;
        int cz = (pos.getZ() & ~15) + 8;
        // Ground must lie within 4 of the block below pos.
        int fy = top(level, cx, cz, pos.getY() - 1);
        if (fy == Integer.MIN_VALUE) return false;

        // Weighted pick of the first kind to try.
        int pick = random.nextInt(11);
        // 0-2 hall, 3-5 tower, 6-7 court, 8-10 quarters.
        int k = 0;
        while (pick >= WEIGHTS[k]) {
            pick -= WEIGHTS[k++];
        }
        Rotation rot = Rotation.getRandom(random);

        // If the picked kind cannot stand here, try other kinds before
        // giving up.
        int skip = random.nextInt(KINDS.length);
        for (int n = 0; n < KINDS.length; n++) {
            // The first try is the weighted pick. Later tries use an order rotated by skip, and
            // the first pick is never retried.
            int kind = n == 0 ? k : (k + 1 + (skip + n - 1) % (KINDS.length - 1)) % KINDS.length;
            if (n > 0 && kind == k) continue;

            // Every try uses the same rotation.
            if (placeKind(level, random, KINDS[kind], cx, cz, fy, rot, true)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Lay one ruin. Returns false, placing nothing, if the template is
     * missing or has no floor, or, when {@code check} is set, if the
     * ground under most of its floor is not there to be stood on.
     */
    public static boolean placeKind(WorldGenLevel level, RandomSource random, String kind,
                                    int cx, int cz, int y, Rotation rot, boolean check) {
        MinecraftServer server = level.getServer();
        // Nothing is placed without a server to load templates from.
        if (server == null) return false;

        Optional<StructureTemplate> t = server.getStructureTemplateManager()
            .get(PelvanorTempest.id("phantom_ruins/" + kind));
        if (t.isEmpty()) return false;

        StructurePlaceSettings settings = new StructurePlaceSettings()
            .setRotation(rot)
            .setIgnoreEntities(true);

        // Measured at ZERO to find the template's centre, so the origin puts that centre on cx,
        // cz.
        BoundingBox bb = t.get().getBoundingBox(settings, BlockPos.ZERO);
        BlockPos origin = new BlockPos(
            cx - (bb.minX() + bb.maxX()) / 2,
            y,
            cz - (bb.minZ() + bb.maxZ()) / 2);

        // Floor cells at floor height, one per column.
        Set<Long> floor = new HashSet<>();
        // Besides listing the cells, floor also serves as the column lookup for the edge test.
        List<BlockPos> cells = new ArrayList<>();
        for (Block b : FLOOR) {
            for (var info : t.get().filterBlocks(origin, settings, b)) {
                // Only blocks exactly at floor height count, one per x, z column.
                if (info.pos().getY() == y && floor.add(BlockPos.asLong(info.pos().getX(), 0, info.pos().getZ()))) {
                    cells.add(info.pos());
                }
            }
        }
        if (cells.isEmpty()) return false;

        if (check) {
            int ok = 0;
            for (BlockPos c : cells) {
                int top = top(level, c.getX(), c.getZ(), y);
                if (top != Integer.MIN_VALUE && Math.abs(top - y) <= 4) ok++;
            }

            // At least three cells in four need ground near floor height.
            if (ok * 4 < cells.size() * 3) return false;
        }

        // Placed before the fill so the fill stops at the template's own solid blocks.
        t.get().placeInWorld(level, origin, origin, settings, random, Block.UPDATE_CLIENTS);

        // Fill up to eight blocks under each floor cell: bricks at the
        // edges, mass inside.
        BlockState brick = OtherworldBlocks.PHANTOM_STONE_BRICKS.defaultBlockState();
        BlockState mass = OtherworldBlocks.MAGICULE_MASS.defaultBlockState();

        for (BlockPos c : cells) {
            boolean edge = false;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                // A cell is an edge if any horizontal neighbour column has no floor.
                edge |= !floor.contains(BlockPos.asLong(
                    c.getX() + d.getStepX(), 0, c.getZ() + d.getStepZ()));
            }

            BlockPos q = c.below();
            // Stops at the first solid block, so existing ground is never replaced.
            for (int n = 0; n < 8 && !solid(level, q); n++, q = q.below()) {
                level.setBlock(q, edge ? brick : mass, Block.UPDATE_CLIENTS);
            }
        }

        // A coffer left bare of its loot table is just an empty box.
        for (var info : t.get().filterBlocks(origin, settings, OtherworldBuildBlocks.PHANTOM_COFFER)) {
            // The coffers must already exist for their loot tables to be set.
            RandomizableContainer.setBlockEntityLootTable(level, random, info.pos(), LOOT);
        }

        return true;
    }

    /**
     * The top solid block of a column, within four of {@code y}, or
     * {@link Integer#MIN_VALUE} if there is none such.
     */
    static int top(WorldGenLevel level, int x, int z, int y) {
        // Scans down from y + 4 to y - 4 and returns the first solid block, which may not be the
        // column's true top.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, y + 4, z);
        while (p.getY() >= y - 4) {
            if (solid(level, p)) return p.getY();
            p.move(Direction.DOWN);
        }

        return Integer.MIN_VALUE;
    }

    private static boolean solid(WorldGenLevel level, BlockPos p) {
        return !level.getBlockState(p).getCollisionShape(level, p).isEmpty();
    }
}
