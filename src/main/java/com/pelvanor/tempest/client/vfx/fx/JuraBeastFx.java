package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client effects for the Jura forest beasts.
 * <p>
 * <b>Spider Strike</b> is a pair of talon rakes or a backswing arc, followed by an impact. <b>Moth Dust</b> is a
 * cloud of smoke puffs and twinkling grains, some of them eye-coloured. <b>Silk Spit</b> is a bundle of strands
 * shooting from the caster to the target, with a light running along the line and a web on the end point.
 * <b>Silk Harvest</b> draws filaments from the cocoon to the player. <b>Bear Slam</b> is dust, a ground crack and
 * flung rocks. <b>Unicorn Horn</b> is a 24-point helix beam, or a rising ring with sparkles when summoned.
 */
public final class JuraBeastFx {

    private static final int STEEL = 0xDCE6F2, STEEL_GLINT = 0x9EC8FF;
    private static final int EARTH = 0x8A6E52;
    private static final int SCALE = 0xB89AE8, SCALE_DEEP = 0x5C3C8E;
    private static final int EYE = 0xF2924A;
    private static final int SILK = 0xF4F0E4, SILK_GOLD = 0xFFF0C8;
    private static final int DUST = 0xB4A08A;
    private static final int HORN = 0xEAF4FF, HORN_GLOW = 0x9CCCFF;

    private JuraBeastFx() {}

    /**
     * Kinds not handled here return null.
     */
    public static @Nullable Effect create(Vfx.Kind kind, Vfx.CueS2C cue) {
        return switch (kind) {
            case SPIDER_STRIKE -> new SpiderStrike(cue);
            case MOTH_DUST -> new MothDust(cue);
            case SILK_SPIT -> new SilkSpit(cue);
            case SILK_HARVEST -> new SilkHarvest(cue);
            case BEAR_SLAM -> new BearSlam(cue);
            case UNICORN_HORN -> new UnicornHorn(cue);
            default -> null;
        };
    }

    /**
     * A zero or vertical vector has no horizontal part. It falls back to +Z here, because
     * normalizing it would not give a usable heading.
     */
    private static Vec3 flat(Vec3 v) {
        final Vec3 f = new Vec3(v.x, 0, v.z);
        return f.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : f.normalize();
    }

    /**
     * Talon rakes ({@code param} below 0.5) or a backswing arc behind the body, then an impact flash with flung
     * rocks and a puff of smoke.
     */
    static final class SpiderStrike extends Effect {
        SpiderStrike(Vfx.CueS2C c) {super(c);}

        protected int tail() {return 8;}

        @Override
        public void update() {
            // This runs only on the first update. A zero direction kicks straight down.
            if (this.age == 0)
                Shake.kick(this.pos, this.dir.lengthSqr() > 1.0e-6 ? this.dir.normalize() : Draw.UP.reverse(), 1.2f, 5);
        }

        @Override
        protected void render(Draw g) {
            final float a = time(g);
            final Vec3 f = flat(this.dir);
            // This is the horizontal perpendicular of f. For example, f = (0, 0, 1) gives right =
            // (1, 0, 0).
            final Vec3 right = new Vec3(f.z, 0, -f.x);
            final float reach = Math.max(1.5f, this.size);

            if (this.param < 0.5f) {
                // Two taloned rakes: streaks sweeping in from above and behind, one on each side.
                for (int k = -1; k <= 1; k += 2) {
                    final float t = Draw.clamp01(a / 3f);
                    final Vec3 from = this.pos.add(right.scale(k * 0.9)).add(0, 1.6, 0).subtract(f.scale(0.8));
                    final Vec3 mid = from.lerp(this.pos.add(right.scale(k * 0.25)), Draw.easeIn(t));
                    final float fade = 1 - Draw.ramp(a, 4, 9);
                    Paint.along(g, Tex.STREAK, true, mid.lerp(from, 0.3), mid.subtract(from), 0.6f, 0.06f, STEEL
                        , 0.9f * fade);
                    Paint.flash(g, mid, 0.18f, STEEL_GLINT, 0.8f * fade);
                }
            } else {
                // The backswing: a crescent growing from behind the body.
                final float sweep = Draw.easeOut(Draw.clamp01(a / 4f));
                // The arc always starts at −1.3 and widens to +1.3, a 2.6 radian sweep, as sweep
                // reaches 1.
                final float lo = -1.3f, hi = -1.3f + 2.6f * sweep;
                final float fade = 1 - Draw.ramp(a, 5, 10);
                if (fade > 0 && hi - lo > 0.05f) {
                    Vec3 centre = this.pos.subtract(f.scale(reach * 0.6)).add(0, 0.7, 0);
                    // The dark alpha-blended layer is drawn before the additive edge, so the edge
                    // stays bright on top.
                    g.alpha(Tex.BLADE_ARC).arc(centre, f, right, 0.6f * reach, 1.1f * reach, 0.1f, lo, hi, 32, 0, 1
                        , Draw.argb(0, 0x30384A), Draw.argb(0.7f * fade, 0x30384A)); // dark under-layer
                    g.add(Tex.BLADE_ARC).arc(centre, f, right, 0.6f * reach, 1.1f * reach, 0.1f, lo, hi, 32, 0, 1
                        , Draw.argb(0, STEEL), Draw.argb(fade, STEEL)); // bright steel edge
                }
            }

            // Impact: a flash, flung rocks and a puff of earth-coloured smoke.
            final float hit = a - 3;
            // The impact starts 3 ticks in, in both branches. Returning early skips only the
            // impact part.
            if (hit < 0) return;
            Paint.flash(g, this.pos.add(0, 0.3, 0), 0.5f, STEEL_GLINT, 0.9f * (1 - Draw.ramp(hit, 0, 4)));
            for (int i = 0; i < 9; i++) {
                final float k = hit / 14f;
                // k is the same for every rock, so once one rock has finished they all have, and
                // the loop can stop.
                if (k >= 1) break;
                final Vec3 v = Draw.dir(this.seed, i);
                // The height is the parabola 0.2 + |v.y|·1.4k − 1.6k². For a straight-up direction
                // it ends exactly at 0 when k = 1. Shallower directions end below the start.
                final Vec3 at = this.pos.add(v.x * 0.9 * k, 0.2 + Math.abs(v.y) * 1.4 * k - 1.6 * k * k, v.z * 0.9 * k);
                Paint.sprite(g, Tex.ROCKS, false, at, 0.1f + 0.08f * rand(i, 3), hit * 0.4f + i
                    , EpicC.BARE_ROCK[i % EpicC.BARE_ROCK.length], 0xFFFFFF, 1 - Draw.ramp(k, 0.7f, 1));
            }
            Paint.sprite(g, Tex.SMOKE, false, this.pos.add(0, 0.3 + hit * 0.03, 0), 0.6f + hit * 0.06f, this.seed % 7
                , Paint.frame(Tex.SMOKE, hit, 12, false), EARTH, 0.45f * (1 - Draw.ramp(hit, 3, 12)));
        }
    }

    /**
     * A cloud the size of the cast radius: smoke puffs and individual lit grains, each waking on its own stagger,
     * flickering and drifting down, all fading out near the end of the effect's life.
     */
    static final class MothDust extends Effect {
        MothDust(Vfx.CueS2C c) {super(c);}

        protected int tail() {return 20;}

        @Override
        protected void render(Draw g) {
            final float a = time(g);
            final Vec3 f = this.dir.lengthSqr() < 1.0e-6 ? new Vec3(0, -0.3, 1).normalize() : this.dir.normalize();
            final float r = Math.max(1.5f, this.size);
            // Fading begins 10 ticks before life ends and reaches zero at life plus tail.
            final float fade = Math.max(0, 1 - Draw.ramp(a, this.life - 10, this.life + tail()));

            // The body: a few smoke puffs spreading out along the facing and sinking.
            for (int i = 0; i < 12; i++) {
                final float birth = 2 * rand(i, 1);
                final float u = a - birth;
                if (u < 0) continue;
                // Only the seed and index choose each puff's heading, so a puff keeps its heading
                // from frame to frame.
                final Vec3 q = f.add(Draw.dir(this.seed, i).scale(0.7)).normalize();
                final float k = Draw.easeOut(Math.min(1, u / 14f));
                final Vec3 at = this.pos.add(q.scale(r * 0.55 * k)).add(0, -0.012 * u, 0);
                final float al = 0.32f * Draw.ramp(u, 0, 3) * fade;
                Paint.sprite(g, Tex.SMOKE, false, at, (0.5f + 0.9f * k) * r * 0.4f, i * 1.3f + u * 0.02f
                    , Paint.frame(Tex.SMOKE, u, 6, false), i % 3 == 0 ? SCALE_DEEP : SCALE, al);
            }

            // The grains: many sparkles, each with its own phase and flicker.
            for (int i = 0; i < 40; i++) {
                final float birth = 3 * rand(i, 11);
                final float u = a - birth;
                if (u < 0) continue;
                // A wide deterministic scatter around the facing.
                final Vec3 lobe = f.add(Draw.dir(this.seed, i + 40).scale(0.9)).normalize();
                final float k = Draw.easeOut(Math.min(1, u / 10f));
                Vec3 at = this.pos.add(lobe.scale(r * (0.1 + 0.6 * rand(i, 12)) * k));
                at = at.add(0.15 * Mth.sin(u * 0.2f + i), -0.02 * u, 0.15 * Mth.cos(u * 0.17f + i)); // the drift
                // The flicker swings between 0.2 and 1.0.
                final float flick = 0.6f + 0.4f * Mth.sin(u * 0.9f + i * 2.1f);
                final float al = Draw.ramp(u, 0, 2) * fade * flick;
                // Indices 0, 9, 18, 27 and 36 are eye-coloured, which is 5 of the 40 grains. The
                // rest alternate between two lilacs.
                final int rgb = i % 9 == 0 ? EYE : (i % 2 == 0 ? SCALE : 0xF2ECFF);
                g.add(Tex.SPARKLE).sprite(at, 0.07f + 0.05f * rand(i, 13), u * 0.3f, Draw.argb(0.85f * al, rgb));
            }
        }
    }

    /**
     * Strands shooting out from the caster to the target (or along the cue direction without one), a flash running
     * along the line, and a web settling on the end point once full reach is hit.
     */
    static final class SilkSpit extends Effect {
        SilkSpit(Vfx.CueS2C c) {super(c);}

        protected int tail() {return 10;}

        @Override
        protected void render(Draw g) {
            final float a = time(g);
            final Entity who = target();
            // Without a target, the length of dir sets the reach.
            final Vec3 end = who != null
                ? who.getPosition(g.partialTick).add(0, who.getBbHeight() * 0.45, 0)
                : this.pos.add(this.dir);
            final float shoot = Draw.easeOut(Draw.clamp01(a / 4f));
            final float fade = 1 - Draw.ramp(a, this.life - 6, this.life + tail());

            final Vec3 tip = this.pos.lerp(end, shoot);
            Vec3 along = end.subtract(this.pos);
            final Vec3 perp = along.cross(Draw.UP);
            // The cross product with UP vanishes when the line is vertical or has zero length, so
            // +X stands in as the sideways axis.
            final Vec3 right = (perp.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : perp.normalize());
            final double len = along.length();

            // The bundle: 9 strands, whipping while they shoot out, then settling.
            final float fray = 1 - Draw.ramp(a, 3, 9);
            for (int i = -4; i <= 4; i++) {
                final float whip = Mth.sin(a * 0.9f + i) * 0.1f * (1 - shoot);
                // Each strand's sideways spread grows with the line length, capped at 6. For
                // example, at len 10 the outer strands sit 0.44 × 6 = 2.64 to each side at the
                // midpoint.
                Vec3 mid = this.pos.lerp(tip, 0.45).add(right.scale((float) Math.min(len, 6) * (0.11f * i + whip)));
                // Java's & works on two's complement, so negative indices alternate too (-4 & 1 is
                // 0, -3 & 1 is 1). Neighbouring strands therefore always lift by different
                // amounts.
                mid = mid.add(0, (0.05 + 0.03 * (i & 1)) * len, 0); // the alternating sag -- never dead parallel
                final float w = (i >= -1 && i <= 1 ? 0.07f : 0.05f) * (0.7f + 0.6f * fray);
                // The cream mass, then the near-white core down the middle of it, scrolled and phased apart.
                Paint.strand(g, Tex.THREAD, false, this.pos, mid, tip, 12, w, SILK, 0.9f * fade, a * 0.3f + i, 0.06f, 0);
                Paint.strand(g, Tex.THREAD, true, this.pos, mid, tip, 12, w * 0.6f, 0xFFFFFF
                    , (0.55f + 0.4f * fray) * fade, a * 0.6f + i, 0.06f, 0);
                // One streak on each strand, pointing sideways and forward.
                final Vec3 hang = Paint.curve(this.pos, mid, tip, 0.3f + 0.08f * (i + 4));
                Paint.along(g, Tex.STREAK, true, hang, right.scale(signed(i + 4, 7)).add(along.normalize().scale(0.6))
                    , 0.25f, 0.03f, 0xFFFFFF, 0.7f * fray * fade);
            }
            // The muzzle blast at the caster, and a glow along the first part of the line.
            Paint.flash(g, this.pos, 0.45f, SILK_GOLD, 0.9f * fray + 0.2f * fade);
            Paint.along(g, Tex.BEAM_GLOW, true, this.pos.lerp(tip, 0.25), along, (float) (len * 0.25), 0.25f * fray
                , 0xFFFFFF, 0.6f * fray * fade);

            // The traveling zip: a light running in a straight line from the caster to the tip, over and over.
            final float phase = a * 0.25f % 1;
            Paint.flash(g, this.pos.lerp(tip, phase), 0.1f, SILK_GOLD, 0.6f * fade);

            if (shoot >= 0.99f) {
                // At full reach the web settles on the end point.
                final float settle = fade * Draw.easeOutBack(Draw.clamp01((a - 4) / 4f));
                g.alpha(Tex.WEB).sprite(end, 0.55f * Math.max(0.6f, this.size) * settle, this.seed % 6
                    , Draw.argb(0.85f * fade, SILK));
            }
        }
    }

    /**
     * Filaments stitching from the cocoon to the player while the effect runs, with droplets falling off the cocoon.
     */
    static final class SilkHarvest extends Effect {
        SilkHarvest(Vfx.CueS2C c) {super(c);}

        protected int tail() {return 8;}

        @Override
        protected void render(Draw g) {
            final float a = time(g);
            final Entity cocoon = entity(), me = target();
            final Vec3 from = cocoon == null ? this.pos : cocoon.getPosition(g.partialTick).add(0, cocoon.getBbHeight() * 0.55, 0);
            // Without a player, the filaments run to a point 1 up and 1 along +Z.
            final Vec3 to = me == null ? from.add(0, 1, 1) : me.getPosition(g.partialTick).add(0, me.getBbHeight() * 0.55, 0);
            final float fade = 1 - Draw.ramp(a, this.life - 6, this.life + tail());

            // Three slow precessing filaments: each a sag-curve between the two anchors.
            for (int i = 0; i < 3; i++) {
                // The three filaments sit 120° apart and turn 0.35 radians per tick.
                final float ang = a * 0.35f + i * 6.2831855f / 3f;
                final Vec3 jitter = from.add(Mth.cos(ang) * 0.3, 0.2 * Mth.sin(a * 0.2f + i), Mth.sin(ang) * 0.3);
                // The midpoint is lifted by 0.4, 0.5 and 0.6, so each filament bows upward by a
                // different amount.
                final Vec3 sag = jitter.lerp(to, 0.5).add(0, 0.4 + 0.1 * i, 0);
                Paint.strand(g, Tex.THREAD, false, jitter, sag, to, 12, 0.025f, SILK, 0.75f * fade
                    , a * 0.5f, 0.15f, 0.1f);
                Paint.strand(g, Tex.THREAD, true, jitter, sag, to, 12, 0.012f, SILK_GOLD, 0.55f * fade
                    , a * 0.8f, 0.15f, 0.1f);
            }
            // Droplets spreading out from the cocoon and sinking, one every two ticks.
            for (int i = 0; i < 10; i++) {
                // Droplet i is born at tick 2i and lives 16 ticks. The last one is born at tick
                // 18, and none repeat.
                final float u = a - i * 2f;
                if (u < 0 || u > 16) continue;
                final float k = u / 16f;
                final Vec3 at = from.add(Draw.dir(this.seed, i).scale(0.4 + 0.4 * k)).add(0, -0.5 * k, 0);
                g.add(Tex.SPARKLE).sprite(at, 0.06f, u * 0.3f, Draw.argb(0.8f * (1 - k) * fade, SILK_GOLD));
            }
        }
    }

    /**
     * A ground impact: dust puffs, a crack that opens and fades near the end, and rocks flung outward.
     */
    static final class BearSlam extends Effect {
        BearSlam(Vfx.CueS2C c) {super(c);}

        protected int tail() {return 10;}

        @Override
        public void update() {
            if (this.age == 0) {
                Shake.add(this.pos, 0.6f * Math.max(1, this.size), 8);
            }
        }

        @Override
        protected void render(Draw g) {
            final float a = time(g);
            final float r = Math.max(1.2f, this.size);
            final Vec3 at = this.pos.add(0, 0.05, 0);

            GroundBurst.puffs(g, this.seed, at, a, 0, 18, r * 0.2f, r * 1.2f, 12, DUST, 0.6f);
            // The overshooting ease briefly opens the crack past full size. It then shrinks to
            // nothing by life plus tail.
            final float open = Draw.easeOutBack(Draw.clamp01(a / 3f)) * (1 - Draw.ramp(a, this.life - 8, this.life + tail()));
            // The floor of 0.01 keeps the crack radius positive while open is zero.
            g.alpha(Tex.CRACK).ground(at.add(0, 0.02, 0), r * 0.55f * Math.max(0.01f, open), this.seed % 6
                , Draw.argb(0.8f * open, 0x2A2018));

            // Rocks: chips flung out along near-fixed angles, arcing up and falling.
            for (int i = 0; i < 10; i++) {
                // The base spacing is 36° between rocks.
                final float ang = i * 6.2831855f / 10f + signed(i, 2) * 0.3f;
                final float u = a - rand(i, 3) * 2f;
                if (u < 0) continue;
                final float k = u / 16f;
                // This continues rather than breaks because each rock has its own start delay, so
                // a later rock may still be in flight.
                if (k >= 1) continue;
                // The height 0.3 + 2.2k − 3.2k² peaks near k = 0.34 at about 0.68, and ends at
                // −0.7 when k = 1, so rocks fall past the start point.
                final Vec3 p = at.add(Mth.cos(ang) * r * 0.7 * k, 0.3 + 2.2 * k - 3.2 * k * k, Mth.sin(ang) * r * 0.7 * k);
                Paint.sprite(g, Tex.ROCKS, false, p, 0.12f + 0.1f * rand(i, 4), u * 0.5f
                    , EpicC.BARE_ROCK[i % EpicC.BARE_ROCK.length], 0xFFFFFF, 1 - Draw.ramp(k, 0.7f, 1));
            }
        }
    }

    /** {@code param} below 0.5 draws the horn's helix beam; otherwise the summon ring and sparkles. */
    static final class UnicornHorn extends Effect {
        UnicornHorn(Vfx.CueS2C c) {super(c);}

        protected int tail() {return 8;}

        @Override
        protected void render(Draw g) {
            final float a = time(g);
            if (this.param < 0.5f) {
                // A helix behind the position along the facing, spinning as it fades.
                final Vec3 f = this.dir.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : this.dir.normalize();
                // The three lines below build right, up and facing axes. The +X fallback covers a
                // facing that points straight up or down.
                final Vec3 right = f.cross(Draw.UP);
                final Vec3 r0 = right.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : right.normalize();
                final Vec3 up = r0.cross(f).normalize();
                final float hang = 1 - Draw.ramp(a, 3, 10);
                Vec3 prev = null;
                // There are 25 points and 24 segments. The first point only seeds prev.
                for (int i = 0; i <= 24; i++) {
                    final float t = i / 24f;
                    // The helix makes 2.5 turns along its length and spins 0.6 radians per tick.
                    final float s = t * 6.2831855f * 2.5f + a * 0.6f;
                    final float spiral = 0.22f * (1 - t); // tightening toward the tip
                    // At t = 0 the point sits 1.6 behind pos; at t = 1 it sits exactly on pos,
                    // where the radius has shrunk to zero.
                    final Vec3 p = this.pos.subtract(f.scale(1.6 * (1 - t))).add(r0.scale(Mth.cos(s) * spiral)).add(up.scale(Mth.sin(s) * spiral));
                    if (prev != null)
                        Paint.along(g, Tex.STREAK, true, prev.lerp(p, 0.5), p.subtract(prev), (float) prev.distanceTo(p) * 0.6f
                            , 0.035f, HORN_GLOW, 0.8f * hang * t);
                    prev = p;
                }
                Paint.flash(g, this.pos, 0.35f, HORN_GLOW, hang);
                g.add(Tex.FLARE).sprite(this.pos, 0.7f * (0.6f + 0.4f * hang), a * 0.1f, Draw.argb(0.8f * hang, HORN));
                return;
            }
            // The summon: a soft ring rising over the entity, with sparkles circling it.
            final Entity who = entity();
            final Vec3 base = who == null ? this.pos : who.getPosition(g.partialTick);
            final float w = who == null ? 1 : who.getBbWidth();
            // The ring rises from 0 to 1 over the effect's life.
            final float rise = Draw.clamp01(a / this.life);
            final float al = Draw.hump(rise);
            g.add(Tex.RING_SOFT).flat(base.add(0, 0.1 + 1.8 * rise, 0), Draw.UP, w * (0.9f + 0.3f * rise)
                , a * 0.05f, Tex.FULL, Draw.argb(0.6f * al, HORN_GLOW));
            for (int i = 0; i < 14; i++) {
                final float ang = i * 0.9f + a * 0.15f;
                // The heights wrap every 2.2 blocks, and each sparkle is offset 0.13 above the
                // last.
                final float h = ((rise * 2.2f) + i * 0.13f) % 2.2f;
                final Vec3 p = base.add(Mth.cos(ang) * w * 0.8, h, Mth.sin(ang) * w * 0.8);
                g.add(Tex.SPARKLE).sprite(p, 0.09f, a * 0.2f + i, Draw.argb(0.9f * al, i % 2 == 0 ? HORN : HORN_GLOW));
            }
        }
    }
}
