/*
 * Carves underground lairs into the world during chunk decoration and then furnishes them with
 * floor, ceiling, wall and web detail. For each chunk, place looks at every tile whose lair could
 * reach the chunk, asks Caverns.site for that tile's lair, and carves only the lairs whose reach
 * box overlaps the chunk. build derives a lair from seed hashes and one seeded RandomSource, so
 * every chunk that looks at the same tile sees the same shape. The shape consists of body, tubes,
 * chambers, pillars, strands and way in. carve first clips the lair's routes to the chunk. It then
 * cuts or lines blocks, digs the way in, decorates air cells, and for some kinds adds webs and an
 * ore ring. Four static atomic counters collect timing across every instance and thread, and
 * stats() reads them.
 */
package com.pelvanor.tempest.world.gen.caverns;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.art.CaveBlocksCold;
import com.pelvanor.tempest.art.LairBlocks;
import com.pelvanor.tempest.world.gen.ContinentLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * Underground lairs: at most one candidate per {@link #cell}-sized tile, built once per tile and carved chunk by chunk.
 *
 * @param cell tile size; one lair candidate per tile
 * @param chance per-tile chance that a lair is rolled
 * @param kinds weighted pool, filtered per tile by region
 * @param keepOut circles (centre in km, radius in blocks) where no lair may spawn
 * @param oreRing id of the feature placed in a ring around the lair
 */
public record CavernFeature(int cell, float chance, List<Entry> kinds, List<KeepOut> keepOut,
                            Identifier oreRing) implements Feature {

    /** A lair kind, the regions it may appear in, its pick weight and an extra chance once picked. */
    public record Entry(LairKind kind, List<String> regions, int weight, float chance) {
        /**
         * Regions are required, weight defaults to 1 within 1..100, and chance defaults to 1, so
         * an entry without a chance is always kept once the weighted pick lands on it.
         */
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                LairKind.CODEC.fieldOf("kind").forGetter(Entry::kind),
                Codec.STRING.listOf().fieldOf("regions").forGetter(Entry::regions),
                Codec.intRange(1, 100).optionalFieldOf("weight", 1).forGetter(Entry::weight),
                Codec.floatRange(0f, 1f).optionalFieldOf("chance", 1f).forGetter(Entry::chance)
        ).apply(i, Entry::new));
    }

    /** No-lair circle around a landmark: centre in km, radius in blocks. */
    public record KeepOut(String place, double kmX, double kmZ, int radius) {
        /**
         * The place name is optional, defaults to empty, and build never reads it. build converts
         * the km centre to blocks through Caverns.blocksPerKm, and the radius must lie in 0..4000.
         */
        public static final Codec<KeepOut> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("place", "").forGetter(KeepOut::place),
                Codec.DOUBLE.fieldOf("km_x").forGetter(KeepOut::kmX),
                Codec.DOUBLE.fieldOf("km_z").forGetter(KeepOut::kmZ),
                Codec.intRange(0, 4000).fieldOf("radius").forGetter(KeepOut::radius)
        ).apply(i, KeepOut::new));
    }

    /**
     * The cell floor of 384 keeps build's span positive, because the margins take 2 * (MAX_REACH +
     * 4) = 348 blocks. At 384 the span is 36; at the default 512 it is 164.
     */
    public static final MapCodec<CavernFeature> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.intRange(384, 4096).optionalFieldOf("cell", 512).forGetter(CavernFeature::cell),
            Codec.floatRange(0f, 1f).optionalFieldOf("chance", 0.6f).forGetter(CavernFeature::chance),
            Entry.CODEC.listOf().fieldOf("kinds").forGetter(CavernFeature::kinds),
            KeepOut.CODEC.listOf().optionalFieldOf("keep_out", List.of()).forGetter(CavernFeature::keepOut),
            Identifier.CODEC.optionalFieldOf("ore_ring", PelvanorTempest.id("magic_ore_ring")).forGetter(CavernFeature::oreRing)
    ).apply(i, CavernFeature::new));

    /** Search pad around the chunk used to find lairs that may reach into it. */
    static final int MAX_REACH = 170;

    /**
     * The counters are static, so they are shared by every CavernFeature and every generation
     * thread; atomic adds let chunks on different threads update them together.
     */
    private static final AtomicLong NANOS = new AtomicLong(), CHUNKS = new AtomicLong();
    private static final AtomicLong LAIR_CHUNKS = new AtomicLong(), LAIR_NANOS = new AtomicLong();

    /** Accumulated {chunks, totalNanos, lairChunks, lairNanos}. */
    public static long[] stats() {
        // Each counter is read on its own, so during concurrent generation the four values may
        // come from slightly different moments.
        return new long[]{CHUNKS.get(), NANOS.get(), LAIR_CHUNKS.get(), LAIR_NANOS.get()};
    }

    /**
     * Every instance returns the one shared record codec.
     */
    public MapCodec<CavernFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        // A chunk that returns early for lack of a layout still counts in CHUNKS, but its time is
        // never added to NANOS.
        long t0 = System.nanoTime();
        CHUNKS.incrementAndGet();
        ContinentLayout layout = Caverns.layout(generator);
        if (layout == null) return false;
        // Masking the low four bits gives the chunk's minimum corner, including for negative
        // coordinates: -5 & ~15 is -16.
        int x0 = origin.getX() & ~15, z0 = origin.getZ() & ~15;
        // floorDiv rounds towards negative infinity, so tiles left of zero are indexed correctly.
        // For example, with x0 = 0 and cell 512, i0 = floorDiv(-170, 512) = -1 and i1 =
        // floorDiv(186, 512) = 0, so two tile columns are checked.
        int i0 = Math.floorDiv(x0 - MAX_REACH, cell), i1 = Math.floorDiv(x0 + 16 + MAX_REACH, cell);
        int j0 = Math.floorDiv(z0 - MAX_REACH, cell), j1 = Math.floorDiv(z0 + 16 + MAX_REACH, cell);
        // One context serves all tiles checked for this chunk, and build and the helpers read
        // seed, layout, generator and height sampling from it.
        Caverns.Ctx ctx = new Caverns.Ctx(level.getSeed(), layout, generator, level.getLevel().getChunkSource().randomState(), level);
        boolean any = false;
        for (int i = i0; i <= i1; i++) {
            for (int j = j0; j <= j1; j++) {
                // A null result means this tile has no lair, or none that survived build's checks.
                Lair lair = Caverns.site(this, ctx, i, j);
                if (lair == null) continue;
                int r = lair.kind().reach();
                // This is a square overlap test of the lair's reach around its centre against the
                // chunk's columns x0..x0+15 and z0..z0+15. Lairs that cannot touch the chunk are
                // skipped before any carving or timing.
                if (lair.x() + r < x0 || lair.x() - r >= x0 + 16 || lair.z() + r < z0 || lair.z() - r >= z0 + 16) continue;
                long t1 = System.nanoTime();
                // The result is true when at least one lair cut a block here. Each carve is timed
                // separately into the lair counters.
                any |= carve(level, generator, lair, x0, z0);
                LAIR_CHUNKS.incrementAndGet();
                LAIR_NANOS.addAndGet(System.nanoTime() - t1);
            }
        }
        NANOS.addAndGet(System.nanoTime() - t0);
        return any;
    }

    /** Full lair recipe for tile {@code (i, j)}, or null when it rolls nothing, sits on a keep-out, has the wrong / no region, or has too little room under the surface. */
    Lair build(Caverns.Ctx ctx, int i, int j) {
        // Every roll below hashes the seed with the tile and a distinct salt (301 to 306), so the
        // result depends only on the world seed and the tile, whichever chunk asks.
        long seed = ctx.seed();
        // This is the per-tile roll against chance; tiles that fail get no lair.
        if (Noise.hash(seed, i, j, 0, 301) >= chance) return null;
        // The margin keeps the centre at least MAX_REACH + 4 blocks from each tile edge. With cell
        // 512 the span is 164, so x lies between i*512 + 174 and i*512 + 338.
        int margin = MAX_REACH + 4;
        // The max keeps the span at least 1 so the scaled hash never multiplies by zero or a
        // negative.
        int span = Math.max(1, cell - 2 * margin);
        int x = i * cell + margin + (int) (Noise.hash(seed, i, j, 0, 302) * span);
        int z = j * cell + margin + (int) (Noise.hash(seed, i, j, 0, 303) * span);
        // This is the factor that turns keep-out centres from km into block coordinates.
        double bpk = Caverns.blocksPerKm(ctx.layout());
        // The centre must clear the keep-out radius plus MAX_REACH. With radius 200, a lair centre
        // closer than 370 blocks is rejected.
        for (KeepOut k : keepOut) if (Math.hypot(x - k.kmX() * bpk, z - k.kmZ() * bpk) < k.radius() + MAX_REACH) return null;
        // The region at the centre decides which entries may be picked.
        String region = Caverns.regionAt(ctx.layout(), x, z);
        int total = 0;
        // Only entries listing this region contribute their weight; an entry listing the region
        // twice still counts once, because contains is used.
        for (Entry e : kinds) if (e.regions().contains(region)) total += e.weight();
        if (total == 0) return null;
        // This is a weighted walk: pick is subtracted by each eligible weight until it turns
        // negative. With weights 3 and 1 (total 4) and pick 3, the first entry leaves 0 and is
        // passed over, and the second leaves -1 and is chosen.
        int pick = (int) (Noise.hash(seed, i, j, 0, 304) * total);
        LairKind kind = null;
        List<String> regions = null;
        for (Entry e : kinds) {
            if (!e.regions().contains(region)) continue;
            pick -= e.weight();
            if (pick >= 0) continue;
            // Failing the picked entry's own chance ends the tile with no lair rather than moving
            // on to another entry.
            if (Noise.hash(seed, i, j, 0, 306) >= e.chance()) return null; // rolled out, not re-rolled elsewhere
            kind = e.kind();
            regions = e.regions();
            break;
        }
        // kind can only still be null if the walk never went negative.
        if (kind == null) return null;
        // Eight points around the body must lie in the picked kind's regions too
        int reach = kind.body() + 16;
        // Eight points at 45 degree steps, body + 16 blocks out, must all lie in the picked
        // entry's regions, so the lair does not straddle a region border. With body 40 the reach
        // is 56, giving axis points at ±56 and diagonal points truncated to ±39.
        for (int k = 0; k < 8; k++) {
            double ang = k * Math.PI / 4;
            if (!regions.contains(Caverns.regionAt(ctx.layout(), x + (int) (Math.cos(ang) * reach), z + (int) (Math.sin(ang) * reach))))
                return null;
        }

        // The salt-305 hash is scaled to a long and XORed with the seed. The result seeds rnd and
        // later serves as the lair's id for all decoration noise.
        long id = (long) (Noise.hash(seed, i, j, 0, 305) * 4.503599627370496E15) ^ seed;
        // All shape randomness comes from rnd in a fixed order, so adding, removing or reordering
        // a draw here or in the helpers changes every lair's layout.
        RandomSource rnd = RandomSource.create(id);
        // The radius is uniform between minRadius and maxRadius. Height and floor use nextInt(max
        // - min + 1), so both ends of their ranges are inclusive.
        double radius = kind.minRadius() + rnd.nextDouble() * (kind.maxRadius() - kind.minRadius());
        int height = kind.minHeight() + rnd.nextInt(kind.maxHeight() - kind.minHeight() + 1);
        int floor = kind.minFloor() + rnd.nextInt(kind.maxFloor() - kind.minFloor() + 1);
        // The orientation lies in [0, PI) and is the direction of the a axis used by local.
        double angle = rnd.nextDouble() * Math.PI;
        double semiA = radius;
        // By default bend has amplitude 0 and count 1, so non-chasm lairs get no bend.
        double[] bend = {0, 1, 0}; // amplitude, count, phase
        double semiB;
        // Chasms get a narrow half-width b of 6 to 12, and a bend with amplitude 4 to 12, one or
        // two waves, and a random phase.
        if (kind.shape() == LairKind.Shape.CHASM) {
            semiB = 6 + rnd.nextDouble() * 6;
            bend = new double[]{4 + rnd.nextDouble() * 8, 1 + rnd.nextInt(2), rnd.nextDouble() * Math.PI * 2};
        } else {
            // Other shapes get b at 65% to 100% of the radius, so the body is an ellipse no wider
            // than it is long.
            semiB = radius * (0.65 + 0.35 * rnd.nextDouble());
        }
        // This will hold the lowest ocean-floor height sampled around the lair. If no grid point
        // falls inside the disc it stays at Integer.MAX_VALUE, and the cap below never trims the
        // height.
        int surface = Integer.MAX_VALUE;
        // Caverns and chasms sample out to radius + 8; other shapes sample their kind's full
        // reach.
        int reach0 = kind.shape() == LairKind.Shape.CAVERN || kind.shape() == LairKind.Shape.CHASM ? (int) radius + 8 : kind.reach();
        // Heights are sampled on a 32-block grid, keeping only points inside the disc of radius
        // reach0.
        for (int dx = -reach0; dx <= reach0; dx += 32) {
            for (int dz = -reach0; dz <= reach0; dz += 32) {
                if (dx * dx + dz * dz > reach0 * reach0) continue;
                surface = Math.min(surface, ctx.generator().getBaseHeight(x + dx, z + dz, Heightmap.Types.OCEAN_FLOOR_WG, ctx.height(), ctx.random()));
            }
        }
        // The cap keeps at least 14 blocks of crust below the lowest sampled surface.
        int cap = surface - 14; // keep 14 blocks of crust below the lowest sampled surface
        // The height is trimmed to fit under the cap. For example, with floor -20, height 60 and
        // surface 30, the cap is 16, so the height becomes 36.
        if (floor + height > cap) height = cap - floor;
        // After trimming, the lair must still be at least the larger of 60% of minHeight and three
        // headrooms tall. With minHeight 40 and headroom 8 the limit is 24, so the 36 above
        // passes.
        if (height < Math.max(kind.minHeight() * 0.6, kind.headroom() * 3)) return null;

        // The heart radius is 10 to 13 for serpent dens, 12 to 16 for dragon hoards, 8 for ant
        // hives and 0 for every other kind; floor decoration and the moss band measure from it.
        double heartR = kind == LairKind.SERPENT_DEN ? 10 + rnd.nextDouble() * 3
                : kind == LairKind.DRAGON_HOARD ? 12 + rnd.nextDouble() * 4
                : kind == LairKind.ANT_HIVE ? 8 : 0;
        // The helpers need base's geometry through onRim and local, so base is constructed first
        // and the lists passed to it are filled afterwards.
        List<double[]> chambers = new ArrayList<>(), tubes = new ArrayList<>(), pillars = new ArrayList<>(), strands = new ArrayList<>(), way = new ArrayList<>();
        Lair base = new Lair(kind, id, x, z, floor, height, semiA, semiB, angle, heartR, chambers, tubes, pillars, strands, bend, way);
        // Warrens get tubes, hives get chambers joined by tubes, and chasms get web strands. Among
        // the other shapes only GRAVE_LIZARD_PASTURE gets pillars.
        switch (kind.shape()) {
            case WARREN -> warren(base, rnd, tubes);
            case HIVE -> hive(base, rnd, chambers, tubes);
            case CHASM -> strands(base, rnd, strands);
            default -> { if (kind == LairKind.GRAVE_LIZARD_PASTURE) pillars(base, rnd, pillars); }
        }
        // The way in is computed last and draws from the same rnd, after the shape helpers.
        wayIn(base, ctx, rnd, way);
        return base;
    }

    /**
     * Way in: a short wandering tunnel leading out of the lair, then a spiral stair up to the surface.
     *
     * <p>Tries up to four starting directions; leaves {@code way} empty when none ends under dry, reachable ground.
     */
    private static void wayIn(Lair l, Caverns.Ctx ctx, RandomSource rnd, List<double[]> way) {
        // th0 sets the first heading for non-chasm lairs, and each retry turns a quarter turn from
        // it.
        double th0 = rnd.nextDouble() * Math.PI * 2;
        int sea = ctx.generator().getSeaLevel();
        // There are at most four attempts; the first that passes both checks is kept.
        for (int attempt = 0; attempt < 4; attempt++) {
            List<double[]> path = new ArrayList<>();
            double[] p;
            double th;
            if (l.kind().shape() == LairKind.Shape.CHASM) {
                // Chasms are entered from one of their two ends
                double end = (attempt % 2 == 0 ? 0.96 : -0.96);
                double loc[] = local(l, end * l.a(), l.bendAt(end));
                // The start sits 4.5 blocks above floorY at 0.96 of the slot's length, following
                // the bend.
                p = new double[]{loc[0], l.floorY() + 4.5, loc[1]};
                // The heading points outward along the long axis from whichever end was chosen.
                th = l.angle() + (end > 0 ? 0 : Math.PI);
            } else {
                th = th0 + attempt * Math.PI / 2;
                // Start a little above the floor at the wall, so the mouth is a notch in the slope, not a hole in the floor
                double floorAtWall = l.floorY() + l.height() * 0.2 * 0.66 + 4;
                // The start sits at 0.9 of the ellipse in the heading's direction; onRim takes the
                // angle relative to the lair's axes, hence th - angle.
                p = onRim(l, th - l.angle(), 0.9, floorAtWall);
            }
            boolean ok = true;
            // Five 7-block segments follow; each turns by up to ±0.4 rad and climbs 0.4 to 1.3
            // blocks.
            for (int k = 0; k < 5; k++) {
                th += (rnd.nextDouble() - 0.5) * 0.8;
                double[] q = {p[0] + Math.cos(th) * 7, p[1] + 0.4 + rnd.nextDouble() * 0.9, p[2] + Math.sin(th) * 7};
                // A segment ending more than reach - 10 from the centre aborts the attempt and
                // discards its path.
                if (Math.hypot(q[0] - l.x(), q[2] - l.z()) > l.kind().reach() - 10) {
                    ok = false;
                    break;
                }
                // The segment layout is {start xyz, end xyz, horizontal radius, vertical radius},
                // the same as tubes, so carve reads t[6] and t[7] as radii.
                path.add(new double[]{p[0], p[1], p[2], q[0], q[1], q[2], WAY_R, WAY_RV});
                p = q;
            }
            if (!ok) continue;
            // The stair's axis lies 5 blocks further along the heading, equal to SPIRAL_R, so the
            // tunnel's end already lies on the spiral's circle.
            double cx = p[0] + Math.cos(th) * 5;
            double cz = p[2] + Math.sin(th) * 5;
            int ground = ctx.generator().getBaseHeight((int) Math.floor(cx), (int) Math.floor(cz),
                    Heightmap.Types.OCEAN_FLOOR_WG, ctx.height(), ctx.random());
            // The stair is abandoned when the ground above is no more than one block over sea
            // level, or more than 300 blocks above the tunnel's end.
            if (ground <= sea + 1 || ground - p[1] > 300) continue; // at or below sea level, or too far to climb
            // phi starts at the tunnel end's angle around the axis, so the first stair segment
            // continues from where the tunnel stops.
            double phi = Math.atan2(p[2] - cz, p[0] - cx);
            double y = p[1];
            double[] last = p;
            // Each step turns 0.35 rad and climbs 0.62, about 11 blocks per full turn, and the
            // stair ends 8 blocks above ground. The 300-block limit needs at most (300 + 8) /
            // 0.62, about 497 steps, which is within the 700-step cap.
            for (int k = 0; k < 700 && y < ground + 8; k++) {
                phi += SPIRAL_STEP;
                y += SPIRAL_RISE;
                double[] q = {cx + Math.cos(phi) * SPIRAL_R, y, cz + Math.sin(phi) * SPIRAL_R};
                path.add(new double[]{last[0], last[1], last[2], q[0], q[1], q[2], WAY_R, WAY_RV});
                last = q;
            }
            // Only a successful attempt reaches this point; if all four fail, way stays empty.
            way.addAll(path);
            return;
        }
    }

    /**
     * carve pads each way segment's box by these radii plus 2: WAY_R in x and z, WAY_RV in y.
     */
    static final double WAY_R = 2.6, WAY_RV = 4.4; // approach tube radii, horizontal and vertical
    /**
     * With radius 5 and step 0.35 rad, consecutive stair points are about 1.7 blocks apart
     * horizontally.
     */
    private static final double SPIRAL_R = 5, SPIRAL_STEP = 0.35, SPIRAL_RISE = 0.62; // spiral stair: radius, angle step, rise per step

    /**
     * Warrens get 5 to 8 tunnels starting at 0.85 of the ellipse, 4 blocks above the floor.
     */
    private static void warren(Lair l, RandomSource rnd, List<double[]> tubes) {
        int n = 5 + rnd.nextInt(4);
        for (int k = 0; k < n; k++) {
            // Tunnel starts are spread evenly around the rim, each shifted by up to 0.6 of its
            // slot.
            double th = (k + rnd.nextDouble() * 0.6) * Math.PI * 2 / n;
            double[] p = onRim(l, th, 0.85, l.floorY() + 4);
            int steps = 5 + rnd.nextInt(3);
            for (int s = 0; s < steps; s++) {
                th += (rnd.nextDouble() - 0.5) * 0.9;
                // Each step drifts up to ±3 blocks in height, clamped to floorY - 6 .. floorY +
                // 16.
                double ny = Math.max(l.floorY() - 6, Math.min(l.floorY() + 16, p[1] + (rnd.nextDouble() - 0.5) * 6));
                double[] q = {p[0] + Math.cos(th) * 8, ny, p[2] + Math.sin(th) * 8};
                // A tunnel stops at the first step that would end beyond reach - 4.
                if (Math.hypot(q[0] - l.x(), q[2] - l.z()) > l.kind().reach() - 4) break;
                tubes.add(new double[]{p[0], p[1], p[2], q[0], q[1], q[2], 2.6, 4.4});
                // After the third step, a tunnel has an even chance of a side branch of up to
                // three 7-block segments, turned 0.8 to 1.4 rad to one side.
                if (s == 2 && rnd.nextBoolean()) { // a short branch
                    double bt = th + (rnd.nextBoolean() ? 1 : -1) * (0.8 + rnd.nextDouble() * 0.6);
                    double[] bp = q;
                    for (int m = 0; m < 3; m++) {
                        bt += (rnd.nextDouble() - 0.5) * 0.7;
                        // Branch heights drift up to ±2 per segment and are not clamped like the
                        // main tunnel.
                        double[] bq = {bp[0] + Math.cos(bt) * 7, bp[1] + (rnd.nextDouble() - 0.5) * 4, bp[2] + Math.sin(bt) * 7};
                        if (Math.hypot(bq[0] - l.x(), bq[2] - l.z()) > l.kind().reach() - 4) break;
                        tubes.add(new double[]{bp[0], bp[1], bp[2], bq[0], bq[1], bq[2], 2.6, 4.4});
                        bp = bq;
                    }
                }
                // The tunnel continues from the end of its main segment, not from a branch.
                p = q;
            }
        }
    }

    /**
     * Hives get 4 to 7 chambers spread around the body, each joined inward by a tube, with some
     * neighbours also linked.
     */
    private static void hive(Lair l, RandomSource rnd, List<double[]> chambers, List<double[]> tubes) {
        int n = 4 + rnd.nextInt(4);
        double[][] cs = new double[n][];
        for (int k = 0; k < n; k++) {
            // th is a world angle (lair angle added); subtracting the angle again gives the
            // lair-relative angle used for the rim.
            double th = (k + rnd.nextDouble() * 0.5) * Math.PI * 2 / n + l.angle();
            double rc = 9 + rnd.nextDouble() * 4;
            // This is the distance from the centre to the ellipse point at this parameter, used as
            // the edge of the body in that direction.
            double rim = Math.hypot(Math.cos(th - l.angle()) * l.a(), Math.sin(th - l.angle()) * l.b());
            // The chamber centre lies its own radius plus 6 to 16 blocks beyond the rim, but never
            // farther than reach - rc - 2, so the whole chamber stays within reach.
            double dist = Math.min(rim + rc + 6 + rnd.nextDouble() * 10, l.kind().reach() - rc - 2);
            // The chamber centre sits within ±4 of the floor and is raised by 0.45 of its radius.
            double cy = l.floorY() + (rnd.nextDouble() - 0.5) * 8 + rc * 0.45;
            // The chamber layout is {x, y, z, radius}; floor reads c[3] as that radius for the
            // brood test.
            cs[k] = new double[]{l.x() + Math.cos(th) * dist, cy, l.z() + Math.sin(th) * dist, rc};
            chambers.add(cs[k]);
            double[] in = onRim(l, th - l.angle(), 0.7, l.floorY() + 3.5);
            // The tube runs from 0.3 radius below the chamber's centre, plus 4, to a point at 0.7
            // of the ellipse just above the floor.
            tubes.add(new double[]{cs[k][0], cy - rc * 0.3 + 4, cs[k][2], in[0], in[1] + 1, in[2], 2.6, 4.4});
        }
        // Each pair of neighbouring chambers, including the last with the first via % n, is linked
        // with an even chance.
        for (int k = 0; k < n; k++) if (rnd.nextBoolean()) {
            double[] p = cs[k];
            double[] q = cs[(k + 1) % n];
            tubes.add(new double[]{p[0], p[1] - p[3] * 0.3 + 4, p[2], q[0], q[1] - q[3] * 0.3 + 4, q[2], 2.6, 4.4});
        }
    }

    /** 3-7 pillars spread over the floor, kept at least 10 blocks apart. */
    private static void pillars(Lair l, RandomSource rnd, List<double[]> pillars) {
        // Because of the 30-try cap, crowded bodies may end with fewer pillars than n. Pillars are
        // stored as {x, z, radius}, without a height.
        int n = 3 + rnd.nextInt(5);
        for (int k = 0, tries = 0; pillars.size() < n && tries < 30; tries++, k++) {
            double[] p = onRim(l, rnd.nextDouble() * Math.PI * 2, 0.15 + rnd.nextDouble() * 0.55, 0);
            double r = 3 + rnd.nextDouble() * 3;
            boolean free = true;
            // o[1] is a stored z and p[2] is onRim's z, so this is the horizontal distance between
            // pillar centres.
            for (double[] o : pillars) free &= Math.hypot(o[0] - p[0], o[1] - p[2]) > o[2] + r + 10;
            if (free) pillars.add(new double[]{p[0], p[2], r});
        }
    }

    /** Web strands strung across a chasm's slot at random heights. */
    private static void strands(Lair l, RandomSource rnd, List<double[]> strands) {
        // The strand count scales with slot length: a = 60 gives 24 strands.
        int n = (int) (l.a() / 2.5);
        for (int k = 0; k < n; k++) {
            double s = (rnd.nextDouble() * 2 - 1) * 0.85;
            // Heights lie from floorY + 6 up to floorY + 6 + max(1, height - 16).
            double y = l.floorY() + 6 + rnd.nextDouble() * Math.max(1, l.height() - 16);
            double t = (y - l.floorY()) / l.height();
            // hw is the slot's computed half-width at position s and height fraction t, plus 3
            // blocks. At s = 0 and t = 0.5 it is 0.925 * b + 3.
            double hw = l.b() * Math.pow(1 - s * s, 0.35) * (0.85 * Math.pow(Math.sin(Math.PI * t), 0.6) + 0.15 * (1 - t)) + 3;
            double s2 = Math.max(-0.9, Math.min(0.9, s + (rnd.nextDouble() - 0.5) * 0.12)); // far end stays near the same spot along the slot, so the strand spans it crosswise
            double y2 = y + (rnd.nextDouble() - 0.5) * 10;
            // The two ends lie on opposite sides of the bent centreline, offset by -hw and +hw.
            double[] p = local(l, s * l.a(), l.bendAt(s) - hw);
            double[] q = local(l, s2 * l.a(), l.bendAt(s2) + hw);
            // Strands are stored as {start xyz, end xyz}; webs reads them with layout tag 3.
            strands.add(new double[]{p[0], y, p[1], q[0], y2, q[1]});
        }
    }

    /**
     * This returns the point at parametric angle th on the ellipse scaled by r, in the lair's
     * axes; the given y is passed through.
     */
    private static double[] onRim(Lair l, double th, double r, double y) {
        double[] p = local(l, Math.cos(th) * l.a() * r, Math.sin(th) * l.b() * r);
        return new double[]{p[0], y, p[1]};
    }

    /**
     * This rotates the offset (u along a, v along b) by the lair's angle and adds the centre. At
     * angle 0 it gives (x + u, z + v); at PI/2 it gives (x - v, z + u).
     */
    private static double[] local(Lair l, double u, double v) {
        return new double[]{l.x() + u * Math.cos(l.angle()) - v * Math.sin(l.angle()),
                l.z() + u * Math.sin(l.angle()) + v * Math.cos(l.angle())};
    }

    /**
     * This cuts the lair's part within one chunk, then decorates it. It returns false when nothing
     * was cut, and in that case skips decoration, webs and ore ring.
     */
    private boolean carve(WorldGenLevel level, ChunkGenerator generator, Lair l, int x0, int z0) {
        // Clip routes to the chunk, so the inner loops never scan parts that are not here
        List<double[]> tubes = new ArrayList<>(), chambers = new ArrayList<>(), pillars = new ArrayList<>(), way = new ArrayList<>();
        // The second argument tags the record layout as used across this file (0 tube, 1 chamber,
        // 2 pillar, 3 strand); the last is a per-list slack value.
        for (double[] t : l.tubes()) if (Lair.touches(t, 0, x0, z0, 4)) tubes.add(t);
        for (double[] c : l.chambers()) if (Lair.touches(c, 1, x0, z0, 2)) chambers.add(c);
        for (double[] p : l.pillars()) if (Lair.touches(p, 2, x0, z0, 2)) pillars.add(p);
        for (double[] t : l.way()) if (Lair.touches(t, 0, x0, z0, 3)) way.add(t);
        // Chasms skip the column shortcut below, since their body is long and narrow.
        boolean chasm = l.kind().shape() == LairKind.Shape.CHASM;

        // Only three kinds line their walls; for the rest lining stays null, so every cut cell
        // becomes air.
        BlockState lining = switch (l.kind()) {
            case ANT_HIVE -> LairBlocks.HIVE_EARTH.defaultBlockState();
            case SPIDER_CHASM -> LairBlocks.SILK_SHROUD.defaultBlockState();
            case GRAVE_LIZARD_PASTURE -> LairBlocks.GNAWED_STONE.defaultBlockState();
            default -> null;
        };
        // The carve range starts 9 blocks below the floor, but never lower than 5 above the
        // world's bottom.
        int yLo = Math.max(level.getMinY() + 5, l.floorY() - 9);
        // The carve range ends 3 blocks above the lair's top.
        int yHi = l.topY() + 3;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        long id = l.id();
        boolean any = false;
        // Roof limits are read before anything is cut, so carved air does not lower them
        int[][] roof = roofLimits(level, x0, z0, yHi);
        for (int x = x0; x < x0 + 16; x++) {
            for (int z = z0; z < z0 + 16; z++) {
                // columns well outside the body, with no tubes or chambers in this chunk, are skipped
                if (tubes.isEmpty() && chambers.isEmpty() && !chasm && l.radial(x, z) > 1.4) continue;
                // The roof index is relative to the chunk corner.
                int limit = roof[x - x0][z - z0];
                for (int y = yLo; y <= yHi; y++) {
                    // Taking the max with y - limit makes every cell above the roof limit count as
                    // outside the shape. For example, with limit 40 at y = 45, d is at least 5 and
                    // nothing is cut.
                    double d = Math.max(l.sd(x, y, z, tubes, chambers, pillars), y - limit);
                    // A wall cell is only offered for lining when the kind has a lining block and
                    // liningHere's roll passes.
                    any |= cut(level, p.set(x, y, z), d, lining, lining != null && liningHere(l, x, y, z));
                }
            }
        }
        // Way in: carved without lining and without the roof limit, so it can reach the surface
        for (double[] t : way) {
            // The tube's bounding box, padded by its radii plus 2, is clipped to the chunk's
            // columns.
            int ax = (int) Math.floor(Math.min(t[0], t[3]) - t[6] - 2), bx = (int) Math.ceil(Math.max(t[0], t[3]) + t[6] + 2);
            int ay = (int) Math.floor(Math.min(t[1], t[4]) - t[7] - 2), by = (int) Math.ceil(Math.max(t[1], t[4]) + t[7] + 2);
            int az = (int) Math.floor(Math.min(t[2], t[5]) - t[6] - 2), bz = (int) Math.ceil(Math.max(t[2], t[5]) + t[6] + 2);
            for (int x = Math.max(ax, x0); x <= Math.min(bx, x0 + 15); x++) {
                for (int z = Math.max(az, z0); z <= Math.min(bz, z0 + 15); z++) {
                    // There is no yHi clamp here, so the spiral stair can rise to the surface.
                    for (int y = Math.max(ay, level.getMinY() + 5); y <= by; y++) {
                        double d = Lair.tubeDistance(t, x, y, z);
                        // Cells 1.6 or more from this tube are left untouched.
                        if (d >= 1.6) continue; // outside the tube (and the lining band) entirely
                        // Once a cell is inside one way segment it stays inside; otherwise the
                        // nearest segment counts. This stops a neighbouring segment's sealing band
                        // from filling fluid into an open cell.
                        for (double[] o : way) if (o != t) if (d >= 0) d = Math.min(d, Lair.tubeDistance(o, x, y, z));
                        // The way is never lined.
                        any |= cut(level, p.set(x, y, z), d, null, false);
                    }
                }
            }
        }
        // Without any cut, the lair does not really reach this chunk, so no detail is placed.
        if (!any) return false;

        // The second pass visits only air cells, after all cutting, so a decoration never lands
        // where a later cut would erase it.
        for (int x = x0; x < x0 + 16; x++) {
            for (int z = z0; z < z0 + 16; z++) {
                // This inverts the skip at the first pass and adds columns that hold way segments.
                if (!tubes.isEmpty() || !chambers.isEmpty() || !way.isEmpty() || chasm || !(l.radial(x, z) > 1.4)) {
                    int limit = roof[x - x0][z - z0];
                    // The strict range keeps y - 1 and y + 1 inside the scanned band.
                    for (int y = yLo + 1; y < yHi; y++) {
                        if (!level.getBlockState(p.set(x, y, z)).isAir()) continue;
                        // Detail attaches to the floor or ceiling; only a few free cells get any
                        boolean below = solid(level.getBlockState(p.set(x, y - 1, z)));
                        boolean above = solid(level.getBlockState(p.set(x, y + 1, z)));
                        // A floating cell, with no solid block above or below, still gets detail
                        // on a 5% hash.
                        if (!below && !above && Noise.hash(id, x, y, z, 351) >= 0.05) continue;
                        // Only cells inside the lair's own shape proceed.
                        double d = l.sd(x, y, z);
                        if (d >= 0) continue; // outside the lair's shape

                        // above the roof limit only the way in gets detail
                        if (y > limit && d < 0 && l.sd(x, y, z, tubes, chambers, pillars) < 0 && !inWay(way, x, y, z)) continue;
                        // Way cells and cells outside the routed shape get only floor scraps: 2%
                        // prey remains and the next 3% claw marks.
                        if (!way.isEmpty() && inWay(way, x, y, z) || l.sd(x, y, z, tubes, chambers, pillars) >= 0) {
                            if (below) {
                                double h = Noise.hash(id, x, y, z, 381);
                                if (h < 0.02)
                                    set(level, new BlockPos(x, y, z), LairBlocks.PREY_REMAINS.defaultBlockState());
                                else if (h < 0.05)
                                    decal(level, new BlockPos(x, y, z), LairBlocks.CLAW_MARKS, Direction.DOWN);
                            }
                            continue;
                        }
                        // A cell on a solid floor gets floor detail, even if a solid block is also
                        // above it.
                        if (below) floor(level, l, x, y, z, chambers);
                        else if (above) ceiling(level, l, x, y, z);
                        else wall(level, l, x, y, z);
                    }
                }
            }
        }
        // Webs are drawn only for chasms.
        if (chasm) webs(level, l, x0, z0);
        // Only kinds flagged with oreRing place the ore ring.
        if (l.kind().oreRing()) oreRing(level, generator, l, x0, z0);
        return true;
    }

    /**
     * This reports whether the cell lies strictly inside any way segment.
     */
    private static boolean inWay(List<double[]> way, int x, int y, int z) {
        for (double[] t : way) if (Lair.tubeDistance(t, x, y, z) < 0) return true;
        return false;
    }

    /**
     * d < 0 is inside the cut and [0, 1.6) is the sealing band. It returns true for any inside
     * cell that is not air, protected or a block entity.
     */
    private static boolean cut(WorldGenLevel level, BlockPos.MutableBlockPos p, double d, BlockState lining, boolean lineHere) {
        if (d >= 1.6) return false; // outside the solid entirely (past the lining band too)
        BlockState s = level.getBlockState(p);
        if (d < 0) {
            // Air, blocks in FEATURES_CANNOT_REPLACE and blocks with block entities are left as
            // they are.
            if (s.isAir() || s.is(BlockTags.FEATURES_CANNOT_REPLACE) || s.hasBlockEntity()) return false;
            boolean rock = rock(s);
            // Lining covers only the outer 1.3 blocks of the cut: at d = -0.5 a lined cell gets
            // the lining block, while at d = -2 it becomes air. A block that is not rock, holds no
            // fluid and cannot be replaced is left standing, but still counts as cut.
            if (lineHere && rock && d > -1.3) level.setBlock(p, lining, Block.UPDATE_CLIENTS);
            else if (rock || !s.getFluidState().isEmpty() || s.canBeReplaced()) level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            return true;
        }
        // Just outside the cut, any fluid is sealed with rock so it cannot flow into the lair
        if (!s.getFluidState().isEmpty()) {
            // Sealed cells use deepslate below y = 0 and stone above.
            level.setBlock(p, p.getY() < 0 ? Blocks.DEEPSLATE.defaultBlockState() : Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        return false;
    }

    /** Per-kind chance that a cut cell near the wall is lined instead of emptied; silk only in noise patches. */
    private static boolean liningHere(Lair l, int x, int y, int z) {
        long id = l.id();
        return switch (l.kind()) {
            case ANT_HIVE -> Noise.hash(id, x, y, z, 311) < 0.7;
            // The noise is stretched 14 blocks horizontally and 10 vertically, making silk patches
            // wider than they are tall.
            case SPIDER_CHASM ->
                    Noise.n3(id, x / 14.0, y / 10.0, z / 14.0, 312) > 0.5 && Noise.hash(id, x, y, z, 311) < 0.55;
            default -> Noise.hash(id, x, y, z, 311) < 0.55;
        };
    }

    /** Places a multiface decal in an air cell, on the face towards its solid neighbour in direction {@code on}. */
    private static void decal(WorldGenLevel level, BlockPos at, Block block, Direction on) {
        // The decal is placed only into air with a solid block on the named side, and the face
        // property for that side is set.
        if (level.getBlockState(at).isAir() && solid(level.getBlockState(at.relative(on)))) {
            level.setBlock(at, block.defaultBlockState().setValue(MultifaceBlock.getFaceProperty(on), true), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Each column's roof limit looks 6 blocks out on every side and stays 10 blocks below the
     * lowest ground found.
     */
    private static final int ROOF_REACH = 6, ROOF_COVER = 10;

    /**
     * Per column of the chunk: the lowest solid ground within ROOF_REACH blocks on each side, less ROOF_COVER.
     *
     * <p>Computed as two 1D minimum passes over a (16 + 2 * ROOF_REACH)^2 grid of ground heights.
     */
    private static int[][] roofLimits(WorldGenLevel level, int x0, int z0, int yHi) {
        // n = 28 covers the chunk plus the 6-block pad on each side.
        int n = 16 + 2 * ROOF_REACH;
        int[][] ground = new int[n][n];
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                int x = x0 - ROOF_REACH + i, z = z0 - ROOF_REACH + j;
                // The scan starts at the generation surface heightmap and walks down through
                // fluids, logs, leaves and non-solid blocks. Under a 5-deep lake, ground ends at
                // the lake bed; with nothing solid it stops at min Y.
                int y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
                while (y > level.getMinY()) {
                    BlockState s = level.getBlockState(p.set(x, y, z));
                    if (s.getFluidState().isEmpty() && s.isSolidRender() && !s.is(BlockTags.LOGS) && !s.is(BlockTags.LEAVES))
                        break;
                    y--;
                }
                ground[i][j] = y;
            }
        }
        int[][] rows = new int[n][16];
        // rows[i][j] is the minimum of ground[i][j..j+12], that is z offsets -6..+6 around chunk
        // column j.
        for (int i = 0; i < n; i++) for (int j = 0; j < 16; j++) {
            int m = Integer.MAX_VALUE;
            for (int k = 0; k <= 2 * ROOF_REACH; k++) m = Math.min(m, ground[i][j + k]);
            rows[i][j] = m;
        }
        int[][] out = new int[16][16];
        // The x pass gives the minimum over a 13 x 13 square. If the lowest ground there is 64,
        // the column's limit is 54.
        for (int i = 0; i < 16; i++) for (int j = 0; j < 16; j++) {
            int m = Integer.MAX_VALUE;
            for (int k = 0; k <= 2 * ROOF_REACH; k++) m = Math.min(m, rows[i + k][j]);
            out[i][j] = m - ROOF_COVER;
        }
        return out;
    }

    /**
     * This decorates an air cell that sits on a solid floor, according to the lair's kind.
     */
    private static void floor(WorldGenLevel level, Lair l, int x, int y, int z, List<double[]> chambers) {
        long id = l.id();
        double h = Noise.hash(id, x, y, z, 321);
        // This is the horizontal distance from the block's centre to the lair centre, which the
        // heart and moss rings use.
        double dh = Math.hypot(x + 0.5 - l.x(), z + 0.5 - l.z());
        BlockPos at = new BlockPos(x, y, z);
        BlockPos below = at.below();
        // nothing on top of lair blocks placed earlier
        if (LairBlocks.ALL.contains(level.getBlockState(below).getBlock())) return;
        // The patch noise at a 6-block scale decides where floor covers are swapped in.
        double patch = Noise.n2(id, x / 6.0, z / 6.0, 322); // ~6 block patches

        BlockState bone = CaveBlocksCold.BONE_PILE.defaultBlockState();
        BlockState remains = LairBlocks.PREY_REMAINS.defaultBlockState();
        BlockState egg = LairBlocks.EGG_SACK.defaultBlockState();
        BlockState glowEgg = LairBlocks.GLOWING_EGG_CLUSTER.defaultBlockState();
        Direction down = Direction.DOWN;
        // The hash thresholds form cumulative bands. For serpent hearts, h below 0.35 places skin,
        // 0.35 to 0.39 bone, and 0.39 to 0.41 remains.
        switch (l.kind()) {
            case SERPENT_DEN -> {
                if (dh < l.heartR()) { // the heart: shed skins, eggs at the very centre
                    // Glowing eggs appear only in the inner 35% of the heart, on a 3% hash; other
                    // inner cells fall through to the skin bands.
                    if (dh < l.heartR() * 0.35 && h < 0.03) set(level, at, glowEgg);
                    else if (h < 0.35) set(level, at, LairBlocks.CAST_SERPENT_SKIN.defaultBlockState());
                    else if (h < 0.39) set(level, at, bone);
                    else if (h < 0.41) set(level, at, remains);
                } else if (dh < l.heartR() + 5) {
                    // A 5-block ring around the heart gets 12% bone and a further 6% remains.
                    if (h < 0.12) set(level, at, bone);
                    else if (h < 0.18) set(level, at, remains);
                } else if (Math.abs(Noise.n2(id, x / 16.0, z / 16.0, 362)) < 0.05) {
                    decal(level, at, LairBlocks.SLITHER_MARKS, down);
                } else if (h < 0.005) {
                    set(level, at, bone);
                } else if (h < 0.008) {
                    set(level, at, remains);
                }
            }
            case DRAGON_HOARD -> {
                if (dh < l.heartR()) {
                    // Hoard mound, highest at the centre and raised by patch noise
                    double q = dh / l.heartR();
                    // The mound height is round(3.4(1 - q^2) + 0.6 patch), at least 1. At the
                    // centre with patch 0 this gives 3; at q = 0.9 it gives about 1.
                    int m = Math.max(1, (int) Math.round(3.4 * (1 - q * q) + 0.6 * patch));
                    for (int k = 0; k < m; k++) {
                        // Only the top layer of a mound may glint, on a 5% hash.
                        boolean glint = k == m - 1 && Noise.hash(id, x, y + k, z, 325) < 0.05;
                        set(level, at.above(k), LairBlocks.DRAGON_HOARD_BED.defaultBlockState().setValue(LairBlocks.HoardBlock.GLINT, glint));
                    }
                } else if (dh < l.heartR() + 6) {
                    // A 6-block ring around the hoard gets 10% bone, 8% remains and 8% single
                    // hoard beds.
                    if (h < 0.1) set(level, at, bone);
                    else if (h < 0.18) set(level, at, remains);
                    else if (h < 0.26) set(level, at, LairBlocks.DRAGON_HOARD_BED.defaultBlockState());
                } else if (h < 0.004) {
                    set(level, at, bone);
                } else if (h < 0.008) {
                    set(level, at, remains);
                } else if (h < 0.024) {
                    decal(level, at, LairBlocks.CLAW_MARKS, down);
                }
            }
            case ANT_HIVE -> {
                boolean brood = false;
                // A cell is brood floor when it lies within any chamber's radius horizontally.
                for (double[] c : chambers) brood |= Math.hypot(x + 0.5 - c[0], z + 0.5 - c[2]) < c[3];
                // Brood floor gets 1.2% glowing eggs, eggs up to 9% and remains up to 10%. Heart
                // floor gets eggs below 5%, which already covers the remains threshold of 0.9%, so
                // no remains appear there. Elsewhere eggs take 0.4% and remains up to 0.9%.
                if (brood && h < 0.012) set(level, at, glowEgg);
                else if (h < (brood ? 0.09 : dh < l.heartR() ? 0.05 : 0.004)) set(level, at, egg);
                else if (h < (brood ? 0.10 : 0.009)) set(level, at, remains);
                // Hive earth replaces rock under the cell wherever the patch noise is above -0.1,
                // independent of the item placed.
                if (patch > -0.1) cover(level, below, LairBlocks.HIVE_EARTH.defaultBlockState());
            }
            case SPIDER_CHASM -> {
                // Glowing eggs appear only where |chasmS| is below 0.08, on a 3% hash.
                double s = l.chasmS(x, z);
                if (Math.abs(s) < 0.08 && h < 0.03) set(level, at, glowEgg);
                else if (h < 0.009) set(level, at, egg);
                else if (h < 0.018) set(level, at, remains);
                else if (h < 0.026) set(level, at, bone);
                else if (h < 0.030) set(level, at, LairBlocks.SILK_COCOON.defaultBlockState());
                if (patch > 0.55) cover(level, below, LairBlocks.SILK_SHROUD.defaultBlockState());
            }
            case GRAVE_LIZARD_PASTURE -> {
                // The cover is placed before the scraps; set only needs the cell itself to be air.
                if (patch > 0.15) cover(level, below, LairBlocks.GNAWED_STONE.defaultBlockState());
                if (h < 0.003) set(level, at, bone);
                else if (h < 0.005) set(level, at, remains);
                else if (h < 0.015) decal(level, at, LairBlocks.CLAW_MARKS, down);
            }
            case CENTIPEDE_WARREN -> {
                if (h < 0.01) set(level, at, bone);
                else if (h < 0.016) set(level, at, remains);
                else if (h < 0.022) set(level, at, egg);
                else if (h < 0.040) decal(level, at, LairBlocks.CLAW_MARKS, down);
                else if (dh < 4 && h < 0.30) set(level, at, glowEgg);
                if (patch > 0.45) cover(level, below, Blocks.GRAVEL.defaultBlockState());
            }
            case ARMORSAURUS_HERD -> {
                if (h < 0.008) set(level, at, bone);
                else if (h < 0.012) set(level, at, remains);
                else if (h < 0.032) decal(level, at, LairBlocks.CLAW_MARKS, down);
                if (patch > 0.35) cover(level, below, Blocks.GRAVEL.defaultBlockState());
            }
            case BAT_ROOST -> {
                // Guano covers only the inner body (radial below 0.8) where the patch noise is
                // above -0.25.
                if (l.radial(x, z) < 0.8 && patch > -0.25) cover(level, below, LairBlocks.BAT_GUANO.defaultBlockState());
                if (h < 0.004) set(level, at, bone);
                else if (h < 0.007) set(level, at, remains);
            }
            default -> {
            }
        }
        // Rare fungus patches on still-empty floor cells
        if (!level.getBlockState(at).isAir()) return;
        // Fungus needs both 9-block noise above 0.78 and a hash above 0.75, so it never competes
        // with the low-hash bands above.
        if (Noise.n2(id, x / 9.0, z / 9.0, 361) > 0.78 && h > 0.75) {
            set(level, at, LairBlocks.PALE_LAIR_FUNGUS.defaultBlockState());
            return;
        }
        // Moss patches on the inner floor of ore-ring lairs, with grass or fern on some of them
        if (!l.kind().oreRing() || l.kind().shape() == LairKind.Shape.CHASM || dh <= l.heartR() + 6
                || dh >= Math.min(l.a(), l.b()) * 0.4
                || Noise.n2(id, x / 5.0, z / 5.0, 323) <= 0.55 || !rock(level.getBlockState(below))) return;
        // Moss is placed only for non-chasm ore-ring kinds, in the band beyond heartR + 6 and
        // inside 0.4 of the shorter axis, where 5-block noise exceeds 0.55 and rock lies below.
        // With a = 40, b = 30 and no heart, that is dh between 6 and 12.
        level.setBlock(below, Blocks.MOSS_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
        // About 60% of mossy cells, those with h above 0.4, get a plant: three of four grass, the
        // rest fern.
        if (h > 0.4) set(level, at, Noise.hash(id, x, y, z, 324) < 0.75
                ? Blocks.SHORT_GRASS.defaultBlockState() : Blocks.FERN.defaultBlockState());
    }

    /**
     * This decorates an air cell hanging under a solid ceiling.
     */
    private static void ceiling(WorldGenLevel level, Lair l, int x, int y, int z) {
        double h = Noise.hash(l.id(), x, y, z, 331);
        BlockPos at = new BlockPos(x, y, z);
        // The stalactite chance is 0.3% for spider chasms, 1.2% for bat roosts and 0.5% otherwise.
        double drips = l.kind() == LairKind.SPIDER_CHASM ? 0.003 : l.kind() == LairKind.BAT_ROOST ? 0.012 : 0.005;
        if (h < drips) {
            set(level, at, LairBlocks.WET_STALACTITE.defaultBlockState());
            return;
        }
        // Shifting h lets the following bands start from zero. For example, h = 0.010 with drips
        // 0.005 becomes 0.005.
        h -= drips;
        if (l.kind() == LairKind.SPIDER_CHASM) {
            // Spider chasms then get steel web on 3% and cocoons on 0.6%, and nothing else.
            if (h < 0.030) set(level, at, LairBlocks.STEEL_WEB.defaultBlockState());
            else if (h < 0.036) set(level, at, LairBlocks.SILK_COCOON.defaultBlockState());
            return;
        }
        if (l.kind() == LairKind.BAT_ROOST && h < 0.030) {
            decal(level, at, LairBlocks.CLAW_MARKS, Direction.UP);
            return;
        }
        // Bat roosts get spikes on 9%, other kinds on 0.6%.
        double chance = l.kind() == LairKind.BAT_ROOST ? 0.09 : 0.006;
        if (h >= chance) return;
        // A short stone spike hanging down from the ceiling, stopping at the first non-air cell
        int len = 1 + (int) (Noise.hash(l.id(), x, y, z, 332) * (l.kind() == LairKind.BAT_ROOST ? 5 : 2));
        BlockState rock = y < 0 ? Blocks.DEEPSLATE.defaultBlockState() : Blocks.STONE.defaultBlockState();
        for (int k = 0; k < len; k++) {
            BlockPos q = at.below(k);
            // A spike stops early at the first non-air cell, so it never replaces existing blocks.
            if (!level.getBlockState(q).isAir()) break;
            level.setBlock(q, rock, Block.UPDATE_CLIENTS);
        }
    }

    private static void wall(WorldGenLevel level, Lair l, int x, int y, int z) {
        // Decals are placed only within 10 blocks above the floor there, on the lower walls the
        // player can reach.
        if (y - l.floorAt(x, z) > 10) return; // decals live on the lower walls the player can reach
        BlockPos at = new BlockPos(x, y, z);
        Direction on = null;
        // The decal attaches to the first solid horizontal neighbour in Direction.Plane.HORIZONTAL
        // order.
        for (Direction d : Direction.Plane.HORIZONTAL) if (solid(level.getBlockState(at.relative(d)))) {
            on = d;
            break;
        }
        if (on == null) return;
        double h = Noise.hash(l.id(), x, y, z, 352);
        switch (l.kind()) {
            case SERPENT_DEN -> {
                // Serpent slither marks appear only under 4 blocks above the floor, on half the
                // cells.
                if (y - l.floorAt(x, z) < 4 && h < 0.5) decal(level, at, LairBlocks.SLITHER_MARKS, on);
            }
            case DRAGON_HOARD, CENTIPEDE_WARREN -> {
                if (h < 0.6) decal(level, at, LairBlocks.CLAW_MARKS, on);
            }
            case SPIDER_CHASM -> {
                if (h < 0.15) set(level, at, LairBlocks.STEEL_WEB.defaultBlockState());
                else if (h < 0.20) set(level, at, LairBlocks.SILK_COCOON.defaultBlockState());
            }
            default -> {
                if (h < 0.30) decal(level, at, LairBlocks.CLAW_MARKS, on);
            }
        }
    }

    /** Draws the chasm's sagging web strands into this chunk, with cocoons and dangling threads below them. */
    private static void webs(WorldGenLevel level, Lair l, int x0, int z0) {
        // This draws each strand touching the chunk as a line of webs sampled along its length.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        BlockState web = LairBlocks.STEEL_WEB.defaultBlockState();
        BlockState cocoon = LairBlocks.SILK_COCOON.defaultBlockState();
        // n counts every strand, including those skipped for this chunk, so each strand's hash
        // keys are the same in every chunk.
        int n = 0;
        for (double[] s : l.strands()) {
            n++;
            if (!Lair.touches(s, 3, x0, z0, 1)) continue;
            double len = Math.sqrt((s[3] - s[0]) * (s[3] - s[0]) + (s[4] - s[1]) * (s[4] - s[1])
                    + (s[5] - s[2]) * (s[5] - s[2]));
            // Sampling uses about 1.6 points per block: a 20-block strand gets 33 steps and 34
            // points.
            int steps = (int) (len * 1.6) + 1;
            for (int k = 0; k <= steps; k++) {
                double t = (double) k / steps;
                // The sag peaks mid-strand at 6% of its length, so a 20-block strand sags 1.2
                // blocks.
                double sag = Math.sin(Math.PI * t) * len * 0.06;
                int x = (int) Math.floor(s[0] + (s[3] - s[0]) * t), z = (int) Math.floor(s[2] + (s[5] - s[2]) * t);
                // Each point is clipped to the chunk, so a strand spanning chunks is drawn piece
                // by piece.
                if (x < x0 || x >= x0 + 16 || z < z0 || z >= z0 + 16) continue;
                int y = (int) Math.floor(s[1] + (s[4] - s[1]) * t - sag);
                // Webs go only into air cells.
                if (!level.getBlockState(p.set(x, y, z)).isAir()) continue;
                level.setBlock(p, web, Block.UPDATE_CLIENTS);
                double h = Noise.hash(l.id(), n, k, 0, 371);
                // On a 3.5% hash the cell below becomes a cocoon if it is air. On even points
                // below 20%, a thread hangs down instead.
                if (h < 0.035) {
                    if (level.getBlockState(p.set(x, y - 1, z)).isAir()) level.setBlock(p, cocoon, Block.UPDATE_CLIENTS);
                } else if (h < 0.2 && k % 2 == 0) {
                    // A thread hangs 2 to 7 blocks, stopping at the first non-air cell.
                    int drop = 2 + (int) (Noise.hash(l.id(), n, k, 1, 372) * 6);
                    for (int j = 1; j <= drop && level.getBlockState(p.set(x, y - j, z)).isAir(); j++) level.setBlock(p, web, Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    /** Places the ore-ring feature at the ring points around the lair that fall in this chunk. */
    private void oreRing(WorldGenLevel level, ChunkGenerator generator, Lair l, int x0, int z0) {
        // If the feature registry or the oreRing id is missing, the ring is silently skipped.
        Optional<Registry<Feature>> reg = level.registryAccess().lookup(Registries.FEATURE);
        if (reg.isEmpty()) return;
        Optional<? extends Holder<Feature>> ring = reg.get().get(oreRing);
        if (ring.isEmpty()) return;
        // Chasms: points along both lips at random heights; other lairs: points around the rim just outside the body
        List<double[]> points = new ArrayList<>();
        // Chasm points are spaced every 9 blocks along ±0.9 a, on both lips, using 0.6 of the
        // slot's half-width plus 3. Their heights lie 3 to 28 blocks above the floor.
        if (l.kind().shape() == LairKind.Shape.CHASM) {
            for (double u = -0.9 * l.a(); u <= 0.9 * l.a(); u += 9) {
                double s = u / l.a();
                double hw = l.b() * Math.pow(1 - s * s, 0.35) * 0.60 + 3;
                for (int side = -1; side <= 1; side += 2) {
                    double[] q = local(l, u, l.bendAt(s) + side * hw);
                    // The height hash is keyed on u truncated to a long and on the side, so it is
                    // the same from any chunk.
                    points.add(new double[]{q[0], l.floorY() + 3 + Noise.hash(l.id(), (long) u, side, 0, 341) * 25, q[1]});
                }
            }
        } else {
            // The circumference is estimated from the root-mean-square of a and b. With a = 40 and
            // b = 30 that is about 222 blocks, giving 24 points.
            double rim = 2 * Math.PI * Math.sqrt((l.a() * l.a() + l.b() * l.b()) / 2);
            int n = (int) (rim / 9);
            for (int k = 0; k < n; k++) {
                double th = k * Math.PI * 2 / n;
                // Rim points lie at 1.10 of the ellipse, just outside the body, between floorY +
                // 0.2 height + 2 and 8 blocks higher.
                double[] q = onRim(l, th, 1.10, l.floorY() + l.height() * 0.2 + 2 + Noise.hash(l.id(), k, 0, 0, 342) * 8);
                points.add(q);
            }
        }
        for (double[] q : points) {
            int x = (int) Math.floor(q[0]), z = (int) Math.floor(q[2]);
            if (x < x0 || x >= x0 + 16 || z < z0 || z >= z0 + 16) continue;
            // Each point's random source is seeded from the lair id and its block position, so it
            // repeats for the same point.
            ring.get().value().place(level, generator, RandomSource.create(l.id() ^ (x * 341873128712L + z * 132897987541L)),
                    new BlockPos(x, (int) q[1], z));
        }
    }

    /**
     * This places a block only into air, leaving existing blocks untouched.
     */
    private static void set(WorldGenLevel level, BlockPos p, BlockState s) {
        if (level.getBlockState(p).isAir()) level.setBlock(p, s, Block.UPDATE_CLIENTS);
    }

    /**
     * This replaces a block only when rock accepts it.
     */
    private static void cover(WorldGenLevel level, BlockPos p, BlockState s) {
        if (rock(level.getBlockState(p))) level.setBlock(p, s, Block.UPDATE_CLIENTS);
    }

    /**
     * A block is solid here if it is non-air, holds no fluid and renders as a full solid block.
     */
    private static boolean solid(BlockState s) {
        return !s.isAir() && s.getFluidState().isEmpty() && s.isSolidRender();
    }

    /**
     * Fluids, protected blocks and block entities never count as rock. Otherwise stone, dirt,
     * ore-replaceable tags or any solid-rendering block qualify.
     */
    static boolean rock(BlockState s) {
        return !s.isAir() && s.getFluidState().isEmpty()
                && !s.is(BlockTags.FEATURES_CANNOT_REPLACE) && !s.hasBlockEntity()
                && (s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(BlockTags.DIRT)
                || s.is(BlockTags.STONE_ORE_REPLACEABLES) || s.is(BlockTags.DEEPSLATE_ORE_REPLACEABLES)
                || s.isSolidRender());
    }
}
