/*
 * Client-side katana visuals, each built from a server cue on the Effect base: Cut draws one slash
 * and its landing feedback, Dash draws the lunge trail, and Spin draws an expanding wind ring on
 * the ground. Each effect uses update() once per tick to record samples or fire one-off events,
 * and render(Draw) once per frame to draw from time(d) through ramps and fades. Cut instances
 * share static state: a counter that cycles rim colours, plus two throttles that stop simultaneous
 * cuts from stacking the dash flash or the ground seam.
 */
package com.pelvanor.disintegration.client.vfx.fx;

import com.pelvanor.disintegration.KatanaMove;
import com.pelvanor.disintegration.client.ClientKatana;
import com.pelvanor.disintegration.client.vfx.Afterimages;
import com.pelvanor.disintegration.client.vfx.Debris;
import com.pelvanor.disintegration.client.vfx.Draw;
import com.pelvanor.disintegration.client.vfx.Effect;
import com.pelvanor.disintegration.client.vfx.Ground;
import com.pelvanor.disintegration.client.vfx.HitStop;
import com.pelvanor.disintegration.client.vfx.Screen;
import com.pelvanor.disintegration.client.vfx.Shake;
import com.pelvanor.disintegration.client.vfx.Tex;
import com.pelvanor.disintegration.client.vfx.Volume;
import com.pelvanor.disintegration.vfx.Vfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

final class KatanaFx {

    /**
     * RGB colours with no alpha; drawing code pairs them with an alpha through Draw.argb.
     */
    static final int EDGE = 0xFFFFFF;
    static final int SILVER = 0xA9D0FF;
    static final int KEY = 0x2A5AA8;
    static final int WIND = 0xDCEBFF;
    /** Dark colour of the gash drawn inside a cut. */
    static final int WOUND = 0x0A1020;

    /** Rim colours cycled per cut; the finisher runs the whole set along its length. */
    static final int[] RAINBOW = {0xFF6A6A, 0xFFB35A, 0xFFF06A, 0x7DFF8A, 0x6AD8FF, 0x7A8AFF, 0xC27AFF};

    private KatanaFx() {}

    /** Angle of a world direction projected onto the camera plane. */
    static float screenAngle(Draw d, Vec3 n) {
        // Dot products with the camera's right and up axes give the direction's screen
        // coordinates, and atan2 turns them into radians. A direction along d.up gives pi/2; one
        // along d.right gives 0.
        double x = n.x * d.right.x + n.y * d.right.y + n.z * d.right.z;
        double y = n.x * d.up.x + n.y * d.up.y + n.z * d.up.z;
        return (float) Math.atan2(y, x);
    }

    /** True when the camera entity is the given entity. */
    private static boolean viewerIs(int entityId) {
        // getCameraEntity can be null, so the result is false when there is no camera entity.
        // Callers use this to play screen effects only for the wielder's own view.
        Entity viewer = Minecraft.getInstance().getCameraEntity();
        return viewer != null && viewer.getId() == entityId;
    }

    /**
     * One slash that may land after a delay and then fades out; a finisher also opens a crack in
     * the ground ahead of the wielder.
     */
    static final class Cut extends Effect {

        /** Samples along the slash ribbon. */
        private static final int POINTS = 9;
        /**
         * Used both for the spark streaks in render and for the chip count of the seam debris.
         */
        private static final int SPARKS = 10;

        /** Ticks until the blade lands. */
        private final int delay;
        /**
         * Fixed at construction from the shared combo counter.
         */
        private final int rim;
        /** Hit-stop ticks; longer for the finisher and iai. */
        private final int stop;
        private final boolean finisher;
        private final boolean iai;
        private final boolean dash;
        /** Set by a finisher's impact; the ground seam opens on the next update. */
        private boolean seamPending;
        /**
         * Time since landing at which the seam opened, so the seam animation starts from zero.
         */
        private float seamAt;

        /**
         * Field initializers run after super(c), so pos is already set by the cue here.
         */
        private Vec3 at = pos;
        /**
         * Captured on the first render so the cut then follows the struck entity as it moves.
         */
        private @Nullable Vec3 offset;

        private @Nullable Vec3 seam;
        private @Nullable Vec3 seamDir;
        private Ground.@Nullable Patch ground;
        private @Nullable Debris chips;

        Cut(Vfx.CueS2C c) {
            super(c);
            // The cue's param carries the delay in ticks, rounded and clamped so negatives mean
            // now; 2.6 gives 3.
            this.delay = Math.max(0, Math.round(param));
            var active = ClientKatana.active(targetId);
            // With no active katana state for targetId, a delayed cue is treated as iai and an
            // immediate one as a plain cut.
            var move = active == null ? (delay > 0 ? KatanaMove.IAI : null) : active.move();
            this.finisher = move == KatanaMove.KARATAKE;
            this.iai = move == KatanaMove.IAI;
            this.dash = move == KatanaMove.DASH;
            this.stop = finisher || iai ? 4 : 2;
            // floorMod keeps the index in 0..6 even if the static counter wraps negative after
            // overflow.
            this.rim = RAINBOW[Math.floorMod(combo++, RAINBOW.length)];

            HitStop.quiet(entityId, delay + 8);

            // Immediate cuts land during construction; delayed ones land in update when age
            // reaches delay.
            if (delay == 0) {
                impact();
            }
        }

        @Override
        protected int tail() {
            /* Plain cuts end right after landing; the finisher lingers for its ground seam. */
            return delay + (finisher ? 50 : 1);
        }

        @Override
        protected void update() {
            // Exact equality makes impact fire once, relying on update seeing every age value.
            if (delay > 0 && age == delay) {
                impact();
            }
            // The seam is deferred because impact can run in the constructor; it opens on the
            // first update that has a level.
            if (seamPending && level != null) {
                seamPending = false;
                /* Seam time is measured from the landing. */
                seamAt = age - delay;
                openSeam();
            }
        }

        /** Hit-stop, camera kick and screen effects when the blade lands. */
        private void impact() {
            HitStop.white(entityId, 2);
            HitStop.freeze(entityId, stop);
            HitStop.freeze(targetId, stop);

            // A zero cue direction falls back to +X so the kick still has a direction.
            Vec3 n = dir.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : dir.normalize();
            // Kick strength: finisher 1.4, iai 1.1, otherwise 0.5.
            Shake.kick(pos, n, finisher ? 1.4F : iai ? 1.1F : 0.5F, 6);

            if (finisher) {
                Screen.burst(0xFFF4E0).at(pos, 20).strength(0.6F).time(0, 1, 0).play();
                Screen.lines(0).at(pos, 20).strength(0.7F).time(0, 3, 1).play();
                Screen.fov(-4).at(pos, 20).time(0, 0, 6).play();
                seamPending = true;
            }

            if (dash) {
                /* Throttled so simultaneous dash cuts flash once. */
                long now = System.nanoTime();
                // A 40 ms window on the monotonic clock; lastShared is static, so cuts landing
                // together produce one flash.
                if (now - lastShared > 40_000_000L) {
                    lastShared = now;
                    Screen.burst(SILVER).at(pos, 24).strength(0.35F).time(0, 1, 0).play();
                }
            }

            if (iai) {
                Screen.vignette(0).at(pos, 24).strength(0.45F).time(0, 4, 4).play();
                Screen.lines(0).at(pos, 24).strength(0.7F).time(0, 2, 4).play();
                Screen.fov(-3).at(pos, 24).time(0, 0, 5).play();
            }
        }

        /** Cut counter for cycling rim colours. */
        private static int combo;
        /** Throttle for ground seams. */
        private static long lastSeam;
        /** Throttle for the dash screen flash, shared by all cuts. */
        private static long lastShared;

        /** Opens a ground crack ahead of the wielder. */
        private void openSeam() {
            long now = System.nanoTime();
            // Seams closer than 300 ms apart are skipped; seam then stays null and render draws
            // none for this cut.
            if (now - lastSeam < 300_000_000L) {
                return;
            }
            lastSeam = now;

            var wielder = target();
            var level = this.level;
            if (wielder == null || level == null) {
                return;
            }
            // The crack sits 2.6 blocks ahead of the wielder along the horizontal look; looking
            // almost straight up or down leaves too little horizontal part, and no seam opens.
            Vec3 look = wielder.getViewVector(1);
            Vec3 flat = new Vec3(look.x, 0, look.z);
            if (flat.lengthSqr() < 1.0E-4) {
                return;
            }
            seamDir = flat.normalize();
            seam = wielder.position().add(seamDir.scale(2.6));
            ground = Ground.sample(level, seam, 3.0F, 8);
            chips = new Debris(level, seam, seed, SPARKS, 0.10F, 0.32F, 0.14F);
        }

        @Override
        protected void render(Draw d) {
            // Render time is counted from the landing, so nothing draws while the blade is still
            // on its way.
            float time = time(d) - delay;
            if (time < 0) {
                return;
            }

            Entity e = entity();
            if (e != null) {
                if (offset == null) {
                    offset = pos.subtract(e.position());
                }
                at = e.getPosition(d.partialTick).add(offset);
            }
            if (seam != null) {
                seam(d, time - seamAt);
            }

            Vec3 n = dir.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : dir.normalize();
            float len = size;

            // The slash extends over 1.2 ticks and widens over 1.6; from 1.6 to life, seal rises
            // and alpha = 1 - seal², so seal 0.5 gives alpha 0.75.
            float slice = Draw.easeOut(Draw.ramp(time, 0, 1.2F));
            float open = Draw.easeOut(Draw.ramp(time, 0, 1.6F));
            float seal = Draw.ramp(time, 1.6F, life);
            float alpha = 1 - seal * seal;
            if (alpha <= 0.004F) {
                return;
            }

            // Example: len 3, fully open, no seal gives 3/6 = 0.5, or 0.625 for a finisher; at
            // full seal the width drops to a fifth.
            float halfW = len / 6F * (0.35F + 0.65F * open) * (1 - 0.8F * seal) * (finisher ? 1.25F : 1);

            /* Bow the slash sideways relative to the wielder's view. */
            Entity wielder = target();
            // n crossed with the eye-to-cut line is perpendicular to both, so the bow shows
            // sideways on screen. Its size is 0.08 of the length, and a slash seen end-on gets no
            // bow.
            Vec3 seen = wielder != null ? at.subtract(wielder.getEyePosition(d.partialTick)) : at.subtract(d.cam);
            Vec3 bend = n.cross(seen);
            bend = bend.lengthSqr() < 1.0E-8 ? Vec3.ZERO : bend.normalize().scale(0.08 * len);

            Vec3 a = at.subtract(n.scale(len * 0.5));
            Vec3[] pts = new Vec3[POINTS];
            float[] along = new float[POINTS];
            float[] wUnder = new float[POINTS], wLight = new float[POINTS],
                    wRim = new float[POINTS], wWound = new float[POINTS];
            int[] under = new int[POINTS], light = new int[POINTS],
                    rims = new int[POINTS], wound = new int[POINTS];

            // The dark gash opens over 0.6 ticks and closes between 3 and 4.5.
            float gape = Draw.ramp(time, 0, 0.6F) * (1 - Draw.ramp(time, 3, 4.5F));

            for (int i = 0; i < POINTS; i++) {
                float s = slice * i / (POINTS - 1);
                // Points cover only the fraction slice of the length, so the ribbon grows from end
                // a. The bend factor 4s(1-s) peaks at 1 when s is 0.5 and is 0 at both ends.
                pts[i] = a.add(n.scale(len * s)).add(bend.scale(4 * s * (1 - s)));
                along[i] = s;
                // Gives the wound width 0.35 at both ends and 1 in the middle.
                float taper = 0.35F + 0.65F * Mth.sin(Mth.PI * Math.min(1, i / (float) (POINTS - 1)));
                wUnder[i] = halfW * 1.2F;
                wLight[i] = halfW;
                wRim[i] = halfW * 1.45F;
                wWound[i] = halfW * 0.5F * taper;

                under[i] = Draw.argb(0.45F * alpha, KEY);
                light[i] = Draw.argb(alpha, EDGE);
                // For a finisher, i*7/9 spreads the nine points over all seven colours: i=0 gives
                // 0, i=4 gives 3, i=8 gives 6.
                rims[i] = Draw.argb(0.30F * alpha, finisher ? RAINBOW[Math.min(6, i * 7 / POINTS)] : rim);
                wound[i] = Draw.argb(0.6F * gape, WOUND);
            }
            // b is the current tip, moving forward as slice grows.
            Vec3 b = pts[POINTS - 1];

            // Drawing order is a blended dark underlay, then additive rim and edge, then the
            // darkening gash on top.
            if (slice > 0.02F) {
                d.alpha(Tex.CUT_MARK).ribbon(pts, POINTS, wUnder, under, along, true);
                d.add(Tex.CUT_MARK).ribbon(pts, POINTS, wRim, rims, along, true);
                d.add(Tex.CUT_MARK).ribbon(pts, POINTS, wLight, light, along, true);
                if (gape > 0.01F) {
                    d.dark(Tex.CUT_MARK).ribbon(pts, POINTS, wWound, wound, along, true);
                }
            }

            float angle = screenAngle(d, n);
            // The tip sparkle stays full until 0.8 ticks and is gone by 1.6.
            float lead = 1 - Draw.ramp(time, 0.8F, 1.6F);
            if (lead > 0) {
                d.add(Tex.GLOW_CORE).sprite(b, 0.16F, 0, Draw.argb(0.9F * lead, EDGE));
                d.add(Tex.SPARKLE).sprite(b, 0.4F, angle, Draw.argb(lead, SILVER));
            }

            float flash = Draw.window(time, 0.3F, 0.8F, 0.8F, 3.2F);
            if (flash > 0) {
                d.add(Tex.GLOW).sprite(at, 0.5F + 0.25F * len, 0, Draw.argb(0.45F * flash, SILVER));
                Paint.flare(d, at, (finisher ? 0.5F : 0.35F) * len, angle, SILVER, 0.85F * flash);
            }

            Vec3 exit = at.add(n.scale(len * 0.5));
            Paint.burst(time - 0.8F, SPARKS, 6, 0.6F, seed, (i, u, age) -> {
                // Each spark leaves the exit end mostly along the slash with some spread; every
                // third one is white rather than silver.
                Vec3 v = n.scale(0.7 + 0.6 * rand(i, 1)).add(Draw.dir(seed, i).scale(0.4));
                Vec3 p = exit.add(v.scale(u * (0.6 + 0.7 * rand(i, 2))));
                Paint.along(d, Tex.STREAK, true, p, v, 0.12F * (1 - 0.5F * u), 0.025F, (i % 3 == 0) ? EDGE : SILVER, 1 - u);
            });
        }

        private void seam(Draw d, float time) {
            // The crack fades in over 1 tick after opening and fades out between 8 and 18.
            float a = Draw.ramp(time, 0, 1) * (1 - Draw.ramp(time, 8, 18));
            if (ground != null && a > 0.004F) {
                // seamDir is set together with ground in openSeam, so it is present whenever
                // ground is.
                float spin = (float) Math.atan2(seamDir.z, seamDir.x);
                /* Brighter right after it opens. */
                float glow = 1 + 0.6F * (1 - Draw.ramp(time, 0, 4));

                ground.decal(d.alpha(Tex.CRACK), seam, 1.7F, spin, Tex.FULL, Draw.argb(0.7F * a, 0x101820));
                ground.decal(d.add(Tex.CRACK_GLOW), seam, 1.7F, spin, Tex.FULL, Draw.argb(Math.min(1, a * glow), SILVER));
                d.add(Tex.GLOW).ground(seam.add(0, 0.08, 0), 1.6F, 0, Draw.argb(0.25F * a, SILVER));
            }
            if (chips != null) {
                chips.draw(d, time, 1);
            }
        }
    }

    /** Blade trail and afterimages along a dash. */
    static final class Dash extends Effect {

        /**
         * Path samples are recorded up to age LUNGE + 1; render fades the effect out between FADE
         * and LUNGE + FADE, ticks 6 to 12.
         */
        private static final int LUNGE = 6;
        private static final int FADE = 6;

        /** Where the blade was, oldest first. */
        private final List<Vec3> path = new ArrayList<>();
        private final Afterimages ghosts = new Afterimages(8);
        /**
         * Last horizontal heading of the blade; defaults to +Z and stands in when the wielder
         * looks straight up or down.
         */
        private Vec3 fwd = new Vec3(0, 0, 1);

        Dash(Vfx.CueS2C c) {
            super(c);
            // Camera effects play only when the viewer is the dashing entity.
            if (viewerIs(entityId)) {
                Screen.fov(8).time(1, 4, 6).play();
                Screen.vignette(0).strength(0.3F).time(1, 4, 6).play();
                Screen.radial(0.2F).time(0, 3, 4).play();
            }
        }

        @Override
        protected void update() {
            Entity e = entity();
            if (e == null || age > LUNGE + 1) {
                return;
            }
            ghosts.record(e);

            Vec3 now = blade(e, 1);
            if (!path.isEmpty()) {
                Vec3 step = now.subtract(path.get(path.size() - 1));
                // Moves under 0.01 blocks horizontally keep the previous heading, so a pause does
                // not flip the arc.
                if (step.x * step.x + step.z * step.z > 1.0E-4) {
                    fwd = new Vec3(step.x, 0, step.z).normalize();
                }
            }
            path.add(now);
        }

        /** Approximate blade position beside the wielder's main hand. */
        private Vec3 blade(Entity e, float partialTick) {
            Vec3 look = e.getViewVector(partialTick);
            Vec3 flat = new Vec3(look.x, 0, look.z);
            flat = flat.lengthSqr() < 1.0E-6 ? fwd : flat.normalize();
            Vec3 right = flat.cross(Draw.UP);
            // The blade sits 0.35 blocks to the side of the main hand, at 55% of the bounding-box
            // height.
            int side = e instanceof LivingEntity l
                    && l.getMainArm() == HumanoidArm.LEFT ? -1 : 1;
            return e.getPosition(partialTick).add(0, e.getBbHeight() * 0.55, 0)
                    .add(right.scale(0.35 * side));
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            float fade = 1 - Draw.ramp(time, FADE, LUNGE + FADE);
            if (fade <= 0.004F) {
                return;
            }

            Entity e = entity();
            boolean inside = viewedFromInside(d, e);

            if (e != null && !inside) {
                ghosts.draw(d, e, 3, 1, SILVER, 0.45F * fade);
            }

            // While the path is still recording, the live blade position joins as the newest point
            // for smooth motion between ticks.
            List<Vec3> pts = new ArrayList<>(path);
            if (e != null && age <= LUNGE + 1) {
                pts.add(blade(e, d.partialTick));
            }
            /* Drop points too close to the camera in first person. */
            if (inside) {
                // Removal can leave fewer than two points, and then no trail is drawn this frame.
                pts.removeIf(point -> point.distanceTo(d.cam) < 2.0);
            }

            int m = pts.size();
            if (m >= 2) {
                /* Newest sample first. */
                Vec3[] p = new Vec3[m];
                float[] w = new float[m], wLine = new float[m], along = new float[m];
                int[] key = new int[m], glow = new int[m], hot = new int[m];
                for (int i = 0; i < m; i++) {
                    // The path is reversed so index 0 is newest; k runs from 0 at the newest point
                    // to 1 at the oldest, and the body width tapers from 0.42 to 0.063.
                    p[i] = pts.get(m - 1 - i);
                    float k = i / (float) (m - 1);
                    w[i] = 0.42F * (1 - 0.85F * k);
                    wLine[i] = 0.05F * (1 - k);
                    along[i] = k;
                    key[i] = Draw.argb(0.7F * fade * (1 - 0.5F * k), KEY);
                    glow[i] = Draw.argb(fade * (1 - 0.6F * k), EDGE);
                    hot[i] = Draw.argb(0.9F * fade * (1 - 0.3F * k), EDGE);
                }

                d.alpha(Tex.KATANA_TRAIL_BODY).ribbon(p, m, w, key, along, true);
                d.add(Tex.KATANA_TRAIL).ribbon(p, m, w, glow, along, true);
                d.add(Tex.BEAM_CORE).ribbon(p, m, wLine, hot, along, false);

                float[] wKey = new float[m], wCore = new float[m];
                int[] keyC = new int[m], coreC = new int[m];
                for (int i = 0; i < m; i++) {
                    float k = i / (float) (m - 1);
                    wKey[i] = 0.12F * (1 - k);
                    wCore[i] = 0.03F * (1 - k);
                    keyC[i] = Draw.argb(0.6F * fade, KEY);
                    coreC[i] = Draw.argb(fade, EDGE);
                }
                d.alpha(Tex.BEAM_CORE).ribbon(p, m, wKey, keyC, along, false);
                d.add(Tex.BEAM_CORE).ribbon(p, m, wCore, coreC, along, false);

                Vec3 from = p[m - 1], to = p[0];
                // The wind twist runs only when the trail spans more than one block; its twist
                // count scales with length, one per three blocks.
                if (from.distanceToSqr(to) > 1) {
                    Volume.twist(d, d.add(Tex.WIND), from, to, 0.75F, 2, (float) from.distanceTo(to) / 3,
                            time * 0.25F, 28, 0.07F, WIND, 0.55F * fade, time * 0.3F);
                }
            }

            if (path.size() >= 2) {
                // Afterimages sit at the oldest and the middle recorded samples.
                afterimage(d, path.get(0), 0.5F * fade);
                afterimage(d, path.get(path.size() / 2), 0.3F * fade);
            }
        }

        /** A faint blade arc at an earlier position on the path. */
        private void afterimage(Draw d, Vec3 blade, float alpha) {
            if (alpha <= 0.004F) {
                return;
            }
            Vec3 right = fwd.cross(Draw.UP);
            // left is the exact opposite of right, because swapping a cross product's operands
            // negates it.
            Vec3 left = Draw.UP.cross(fwd);
            // Moves the arc centre 0.35 back toward the body, undoing the side offset blade() sets
            // the blade beside the body.
            Entity e = entity();
            int side = e instanceof LivingEntity l
                    && l.getMainArm() == HumanoidArm.LEFT ? -1 : 1;
            Vec3 c = blade.subtract(right.scale(0.35 * side));
            // The arc spans 1.2 radians to each side of the heading.
            float a0 = -1.2F, a1 = 1.2F;
            int key = Draw.argb(0.7F * alpha, KEY);
            int glow = Draw.argb(alpha, EDGE);

            d.alpha(Tex.KATANA_TRAIL_BODY).arc(c, fwd, left, 1.45F, 0.55F, 0, a0, a1,
                    24, 1, 0, Draw.scaleAlpha(key, 0.4F), key);
            d.add(Tex.KATANA_TRAIL).arc(c, fwd, left, 1.45F, 0.55F, 0, a0, a1,
                    24, 1, 0, Draw.scaleAlpha(glow, 0.3F), glow);
        }
    }

    /**
     * A ground wind ring plus debris centred on the entity's spot, playing over a fixed 40-tick
     * life.
     */
    static final class Spin extends Effect {

        private Ground.@Nullable Patch ground;
        private @Nullable Debris chips;
        private Vec3 at = pos;

        Spin(Vfx.CueS2C c) {
            super(c);
            if (viewerIs(entityId)) {
                Screen.fov(3).time(2, 3, 6).play();
            }
        }

        @Override
        protected int tail() {
            return 40;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);

            // The ground patch and debris are sampled once, on the first render, at the entity's
            // position then, and stay fixed there afterwards.
            if (ground == null) {
                Entity e = entity();
                if (e != null) {
                    at = e.position();
                }
                ground = Ground.sample(level, at, 5, 10);
                chips = new Debris(level, at, seed, 10, 0.22F, 0.32F, 0.2F, 1.3F);
            }

            // The radius grows from 1 to 4.2 between ticks 2 and 10; at k 0.5 it is 2.6, with the
            // key ring's inner edge at 1.9.
            float k = Draw.easeOut(Draw.ramp(time, 2, 10));
            float a = Draw.ramp(time, 2, 3) * (1 - Draw.ramp(time, 7, 12));
            if (a > 0.004F) {
                float r = 1 + 3.2F * k;
                ground.ring(d.alpha(Tex.RING_SOFT), at, r - 0.7F, r, 48, 0, 1, Draw.argb(0, KEY), Draw.argb(0.4F * a, KEY));
                ground.ring(d.add(Tex.RING_SOFT), at, r - 0.6F, r, 48, 0, 1, Draw.argb(0, WIND), Draw.argb(0.6F * a, WIND));
                ground.decal(d.alpha(Tex.GUST), at, r, time * 0.25F, Tex.FULL, Draw.argb(0.4F * a, KEY));
                ground.decal(d.add(Tex.GUST), at, r, time * 0.25F, Tex.FULL, Draw.argb(0.35F * a, WIND));
            }
            if (chips != null) {
                // The debris timeline starts at tick 7, as the ring begins to fade.
                chips.draw(d, time - 7, 1);
            }
        }
    }
}
