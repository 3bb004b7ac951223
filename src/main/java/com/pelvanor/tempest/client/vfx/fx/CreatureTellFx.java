/*
 * Renders creature wind-up tells. create returns a Tell for any kind, and the cue's param,
 * rounded, picks one of five looks. render draws nothing when the level is null or the param
 * matches no look. Each frame it computes an anchor from the entity's feet, yaw and the cue's dir,
 * applies one shared fade-in and fade-out factor, and dispatches to the matching look method. The
 * ground patch and grit debris are built on the first frame that needs them and reused afterwards,
 * so later frames redraw the same cracks and stones.
 */
package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Debris;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Ground;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Creature attack wind-ups ("tells"), chosen by the cue's param and placed at an anchor offset
 * from the entity's feet along its facing.
 */
public final class CreatureTellFx {
    /** Dust puffs at the feet and a little grit. */
    public static final int HEAVE = 0;
    /** Cracks spreading on the ground, dust and grit. */
    public static final int BRACE = 1;
    /** Energy gathering into the mouth with smoke around it. */
    public static final int BREATH = 2;
    /** A pulsing glow forming at the anchor. */
    public static final int GLOW = 3;
    /** Three kicks, each throwing rocks and a dust puff backward. */
    public static final int PAW = 4;

    /**
     * The fallback tint, used when the cue carries a colour of 0.
     */
    private static final int DUST = 0x8A8070;
    private static final int CRACK_DARK = 0x231D18;

    private CreatureTellFx() {
    }

    public static Effect create(Vfx.Kind kind, Vfx.CueS2C s) {
        return new Tell(s);
    }

    static final class Tell extends Effect {
        private final int look = Math.round(this.param);
        /**
         * A colour of 0 means no tint was sent, so dust colour is used instead.
         */
        private final int rgb = this.color == 0 ? DUST : this.color;
        /**
         * Both start null and are filled on the first heave or brace frame, using that frame's
         * anchor.
         */
        private Ground.@Nullable Patch ground;
        private @Nullable Debris grit;

        Tell(Vfx.CueS2C s) {
            super(s);
        }

        @Override
        protected int tail() {
            // BRACE gets a longer tail. The fade in render runs from life to life plus tail, so
            // the cracks linger 14 ticks instead of 6.
            return this.look == BRACE ? 14 : 6;
        }

        /**
         * dir is an offset local to the entity: x is forward in box widths, y is up in box heights
         * and z is to the right in box widths. For dir (0.5, 0.8, 0) on a 2 wide, 1.5 tall
         * creature, the anchor is 1 block ahead and 1.2 up. Without an entity dir is ignored.
         */
        private Vec3 anchor(@Nullable Entity e, Draw d) {
            Vec3 feet = feet(e, d, this.pos);
            if (e == null) {
                return feet;
            }
            float w = e.getBbWidth(), h = e.getBbHeight();
            Vec3 f = Vec3.directionFromRotation(0, e.getYRot());
            // The facing rotated a quarter turn about the vertical axis; for yaw 0, facing +z,
            // this gives -x.
            Vec3 right = new Vec3(-f.z, 0, f.x);
            return feet.add(f.scale(this.dir.x * w)).add(0, this.dir.y * h, 0)
                    .add(right.scale(this.dir.z * w));
        }

        @Override
        protected void render(Draw d) {
            // Debris and Ground.sample both take the level, so nothing is drawn without one.
            if (this.level == null) {
                return;
            }
            Entity e = entity();
            float t = time(d);
            float s = Math.max(0.6f, this.size);
            // Fades in over the first 2 ticks and out between life and life + tail.
            float a = Draw.ramp(t, 0, 2) * (1 - Draw.ramp(t, this.life, this.life + tail()));
            // Frames that are nearly invisible are skipped.
            if (a <= 0.004f) {
                return;
            }
            Vec3 at = anchor(e, d);
            switch (this.look) {
                case HEAVE -> heave(d, e, at, t, s, a);
                case BRACE -> brace(d, e, at, t, s, a);
                case BREATH -> breath(d, e, at, t, s, a);
                case GLOW -> glow(d, at, t, s, a);
                case PAW -> paw(d, e, at, t, s, a);
                default -> {
                }
            }
        }

        // A small dust puff at the feet with a little grit thrown from the anchor.
        private void heave(Draw d, @Nullable Entity e, Vec3 at, float t, float s, float a) {
            Vec3 feet = feet(e, d, this.pos);
            GroundBurst.puffs(d, this.seed, feet, t, 0, this.life + 4, s * 0.35f, s * 0.75f + 0.9f,
                    10, this.rgb, 0.55f * a);
            if (this.grit == null) {
                // The stone count grows with size: s = 1 gives 8 pieces, s = 2 gives 11.
                this.grit = new Debris(this.level, at, this.seed, Math.round(5 + 3 * s),
                        0.05f, 0.14f, 0.10f + 0.03f * s);
            }
            // Drawn one tick behind the effect clock, so the grit follows the first puff.
            this.grit.draw(d, t - 1, a);
        }

        // Cracks grow across the ground, then dust puffs and grit follow.
        private void brace(Draw d, @Nullable Entity e, Vec3 at, float t, float s, float a) {
            if (this.ground == null) {
                this.ground = Ground.sample(this.level, at, 2.2f * s, 10);
            }
            float grow = Draw.easeOut(Draw.ramp(t, 0, this.life));
            // The crack radius eases from 0.4·s to 1.8·s over the life; with s = 1 and grow at 0.5
            // it is 1.1.
            float r = (0.4f + 1.4f * grow) * s;
            EpicB.scar(d, this.ground, Tex.CRACK, false, at, r, this.seed % 7, t, 0, 2,
                    this.life + tail(), CRACK_DARK, 0.85f * a);
            // The dust and grit start at 35% of the life, after the cracks have begun to spread.
            GroundBurst.puffs(d, this.seed + 3, at, t, this.life * 0.35f, this.life * 0.8f,
                    s * 0.3f, s * 1.1f, 8, this.rgb, 0.5f * a);
            if (this.grit == null) {
                this.grit = new Debris(this.level, at, this.seed, Math.round(6 + 4 * s),
                        0.06f, 0.16f, 0.10f + 0.04f * s);
            }
            this.grit.draw(d, t - this.life * 0.35f, a);
        }

        // Energy gathers into the mouth, with smoke closing in around it.
        private void breath(Draw d, @Nullable Entity e, Vec3 mouth, float t, float s, float a) {
            Vec3 feet = feet(e, d, this.pos);
            EpicB.gather(d, this.seed, mouth, feet, t, 0, this.life, 1.4f * s + 0.6f,
                    this.rgb, 0.85f * a);
            // Smoke around the mouth that draws in and thickens as the charge builds.
            float k = Draw.ramp(t, 0, this.life);
            // Five smoke sprites sit around the mouth. Their distance shrinks from 0.6·s to 0.25·s
            // as k rises while they grow and darken.
            for (int i = 0; i < 5; i++) {
                Vec3 p = mouth.add(Draw.dir(this.seed + 5, i).scale((0.25f + 0.35f * (1 - k)) * s));
                // nearFade keeps the smoke from filling the view when the camera is close; a zero
                // result skips the sprite.
                float near = EvolvedFxB.nearFade(d, p, 0.8f, 2);
                if (near > 0) {
                    Paint.sprite(d, Tex.SMOKE, false, p, (0.35f + 0.3f * k) * s,
                            t * 0.03f + i, (int) (k * 12), Draw.lerpRgb(this.rgb, 0x302830, 0.35f),
                            0.35f * a * k * near);
                }
            }
        }

        // A glow that grows and pulses faster as it charges, with a bright core.
        private void glow(Draw d, Vec3 at, float t, float s, float a) {
            float k = Draw.ramp(t, 0, this.life);
            // Pulses between 0.6 and 1.0, and the frequency rises from 0.5 to 1.7 rad per tick as
            // the charge builds.
            float pulse = 0.8f + 0.2f * Mth.sin(t * (0.5f + 1.2f * k));
            float r = (0.25f + 0.35f * Draw.easeIn(k)) * s;
            float near = EvolvedFxB.nearFade(d, at, 0.6f, 1.6f);
            if (near <= 0) {
                return;
            }
            // A dark under-glow, with the tint mixed 75% toward black, so the additive layers
            // above stand out on bright backgrounds.
            d.alpha(Tex.GLOW).sprite(at, r * 1.4f, 0, Draw.argb(0.4f * a * near, Draw.lerpRgb(this.rgb, 0, 0.75f)));
            d.add(Tex.GLOW).sprite(at, r * 1.6f, 0, Draw.argb(0.6f * a * pulse * near, this.rgb));
            d.add(Tex.GLOW_CORE).sprite(at, r * 0.35f, 0,
                    Draw.argb(a * (0.4f + 0.6f * k) * near, Draw.whiter(this.rgb, 0.6f)));
            EpicB.gather(d, this.seed, at, at, t, 0, this.life, 0.9f * s, this.rgb, 0.5f * a);
        }

        // Three kicks spaced over the life; each throws rocks in an arc behind the entity and
        // leaves a dust puff.
        private void paw(Draw d, @Nullable Entity e, Vec3 at, float t, float s, float a) {
            // Without an entity the rocks are thrown toward -z.
            Vec3 back = e == null ? new Vec3(0, 0, -1)
                    : Vec3.directionFromRotation(0, e.getYRot()).reverse();
            // Kicks are spaced a third of the life apart, but at least 4 ticks. With a life of 30
            // they start at 0, 10 and 20 and each lasts 16 ticks, so they overlap.
            float every = Math.max(4f, this.life / 3f);
            for (int kick = 0; kick < 3; kick++) {
                float age = t - kick * every;
                if (age < 0 || age > 16) {
                    continue;
                }
                float f = age / 16f;
                for (int i = 0; i < 6; i++) {
                    // A unique index from 0 to 17 per rock keeps each rock's random values
                    // distinct across kicks.
                    int k = kick * 6 + i;
                    // The backward direction is jittered by up to 0.5 sideways and renormalised,
                    // so each rock flies one unit of distance per unit of f.
                    Vec3 v = back.add(Draw.signed(this.seed, k, 3) * 0.5, 0, Draw.signed(this.seed, k, 4) * 0.5)
                            .normalize();
                    // Rocks fly 1.2·s outward on an arc: up by (0.5 to 0.9)·s·f, down by 0.9·s·f².
                    // With the lowest rand they end 0.4·s below the anchor.
                    Vec3 p = at.add(v.scale(1.2 * s * f))
                            .add(0, (0.5 + 0.4 * Draw.rand(this.seed, k, 5)) * s * f - 0.9 * s * f * f, 0);
                    Paint.sprite(d, Tex.ROCKS, false, p,
                            (0.05f + 0.05f * Draw.rand(this.seed, k, 6)) * s, age * 0.4f + k,
                            EpicC.BARE_ROCK[k % EpicC.BARE_ROCK.length], 0xFFFFFF,
                            a * (1 - Draw.ramp(f, 0.7f, 1)));
                }
                // The puff drifts 0.6·s backward and rises from 0.15 to 0.45 over the kick.
                Vec3 puff = at.add(back.scale(0.6 * s * Draw.easeOut(f))).add(0, 0.15 + 0.3 * f, 0);
                float near = EvolvedFxB.nearFade(d, puff, 1, 2.5f);
                if (near > 0) {
                    Paint.sprite(d, Tex.SMOKE, false, puff, (0.4f + 0.6f * f) * s,
                            kick + age * 0.02f, (int) (f * 15), this.rgb,
                            0.5f * a * Draw.hump(f) * near);
                }
            }
        }
    }
}
