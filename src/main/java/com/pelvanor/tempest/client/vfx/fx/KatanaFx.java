package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.KatanaMove;
import com.pelvanor.tempest.client.ClientKatana;
import com.pelvanor.tempest.client.vfx.Afterimages;
import com.pelvanor.tempest.client.vfx.Debris;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Ground;
import com.pelvanor.tempest.client.vfx.HitStop;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.client.vfx.Volume;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Client renderers for the katana moves: {@link Cut}, {@link Dash} and {@link Spin}. */
final class KatanaFx {

    /** White blade edge. */
    static final int EDGE = 0xFFFFFF;
    /** Silver accent used for glows, sparks and seams. */
    static final int SILVER = 0xA9D0FF;
    /** Dark steel blue under-layer. */
    static final int KEY = 0x2A5AA8;
    /** Pale wind tint for gust decals and wind twists. */
    static final int WIND = 0xDCEBFF;
    /** Dark inside of the cut. */
    static final int WOUND = 0x0A1020;

    /** Rim hues, one per cut in sequence; the finisher uses all of them along its length. */
    static final int[] RAINBOW = { 0xFF6A6A, 0xFFB35A, 0xFFF06A,
            0x7DFF8A, 0x6AD8FF, 0x7A8AFF, 0xC27AFF };

    private KatanaFx() {}

    /** World-space direction -> angle in the screen basis (same projection the ribbons use). */
    static float screenAngle(Draw d, Vec3 v) {
        // Only the view's right and up axes are used, so the depth part is dropped. A direction
        // pointing straight at the camera gives atan2(0, 0), which is 0.
        double x = v.x * d.right.x + v.y * d.right.y + v.z * d.right.z;
        double y = v.x * d.up.x + v.y * d.up.y + v.z * d.up.z;
        return (float) Math.atan2(y, x);
    }

    /**
     * True only when a camera entity exists and has this id, so spectating an entity counts as
     * viewing from it.
     */
    private static boolean viewerIs(int entityId) {
        Entity cam = Minecraft.getInstance().getCameraEntity();
        return cam != null && cam.getId() == entityId;
    }

    // ─── Cut ───

    static final class Cut extends Effect {

        private static final int POINTS = 9;
        private static final int SPARKS = 10;
        /** Counts cuts to cycle the rim hue. */
        private static int combo;
        /**
         * Static like combo and lastShared, so the debounce covers every Cut on the client, not
         * just one instance.
         */
        private static long lastSeam;
        /** Debounces the dash screen effects so rapid hits share one. */
        private static long lastShared;

        private final int delay;
        private final int rim;
        /** Hit-stop length: heavy moves freeze one tick longer. */
        private final int stop;

        private final boolean finisher;
        private final boolean iai;
        private final boolean dash;

        private boolean seamPending;
        private float seamAt;
        private Vec3 at = pos;
        private @Nullable Vec3 offset;
        private @Nullable Vec3 seam;
        private @Nullable Vec3 seamDir;
        private Ground.@Nullable Patch ground;
        private @Nullable Debris chips;

        Cut(Vfx.CueS2C c) {
            super(c);
            // Rounded and floored at zero, e.g. param 2.6 gives 3 ticks and -1 gives 0.
            this.delay = Math.max(0, Math.round(param));
            // without an active move, a delayed cue is treated as iai
            ClientKatana.ActiveMove authority = ClientKatana.active(targetId);
            // An active move from ClientKatana takes priority over the delay. With no move and a
            // zero delay, move stays null, so the cut is an ordinary one that gets the plain burst
            // and FOV kick.
            KatanaMove move = authority == null ? (delay > 0 ? KatanaMove.IAI : null) : authority.move();
            this.finisher = move == KatanaMove.KARATAKE;
            this.iai = move == KatanaMove.IAI;
            this.dash = move == KatanaMove.DASH;
            // The finisher and iai freeze both entities for 3 ticks; every other cut freezes them
            // for 2.
            this.stop = finisher || iai ? 3 : 2;

            // Incremented on every cut. floorMod keeps the index in 0..6 even after the counter
            // wraps negative.
            this.rim = RAINBOW[Math.floorMod(combo++, RAINBOW.length)];
            // Covers the wind-up plus 8 ticks, e.g. delay 5 gives 13.
            HitStop.quiet(entityId, delay + 8);

            // An undelayed cut strikes here. A delayed one strikes in update once age reaches
            // delay.
            if (delay == 0) {
                impact();
            }
        }

        /** The wind-up delay, plus a long hang for the finisher's seam. */
        @Override
        protected int tail() {
            // E.g. delay 4 gives 5 for an ordinary cut and 54 for the finisher.
            return delay + (finisher ? 50 : 1);
        }

        @Override
        protected void update() {
            // Fires once, on the exact tick. With delay 0 the strike already ran in the
            // constructor.
            if (delay > 0 && age == delay) {
                impact();
            }
            // seamPending is cleared only once level is set, so the seam is retried on later
            // updates until then.
            if (!seamPending || level == null) {
                return;
            }
            seamPending = false;
            // Stored relative to the strike, so seam() receives the time since the seam opened as
            // dt - seamAt.
            seamAt = age - delay;
            openSeam();
        }

        /** Strike frame: flash, freeze, shake and the per-move screen effects. */
        private void impact() {
            HitStop.white(entityId, 2);
            HitStop.freeze(entityId, stop);
            HitStop.freeze(targetId, stop);

            // A near-zero direction falls back to +X so normalize never works on a zero vector.
            Vec3 d = dir.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : dir.normalize();
            Shake.kick(pos, d, finisher ? 2.0F : iai ? 1.8F : 1.5F, 6);

            if (finisher) {
                // burst, flash, speed lines and FOV kick, then the ground seam on the next update
                Screen.burst(0xFFF4E0).at(pos, 24).strength(0.7F).time(0, 1, 0).play();
                Screen.flash(0xE8F2FF).at(pos, 24).strength(0.6F).time(0, 1, 3).play();
                Screen.lines(0).at(pos, 24).strength(0.75F).time(0, 3, 2).play();
                Screen.fov(-5).at(pos, 24).time(0, 0, 7).play();
                Shake.add(pos, 1.3F, 10);
                seamPending = true;
            }
            // dash: hits landing close together share one screen effect
            if (dash) {
                // 40_000_000 ns is 40 ms. A dash hit inside that window still flashes, freezes and
                // shakes, but adds no burst or FOV kick.
                long now = System.nanoTime();
                if (now - lastShared > 40_000_000L) {
                    lastShared = now;
                    Screen.burst(SILVER).at(pos, 24).strength(0.48F).time(0, 1, 0).play();
                    Screen.fov(-3).at(pos, 24).time(0, 0, 5).play();
                }
            }
            // iai: white burst, vignette, speed lines and FOV kick
            if (iai) {
                Screen.burst(0xFFFFFF).at(pos, 24).strength(0.62F).time(0, 1, 0).play();
                Screen.vignette(0).at(pos, 24).strength(0.45F).time(0, 4, 4).play();
                Screen.lines(0).at(pos, 24).strength(0.75F).time(0, 2, 4).play();
                Screen.fov(-5).at(pos, 24).time(0, 0, 6).play();
                Shake.add(pos, 1.2F, 8);
            }
            if (!finisher && !iai && !dash) {
                Screen.burst(0xF4F8FF).at(pos, 18).strength(0.36F).time(0, 1, 0).play();
                Screen.fov(-2).at(pos, 18).time(0, 0, 4).play();
            }

            // spark motes and crackle at the entity's feet
            Entity wielder = entity();
            // Without the entity, its feet are taken as 0.9 below the cue position.
            Vec3 under = wielder != null ? wielder.position() : pos.add(0, -0.9, 0);
            EpicA.linger(under, finisher || iai ? 0.9F : 0.6F, finisher || iai ? 4.0F : 3.0F, seed)
                    .motes(Tex.SPARK, true, SILVER, finisher || iai ? 7 : 4, 0.07F, 0.035F, 0.8F)
                    .crackle().play();
        }

        /** The finisher's ground seam in front of the target, at most once per 300 ms. */
        private void openSeam() {
            long now = System.nanoTime();
            // 300_000_000 ns is 300 ms. The stamp is taken before the target check, so a seam
            // skipped for a missing target still blocks the next 300 ms.
            if (now - lastSeam < 300_000_000L) {
                return; // two finishers a beat apart: one seam
            }
            lastSeam = now;

            Entity wielder = target();
            if (wielder == null || level == null) {
                return;
            }
            // When looking nearly straight up or down there is too little horizontal direction, so
            // no seam opens.
            Vec3 look = wielder.getViewVector(1.0F);
            Vec3 flat = new Vec3(look.x, 0, look.z);
            if (flat.lengthSqr() < 1.0E-4) {
                return;
            }
            seamDir = flat.normalize();
            // 2.6 blocks ahead along the look direction
            seam = wielder.position().add(seamDir.scale(2.6));
            ground = Ground.sample(level, seam, 3.5F, 8);

            chips = new Debris(level, seam, seed, 16, 0.12F, 0.38F, 0.16F);
            EpicA.linger(seam, 1.6F, 6.0F, seed + 9)
                    .cracks(Tex.CRACK_GLOW, SILVER, 0.7F)
                    .decal(Tex.CRACK, 0x101820, 0.6F, 12)
                    .aftershock(SILVER, 0.6F)
                    .motes(Tex.SPARK, true, SILVER, 6, 0.07F, 0.04F, 0.7F)
                    .crackle().play();
        }

        @Override
        protected void render(Draw d) {
            // the cut follows the hit entity from where it first landed
            Vec3 proposed = landing().clear(pos, 0.5F);
            float dt = time(d) - delay;
            if (dt < 0) {
                return; // still winding up
            }

            Entity e = entity();
            if (e != null) {
                if (offset == null) {
                    offset = proposed.subtract(e.position());
                }
                // Interpolating with partialTick keeps the cut moving smoothly between ticks.
                at = e.getPosition(d.partialTick).add(offset);
            }
            if (seam != null) {
                seam(d, dt - seamAt);
            }

            Vec3 n = dir.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : dir.normalize();
            // E.g. size 2 gives a cut 2.7 long.
            float len = size * 1.35F;
            // the slit grows, hangs at full extent, then seals
            float rise = Draw.easeOut(Draw.ramp(dt, 0f, 1.2f));
            float spread = Draw.easeOut(Draw.ramp(dt, 0f, 1.6f));
            float seal = Draw.ramp(dt, 1.6f, life);
            // E.g. seal 0.5 leaves a at 0.75 and seal 0.9 leaves 0.19.
            float a = 1f - seal * seal; // the last moments thin out instead of popping off
            if (a <= 0.004f) {
                return;
            }

            // E.g. len 2.7, fully spread, unsealed, ordinary cut: 2.7 / 6 * 1.05 ≈ 0.47.
            float w = len / 6f * (0.35f + 0.65f * spread) * (1f - seal * 0.8f) * (finisher || iai ? 1.3f : 1.05f);
            Entity wielder = target();
            Vec3 toEye = wielder != null
                    ? at.subtract(wielder.getEyePosition(d.partialTick))
                    : at.subtract(d.cam);
            // slight bow away from the viewer
            Vec3 side = n.cross(toEye);
            // When the cut runs along the line of sight the cross product vanishes and the cut
            // stays straight. Otherwise the bow is 0.08 * len at the middle, because 4 * fr * (1 -
            // fr) is 1 there and 0 at both ends.
            side = side.lengthSqr() < 1.0E-8 ? Vec3.ZERO : side.normalize().scale(0.08 * len);

            Vec3 head = at.subtract(n.scale(len * 0.5)); // start of the cut
            Vec3[] pts = new Vec3[POINTS];
            float[] trail = new float[POINTS];
            float[] wBody = new float[POINTS];
            float[] wCore = new float[POINTS];
            float[] wEdge = new float[POINTS];
            float[] wWet = new float[POINTS];
            int[] cBody = new int[POINTS];
            int[] cCore = new int[POINTS];
            int[] cEdge = new int[POINTS];
            int[] cWet = new int[POINTS];
            // the dark wound opens quickly and closes again after a few ticks
            float gape = Draw.ramp(dt, 0f, 0.6f) * (1f - Draw.ramp(dt, 3.0f, 4.5f));

            for (int i = 0; i < POINTS; i++) {
                // fr runs from 0 to rise, so at rise 0.5 the points cover only the first half of
                // the cut.
                float fr = rise * i / (POINTS - 1);
                Vec3 c = head.add(n.scale(len * fr)).add(side.scale(4f * fr * (1f - fr)));
                pts[i] = c;
                trail[i] = fr;
                // the wound tapers toward both ends
                float thin = 0.35f + 0.65f * net.minecraft.util.Mth.sin(Mth.PI * Math.min(1f, i / (float) (POINTS - 1)));
                wBody[i] = w * 1.2f;
                wCore[i] = w * 1.0f;
                wEdge[i] = w * 1.45f;
                wWet[i] = w * 0.5f * thin; // dark slit inside the cut
                cBody[i] = Draw.argb(a * 0.45f, KEY);
                cCore[i] = Draw.argb(a, EDGE);
                // With 9 points, i * 7 / 9 gives hues 0,0,1,2,3,3,4,5,6, so the finisher shows all
                // seven along its length.
                cEdge[i] = Draw.argb(a * 0.3f, finisher ? RAINBOW[Math.min(6, i * 7 / POINTS)] : rim);
                cWet[i] = Draw.argb(0.6f * gape, WOUND);
            }
            // This is the grown end. The sparks below start from the full-length end instead.
            Vec3 tip = pts[POINTS - 1];

            if (rise > 0.02f) {
                // Draw order matters: the alpha shadow first, additive layers over it, and the
                // dark pass last so it darkens all of them.
                d.alpha(Tex.CUT_MARK).ribbon(pts, POINTS, wBody, cBody, trail, true); // the scar, shadowed
                d.add(Tex.CUT_MARK).ribbon(pts, POINTS, wEdge, cEdge, trail, true); // combo rim
                d.add(Tex.CUT_MARK).ribbon(pts, POINTS, wCore, cCore, trail, true);
                // dark wound, multiplied over the cut
                if (gape > 0.01f) {
                    d.dark(Tex.CUT_MARK).ribbon(pts, POINTS, wWet, cWet, trail, true);
                }
            }

            float screen = KatanaFx.screenAngle(d, n);
            // leading glint at the tip
            float lead = 1f - Draw.ramp(dt, 0.8f, 1.6f);
            if (lead > 0f) {
                d.add(Tex.GLOW_CORE).sprite(tip, 0.24f, 0, Draw.argb(lead, EDGE));
                d.add(Tex.SPARKLE).sprite(tip, 0.60f, screen, Draw.argb(lead, SILVER));
            }

            // bloom and flare around the cut
            float flash = Draw.window(dt, 0.30f, 0.8f, 0.8f, 3.2f);
            if (flash > 0f) {
                EpicA.bloom(d, at, (0.22f + 0.08f * len) * (finisher || iai ? 1.4f : 1.0f), SILVER, 0.9f * flash);
                Paint.flare(d, at, (finisher || iai ? 0.6f : 0.45f) * len, screen, SILVER, flash);
            }

            // sparks thrown off the far end of the cut
            Vec3 edge = at.add(n.scale(len * 0.5));
            // Sparks start 0.8 ticks in: 10 of them, or 16 for the finisher and iai.
            Paint.burst(dt - 0.8f, SPARKS + (finisher || iai ? 6 : 0), 8f, 0.6f, seed, (i, ef, age) -> {
                Vec3 v = n.scale(0.9 + 0.8 * rand(i, 1)).add(Draw.dir(seed, i).scale(0.5));
                Vec3 p = edge.add(v.scale(ef * (0.7 + 0.9 * rand(i, 2))));
                Paint.along(d, Tex.STREAK, true, p, v, 0.16f * (1f - 0.5f * ef), 0.032f,
                        i % 3 == 0 ? EDGE : SILVER, 1f - ef);
            });
        }

        /** Draws the finisher's glowing ground seam and its debris. */
        private void seam(Draw d, float dt) {
            // Fully visible from 1 to 8 ticks after the seam opens, gone by 18.
            float a = Draw.ramp(dt, 0f, 1f) * (1f - Draw.ramp(dt, 8f, 18f)); // fades in, then out
            if (ground != null && a > 0.004f) {
                // seamDir is set in openSeam before ground, so it is never null here.
                float yaw = (float) Math.atan2(seamDir.z, seamDir.x);
                // Starts at 1.6 and settles to 1 by 4 ticks. The min below caps the boosted alpha
                // at 1.
                float riving = 1f + 0.6f * (1f - Draw.ramp(dt, 0f, 4f));
                ground.decal(d.alpha(Tex.CRACK), seam, 2.3f, yaw, Tex.FULL, Draw.argb(0.7f * a, 0x101820));
                ground.decal(d.add(Tex.CRACK_GLOW), seam, 2.3f, yaw, Tex.FULL, Draw.argb(Math.min(1f, a * riving), SILVER));
                ground.decal(d.add(Tex.CRACK_GLOW), seam, 1.6f, yaw, Tex.FULL, Draw.argb(Math.min(1f, a * riving) * (1f - Draw.ramp(dt, 0f, 5f)), EDGE));
                // soft glow laid on the ground over the seam
                d.add(Tex.GLOW).ground(seam.add(0, 0.08, 0), 2.2f, 0, Draw.argb(0.35f * a, SILVER));
            }
            if (chips != null) {
                chips.draw(d, dt, 1f);
            }
        }
    }

    // ─── Dash ───

    static final class Dash extends Effect {

        /**
         * The trail is fully opaque until tick LUNGE and gone by LUNGE + FADE, i.e. tick 12.
         */
        private static final int LUNGE = 6;
        private static final int FADE = 6;

        private final List<Vec3> path = new ArrayList<>();
        private final Afterimages ghosts = new Afterimages(8);
        private Vec3 fwd = new Vec3(0, 0, 1);

        Dash(Vfx.CueS2C c) {
            super(c);
            // smoke and sparks at the start
            EpicA.linger(pos, 1.2F, 3.5F, seed).smoke(0xB8B4A8, 4, 0.28F)
                    .motes(Tex.SPARK, true, SILVER, 5, 0.06F, 0.03F, 0.6F).crackle().play();

            // FOV, vignette and radial blur for the dashing player
            if (KatanaFx.viewerIs(entityId)) {
                Screen.fov(8).time(1, 4, FADE).play();
                Screen.vignette(0).strength(0.3F).time(1, 4, FADE).play();
                Screen.radial(0.2F).time(0, LUNGE - 3, 4).play();
            }
        }

        @Override
        protected void update() {
            Entity e = entity();
            // Recording stops after age LUNGE + 1, so the path stays short.
            if (e == null || age > LUNGE + 1) {
                return;
            }
            ghosts.record(e);
            Vec3 b = blade(e, 1f);
            if (!path.isEmpty()) {
                Vec3 step = b.subtract(path.get(path.size() - 1));
                // Only horizontal steps longer than 0.01 blocks change the heading. Standing still
                // keeps the last heading, which starts as +Z.
                if (step.x * step.x + step.z * step.z > 1.0E-4) {
                    fwd = new Vec3(step.x, 0, step.z).normalize();
                }
            }
            path.add(b);
        }

        /** Blade position beside the main hand, a little above mid-body. */
        private Vec3 blade(Entity e, float pt) {
            Vec3 look = e.getViewVector(pt);
            Vec3 flat = new Vec3(look.x, 0, look.z);
            // Looking straight up or down falls back to the last recorded heading.
            flat = flat.lengthSqr() < 1.0E-6 ? fwd : flat.normalize();
            Vec3 side = flat.cross(Draw.UP);
            // A left-handed living entity puts the blade on the other side. Non-living entities
            // count as right-handed.
            int hand = e instanceof LivingEntity l && l.getMainArm() == HumanoidArm.LEFT ? -1 : 1;
            return e.getPosition(pt).add(0, e.getBbHeight() * 0.55, 0).add(side.scale(0.35 * hand));
        }

        @Override
        protected void render(Draw d) {
            float t = time(d);
            float a = 1f - Draw.ramp(t, LUNGE, LUNGE + FADE);
            if (a <= 0.004f) {
                return;
            }
            Entity e = entity();
            // seen from inside: no ghosts, and points too close to the camera are dropped
            boolean firstPerson = viewedFromInside(d, e);
            if (e != null && !firstPerson) {
                ghosts.draw(d, e, 3, 1, SILVER, 0.45f * a);
            }

            // A copy, so the live blade point and the camera filter never change the recorded
            // path.
            List<Vec3> pts = new ArrayList<>(path);
            if (e != null && age <= LUNGE + 1) {
                pts.add(blade(e, d.partialTick));
            }
            if (firstPerson) {
                // Points within 2 blocks of the camera would fill the first-person view.
                pts.removeIf(v -> v.distanceTo(d.cam) < 2.0);
            }
            int m = pts.size();
            // A ribbon needs two points, and i / (m - 1) would divide by zero with one.
            if (m >= 2) {
                Vec3[] p = new Vec3[m];
                float[] w = new float[m];
                float[] wCore = new float[m];
                float[] trail = new float[m];
                int[] cEdge = new int[m];
                int[] cGlow = new int[m];
                int[] cCore = new int[m];

                for (int i = 0; i < m; i++) {
                    p[i] = pts.get(m - 1 - i); // newest first
                    float f = (float) i / (m - 1); // 0 = newest, 1 = oldest
                    // Narrows from 0.58 at the newest point to about 0.087 at the oldest.
                    w[i] = 0.58f * (1f - 0.85f * f);
                    wCore[i] = 0.07f * (1f - f);
                    trail[i] = f;
                    cEdge[i] = Draw.argb(0.7f * a * (1f - 0.5f * f), KEY);
                    cGlow[i] = Draw.argb(a * (1f - 0.6f * f), EDGE);
                    cCore[i] = Draw.argb(0.9f * a * (1f - 0.3f * f), EDGE);
                }
                d.alpha(Tex.KATANA_TRAIL_BODY).ribbon(p, m, w, cEdge, trail, true);
                d.add(Tex.KATANA_TRAIL).ribbon(p, m, w, cGlow, trail, true);
                d.add(Tex.BEAM_CORE).ribbon(p, m, wCore, cCore, trail, false);

                // thin line along the path: a dark key under a white core
                float[] wLine = new float[m];
                float[] wKey = new float[m];
                int[] cLineCore = new int[m];
                int[] cLineKey = new int[m];
                for (int i = 0; i < m; i++) {
                    float f = (float) i / (m - 1);
                    wLine[i] = 0.16f * (1f - f);
                    wKey[i] = 0.045f * (1f - f);
                    cLineCore[i] = Draw.argb(0.6f * a, KEY);
                    cLineKey[i] = Draw.argb(a, EDGE);
                }
                d.alpha(Tex.BEAM_CORE).ribbon(p, m, wLine, cLineCore, trail, false);
                d.add(Tex.BEAM_CORE).ribbon(p, m, wKey, cLineKey, trail, false);

                // wind twist along the path, from the oldest to the newest point
                Vec3 head = p[m - 1];
                Vec3 tail = p[0];
                double traveled = head.distanceTo(tail);
                if (traveled > 1.0) {
                    Volume.twist(d, d.add(Tex.WIND), head, tail, 1.0F, 2, (float) traveled / 3.0F, t * 0.25F, 28, 0.09F, WIND, 0.65F * a, t * 0.30F);
                }

                // glow at the newest point
                if (!firstPerson) {
                    EpicA.bloom(d, p[0], 0.3f, SILVER, 0.7f * a);
                }
            }
            // fading blade arcs at the start and middle of the path
            if (path.size() >= 2) {
                afterimage(d, path.get(0), 0.5f * a);
                afterimage(d, path.get(path.size() / 2), 0.3f * a);
            }
        }

        /** A fading blade arc at a past blade position, in the dash's horizontal plane. */
        private void afterimage(Draw d, Vec3 at, float a) {
            if (a <= 0.004f) {
                return;
            }
            Vec3 side = fwd.cross(Draw.UP);
            Vec3 up = Draw.UP.cross(fwd);
            int hand = entity() instanceof LivingEntity l && l.getMainArm() == HumanoidArm.LEFT ? -1 : 1;
            Vec3 c = at.subtract(side.scale(0.35 * hand));
            float r0 = -1.2f, r1 = 1.2f;
            int edge = Draw.argb(0.7f * a, KEY);
            int core = Draw.argb(a, EDGE);
            d.alpha(Tex.KATANA_TRAIL_BODY).arc(c, fwd, up, 1.45F, 0.55F, 0, r0, r1, 24, 1.0F, 0, Draw.scaleAlpha(edge, 0.4F), edge);
            d.add(Tex.KATANA_TRAIL).arc(c, fwd, up, 1.45F, 0.55F, 0, r0, r1, 24, 1.0F, 0, Draw.scaleAlpha(core, 0.3F), core);
        }
    }

    // ─── Spin ───

    static final class Spin extends Effect {

        private Ground.@Nullable Patch ground;
        private @Nullable Debris chips;
        private Vec3 at = pos;

        Spin(Vfx.CueS2C c) {
            super(c);
            if (KatanaFx.viewerIs(entityId)) {
                Screen.fov(4).time(2, 3, 6).play();
            }
            Shake.add(pos, 0.6f, 8);
        }

        @Override
        protected int tail() {
            return 40;
        }

        @Override
        protected void render(Draw d) {
            float t = time(d);
            // Runs once, on the first render, so the ground and debris sit where the entity is at
            // that moment.
            if (ground == null) {
                // sample the ground once, under the entity if it is still around
                Entity e = entity();
                if (e != null) {
                    at = e.position();
                }
                ground = Ground.sample(level, at, 5.5F, 10);
                chips = new Debris(level, at, seed, 14, 0.24f, 0.34f, 0.2f, 1.3f);

                EpicA.linger(at, 2.6f, 4.0f, seed).smoke(0xB8B4A8, 6, 0.3f)
                        .aftershock(WIND, 0.45f).play();
            }

            // The ring radius grows from 1 to 4.4 between ticks 2 and 10.
            float bloom = Draw.easeOut(Draw.ramp(t, 2f, 10f));
            // Fades in from tick 2 to 3 and out from tick 7 to 12.
            float a = Draw.ramp(t, 2f, 3f) * (1f - Draw.ramp(t, 7f, 12f));
            if (a > 0.004f) {
                // expanding ground rings and a turning gust decal
                float rs = 1f + 3.4f * bloom;
                ground.ring(d.alpha(Tex.RING_SOFT), at, rs - 0.9f, rs, 48, 0, 1, Draw.argb(0f, KEY), Draw.argb(0.45f * a, KEY));
                ground.ring(d.add(Tex.RING_SOFT), at, rs - 0.8f, rs, 48, 0, 1, Draw.argb(0f, WIND), Draw.argb(0.8f * a, WIND));
                ground.ring(d.add(Tex.RING_SHARP), at, rs - 0.15f, rs, 48, 0, 1, Draw.argb(0f, EDGE), Draw.argb(0.7f * a, EDGE));
                ground.decal(d.alpha(Tex.GUST), at, rs, t * 0.25f, Tex.FULL, Draw.argb(0.4f * a, KEY));
                ground.decal(d.add(Tex.GUST), at, rs, t * 0.25f, Tex.FULL, Draw.argb(0.45f * a, WIND));
            }
            if (chips != null) {
                // The debris clock starts at tick 7, so it receives negative times before that.
                chips.draw(d, t - 7f, 1f);
            }
        }
    }

}
