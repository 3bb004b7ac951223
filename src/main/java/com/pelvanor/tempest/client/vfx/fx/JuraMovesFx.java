/*
 * Client-side visuals for eight moves: create rounds the cue's param to pick an Effect subclass,
 * and returns null for any other value. Each subclass draws from the position, direction, size,
 * colour, seed and life it inherits from Effect, and reads the current time through time(d) every
 * frame. Fades are built from Draw.ramp windows around life, and most of them end where the
 * class's tail value ends. Stuck, Bury and Stomp need the level. They draw nothing while it is
 * null, then build their Debris or ground patch on first render and reuse it afterwards.
 */
package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Debris;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Ground;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Renderers for the Jura Tempest moves; the cue's param picks which one.
 */
public final class JuraMovesFx {
    /**
     * These are the param values create switches on.
     */
    public static final int CHARGE = 0;
    public static final int SPIN = 1;
    public static final int SHELL = 2;
    public static final int DUST_LINE = 3;
    public static final int STUCK = 4;
    public static final int SCENT = 5;
    public static final int BURY = 6;
    public static final int STOMP = 7;

    // --- role colours ---
    private static final int DUST = 0x8E8372;     // brownish grey dust
    /**
     * Spin and Shell use this colour whenever the cue's colour is 0.
     */
    private static final int STEEL = 0xDCE6F2;    // steel light
    private static final int STEEL_DARK = 0x4A525E;
    private static final int STAR = 0xFFFFFF;
    private static final int CRACK_DARK = 0x231D18;
    /**
     * Scent always passes this tint directly and ignores the cue's colour.
     */
    private static final int SCENT_RGB = 0xD8D2C4; // faint scent tint

    private JuraMovesFx() {}

    @Nullable
    public static Effect create(Vfx.Kind kind, Vfx.CueS2C c) {
        // The float param is rounded first, so 2.6 becomes 3 (DUST_LINE) and 7.6 becomes 8, which
        // falls to default and yields null.
        return switch (Math.round(c.param())) {
            case CHARGE -> new Charge(c);
            case SPIN -> new Spin(c);
            case SHELL -> new Shell(c);
            case DUST_LINE -> new DustLine(c);
            case STUCK -> new Stuck(c);
            case SCENT -> new Scent(c);
            case BURY -> new Bury(c);
            case STOMP -> new Stomp(c);
            default -> null;
        };
    }

    /**
     * Drops the vertical part and normalises. A near-vertical or zero vector falls back to +Z, so
     * the side vectors built from it never degenerate.
     */
    private static Vec3 flat(Vec3 v) {
        Vec3 f = new Vec3(v.x, 0, v.z);
        return f.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : f.normalize();
    }

    // ===== charge: a dust trail with flying rock chips =====
    static final class Charge extends Effect {
        /**
         * Holds one entity position per update. Render treats index k as the time that point was
         * recorded.
         */
        private final List<Vec3> trail = new ArrayList<>();

        Charge(Vfx.CueS2C c) { super(c); }

        @Override protected int tail() { return 22; }

        @Override protected void update() {
            Entity e = entity();
            // Points are recorded only up to life. If the entity is gone after age 2, this branch
            // sets finished to whether the trail is empty.
            if (e != null && age <= life) trail.add(e.position());
            else if (e == null && age > 2) finished = trail.isEmpty();
        }

        @Override protected void render(Draw d) {
            float time = time(d);
            float s = Math.max(0.6f, size);
            for (int k = 0; k < trail.size(); k++) {
                // Age of point k. Points outside 0 to 22 are skipped, which matches the 22
                // returned by tail.
                float age = time - k;
                if (age < 0 || age > 22) continue;
                float f = age / 22f;
                Vec3 at = trail.get(k);
                // The first point has no predecessor, so it uses +Z as its heading.
                Vec3 way = k > 0 ? flat(at.subtract(trail.get(k - 1))) : new Vec3(0, 0, 1);
                Vec3 side = new Vec3(-way.z, 0, way.x);
                for (int j = 0; j < 2; j++) {
                    // Two puffs sit either side of the path at ±0.35·s with seeded jitter. They
                    // drift back along the heading and rise as f grows.
                    Vec3 p = at.add(side.scale((j == 0 ? -0.35 : 0.35) * s + signed(k * 2 + j, 1) * 0.2))
                            .add(way.scale(-0.3 * s * f))
                            .add(0, 0.2 + 0.5 * f * s, 0);
                    // The returned factor scales the puff's alpha, and a zero result skips the
                    // puff.
                    float near = EvolvedFxB.nearFade(d, p, 1.0f, 2.5f);
                    if (near <= 0) continue;
                    Paint.sprite(d, Tex.SMOKE, false, p, (0.45f + 0.9f * f) * s,
                            k + j, (int) (f * 15), color == 0 ? DUST : color,
                            0.45f * Draw.hump(f) * near);
                }
                // a little flying rock chip
                if (k % 2 == 0 && age < 12) {
                    // g runs 0 to 1 over 12 ticks. The height is (0.7g − 0.8g²)·s + 0.1, so it
                    // starts at 0.1, peaks near g = 0.44 and ends at 0.1 − 0.1·s.
                    float g = age / 12f;
                    // Chips fly backwards from the heading, scattered sideways by a seeded amount
                    // per k.
                    Vec3 v = way.reverse().add(side.scale(signed(k, 3) * 0.8)).normalize();
                    Vec3 p = at.add(v.scale(0.9 * s * g)).add(0, (0.7 * g - 0.8 * g * g) * s + 0.1, 0);
                    // Alpha holds at 1, then drops to 0 over the last quarter of the flight (g
                    // from 0.75 to 1).
                    Paint.sprite(d, Tex.ROCKS, false, p, (0.06f + 0.05f * rand(k, 4)) * s,
                            age * 0.5f + k, EpicC.BARE_ROCK[k % EpicC.BARE_ROCK.length],
                            STAR, 1f - Draw.ramp(g, 0.75f, 1f));
                }
            }
        }
    }

    // ===== spin: a sweeping blade arc =====
    static final class Spin extends Effect {
        Spin(Vfx.CueS2C c) { super(c); }

        @Override protected int tail() { return 6; }

        @Override protected void render(Draw d) {
            Entity e = entity();
            float time = time(d);
            float r1 = Math.max(0.8f, size);
            // Fades out over the 6 ticks after life, which matches tail.
            float fade = 1f - Draw.ramp(time, life, life + 6);
            if (fade <= 0) return;
            // With an entity, the arc centres on its middle, lowered by 15% of its height.
            // Otherwise it uses the cue position.
            Vec3 c = e == null ? pos : middle(e, d, pos).add(0, -e.getBbHeight() * 0.15, 0);
            Vec3 way = flat(dir);
            Vec3 side = new Vec3(-way.z, 0, way.x);
            int rgb = color == 0 ? STEEL : color;
            // The leading angle eases out from 0 to 4π, two full turns, over max(4, life) ticks.
            float head = (float) Math.PI * 4f * Draw.easeOut(Draw.ramp(time, 0, Math.max(4, life)));
            // The trailing edge lags 1.3π behind and is clamped at 0. When head = π, the arc spans
            // 0 to π.
            float a1 = head, a0 = Math.max(0, head - (float) Math.PI * 1.3f);
            // Near time 0 the arc is nearly empty, so nothing is drawn.
            if (a1 - a0 < 0.05f) return;
            float r0 = r1 * 0.72f;
            // There are three layers: a wider dark alpha underlay, the coloured additive band, and
            // a white rim in the outer 0.22 of the radius.
            d.alpha(Tex.BLADE_ARC).arc(c, side, way, r0 - 0.2f, r1, 0.12f, a0, a1, 32, 0f, 1f,
                    Draw.argb(0f, STEEL_DARK), Draw.argb(0.45f * fade, STEEL_DARK));
            d.add(Tex.BLADE_ARC).arc(c, side, way, r0, r1, 0.12f, a0, a1, 32, 0f, 1f,
                    Draw.argb(0f, rgb), Draw.argb(0.85f * fade, rgb));
            d.add(Tex.BLADE_ARC).arc(c, side, way, r1 - 0.22f, r1, 0.12f, a0, a1, 32, 0f, 1f,
                    Draw.argb(0f, STAR), Draw.argb(0.9f * fade, STAR));
            // The leading tip uses the same side/way basis as the arc, and a sparkle marks it.
            Vec3 tip = c.add(side.scale(Mth.cos(a1) * r1)).add(way.scale(Mth.sin(a1) * r1));
            d.add(Tex.SPARKLE).sprite(tip, 0.4f * fade, time * 0.3f, Draw.argb(0.9f * fade, STAR));
        }
    }

    // ===== shell: a steel band sweeps up the body, sparkles appear over it =====
    static final class Shell extends Effect {
        Shell(Vfx.CueS2C c) { super(c); }

        @Override protected int tail() { return 6; }

        @Override protected void update() {
            Entity e = entity();
            // Ends after age 2 once the entity is missing or dead.
            if (age > 2 && (e == null || !e.isAlive())) finished = true;
        }

        @Override protected void render(Draw d) {
            Entity e = entity();
            // Nothing is drawn when viewedFromInside reports true.
            if (e == null || viewedFromInside(d, e)) return;
            float time = time(d);
            // Fades in over 2 ticks and out over the 6 ticks after life.
            float a = Draw.ramp(time, 0, 2) * (1f - Draw.ramp(time, life, life + 6));
            if (a <= 0.004f) return;
            int rgb = color == 0 ? STEEL : color;
            Vec3 feet = feet(e, d, pos);
            // Half-width plus 0.05 keeps the band just outside the hitbox.
            float w = e.getBbWidth() * 0.5f + 0.05f, h = e.getBbHeight();
            // Facing comes from the entity's yaw, and right is horizontal and perpendicular to it.
            Vec3 f = Vec3.directionFromRotation(0, e.getYRot()), right = new Vec3(-f.z, 0, f.x);
            // a band sweeps up the front of the body
            float wipe = Draw.ramp(time, 0f, 5f);
            // The band climbs from feet to full height over 5 ticks and is then no longer drawn.
            // Hump makes it brightest mid-sweep.
            if (wipe < 1f) {
                Vec3 y = feet.add(f.scale(w)).add(0, h * wipe, 0);
                float k = Draw.hump(wipe);
                d.add(Tex.STREAK).line(y.add(right.scale(-w * 1.1)), y.add(right.scale(w * 1.1)),
                        0.16f, Tex.FULL, true, Draw.argb(0.8f * k * a, rgb),
                        Draw.argb(0.8f * k * a, Draw.whiter(rgb, 0.5f)));
            }
            // sparkles appearing over the body, mostly on the front
            Paint.stream(time, 1.5f, 6f, life, (i, g, age) -> {
                // 70% of sparkles sit on the front face. The rest get a seeded depth within ±w.
                double u = signed(i, 11), v = rand(i, 12);
                boolean front = rand(i, 13) < 0.7f;
                Vec3 p = feet.add(f.scale(front ? w : signed(i, 14) * w)).add(right.scale(u * w))
                        .add(0, (0.15 + 0.8 * v) * h, 0);
                float k = Draw.hump(g) * a;
                d.add(Tex.SPARKLE).sprite(p, 0.22f + 0.12f * rand(i, 15), age * 0.2f, Draw.argb(0.9f * k, STAR));
                d.add(Tex.GLOW).sprite(p, 0.35f, 0f, Draw.argb(0.35f * k, rgb));
            });
        }
    }

    // ===== dust_line: a line of dust with twinkling sparks =====
    static final class DustLine extends Effect {
        DustLine(Vfx.CueS2C c) { super(c); }

        @Override protected int tail() { return 14; }

        @Override protected void render(Draw d) {
            float time = time(d);
            // dir gives both the heading and the length of the line, and under 0.1 nothing is
            // drawn.
            double len = dir.length();
            if (len < 0.1) return;
            // About 1.6 points per block, with at least 4 segments. For length 5, n = 8, so i runs
            // over 9 points.
            int n = Math.max(4, (int) Math.round(len * 1.6));
            int rgb = color == 0 ? 0xB89AE8 : color;
            // Points appear from start to end over 6 ticks (lay). out fades everything over 14
            // ticks after life, matching tail.
            float lay = 6f, out = 1f - Draw.ramp(time, life, life + 14);
            for (int i = 0; i <= n; i++) {
                float at = i / (float) n;
                float age = time - at * lay;
                if (age < 0 || out <= 0) continue;
                float in = Draw.ramp(age, 0, 3);
                Vec3 p = pos.add(dir.scale(at))
                        .add(signed(i, 21) * 0.3, -Math.min(1.2, age * 0.03) + signed(i, 22) * 0.2, signed(i, 23) * 0.3);
                float near = EvolvedFxB.nearFade(d, p, 0.8f, 2f);
                // Smoke grows from 0.7 to 1.0 over 20 ticks and steps its frame from 6 to 14 over
                // 40.
                if (near > 0) Paint.sprite(d, Tex.SMOKE, false, p, 0.7f + 0.3f * Draw.ramp(age, 0, 20),
                        i + age * 0.01f, 6 + (int) (8 * Draw.ramp(age, 0, 40)), rgb, 0.4f * in * out * near);
                // A 0–1 sine twinkle, phase-shifted per point so neighbours differ.
                float tw = 0.5f + 0.5f * Mth.sin(age * 0.6f + i * 1.7f);
                d.add(Tex.SPARK).sprite(p.add(signed(i, 24) * 0.35, signed(i, 25) * 0.3, signed(i, 26) * 0.35),
                        0.09f, 0f, Draw.argb(0.8f * tw * in * out, Draw.whiter(rgb, 0.4f)));
            }
        }
    }

    // ===== stuck: chips at the point of impact plus a dust puff =====
    static final class Stuck extends Effect {
        private @Nullable Debris chips;

        Stuck(Vfx.CueS2C c) { super(c); }

        @Override protected void render(Draw d) {
            if (level == null) return;
            float time = time(d);
            // Built once and reused, so the chips keep one seed-driven layout across frames.
            if (chips == null) chips = new Debris(level, pos, seed, 9, 0.14f, 0.12f, 0.08f);
            // The chips fade over the 6 ticks before life.
            chips.draw(d, time, 1f - Draw.ramp(time, life - 6, life));
            // a dust puff where it landed
            float f = Draw.ramp(time, 0, 14);
            // Over 14 ticks the puff moves up to 0.7 back against the direction and rises 0.2.
            Vec3 p = pos.add(flat(dir).scale(-0.3 - 0.4 * f)).add(0, 0.2 * f, 0);
            float near = EvolvedFxB.nearFade(d, p, 0.6f, 1.6f);
            if (near > 0) Paint.sprite(d, Tex.SMOKE, false, p, 0.4f + 0.6f * f, seed % 7L,
                    (int) (f * 15), DUST, 0.5f * Draw.hump(f) * near);
        }
    }

    // ===== scent: faint wisps drawn in toward the nose =====
    static final class Scent extends Effect {
        Scent(Vfx.CueS2C c) { super(c); }

        @Override protected void render(Draw d) {
            Entity e = entity();
            if (e == null) return;
            float time = time(d);
            Vec3 way = flat(dir), side = new Vec3(-way.z, 0, way.x);
            // The nose is 0.6 of the bounding width ahead of the feet along the yaw, at half
            // height.
            Vec3 nose = feet(e, d, pos).add(Vec3.directionFromRotation(0, e.getYRot()).scale(e.getBbWidth() * 0.6))
                    .add(0, e.getBbHeight() * 0.5, 0);
            Paint.stream(time, 1.2f, 14f, life, (i, f, age) -> {
                float bend = signed(i, 31) * 0.8f, far = 3.2f + 1.5f * rand(i, 32);
                float k = Draw.easeIn(f);
                // Each wisp starts 3.2 plus a seeded extra distance ahead along the heading,
                // offset sideways by bend, at 0.05 of the height above the feet.
                Vec3 from = nose.add(way.scale(far)).add(side.scale(bend)).add(0, -e.getBbHeight() * 0.45, 0);
                // Ease-in makes a wisp speed up toward the nose. The sideways bow peaks mid-path
                // through sin(fπ).
                Vec3 p = from.lerp(nose, k).add(side.scale(bend * Mth.sin(f * Mth.PI) * 0.4));
                float near = EvolvedFxB.nearFade(d, p, 0.6f, 1.5f);
                // This return leaves only this wisp's lambda, so the other wisps still draw.
                if (near <= 0) return;
                Paint.sprite(d, Tex.WISP, true, p, 0.3f + 0.2f * (1f - f), age * 0.1f + i,
                        (int) (f * 15), SCENT_RGB, 0.3f * Draw.hump(f) * near);
            });
        }
    }

    // ===== bury: dirt kicked up going in, and again coming out once life has passed =====
    static final class Bury extends Effect {
        private @Nullable Debris in, out;

        Bury(Vfx.CueS2C c) { super(c); }

        @Override protected int tail() { return 18; }

        @Override protected void render(Draw d) {
            if (level == null) return;
            Entity e = entity();
            float time = time(d);
            Vec3 feet = feet(e, d, pos);
            // Scale is the entity width with a minimum of 0.6, or 0.8 without an entity.
            float s = e == null ? 0.8f : Math.max(0.6f, e.getBbWidth());
            if (in == null) in = new Debris(level, feet, seed, 10, 0.08f, 0.16f, 0.07f);
            // The entry debris fades between ticks 14 and 20.
            in.draw(d, time, 1f - Draw.ramp(time, 14, 20));
            GroundBurst.puffs(d, seed, feet, time, 0, 16, s * 0.2f, s * 0.9f + 0.4f, 7, DUST, 0.5f);
            // From life on, a second burst uses seed + 1 and runs its own clock from time − life.
            // Its puffs use seed + 5, and it fades out by life + 18, matching tail.
            if (time >= life) {
                if (out == null) out = new Debris(level, feet, seed + 1, 10, 0.08f, 0.20f, 0.07f);
                out.draw(d, time - life, 1f - Draw.ramp(time, life + 12, life + 18));
                GroundBurst.puffs(d, seed + 5, feet, time, life, 14, s * 0.2f, s * 0.9f + 0.4f, 7, DUST, 0.5f);
            }
        }
    }

    // ===== stomp: cracks, hoof dust and grit =====
    static final class Stomp extends Effect {
        private Ground.@Nullable Patch ground;
        private @Nullable Debris grit;

        Stomp(Vfx.CueS2C c) { super(c); }

        @Override protected int tail() { return 10; }

        @Override protected void render(Draw d) {
            if (level == null) return;
            float time = time(d);
            float s = Math.max(0.5f, size);
            Vec3 way = flat(dir), side = new Vec3(-way.z, 0, way.x);
            // The ground patch is sampled once over radius 1.6·s and reused by the crack scar.
            if (ground == null) ground = Ground.sample(level, pos, 1.6f * s, 8);
            // cracks under the hooves
            EpicB.scar(d, ground, Tex.CRACK, false, pos, 0.9f * s, seed % 7L, time, 0, 2, life + 10, CRACK_DARK, 0.75f);
            // two hoof-pad dust pops
            for (int j = 0; j < 2; j++) {
                Vec3 hoof = pos.add(side.scale((j == 0 ? -0.3 : 0.3) * s));
                // Seeds seed and seed + 1 make the two hoof pops differ.
                GroundBurst.puffs(d, seed + j, hoof, time, 0, 12, 0.1f * s, 0.6f * s + 0.3f, 6, DUST, 0.55f);
            }
            // The grit count is round(5 + 3·s): s = 1 gives 8, and the minimum s = 0.5 gives 7.
            if (grit == null) grit = new Debris(level, pos, seed, Math.round(5 + 3 * s), 0.07f, 0.16f, 0.06f + 0.02f * s);
            // Fades from life − 4 to life + 6, so the grit outlasts life by up to the 10 returned
            // by tail.
            grit.draw(d, time, 1f - Draw.ramp(time, life - 4, life + 6));
        }
    }
}
