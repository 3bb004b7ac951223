/*
 * Draws a gnawing effect for the lair lizard. A cue of any kind becomes a Gnaw, which replays
 * three bites at fixed ticks. Each bite, for 24 ticks after it starts, throws eight rock chips on
 * a falling arc and a widening dust puff, all seeded from the cue.
 */
package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.world.phys.Vec3;

/** Client renderers for the lair lizard. */
public final class LairLizardFx {

    private LairLizardFx() {}

    private static final int DUST = 0x8A8680;
    private static final float[] BITES = {20f, 34f, 48f}; // bite times in ticks

    /**
     * The kind is ignored, so every cue yields a Gnaw.
     */
    public static Effect create(Vfx.Kind kind, Vfx.CueS2C c) {
        return new Gnaw(c);
    }

    /** Rock chips and a dust puff thrown up at each bite. */
    static final class Gnaw extends Effect {

        Gnaw(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected int tail() {
            return 10;
        }

        @Override
        protected void render(Draw d) {
            float t = time(d);
            // Size is floored so small cues still show, e.g. 0.2 draws as 0.5.
            float s = Math.max(0.5f, size);
            for (int b = 0; b < BITES.length; b++) {
                float dt = t - BITES[b];
                if (dt < 0f || dt > 24f) {
                    continue;
                }
                // pebbles flung outward and falling back
                for (int i = 0; i < 8; i++) {
                    // Unique across the 24 chips, it seeds each chip's size, spin and rock colour.
                    int idx = b * 8 + i;
                    // Chips last 18 ticks while the puff runs to 24.
                    float f = dt / 18f;
                    if (f >= 1f) {
                        continue;
                    }
                    // Offsetting the seed per bite sends each bite's chips in new directions.
                    Vec3 dir = Draw.dir(seed + b * 31L, i);
                    // Height is a rise minus 1.4·s·f², e.g. dir.y 0, s 1, f 0.5 gives 0.075 − 0.35
                    // = −0.275.
                    Vec3 at = pos.add(dir.x * 0.8 * s * f, (0.15 + Math.abs(dir.y) * 0.9) * s * f - 1.4 * s * f * f,
                            dir.z * 0.8 * s * f);
                    Paint.sprite(d, Tex.ROCKS, false, at, (0.06f + 0.07f * rand(idx, 3)) * s, dt * 0.5f + idx,
                            EpicC.BARE_ROCK[idx % EpicC.BARE_ROCK.length], 0xFFFFFF, 1f - Draw.ramp(f, 0.75f, 1f));
                }
                Paint.sprite(d, Tex.SMOKE, false, pos.add(0, 0.1 * s + dt * 0.02, 0), (0.35f + dt * 0.035f) * s,
                        (seed + b) % 7, Paint.frame(Tex.SMOKE, dt, 12f, false), DUST, 0.4f * (1f - Draw.ramp(dt, 4f, 24f)));
            }
        }
    }

}
