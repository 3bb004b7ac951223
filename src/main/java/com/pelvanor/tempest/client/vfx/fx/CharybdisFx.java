/*
 * Builds the client-side visuals for a flying boss and for the sharks it summons. `create` maps
 * each cue kind to one `Effect` subclass and returns null for any other kind. Each effect reads
 * its cue's fields through the `Effect` base, fires one-off screen and shake events in `update` on
 * exact ages, and draws every frame in `render` from a time that includes the partial tick. Shared
 * helpers work out shake falloff by viewer distance, bone positions with fallbacks, ground
 * heights, and the thin scale blades and sparkles most cues reuse. `Body` and `Lane` are
 * per-effect scratch objects: `Body` rebuilds its anchors on each call, and `Lane` snaps a
 * straight path onto the ground once a level exists.
 */
package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.boss.BossPart;
import com.pelvanor.tempest.client.vfx.Debris;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Ground;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.client.vfx.VfxClient;
import com.pelvanor.tempest.vfx.BoneAnchors;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Client visuals for Charybdis and its Megalodons: 12 cues. */
public final class CharybdisFx {

    /* ─── the storm ─── */
    static final int STORM_DARK = 0x0E1534;
    static final int STORM = 0x27367E;
    static final int VIOLET = 0x7A5CFF;
    static final int GLINT_V = 0xC0B4FF;

    /* ─── the scales ─── */
    static final int SCALE = 0x2C52D6;
    static final int SCALE_DEEP = 0x14287A;
    static final int PALE = 0xD6EAFF;
    static final int WHITE = 0xFFFFFF;
    static final int CRACK_LIGHT = 0xDCEEFF;

    /* ─── the ray ─── */
    static final int RAY = 0xFF2A8E;
    static final int RAY_PINK = 0xFF86C8;
    static final int RAY_UNDER = 0x3A0424;
    static final int CYAN = 0x6AF0F4;

    /* ─── the blizzard ─── */
    static final int ICE = 0xA8DCF4;
    static final int ICE_PALE = 0xE6F6FF;
    static final int ICE_DEEP = 0x3E7AAE;
    static final int MIST = 0xD8ECF8;

    /* ─── the jam ─── */
    static final int JAM = 0xFF3ADA;
    static final int JAM_PALE = 0xFFC8F6;
    static final int JAM_UNDER = 0x3A0638;

    /**
     * Packed RGB values shared by several effects. They are only ever combined with an alpha
     * through `Draw.argb` or passed to helpers that take a colour.
     */
    static final int PURPLE = 0xA448FF;
    static final int STAR = 0x6AB8FF;
    static final int DUST = 0x8C7C64;
    static final int SMOKE_DARK = 0x1E1614;
    private static final float FPS = 18f;
    /**
     * Set by `showParts` and read by `PartsDebug` on each update and render. Clearing it ends the
     * outline on the next tick. Being volatile, a write from one thread is seen by reads on
     * another.
     */
    public static volatile boolean debugParts;

    private CharybdisFx() {}

    /**
     * Returns a fresh effect for each recognised kind, so no state is shared between cues. Any
     * kind not listed falls to the default and yields null, which callers must check before use.
     */
    public static @Nullable Effect create(Vfx.Kind kind, Vfx.CueS2C c) {
        return switch (kind) {
            case CHARYBDIS_RISE -> new Rise(c);
            case CHARYBDIS_AURA -> new Aura(c);
            case CHARYBDIS_SCALE_STORM -> new ScaleStorm(c);
            case CHARYBDIS_SCALE_STRIKE -> new ScaleStrike(c);
            case CHARYBDIS_RAY -> new Ray(c);
            case CHARYBDIS_BLIZZARD -> new Blizzard(c);
            case CHARYBDIS_JAM -> new Jam(c);
            case CHARYBDIS_DIVE -> new Dive(c);
            case CHARYBDIS_REGEN -> new Regen(c);
            case CHARYBDIS_DEATH -> new Death(c);
            case MEGALODON_CHARGE -> new Charge(c);
            case MEGALODON_SUMMON -> new Summon(c);
            default -> null;
        };
    }

    /* ─── shared ─── */

    static @Nullable Vec3 viewer() {
        Minecraft mc = Minecraft.getInstance();
        // Null when there is no local player. Every caller here either returns early or skips its
        // viewer-based work in that case.
        return mc.player == null ? null : mc.player.position();
    }

    /**
     * Adds a camera shake at the viewer, not at the source, scaled down linearly with distance and
     * cut off entirely beyond range. For example, range 150, strength 2.2 and a viewer 75 away
     * give 2.2 × (1 − 0.75 × 0.5) ≈ 1.375. At exactly the range the shake is a quarter of the
     * strength.
     */
    static void quake(Vec3 at, float range, float strength, int ticks) {
        Vec3 v = viewer();
        if (v == null) return;
        double dist = v.distanceTo(at);
        if (dist > range) return;
        Shake.add(v, strength * (1f - 0.75f * (float) (dist / range)), ticks);
    }

    /** Live bone anchor, or the caller's fallback when the anchor is not available. */
    static Vec3 bone(@Nullable Entity e, String name, float pt, Vec3 fallback) {
        // With no entity, or no anchor of that name on it, the fallback comes back unchanged.
        // Otherwise the anchor is read at partial tick `pt`, so render calls stay smooth between
        // ticks.
        if (e == null) return fallback;
        BoneAnchors.Anchor a = BoneAnchors.get(e, name);
        return a != null ? a.pos(pt) : fallback;
    }

    /** A sine raised to the fourth power: mostly dark, with short bright peaks. */
    static float twinkle(float time, int i, float speed) {
        // The index times 2.39 shifts each element's phase, so neighbouring sparkles peak at
        // different moments. `s` lies in 0..1 before the squaring. A mid value of 0.5 ends at
        // 0.0625 while a peak of 1 stays 1.
        float s = 0.5f + 0.5f * Mth.sin(time * speed + i * 2.39f);
        s *= s;
        return s * s;
    }

    /** A thin scale blade between two points: a dark body with a pale lit core. */
    static void blade(Draw d, Vec3 tail, Vec3 tip, float halfW, float a, float glint, float day) {
        // Skips near-zero alpha so fading blades cost no draw calls.
        if (a <= 0.004f) return;
        // The first pass is alpha-blended, so the dark body stays visible against bright sky. Its
        // tip alpha rises with daylight, from 0.6 × a at night to 0.9 × a at full day.
        d.alpha(Tex.STREAK).line(tail, tip, halfW, Tex.FULL, true,
            Draw.argb(0.55f * a, SCALE_DEEP), Draw.argb(a * (0.6f + 0.3f * day), SCALE));
        // The second pass is additive and 55% as wide, forming the lit core. `glint` raises its
        // tip alpha from 0.35 × a up to 0.95 × a at a glint of 1.
        d.add(Tex.STREAK).line(tail, tip, halfW * 0.55f, Tex.FULL, true,
            Draw.argb(0.25f * a, SCALE), Draw.argb(a * (0.35f + 0.6f * glint), PALE));
    }

    /** A single sparkle. */
    static void glint(Draw d, Vec3 p, float size, float spin, int rgb, float a) {
        if (a <= 0.004f) return;
        // Additive, so a sparkle only brightens what lies behind it.
        d.add(Tex.SPARKLE).sprite(p, size, spin, Draw.argb(a, rgb));
    }

    /** Ground height: measured floor when available, heightmap fallback otherwise. */
    static double groundY(@Nullable ClientLevel level, double x, double y, double z, boolean fromSky) {
        // Without a level there is nothing to measure, so the caller's y stands.
        if (level == null) return y;
        if (!fromSky) {
            // Probes from two blocks above y, so a point resting exactly on a floor still finds
            // that floor. A NaN result means no floor was found, and the heightmap is used
            // instead.
            double h = Ground.floorAt(level, x, y + 2, z);
            if (!Double.isNaN(h)) return h;
        }
        // Reads the top motion-blocking block of the column containing x and z.
        int hm = level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(x), Mth.floor(z));
        // A column with nothing above the world bottom gives no usable surface, so y is kept.
        if (hm <= level.getMinY()) return y;
        // From the sky the heightmap top is taken as is. Otherwise it is taken only within 12
        // blocks of y, so a roof overhead or a deep pit does not pull the point away. For example,
        // with y = 64, a heightmap of 70 gives 70 but 90 keeps 64.
        return fromSky || Math.abs(hm - y) < 12 ? hm : y;
    }

    /* ─── a straight path snapped onto the ground ─── */
    static final class Lane {
        /**
         * The end points are kept as given; only `pts` is moved by `lay`.
         */
        final Vec3 a, b;
        final Vec3[] pts;
        /**
         * Passed to `groundY` for every point, so a lane built from the sky snaps to the heightmap
         * top rather than to a nearby floor.
         */
        final boolean fromSky;
        /**
         * Set by the first `lay` that has a level, after which further calls do nothing.
         */
        boolean laid;

        /**
         * n segments give n + 1 evenly spaced points from a to b. n must be at least 1: `k / n`
         * and the segment lookup in `at` both need two or more points.
         */
        Lane(Vec3 a, Vec3 b, int n, boolean fromSky) {
            this.a = a;
            this.b = b;
            this.fromSky = fromSky;
            pts = new Vec3[n + 1];
            for (int k = 0; k <= n; k++) {
                pts[k] = a.lerp(b, k / (double) n);
            }
        }

        /** Snaps the points onto the ground once, as soon as a level is available. */
        void lay(@Nullable ClientLevel level) {
            // The flag is set before snapping, so the points move exactly once. A null level
            // leaves them straight until a later call brings a level.
            if (laid || level == null) return;
            laid = true;
            for (int k = 0; k < pts.length; k++) {
                Vec3 p = pts[k];
                // Only y changes, so the lane keeps its straight plan view while following the
                // terrain.
                pts[k] = new Vec3(p.x, groundY(level, p.x, p.y, p.z, fromSky), p.z);
            }
        }

        /**
         * Maps u to a segment index plus a fraction within it, then lifts the result by `lift`.
         * With 17 points, u = 0.5 gives f = 8 and returns `pts[8]`. For u = 1, f = 16 and k is
         * clamped to 15, so it returns `pts[16]` with fraction 1 and does not step past the end.
         */
        Vec3 at(float u, double lift) {
            float f = Mth.clamp(u, 0f, 1f) * (pts.length - 1);
            int k = Math.min(pts.length - 2, (int) f);
            return pts[k].lerp(pts[k + 1], f - k).add(0, lift, 0);
        }
    }

    /* ─── Charybdis's body: bone anchors, with fallbacks built from position and yaw ─── */
    static final class Body {
        /**
         * These defaults hold until the first `at` call, and also whenever `at` is given no
         * entity.
         */
        Vec3 feet = Vec3.ZERO;
        Vec3 fwd = new Vec3(0, 0, 1);
        Vec3 left = new Vec3(1, 0, 0);
        Vec3 eye = Vec3.ZERO;
        Vec3 mouth = Vec3.ZERO;
        Vec3 core = Vec3.ZERO;
        Vec3 belly = Vec3.ZERO;
        Vec3 wingL = Vec3.ZERO;
        Vec3 wingR = Vec3.ZERO;
        Vec3 tail = Vec3.ZERO;
        Vec3 head = Vec3.ZERO;
        /**
         * Body height used to place the fallbacks. It is clamped to 6..16 from the entity's
         * bounding box, and stays 14 until an entity has been seen.
         */
        float h = 14;

        /**
         * Rebuilds every anchor for the entity at partial tick `pt` and returns itself for
         * chaining. With a null entity, `feet` takes the fallback while `fwd`, `left` and `h` keep
         * whatever they last held.
         */
        Body at(@Nullable Entity e, float pt, Vec3 fallback) {
            if (e != null) {
                feet = e.getPosition(pt);
                float yaw = e.getYRot();
                fwd = Vec3.directionFromRotation(0f, yaw);
                // Yaw minus 90 degrees gives the horizontal direction a quarter turn from `fwd`.
                // The wings are laid out along it.
                left = Vec3.directionFromRotation(0f, yaw - 90f);
                h = Mth.clamp(e.getBbHeight(), 6f, 16f);
            } else {
                feet = fallback;
            }
            // All fallbacks are measured from half the body height above the feet.
            Vec3 mid = feet.add(0, h * 0.5, 0);
            core = bone(e, "fx_core", pt, mid);
            // Each named anchor falls back to an offset built from `fwd`, `left` and `h`. With h =
            // 14, for example, the fallback eye sits 31 ahead of `mid` and 3.5 above it.
            eye = bone(e, "fx_eye", pt, mid.add(fwd.scale(31)).add(0, h * 0.25, 0));
            mouth = bone(e, "fx_mouth", pt, mid.add(fwd.scale(33)).add(0, -h * 0.1, 0));
            belly = bone(e, "fx_belly", pt, mid.add(0, -h * 0.4, 0));
            // The wing tip fallbacks lie 68 to either side of `mid`, slightly raised. `wingR` uses
            // the negated `left`.
            wingL = bone(e, "fx_wing_l_tip", pt, mid.add(left.scale(68)).add(0, h * 0.15, 0));
            wingR = bone(e, "fx_wing_r_tip", pt, mid.add(left.scale(-68)).add(0, h * 0.15, 0));
            tail = bone(e, "fx_tail_mouth", pt, mid.add(fwd.scale(-34)));
            // The head is derived rather than anchored: it is halfway between the eye and the
            // mouth, both of which may be live bones.
            head = eye.lerp(mouth, 0.5);
            return this;
        }

        /** Tail (0) through core to head (1). */
        Vec3 spine(float u) {
            // The first half of u runs tail to core and the second half core to head, each
            // remapped to 0..1. For example, u = 0.25 lands halfway between tail and core.
            return u < 0.5f ? tail.lerp(core, u * 2) : core.lerp(head, u * 2 - 1);
        }

        float girth(float u) {
            // The body is thickest mid-spine: girth is 1.5 at either end and 7 at u = 0.5. u is
            // clamped, so callers may pass values slightly outside 0..1.
            return 1.5f + 5.5f * Mth.sin(Mth.PI * Mth.clamp(u, 0f, 1f));
        }

        /** Wing root (0) to wing tip (1). */
        Vec3 wing(boolean l, float u) {
            // The wing root sits 0.2 of the body height above the core, and u = 1 reaches the tip
            // anchor.
            return core.add(0, h * 0.2, 0).lerp(l ? wingL : wingR, u);
        }

        /** Seeded point on the body: half on the trunk, a quarter on each wing. */
        Vec3 point(long seed, int i) {
            // `i % 4` of 0 or 1 gives the trunk, 2 gives kind 1 (left wing) and 3 gives kind 2
            // (right wing). The three `Draw.rand` and `Draw.signed` salts, 301 to 303, are fixed.
            // `reach` and `Regen` reuse salt 301 to recover the same u.
            int kind = i % 4 < 2 ? 0 : i % 4 - 1;
            float u = Draw.rand(seed, i, 301);
            float j1 = Draw.signed(seed, i, 302);
            float j2 = Draw.signed(seed, i, 303);
            if (kind == 0) {
                float r = girth(u);
                // Trunk points scatter sideways by up to the local girth and vertically by up to
                // 70% of it.
                return spine(u).add(left.scale(j1 * r)).add(0, j2 * r * 0.7, 0);
            }
            // The wing chord narrows from 8 at the root to 2 at the tip, and points spread along
            // `fwd` within it.
            float chord = 2 + 6 * (1 - u);
            return wing(kind == 1, u).add(fwd.scale(j1 * chord)).add(0, j2 * 1.3, 0);
        }

        /** How far out from the core the point {@link #point} picks for the same index lies (0..1). */
        static float reach(long seed, int i) {
            // Same split and salt as `point`, but both wings map to 1. A trunk point gives its
            // distance from mid-spine, so u = 0.25 yields 0.5, while a wing point gives u itself.
            int kind = i % 4 < 2 ? 0 : 1;
            float u = Draw.rand(seed, i, 301);
            return kind == 0 ? Math.abs(u - 0.5f) * 2 : u;
        }

        Vec3 outward(Vec3 p) {
            // Adding 3 upward tilts every outward direction skyward. The offset can only vanish
            // for a point 3 blocks below the core, in which case straight up is used.
            Vec3 o = p.subtract(core).add(0, 3, 0);
            return o.lengthSqr() < 1e-4 ? Draw.UP : o.normalize();
        }
    }

    /* ─── 1  RISE ────────────────────────────────────────────────────
     *  A storm eye gathers overhead, the ground cracks, the eruption lands
     *  at tick 40 with a storm column, and the roar follows at tick 120.
     * ──────────────────────────────────────────────────────────────── */
    static final class Rise extends Effect {
        /**
         * Ages in ticks: the eruption lands at `ERUPT` and the roar at `ROAR`. `R` is both the
         * full storm-eye radius and how far the roar rings expand beyond their start radius of 4.
         */
        private static final float ERUPT = 40;
        private static final float ROAR = 120;
        private static final float R = 70;

        private final Vec3 eyeC; // centre of the storm eye overhead
        private final Vec3[][] cracks; // [line][points] on the ground
        /**
         * Set once `render` has snapped the crack points to the ground; `render` needs a level to
         * do this.
         */
        private boolean laid;
        /**
         * Created lazily on the first frame after the eruption, since it needs the level.
         */
        private @Nullable Debris debris;

        // event anchors — recomputed every tick so a moving boss drags them along
        private final Body body = new Body();
        /**
         * Start at fixed offsets and are replaced by the live mouth and its facing whenever the
         * entity exists.
         */
        private Vec3 roarAt;
        private Vec3 roarDir = new Vec3(0, 0, 1);

        Rise(Vfx.CueS2C c) {
            super(c);
            // Nine crack lines radiate from `pos`. Their angles are 40 degrees apart plus up to
            // 0.3 radians of seeded jitter, and their lengths run from 18 to 27.
            cracks = new Vec3[9][];
            eyeC = pos.add(0, 75, 0);
            roarAt = pos.add(0, 40, 0);
            for (int k = 0; k < cracks.length; k++) {
                float ang = k * Mth.TWO_PI / cracks.length + 0.3f * signed(k, 1);
                float len = 18 + 9 * rand(k, 2);
                // Each line gets its own seed, offset by 31 per line. The points start at the
                // height of `pos` and are lowered to the ground later in `render`.
                cracks[k] = Paint.bolt(seed + k * 31L,
                    pos, pos.add(Mth.cos(ang) * len, 0, Mth.sin(ang) * len), 4, 0.22f);
            }
            /* The arena darkens for the whole rise. */
            Screen.gloom(0x0A0F26).at(pos, 160).strength(0.5f).time(30, 140, 30).play();
            Screen.darken(0.15f).at(pos, 90).time(30, 130, 30).play();
            Screen.vignette(0x050818).at(pos, R).strength(0.3f).time(30, 130, 30).play();
        }

        /**
         * Returns 10 ticks to the `Effect` base as the tail length.
         */
        @Override protected int tail() { return 10; }

        /**
         * Re-reads the body every tick so the roar anchors follow a moving boss. If the entity is
         * missing they keep their last values.
         */
        @Override protected void update() {
            Entity e = entity();
            if (e != null) {
                // Uses partial tick 1, giving the position at the end of the current tick.
                body.at(e, 1, pos.add(0, 40, 0));
                roarAt = body.mouth;
                BoneAnchors.Anchor m = BoneAnchors.get(e, "fx_mouth");
                // Prefers the mouth bone's own facing; without that bone the body's yaw direction
                // stands in.
                roarDir = m != null ? m.forward() : body.fwd;
            }
            // An exact age match fires the eruption once. The float constant is cast because `age`
            // is an integer.
            if (age == (int) ERUPT) {
                /* The eruption lands as a concussion, not just light. */
                Screen.flash(0xB0A0FF).at(pos, 150).strength(0.5f).time(0, 2, 10).play();
                // Besides the flash, an FOV pulse and a distance-scaled quake make the landing
                // read as a blow.
                Screen.fov(5).at(pos, 110).time(1, 6, 12).play();
                quake(pos, 150, 2.2f, 40);
                Vec3 v = viewer();
                // Viewers within 60 of the centre also get a downward kick on top of the general
                // quake.
                if (v != null && v.distanceTo(pos) < 60) {
                    Shake.kick(v, new Vec3(0, -1, 0), 2.2f, 10);
                }
            }
            // The roar's screen effects are placed at the mouth, so they track the boss rather
            // than the cue position.
            if (age == (int) ROAR) {
                Screen.burst(0xC8D0FF).at(roarAt, 150).strength(0.35f).time(0, 1, 5).play();
                Screen.vignette(0x0A0820).at(roarAt, 150).strength(0.35f).time(2, 20, 20).play();
                Screen.fov(-5).at(roarAt, 150).time(1, 0, 10).play();
                Screen.radial(0.4f).at(roarAt, 150).time(0, 3, 8).play();
                quake(roarAt, 150, 2.6f, 32);
                Vec3 v = viewer();
                if (v != null && v.distanceTo(roarAt) < 150) {
                    // The kick direction runs from the mouth to the viewer, pushing the camera
                    // away from the roar.
                    Shake.kick(v, v.subtract(roarAt), 2f, 10);
                }
            }
        }

        @Override protected void render(Draw d) {
            if (level == null) return;
            float time = time(d);
            float day = DisintegrationFx.daylight(level);

            // Snaps every crack point once, using `pos.y` as the reference height, and lifts each
            // 0.12 above the floor.
            if (!laid) {
                laid = true;
                for (Vec3[] line : cracks) {
                    for (int i = 0; i < line.length; i++) {
                        line[i] = new Vec3(line[i].x,
                            groundY(level, line[i].x, pos.y, line[i].z, false) + 0.12, line[i].z);
                    }
                }
            }

            vortex(d, time);

            /* ── the ground cracks, growing outward before the eruption */
            float ca = Draw.ramp(time, 10, 14) * (1 - Draw.ramp(time, 50, 80));
            // The cracks fade in over ticks 10–14 and out over 50–80, so they overlap the
            // eruption.
            if (ca > 0.01f) {
                // A pulse between 0.5 and 1.0 of the crack alpha keeps the lines flickering.
                float glow = ca * (0.75f + 0.25f * Mth.sin(time * 0.9f));
                for (int k = 0; k < cracks.length; k++) {
                    Vec3[] line = cracks[k];
                    // Each line starts growing 1.2 ticks after the previous one. `head` counts
                    // points, so a value of 2.5 draws segments 0 and 1 in full and half of segment
                    // 2.
                    float head = Draw.easeOut(Draw.ramp(time, 10 + k * 1.2f, 34 + k * 0.6f))
                        * (line.length - 1);
                    for (int s = 0; s + 1 < line.length && s < head; s++) {
                        Vec3 a = line[s];
                        // The final, partial segment ends at the interpolated head rather than at
                        // the next point.
                        Vec3 b = s + 1 <= head ? line[s + 1] : line[s].lerp(line[s + 1], head - s);
                        // Width tapers from 0.9 at the root to 0.36 at the last point. The glow
                        // pass draws at 2.6 times this width.
                        float w = 0.9f * (1 - 0.6f * s / (line.length - 1f));
                        EpicB.flatStreak(d.add(Tex.BEAM_GLOW), a, b, Draw.UP, w * 2.6f,
                            Draw.argb(0.5f * glow, VIOLET), Draw.argb(0.5f * glow, VIOLET));
                        EpicB.flatStreak(d.add(Tex.BEAM_CORE), a, b, Draw.UP, w,
                            Draw.argb(0.9f * glow, GLINT_V), Draw.argb(0.9f * glow, GLINT_V));
                    }
                }
                // The crack decal grows from size 4 to 9 as the eruption approaches.
                d.add(Tex.CRACK_GLOW).ground(pos.add(0, 0.05, 0), 4 + 5 * Draw.ramp(time, 10, ERUPT),
                    seed % 6, Draw.argb(0.85f * glow, GLINT_V));
                d.add(Tex.GLOW).ground(pos.add(0, 0.04, 0), 14, 0,
                    Draw.argb(0.4f * glow, VIOLET));
                EpicB.embers(d, seed + 2, pos, time, 12, 46, 16, 8, 0.35f, GLINT_V, ca);
            }

            /* ── the eruption: debris, a dust ring and a burst of rays */
            float t = time - ERUPT;
            // `t` is the time since the eruption and stays negative before it.
            if (t >= 0) {
                if (debris == null) {
                    debris = new Debris(level, pos, seed, 44, 0.55f, 1.1f, 1f);
                }
                debris.draw(d, t, 1f);

                EpicB.debris(d, seed, pos, t, 34, 0.5f, 1.5f, 1f, 3.2f, 30);
                // A ring of 18 dust puffs, each with seeded angle jitter, expands over 34 ticks
                // while fading with `1 - f`.
                if (t < 34) {
                    float f = t / 34;
                    for (int i = 0; i < 18; i++) {
                        float ang = i * Mth.TWO_PI / 18 + 0.3f * signed(i, 5);
                        // Each puff's radius grows from 6 by up to 34, scaled by a seeded 0.8 to
                        // 1.1.
                        float r = 6 + 34 * Draw.easeOut(f) * (0.8f + 0.3f * rand(i, 6));
                        Vec3 p = pos.add(Mth.cos(ang) * r, 1.5 + 3 * f, Mth.sin(ang) * r);
                        Paint.sprite(d, Tex.SMOKE, false, p, 3.5f + 6 * f, ang,
                            (int) (f * 15), DUST, 0.6f * (1 - f) * Draw.ramp(t, 0, 2));
                    }
                }

                EpicB.peak(d, pos.add(0, 3, 0), t, 10, GLINT_V, 1f);
            }

            /* ── the storm column ───────── */
            column(d, time, day);

            /* ── the roar: shock rings rolling out of the mouth ───── */
            for (int k = 0; k < 3; k++) {
                // Three rings start 4 ticks apart, and each expands over 22 ticks. Rings outside
                // that window are skipped, so none is drawn at f = 0 or f = 1.
                float f = Draw.ramp(time, ROAR + k * 4, ROAR + k * 4 + 22);
                if (f <= 0 || f >= 1) {
                    continue;
                }
                // The radius grows from 4 to 4 + R = 74.
                float r = 4 + R * Draw.easeOut(f);
                // The ring centre is pushed along the roar direction by 35% of its radius, so the
                // rings travel out of the mouth as they widen.
                Vec3 c = roarAt.add(roarDir.scale(r * 0.35));
                // The first ring is the brightest; the two that follow are weaker.
                float a = (1 - f) * (k == 0 ? 0.75f : 0.5f);
                // In daylight a slightly larger alpha-blended white ring goes under the additive
                // ring so it stays visible.
                if (day > 0.01f) {
                    d.alpha(Tex.SHOCKWAVE).flat(c, roarDir, r * 1.02f, k, Tex.FULL,
                        Draw.argb(0.3f * day * a, 0xFFFFFF));
                }
                d.add(Tex.SHOCKWAVE).flat(c, roarDir, r, k, Tex.FULL, Draw.argb(a, PALE));
                d.add(Tex.RING_SOFT).flat(c, roarDir, r * 0.9f, 0, Tex.FULL, Draw.argb(0.35f * a, GLINT_V));
            }
        }

        /** The storm eye overhead: spinning discs, smoke arms, wind arcs, flickers and glints. */
        private void vortex(Draw d, float time) {
            // Fades in over ticks 0–40 and out over 160–200, so the eye outlasts the roar.
            float va = Draw.ramp(time, 0, 40) * (1 - Draw.ramp(time, 160, 200));
            if (va <= 0.01f) return;
            // The radius grows from 55% of `R` to its full size as the eye gathers.
            float rs = 0.55f + 0.45f * Draw.easeOut(Draw.ramp(time, 0, 40));
            // A slow constant spin, plus an extra 0.6 radians of twist during the first 40 ticks.
            float spin = time * 0.012f + 0.6f * Draw.ramp(time, 0, 40);
            float r = R * rs;

            // Three stacked discs at depths 0, −5 and −7. Each has its own spin rate and phase
            // offset, so they do not turn in step.
            d.alpha(Tex.TORNADO).flat(eyeC, Draw.UP, r, spin, Tex.FULL,
                Draw.argb(0.75f * va, STORM_DARK));
            d.alpha(Tex.TORNADO).flat(eyeC.add(0, -5, 0), Draw.UP, r * 0.62f, spin * 1.6f + 1f, Tex.FULL,
                Draw.argb(0.6f * va, STORM));
            d.add(Tex.TORNADO).flat(eyeC.add(0, -7, 0), Draw.UP, r * 0.82f, spin * 1.3f + 2f, Tex.FULL,
                Draw.argb(0.2f * va, VIOLET));
            // Three smoke arms of 14 puffs each. `i = k * 14 + j` numbers the puffs 0..41. Along
            // an arm, the radius grows from 18% to 100%, the angle bends by 2.6 radians, and the
            // height drops from −3 to −10.
            for (int k = 0; k < 3; k++) {
                for (int j = 0; j < 14; j++) {
                    int i = k * 14 + j;
                    float q = j / 13f;
                    float rr = r * (0.18f + 0.82f * q);
                    float ang = k * Mth.TWO_PI / 3 + q * 2.6f + spin * 1.5f;
                    Vec3 p = eyeC.add(Mth.cos(ang) * rr, -3 - 7 * q + 3 * signed(i, 1),
                        Mth.sin(ang) * rr);
                    Paint.sprite(d, Tex.SMOKE, false, p, 8 + 11 * q, ang + i,
                        5 + i % 6, i % 3 == 0 ? STORM : STORM_DARK, 0.55f * va);
                }
            }
            // Nine wind arcs, each 0.9 radians long, at seeded radii and depths. Each turns at its
            // own seeded rate.
            for (int i = 0; i < 9; i++) {
                float rr = r * (0.3f + 0.65f * rand(i, 2));
                float a0 = rand(i, 3) * Mth.TWO_PI + time * (0.025f + 0.02f * rand(i, 4));
                Vec3 c = eyeC.add(0, -9 - 6 * rand(i, 5), 0);
                d.add(Tex.WIND).arc(c, Draw.UP, rr - 1.2f, rr + 1.2f, a0, a0 + 0.9f, 8, time * 0.05f,
                    time * 0.05f + 1f, Draw.argb(0, PALE), Draw.argb(0.4f * va, 0xA8B8FF));
            }
            for (int k = 0; k < 5; k++) {
                // Each of five flickers runs on a cycle of about 16.7 ticks (1 / 0.06). It shows
                // only during the first 12% of each cycle, roughly 2 ticks.
                float ph = (time * 0.06f + rand(k, 7)) % 1f;
                if (ph > 0.12f) {
                    continue;
                }
                // The drawn index moves on by 7 each cycle, so successive flashes from the same
                // flicker land at different seeded spots.
                int i = (int) (rand(k, 8) * 42) + (int) (time * 0.06f) * 7;
                float ang = rand(i, 9) * Mth.TWO_PI;
                float rr = r * (0.2f + 0.7f * rand(i, 10));
                d.add(Tex.GLOW).sprite(eyeC.add(Mth.cos(ang) * rr, -6, Mth.sin(ang) * rr), 26, 0,
                    Draw.argb(0.4f * va * Draw.hump(ph / 0.12f), VIOLET));
            }
            // Thirty glints drift slowly around the eye; `twinkle` keeps most of them dark at any
            // moment.
            for (int i = 0; i < 30; i++) {
                float ang = rand(i, 11) * Mth.TWO_PI + time * 0.02f;
                float rr = r * (0.1f + 0.85f * rand(i, 12));
                Vec3 p = eyeC.add(Mth.cos(ang) * rr, -10 - 8 * rand(i, 13), Mth.sin(ang) * rr);
                glint(d, p, 2.2f, time * 0.05f + i, i % 3 == 0 ? WHITE : GLINT_V,
                    va * twinkle(time, i, 0.35f));
            }
        }

        /** The storm column that rises at the eruption and fades out by tick 114. */
        private void column(Draw d, float time, float day) {
            // Starts one tick before the eruption so the column is present on the impact frame.
            float t = time - ERUPT;
            if (t < -1) {
                return;
            }
            // Fades in over ticks −1 to 2 from the eruption and out over ticks 100–114 of the
            // effect.
            float ca = Draw.ramp(t, -1, 2) * (1 - Draw.ramp(time, 100, 114));
            if (ca <= 0.01f) {
                return;
            }
            // From tick 75 to 110, `thin` cuts the dark layers to 20% of their alpha.
            float thin = 1f - 0.8f * Draw.ramp(time, 75, 110);
            // Height rises to 90 over the first 10 ticks after the eruption.
            float H = 90 * Draw.easeOut(Draw.ramp(t, 0, 10));
            // Radius 15, narrowing to 10.5 over the same 75–110 window.
            float rc = 15 * (1f - 0.3f * Draw.ramp(time, 75, 110));

            // Three tubes: an alpha-blended dark outer wall, an additive tinted shell just outside
            // it, and a narrow inner stream. Their scroll rates and signs differ so the layers
            // slide against each other.
            d.alpha(Tex.TORNADO).tube(pos, Draw.UP, H, rc, rc * 1.3f, 20, 6,
                time * 0.02f, 2, -time * 0.05f, 3, Draw.argb(0.85f * ca * thin, STORM_DARK),
                Draw.argb(0.3f * ca * thin, STORM_DARK), 0.6f);
            d.add(Tex.TORNADO).tube(pos, Draw.UP, H, rc * 1.03f, rc * 1.33f, 20, 6,
                -time * 0.03f, 2, -time * 0.08f, 3, Draw.argb(0.35f * ca, VIOLET),
                Draw.argb(0.1f * ca, VIOLET), -0.8f);
            d.add(Tex.STREAM).tube(pos, Draw.UP, H, rc * 0.45f, rc * 0.6f, 14, 4,
                time * 0.04f, 1, -time * 0.15f, 2, Draw.argb(0.4f * ca, GLINT_V),
                Draw.argb(0.05f * ca, VIOLET), 0.3f);

            float cover = ca * (1f - 0.85f * Draw.ramp(time, 75, 105));
            // Up to 10 rings of smoke spaced 6 apart, stopping above the current height. With H =
            // 20, for example, only rings at 0, 6, 12 and 18 are drawn.
            for (int j = 0; j < 10; j++) {
                float y = j * 6;
                if (y > H) {
                    break;
                }
                for (int i = 0; i < 7; i++) {
                    int n = j * 7 + i;
                    // Each ring is rotated 0.45 radians from the one below, and higher rings turn
                    // slightly faster.
                    float ang = i * Mth.TWO_PI / 7 + j * 0.45f + time * (0.04f + 0.01f * j);
                    Vec3 p = pos.add(Mth.cos(ang) * rc * 0.62, y + 3, Mth.sin(ang) * rc * 0.62);
                    Paint.sprite(d, Tex.SMOKE, false, p, rc * 0.8f, ang + n, 6 + n % 5,
                        n % 4 == 0 ? STORM : STORM_DARK, 0.85f * cover);
                }
            }

            // Smoke confined to heights 40 to 90, scaled by `thin` as well as the column alpha.
            Paint.stream(t, 0.6f, 26, 70, (i, f, ag) -> {
                float ang = rand(i, 21) * Mth.TWO_PI + ag * 0.05f;
                Vec3 p = pos.add(Mth.cos(ang) * rc * 0.5, 40 + f * 50, Mth.sin(ang) * rc * 0.5);
                Paint.sprite(d, Tex.SMOKE, false, p, rc * (0.6f + 0.6f * f), rand(i, 22) * 6,
                    (int) (f * 15), STORM_DARK, 0.6f * ca * thin * Draw.hump(f));
            });
            // Glints climb the full current height just outside the wall.
            Paint.stream(t, 0.25f, 30, 70, (i, f, ag) -> {
                float ang = rand(i, 23) * Mth.TWO_PI + ag * 0.08f;
                Vec3 p = pos.add(Mth.cos(ang) * rc * 1.05, f * H, Mth.sin(ang) * rc * 1.05);
                glint(d, p, 1.6f, ag * 0.1f, i % 3 == 0 ? WHITE : GLINT_V, ca * Draw.hump(f));
            });

            int tick = (int) time;
            // Lightning shows on two ticks out of every seven. `tick / 7` keeps the bolt's start
            // for both of them; ticks 49 and 50, for example, share slot 7. The end offset is
            // keyed on the tick itself.
            if (tick % 7 < 2) {
                float ang = rand(tick / 7, 24) * Mth.TWO_PI;
                Vec3 a = pos.add(Mth.cos(ang) * rc * 1.1, 10 + 30 * rand(tick / 7, 25),
                    Mth.sin(ang) * rc * 1.1);
                EpicB.branchBolt(d, seed, tick / 7, a,
                    a.add(signed(tick, 26) * 6, 18, signed(tick, 27) * 6),
                    0.5f, VIOLET, 0.8f * ca, false, 2, 0.25f);
            }
            // A broad additive glow sized to the column height.
            d.add(Tex.GLOW).sprite(pos.add(0, H * 0.5, 0), H * 0.7f, 0, Draw.argb(0.18f * ca, VIOLET));
        }
    }

    /* ─── 2  AURA ── */
    static final class Aura extends Effect {
        /**
         * Number of per-tick wing samples kept per trail.
         */
        private static final int TRAIL = 10;

        /**
         * `param` rounded: 0 draws wing wind trails, 1 draws dense glints, glows and sparks, and 2
         * draws flickering cracks with violet smoke.
         */
        private final int mode; // 0, 1 or 2, from param
        private final Body body = new Body();
        /**
         * Index 0 of each inner array holds the newest sample.
         */
        private final Vec3[][] trails = new Vec3[4][TRAIL]; // [wing tip l, wing tip r, wing mid l, wing mid r]
        /**
         * Scratch arrays reused every frame, so the ribbon draw allocates nothing.
         */
        private final Vec3[] rib = new Vec3[TRAIL];
        private final float[] ribW = new float[TRAIL];
        private final float[] ribU = new float[TRAIL];
        private final int[] ribC = new int[TRAIL];
        /**
         * Counts the trail samples collected so far, capped at `TRAIL`. It gates the trails until
         * enough history exists.
         */
        private int filled;

        Aura(Vfx.CueS2C c) {
            super(c);
            // Uses `Math.round`, so a `param` of 0.6 selects mode 1.
            mode = Math.round(param);
            // Fixed texture coordinates from 0 to 1 across the full trail length.
            for (int i = 0; i < TRAIL; i++) ribU[i] = i / (TRAIL - 1f);
        }

        /**
         * Returns true to the `Effect` base; `render` multiplies its alpha by `ending(d)`.
         */
        @Override protected boolean fadesOnEnd() { return true; }

        @Override protected int tail() { return 2; }

        @Override protected void update() {
            Entity e = entity();
            // A missing or removed boss ends the effect at once.
            if (e == null || e.isRemoved()) {
                finished = true;
                return;
            }
            // Uses partial tick 1, so the stored samples are end-of-tick positions.
            body.at(e, 1, pos);
            /* Shift the wing trails once per tick. */
            Vec3[] now = {body.wingL, body.wingR, body.wing(true, 0.6f), body.wing(false, 0.6f)};
            for (int k = 0; k < 4; k++) {
                // Shifts the history one slot older, dropping the oldest sample, then writes the
                // newest at index 0.
                System.arraycopy(trails[k], 0, trails[k], 1, TRAIL - 1);
                trails[k][0] = now[k];
            }
            filled = Math.min(TRAIL, filled + 1);
        }

        @Override protected void render(Draw d) {
            Entity e = entity();
            if (e == null || level == null) return;
            float time = time(d);
            // Fades in over 10 ticks, out over the last 10 ticks of life, and by `ending(d)`.
            float a = Draw.ramp(time, 0, 10) * (1 - Draw.ramp(time, life - 10, life)) * ending(d);
            if (a <= 0.004f) return;
            // Re-evaluated at the partial tick so the drawing is smooth between the tick samples.
            body.at(e, d.partialTick, pos);

            /* ── wing wind trails, only while the wings move fast ────────── */
            if (filled >= 4 && mode == 0) {
                for (int k = 0; k < 4; k++) {
                    Vec3[] tr = trails[k];
                    // Average speed over the last three ticks, from the distance between the
                    // newest sample and the one three ticks old. Trails below 0.12 per tick are
                    // skipped; strength reaches its full value from 0.6 up.
                    float speed = (float) tr[0].distanceTo(tr[3]) / 3;
                    float sp = Draw.ramp(speed, 0.12f, 0.6f);
                    if (sp <= 0.01f) {
                        continue;
                    }
                    int n = filled;
                    // The head of the ribbon is the live position; the older points come from the
                    // history.
                    rib[0] = k == 0 ? body.wingL : k == 1 ? body.wingR : body.wing(k == 2, 0.6f);
                    for (int i = 1; i < n; i++) {
                        rib[i] = tr[i];
                    }
                    float w = k < 2 ? 1.4f : 0.9f;
                    for (int i = 0; i < n; i++) {
                        // Width shrinks to 30% and alpha to zero toward the oldest point.
                        float q = i / (n - 1f);
                        ribW[i] = w * (1 - 0.7f * q);
                        ribC[i] = Draw.argb(0.5f * a * sp * (1 - q), k < 2 ? 0xD8E4FF : 0xB8C8F0);
                    }
                    d.add(Tex.WIND).ribbon(rib, n, ribW, ribC, ribU, true);
                }
            }

            /* ── the haze along the spine, in every mode ─────────── */
            float hazeA = mode == 2 ? 0.16f : 0.1f;
            for (int k = 0; k < 6; k++) {
                // Six puffs spaced evenly along the spine drift slowly toward the head and wrap
                // back to the tail.
                float u = ((k + 0.5f) / 6 + time * 0.002f) % 1f;
                Paint.sprite(d, Tex.SMOKE, false, body.spine(u).add(0, 2, 0),
                    12 + 4 * rand(k, 1), time * 0.01f + k, 6 + k % 5, STORM, hazeA * a);
            }
            d.add(Tex.GLOW).sprite(body.core, 34, 0, Draw.argb(0.07f * a, VIOLET));

            /* ── scale glints ── */
            int glints = mode == 1 ? 30 : 8;
            // Mode 1 shows 30 larger, faster glints; modes 0 and 2 show 8.
            for (int i = 0; i < glints; i++) {
                Vec3 p = body.point(seed, i);
                glint(d, p, mode == 1 ? 1.8f : 1.4f, time * 0.04f + i,
                    i % 2 == 0 ? PALE : GLINT_V, a * twinkle(time, i, mode == 1 ? 0.5f : 0.3f));
            }

            /* ── per-mode detail ─────────────── */
            if (mode == 1) {
                // Ten soft glows on seeded body points, each pulsing on its own phase.
                for (int i = 0; i < 10; i++) {
                    Vec3 p = body.point(seed + 77, i);
                    d.add(Tex.GLOW).sprite(p, 5 + 3 * rand(i, 2), 0,
                        Draw.argb(0.2f * a * (0.6f + 0.4f * Mth.sin(time * 0.15f + i)), PALE));
                }
                // Sparks rise up to 3 blocks off seeded body points.
                Paint.stream(time, 0.5f, 18, life, (i, f, ag) -> {
                    Vec3 p = body.point(seed + 99, i).add(0, f * 3, 0);
                    d.add(Tex.SPARK).sprite(p, 0.4f, 0,
                        Draw.argb(a * Draw.hump(f), i % 2 == 0 ? PALE : SCALE));
                });
            } else if (mode == 2) {
                /* Flickering cracks across the body, shedding violet smoke. */
                for (int i = 0; i < 12; i++) {
                    // Twelve cracks flicker between 30% and 100% of their alpha at a fixed phase
                    // per index.
                    Vec3 p = body.point(seed + 55, i);
                    float fl = 0.65f + 0.35f * Mth.sin(time * 1.3f + i * 1.7f);
                    d.add(Tex.GLOW).sprite(p, 6, 0, Draw.argb(0.25f * a * fl, CRACK_LIGHT));
                    d.add(Tex.CRACK_GLOW).sprite(p, 4 + 3 * rand(i, 3), rand(i, 4) * 6,
                        Draw.argb(0.9f * a * fl, CRACK_LIGHT));
                }
                // Violet smoke climbs up to 8 blocks from other seeded body points.
                Paint.stream(time, 0.4f, 24, life, (i, f, ag) -> {
                    Vec3 p = body.point(seed + 33, i).add(0, 1 + f * 7, 0);
                    Paint.sprite(d, Tex.SMOKE, true, p, 2.5f + 5 * f,
                        rand(i, 5) * 6, (int) (f * 15), VIOLET, 0.28f * a * Draw.hump(f));
                });
            }
        }
    }

    /* ─── 3  SCALE STORM ── */
    static final class ScaleStorm extends Effect {
        /**
         * Total number of scales in the volley.
         */
        private static final int N = 240;

        /**
         * Both come from `dir`: x sets the tell length and y the swarm length, defaulting to 50
         * and 30 when not positive.
         */
        private final float tell;
        private final float swarm;
        private final Body body = new Body();
        /**
         * Filled once at the burst; `render` must not reach `at` before then.
         */
        private final Vec3[] origin = new Vec3[N];

        /**
         * Kept 12 below the core from the burst on, and updated every tick so the swarm follows
         * the body.
         */
        private Vec3 centre = Vec3.ZERO;
        /**
         * The ground level under the core, measured once at the burst and used as the landing
         * height for every scale.
         */
        private double ground;
        /**
         * Flips once when the tell ends; the origins, flash and quake are produced only then.
         */
        private boolean burst;

        ScaleStorm(Vfx.CueS2C c) {
            super(c);
            /* dir.x and dir.y carry the tell and swarm durations. */
            tell = dir.x > 0 ? (float) dir.x : 50;
            swarm = dir.y > 0 ? (float) dir.y : 30;
        }

        @Override protected int tail() { return 14; }

        @Override protected void update() {
            Entity e = entity();
            // With no entity, the body falls back to the cue position.
            body.at(e, 1, pos);
            // `>=` rather than `==` still triggers the burst if the exact tick is passed over.
            if (!burst && age >= (int) tell) {
                burst = true;
                for (int i = 0; i < N; i++) {
                    origin[i] = body.point(seed, i); // each scale leaves from where it sat on the body
                }
                // Measured from the sky, so the heightmap top under the core is used even though
                // the core is far above the ground.
                ground = groundY(level, body.core.x, body.core.y, body.core.z, true);
                Screen.flash(PALE).at(body.core, 150).strength(0.35f).time(0, 2, 8).play();
                Screen.fov(4).at(body.core, 120).time(1, 4, 10).play();
                quake(body.core, 130, 1.3f, 20);
            }
            if (burst) {
                /* The swarm circles below the body and follows it. */
                centre = body.core.add(0, -12, 0);
            }
        }

        /**
         * Position of scale i at time t after its own start. The three stages blend into each
         * other rather than switch, so a scale's path has no jumps.
         */
        private Vec3 at(int i, float t, Vec3 core) {
            Vec3 o = origin[i];

            /* Stage 1: blown outward from the core with some seeded spread. */
            Vec3 out = o.subtract(core).normalize().add(Draw.dir(seed, i).scale(0.7)).normalize();
            // Each scale is thrown 10 to 30 blocks along its outward direction, arriving after 8
            // to 12 ticks. If the origin is on the core itself the normalized offset is zero and
            // the seeded direction alone decides.
            Vec3 pOut = o.add(out.scale((10 + 20 * rand(i, 1))
                * Draw.easeOut(Draw.ramp(t, 0, 8 + 4 * rand(i, 2)))));

            /* Stage 2: the swirl ring — direction alternates by index, radius and height
             * scatter, so it reads as a volume rather than a flat ribbon. */
            float dirn = i % 3 == 0 ? -1 : 1;
            float ro = 16 + 30 * rand(i, 3);
            // Every third scale circles the other way. Ring radii run 16 to 46 and angular speeds
            // 0.07 to 0.13 radians per tick.
            float ang = rand(i, 4) * Mth.TWO_PI + dirn * t * (0.07f + 0.06f * rand(i, 5));
            // Heights scatter ±10 around 4 below the centre, plus a wobble of ±4.
            Vec3 pSwirl = centre.add(Mth.cos(ang) * ro,
                signed(i, 6) * 10 - 4 + 4 * Mth.sin(t * 0.2f + i),
                Mth.sin(ang) * ro);

            // The path hands over from the outward throw to the swirl between t = 4 and 15.
            Vec3 p = pOut.lerp(pSwirl, Draw.easeInOut(Draw.ramp(t, 4, 15)));

            /* Stage 3: each scale drops to a seeded spot on the ground. */
            float td = 10 + rand(i, 7) * Math.max(1, swarm - 14);
            // The drop starts between tick 10 and 10 + max(1, swarm − 14) and lasts 8 ticks. With
            // the default swarm of 30, drops start between 10 and 26.
            float fd = Draw.easeIn(Draw.ramp(t, td, td + 8));
            if (fd > 0) {
                float ga = rand(i, 8) * Mth.TWO_PI;
                // The square root spreads landing spots evenly over a disc of radius 34 rather
                // than bunching them near the centre.
                float gr = 34 * Mth.sqrt(rand(i, 9));
                Vec3 g = new Vec3(centre.x + Mth.cos(ga) * gr, ground + 0.3,
                    centre.z + Mth.sin(ga) * gr);
                p = p.lerp(g, fd);
            }
            return p;
        }

        @Override protected void render(Draw d) {
            if (level == null) {
                return;
            }
            Entity e = entity();
            float time = time(d);
            float day = DisintegrationFx.daylight(level);

            // The body is re-read at the partial tick; the burst position comes from `update`.
            body.at(e, d.partialTick, pos);

            /* ── the tell: scales rise along spine and wings while a lit ripple sweeps over them ── */
            if (time < tell + 2) {
                // `k` runs from 0 to 1 over the tell and drives lift, rattle and the ripple's
                // strength.
                float k = Draw.ramp(time, 0, tell);
                float a = Draw.ramp(time, 0, 6) * (1 - Draw.ramp(time, tell, tell + 2));
                // The ripple front runs from the core outward once every 12 ticks.
                float front = (time / 12) % 1f;

                for (int i = 0; i < 44; i++) {
                    // 44 blades: 0–19 along the spine, 20–31 on the left wing, and 32–43 on the
                    // right wing.
                    int kind = i < 20 ? 0 : i < 32 ? 1 : 2;
                    float u = kind == 0 ? i / 19f : (i - (kind == 1 ? 20 : 32)) / 11f;
                    // Spine blades sit above the body by 60% of the local girth; wing blades sit
                    // 1.2 above the wing line.
                    Vec3 p = kind == 0 ? body.spine(u).add(0, body.girth(u) * 0.6, 0)
                        : body.wing(kind == 1, u).add(0, 1.2, 0);
                    /* The ripple runs outward from the core. */
                    float s = kind == 0 ? Math.abs(u - 0.5f) * 2 : u;
                    // A blade lights within 1/6 of the front. For example, s = 0.5 and front = 0.4
                    // give x = 0.6 and lit = 0.64, before the 0.45 + 0.55k weight.
                    float x = (s - front) * 6;
                    float lit = Mth.clamp(1 - x * x, 0, 1) * (0.45f + 0.55f * k);
                    // The rattle amplitude grows with `k`, so the blades shake harder as the burst
                    // nears.
                    float rattle = Mth.sin(time * 2.7f + i * 1.9f) * 0.35f * (0.3f + k);
                    Vec3 lift = Draw.UP.scale(1.4 + 0.8 * k).add(body.fwd.scale(-1 + rattle));
                    blade(d, p, p.add(lift), 0.55f, a * (0.35f + 0.65f * lit), lit, day);
                    if (lit > 0.05f) {
                        glint(d, p.add(0, 0.8, 0), 2.6f * lit, time * 0.1f + i,
                            i % 2 == 0 ? WHITE : PALE, a * lit);
                        d.add(Tex.GLOW).sprite(p, 4.5f, 0, Draw.argb(0.3f * a * lit, PALE));
                    }
                }
                d.add(Tex.GLOW).sprite(body.core, 44, 0,
                    Draw.argb(0.16f * a * Draw.ramp(time, tell - 15, tell), PALE));
            }

            // Nothing of the volley exists before the burst, and `origin` is still empty.
            if (!burst) {
                return;
            }
            float t = time - tell;
            EpicB.peak(d, body.core, t, 14, PALE, 1f);

            /* ── the volley: out, around, then down to the ground ─ */
            Vec3 core = body.core;
            float end = swarm + 4;
            for (int i = 0; i < N; i++) {
                // Each scale starts up to 1.5 ticks late, so the volley does not leave as one
                // block.
                float tt = t - rand(i, 10) * 1.5f;
                if (tt < 0) {
                    continue;
                }
                // Must match the drop time used in `at`, so that scales vanish just after landing.
                float td = 10 + rand(i, 7) * Math.max(1, swarm - 14);
                // A scale disappears 8 ticks after its drop starts, or at swarm + 4, whichever
                // comes first.
                if (tt > td + 8 || tt > end) {
                    continue;
                }

                Vec3 p = at(i, tt, core);
                // A second sample 0.8 ticks earlier gives the travel direction. A stationary scale
                // falls back to a seeded direction, offset by 500 so it does not repeat the
                // scale's own outward jitter.
                Vec3 q = at(i, Math.max(0, tt - 0.8f), core);
                Vec3 v = p.subtract(q);
                double len = v.length();
                Vec3 way = len < 0.001 ? Draw.dir(seed, i + 500) : v.scale(1 / len);

                /* A streak along the direction of travel. */
                float bl = 2.2f + 1.2f * rand(i, 11);
                // Fades in over 1.5 ticks and out during the last 1.5 ticks of its drop.
                float a = Draw.ramp(tt, 0, 1.5f) * (1 - Draw.ramp(tt, td + 6.5f, td + 8));
                blade(d, p.subtract(way.scale(bl)), p, 0.5f + 0.25f * rand(i, 12), a,
                    twinkle(time, i, 0.9f), day);
            }

            /* ── wind arcs around the swarm ────────────── */
            float wa = Draw.ramp(t, 6, 10) * (1 - Draw.ramp(t, swarm - 4, swarm + 2));
            // Seven wind arcs appear from t = 6 and fade out around the end of the swarm. Every
            // third arc turns the other way.
            if (wa > 0.01f) {
                for (int i = 0; i < 7; i++) {
                    float rr = 18 + 26 * rand(i, 13);
                    float a0 = rand(i, 14) * Mth.TWO_PI + (i % 3 == 0 ? -1 : 1) * t * 0.1f;
                    d.add(Tex.WIND).arc(centre.add(0, signed(i, 15) * 8, 0), Draw.UP,
                        rr - 1.5f, rr + 1.5f, a0, a0 + 1.1f, 8, t * 0.06f, t * 0.06f + 1f,
                        Draw.argb(0, PALE), Draw.argb(0.35f * wa, PALE));
                }
            }
        }
    }

    /* ─── 4  SCALE STRIKE ──── */
    static final class ScaleStrike extends Effect {
        /**
         * Ticks before the first shard lands.
         */
        private final float warn;
        private final float r;
        /**
         * Shard count, fixed at construction.
         */
        private final int n;
        /**
         * Unit fall direction, with its downward component forced to be steep.
         */
        private final Vec3 in;

        ScaleStrike(Vfx.CueS2C c) {
            super(c);
            // Defaults are a warning of 16 ticks and a radius of 2.2 when `param` or `size` is not
            // positive.
            warn = param > 0 ? param : 16;
            r = size > 0 ? size : 2.2f;
            // 6 plus at most 4 from the scaled random, giving 6 to 10 shards.
            n = 6 + (int) (rand(0, 1) * 4.99f);
            /* Steep by construction — the shards fall, they do not drift. */
            Vec3 v = dir.lengthSqr() < 1e-6 ? new Vec3(0.3, -1, 0) : dir;
            // Too shallow a direction is bent downward. For example, dir (1, 0, 0) becomes (1,
            // −0.35, 0) before normalising. A zero direction uses (0.3, −1, 0).
            if (v.y > -0.25) {
                v = new Vec3(v.x, -0.25 * Math.sqrt(v.x * v.x + v.z * v.z) - 0.1, v.z);
            }
            in = v.normalize();
        }

        @Override protected int tail() { return 10; }

        @Override protected void update() {
            // The first shard lands on this tick; later shards add no quake.
            if (age == (int) warn) {
                quake(pos, 12, 0.5f, 6);
            }
        }

        @Override protected void render(Draw d) {
            if (level == null) {
                return;
            }

            float time = time(d);
            float day = DisintegrationFx.daylight(level);
            float k = Draw.ramp(time, 0, warn);

            /* ── the shards: hover, plunge, stick, then scatter ─────── */
            for (int i = 0; i < n; i++) {
                // Shard i lands 0.6 ticks after the one before it, and is done 14 ticks after
                // landing.
                float tA = warn + i * 0.6f;
                float since = time - tA;
                if (since > 14) {
                    continue;
                }

                float ang = rand(i, 2) * Mth.TWO_PI;
                // The square root spreads landing points evenly over a disc of 85% of the radius.
                float rr = r * 0.85f * Mth.sqrt(rand(i, 3));
                Vec3 land = pos.add(Mth.cos(ang) * rr, 0.05, Mth.sin(ang) * rr);
                // Each shard hangs 5 to 5.8 blocks back up its fall line and bobs ±0.25.
                Vec3 hang = land.subtract(in.scale(5 + 0.8 * rand(i, 6)))
                    .add(0, 0.25 * Mth.sin(time * 0.15f + i), 0);

                // The stages are hover, a 3-tick descent, 6 ticks stuck in the ground, and, from 5
                // ticks after landing, the spark break-up.
                if (since < -3) {
                    /* Hover: appear one by one and hang above the landing spot. */
                    float born = Draw.ramp(time, i * 0.8f, i * 0.8f + 4);
                    // Shard i appears from tick 0.8 i, so late shards pop in during the warning.
                    if (born <= 0) {
                        continue;
                    }
                    /* Held flat and turning, aligning to the drop axis as the warning runs out. */
                    Vec3 flat = new Vec3(Mth.cos(ang + time * 0.05f), 0, Mth.sin(ang + time * 0.05f));
                    // The blade turns flat until the warning's end draws its axis onto the fall
                    // direction.
                    Vec3 axis = flat.lerp(in, Draw.easeIn(k)).normalize();
                    blade(d, hang.subtract(axis.scale(1.7)), hang.add(axis.scale(0.6)),
                        0.45f, born, twinkle(time, i, 0.9f), day);
                    // A sparkle shows only while the twinkle is above 0.85, a short part of each
                    // cycle.
                    if (twinkle(time, i + 7, 0.7f) > 0.85f) {
                        d.add(Tex.SPARKLE).sprite(hang.add(axis.scale(0.6)), 0.5f,
                            time * 0.1f, Draw.argb(0.8f * born, WHITE));
                    }
                } else if (since < 0) {
                    /* Descent: accelerate downward into the landing spot. */
                    Vec3 p = hang.lerp(land, Draw.easeIn((since + 3) / 3));
                    // Drawn at full alpha with a fixed glint, as the shard is moving fast.
                    blade(d, p.subtract(in.scale(2.6)), p, 0.5f, 1, 0.8f, day);
                    d.add(Tex.STREAK).line(p.subtract(in.scale(4)), p, 0.18f, Tex.FULL, true,
                        Draw.argb(0, PALE), Draw.argb(0.5f, PALE));
                } else if (since < 6) {
                    /* Stuck in the ground, fading. */
                    blade(d, land.subtract(in.scale(1.7)), land.add(in.scale(0.3)), 0.45f,
                        1 - Draw.ramp(since, 4.5f, 6), twinkle(time, i, 1.2f), day);
                }
                /* The impact flash. */
                if (since >= 0 && since < 4) {
                    // The flash shrinks to nothing over 4 ticks after landing.
                    Paint.flash(d, land.add(0, 0.4, 0), 1.2f, PALE, 0.8f * (1 - since / 4));
                }
                /* The shard breaks up into sparks where it landed. */
                if (since >= 5) {
                    // Four sparks per shard fly out 1.6 sideways on a parabola. The vertical term
                    // 0.4 + |dy| × 1.2 f − 0.8 f² rises and then drops by the end.
                    float f = (since - 5) / 9;
                    for (int m = 0; m < 4; m++) {
                        Vec3 dv = Draw.dir(seed, i * 5 + m);
                        Vec3 p = land.add(dv.x * 1.6 * f, 0.4 + Math.abs(dv.y) * 1.2 * f - 0.8 * f * f,
                            dv.z * 1.6 * f);
                        d.add(Tex.SPARK).sprite(p, 0.14f, 0,
                            Draw.argb(1 - f, m % 2 == 0 ? PALE : SCALE));
                    }
                }
            }

            /* ── dust ring and a crack decal from the first impact on ── */
            float t = time - warn;
            // A ring of six dust puffs, starting at the first landing and lasting 16 ticks.
            if (t >= 0 && t < 16) {
                float f = t / 16;
                for (int i = 0; i < 6; i++) {
                    float ang = i * Mth.TWO_PI / 6 + signed(i, 4);
                    Vec3 p = pos.add(Mth.cos(ang) * r * (0.4 + 0.9 * f), 0.3 + 0.8 * f,
                        Mth.sin(ang) * r * (0.4 + 0.9 * f));
                    Paint.sprite(d, Tex.SMOKE, false, p, 0.9f + 1.6f * f, ang, (int) (f * 15),
                        DUST, 0.5f * (1 - f) * Draw.ramp(t, 0, 1));
                }
            }
            if (t >= 0) {
                // A crack decal stays from the first landing and fades from 6 ticks before the end
                // of life to 10 ticks after it.
                d.alpha(Tex.CRACK).ground(pos.add(0, 0.04, 0), r * 0.9f, rand(0, 5) * 6,
                    Draw.argb(0.45f * (1 - Draw.ramp(time, life - 6, life + 10)), 0x1A1A22));
            }
        }
    }

    /* ─── 5  RAY ───────────────── */
    static final class Ray extends Effect {
        /**
         * How long each blast along the lane lasts, in ticks.
         */
        private static final float LINGER = 22;

        private final float tell;
        private final float w;
        private final Lane lane;
        private final int blasts;
        private final Body body = new Body();
        private int scorched;

        Ray(Vfx.CueS2C c) {
            super(c);
            // Defaults are a 30-tick charge and a beam width of 1.6.
            tell = param > 0 ? param : 30;
            w = size > 0 ? size : 1.6f;
            // The lane runs from the cue position to position plus `dir`, in 16 segments snapped
            // to the floor.
            lane = new Lane(pos, pos.add(dir), 16, false);
            // One blast per 3 blocks, rounded up, and at least one. A length of 10 gives 4 blasts.
            blasts = Math.max(1, (int) Math.ceil(dir.length() / 3));
        }

        @Override protected int tail() { return 26; }

        /**
         * Blasts fall at the midpoints of equal slices of the beam phase. With tell 30, life 70
         * and 4 blasts, they come at 35, 45, 55 and 65.
         */
        private float born(int k) {
            return tell + (k + 0.5f) / blasts * (life - tell);
        }

        @Override protected void update() {
            // Snaps the lane as soon as a level exists; later calls do nothing.
            lane.lay(level);
            Entity e = entity();
            // Without a boss, the eye falls back to 30 above the cue position.
            body.at(e, 1, pos.add(0, 30, 0));

            if (age == (int) tell) {
                /* The beam fires. */
                Vec3 g = lane.at(0, 0);
                Screen.flash(RAY_PINK).at(g, 100).strength(0.3f).time(0, 1, 5).play();
                Screen.burst(RAY).at(body.eye, 120).strength(0.25f).time(0, 1, 4).play();
            }

            // Every fourth tick while the beam is on, shake and a nearby tint follow the point
            // where the beam meets the ground.
            if (age > tell && age <= life && age % 4 == 0) {
                /* Shake where the beam touches down. */
                Vec3 g = lane.at(Draw.ramp(age, tell, life), 0);
                Shake.add(g, 0.9f, 8);
                Vec3 v = viewer();
                // The tint is added only for viewers within 8 of that point.
                if (v != null && v.distanceTo(g) < 8) {
                    Screen.tint(RAY).at(g, 10).strength(0.25f).time(0, 2, 6).play();
                }
            }

            /* ── scorch marks along the lane, one per two blasts ───────────────── */
            while (scorched < blasts && age >= born(scorched)) {
                // The `while` loop catches up if several blasts fall due within one tick. Only
                // even-numbered blasts leave a scorch, placed at the blast's own lane point.
                if (scorched % 2 == 0) {
                    EpicA.scorch(lane.at((scorched + 0.5f) / blasts, 0), 2.4f, 8,
                        seed + scorched, 0xE8401A).play();
                }
                scorched++;
            }
        }

        @Override protected void render(Draw d) {
            if (level == null) {
                return;
            }

            lane.lay(level);
            Entity e = entity();
            float time = time(d);
            float day = DisintegrationFx.daylight(level);
            body.at(e, d.partialTick, pos.add(0, 30, 0));
            Vec3 eye = body.eye;

            /* ── the eye charging up ── */
            float k = Draw.ramp(time, 0, tell);
            // The eye glows from the start until 4 ticks past the end of life.
            float ea = Draw.ramp(time, 0, 4) * (1 - Draw.ramp(time, life, life + 4));
            if (ea > 0.01f) {
                // Rises across the tick either side of firing and dims the glow while the beam is
                // on.
                float beamOn = Draw.ramp(time, tell - 1, tell + 1);
                d.add(Tex.GLOW).sprite(eye, 7 + 3 * k, 0, Draw.argb(0.4f * ea * (1 - 0.5f * beamOn), CYAN));
                d.add(Tex.GLOW).sprite(eye, 4 + 6 * k, 0, Draw.argb((0.2f + 0.5f * k) * ea, RAY));
                // A dark pupil that disappears once the beam fires.
                d.dark(Tex.GLOW_CORE).sprite(eye, 1.2f + 1.4f * k, 0, Draw.argb(0.95f * ea * (1 - beamOn), 0x050208));
                d.top(Tex.RING_SOFT).sprite(eye, 2.4f + 1.2f * k, time * 0.1f,
                    Draw.argb((0.3f + 0.6f * k) * ea, RAY_PINK));
                /* Sparks drawn in toward the eye during the charge. */
                if (time < tell + 1) {
                    // Sparks fall inward from 9 to 14 blocks out, only during the charge.
                    Paint.stream(time, 0.15f, 8, tell, (i, f, ag) -> {
                        Vec3 from = eye.add(Draw.dir(seed, i).scale(9 + 5 * rand(i, 1)));
                        d.add(Tex.SPARK).sprite(from.lerp(eye, Draw.easeIn(f)), 0.35f, 0,
                            Draw.argb(0.9f * Draw.hump(f) * (0.4f + 0.6f * k), i % 3 == 0 ? WHITE : RAY));
                    });
                }
            }

            /* ── the target mark at the start of the lane, before it fires ─ */
            float la = Draw.ramp(time, 0, 4) * (1 - Draw.ramp(time, tell, tell + 4));
            // The target mark fades out over the first 4 ticks of the beam.
            if (la > 0.01f) {
                Vec3 g0 = lane.at(0, 0.06);
                d.add(Tex.GLOW).ground(g0, 2.2f + 2.6f * k, 0, Draw.argb(0.4f * la * k, RAY));
                // Dust rises at the lane start during the later part of the charge.
                GroundBurst.puffs(d, seed, g0, time, tell * 0.4f, tell * 0.6f + 4,
                    0.8f, 3.2f, 8, DUST, 0.4f * la);
            }

            /* ── the beam, sweeping along the lane ─ */
            float ba = Draw.ramp(time, tell, tell + 1) * (1 - Draw.ramp(time, life - 1, life + 3));
            // The beam shows from firing until a few ticks past the end of life.
            if (ba > 0.01f) {
                // Sweeps from the lane start to its end between `tell` and `life`.
                Vec3 g = lane.at(Draw.ramp(time, tell, life), 0.1);
                // Width pulses by ±10%.
                float pw = w * (1 + 0.1f * Mth.sin(time * 1.7f));
                /* A dark underlay keeps the beam readable in daylight. */
                if (day > 0.01f) {
                    // An alpha-blended dark underlay keeps the beam readable in daylight; it is
                    // skipped at night.
                    d.alpha(Tex.BEAM_GLOW).line(eye, g, pw * 1.2f, Tex.FULL, false,
                        Draw.argb(0.5f * day * ba, RAY_UNDER), Draw.argb(0.5f * day * ba, RAY_UNDER));
                }
                // Three additive layers, from widest to narrowest, with the white core drawn on
                // top.
                d.add(Tex.BEAM_GLOW).line(eye, g, pw * 1.7f, Tex.FULL, false, Draw.argb(0.8f * ba, RAY), Draw.argb(0.8f * ba, RAY));
                d.add(Tex.BEAM_CORE).line(eye, g, pw * 0.85f, Tex.FULL, false, Draw.argb(0.8f * ba, RAY_PINK), Draw.argb(0.8f * ba, RAY_PINK));
                d.top(Tex.BEAM_CORE).line(eye, g, pw * 0.32f, Tex.FULL, false, Draw.argb(0.95f * ba, WHITE), Draw.argb(0.95f * ba, WHITE));

                EpicB.core(d, eye, 1.6f, RAY_PINK, ba);
                Paint.flash(d, g.add(0, 1, 0), 4.5f + 0.6f * Mth.sin(time * 2.1f), RAY_PINK, 0.8f * ba);
                d.add(Tex.GLOW).ground(g, 5.5f, 0, Draw.argb(0.6f * ba, RAY));
                IfritFx.fire(d, g, 1.8f, 4.5f, Paint.frame(Tex.FIRE, time, 18, true), ba, day);
            }

            /* ── blasts along the lane: fireball, a brief light, smoke ─ */
            for (int b = 0; b < blasts; b++) {
                // Each blast draws from its born time until `LINGER` ticks later.
                float since = time - born(b);
                if (since < 0 || since > LINGER) {
                    continue;
                }
                Vec3 p = lane.at((b + 0.5f) / blasts, 0);
                float f = since / LINGER;
                // Fully opaque until 9.9 ticks, then fading to zero at 22.
                float a = 1 - Draw.ramp(since, 9.9f, LINGER);
                // The fireball rises 0.15 per tick and swells over its first 8 ticks.
                IfritFx.ball(d, p.add(0, 1.5 + since * 0.15, 0),
                    2.6f + 2.8f * Draw.easeOut(Draw.ramp(since, 0, 8)), rand(b, 1) * 6,
                    (int) (f * 15), a, day);
                if (since < 3) {
                    d.add(Tex.GLOW).sprite(p.add(0, 1.5, 0), 7, 0,
                        Draw.argb(0.6f * (1 - since / 3), 0xFFD070));
                }
                for (int m = 0; m < 2; m++) {
                    // Two smoke puffs per blast, each with a seeded side offset and its own climb
                    // rate.
                    Vec3 s = p.add(signed(b * 2 + m, 2) * 1.5, 2.5 + since * (0.25 + 0.1 * m),
                        signed(b * 2 + m, 3) * 1.5);
                    Paint.sprite(d, Tex.SMOKE, false, s, 2.4f + since * 0.22f, rand(b, 4) * 6 + since * 0.03f,
                        (int) (f * 15), SMOKE_DARK, 0.6f * Draw.hump(f));
                }
            }
        }
    }

    /* ─── 6  BLIZZARD ──────────────── */
    static final class Blizzard extends Effect {
        /**
         * Height of the storm wall, and also the top of the box used for the inside test.
         */
        private static final float H = 20;

        private final float tell;
        private final float r;
        /**
         * Screen pulses held while the viewer is inside the storm. They are created on entry and
         * released on exit.
         */
        private Screen.@Nullable Pulse tint;
        private Screen.@Nullable Pulse cold;

        Blizzard(Vfx.CueS2C c) {
            super(c);
            // Defaults are a tell of 30 ticks and a radius of 9.
            tell = param > 0 ? param : 30;
            r = size > 0 ? size : 9;
        }

        @Override protected int tail() { return 16; }

        @Override protected void update() {
            // A frost mark 15% wider than the storm, lasting 40 ticks beyond life but no more than
            // 200.
            if (age == 2) {
                /* A frost mark that outlasts the effect a little. */
                EpicC.linger(pos, EpicC.Mark.FROST, r * 1.15f, Math.min(200, life + 40), ICE, seed);
            }
            if (age == (int) tell) {
                Screen.flash(ICE_PALE).at(pos, 60).strength(0.3f).time(0, 1, 5).play();
                Shake.add(pos, 0.7f, 12);
            }

            /* A cold tint and vignette while the viewer stands inside the storm. */
            Vec3 v = viewer();
            // Inside means within `r` horizontally, from 3 below the cue height up to the wall
            // top, and only while the storm is up (from `tell` until `life`).
            boolean inside = v != null && age >= tell && age < life
                && Math.hypot(v.x - pos.x, v.z - pos.z) < r
                && v.y > pos.y - 3 && v.y < pos.y + H;
            // Each pulse is created once per stay and refreshed every tick with `keep(3)`, so it
            // stays on while the viewer remains.
            if (inside) {
                if (tint == null) {
                    tint = Screen.tint(0x9CCBFF).strength(0.3f).time(4, 4, 12).play();
                }
                if (cold == null) {
                    cold = Screen.vignette(0xDDEEFF).strength(0.35f).time(4, 4, 12).play();
                }
                tint.keep(3);
                cold.keep(3);
            } else {
                if (tint != null) {
                    tint.release();
                }
                if (cold != null) {
                    cold.release();
                }
                // Cleared after release, so re-entering starts fresh pulses rather than reusing
                // released ones.
                tint = cold = null;
            }
        }

        @Override protected void render(Draw d) {
            if (level == null) {
                return;
            }

            float time = time(d);
            float day = DisintegrationFx.daylight(level);
            float k = Draw.ramp(time, 0, tell);
            // Overall fade: in over 4 ticks and out over the last 14 ticks of life.
            float ca = Draw.ramp(time, 0, 4) * (1 - Draw.ramp(time, life - 14, life));

            /* ── the spell circle marking the area ─── */
            SpellCircle.draw(d, SpellCircle.Look.BLIZZARD, pos.add(0, 0.01, 0), r,
                Draw.ramp(time, 0, Math.max(8f, tell * 0.6f)), time < tell ? k : 0.4f,
                ca * (time < tell ? 1f : 0.7f), time);

            /* ── mist rolling off the floor during the tell ─────────────────────────────────── */
            if (time < tell + 10) {
                // Mist fades in from tick 2 and fades out over the 10 ticks after the storm rises.
                float ma = Draw.ramp(time, 2, 8) * (1 - Draw.ramp(time, tell, tell + 10));
                for (int i = 0; i < 10; i++) {
                    // Each puff drifts out from 30% to 120% of the radius and loops on its own
                    // seeded phase.
                    float f = (time * 0.02f + rand(i, 1)) % 1f;
                    float ang = i * Mth.TWO_PI / 10 + signed(i, 2) * 0.3f;
                    Vec3 p = pos.add(Mth.cos(ang) * r * (0.3 + 0.9 * f), 0.4 + 0.4 * f,
                        Mth.sin(ang) * r * (0.3 + 0.9 * f));
                    Paint.sprite(d, Tex.SMOKE, false, p, 1.6f + 2.4f * f, ang + time * 0.01f,
                        (int) (f * 15), MIST, 0.45f * ma * Draw.hump(f));
                }
                EpicB.embers(d, seed, pos, time, 0, tell, r, 3 + 3 * k, 0.16f, ICE_PALE, ca);
            }

            // Storm strength, rising over 8 ticks from the tell and fading out over the last 12
            // ticks of life.
            float b = Draw.ramp(time, tell, tell + 8) * (1 - Draw.ramp(time, life - 12, life));
            if (b <= 0.01f) {
                return;
            }
            // The wall grows to its full height over 10 ticks.
            float rise = Draw.easeOut(Draw.ramp(time, tell, tell + 10));
            float hh = H * rise;

            /* ── the storm wall: layered tubes with a hollow core ─────────────────────────── */
            d.alpha(Tex.TORNADO).tube(pos, Draw.UP, hh, r * 0.95f, r * 1.12f, 24, 4,
                time * 0.05f, 2, -time * 0.08f, 2, Draw.argb((0.22f + 0.15f * day) * b, 0xF0F8FF),
                Draw.argb(0.08f * b, 0xF0F8FF), 0.8f);
            // The wind layer is slightly larger than the alpha wall; the inner tornado at 55–70%
            // of the radius gives a hollow middle.
            d.add(Tex.WIND).tube(pos, Draw.UP, hh, r, r * 1.15f, 24, 4,
                time * 0.09f, 3, -time * 0.1f, 2, Draw.argb(0.45f * b, ICE),
                Draw.argb(0.12f * b, ICE_PALE), 1.1f);
            // Negative last argument, unlike the two outer tubes.
            d.add(Tex.TORNADO).tube(pos, Draw.UP, hh * 0.9f, r * 0.55f, r * 0.7f, 18, 3,
                -time * 0.07f, 2, -time * 0.12f, 2, Draw.argb(0.22f * b, ICE_PALE),
                Draw.argb(0.05f * b, ICE), -0.9f);
            /* A lid spinning on top of the column. */
            d.alpha(Tex.TORNADO).flat(pos.add(0, hh, 0), Draw.UP, r * 1.15f, time * 0.08f, Tex.FULL,
                Draw.argb(0.3f * b, 0xEAF4FF));

            /* ── snowflakes ─────────────────── */
            for (int i = 0; i < 110; i++) {
                // 110 flakes on seeded angles, radii and speeds.
                float ang = rand(i, 3) * Mth.TWO_PI + time * (0.16f + 0.1f * rand(i, 4));
                float rr = r * (0.3f + 0.78f * rand(i, 5));
                // Each flake climbs and wraps back to the bottom. For example, seed 0.9 at time 10
                // with speed factor 1 gives (0.9 + 0.12) mod 1 = 0.02, near the floor.
                float y = ((rand(i, 6) + time * 0.012f * (1 + rand(i, 7))) % 1f) * hh;
                Vec3 p = pos.add(Mth.cos(ang) * rr, y, Mth.sin(ang) * rr);
                float fa = b * (0.6f + 0.4f * rand(i, 8));
                // Above a daylight of 0.3, flakes are drawn as alpha-blended white so they show
                // against a bright sky. Below it they are additive sparks.
                if (day > 0.3f) {
                    Paint.sprite(d, Tex.GLOW_CORE, false, p, 0.35f, 0, 0, 0xFFFFFF, fa);
                } else {
                    d.add(Tex.SPARK).sprite(p, 0.22f, 0,
                        Draw.argb(fa, i % 3 == 0 ? ICE : 0xFFFFFF));
                }
            }

            /* ── ice needles swept around the wall ──── */
            for (int i = 0; i < 26; i++) {
                float sp = 0.2f + 0.08f * rand(i, 9);
                float ang = rand(i, 10) * Mth.TWO_PI + time * sp;
                float rr = r * (0.55f + 0.5f * rand(i, 11));
                float y = 1 + ((rand(i, 12) + time * 0.008f) % 1f) * (hh - 1);
                Vec3 p = pos.add(Mth.cos(ang) * rr, y, Mth.sin(ang) * rr);
                // The tail point trails the tip by 0.14 radians and sits 0.3 lower, so each streak
                // points along its swirl.
                Vec3 q = pos.add(Mth.cos(ang - 0.14f) * rr, y - 0.3, Mth.sin(ang - 0.14f) * rr);
                /* A darker underlay keeps the needles visible in daylight. */
                if (day > 0.01f) {
                    // A dark underlay that only daylight needs.
                    d.alpha(Tex.STREAK).line(q, p, 0.16f, Tex.FULL, true,
                        Draw.argb(0.3f * day * b, ICE_DEEP), Draw.argb(0.7f * day * b, ICE_DEEP));
                }
                d.add(Tex.STREAK).line(q, p, 0.12f, Tex.FULL, true, Draw.argb(0.3f * b, ICE), Draw.argb(0.95f * b, ICE_PALE));
                glint(d, p, 0.35f, time * 0.2f + i, WHITE, b * twinkle(time, i, 1.1f));
            }

            /* ── ground haze ─────────────────────── */
            for (int i = 0; i < 8; i++) {
                // Eight haze puffs circle just inside the wall near the floor.
                float ang = i * Mth.TWO_PI / 8 + time * 0.12f;
                Vec3 p = pos.add(Mth.cos(ang) * r * 0.9, 0.8, Mth.sin(ang) * r * 0.9);
                Paint.sprite(d, Tex.SMOKE, false, p, 3.5f, ang, 6 + i % 6, MIST, 0.4f * b);
            }
        }
    }

    /* ─── 7  JAM ────────── */
    static final class Jam extends Effect {
        private final Body body = new Body();

        Jam(Vfx.CueS2C c) {
            super(c);
            // A short screen burst when the cue arrives.
            Screen.burst(JAM).at(pos, 40).strength(0.2f).time(0, 1, 3).play();
        }

        @Override protected int tail() { return 6; }

        @Override protected void render(Draw d) {
            if (level == null) {
                return;
            }

            float time = time(d);
            float day = DisintegrationFx.daylight(level);
            Entity e = entity();
            Vec3 n;
            if (e != null) {
                body.at(e, d.partialTick, pos);
                // With a body, the seal faces away from the core. Without one, it faces the
                // camera.
                n = pos.subtract(body.core);
            } else {
                n = d.cam.subtract(pos);
            }
            // A near-zero normal, when the seal sits on the core or the camera, falls back to
            // straight up.
            n = n.lengthSqr() < 1e-4 ? Draw.UP : n.normalize();

            float open = Draw.easeOut(Draw.ramp(time, 0, 10));
            // Fades in within 1 tick and fades out from tick 5 until 4 ticks past the end of life.
            float a = Draw.ramp(time, 0, 1) * (1 - Draw.ramp(time, 5, life + 4));
            // The radius opens from 1.2 to 8.2 over 10 ticks.
            float rr = 1.2f + 7 * open;
            // A seeded starting angle plus a slow spin.
            float spin = rand(0, 1) * 6 + time * 0.03f;

            /* ── the hex seal, facing away from the body ─ */
            if (day > 0.01f) {
                /* A dark underlay for daylight. */
                d.alpha(Tex.HEX).flat(pos.add(n.scale(0.25)), n, rr * 1.02f, spin, Tex.FULL,
                    Draw.argb(0.5f * day * a, JAM_UNDER));
            }
            // Each layer is pushed a little further along the normal, from 0.25 to 0.35, so the
            // layers stack in a fixed order.
            d.add(Tex.HEX).flat(pos.add(n.scale(0.3)), n, rr, spin, Tex.FULL,
                Draw.argb(0.85f * a, JAM));
            d.add(Tex.RING_SHARP).flat(pos.add(n.scale(0.32)), n, rr * 1.04f, 0,
                Tex.FULL, Draw.argb(0.9f * a, JAM_PALE));
            EpicB.glyphRing(d, pos.add(n.scale(0.35)), n, rr * 1.22f, 0.32f,
                time * 0.06f, JAM_UNDER, JAM, 0.75f * a);

            /* A flash where the seal closes and sparks thrown out across its face. */
            Paint.flash(d, pos, 2.4f * (1 - Draw.ramp(time, 0, 6)), WHITE,
                0.9f * (1 - Draw.ramp(time, 0, 6)));
            // Copied into a final local so the lambda can capture it.
            Vec3 nn = n;
            Paint.burst(time, 22, 14, 2, seed, (i, f, ag) -> {
                Vec3 dv = Draw.dir(seed, i);
                if (dv.dot(nn) < 0) {
                    // Sparks aimed behind the seal are reflected across its plane. For example, a
                    // dot product of −0.5 becomes +0.5, so every spark lands on the outer side.
                    dv = dv.subtract(nn.scale(2 * dv.dot(nn))); // mirror onto the outer side
                }
                Vec3 p = pos.add(dv.scale(0.4 + ag * 0.45)).add(0, -0.01 * ag * ag, 0);
                d.add(Tex.SPARK).sprite(p, 0.3f * (1 - 0.5f * f), 0,
                    Draw.argb(1 - f, Draw.lerpRgb(WHITE, JAM, f)));
            });
        }
    }

    /* ─── PART DEBUG ───────────────────────────────────────── */

    /** Outlines every hitbox part of the given boss, plus the bone anchor matching each part. */
    public static void showParts(int entityId) {
        // Raises the flag before spawning, since `PartsDebug` finishes on its first update if the
        // flag is false.
        debugParts = true;
        // Built directly rather than through `create`. The cue reuses the aura kind's ordinal and
        // carries `entityId` so `entity()` finds the boss.
        VfxClient.spawn(new PartsDebug(new Vfx.CueS2C(
            Vfx.Kind.CHARYBDIS_AURA.ordinal(), 0, 0, 0, 0, 0, 0, 1, 0, 36000, 0xFFFFFF, entityId, -1, -1, 0)));
    }

    static final class PartsDebug extends Effect {
        PartsDebug(Vfx.CueS2C c) {
            super(c);
        }

        @Override protected void update() {
            // Ends when the flag is cleared, or when the level exists but the boss has not been
            // found after 40 ticks. That gives the entity a grace period to appear on the client.
            if (!debugParts || (level != null && entity() == null && age > 40)) {
                finished = true;
            }
        }

        @Override protected void render(Draw d) {
            Entity e = entity();
            if (level == null || e == null || !debugParts) {
                return;
            }
            float pt = d.partialTick;
            // Searches the boss's bounding box grown by 120 and skips anything that is not a part
            // of this boss.
            for (Entity o : level.getEntities(e, e.getBoundingBox().inflate(120))) {
                if (!(o instanceof BossPart part) || part.host() != e) {
                    continue;
                }
                Vec3 at = part.getPosition(pt);
                double hw = part.getBbWidth() / 2;
                double h = part.getBbHeight();
                int col = partColor(part.partName());
                /* Line width grows with distance so far parts stay visible. */
                double far = d.dist(at);
                // Lines widen with distance, with a floor of 0.06 that applies within about 27
                // blocks. At 100 blocks the half-width is 0.22.
                float half = (float) Math.max(0.06, far * 0.0022);
                Vec3[] c = new Vec3[8];
                // Bit 0 of the corner index picks x, bit 1 picks y (bottom or top), and bit 2
                // picks z.
                for (int i = 0; i < 8; i++) {
                    c[i] = at.add((i & 1) == 0 ? -hw : hw, (i & 2) == 0 ? 0 : h, (i & 4) == 0 ? -hw : hw);
                }
                // The 12 box edges are exactly the corner pairs whose indices differ in a single
                // bit.
                int[][] edges = {{0, 1}, {2, 3}, {4, 5}, {6, 7}, {0, 2}, {1, 3}, {4, 6}, {5, 7}, {0, 4}, {1, 5}, {2, 6}, {3, 7}};
                for (int[] ed : edges) {
                    d.top(Tex.BEAM).line(c[ed[0]], c[ed[1]], half, Tex.FULL, true,
                        Draw.argb(0.95f, col), Draw.argb(0.95f, col));
                }
                Vec3 mid = at.add(0, h / 2, 0);
                d.top(Tex.SPARK).sprite(mid, half * 6, 0, Draw.argb(0.7f, col));
                // A white marker is drawn where an anchor named after the part exists, so the
                // hitbox and the bone can be compared.
                BoneAnchors.Anchor a = BoneAnchors.get(e, "fx_part_" + part.partName());
                if (a != null) {
                    d.top(Tex.SPARK).sprite(a.pos(pt), half * 9, 0.785f,
                        Draw.argb(1f, WHITE));
                }
            }
        }

        /**
         * The first match wins: "eye" exactly, then "head" or "crest", then names starting with
         * "tail" or "wing". Any other part gets the default colour.
         */
        private static int partColor(String name) {
            if (name.equals("eye")) {
                return JAM;
            }
            if (name.equals("head") || name.equals("crest")) {
                return 0xFFD040;
            }
            if (name.startsWith("tail")) {
                return 0xFF8A2A;
            }
            if (name.startsWith("wing")) {
                return 0x40E8FF;
            }
            return 0x60FF70;
        }
    }

    /* ─── 8  DIVE ───────────────────── */
    static final class Dive extends Effect {
        /**
         * Ticks of wake kept behind the body, also returned as the tail length.
         */
        private static final int WAKE = 22;

        private final float tell;
        /**
         * Half the lane width; it defaults to 10 when `size` is not positive.
         */
        private final float half;
        private final Lane lane;
        /**
         * The horizontal unit direction of the dive. A vertical or zero `dir` falls back to +Z.
         */
        private final Vec3 way;
        private final double len;
        private final Body body = new Body();

        /* Per-tick history: the ground point under the body, and the core's path. */
        private final List<Vec3> under = new ArrayList<>();
        /**
         * Both lists grow by one entry per tick during the dive and are never trimmed; `render`
         * reads only the newest entries.
         */
        private final List<Vec3> trail = new ArrayList<>();
        /**
         * Ensures the viewer's pass-by shake and screen lines fire at most once.
         */
        private boolean passed;

        Dive(Vfx.CueS2C c) {
            super(c);
            tell = param > 0 ? param : 40;
            half = size > 0 ? size : 10;
            len = Math.max(0.001, dir.length());
            way = new Vec3(dir.x, 0, dir.z).lengthSqr() < 1e-6 ? new Vec3(0, 0, 1)
                : new Vec3(dir.x, 0, dir.z).normalize();
            lane = new Lane(pos, pos.add(dir), 20, false);
        }

        @Override protected int tail() { return WAKE; }

        /** Fraction of the lane covered, projected from the body's feet; time-based without a body. */
        private float along(@Nullable Entity e, Vec3 feet) {
            if (e == null) {
                // Without a body, progress is purely time-based from `tell` to `life`.
                return Draw.ramp(age, tell, life);
            }
            Vec3 rel = feet.subtract(pos);
            // Projects the feet onto the horizontal lane direction, divided by its squared length.
            // For dir (20, 0, 0) and feet 5 blocks along, this gives 100 / 400 = 0.25. Values
            // outside 0..1 are clamped later by `Lane.at`.
            return (float) ((rel.x * dir.x + rel.z * dir.z)
                / Math.max(0.001, dir.x * dir.x + dir.z * dir.z));
        }

        @Override protected void update() {
            lane.lay(level);
            // History is recorded only during the dive phase.
            if (age < tell || age > life) {
                return;
            }
            Entity e = entity();
            // The fallback body rides 6 above the lane at the time-based position.
            this.body.at(e, 1, lane.at(Draw.ramp(age, tell, life), 6));
            float u = along(e, body.feet);

            /* The wake follows the body horizontally but takes its height from the lane. */
            Vec3 lp = lane.at(u, 0);
            // Without a body, the lane point is used directly.
            Vec3 g = e == null ? lp : new Vec3(body.feet.x, lp.y, body.feet.z);
            under.add(g);
            trail.add(body.core);

            Vec3 v = viewer();
            // Fires once, when the viewer comes within the lane's half-width plus 14 of the ground
            // point.
            if (!passed && v != null && v.distanceTo(g) < half + 14) {
                passed = true;
                Shake.add(v, 1.5f, 16);
                Screen.fov(6).time(1, 4, 10).play();
                Screen.lines(0xFFFFFF).at(v, 40).strength(0.5f).time(0, 3, 5).play();
            }
            if (age == (int) tell) {
                // A quake at the start of the dive.
                quake(g, 60, 0.8f, 12);
            }
        }

        @Override protected void render(Draw d) {
            if (level == null) {
                return;
            }

            lane.lay(level);
            float time = time(d);
            DisintegrationFx.daylight(level);
            // Horizontal perpendicular to the dive, used for every lateral offset.
            Vec3 side = new Vec3(-way.z, 0, way.x);

            /* ── the tell: a dark lane growing along the ground ──────────────── */
            float ta = Draw.ramp(time, 0, 4) * (1 - Draw.ramp(time, tell + 4, tell + 16));
            // The dark lane fades in over 4 ticks and out between 4 and 16 ticks after the dive
            // starts.
            if (ta > 0.01f) {
                // The lane reaches its full length halfway through the tell.
                float head = Draw.easeOut(Draw.ramp(time, 0, tell * 0.5f));
                // During the last 12 ticks of the tell, the shadow strengthens and pulses.
                float urge = 0.6f + 0.4f * Draw.ramp(time, tell - 12, tell)
                    * (0.6f + 0.4f * Mth.sin(time * 1.1f));
                int segs = lane.pts.length - 1;
                for (int s = 0; s < segs; s++) {
                    float u0 = s / (float) segs, u1 = (s + 1) / (float) segs;
                    // Segments beyond the head are skipped, and the last drawn segment is cut at
                    // the head.
                    if (u0 >= head) {
                        break;
                    }
                    Vec3 a = lane.at(u0, 0.12), b = lane.at(Math.min(u1, head), 0.12);
                    EpicB.flatStreak(d.alpha(Tex.BEAM_CORE), a, b, Draw.UP, half * 0.85f,
                        Draw.argb(0.42f * ta * urge, 0x0A0E1E), Draw.argb(0.42f * ta * urge, 0x0A0E1E));
                }
                /* Wind streaks running along the lane. */
                for (int i = 0; i < 10; i++) {
                    // Ten wind streaks loop along the grown part of the lane at seeded side
                    // offsets.
                    float u0 = ((rand(i, 1) + time * 0.035f) % 1f) * head;
                    float u1 = Math.min(head, u0 + 0.1f);
                    double lat = signed(i, 2) * half * 0.8;
                    Vec3 a = lane.at(u0, 1 + 2 * rand(i, 3)).add(side.scale(lat));
                    Vec3 b = lane.at(u1, 1 + 2 * rand(i, 3)).add(side.scale(lat));
                    d.add(Tex.WIND).line(a, b, 0.6f, Tex.FULL, true, Draw.argb(0, PALE),
                        Draw.argb(0.5f * ta, PALE));
                }
                Paint.stream(time, 0.5f, 16, tell * 0.5f, (i, f, ag) -> {
                    // Puff i sits at the lane fraction reached at time i × 0.5.
                    float u = Draw.easeOut(Draw.ramp(i * 0.5f, 0, tell * 0.5f));
                    Vec3 p = lane.at(u, 0.6 + f * 2.5).add(side.scale(signed(i, 4) * half * 0.7));
                    Paint.sprite(d, Tex.SMOKE, false, p, 1.6f + 3 * f, rand(i, 5) * 6,
                        (int) (f * 15), DUST, 0.5f * ta * Draw.hump(f));
                });
            }

            /* ── the wake: dust, debris and puffs along the recent ground path ──────── */
            for (int n = under.size(), j = Math.max(0, n - WAKE); j < n; j++) {
                // Only the newest `WAKE` entries are visited, each aged in ticks behind the body,
                // with the partial tick for smoothness.
                float ag = n - 1 - j + d.partialTick; // age in ticks behind the body
                float f = ag / WAKE;
                if (f >= 1) {
                    continue;
                }
                Vec3 g = under.get(j);
                for (int m = 0; m < 2; m++) {
                    int i = j * 2 + m;
                    // Puffs spread sideways and rise as they age.
                    Vec3 p = g.add(side.scale(signed(i, 6) * half * (0.5 + 0.6 * f)))
                        .add(0, 0.8 + 3 * f, 0);
                    Paint.sprite(d, Tex.SMOKE, false, p, 2 + 4 * f, rand(i, 7) * 6,
                        (int) (f * 15), DUST, 0.5f * (1 - f) * Draw.ramp(ag, 0, 1));
                }
                // Every other entry sheds a leaf that drifts back against the dive on a rising and
                // falling arc.
                if (j % 2 == 0) {
                    Vec3 lv = g.add(side.scale(signed(j, 8) * half)).add(way.scale(-ag * 0.3))
                        .add(0, 1 + 6 * Draw.easeOut(f) - 4 * f * f, 0);
                    Paint.sprite(d, Tex.LEAF, false, lv, 0.5f, ag * 0.4f + j, 0, 0xFFFFFF,
                        1 - Draw.ramp(f, 0.6f, 1));
                }
                // Every fourth entry adds ground puffs, seeded per entry.
                if (j % 4 == 0) {
                    GroundBurst.puffs(d, seed + j * 17L, g, ag, 0, WAKE, 1, 2 + half * 1.2f, 3,
                        DUST, 0.5f);
                }
            }

            /* ── wind lines along the body's recent path ─────────────── */
            int tn = trail.size();
            // The last 8 path segments are drawn as wind lines at −7, 0 and +7 to the side, fading
            // toward the oldest.
            if (tn >= 2 && time < life + 6) {
                float wa = 1 - Draw.ramp(time, life - 2, life + 6);
                for (int j = Math.max(1, tn - 8); j < tn; j++) {
                    float q = (tn - j) / 8f;
                    for (int sd = -1; sd <= 1; sd++) {
                        Vec3 a = trail.get(j - 1).add(side.scale(sd * 7));
                        Vec3 b = trail.get(j).add(side.scale(sd * 7));
                        d.add(Tex.WIND).line(a, b, 2.2f, Tex.FULL, true,
                            Draw.argb(0.4f * wa * (1 - q), PALE),
                            Draw.argb(0.4f * wa * (1 - q + 0.12f), PALE));
                    }
                }
            }
        }
    }

    /* ─── 9  REGEN ─────────────── */
    static final class Regen extends Effect {
        private final Body body = new Body();

        Regen(Vfx.CueS2C c) {
            super(c);
        }

        @Override protected int tail() { return 10; }

        @Override protected void render(Draw d) {
            Entity e = entity();
            if (e == null || level == null) {
                return;
            }

            float time = time(d);
            float day = DisintegrationFx.daylight(level);
            body.at(e, d.partialTick, pos);
            // The sweep runs from 0 to 1 over the first 28 ticks.
            float s = Draw.easeInOut(Draw.ramp(time, 0, 28));
            // Fades in over 3 ticks and out from 6 ticks before the end of life to 8 ticks after
            // it.
            float a = Draw.ramp(time, 0, 3) * (1 - Draw.ramp(time, life - 6, life + 8));
            if (a <= 0.004f) {
                return;
            }

            /* ── a ring sweeps from head to tail along the spine while rings run out along the wings ─ */
            if (s < 1) {
                // The trunk ring runs from the head (u = 1) back to the tail as s grows.
                float u = 1 - s;
                Vec3 sp = body.spine(u);
                // Axis from a step 0.02 ahead along the spine. At u = 1 both points coincide, so
                // the body's forward direction is used.
                Vec3 ahead = body.spine(Math.min(1, u + 0.02f));
                Vec3 axis = ahead.subtract(sp);
                axis = axis.lengthSqr() < 1e-4 ? body.fwd : axis.normalize();
                // The ring clears the body by 1.5 beyond the local girth.
                float gr = body.girth(u) + 1.5f;
                d.add(Tex.RING_SOFT).flat(sp, axis, gr * 1.5f, time * 0.1f, Tex.FULL,
                    Draw.argb(0.7f * a, PALE));
                d.add(Tex.GLOW).sprite(sp, gr * 2.6f, 0, Draw.argb(0.3f * a, PALE));
                for (int l = 0; l < 2; l++) {
                    // The wing rings run from root to tip, shrinking from radius 8 to 3.
                    Vec3 wp = body.wing(l == 0, s);
                    Vec3 wn = body.wing(l == 0, Math.min(1, s + 0.02f)).subtract(wp);
                    // A zero step at the wing tip falls back to the sideways axis.
                    wn = wn.lengthSqr() < 1e-4 ? body.left : wn.normalize();
                    d.add(Tex.RING_SOFT).flat(wp, wn, 3 + 5 * (1 - s),
                        time * 0.1f, Tex.FULL, Draw.argb(0.6f * a, PALE));
                    d.add(Tex.GLOW).sprite(wp, 7, 0, Draw.argb(0.25f * a, PALE));
                }
            }

            /* ── a soft glow over the whole body ─────── */
            d.add(Tex.GLOW).sprite(body.core, 50, 0,
                Draw.argb(0.12f * a * Draw.hump(time / life), 0x9CC8FF));

            // Forty body points light up in turn as the sweep passes them.
            for (int i = 0; i < 40; i++) {
                /* Each point lights up as the sweep passes it; trunk points run in reverse. */
                float si = i % 4 < 2 ? 1 - Draw.rand(seed, i, 301) : Draw.rand(seed, i, 301);
                // Each point lights over 0.06 of sweep up to its own position, then fades between
                // 0.1 and 0.4 past it. Because the trunk runs in reverse, trunk points use 1 − u.
                // They draw u with the same salt as `Body.point`, so each matches its own point.
                float lit = Draw.ramp(s, si - 0.06f, si) * (1 - Draw.ramp(s, si + 0.1f, si + 0.4f));
                Vec3 p = body.point(seed, i);
                if (lit > 0.01f) {
                    d.add(Tex.GLOW).sprite(p, 5, 0, Draw.argb(0.35f * a * lit, PALE));
                    glint(d, p.add(0, 0.6, 0), 2.2f, time * 0.1f + i, i % 2 == 0 ? WHITE : PALE,
                        a * lit * (0.5f + 0.5f * twinkle(time, i, 0.8f)));
                }

                /* A scale blade flies in and settles onto the point just before it lights. */
                float settle = Draw.ramp(s, si - 0.15f, si);
                // During the 0.15 of sweep before the point lights, a blade flies in from 4 blocks
                // outward and settles onto it.
                if (settle > 0 && settle < 1) {
                    Vec3 from = p.add(body.outward(p).scale(4 * (1 - Draw.easeOut(settle))));
                    blade(d, from, from.add(p.subtract(from).normalize().scale(1.8)), 0.45f,
                        a * Draw.hump(settle) * 1.4f, 0.8f, day);
                }
            }
        }
    }

    /* ─── 10  DEATH ──────────────────── */
    static final class Death extends Effect {
        /**
         * Number of star flares, which fire at ticks 6, 12 and on up to 42.
         */
        private static final int STARS = 7;

        /**
         * Scale taken from `size` relative to 70; it defaults to 1.
         */
        private final float k;
        private final Body body = new Body();

        /* Last known core position, kept after the body is gone. */
        private Vec3 coreAt;
        /**
         * True once the body has been seen alive at least once.
         */
        private boolean seen;

        Death(Vfx.CueS2C c) {
            super(c);
            // For example, a size of 35 halves every sprite and smoke size.
            k = size > 0 ? size / 70 : 1;
            // Before the body is seen, the core is assumed to lie 7 above the cue position.
            coreAt = pos.add(0, 7, 0);
        }

        @Override protected int tail() { return 40; }

        private float starAt(int s) {
            return 6 + s * 6;
        }

        @Override protected void update() {
            Entity e = entity();
            // Caches the last live core so the flashes and the final burst stay in place after the
            // body is removed.
            if (e != null && !e.isRemoved()) {
                body.at(e, 1, pos);
                coreAt = body.core;
                seen = true;
            }

            if (age == 1) {
                Screen.flash(0xD8ECFF).at(coreAt, 150).strength(0.4f).time(0, 2, 8).play();
                quake(coreAt, 150, 1.2f, 20);
            }

            /* A flash and a small quake for each star. */
            for (int s = 0; s < STARS; s++) {
                // Fires one flash and a small quake on each star's tick.
                if (age == (int) starAt(s)) {
                    Screen.flash(0x9AD0FF).at(coreAt, 150).strength(0.22f).time(0, 1, 4).play();
                    quake(coreAt, 150, 0.8f, 8);
                }
            }

            /* The final burst at tick 50. */
            if (age == 50) {
                // A stronger flash, an FOV pulse and a large quake mark the final burst.
                Screen.flash(0xFFFFFF).at(coreAt, 150).strength(0.6f).time(0, 2, 10).play();
                Screen.fov(6).at(coreAt, 150).time(1, 6, 12).play();
                quake(coreAt, 150, 2.2f, 30);
            }
        }

        @Override protected void render(Draw d) {
            if (level == null) {
                return;
            }

            float time = time(d);
            float day = DisintegrationFx.daylight(level);
            Entity e = entity();
            boolean alive = e != null && !e.isRemoved();
            if (alive) {
                body.at(e, d.partialTick, pos);
            }

            /* ── breaking apart: cracks, peeling scales and stars, only while the body is present ── */
            float ba = !alive && !seen ? 0 : (time < life + 4 ? 1 - Draw.ramp(time, 50, 58) : 0);
            // The break-up is drawn only while the body is alive. It fades between ticks 50 and
            // 58.
            if (ba > 0.01f && alive) {
                /* Glowing cracks appear one by one across the body. */
                for (int i = 0; i < 32; i++) {
                    // Crack i appears at a seeded tick between 0 and 40 and then flickers at
                    // 70–100%.
                    float born = rand(i, 1) * 40;
                    if (time < born) {
                        continue;
                    }
                    Vec3 p = body.point(seed + 11, i);
                    float fl = Draw.ramp(time, born, born + 3) * (0.7f + 0.3f * Mth.sin(time * 1.5f + i));
                    d.add(Tex.GLOW).sprite(p, 7 * k, 0, Draw.argb(0.3f * ba * fl, CRACK_LIGHT));
                    d.add(Tex.CRACK_GLOW).sprite(p, (5 + 4 * rand(i, 2)) * k, rand(i, 3) * 6,
                        Draw.argb(0.95f * ba * fl, CRACK_LIGHT));
                }
                /* ── scales peel off outward, fall, and turn to violet smoke ── */
                for (int i = 0; i < 80; i++) {
                    // Scales peel off between ticks 10 and 50. Each lives 22 ticks, falling on a
                    // parabola of −0.03 × age².
                    float born = 10 + rand(i, 4) * 40;
                    float ag = time - born;
                    if (ag < 0 || ag > 22) {
                        continue;
                    }
                    Vec3 o = body.point(seed + 23, i);
                    Vec3 out = body.outward(o);
                    Vec3 p = o.add(out.scale(ag * 0.5)).add(0, -0.03 * ag * ag, 0);
                    // The blade fades between ages 6 and 13 while its smoke rises from 6, and the
                    // smoke fades out between 14 and 22.
                    float fa = 1 - Draw.ramp(ag, 6, 13);
                    if (fa > 0) {
                        blade(d, p.add(0, 1.8 * k, 0), p, 0.5f * k, fa, twinkle(time, i, 1f), day);
                    }
                    float m = Draw.ramp(ag, 6, 10) * (1 - Draw.ramp(ag, 14, 22));
                    if (m > 0) {
                        Paint.sprite(d, Tex.SMOKE, true, p.add(0, (ag - 6) * 0.2, 0),
                            (2 + 0.25f * ag) * k, rand(i, 5) * 6, (int) (ag / 22 * 15), VIOLET, 0.35f * m);
                    }
                }
                /* Seven stars flare on the body, one after another. */
                for (int s = 0; s < STARS; s++) {
                    float since = time - starAt(s);
                    if (since < 0 || since > 10) {
                        continue;
                    }
                    // Stars use every third seeded point, so each lands on a different part of the
                    // body.
                    Vec3 p = body.point(seed + 41, s * 3);
                    // Rises over 3 ticks, then fades by 10.
                    float pk = Draw.easeOut(Draw.ramp(since, 0, 3)) * (1 - Draw.ramp(since, 3, 10));
                    d.add(Tex.FLARE).sprite(p, 16 * k * pk, s * 0.7f, Draw.argb(0.9f * pk, STAR));
                    d.add(Tex.RAYS).sprite(p, 12 * k * pk, since * 0.05f, Draw.argb(0.5f * pk, STAR));
                    d.top(Tex.GLOW_CORE).sprite(p, 3 * k * pk, 0, Draw.argb(pk, WHITE));
                }
            }

            /* ── the final burst at tick 50 ─────────────────────── */
            float t = time - 50;
            if (t >= 0) {
                // The final burst is centred on the last known core, whether or not the body
                // remains.
                EpicB.peak(d, coreAt, t, 22 * k, PALE, 1f);

                /* ── smoke expanding outward from the core ────────────────────────── */
                if (t < 30) {
                    float f = t / 30;
                    for (int i = 0; i < 20; i++) {
                        // Twenty puffs expand over a flattened shell, 40 wide and 10 tall at scale
                        // 1. They grow from 30% to the full extent over 30 ticks.
                        Vec3 dv = Draw.dir(seed, i + 900);
                        Vec3 p = coreAt.add(new Vec3(dv.x * 40 * k, dv.y * 10 * k, dv.z * 40 * k)
                            .scale(0.3 + 0.7 * Draw.easeOut(f)));
                        Paint.sprite(d, Tex.SMOKE, true, p, (6 + 8 * f) * k,
                            rand(i, 6) * 6, (int) (f * 15), i % 3 == 0 ? STORM : VIOLET, 0.35f * (1 - f));
                    }
                }
            }

            /* ── the remaining core: a slow pulse with circling glints ──────────────────── */
            float cg = Draw.ramp(time, 44, 52) * (1 - Draw.ramp(time, life + 20, life + 40));
            // The remaining core fades in over ticks 44–52 and lingers until 40 ticks past the end
            // of life.
            if (cg > 0.01f) {
                float pulse = 0.85f + 0.15f * Mth.sin(time * 0.3f);
                EpicB.core(d, coreAt, 1.4f * pulse, PURPLE, cg);
                d.add(Tex.GLOW).sprite(coreAt, 9 * pulse, 0, Draw.argb(0.35f * cg, PURPLE));
                for (int i = 0; i < 10; i++) {
                    // Ten glints circle at radius 2.4 and bob ±1.2.
                    float ang = i * Mth.TWO_PI / 10 + time * 0.05f;
                    Vec3 p = coreAt.add(Mth.cos(ang) * 2.4, Mth.sin(time * 0.1f + i) * 1.2,
                        Mth.sin(ang) * 2.4);
                    glint(d, p, 0.6f, time * 0.1f + i, i % 2 == 0 ? WHITE : 0xD8A8FF,
                        cg * (0.4f + 0.6f * twinkle(time, i, 0.7f)));
                }
            }
        }
    }

    /** Snout and tail points of a Megalodon, from bone anchors or the fallback position and heading. */
    static Vec3[] shark(@Nullable Entity e, float pt, Vec3 fallback, Vec3 fallbackDir) {
        // Returns the snout at index 0 and the tail at index 1.
        Vec3 mid;
        Vec3 fwd;
        if (e != null) {
            // The middle is half the box height up, with the height clamped to 2..8.
            mid = e.getPosition(pt).add(0, Mth.clamp(e.getBbHeight(), 2f, 8f) * 0.5, 0);
            fwd = Vec3.directionFromRotation(0f, e.getYRot());
        } else {
            mid = fallback;
            // A zero fallback heading uses +Z.
            fwd = fallbackDir.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : fallbackDir.normalize();
        }
        // Without bones, snout and tail sit 11 ahead and 11 behind the middle.
        return new Vec3[] {bone(e, "fx_snout", pt, mid.add(fwd.scale(11))),
            bone(e, "fx_tail", pt, mid.add(fwd.scale(-11)))};
    }

    /* ─── 11 CHARGE ───────────── */
    static final class Charge extends Effect {
        private static final int TRAIL = 10;

        private final float tell;
        /**
         * Snapped from the sky, so the path marks the heightmap top under the charge.
         */
        private final Lane shadow;
        /**
         * One snout position per tick from the tell until 2 ticks past the end of life.
         */
        private final List<Vec3> snouts = new ArrayList<>();
        private final Vec3[] rib = new Vec3[TRAIL];
        private final float[] ribW = new float[TRAIL];
        private final float[] ribU = new float[TRAIL];
        private final int[] ribC = new int[TRAIL];

        Charge(Vfx.CueS2C c) {
            super(c);
            // The tell defaults to 16 ticks.
            tell = param > 0 ? param : 16;
            shadow = new Lane(pos, pos.add(dir), 10, true);
            for (int i = 0; i < TRAIL; i++) {
                ribU[i] = i / (TRAIL - 1f);
            }
        }

        @Override protected int tail() { return 10; }

        private Vec3 fallback() {
            // With no entity, the snout moves linearly along `dir` during the charge.
            return pos.add(dir.scale(Draw.ramp(age, tell, life)));
        }

        @Override protected void update() {
            shadow.lay(level);
            if (age == (int) tell) {
                quake(pos, 24, 0.5f, 8);
            }
            if (age >= tell && age <= life + 2) {
                // Only the snout is kept; the tail point is discarded.
                snouts.add(CharybdisFx.shark(entity(), 1, fallback(), dir)[0]);
            }
        }

        @Override protected void render(Draw d) {
            if (level == null) {
                return;
            }

            shadow.lay(level);
            float time = time(d);
            float day = DisintegrationFx.daylight(level);

            Entity e = entity();
            // The render fallback uses the partial-tick time, so it moves smoothly between the
            // tick samples.
            Vec3[] st = CharybdisFx.shark(e, d.partialTick,
                pos.add(dir.scale(Draw.ramp(time, tell, life))), dir);
            Vec3 snout = st[0];
            Vec3 tailP = st[1];

            /* ── the tell: glints rippling along the body and the path marked ahead ─────── */
            float ta = Draw.ramp(time, 0, 3) * (1 - Draw.ramp(time, tell, tell + 4));
            // The tell fades in over 3 ticks and out over the 4 after the charge starts.
            if (ta > 0.01f) {
                float k = Draw.ramp(time, 0, tell);
                // A ripple runs from snout to tail every 6 ticks. It lights points within 0.2 of
                // the front.
                float front = (time / 6) % 1f;
                for (int i = 0; i < 12; i++) {
                    float u = i / 11f;
                    Vec3 p = snout.lerp(tailP, u).add(0, 0.8, 0);
                    float x = (u - front) * 5;
                    float lit = Mth.clamp(1 - x * x, 0, 1);
                    glint(d, p, 1.3f * (0.4f + lit), time * 0.1f + i, i % 2 == 0 ? WHITE : PALE,
                        ta * (0.3f + 0.7f * lit));
                    d.add(Tex.GLOW).sprite(p, 2.6f, 0, Draw.argb(0.3f * ta * lit, PALE));
                }
                d.add(Tex.GLOW).sprite(snout.lerp(tailP, 0.5), 9, 0, Draw.argb(0.18f * ta * k, SCALE));
                /* ── the charge path, growing ahead ─────── */
                float head = Draw.easeOut(Draw.ramp(time, 0, tell * 0.75f));
                // The path reaches its full length after 75% of the tell.
                Vec3 a = shadow.at(0, 0.5), b = shadow.at(head, 0.5);
                // The dark underlay is drawn only in daylight.
                if (day > 0.01f) {
                    EpicB.flatStreak(d.alpha(Tex.BEAM_CORE), shadow.at(0, 0.1),
                        shadow.at(head, 0.1), Draw.UP, 0.7f,
                        Draw.argb(0.35f * day * ta, SCALE_DEEP), Draw.argb(0.35f * day * ta, SCALE_DEEP));
                }
                EpicB.flatStreak(d.add(Tex.BEAM_CORE), shadow.at(0, 0.12),
                    shadow.at(head, 0.12), Draw.UP, 0.35f,
                    Draw.argb(0.4f * ta, PALE), Draw.argb(0.85f * ta, WHITE));
                d.add(Tex.WIND).line(a, b, 0.9f, Tex.FULL, true, Draw.argb(0.2f * ta, PALE),
                    Draw.argb(0.7f * ta, WHITE));
                // A faint line straight along `dir`, not snapped to the ground.
                d.add(Tex.WIND).line(pos, pos.add(dir.scale(head)), 0.5f, Tex.FULL, true,
                    Draw.argb(0, PALE), Draw.argb(0.3f * ta, PALE));
            }

            /* ── the charge: a ribbon behind the snout ─────── */
            float ca = Draw.ramp(time, tell, tell + 1) * (1 - Draw.ramp(time, life - 2, life + 8));
            // A ribbon needs at least two points.
            int n = Math.min(TRAIL, snouts.size());
            if (ca > 0.01f && n >= 2) {
                rib[0] = snout;
                for (int i = 1; i < n; i++) {
                    // Index 0 is the live snout, so the newest sample is skipped: rib[1] takes the
                    // second-newest entry.
                    rib[i] = snouts.get(snouts.size() - 1 - i);
                }
                for (int i = 0; i < n; i++) {
                    float q = i / (n - 1f);
                    ribW[i] = 1.3f * (1 - 0.85f * q);
                    ribC[i] = Draw.argb(0.75f * ca * (1 - q), WHITE);
                }
                d.add(Tex.BEAM_GLOW).ribbon(rib, n, ribW, ribC, ribU, false);
                // The second pass reuses the arrays at 30% width for a white core on top.
                for (int i = 0; i < n; i++) {
                    ribW[i] *= 0.3f;
                    ribC[i] = Draw.argb(0.9f * ca * (1 - i / (n - 1f)), 0xFFFFFF);
                }
                d.top(Tex.BEAM_CORE).ribbon(rib, n, ribW, ribC, ribU, false);
            }
            if (ca > 0.01f) {
                /* Scale blades shed backward off the body. */
                Vec3 fwd = snout.subtract(tailP);
                // A degenerate snout-to-tail axis falls back to +Z.
                fwd = fwd.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : fwd.normalize();
                Vec3 fw = fwd;
                // Blades shed from random points along the body and fly backward, because the shed
                // direction is biased against the heading.
                Paint.stream(time - tell, 0.4f, 10, life - tell, (i, f, ag) -> {
                    Vec3 o = snout.lerp(tailP, rand(i, 1));
                    Vec3 out = Draw.dir(seed, i).add(fw.scale(-1.2)).normalize();
                    Vec3 p = o.add(out.scale(ag * 0.5)).add(0, -0.02 * ag * ag, 0);
                    blade(d, p, p.add(out.scale(0.9)), 0.22f, ca * (1 - f),
                        twinkle(time, i, 1.4f), day);
                });
            }
        }
    }

    /* ─── 12 SUMMON ───────────── */
    /* A Megalodon assembles out of swirling smoke and glints around its body axis. */
    static final class Summon extends Effect {
        Summon(Vfx.CueS2C c) {
            super(c);
        }

        @Override protected int tail() { return 10; }

        @Override protected void update() {
            // A burst and a small quake mark the moment the shark is complete.
            if (age == 20) {
                Screen.burst(GLINT_V).at(pos, 60).strength(0.25f).time(0, 1, 4).play();
                quake(pos, 30, 0.5f, 8);
            }
        }

        @Override protected void render(Draw d) {
            if (level == null) {
                return;
            }

            float time = time(d);
            float day = DisintegrationFx.daylight(level);
            Entity e = entity();
            // The fallback sits 2 above the entity, or at the cue position, heading +Z.
            Vec3[] st = CharybdisFx.shark(e, d.partialTick,
                e == null ? pos : e.getPosition(d.partialTick).add(0, 2, 0),
                new Vec3(0, 0, 1));
            Vec3 snout = st[0];
            Vec3 tailP = st[1];
            // The axis runs tail to snout. A near-zero axis falls back to +Z.
            Vec3 axis = snout.subtract(tailP);
            if (axis.lengthSqr() < 1e-4) {
                axis = new Vec3(0, 0, 1);
            }
            Vec3 ax = axis.normalize();
            // The first two vectors from `EpicB.basis` span the circles drawn around the axis.
            Vec3[] b = EpicB.basis(ax);

            // Fades in over 3 ticks and out from tick 24 until 6 ticks past the end of life.
            float a = Draw.ramp(time, 0, 3) * (1 - Draw.ramp(time, 24, life + 6));
            if (a <= 0.004f) {
                return;
            }

            /* ── particles spiral in from a wide ring onto the body's outline ─────────── */
            for (int i = 0; i < 70; i++) {
                // Seventy particles, each at a seeded position along the body.
                float u = rand(i, 1);
                /* Body profile along the axis. */
                float prof = 3.2f * Mth.sin(Mth.PI * u) + 0.3f;
                // Each particle starts at a seeded tick between 0 and 6 and closes in by tick 16
                // to 20.
                float f = Draw.easeIn(Draw.ramp(time, rand(i, 2) * 6, 16 + rand(i, 3) * 4));
                // The radius shrinks from 10–18 to 60% of the body profile, which is 0.3 at the
                // ends and 3.5 mid-body.
                float rr = Mth.lerp(f, 10 + 8 * rand(i, 4), prof * 0.6f);

                // The particle adds three radians of twist as it converges, so it spirals in.
                float ang = rand(i, 5) * Mth.TWO_PI + time * 0.25f + f * 3;
                Vec3 p = tailP.lerp(snout, u).add(b[0].scale(Mth.cos(ang) * rr))
                    .add(b[1].scale(Mth.sin(ang) * rr));
                // Fades in over 2 ticks from its own start and out over ticks 20–26.
                float ma = a * Draw.ramp(time, rand(i, 2) * 6, rand(i, 2) * 6 + 2)
                    * (1 - Draw.ramp(time, 20, 26));

                // Every third particle is dark smoke; the rest are glints in two alternating
                // colours.
                if (i % 3 == 0) {
                    Paint.sprite(d, Tex.SMOKE, false, p, 2.4f, ang, 6 + i % 6, STORM_DARK, 0.6f * ma);
                } else {
                    glint(d, p, 0.6f, time * 0.1f + i, i % 2 == 0 ? GLINT_V : VIOLET, ma);
                }
            }

            /* ── a beam along the body axis while it forms ── */
            float sp = Draw.ramp(time, 6, 18) * (1 - Draw.ramp(time, 20, 30));
            // The axis beam builds over ticks 6–18 and fades over 20–30.
            if (sp > 0.01f) {
                d.alpha(Tex.BEAM_CORE).line(tailP, snout, 2.6f, Tex.FULL, false,
                    Draw.argb(0.6f * sp, STORM_DARK), Draw.argb(0.6f * sp, STORM_DARK));
                d.add(Tex.BEAM_GLOW).line(tailP, snout, 4.2f, Tex.FULL, false,
                    Draw.argb(0.45f * sp, VIOLET), Draw.argb(0.45f * sp, VIOLET));
                // The thin core line is drawn only in daylight.
                if (day > 0.01f) {
                    d.add(Tex.BEAM_CORE).line(tailP, snout, 0.6f, Tex.FULL, false,
                        Draw.argb(0.5f * sp, GLINT_V), Draw.argb(0.5f * sp, GLINT_V));
                }
            }

            /* ── the flash when it is complete ─────────────────────────────── */
            Vec3 mid = tailP.lerp(snout, 0.5);
            // The peak is given time − 20 and is centred on the body's midpoint.
            EpicB.peak(d, mid, time - 20, 7, GLINT_V, 1f);
            // Embers start once the shark is complete.
            if (time > 20) {
                EpicB.embers(d, seed, mid.add(0, -2, 0), time, 20, 28, 6, 5, 0.25f, GLINT_V, a);
            }
        }
    }
}
