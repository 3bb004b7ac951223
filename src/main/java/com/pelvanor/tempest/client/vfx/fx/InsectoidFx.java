package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Debris;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Ground;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The insectoid's bespoke effects. {@link #create} dispatches the insect cues ({@code INSECT_FORM} /
 * {@code SNAP} / {@code STING} / {@code CHARGE} / {@code CALL}); within a category the cue's
 * <b>param</b> picks the variant (e.g. snap 2 = horn toss, charge 3 = eruption). Static payloads are
 * anchored at the cue pos.
 */
public final class InsectoidFx {

    // ── insect palette ──────────────────────────────────────────────────────────────────────────
    private static final int MAGICULE       = 0xA27CFF;
    private static final int MAGICULE_DEEP  = 0x4A2C8E;

    private static final int SHELL          = 0x22202A;

    private static final int GLINT          = 0xDCE6F2;
    private static final int STEEL          = 0xC8D2E0;

    private static final int VENOM          = 0x9CE05A;
    private static final int VENOM_DEEP     = 0x5A2A8A;
    private static final int AMBER          = 0xFFB040;

    private static final int DUST           = 0x8A7E90;

    private static final int ACID           = 0xE2F27C;
    private static final int ACID_DEEP      = 0x3A4812;
    private static final int FUME           = 0xCAD9A2;

    private static final int EARTH          = 0x6A5A46;
    private static final int EARTH_DARK     = 0x2C2219;
    private static final int CRACK_DARK     = 0x231D18;

    private static final int WING           = 0xD2E2FF;
    private static final int WING_DARK      = 0x262A36;

    private InsectoidFx() {
    }

    /** Dispatches an insect bespoke cue; null for an unknown category (harmless). */
    public static @Nullable Effect create(Vfx.Kind kind, Vfx.CueS2C c) {
        return switch (kind) {
            case INSECT_FORM  -> new Form(c);
            // Param is rounded, so 1.5 already picks the horn toss; anything else becomes a Snap,
            // whose param > 0.5 decides claw or bite.
            case INSECT_SNAP  -> Math.round(c.param()) == 2 ? new HornToss(c) : new Snap(c);
            case INSECT_STING -> switch (Math.round(c.param())) {
                case 1 -> new AcidSquirt(c);
                case 2 -> new VenomSpit(c);
                default -> new Sting(c);
            };
            case INSECT_CHARGE -> switch (Math.round(c.param())) {
                case 2 -> new Tunnel(c);
                case 3 -> new Eruption(c);
                case 4 -> new WingHop(c);
                default -> new Charge(c);
            };
            case INSECT_CALL -> new Call(c);
            // Other kinds are not insect cues.
            default -> null;
        };
    }

    /** Horizontal heading from a world dir, defaulting to +Z for a (near-)vertical one. */
    private static Vec3 flat(Vec3 v) {
        Vec3 f = new Vec3(v.x, 0, v.z);
        // Squared-length test; a horizontal part shorter than 0.001 counts as vertical.
        return f.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : f.normalize();
    }

    /** A tint the server left zero resolves to this body's magicule. */
    private static int tint(int color) {
        // Zero can never yield black; it always becomes MAGICULE.
        return color == 0 ? MAGICULE : color;
    }

    // ── the form: the body swelling with power ─────────────────────────────────────────────────

    static final class Form extends Effect {
        Form(Vfx.CueS2C c) {
            super(c);
        }

        /**
         * Extra ticks drawn after life; the fades below run from life to life + tail.
         */
        @Override
        protected int tail() {
            return 14;
        }

        @Override
        protected void render(Draw d) {
            float t = time(d);
            // Floors on size and life keep tiny cues readable.
            float s = Math.max(0.8f, size);
            float L = Math.max(10f, life);
            int col = tint(color);

            // Motes spiral in toward the body while sinking to its middle.
            Paint.stream(t, 0.35f, 18f, L * 0.8f, (i, f, age) -> {
                float a0 = rand(i, 1) * (float) (Math.PI * 2);
                float r0 = 2.2f + 1.6f * rand(i, 2);
                float k = Draw.easeIn(f);
                float ang = a0 + 2.4f * k;
                // Radius shrinks from r0 to 0.15, never to zero.
                float r = r0 * (1 - k) + 0.15f;
                // Height lerps from a random point on the body to its middle as k goes to 1.
                Vec3 p = pos.add(Mth.cos(ang) * r, s * (0.2 + 0.9 * rand(i, 3)) * (1 - k) + s * 0.45 * k,
                        Mth.sin(ang) * r);
                float a = 0.9f * Draw.hump(f);
                d.add(Tex.SPARKLE).sprite(p, 0.08f + 0.06f * rand(i, 4), age * 0.2f,
                        Draw.argb(a, i % 3 == 0 ? 0xFFFFFF : col));
            });
            // Over L = 20 the swell grows from tick 4 to tick 17.
            float grow = Draw.ramp(t, L * 0.2f, L * 0.85f);
            float out = 1.0f - Draw.ramp(t, life, life + tail());
            // The body SWELLING with power — shell-dark puffs growing up around the body, capped by
            // a glow core so the swell reads as a lit belly, not a puff blob.
            for (int i = 0; i < 6; i++) {
                Vec3 p = pos.add(signed(i, 5) * 0.3 * s, s * (0.25 + 0.35 * rand(i, 6)), signed(i, 7) * 0.3 * s);
                Paint.sprite(d, Tex.SMOKE, false, p, (0.3f + 0.4f * grow) * s, i * 1.7f + t * 0.03f,
                        Paint.frame(Tex.SMOKE, t, 6f, true), i % 2 == 0 ? SHELL : MAGICULE_DEEP, 0.55f * grow * out);
            }
            Paint.flash(d, pos.add(0, s * 0.45, 0), 0.6f * s, col, 0.35f * grow * out);
            // The CHANGE beat: the swell bursts into a second bright core as the form snaps on.
            float set = t - L;
            if (set >= 0) {
                Paint.flash(d, pos.add(0, s * 0.55, 0), 0.4f * s, GLINT, 0.8f * (1 - Draw.ramp(set, 0, 6)));
            }
            // The feet anchor: a dust ring blooms under the form as the buff settles.
            GroundBurst.puffs(d, seed, pos, t, L * 0.5f, L * 0.5f + 12f, 0.3f, 0.6f + 1.2f * s, 7, DUST,
                    0.45f * out);
        }
    }

    // ── the snap: chitin pincers closing ────────────────────────────────────────────────────────

    static final class Snap extends Effect {
        Snap(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected int tail() {
            return 8;
        }

        @Override
        public void update() {
            // Only on the first tick.
            if (age == 0) {
                // the bite's jolt
                Shake.kick(pos, flat(dir), 0.8f, 4);
            }
        }

        @Override
        protected void render(Draw d) {
            float t = time(d);
            Vec3 f = flat(dir);
            // Horizontal perpendicular to the heading, used to spread the two arcs.
            Vec3 left = new Vec3(f.z, 0, -f.x);
            float s = Math.max(0.6f, size);
            boolean claw = param > 0.5f;   // claw keeps the arcs level, the bite droops them

            // the pincers: two chitin arcs slamming shut on the cue pos with an ease-in curve
            float close = Draw.easeIn(Draw.clamp01(t / 3f));
            float a = 1.0f - Draw.ramp(t, 3f, 9f);
            for (int k = -1; k <= 1; k += 2) {
                // The hinges pull in to 30% of their opening spread as the pincers close.
                Vec3 hinge = pos.subtract(f.scale(0.6 * s)).add(left.scale(k * 0.55 * s * (1 - 0.7 * close)));
                Vec3 tip = pos.add(left.scale(k * 0.1 * s * (1 - close)));
                Vec3 bend = hinge.lerp(tip, 0.5).add(left.scale(k * 0.35 * s))
                        .add(0, claw ? 0 : -0.08 * s, 0);
                Paint.strand(d, Tex.STREAK, true, hinge, bend, tip, 8, 0.07f * s, STEEL, 0.9f * a, 0f, 0f, 0f);
                Paint.strand(d, Tex.STREAK, true, hinge, bend, tip, 8, 0.03f * s, 0xFFFFFF, a, 0f, 0f, 0f);
            }
            // The sever starts at tick 3, the instant close reaches 1.
            float ht = t - 3f;
            if (ht < 0) {
                return;
            }
            // the sever: a shear flash + a spark spray off the bite
            Paint.flash(d, pos, 0.45f * s, GLINT, 0.9f * (1 - Draw.ramp(ht, 0, 4)));
            Paint.burst(ht, 10, 10f, 1f, seed, (i, l, age) -> {
                Vec3 v = Draw.dir(seed, i);
                // The -0.6·l² term pulls sparks down as they age.
                Vec3 p = pos.add(v.x * 0.8 * l * s, v.y * 0.5 * l * s - 0.6 * l * l, v.z * 0.8 * l * s);
                d.add(Tex.SPARK).sprite(p, 0.06f, age, Draw.argb(1 - l, i % 2 == 0 ? GLINT : 0x9A8CB0));
            });
        }
    }

    // ── the stinger: venom driven into the victim's middle ──────────────────────────────────────

    static final class Sting extends Effect {
        Sting(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected int tail() {
            return 12;
        }

        @Override
        protected void render(Draw d) {
            float t = time(d);
            // A zero dir drives the sting straight down.
            Vec3 down = dir.lengthSqr() < 1.0e-6 ? new Vec3(0, -1, 0) : dir.normalize();
            // the stinger drive: a hot streak racing onto the cue pos
            float drive = Draw.clamp01(t / 2.5f);
            float a0 = 1.0f - Draw.ramp(t, 2.5f, 7f);
            Vec3 from = pos.subtract(down.scale(1.4));
            Paint.along(d, Tex.STREAK, true, from.lerp(pos, 0.5 * drive), pos.subtract(from).scale(0.5 * drive),
                    0.6f, 0.08f, AMBER, 0.9f * a0);
            Paint.flash(d, pos, 0.4f, AMBER, 0.8f * a0);
            // the spray on impact — sparks falling off the cue pos
            float ht = t - 2f;
            if (ht >= 0) {
                Paint.burst(ht, 14, 14f, 2f, seed, (i, l, age) -> {
                    Vec3 v = Draw.dir(seed, i);
                    Vec3 p = pos.add(v.x * 0.7 * l, Math.abs(v.y) * 0.6 * l - 0.9 * l * l, v.z * 0.7 * l);
                    d.add(Tex.SPARK).sprite(p, 0.07f, age, Draw.argb(1 - l, i % 3 == 0 ? VENOM_DEEP : VENOM));
                });
            }
            // the burn: a venom cloud seeping out around the victim's middle
            Entity e = entity();
            // Without the entity the cloud sits on the cue pos with a one-block height.
            Vec3 at = e != null ? middle(e, d, pos) : pos;
            float h = e != null ? e.getBbHeight() : 1f;
            float out = 1.0f - Draw.ramp(t, life, life + tail());
            Paint.stream(t, 1.2f, 22f, life, (i, f, age) -> {
                Vec3 p = at.add(signed(i, 1) * 0.35, (rand(i, 2) - 0.5) * h * 0.8 + f * 0.5, signed(i, 3) * 0.35);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.3f + 0.25f * f, i * 1.3f,
                        Paint.frame(Tex.SMOKE, age, 6f, false), i % 2 == 0 ? VENOM : VENOM_DEEP,
                        0.3f * Draw.hump(f) * out);
            });
        }
    }

    // ── the charges ─────────────────────────────────────────────────────────────────────────────

    static final class Charge extends Effect {
        Charge(Vfx.CueS2C c) {
            super(c);
            // Runs once, at construction, and only for the impact variant with param 1.
            if (Math.round(c.param()) == 1) {
                Shake.add(pos, 0.7f, 8);   // the landing thud
            }
        }

        @Override
        protected int tail() {
            return 14;
        }

        @Override
        protected void render(Draw d) {
            float t = time(d);
            // Param below 0.5 is the stampede that follows the live entity; any other param draws
            // the static impact at the cue pos.
            if (param < 0.5f) {
                // the STAMPEDE: kicked-up dust at the feet
                Entity e = entity();
                // Nothing is drawn once the entity is gone.
                if (e == null) {
                    return;
                }
                Vec3 feet = feet(e, d, pos);
                float out = 1.0f - Draw.ramp(t, life, life + tail());
                Paint.stream(t, 0.6f, 14f, life, (i, f, age) -> {
                    Vec3 p = feet.add(signed(i, 1) * e.getBbWidth() * 0.6, 0.15 + f * 0.6,
                            signed(i, 2) * e.getBbWidth() * 0.6);
                    Paint.sprite(d, Tex.SMOKE, false, p, 0.35f + 0.5f * f, i * 1.1f,
                            Paint.frame(Tex.SMOKE, age, 8f, false), DUST, 0.4f * (1 - f) * out);
                });
                return;
            }
            // the impact (static, cue-anchored): a dust ring, a crack, a flash and a rock spray
            // thrown along the charge's heading.
            Vec3 f = flat(dir);
            // At least 1 so a small cue still gets a full-size ring and crack.
            float r = Math.max(1f, size);
            GroundBurst.puffs(d, seed, pos, t, 0f, 14f, 0.3f, 0.4f + r, 9, DUST, 0.6f);
            GroundBurst.crack(d, seed, pos, 0.4f + 0.5f * r, t, life + tail(), 0.8f);
            Paint.flash(d, pos.add(0, 0.8, 0), 0.7f, GLINT, 0.8f * (1 - Draw.ramp(t, 0, 4)));
            Paint.burst(t, 9, 16f, 1f, seed, (i, l, age) -> {
                // Bias toward the heading is added, not renormalised, so forward rocks fly
                // farther.
                Vec3 v = Draw.dir(seed, i).add(f.scale(0.8));
                Vec3 p = pos.add(v.x * 1.4 * l, 0.2 + Math.abs(v.y) * 1.3 * l - 1.4 * l * l, v.z * 1.4 * l);
                // the displaced earth (ROCKS tile)
                Paint.sprite(d, Tex.ROCKS, false, p, 0.1f + 0.06f * rand(i, 3), age * 0.4f + i,
                        EpicC.BARE_ROCK[i % EpicC.BARE_ROCK.length], 0xFFFFFF, 1f - Draw.ramp(l, 0.7f, 1f));
            });
        }
    }

    /**
     * TOSS — the horn sweeps up from low in front to high behind, with a contact burst of grit and
     * dust on the frozen floor under the cue pos. All static and cue-anchored.
     */
    static final class HornToss extends Effect {
        private final Vec3 face;
        private final Vec3 low;   // the horn's base low in front of the chest
        private final Vec3 bend;  // flung out ahead of the arc
        private final Vec3 high;  // driven up and back over the head
        private final float s;
        private @Nullable Debris grit;
        private Vec3 floor;

        HornToss(Vfx.CueS2C c) {
            super(c);
            this.face = flat(dir);
            this.s = Math.max(0.7f, size);
            this.low = pos.add(face.scale(0.15 * s)).add(0, -0.85 * s, 0);
            this.bend = pos.add(face.scale(0.6 * s)).add(0, 0.35 * s, 0);
            this.high = pos.add(face.scale(-0.75 * s)).add(0, 1.4 * s, 0);
            // Provisional floor until the first tick with a level samples the real one.
            this.floor = pos.add(0, -0.9, 0);
        }

        @Override
        protected int tail() {
            // Long tail so the grit Debris can settle after the flick.
            return 40;
        }

        @Override
        public void update() {
            if (age == 1) {
                Shake.kick(pos, Draw.UP, 1.0f, 5);   // the flick's crack
            }
            // Runs only once, on the first tick with a level; grit doubles as the done flag, so
            // floor stays frozen afterwards.
            if (grit == null && level != null) {
                double fy = Ground.floorAt(level, pos.x, pos.y, pos.z);   // frozen at first tick
                // NaN means no floor was found; fall back to the same 0.9 drop as the constructor.
                floor = Double.isNaN(fy) ? pos.add(0, -0.9, 0) : new Vec3(pos.x, fy, pos.z);
                grit = new Debris(level, floor, seed, 10, 0.07f, 0.3f, 0.12f);
            }
        }

        @Override
        protected void render(Draw d) {
            float t = time(d);
            // the UPSWING: ease-out so most of the rise reads early (a quick solid flick)
            float k = Draw.easeOut(Draw.clamp01(t / 3f));
            float a = 1.0f - Draw.ramp(t, 3f, 9f);
            // Skip the strands while they are invisible or barely started.
            if (a > 0.004f && k > 0.02f) {
                // With tip at parameter k on the low→bend→high curve, moving the control point the
                // same k toward bend keeps the strand on the stretch of that quadratic arc already
                // swept, so the horn grows along its path instead of cutting a chord.
                Vec3 ctrl = low.lerp(bend, k);
                Vec3 tip = Paint.curve(low, bend, high, k);
                // the swung thing: a dark body wedge under a chitin streak and the bright tusk
                Paint.strand(d, Tex.STREAK, false, low, ctrl, tip, 10, 0.12f * s, 0x1C1C24, 0.5f * a, 0f, 0f, 0.5f);
                Paint.strand(d, Tex.STREAK, true, low, ctrl, tip, 10, 0.075f * s, STEEL, 0.9f * a, 0f, 0f, 0.5f);
                Paint.strand(d, Tex.STREAK, true, low, ctrl, tip, 10, 0.03f * s, 0xFFFFFF, a, 0f, 0f, 0.5f);
                Paint.flash(d, tip, 0.3f * s, GLINT, 0.8f * a);
            }
            // CONTACT: a grit ring + dust gout anchored on the frozen floor
            if (grit != null) {
                grit.draw(d, t, 1f);
            }
            // Local snapshot so the whole burst reads one floor value.
            Vec3 g = floor;
            // Seed offset by 3 so this burst does not use the grit Debris seed.
            Paint.burst(t, 8, 18f, 2f, seed + 3, (i, l, age) -> {
                Vec3 q = g.add(signed(i, 1) * 0.45 - face.x * 0.4 * l, 0.2 + 1.5 * Draw.easeOut(l)
                        * (0.5 + 0.5 * rand(i, 2)), signed(i, 3) * 0.45 - face.z * 0.4 * l);
                float near = EvolvedFxB.nearFade(d, q, 1f, 2.5f);
                if (near > 0f) {
                    Paint.sprite(d, Tex.SMOKE, false, q, 0.35f + 0.6f * l, i * 1.3f,
                            Paint.frame(Tex.SMOKE, age, 8f, false), DUST, 0.5f * (1 - l) * near);
                }
            });
        }
    }

    // ── the squirts: staggered acid jets ────────────────────────────────────────────────────────

    /**
     * A few rapid acid jets along the cue's pos→pos+dir line — each squirt a streak racing out with
     * drooping droplets, splatting at its tip, then fumes seeping off the end. Staggered pulses sell
     * the rapid-squirt read instead of one slow arc.
     */
    static final class AcidSquirt extends Effect {
        private static final int PULSES = 3;
        private static final int DROPS = 8;
        private static final int SPLASH = 6;
        private static final float GAP = 2.5f;    // ticks between staggered pulses
        private static final float FLIGHT = 3f;   // ticks for one squirt to land at the tip
        private final Vec3 unit, side, end;
        private final float len;

        AcidSquirt(Vfx.CueS2C c) {
            super(c);
            // At least 0.3 long, so a zero dir still gives a short squirt.
            this.len = (float) Math.max(0.3, dir.length());
            this.unit = dir.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : dir.normalize();
            // Crossing with UP gives zero for a vertical dir, hence the +X fallback below.
            Vec3 x = unit.cross(Draw.UP);
            this.side = x.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : x.normalize();
            this.end = pos.add(unit.scale(len));
        }

        @Override
        protected int tail() {
            return 24;
        }

        @Override
        protected void render(Draw d) {
            float t = time(d);
            for (int p = 0; p < PULSES; p++) {
                // Effectively-final copy of the pulse index, needed because the splat lambda below
                // cannot capture the loop variable p.
                int pp = p;
                // Pulse p starts p·GAP ticks in: at 0, 2.5 and 5.
                float since = t - p * GAP;
                if (since < 0) {
                    continue;
                }
                // the jet: a streak racing out to the tip, then fading
                float jet = Draw.clamp01(since / FLIGHT);
                // A jet fades over the 2 ticks after it lands.
                float ja = 1.0f - Draw.ramp(since, FLIGHT, FLIGHT + 2f);
                if (ja > 0.004f) {
                    Vec3 mid = pos.add(unit.scale(len * jet * 0.5f));
                    Paint.along(d, Tex.STREAK, false, mid, unit, len * jet * 0.5f, 0.075f, ACID_DEEP, 0.5f * ja);
                    Paint.along(d, Tex.STREAK, true, mid, unit, len * jet * 0.5f, 0.045f, ACID, 0.8f * ja);
                }
                // the droplets flying the same road, drooping as they go
                for (int i = 0; i < DROPS; i++) {
                    // Drops trail each other by 0.12 ticks; the eight span 0.84 ticks behind the
                    // jet head.
                    float age = since - i * 0.12f;
                    float u = age / FLIGHT;
                    if (u < 0 || u > 1) {
                        continue;
                    }
                    // Index unique per pulse and drop, so the random offsets differ between
                    // pulses.
                    int k = p * DROPS + i;
                    Vec3 q = pos.add(unit.scale(len * u)).add(side.scale(signed(k, 1) * 0.09 * u))
                            .add(0, signed(k, 2) * 0.06 * u - 0.12 * len * u * (1 - u), 0);
                    // near-only: cull the far field by distance
                    float near = EvolvedFxB.nearFade(d, q, 0.6f, 1.6f);
                    if (near <= 0f) {
                        continue;
                    }
                    d.alpha(Tex.DROPLET).sprite(q, 0.07f, 0f, Draw.argb(0.85f * near, ACID_DEEP));
                    d.add(Tex.SPARK).sprite(q, 0.05f, 0f, Draw.argb(0.9f * near, ACID));
                }
                // the splat at the tip
                float hit = since - FLIGHT;
                if (hit < 0) {
                    continue;
                }
                Paint.flash(d, end, 0.3f, ACID, 0.55f * (1 - Draw.ramp(hit, 0, 3)));
                // Each pulse gets its own seed, so the three splats spray differently.
                Paint.burst(hit, SPLASH, 10f, 1f, seed + pp, (i, l, age) -> {
                    Vec3 v = Draw.dir(seed + pp, i);
                    Vec3 q = end.add(v.x * 0.5 * l, Math.abs(v.y) * 0.4 * l - 0.6 * l * l, v.z * 0.5 * l);
                    // splat droplets only near the eye
                    float near = EvolvedFxB.nearFade(d, q, 0.6f, 1.6f);
                    if (near <= 0f) {
                        return;
                    }
                    d.alpha(Tex.DROPLET).sprite(q, 0.06f, 0f, Draw.argb((1 - l) * near, ACID_DEEP));
                    d.add(Tex.SPARK).sprite(q, 0.045f, 0f, Draw.argb((1 - l) * near, ACID));
                });
            }
            // the pool: fumes seeping off the tip after the volley
            Paint.stream(t - FLIGHT, 1.4f, 20f, 11f, (i, f, age) -> {
                Vec3 q = end.add(signed(i, 5) * 0.25, 0.05 + f * 0.6, signed(i, 6) * 0.25);
                float near = EvolvedFxB.nearFade(d, q, 0.8f, 2f);
                if (near <= 0f) {
                    return;
                }
                Paint.sprite(d, Tex.SMOKE, false, q, 0.18f + 0.3f * f, i * 1.3f,
                        Paint.frame(Tex.SMOKE, age, 6f, false), FUME, 0.35f * Draw.hump(f) * near);
                if (i % 2 == 0) {
                    d.add(Tex.SPARK).sprite(end.add(signed(i, 7) * 0.2, 0.05 + f * 0.25, signed(i, 8) * 0.2),
                            0.035f, 0f, Draw.argb(0.7f * (1 - f) * near, ACID));
                }
            });
        }
    }

    // ── the spit: a venom blob in flight ────────────────────────────────────────────────────────

    /**
     * A dense venom blob travelling along dir for life ticks with a short trail and a trickle left
     * behind, then a burst at the end point and a lingering seep around the target's middle.
     */
    static final class VenomSpit extends Effect {
        private final Vec3 end;
        private final Vec3 back;
        private final float speed;

        VenomSpit(Vfx.CueS2C c) {
            super(c);
            // E.g. a step of 0.4 per tick over 20 ticks puts the end 8 blocks out.
            this.end = pos.add(dir.scale(life));   // dir is the per-tick step, life the flight time
            this.back = dir.lengthSqr() < 1.0e-8 ? Draw.UP : dir.normalize();
            this.speed = (float) dir.length();
        }

        @Override
        protected int tail() {
            return 20;
        }

        @Override
        protected void render(Draw d) {
            float t = time(d);
            if (t < life) {
                Vec3 g = pos.add(dir.scale(t));
                // the blob's wake: a short trail streaking back where it came from
                float trail = Math.min(t, 5f) * speed;
                Vec3 mid = g.subtract(back.scale(trail * 0.5f));
                Paint.along(d, Tex.STREAK, false, mid, back, trail * 0.5f, 0.05f, VENOM_DEEP, 0.55f);
                Paint.along(d, Tex.STREAK, true, mid, back, trail * 0.5f, 0.025f, VENOM, 0.7f);
                // the blob itself: a dark halo, a droplet body, a glow and a bright core, near-culled
                float near = EvolvedFxB.nearFade(d, g, 0.6f, 1.6f);
                if (near > 0f) {
                    d.alpha(Tex.GLOW).sprite(g, 0.24f, 0f, Draw.argb(0.55f * near, 0x1A0A26));
                    d.alpha(Tex.DROPLET).sprite(g, 0.13f, t * 0.3f, Draw.argb(0.95f * near, VENOM_DEEP));
                    d.add(Tex.GLOW).sprite(g, 0.3f, 0f, Draw.argb(0.45f * near, VENOM));
                    d.add(Tex.GLOW_CORE).sprite(g, 0.07f, 0f, Draw.argb(0.8f * near, 0xE8FFC8));
                }
                // a trickle left hanging on the path behind it
                Paint.stream(t, 0.5f, 7f, life, (i, f, age) -> {
                    Vec3 q = pos.add(dir.scale(i * 0.5f)).add(signed(i, 1) * 0.05, -0.02 * age * age,
                            signed(i, 2) * 0.05);
                    d.add(Tex.SPARK).sprite(q, 0.035f, 0f,
                            Draw.argb(0.8f * (1 - f), i % 2 == 0 ? VENOM : VENOM_DEEP));
                });
            }
            // The burst starts exactly when the flight ends.
            float ht = t - life;
            if (ht < 0) {
                return;
            }
            // the BURST at the end point: a pop + droplet spray
            Paint.flash(d, end, 0.35f, VENOM, 0.6f * (1 - Draw.ramp(ht, 0, 3)));
            Paint.burst(ht, 12, 12f, 1.5f, seed, (i, l, age) -> {
                Vec3 v = Draw.dir(seed, i);
                Vec3 q = end.add(v.x * 0.6 * l, Math.abs(v.y) * 0.5 * l - 0.8 * l * l, v.z * 0.6 * l);
                float near = EvolvedFxB.nearFade(d, q, 0.6f, 1.6f);
                if (near <= 0f) {
                    return;
                }
                d.alpha(Tex.DROPLET).sprite(q, 0.065f, 0f, Draw.argb((1 - l) * near, VENOM_DEEP));
                d.add(Tex.SPARK).sprite(q, 0.06f, 0f,
                        Draw.argb((1 - l) * near, i % 3 == 0 ? VENOM_DEEP : VENOM));
            });
            // the lingering seep around the target's middle
            Entity t2 = target();
            // The seep is skipped without a target, when viewedFromInside holds, and after 18
            // ticks, where its fade-out ends.
            if (t2 == null || viewedFromInside(d, t2) || ht >= 18f) {
                return;
            }
            Vec3 at = middle(t2, d, end);
            float h = t2.getBbHeight();
            float out = 1.0f - Draw.ramp(ht, 8f, 18f);
            // Fixed five puffs, fading in over 2 ticks and out from 8 to 18.
            for (int i = 0; i < 5; i++) {
                Vec3 q = at.add(signed(i, 11) * 0.35, (rand(i, 12) - 0.5) * h * 0.7 + ht * 0.02,
                        signed(i, 13) * 0.35);
                Paint.sprite(d, Tex.SMOKE, false, q, 0.3f + 0.02f * ht, i * 1.3f,
                        Paint.frame(Tex.SMOKE, ht, 6f, false), i % 2 == 0 ? VENOM : VENOM_DEEP,
                        0.3f * Draw.ramp(ht, 0, 2) * out);
            }
        }
    }

    // ── the tunnel: seams opened behind a moving bore ──────────────────────────────────────────

    /**
     * A bore travelling from the cue pos toward the target, cutting a cracked seam every few ticks
     * (at most {@code SLOTS}) that stays open with dust bubbling out, while the bore itself churns
     * earth and rocks along the floor.
     */
    static final class Tunnel extends Effect {
        private static final int STEP = 4;
        private static final int SLOTS = 12;
        private final Vec3[] spots = new Vec3[SLOTS];
        private final int[] born = new int[SLOTS];
        private final Debris[] grit = new Debris[SLOTS];
        private final Ground.Patch[] cracks = new Ground.Patch[SLOTS];
        private int n;
        private Vec3 prev = pos, now = pos;   // the bore anchor tracked with the target

        Tunnel(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected int tail() {
            // Seams stay drawn up to 44 ticks after they open, so the tail outlasts the last one.
            return 50;
        }

        @Override
        public void update() {
            // Shift before the early return: once the bore stops, prev catches up to now and the
            // partial-tick lerp in render holds still.
            prev = now;
            if (level == null || age > life) {
                return;
            }
            Entity t = target();
            Vec3 to = t == null ? pos : t.position();   // stays at the cue pos when untracked
            // Progress is age/life along pos→target, re-read each tick, so a moving target bends
            // the bore's path.
            Vec3 m = pos.lerp(to, Draw.clamp01((float) age / life));
            // Probed from half a block up so a floor level with the anchor is still found; NaN
            // means no floor and keeps the path height.
            double fy = Ground.floorAt(level, m.x, m.y + 0.5, m.z);
            now = new Vec3(m.x, Double.isNaN(fy) ? m.y : fy, m.z);
            // Seams open at ages 1, 5, 9, …; SLOTS caps them at 12, so the last one can open at
            // age 45 and any later life only moves the bore.
            if (age % STEP == 1 && n < SLOTS) {
                spots[n] = now;
                born[n] = age;
                grit[n] = new Debris(level, now, seed + n, 5, 0.05f, 0.16f, 0.12f);
                cracks[n] = Ground.sample(level, now, 1.2f, 6);   // the seam's ground (local, frozen)
                n++;
                Shake.add(now, 0.2f, 5);
            }
        }

        @Override
        protected void render(Draw d) {
            float t = time(d);
            // each seam opens where the bore passed and stays; dust bubbles up out of it
            for (int s = 0; s < n; s++) {
                float since = t - born[s];
                // Each scar begins at its seam's birth tick and ends 44 ticks later.
                EpicB.scar(d, cracks[s], Tex.CRACK, false, spots[s], 0.5f + 0.25f * rand(s, 9),
                        rand(s, 10) * 6f, t, born[s], 2f, born[s] + 44f, CRACK_DARK, 0.8f);
                grit[s].draw(d, since, 1f);
                for (int j = 0; j < 2; j++) {
                    // Two bubbles per seam, 1.5 ticks apart, each rising for 16 ticks.
                    float f = (since - j * 1.5f) / 16f;
                    if (f < 0 || f >= 1) {
                        continue;
                    }
                    Vec3 q = spots[s].add(signed(s * 2 + j, 21) * 0.35, 0.2 + 0.8 * f,
                            signed(s * 2 + j, 22) * 0.35);
                    float near = EvolvedFxB.nearFade(d, q, 1f, 2.5f);   // up to 24 bubbles in flight
                    if (near > 0f) {
                        Paint.sprite(d, Tex.SMOKE, false, q, 0.4f + 0.7f * f, s + j * 2f,
                                Paint.frame(Tex.SMOKE, since, 8f, false), DUST, 0.45f * Draw.hump(f) * near);
                    }
                }
            }
            // the bore itself: churned earth and hopping rocks at the moving anchor
            float out = 1.0f - Draw.ramp(t, life, life + 8f);
            // Skip the bore once it has fully faded, 8 ticks after life.
            if (out <= 0.004f) {
                return;
            }
            // Interpolating the last two tick positions by partialTick keeps the bore smooth
            // between ticks.
            Vec3 m = prev.lerp(now, d.partialTick);
            for (int i = 0; i < 4; i++) {
                Vec3 q = m.add(signed(i, 1) * 0.3, 0.12 + 0.1 * rand(i, 2) + 0.05 * Mth.sin(t * 1.7f + i),
                        signed(i, 3) * 0.3);
                Paint.sprite(d, Tex.SMOKE, false, q, 0.42f + 0.15f * rand(i, 4), t * 0.05f + i,
                        Paint.frame(Tex.SMOKE, t + i * 3f, 8f, true), i % 2 == 0 ? EARTH_DARK : EARTH,
                        0.75f * out);
            }
            for (int i = 0; i < 3; i++) {
                // Absolute sine keeps the rocks above the anchor, bouncing.
                float hop = Math.abs(Mth.sin(t * 0.9f + i * 2.1f)) ;
                Vec3 q = m.add(signed(i, 5) * 0.25, 0.18 + 0.25 * hop, signed(i, 6) * 0.25);
                Paint.sprite(d, Tex.ROCKS, false, q, 0.09f + 0.04f * rand(i, 7), t * 0.4f + i,
                        EpicC.BARE_ROCK[i % EpicC.BARE_ROCK.length], 0xFFFFFF, out);
            }
        }
    }

    // ── the eruption: the ground bursting at the cue pos ───────────────────────────────────────

    /**
     * The ground bursting open at the cue pos: scorch and cracks under it, thrown chunks and grit,
     * a rock spray falling back, and a dust plume climbing and thinning.
     */
    static final class Eruption extends Effect {
        private final float r;
        private Ground.@Nullable Patch ground;
        private @Nullable Debris chunks, grit;

        Eruption(Vfx.CueS2C c) {
            super(c);
            this.r = Math.max(0.8f, size);
        }

        @Override
        protected int tail() {
            return 44;
        }

        @Override
        public void update() {
            if (age == 1) {
                Shake.kick(pos, Draw.UP, 1.2f, 6);
            }
            // Created once, on the first tick with a level; grit and ground are set with chunks,
            // so only chunks is checked.
            if (chunks == null && level != null) {
                chunks = new Debris(level, pos, seed, 18, 0.11f * r, 0.42f, 0.24f);
                grit = new Debris(level, pos, seed + 7, 14, 0.2f, 0.22f, 0.1f);
                ground = Ground.sample(level, pos, r * 1.6f, 10);  // frozen around the burst
            }
        }

        @Override
        protected void render(Draw d) {
            float t = time(d);
            float until = life + tail();
            // scorch first, cracks riding it
            EpicB.scar(d, ground, Tex.SCORCH, false, pos, r * 0.8f, rand(0, 2) * 6f, t, 0f, 1f, until,
                    EARTH_DARK, 0.7f);
            EpicB.scar(d, ground, Tex.CRACK, false, pos, r * 1.3f, rand(0, 1) * 6f, t, 0f, 2f, until,
                    CRACK_DARK, 0.9f);
            // the chunks tumble out; the grit rides right behind them
            if (chunks != null) {
                chunks.draw(d, t, 1f);
            }
            if (grit != null) {
                // Grit runs one tick behind the chunks.
                grit.draw(d, t - 1f, 1f);
            }
            // a ROCK SPRAY kicked out of the burst, falling back under gravity (ROCKS tile)
            Paint.burst(t, 10, 18f, 1f, seed, (i, l, age) -> {
                Vec3 v = Draw.dir(seed, i);
                double a = 2.4 + 1.2 * Math.abs(v.y);
                // Height starts at 0.3 and is back to 0 at l = 1, so every rock lands level with
                // the cue pos; with a = 2.4 it peaks near l ≈ 0.44 at about 0.83 above pos.
                Vec3 q = pos.add(v.x * 1.2 * l * r, 0.3 + a * l - (a + 0.3) * l * l, v.z * 1.2 * l * r);
                Paint.sprite(d, Tex.ROCKS, false, q, 0.12f + 0.08f * rand(i, 4), age * 0.4f + i,
                        EpicC.BARE_ROCK[i % EpicC.BARE_ROCK.length], 0xFFFFFF, 1f - Draw.ramp(l, 0.75f, 1f));
            });
            Paint.stream(t, 0.6f, 22f, 10f, (i, f, age) -> {
                // a dust plume climbing and THINNING as it rises
                float h = 3.2f * Draw.easeOut(f) * (0.4f + 0.6f * rand(i, 2));
                float spread = 0.35f * r * (0.5f + f);
                Vec3 q = pos.add(signed(i, 1) * spread, 0.2 + h, signed(i, 3) * spread);
                float near = EvolvedFxB.nearFade(d, q, 1f, 2.5f);
                if (near > 0f) {
                    Paint.sprite(d, Tex.SMOKE, false, q, (0.5f + 0.9f * f) * 0.6f * r, i * 1.1f,
                            Paint.frame(Tex.SMOKE, age, 8f, false), i % 3 == 0 ? EARTH_DARK : DUST,
                            0.6f * (1 - f) * near);
                }
            });
        }
    }

    // ── the hop: wings beating over a dust scatter ─────────────────────────────────────────────

    /**
     * A dust ring scattered from the launch spot, then for the cue's life a pair of beating light
     * wings on the caster's back with a sparkle at each wingtip.
     */
    static final class WingHop extends Effect {
        private @Nullable Vec3 launch;   // frozen on the first live tick

        WingHop(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected int tail() {
            return 12;
        }

        @Override
        public void update() {
            // Frozen on the first tick; render falls back to pos until then.
            if (launch == null) {
                Entity e = entity();
                launch = e != null ? e.position() : pos;
            }
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            float t = time(d);
            // the take-off BURST: dust scattered outward from the launch spot
            Vec3 from = launch != null ? launch : pos;
            // Without the entity the dust ring assumes a 1.5-wide body.
            float w = e != null ? e.getBbWidth() : 1.5f;
            Paint.burst(t, 12, 16f, 3f, seed, (i, l, age) -> {
                float ang = rand(i, 1) * (float) (Math.PI * 2);
                float rr = w * 0.4f + (1.6f + 0.8f * rand(i, 2)) * Draw.easeOut(l);
                Vec3 q = from.add(Mth.cos(ang) * rr, 0.15 + 0.35 * l, Mth.sin(ang) * rr);
                float near = EvolvedFxB.nearFade(d, q, 1f, 2.5f);
                if (near > 0f) {
                    Paint.sprite(d, Tex.SMOKE, false, q, 0.45f + 0.9f * l, ang,
                            Paint.frame(Tex.SMOKE, age, 8f, false), DUST, 0.5f * (1 - l) * near);
                }
            });
            if (e == null) {
                return;
            }
            // the wings fade in and out within the cue's life
            float on = Draw.ramp(t, 0f, 3f) * (1.0f - Draw.ramp(t, life - 3f, life));
            if (on <= 0.004f) {
                return;
            }

            // the wing BUZZ from the caster's live pose: each wing a light panel with a bright
            // wingtip sparkle, flapping out of phase with the other
            float h = e.getBbHeight();
            // Horizontal facing from yaw alone, ignoring pitch.
            Vec3 f = Vec3.directionFromRotation(0f, e.getYRot());
            Vec3 right = new Vec3(-f.z, 0, f.x);
            // the wing root on the upper back
            Vec3 back = feet(e, d, pos).add(0, h * 0.85, 0).subtract(f.scale(w * 0.15));
            for (int k = -1; k <= 1; k += 2) {
                // The two wings beat 0.6 rad out of phase.
                float flap = Mth.sin(t * 9.5f + (k > 0 ? 0f : 0.6f));
                // Flap in [-1, 1] swings the wing ±0.5 rad; the 0.25 lift keeps it raised before
                // normalising.
                Vec3 out = right.scale(k * Mth.cos(0.5f * flap)).add(0, 0.25 + 0.45 * Mth.sin(0.5f * flap), 0)
                        .normalize();
                Vec3 c = back.add(out.scale(w * 0.55)).subtract(f.scale(w * 0.2));
                Vec3 ax = out.scale(w * 0.5), ay = f.scale(-w * 0.42);
                d.alpha(Tex.GLOW).panel(c.x, c.y, c.z, (float) ax.x, (float) ax.y, (float) ax.z,
                        (float) ay.x, (float) ay.y, (float) ay.z, Tex.FULL,
                        Draw.argb(0.14f * on, WING_DARK));
                d.add(Tex.GLOW).panel(c.x, c.y, c.z, (float) ax.x, (float) ax.y, (float) ax.z,
                        (float) ay.x, (float) ay.y, (float) ay.z, Tex.FULL,
                        Draw.argb(0.28f * on * (0.7f + 0.3f * Math.abs(flap)), WING));
                // Sparkle sits at c + ax, along the wing's outward axis.
                d.add(Tex.SPARKLE).sprite(c.add(ax), 0.08f, t * 0.3f, Draw.argb(0.6f * on, 0xFFFFFF));
            }
        }
    }

    // ── the call: rings pulsing out from the head ──────────────────────────────────────────────

    static final class Call extends Effect {
        Call(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected int tail() {
            return 10;
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            if (e == null) {
                return;
            }
            float t = time(d);
            int col = tint(color);
            // the head glow: a heartbeat of light at the caster's head
            Vec3 head = e.getPosition(d.partialTick).add(0, e.getBbHeight() * 0.95, 0)
                    .add(Vec3.directionFromRotation(0f, e.getYRot()).scale(e.getBbWidth() * 0.5));
            float out = 1.0f - Draw.ramp(t, life, life + tail());
            for (int i = 0; i < 4; i++) {
                // Four rings a quarter period apart on a 10-tick cycle, each growing from 0.3 to
                // 3.5 as it fades.
                float ph = ((t / 10f) + i * 0.25f) % 1f;
                Paint.circle(d, Tex.RING_SOFT, head, Draw.UP, 0.3f + 3.2f * ph, 0f, col,
                        0.5f * (1 - ph) * out);
            }
            // Beats on sin(0.8t), about every 7.9 ticks, between 0.2 and 1.0 of the 0.5 peak.
            Paint.flash(d, head, 0.35f, col, 0.5f * out * (0.6f + 0.4f * Mth.sin(t * 0.8f)));
        }
    }
}
