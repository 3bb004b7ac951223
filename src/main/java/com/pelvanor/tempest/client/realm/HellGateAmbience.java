package com.pelvanor.tempest.client.realm;

import com.pelvanor.tempest.art.DaemonRealmBlocks;
import com.pelvanor.tempest.art.HellGateBlocks;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Mesh;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.client.vfx.VfxClient;
import com.pelvanor.tempest.vfx.Vfx;
import com.pelvanor.tempest.world.realm.daemon.HellGateAltarBlock;
import com.pelvanor.tempest.world.realm.daemon.HellGateShape;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;

/// Client ambience for Hell Gates. Scans the loaded chunks around the camera
/// for Hell Gate Altars and draws a domain-coloured pillar over each Gate;
/// when the camera is near it adds embers, seals, a rim glow and either an
/// open vortex or a sealed haze.
public final class HellGateAmbience {

    /// Scan radius in blocks and cadence in ticks: about 360 chunk columns
    /// once a second.
    static final int RANGE = 144;
    static final int SCAN_EVERY = 20;

    /// Within this distance the embers, seals and vortex arrive. Beyond it
    /// only the pillar stands.
    static final int NEAR = 96;

    private static final int HELL = 0xA448F0;

    /// Ember colours: warm and hot.
    private static final int EMBER = 0xFF5A2A;
    private static final int EMBER_HOT = 0xFFB060;

    /// One colour per `HellGateAltarBlock` domain, indexed by its DOMAIN value.
    private static final int[] DOMAIN = {
            0xFF3A3A, 0xF0ECFF, 0x8A5CFF, 0x4CFF8A, 0xFFD24A, 0xC060FF, 0x4AA8FF
    };

    // ═══════════════════════ rim outline ═══════════════════════
    //
    // The Gate's rim as [u = across the portal, v = up] pairs in pixels
    // (16 per block) from the centre of the base.
    private static final float[][] OUTLINE = {
            {-64.0f, 0.0f}, {-44.4f, 313.8f}, {0.0f, 336.0f}, {44.4f, 313.8f}, {64.0f, 0.0f}};
    // Seal centres in pixels: offset across the portal and height above the base.
    private static final float SEAL_X = 91.5f;
    private static final float SEAL_Y = 112.0f;

    /// A Gate's frame in the world, resolved once per scan.
    record Gate(BlockPos base, Direction.Axis axis, int colour, boolean open) {}

    /// Gates found by the last scan.
    private static final List<Gate> GATES = new ArrayList<>();

    private static Ambience fx;
    private static int ticks;

    private HellGateAmbience() {}

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(HellGateAmbience::tick);
    }

    /// Returns (gates found, gates open).
    public static int[] counts() {
        int open = 0;
        for (Gate g : GATES) if (g.open()) open++;
        return new int[]{GATES.size(), open};
    }

    private static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        // With no world or camera, drop the Gates and the effect reference, so a fresh effect is
        // spawned once Gates are found again.
        if (level == null || mc.getCameraEntity() == null) {
            GATES.clear();
            fx = null;
            return;
        }
        if (mc.isPaused()) return;

        // The counter only advances on unpaused ticks, and it starts at 0, so the first unpaused
        // tick in a world scans at once.
        if (ticks++ % SCAN_EVERY == 0) {
            scan(level, mc.getCameraEntity().blockPosition());
        }

        // A new effect replaces one that finished, or one bound to an earlier level, for example
        // after a dimension change.
        if (!GATES.isEmpty() && (fx == null || fx.done() || fx.level() != level)) {
            fx = new Ambience();
            VfxClient.spawn(fx);
        }
    }

    /// Scans, block by block, every loaded section within `RANGE` whose
    /// palette may hold an Altar (`maybeHas` short-circuit).
    private static void scan(ClientLevel level, BlockPos c) {
        GATES.clear();
        int minSec = level.getMinSectionY();
        // An arithmetic shift floors toward negative infinity, so negative block coordinates land
        // in the right chunk. With the camera at x = 0 this spans chunks -9 to 9: 19 columns, and
        // 19 × 19 = 361 columns in all.
        int cx0 = (c.getX() - RANGE) >> 4, cx1 = (c.getX() + RANGE) >> 4;
        int cz0 = (c.getZ() - RANGE) >> 4, cz1 = (c.getZ() + RANGE) >> 4;
        for (int cx = cx0; cx <= cx1; cx++) {
            for (int cz = cz0; cz <= cz1; cz++) {
                // Passing false never loads or generates a chunk; columns the client lacks come
                // back null and are skipped.
                LevelChunk ch = level.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, false);
                if (ch == null) continue;
                LevelChunkSection[] secs = ch.getSections();
                for (int i = 0; i < secs.length; i++) {
                    LevelChunkSection s = secs[i];
                    if (s.hasOnlyAir()) continue;
                    // The palette check can report a block that is no longer present, so the
                    // 4096-state loop below still tests each block. A section that fails it is
                    // skipped whole.
                    if (!s.maybeHas(st -> st.is(HellGateBlocks.HELL_GATE_ALTAR))) continue;
                    // Section i sits at section Y minSec + i. With minSec = -4, section 0 starts
                    // at block Y -64.
                    int sy = (minSec + i) << 4;
                    for (int y = 0; y < 16; y++)
                        for (int z = 0; z < 16; z++)
                            for (int x = 0; x < 16; x++) {
                                BlockState st = s.getBlockState(x, y, z);
                                if (st.is(HellGateBlocks.HELL_GATE_ALTAR))
                                    found(level, new BlockPos((cx << 4) + x, sy + y, (cz << 4) + z), st);
                            }
                }
            }
        }
    }

    /// One Altar → one Gate, de-duplicated by base. The portal axis is
    /// perpendicular to the Altar's facing.
    private static void found(ClientLevel level, BlockPos at, BlockState st) {
        Direction facing = st.getValue(HorizontalDirectionalBlock.FACING);
        Direction across = facing.getCounterClockWise();
        int[] probe = HellGateShape.PROBE_ALTAR;
        // PROBE_ALTAR is read as the Altar's offset from the base: index 0 across the portal, 1
        // up, 2 along the Altar's facing. Stepping back by each recovers the base, so every Altar
        // of one Gate resolves to the same base.
        BlockPos base = at.relative(facing, -probe[2]).relative(across, -probe[0]).below(probe[1]);
        Direction.Axis axis = across.getAxis();
        // De-duplication keeps the first Altar found, so when one Gate has several Altars, scan
        // order decides which domain colour it shows.
        for (Gate g : GATES) if (g.base().equals(base)) return;

        // Open or sealed is sampled once per scan, so a change shows up within SCAN_EVERY ticks.
        boolean open = level.getBlockState(
                HellGateShape.world(base, axis, HellGateShape.PROBE_PORTAL))
                .is(DaemonRealmBlocks.HELL_GATE_PORTAL);
        // The Altar's DOMAIN value must be below 7, the length of DOMAIN, or this indexing throws.
        GATES.add(new Gate(base, axis, DOMAIN[st.getValue(HellGateAltarBlock.DOMAIN)], open));
    }

    // ═════════════════════════════════════════════════════════════════
    //                       THE AMBIENCE EFFECT
    // ═════════════════════════════════════════════════════════════════

    static final class Ambience extends Effect {

        private int idle;

        Ambience() {
            super(new Vfx.CueS2C(-1, 0, 0, 0, 0, 1, 0, 1, 0, 1_000_000, 0, -1, -1, 0, 0x4E11));
        }

        boolean done() { return finished; }

        ClientLevel level() { return level; }

        @Override
        protected void update() {
            // idle counts updates in a row with no Gates. Any Gate resets it.
            idle = GATES.isEmpty() ? idle + 1 : 0;
            // Linger 40 ticks past the last Gate before finishing.
            if (idle > 40) finished = true;
        }

        @Override
        protected void render(Draw d) {
            float t = time(d);
            Mesh glow = d.add(Tex.GLOW);
            Mesh spark = d.add(Tex.SPARK);
            Mesh beam = d.add(Tex.BEAM);
            Mesh seal = d.add(Tex.CIRCLE_DEMON);
            Mesh swirl = d.add(Tex.VOID_SWIRL);
            Mesh haze = d.add(Tex.ENERGY);
            Mesh eye = d.dark(Tex.VOID_DISC);

            for (int i = 0; i < GATES.size(); i++) {
                Gate g = GATES.get(i);
                Frame fr = new Frame(g);
                // Distance is taken to the portal centre, 160 px (10 blocks) above the frame
                // origin.
                double dist = Math.sqrt(d.cam.distanceToSqr(fr.at(0, 160, 0)));

                // The list index is the phase offset, so Gates pulse out of step. A rescan that
                // reorders the list shifts their phases.
                far(glow, beam, fr, g, t, i);

                if (dist > NEAR + 40) continue; // fades in over the last stretch
                // Full strength at NEAR (96 blocks) or closer, 0 at 136. At 116 blocks near is
                // 0.5.
                float near = Draw.clamp01((float) (NEAR + 40 - dist) / 40.0f);

                embers(glow, spark, fr, g, t, i, near);
                seals(seal, glow, fr, g, t, near);
                edge(glow, fr, g, t, near);
                if (g.open()) {
                    vortex(swirl, eye, glow, spark, fr, g, t, near);
                } else {
                    sealed(haze, fr, t, near);
                }
            }
        }

        // ── the pillar, readable across the whole realm ────────────────────

        /// A tall domain-coloured beam from the portal to the sky.
        private static void far(Mesh glow, Mesh beam, Frame fr, Gate g, float t, int gen) {
            float pulse = 0.5f + 0.5f * Mth.sin(t * 0.045f + gen);
            float slow = 0.5f + 0.5f * Mth.sin(t * 0.013f + gen * 2.0f);
            int col = Draw.lerpRgb(HELL, g.colour(), 0.45f);
            float k = g.open() ? 1.0f : 0.6f; // a sealed Gate is quieter

            // Bloom over the portal itself.
            Vec3 mid = fr.at(0, 200, 0);
            glow.sprite(mid, 26.0f + 6.0f * pulse,
                    0f, Draw.argb(k * (0.06f + 0.05f * pulse), col));
            glow.sprite(mid, 52.0f,
                    0f, Draw.argb(k * (0.025f + 0.02f * slow), Draw.lerpRgb(HELL, 0x401060, 0.5f)));

            // The pillar: a billboard core plus two upright beams.
            glow.sprite(fr.at(0, 160, 0), 9.0f + 3.0f * pulse,
                    0f, Draw.argb(k * (0.16f + 0.10f * pulse), Draw.whiter(col, 0.2f)));
            Vec3 crown = fr.at(0, 380, 0);
            // An open Gate gets a wider outer beam. A sealed one is also dimmed by k.
            beam.upright(crown.x, crown.y, crown.z, (g.open() ? 3.2f : 2.0f) + 0.6f * pulse, 90.0f, Tex.FULL,
                    Draw.argb(k * (0.07f + 0.05f * pulse), col));
            beam.upright(crown.x, crown.y, crown.z, 0.7f, 70.0f, Tex.FULL,
                    Draw.argb(k * (0.12f + 0.08f * slow), Draw.whiter(col, 0.5f)));
        }

        // ── embers rising from the portal and its frame ────────────────────

        private static void embers(Mesh glow, Mesh spark, Frame fr, Gate g, float t, int gen, float near) {
            int n = g.open() ? 110 : 70;
            for (int k = 0; k < n; k++) {
                // Example: period 150, offset 0.3, t = 300 gives cyc 2.3, cycle 2 and progress f
                // 0.3. Reseeding with the cycle number moves each reborn ember to a new spot.
                int s0 = gen * 977 + k * 31;
                float period = 110f + 90f * r01(s0, 1);
                float cyc = t / period + r01(s0, 2);
                int gen2 = (int) cyc;
                float f = cyc - gen2;
                int s = s0 + gen2 * 131; // a new ember each cycle

                // A quarter rise inside the aperture; the rest are vented
                // from the frame itself so the stone is seen to burn.
                boolean fromOpening = (k % 4 == 0);
                float u = fromOpening ? sg(s, 3) * 3.4f : sg(s, 3) * 19.0f;
                float w = fromOpening ? sg(s, 4) * 0.6f : sg(s, 4) * 9.0f;
                float v0 = fromOpening ? r01(s, 5) * 12.0f : 0.2f;
                float rise = 6.0f + 12.0f * r01(s, 6);
                float du = 1.6f * Mth.sin(f * 4.1f + s) + sg(s, 7) * 2.0f * f;
                float dw = 1.2f * Mth.cos(f * 3.3f + s) + sg(s, 8) * 1.5f * f;

                Vec3 p = fr.atBlocks(u + du, v0 + rise * Draw.easeOut(f), w + dw);
                float a = Draw.hump(f) * near;

                // Every third ember takes the domain tint. The rest flip between the two ember
                // colours on each rebirth.
                int col = k % 3 == 0
                        ? Draw.lerpRgb(HELL, g.colour(), 0.4f)
                        : (((gen2 + k) % 2 == 0) ? EMBER : EMBER_HOT);
                float tw = 0.6f + 0.4f * Mth.sin(t * 0.3f + k);
                glow.sprite(p, 0.28f, 0f, Draw.argb(0.35f * a, col));
                spark.sprite(p, 0.07f + 0.04f * tw, 0f,
                        Draw.argb(0.95f * a * tw, Draw.whiter(col, 0.5f)));
            }

            // Drifting motes on slow orbits around the Gate.
            for (int k = 0; k < 44; k++) {
                int s = gen * 571 + k * 17;
                float u = sg(s, 11) * 18.0f;
                float v = r01(s, 12) * 30.0f;
                float w = sg(s, 13) * 6.0f;
                Vec3 p = fr.atBlocks(u + 1.2f * Mth.sin(t * 0.017f + k), v + 0.8f * Mth.sin(t * 0.021f + k * 1.7f),
                        w + Mth.cos(t * 0.019f + k));
                float tw = 0.55f + 0.45f * Mth.sin(t * (0.04f + 0.04f * r01(s, 14)) + k * 3.0f);
                int col = (k % 2 == 0) ? HELL : g.colour();
                glow.sprite(p, 0.5f, 0f, Draw.argb(0.22f * tw * near, col));
                glow.sprite(p, 0.16f, 0f, Draw.argb(0.6f * tw * near, Draw.whiter(col, 0.5f)));
            }
        }

        // ── the seals either side of the portal ────────────────────────────

        private static void seals(Mesh seal, Mesh glow, Frame fr, Gate g, float t, float near) {
            float pulse = 0.5f + 0.5f * Mth.sin(t * 0.06f);
            int col = Draw.lerpRgb(HELL, g.colour(), 0.35f);
            for (int side = -1; side <= 1; side += 2) {
                for (int face = -1; face <= 1; face += 2) {
                    // Four seals: 91.5 px (about 5.7 blocks) to each side, 7 blocks up, 38 px in
                    // front of and behind the plane.
                    Vec3 c = fr.at(side * SEAL_X, SEAL_Y, face * 38.0f);
                    // One seal on each face of the Gate, facing out.
                    seal.disc(c, fr.normal(face), 1.95f, t * 0.004f * side, Tex.FULL,
                            Draw.argb((0.22f + 0.22f * pulse) * near, col));
                    glow.disc(c, fr.normal(face), 2.6f, 0, Tex.FULL,
                            Draw.argb((0.05f + 0.05f * pulse) * near, col));
                }
            }
        }

        // ── the portal's own edge, so the aperture reads as a plane ────────

        /// A faint rim glow along the outline on both faces, with a wave
        /// travelling along it.
        private static void edge(Mesh glow, Frame fr, Gate g, float t, float near) {
            int col = Draw.lerpRgb(HELL, g.colour(), 0.30f);
            float along = 0f;
            // Only consecutive outline points are joined. The base between the two feet is never
            // drawn.
            for (int seg = 0; seg + 1 < OUTLINE.length; seg++) {
                float x0 = OUTLINE[seg][0], y0 = OUTLINE[seg][1];
                float x1 = OUTLINE[seg + 1][0], y1 = OUTLINE[seg + 1][1];
                float len = Mth.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0));
                // About one sample per 8 px, at least 1. The first segment is about 314 px long
                // and gets 39 samples. The segment end is left to the next segment, so the last
                // foot (64, 0) gets no sample.
                int n = Math.max(1, (int) (len / 8.0f));
                for (int k = 0; k < n; k++) {
                    float s = k / (float) n;
                    float x = x0 + (x1 - x0) * s, y = y0 + (y1 - y0) * s;
                    float out = 6.5f; // outward offset in pixels
                    // Push each sample outward: sideways away from the centre line, and upward
                    // near the top (above 300 px). The apex at x = 0 gets no sideways push.
                    float ox = x == 0 ? 0 : Math.signum(x) * out;
                    float oy = y > 300 ? out : 0;
                    // along carries the arc length into later segments, so the wave runs on
                    // without a jump at the corners.
                    float wave = Mth.sin((along + len * s) * 0.02f - t * 0.12f);
                    // Squaring the positive half of the wave gives a floor of 0.10 and crests of
                    // 0.40, before near.
                    float a = (0.10f + 0.30f * Math.max(0, wave) * Math.max(0, wave)) * near;
                    for (int face = -1; face <= 1; face += 2) {
                        glow.sprite(fr.at(x + ox, y + oy, face * 34.0f), 0.45f, 0f, Draw.argb(a, col));
                    }
                }
                along += len;
            }
        }

        // ── the open vortex: stacked counter-rotating discs in the plane ───

        private static void vortex(Mesh swirl, Mesh eye, Mesh glow, Mesh spark, Frame fr, Gate g, float t, float near) {
            int dom = g.colour();
            float breathe = 0.85f + 0.15f * Mth.sin(t * 0.05f);
            // One set per face, so the swirl reads from both sides.
            for (int face = -1; face <= 1; face += 2) {
                Vec3 c = fr.at(0, 160, face * 3.5f);
                // Three spirals; the middle one turns the other way.
                spiral(swirl, fr, c, 3.9f, 10.8f, t * 0.035f,
                        Draw.argb(0.85f * breathe * near, 0xA448F0));
                spiral(swirl, fr, c, 3.0f, 8.2f, -t * 0.055f + 1.3f,
                        Draw.argb(0.75f * breathe * near, dom));
                spiral(swirl, fr, c, 4.2f, 11.6f, t * 0.021f + 2.6f,
                        Draw.argb(0.35f * near, Draw.whiter(0xA448F0, 0.6f)));

                // A dark eye at the throat so the vortex has depth to fall into.
                eye.panel(c.x, c.y, c.z, fr.ux * 0.75f, 0f, fr.uz * 0.75f, 0f,
                        3.8f * 0.5f, 0f, Tex.FULL, Draw.argb(0.92f * near, 0x050208));
                glow.panel(c.x, c.y, c.z, fr.ux * 9.0f * 0.5f, 0f, fr.uz * 9.0f * 0.5f, 0f,
                        22.0f * 0.5f, 0f, Tex.FULL, Draw.argb(0.20f * breathe * near, dom));
            }

            // Sparks drawn inward from the rim toward the centre.
            for (int k = 0; k < 40; k++) {
                // Seeded by k alone, so every open Gate shows the same spark pattern.
                float cyc = t / (70f + 30f * r01(k, 21)) + r01(k, 22);
                float f = cyc - (int) cyc;
                float ang = r01(k, 23) * (float) (Math.PI * 2) + f * 5.0f;
                // r falls from 1 to 0. Each spark leaves an ellipse 56 px across and 160 px up and
                // down about the centre, closing in on the plane from 26 px to 6 px.
                float r = 1.0f - Draw.easeIn(f);
                float face = (k % 2 == 0) ? 1 : -1;
                Vec3 p = fr.at(Mth.cos(ang) * 56.0f * r, 160.0f + Mth.sin(ang) * 160.0f * r, face * (6.0f + 20.0f * r));
                float a = Draw.hump(f) * near;
                glow.sprite(p, 0.3f, 0f, Draw.argb(0.4f * a, dom));
                spark.sprite(p, 0.08f, 0f, Draw.argb(0.9f * a, Draw.whiter(dom, 0.6f)));
            }

            // Ground bloom at the foot: the portal throws its own light.
            for (int face = -1; face <= 1; face += 2) {
                glow.ground(fr.at(0, 2, face * 64.0f), 5.5f, 0f,
                        Draw.argb(0.22f * breathe * near, Draw.lerpRgb(HELL, dom, 0.5f)));
            }
        }

        /// A spiral quad in the portal plane, rotated by `spin`.
        private static void spiral(Mesh m, Frame fr, Vec3 c, float ru, float rv, float spin, int argb) {
            float cs = Mth.cos(spin), sn = Mth.sin(spin);
            // This rotates two quad axes, then stretches them by ru across and rv up. The spinning
            // quad stays inside an ellipse with those half-sizes.
            float ax = cs * ru, ay = sn * rv, bx = -sn * ru, by = cs * rv;
            m.panel(c.x, c.y, c.z, fr.ux * ax, ay, fr.uz * ax, fr.ux * bx, by, fr.uz * bx,
                    Tex.FULL, argb);
        }

        // ── a sealed Gate: a faint scrolling haze instead of the vortex ────

        private static void sealed(Mesh haze, Frame fr, float t, float near) {
            float a = (0.05f + 0.03f * Mth.sin(t * 0.04f)) * near;
            for (int face = -1; face <= 1; face += 2) {
                Vec3 c = fr.at(0, 160, face * 2.0f);
                // The scroll offset wraps to 0 every 500 ticks, so it stays small however large t
                // grows.
                float sh = (t * 0.002f) % 1.0f;
                haze.panel(c.x, c.y, c.z, fr.ux * 4.0f, 0f, fr.uz * 4.0f, 0f,
                        10.5f, 0f, new float[]{sh, 0, sh + 1.0f, 2.5f}, Draw.argb(a, 0x7A3AC0));
            }
        }

        /**
         * Placement is kept in no state. It depends on these giving the same value for the same
         * arguments every frame.
         */
        private static float r01(int i, int salt) { return Draw.rand(0x4E11, i, salt); }
        private static float sg(int i, int salt) { return Draw.signed(0x4E11, i, salt); }
    }

    // ═════════════════════════════════════════════════════════════════
    //                        PORTAL FRAME
    // ═════════════════════════════════════════════════════════════════

    /// The portal's axes in world space for one Gate: u across the portal,
    /// v up, w through it.
    static final class Frame {
        final double bx, by, bz;
        final float ux, uz;   // world xz of the portal's right-hand axis
        final float wx, wz;   // world xz of the axis INTO the portal

        Frame(Gate g) {
            BlockPos b = g.base();
            bx = b.getX() + 0.5;
            by = b.getY() + 3; // origin three blocks above the base
            bz = b.getZ() + 0.5;
            // w is always u crossed with up: X gives u = +X and w = +Z; Z gives u = +Z and w = -X.
            // A given face sign therefore keeps the same handedness on both axes.
            if (g.axis() == Direction.Axis.X) { // plane along X, opening along Z
                ux = 1; uz = 0; wx = 0; wz = 1;
            } else {                            // plane along Z, opening along -X
                ux = 0; uz = 1; wx = -1; wz = 0;
            }
        }

        /// World point at pixel offsets (16 per block).
        Vec3 at(float px, float py, float pz) { return atBlocks(px / 16.0f, py / 16.0f, pz / 16.0f); }

        Vec3 atBlocks(float u, float v, float w) {
            // v is purely vertical; only u and w are turned by the portal axis.
            return new Vec3(bx + ux * u + wx * w, by + v, bz + uz * u + wz * w);
        }

        /// Unit normal the aperture opens along, on the requested face.
        Vec3 normal(int face) { return new Vec3(wx * face, 0, wz * face); }
    }
}
