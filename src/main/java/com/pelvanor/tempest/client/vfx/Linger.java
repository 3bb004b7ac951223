/*
 * Builds lingering visuals from parameters alone: ground residue at a point and motes that follow
 * an entity. A Builder collects layer flags and colors, and play spawns one Residue that copies
 * them. On its first render the Residue samples a ground patch and keeps it. Each frame it draws
 * the debris chips, then the decals, the shockwave and the particle layers in a fixed order, all
 * faded by one shared alpha. Particle layers reuse a cycle scheme: a phase-shifted cycle number
 * splits into a generation and a phase f in 0..1, and a new generation picks a new surface spot.
 * Aura tracks its entity by id each frame and finishes once the entity is gone.
 */
package com.pelvanor.tempest.client.vfx;

import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Lingering effects: ground residue laid on a {@link Ground sampled patch}, and entity auras.
 *
 * <pre>
 *     Linger.at(impact, 4).frost(cold).cracks(ash).embers(flame).play();
 *     Linger.aura(target.getId(), color, 200);
 * </pre>
 */
public final class Linger {

    /**
     * Each layer is one power-of-two bit, so numberOfTrailingZeros maps it to an index 0..10 in
     * the 11-slot color array; for example SHOCK 512 maps to 9 and DEBRIS 1024 to 10.
     */
    private static final int SCORCH  = 1;
    private static final int FROST   = 2;
    private static final int CRACKS  = 4;
    private static final int EMBERS  = 8;
    private static final int SMOKE   = 16;
    private static final int MIST    = 32;
    private static final int SPARKS  = 64;
    private static final int PETALS  = 128;
    private static final int MOTES   = 256;
    private static final int SHOCK   = 512;
    private static final int DEBRIS  = 1024;

    private Linger() {}

    public static Builder at(Vec3 at, float radius) {
        return new Builder(at, radius);
    }

    /** Rising motes around an entity for the given ticks; ignored for a negative id or no ticks. */
    public static void aura(int entityId, int rgb, int ticks) {
        if (entityId < 0 || ticks <= 0) return;
        VfxClient.spawn(new Aura(entityId, rgb, ticks));
    }

    // ── Residue ─────────────────────────────────────────────────────────────────────────────────

    public static final class Builder {

        private final Vec3 at;
        private final float radius;
        /**
         * Bitmask of the chosen layers; play spawns nothing while it is zero.
         */
        private int layers;
        private int ticks = 120;
        /**
         * Chip count, read only when the debris layer is set.
         */
        private int count = 16;
        private final int[] rgb = new int[11];
        private long seed;

        private Builder(Vec3 at, float radius) {
            this.at = at;
            // The radius has a floor of 0.3, so at(p, 0) still lays a small patch.
            this.radius = Math.max(0.3f, radius);
            // Seed derived from the position
            this.seed = Double.doubleToLongBits(at.x * 73.1 + at.y * 11.7 + at.z * 31.3);
        }

        /**
         * Calling the same layer twice keeps the bit and overwrites the color; the alpha byte is
         * dropped.
         */
        private Builder layer(int bit, int color) {
            layers |= bit;
            rgb[Integer.numberOfTrailingZeros(bit)] = color & 0x00FFFFFF;
            return this;
        }

        public Builder scorch() { return layer(SCORCH, 0x140C06); }

        public Builder frost(int rgb) { return layer(FROST, rgb); }

        public Builder cracks(int rgb) { return layer(CRACKS, rgb); }

        public Builder embers(int rgb) { return layer(EMBERS, rgb); }

        public Builder smoke(int rgb) { return layer(SMOKE, rgb); }

        public Builder mist(int rgb) { return layer(MIST, rgb); }

        public Builder sparks(int rgb) { return layer(SPARKS, rgb); }

        public Builder petals(int rgb) { return layer(PETALS, rgb); }

        public Builder motes(int rgb) { return layer(MOTES, rgb); }

        public Builder shock(int rgb) { return layer(SHOCK, rgb); }

        /**
         * Physical debris chips thrown out by the impact.
         *
         * @param chips number of chips, clamped to 1..48.
         */
        public Builder debris(int chips) {
            // debris(100) gives 48 chips and debris(0) gives 1; the stored color 0 is never read
            // by Residue.
            this.count = Mth.clamp(chips, 1, 48);
            return layer(DEBRIS, 0);
        }

        /**
         * seconds(2.5) gives 50 ticks; seconds(0.1) rounds to 2 and is raised to the floor of 8.
         */
        public Builder seconds(float s) { this.ticks = Math.max(8, Math.round(s * 20f)); return this; }

        public Builder ticks(int t) { this.ticks = Math.max(8, t); return this; }

        public Builder seed(long s) { this.seed = s; return this; }

        public void play() {
            if (layers != 0) VfxClient.spawn(new Residue(this));
        }
    }

    static final class Residue extends Effect {

        private final int layers, chips;
        private final int[] rgb;
        private Ground.@Nullable Patch ground;
        private @Nullable Debris debris;

        Residue(Builder b) {
            // `size` carries the radius
            super(new Vfx.CueS2C(-1, b.at.x, b.at.y, b.at.z, 0, 1, 0,
                    b.radius, 0, b.ticks, 0, -1, -1, 0, (int) b.seed));
            this.layers = b.layers;
            this.chips = b.count;
            // The copy keeps later builder calls from recoloring an effect that is already
            // playing.
            this.rgb = b.rgb.clone();
        }

        private boolean has(int bit) { return (layers & bit) != 0; }

        private int c(int bit) { return rgb[Integer.numberOfTrailingZeros(bit)]; }

        /**
         * For example, a life of 40 adds a tail of 35; at the default life of 120 there is no
         * tail.
         */
        @Override
        protected int tail() {
            // Debris keeps the effect around for at least 75 ticks
            return has(DEBRIS) ? Math.max(0, 75 - life) : 0;
        }

        @Override
        protected void render(Draw d) {
            float t = time(d), r = size;

            // The patch is sampled once, with radius 1.6r+1, which covers the largest shock ring,
            // 0.4+1.6r.
            if (ground == null) ground = Ground.sample(level, pos, 1.6f * r + 1f, 12);
            Ground.Patch g = ground;

            // The chips are drawn regardless of the residue's fade
            if (has(DEBRIS)) {
                // Chips are built lazily on the first frame and grow with the radius.
                if (debris == null) debris = new Debris(level, pos, seed, chips,
                        0.20f + 0.05f * r, 0.38f + 0.04f * r, 0.16f + 0.03f * r);
                debris.draw(d, t, 1f);
            }

            // Fades in over the first 3 ticks and eases out over the last 40% of life; at life 120
            // it holds full strength from tick 3 to tick 72.
            float a = Draw.ramp(t, 0, 3) * (1f - Draw.easeIn(Draw.ramp(t, life * 0.6f, life)));
            // Returning here skips every layer, but the debris drawn above keeps showing through
            // the tail.
            if (a <= 0.004f) return;
            // The salt pair is fixed, so the decals keep one rotation for the whole effect.
            float spin = rand(0, 1) * 6.2831855f;
            // Hottest at first, then cools
            float hot = 1f - Draw.easeOut(Draw.ramp(t, 0, life * 0.55f));
            // Slow flicker of the crack glow
            float flick = 0.8f + 0.2f * Draw.noise(seed, t * 0.3f);

            // Ground decals first, then the shockwave, then the particles above them
            if (has(SCORCH)) {
                g.decal(d.alpha(Tex.SCORCH), pos, r, spin, Tex.FULL, Draw.argb(0.78f * a, c(SCORCH)));
            }
            if (has(FROST)) {
                // Frost reuses the scorch texture with a fixed pale tint and adds a glow in the
                // frost color on top.
                g.decal(d.alpha(Tex.SCORCH), pos, r, spin, Tex.FULL, Draw.argb(0.42f * a, 0xD8F0FF));
                g.decal(d.add(Tex.CRACK_GLOW), pos, r * 0.9f, spin, Tex.FULL,
                        Draw.argb(0.5f * a, Draw.whiter(c(FROST), 0.4f)));
                glints(d, g, t, r, 8, Draw.whiter(c(FROST), 0.6f), a);
            }
            if (has(CRACKS)) {
                // Brightest at first, then cools
                int col = Draw.lerpRgb(c(CRACKS), 0xFFF4E0, 0.7f * Draw.easeIn(1f - Draw.ramp(t, 0, life * 0.2f)));
                // The 0.7 radian offset from the scorch rotation keeps the two textures from
                // lining up.
                g.decal(d.alpha(Tex.CRACK), pos, r, spin + 0.7f, Tex.FULL, Draw.argb(0.80f * a, 0x18120C));
                g.decal(d.add(Tex.CRACK_GLOW), pos, r * 0.95f, spin + 0.7f, Tex.FULL,
                        Draw.argb(0.9f * a * (0.3f + 0.7f * hot) * flick, col));
            }
            if (has(SHOCK)) {
                // The ring is drawn only on a grounded patch; the other layers still draw when it
                // is not.
                if (g.grounded()) shock(d, g, t, r, c(SHOCK));
            }
            if (has(EMBERS)) {
                rising(d, g, t, r, 10, 28f, 1.8f, Draw.lerpRgb(c(EMBERS), 0xFFF0C0, 0.4f * hot),
                        a * (0.4f + 0.6f * hot), 0.16f, true);
            }
            if (has(MOTES)) rising(d, g, t, r, 10, 40f, 2.2f, c(MOTES), a, 0.2f, false);
            // Smoke uses 5 puffs on 70% of the radius and rises fast; mist uses 6 wider, slower
            // puffs on a longer period.
            if (has(SMOKE)) smoke(d, g, t, r * 0.7f, 5, c(SMOKE), a * 0.38f, 50f, 2.4f, 0.9f);
            if (has(MIST)) smoke(d, g, t, r, 6, c(MIST), a * 0.30f, 80f, 0.4f, 1.4f);
            if (has(SPARKS)) sparks(d, g, t, r, 7, c(SPARKS), a);
            if (has(PETALS)) petals(d, g, t, r, 12, c(PETALS), a);
        }

        // ── the pieces ──────────────────────────────────────────────────────────

        /** A stable point on the surface: same index → same point. */
        private Vec3 spot(Ground.Patch g, int i, float r, double lift) {
            float ang = rand(i, 11) * 6.2831855f;
            // The square root spreads the points evenly over the disc's area instead of bunching
            // them at the center.
            float rr = r * Mth.sqrt(rand(i, 12));
            return g.on(pos.x + Mth.cos(ang) * rr, pos.z + Mth.sin(ang) * rr, lift);
        }

        /** Particles born on the surface that rise and fade over each period. */
        private void rising(Draw d, Ground.Patch g, float t, float r, int n,
                            float period, float height, int col, float a, float s, boolean hotCore) {
            Mesh glow = d.add(Tex.GLOW), spark = d.add(Tex.SPARK);
            for (int i = 0; i < n; i++) {
                // The per-particle offset keeps the particles out of step. gen counts finished
                // cycles and f is the phase; for i=3 and gen=2, k is 29, and % 251 keeps the spot
                // index in 0..250.
                float cyc = t / period + rand(i, 21);
                int gen = (int) cyc;
                float f = cyc - gen;
                int k = i + gen * 13;
                // The lift climbs linearly with the phase up to height, and the sine terms add a
                // drift of up to 0.25.
                Vec3 p = spot(g, k % 251, r, 0.10 + height * f)
                        .add(0.25 * Mth.sin(t * 0.2f + i), 0, 0.25 * Mth.cos(t * 0.17f + i));
                // hump fades each particle in and out within its cycle.
                float fa = a * Draw.hump(f);
                glow.sprite(p, s, 0, Draw.argb(0.45f * fa, col));
                // Smaller core sprite, whitened for hot particles
                spark.sprite(p, s * 0.45f, 0, Draw.argb(fa, hotCore ? Draw.whiter(col, 0.55f) : col));
            }
        }

        private void smoke(Draw d, Ground.Patch g, float t, float r, int n,
                           int col, float a, float period, float rise, float size) {
            Mesh m = d.alpha(Tex.SMOKE);
            int frames = Tex.SMOKE.frames();
            for (int i = 0; i < n; i++) {
                float cyc = t / period + rand(i, 31);
                int gen = (int) cyc;
                float f = cyc - gen;
                Vec3 p = spot(g, (i + gen * 7) % 251, r, 0.30 + rise * f);
                // A puff grows from 0.6 to 1.5 times size over its cycle.
                float s = size * (0.6f + 0.9f * f);
                // f stays below 1, so the frame index stays within 0..frames-1.
                int frame = (int) (f * frames);
                m.sprite(p.x, p.y, p.z, s, s, rand(i, 32) * 6.2831855f + f * 0.6f,
                        Tex.SMOKE.frame(frame), Draw.argb(a * Draw.hump(f), col));
            }
        }

        private void glints(Draw d, Ground.Patch g, float t, float r, int n, int col, float a) {
            Mesh m = d.add(Tex.SPARKLE);
            for (int i = 0; i < n; i++) {
                // Glints stay at fixed spots (index i) and twinkle about every 14 ticks, each with
                // its own phase.
                float tw = Draw.hump(Draw.clamp01((t * 0.07f + rand(i, 41)) % 1f));
                m.sprite(spot(g, i, r, 0.06), 0.14f + 0.10f * tw, rand(i, 42) * 6.2831855f,
                        Draw.argb(a * tw, col));
            }
        }

        private void sparks(Draw d, Ground.Patch g, float t, float r, int n, int col, float a) {
            Mesh m = d.add(Tex.STREAK), core = d.add(Tex.SPARK);
            for (int i = 0; i < n; i++) {
                float cyc = t / 12f + rand(i, 51);
                int gen = (int) cyc;
                float f = cyc - gen;
                // A slot whose roll falls under 0.45 is skipped for that generation, so the sparks
                // that show change from cycle to cycle.
                if (rand(i + gen * 5, 52) < 0.45f) continue;
                // Each spark hops from a lift of 0.08 up to 0.33 at mid-cycle and back down.
                Vec3 p = spot(g, (i + gen * 11) % 251, r, 0.08 + 0.25 * Mth.sin(f * Mth.PI));
                float fa = a * (1f - f);
                m.sprite(p.x, p.y, p.z, 0.22f, 0.05f, rand(i + gen, 53) * 6.2831855f, Tex.FULL, Draw.argb(0.9f * fa, col));
                core.sprite(p, 0.06f, 0, Draw.argb(fa, 0xFFFFFF));
            }
        }

        private void petals(Draw d, Ground.Patch g, float t, float r, int n, int col, float a) {
            Mesh m = d.alpha(Tex.PETAL);
            for (int i = 0; i < n; i++) {
                // Each petal waits 0–20 ticks and then takes 30–50 ticks to land. Petals do not
                // cycle: once fall reaches 1 they rest at a lift of 0.04 until the fade.
                float fall = Draw.ramp(t, rand(i, 61) * 20f, rand(i, 61) * 20f + 30f + rand(i, 62) * 20f);
                Vec3 p = spot(g, i, r, 0.04 + 2.6 * (1f - Draw.easeOut(fall)));
                // Sway while falling
                double sway = (1f - fall) * 0.4;
                m.sprite(p.x + sway * Mth.sin(t * 0.15f + i), p.y,
                        p.z + sway * Mth.cos(t * 0.12f + i), 0.13f, 0.13f,
                        t * 0.08f * (1f - fall) + rand(i, 63) * 6.2831855f, Tex.FULL, Draw.argb(0.95f * a, col));
            }
        }

        private void shock(Draw d, Ground.Patch g, float t, float r, int col) {
            // The shock lasts 14 ticks; for r=4 the ring widens from 0.4 to 6.8 while its band
            // thins from 1.15 to 0.25.
            float k = Draw.ramp(t, 0, 14);
            if (k >= 1f) return;
            float rr = 0.4f + 1.6f * r * Draw.easeOut(k);
            float w = 0.25f + 0.9f * (1f - k);
            float fa = 1f - Draw.easeIn(k);
            // A colored band fades from clear at the inner edge; the second, white ring is
            // narrower (0.4 of the width) and hugs the outer rim.
            g.ring(d.add(Tex.RING_SOFT), pos, Math.max(0, rr - w), rr, 48, 0f, 1f,
                    Draw.argb(0f, col), Draw.argb(0.75f * fa, col));
            g.ring(d.add(Tex.RING_SOFT), pos, Math.max(0, rr - w * 0.4f), rr, 48, 0f, 1f,
                    Draw.argb(0f, 0xFFFFFF), Draw.argb(0.5f * fa, 0xFFFFFF));
        }
    }

    // ── Aura ────────────────────────────────────────────────────────────────────────────────────

    static final class Aura extends Effect {

        Aura(int entityId, int rgb, int ticks) {
            // The position is zero because the aura follows the entity; the seed mixes the id and
            // the duration.
            super(new Vfx.CueS2C(-1, 0, 0, 0, 0, 1, 0,
                    1, 0, ticks, rgb, entityId, -1, 0, entityId * 31 + ticks));
        }

        @Override
        protected void update() {
            // Ends once the entity is gone
            if (entity() == null && age > 2) finished = true;
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            if (e == null) return;
            float t = time(d);
            // Fades in over 8 ticks and out over the last 20.
            float a = Draw.ramp(t, 0, 8) * (1f - Draw.easeIn(Draw.ramp(t, life - 20f, life)));
            if (a <= 0.004f) return;

            Vec3 feet = e.getPosition(d.partialTick);
            // The width floor of 0.4 keeps the motes clear of very thin bodies.
            float h = e.getBbHeight(), w = Math.max(0.4f, e.getBbWidth());
            boolean inside = viewedFromInside(d, e);

            // Body glow, skipped when the camera is inside the entity
            if (!inside) {
                d.add(Tex.GLOW).sprite(feet.add(0.0, h * 0.5, 0.0), h * 0.75f, 0,
                        Draw.argb(0.16f * a * (0.85f + 0.15f * Mth.sin(t * 0.2f)), color));
            }

            // Motes rising around the body, each reborn lower down when its cycle ends
            Mesh glow = d.add(Tex.GLOW), spark = d.add(Tex.SPARK);
            // Eight motes rise 1.1 times the body height every 30 ticks, on a ring 0.55 to 0.85 of
            // the width.
            for (int i = 0; i < 8; i++) {
                float cyc = t / 30f + rand(i, 71);
                int gen = (int) cyc;
                float f = cyc - gen;
                float ang = rand(i + gen * 7, 72) * 6.2831855f;
                float rr = w * (0.55f + 0.30f * rand(i + gen * 7, 73));
                Vec3 p = feet.add(Mth.cos(ang) * rr, h * 1.1f * f, Mth.sin(ang) * rr);
                // Viewed from inside, the motes are halved because the body glow is skipped.
                float fa = a * Draw.hump(f) * (inside ? 0.5f : 1f);
                glow.sprite(p, 0.12f, 0, Draw.argb(0.4f * fa, color));
                spark.sprite(p, 0.05f, 0, Draw.argb(fa, Draw.whiter(color, 0.5f)));
            }
        }

        @Override
        protected boolean fadesOnEnd() {
            return true;
        }
    }

}
