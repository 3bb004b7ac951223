/*
 * Client-side ambience for the Otherworld and for Underworld Gates, plus a tint for magicule mass
 * blocks. Every 20th unpaused client tick, a scan around the camera rebuilds the static lists of
 * gate-block centres and, only inside the Otherworld, fixed mote spots. It also records whether
 * the player is in that dimension. One locally spawned Ambience effect reads that shared state on
 * every frame to draw nebula, gate smoke and motes. It finishes itself once nothing has been worth
 * showing for a while, and the tick handler spawns a new one when needed. register must be called
 * once for any of this to run.
 */
package com.pelvanor.tempest.client.realm;

import com.pelvanor.tempest.art.OtherworldBlocks;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Mesh;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.client.vfx.VfxClient;
import com.pelvanor.tempest.vfx.Vfx;
import com.pelvanor.tempest.world.realm.other.Otherworld;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.BlockColorRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;

/**
 * While in the Otherworld — or simply near an Underworld Gate — wakes the
 * lands around the player: every gate element drifting smoky light, motes
 * hovering near magicule mass, and the realm itself glowing with a far
 * nebula. Also tints magicule mass and its crust.
 */
public final class OtherworldAmbience {

    /**
     * Static-only holder; all state lives in the static fields below.
     */
    private OtherworldAmbience() {
    }

    /** Gates within this many blocks get their smoke. */
    static final int GATE_RANGE = 32;
    /**
     * Radius of the sphere around the eye where motes are placed; mote() also fades them out
     * toward this distance.
     */
    static final int MOTE_RANGE = 30;
    /**
     * Cap on gate positions per scan, checked only before each 16x16 layer of a section, so a
     * layer that starts under the cap is finished in full.
     */
    static final int MAX_GATE_BLOCKS = 96;
    static final int MAX_MOTES = 520;

    /**
     * Ticks between scans; the post-increment test fires on the first unpaused tick (ticks 0),
     * then on ticks 20, 40 and so on.
     */
    private static final int SCAN_EVERY = 20;
    private static final int VIOLET = 0xA47CFF;
    private static final int MAGENTA = 0xE07CFF;
    private static final int CYAN = 0x7FE0FF;

    /**
     * Centres of gate blocks from the last scan, cleared and rebuilt on every scan and read by the
     * effect on each frame.
     */
    private static final List<Vec3> GATES = new ArrayList<>();
    /** Settled light mites as {x,y,z,phase}. */
    private static final List<float[]> MOTES = new ArrayList<>();
    /**
     * Set only by scan, so it can trail a dimension change by up to SCAN_EVERY ticks.
     */
    private static boolean inOther;
    /**
     * The live effect; it is replaced when null, finished, or bound to a different level.
     */
    private static Ambience fx;
    private static int ticks;

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(OtherworldAmbience::tick);
        // Magicule mass and its crust share one position-based tint field.
        BlockColorRegistry.register(List.of(new MassTint()),
                new Block[] {OtherworldBlocks.MAGICULE_MASS, OtherworldBlocks.MAGICULE_MASS_CRUST});
    }

    /** Deterministic world-coherent tint; pure function of block position. */
    static final class MassTint implements BlockTintSource {
        // Cell size, in blocks, of the tint field.
        static final int TINT_CELL = 36;
        /**
         * 0xB4A6FF fills three of the eight slots, so it is the most likely corner colour.
         */
        static final int[] PALETTE = {
                0xB4A6FF, 0xB4A6FF, 0xA6A8FF, 0xC2A2FF, 0xB4A6FF, 0x8CE6DC, 0xF0A4F0, 0xF6E2A8
        };

        @Override
        public int color(BlockState state) {
            // Without a position, the base lavender is returned fully opaque.
            return 0xFFB4A6FF;
        }

        @Override
        public int colorInWorld(BlockState state, BlockAndTintGetter level, BlockPos pos) {
            // Forces full alpha over the 24-bit RGB that at() returns.
            return 0xFF000000 | at(pos.getX(), pos.getY(), pos.getZ());
        }

        /**
         * Value noise: corners of a 36-block lattice get hashed palette colours, blended with
         * smoothstep weights. For example, x = 18 gives fx = 0.5, x0 = 0 and tx = 0.5, so both x
         * corners weigh equally; x = -1 gives x0 = -1 and a fraction of about 0.97.
         */
        static int at(int x, int y, int z) {
            float fx = x / (float) TINT_CELL;
            float fy = y / (float) TINT_CELL;
            float fz = z / (float) TINT_CELL;
            int x0 = Mth.floor(fx);
            int y0 = Mth.floor(fy);
            int z0 = Mth.floor(fz);
            float tx = smooth(fx - x0);
            float ty = smooth(fy - y0);
            float tz = smooth(fz - z0);
            float r = 0;
            float g = 0;
            float b = 0;
            // Bits of i choose the corner: bit 0 is x, bit 1 is y, bit 2 is z. So i = 5 is (x0+1,
            // y0, z0+1), with weight tx·(1-ty)·tz.
            for (int i = 0; i < 8; i++) {
                int cx = x0 + (i & 1);
                int cy = y0 + ((i >> 1) & 1);
                int cz = z0 + ((i >> 2) & 1);
                float w = ((i & 1) == 1 ? tx : 1 - tx)
                        * (((i >> 1) & 1) == 1 ? ty : 1 - ty)
                        * (((i >> 2) & 1) == 1 ? tz : 1 - tz);
                // Hashed corner color, blended trilinearly across the cell.
                int c = PALETTE[Math.floorMod(Draw.mix(cx * 73856093L ^ cy * 19349663L
                        ^ cz * 83492791L ^ 0x7155L), PALETTE.length)];
                r += w * ((c >> 16) & 0xFF);
                g += w * ((c >> 8) & 0xFF);
                b += w * (c & 0xFF);
            }
            // The eight weights sum to 1, so each channel is a convex blend of 0–255 values and
            // cannot carry into a neighbouring channel.
            return Math.round(r) << 16 | Math.round(g) << 8 | Math.round(b);
        }

        /**
         * Smoothstep 3t²−2t³: it maps 0, 0.5 and 1 to themselves and has zero slope at both ends,
         * which hides cell edges.
         */
        private static float smooth(float t) {
            return t * t * (3 - 2 * t);
        }
    }

    /** Current gate and mote counts. */
    public static int[] counts() {
        // A fresh array on each call: index 0 holds gates and index 1 holds motes.
        return new int[] {GATES.size(), MOTES.size()};
    }

    private static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        // Without a world or camera, the lists are emptied and the effect reference is dropped, so
        // the next level starts with a new one.
        if (level == null || mc.getCameraEntity() == null) {
            GATES.clear();
            MOTES.clear();
            fx = null;
            return;
        }
        // Nothing scans or spawns while paused.
        if (mc.isPaused()) {
            return;
        }
        if (ticks++ % SCAN_EVERY == 0) {
            scan(level, mc.getCameraEntity().getEyePosition());
        }
        boolean want = inOther || !GATES.isEmpty();
        // Respawn only while there is something to show, and never reuse an effect from a previous
        // level.
        if (want && (fx == null || fx.done() || fx.level() != level)) {
            fx = new Ambience();
            VfxClient.spawn(fx);
        }
    }

    private static void scan(ClientLevel level, Vec3 eye) {
        // Must be set before the gate loop, because the mote pass below depends on it.
        inOther = level.dimension() == Otherworld.LEVEL;
        GATES.clear();
        MOTES.clear();
        BlockPos c = BlockPos.containing(eye);
        // Section-stepped scan: skip sections whose contents can't hold a gate.
        int minSec = level.getMinSectionY();
        // Arithmetic shift floors negative coordinates as well. For example, eye x = -5 spans
        // blocks -37..27, which is chunks -3..1.
        for (int cx = (c.getX() - GATE_RANGE) >> 4; cx <= (c.getX() + GATE_RANGE) >> 4; cx++) {
            for (int cz = (c.getZ() - GATE_RANGE) >> 4; cz <= (c.getZ() + GATE_RANGE) >> 4; cz++) {
                // Passing false returns null for chunks that are not loaded, instead of loading
                // them, so the scan only sees loaded terrain.
                LevelChunk ch = level.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, false);
                if (ch == null) {
                    continue;
                }
                LevelChunkSection[] secs = ch.getSections();
                for (int i = 0; i < secs.length; i++) {
                    // Section base y in blocks; for example, minSec = -4 and i = 0 gives -64.
                    int sy = (minSec + i) << 4;
                    // Skips sections entirely above or below the vertical gate range around the
                    // eye.
                    if (sy + 16 < c.getY() - GATE_RANGE || sy > c.getY() + GATE_RANGE) {
                        continue;
                    }
                    LevelChunkSection s = secs[i];
                    // The palette check cheaply rejects most sections before the 4096-block loop.
                    if (s.hasOnlyAir() || !s.maybeHas(st -> st.is(OtherworldBlocks.UNDERWORLD_GATE))) {
                        continue;
                    }
                    for (int y = 0; y < 16 && GATES.size() < MAX_GATE_BLOCKS; y++) {
                        for (int z = 0; z < 16; z++) {
                            for (int x = 0; x < 16; x++) {
                                if (s.getBlockState(x, y, z).is(OtherworldBlocks.UNDERWORLD_GATE)) {
                                    // The stored point is the block centre, which the smoke is
                                    // anchored to.
                                    GATES.add(new Vec3((cx << 4) + x + 0.5, sy + y + 0.5,
                                            (cz << 4) + z + 0.5));
                                }
                            }
                        }
                    }
                }
            }
        }
        if (!inOther) {
            return;
        }
        // Sparse hashed sampling on a 4-block world grid — positions never
        // move, only sine micro-motion — for settled mites on mass/crust.
        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
        // Mote grid step in blocks; each cell can hold at most one mote.
        int g = 4;
        // Only the outer loop tests the cap; the inner loops leave through the return below once
        // the cap is hit.
        for (int x = Math.floorDiv(c.getX() - MOTE_RANGE, g); x <= Math.floorDiv(c.getX() + MOTE_RANGE, g)
                && MOTES.size() < MAX_MOTES; x++) {
            for (int z = Math.floorDiv(c.getZ() - MOTE_RANGE, g); z <= Math.floorDiv(c.getZ() + MOTE_RANGE, g); z++) {
                for (int y = Math.floorDiv(c.getY() - MOTE_RANGE, g); y <= Math.floorDiv(c.getY() + MOTE_RANGE, g); y++) {
                    // The hash depends only on the cell, so the same cells pass or fail and jitter
                    // the same way on every scan, keeping motes in place.
                    long h = Draw.mix(x * 73856093L ^ y * 19349663L ^ z * 83492791L);
                    // floorMod stays non-negative for negative hashes and keeps about one cell in
                    // three.
                    if (Math.floorMod(h, 3) != 0) {
                        continue;
                    }
                    // Three hash bytes, each scaled to 0..1, place the mote anywhere inside its
                    // 4-block cell.
                    float jx = ((h >>> 8) & 0xFF) / 255f;
                    float jy = ((h >>> 16) & 0xFF) / 255f;
                    float jz = ((h >>> 24) & 0xFF) / 255f;
                    double px = x * g + jx * g;
                    double py = y * g + jy * g;
                    double pz = z * g + jz * g;
                    // Turns the cube of cells into a sphere of radius MOTE_RANGE.
                    if (eye.distanceToSqr(px, py, pz) > (double) MOTE_RANGE * MOTE_RANGE) {
                        continue;
                    }
                    q.set(px, py, pz);
                    // Only air spots near a mass body get a mote.
                    if (level.getBlockState(q).isAir() && nearMass(level, q)) {
                        // The fourth entry is a 0..1 phase taken from hash bits 32–47; it drives
                        // the mote's size, colour and timing.
                        MOTES.add(new float[] {(float) px, (float) py, (float) pz,
                                ((h >>> 32) & 0xFFFF) / 65535f});
                        if (MOTES.size() >= MAX_MOTES) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /** Any mass, crust or condensed magicule along the six axes within 8 blocks. */
    private static boolean nearMass(ClientLevel level, BlockPos p) {
        // Probes 24 points, at distances 2, 4, 6 and 8 along each of the six axes. Odd distances
        // and diagonals are never checked.
        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
        for (int d = 2; d <= 8; d += 2) {
            for (int[] a : new int[][] {{0, -1, 0}, {0, 1, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}}) {
                q.set(p.getX() + a[0] * d, p.getY() + a[1] * d, p.getZ() + a[2] * d);
                BlockState s = level.getBlockState(q);
                if (s.is(OtherworldBlocks.MAGICULE_MASS) || s.is(OtherworldBlocks.MAGICULE_MASS_CRUST)
                        || s.is(OtherworldBlocks.CONDENSED_MAGICULE)) {
                    return true;
                }
            }
        }
        return false;
    }

    static final class Ambience extends Effect {
        // Spawned locally on the client only.
        private int idle;

        Ambience() {
            super(new Vfx.CueS2C(-1, 0, 0, 0, 0f, 1f, 0f, 1f, 0f, 1_000_000,
                    0, -1, -1, 0, 2021));
        }

        /**
         * Lets tick see that the effect has finished and spawn a replacement.
         */
        boolean done() {
            return finished;
        }

        ClientLevel level() {
            return level;
        }

        @Override
        protected void update() {
            // Finish after a short idle spell with nothing to show.
            idle = !inOther && GATES.isEmpty() ? idle + 1 : 0;
            // The effect finishes on the 41st consecutive idle update.
            if (idle > 40) {
                finished = true;
            }
        }

        @Override
        protected void render(Draw d) {
            float t = time(d);
            Mesh glow = d.add(Tex.GLOW);
            Mesh spark = d.add(Tex.SPARK);
            if (inOther) {
                nebula(d, glow, t);
            }
            for (int i = 0; i < GATES.size(); i++) {
                gate(glow, spark, GATES.get(i), i, t);
            }
            for (float[] m : MOTES) {
                mote(d, glow, spark, m, t);
            }
        }

        private static void gate(Mesh glow, Mesh spark, Vec3 p, int i, float t) {
            // Breathing ground glow...
            float breathe = 0.75f + 0.25f * Mth.sin(t * 0.09f + i * 0.7f);
            glow.sprite(p, 1.5f, 0, Draw.argb(0.10f * breathe, 0x9A4CE0));
            // ...and three recycling smoke streams drifting upward, each
            // seeded by gate, stream and generation.
            for (int k = 0; k < 3; k++) {
                // Each stream has its own period of 38, 47 or 56 time units. For example, t = 100
                // with k = 0 and an offset of 0.3 gives cyc ≈ 2.93, so gen = 2 and f ≈ 0.93.
                float cyc = t / (38f + 9f * k) + r01(i * 7 + k, 1);
                int gen = (int) cyc;
                float f = cyc - gen;
                // The seed changes with each generation, so a recycled stream starts from a new
                // offset and direction.
                int s = i * 31 + k * 7 + gen * 131;
                // Normalised so that the travel distance comes only from the 1.4 scale below.
                Vec3 dir = new Vec3(sg(s, 2), 0.4f + 0.6f * r01(s, 3), sg(s, 4)).normalize();
                Vec3 at = p.add(sg(s, 5) * 0.5, sg(s, 6) * 0.5, sg(s, 7) * 0.5)
                        .add(dir.scale(1.4 * Draw.easeOut(f)));
                float a = Draw.hump(f);
                // Stream 2 turns cyan on every third generation; otherwise colours alternate
                // between violet and magenta by the parity of gen + k.
                int col = k == 2 && gen % 3 == 0 ? CYAN : (gen + k) % 2 == 0 ? VIOLET : MAGENTA;
                glow.sprite(at, 0.22f, 0, Draw.argb(0.45f * a, col));
                spark.sprite(at, 0.07f, 0, Draw.argb(0.95f * a, Draw.whiter(col, 0.5f)));
            }
        }

        private static void mote(Draw d, Mesh glow, Mesh spark, float[] m, float t) {
            float h = m[3];
            // Sine wander around the spot, with its own twinkle.
            double x = m[0] + Mth.sin(t * 0.021f + h * 40f) * 1.3;
            double y = m[1] + Mth.sin(t * 0.017f + h * 23f) * 0.8;
            double z = m[2] + Mth.cos(t * 0.019f + h * 31f) * 1.3;
            // Sine keeps the twinkle between 0.1 and 1.0.
            float tw = 0.55f + 0.45f * Mth.sin(t * (0.05f + 0.05f * h) + h * 60f);
            double dist = Math.sqrt(d.cam.distanceToSqr(x, y, z));
            // Fade near the horizon of the scanned range and close to the eye
            // (no point wasting fill right in the player's face).
            float fade = Draw.clamp01((float) (MOTE_RANGE - dist) / 6f)
                    * Draw.clamp01((float) (dist - 1.0));
            if (fade <= 0.01f) {
                return;
            }
            // Phases under 0.35 are cyan, so roughly a third of motes are cyan.
            int col = h < 0.35f ? CYAN : VIOLET;
            // Three nested layers per mote: a wide tinted halo, a whiter core, and a near-white
            // spark.
            glow.sprite(x, y, z, 0.6f + 0.4f * h, 0, Draw.argb(0.42f * tw * fade, col));
            glow.sprite(x, y, z, 0.22f + 0.1f * h, 0, Draw.argb(0.7f * tw * fade, Draw.whiter(col, 0.3f)));
            spark.sprite(x, y, z, 0.1f + 0.06f * h, 0, Draw.argb(tw * fade, Draw.whiter(col, 0.7f)));
        }

        private static void nebula(Draw d, Mesh glow, float t) {
            // Soft distant billboards on a far sphere, slowly swimming.
            double r = 120.0;
            for (int i = 0; i < 14; i++) {
                // Fourteen evenly spaced yaws, each swaying by up to 0.2 radians over time.
                double yaw = i * (float) Math.PI * 2 / 14 + 0.2 * Mth.sin(t * 0.002f + i);
                double el = Math.toRadians(-6f + 14f * r01(i, 11));
                // Spherical to Cartesian with y up, offset from the camera so the nebula follows
                // the player at a fixed 120-block radius.
                Vec3 at = d.cam.add(Math.cos(yaw) * Math.cos(el) * r, Math.sin(el) * r,
                        Math.sin(yaw) * Math.cos(el) * r);
                glow.sprite(at, 70f + 30f * r01(i, 12), 0,
                        Draw.argb(0.07f, i % 3 == 0 ? 0x4A3AB0 : 0x3A46A8));
            }
            // A few wide washes higher up.
            for (int i = 0; i < 6; i++) {
                double yaw = i * (float) Math.PI * 2 / 6 + 0.5;
                double el = Math.toRadians(35f + 40f * r01(i, 13));
                Vec3 at = d.cam.add(Math.cos(yaw) * Math.cos(el) * r, Math.sin(el) * r,
                        Math.sin(yaw) * Math.cos(el) * r);
                glow.sprite(at, 60f, 0, Draw.argb(0.04f, 0x6A2AA8));
            }
        }

        private static float r01(int i, int salt) {
            // The fixed seed makes each (i, salt) pair return the same value on every frame, which
            // keeps per-gate streams and nebula layout stable.
            return Draw.rand(2021L, i, salt);
        }

        private static float sg(int i, int salt) {
            return Draw.signed(2021L, i, salt);
        }
    }
}
