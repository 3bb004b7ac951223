/*
 * Installs the client callback that StandInPlants.GloamwispBush calls through its static motes
 * field, and defines the mote effect it spawns. Each call places one mote at a random point inside
 * the bush's block and adds one to spawned.
 */
package com.pelvanor.tempest.art.standins;

import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.client.vfx.VfxClient;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.world.phys.Vec3;

/** Client half of {@link StandInPlants.GloamwispBush}: spawns its drifting glow motes. */
public final class GloamwispClient {
    /** Motes spawned so far, cumulative. */
    public static volatile int spawned;

    private GloamwispClient() {}

    public static void register() {
        // The offsets keep the spawn point 0.2 to 0.8 into the block horizontally and 0.3 to 0.8
        // up; life is 70 to 129.
        StandInPlants.GloamwispBush.motes = (level, pos, random) -> {
            Vec3 at = new Vec3(pos.getX() + 0.2 + random.nextDouble() * 0.6,
                    pos.getY() + 0.3 + random.nextDouble() * 0.5,
                    pos.getZ() + 0.2 + random.nextDouble() * 0.6);
            VfxClient.spawn(new Mote(at, 70 + random.nextInt(60), random.nextInt()));
            spawned++;
        };
    }

    /** One firefly: a glow halo with a bright core. */
    static final class Mote extends Effect {
        private static final int CORE = 0xe6ffb0, HALO = 0x8ce05a;

        private final Vec3 from;

        Mote(Vec3 from, int life, int seed) {
            super(new Vfx.CueS2C(-1, from.x, from.y, from.z, 0, 1, 0, 0.05f, 0, life,
                    HALO, -1, -1, 0, seed));
            this.from = from;
        }

        // Wanders sideways on noise plus a small wobble while slowly rising, and pulses in brightness.
        @Override
        protected void render(Draw d) {
            // q runs from 0 at spawn to 1 at end of life; a fade of 0 or less skips drawing this
            // frame.
            float t = time(d), q = t / this.life;
            float fade = Draw.window(q, 0, 0.18f, 0.7f, 1);
            if (fade <= 0) return;
            double ox = 1.1 * Draw.noise(this.seed, t * 0.012f) + 0.25 * Math.sin(t * 0.07 + (this.seed & 7));
            // XOR with a constant gives z its own noise stream from the same seed, so the sideways
            // drift is not diagonal.
            double oz = 1.1 * Draw.noise(this.seed ^ 0x5bd1e995L, t * 0.012f) + 0.25 * Math.cos(t * 0.06 + (this.seed & 5));
            // The rise totals 1.1 blocks over the whole life, plus a bob of up to 0.15.
            double oy = 1.1 * q + 0.15 * Math.sin(t * 0.09 + (this.seed & 3));
            double x = this.from.x + ox, y = this.from.y + oy, z = this.from.z + oz;
            // pulse swings between 0.3 and 1.0; seed & 31 gives each mote a phase offset of 0 to
            // 31 radians so motes don't blink together.
            float pulse = 0.65f + 0.35f * (float) Math.sin(t * 0.18 + (this.seed & 31));
            float light = fade * pulse;
            // A wide dim halo is drawn under a small bright core, both scaled by light.
            d.add(Tex.GLOW).sprite(x, y, z, 0.16f, 0, Draw.argb(0.35f * light, HALO));
            d.add(Tex.GLOW_CORE).sprite(x, y, z, 0.045f, 0, Draw.argb(0.95f * light, CORE));
        }
    }
}
