/*
 * Turns a server clash payload into a one-shot effect. The constructor builds the effect's cue
 * from the clash position, direction and the two entity ids, picks a spark count and size for the
 * clash kind, and fires the hit-stop, screen and camera impact once. Each render then redraws the
 * pop, the ring and the sparks purely from the elapsed time and the seed, so a frame depends on no
 * state carried over from earlier frames.
 */
package com.pelvanor.tempest.client.combat;

import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.HitStop;
import com.pelvanor.tempest.client.vfx.Mesh;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.combat.CombatPayloads;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.world.phys.Vec3;

/**
 * The clash effect: a white pop with a flare, an expanding ring, and hot sparks that
 * follow ballistic paths along the clash direction. Parries hit hardest — flash,
 * hit-stop on both bodies, body-animation hold, and a camera kick against the
 * clash direction.
 */
final class ClashFx extends Effect {
    private final CombatPayloads.Clash kind;
    private final int sparks;
    private final float scale;

    ClashFx(CombatPayloads.ClashS2C clash) {
        super(cue(clash));
        kind = clash.clash();
        // Any kind not listed here, HIT among them, gets 7 sparks and half scale.
        sparks = switch (kind) {
            case PARRY -> 22;
            case RIPOSTE -> 16;
            case BREAK -> 18;
            case BLOCK -> 9;
            default -> 7;
        };
        scale = switch (kind) {
            case PARRY, BREAK -> 1.0f;
            case RIPOSTE -> 1.15f;
            case BLOCK -> 0.6f;
            default -> 0.5f;
        };
        // Runs once, at construction, so the freezes, flashes and shakes are not repeated on later
        // frames.
        impact();
    }

    private static Vfx.CueS2C cue(CombatPayloads.ClashS2C clash) {
        int life = switch (clash.clash()) {
            case PARRY, BREAK -> 14;
            case RIPOSTE -> 12;
            default -> 8;
        };
        // Mixes the position with the clock modulo 9973, so two clashes at the same spot still get
        // different seeds; the seed sets the flare and ring rotation and the spark directions.
        int seed = (int) (7349.0 * clash.x() + 131.0 * clash.y() + 911.0 * clash.z() + System.nanoTime() % 9973);
        return new Vfx.CueS2C(-1, clash.x(), clash.y(), clash.z(), clash.dx(), clash.dy(), clash.dz(), 1f, 0f,
                life, 0, clash.defender(), clash.attacker(), 0, seed);
    }

    private void impact() {
        // A zero direction falls back to +X before reversing, so the kick always has a direction;
        // for a dir of (0, 0, 2) the kick goes along (0, 0, -1).
        Vec3 against = (dir.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : dir.normalize()).reverse();
        switch (kind) {
            case PARRY -> {
                HitStop.freeze(entityId, 3);
                HitStop.freeze(targetId, 3);
                CombatClient.holdAnimations(entityId, 3);
                CombatClient.holdAnimations(targetId, 3);
                Screen.flash(0xFFF2D8).at(pos, 14).strength(0.22f).time(0, 1, 3).play();
                // A brief FOV punch-in with a 5-tick return.
                Screen.fov(-2.5f).at(pos, 14).time(0, 0, 5).play();
                Shake.kick(pos, against, 1.1f, 6);
            }
            case RIPOSTE -> {
                // Only entityId gets the white flash, while both entities freeze for 4.
                HitStop.white(entityId, 2);
                HitStop.freeze(entityId, 4);
                HitStop.freeze(targetId, 4);
                CombatClient.holdAnimations(targetId, 4);
                Screen.flash(0xFFF4E0).at(pos, 18).strength(0.3f).time(0, 1, 4).play();
                Screen.lines(0).at(pos, 18).strength(0.55f).time(0, 2, 3).play();
                Screen.fov(-4f).at(pos, 18).time(0, 0, 7).play();
                Shake.kick(pos, against, 1.6f, 8);
            }
            case BREAK -> {
                HitStop.freeze(entityId, 2);
                Screen.vignette(0x5A0000).at(pos, 10).strength(0.35f).time(0, 2, 8).play();
                Shake.add(pos, 1.2f, 10);
                // A guard break kicks the camera straight down, whatever the clash direction.
                Shake.kick(pos, new Vec3(0, -1, 0), 2.0f, 8);
            }
            case BLOCK -> {
                HitStop.freeze(entityId, 1);
                HitStop.freeze(targetId, 1);
                Shake.kick(pos, against, 0.5f, 5);
            }
            default -> {
                HitStop.freeze(entityId, 1);
                HitStop.freeze(targetId, 1);
                Shake.kick(pos, against, 0.35f, 4);
            }
        }
    }

    @Override
    protected void render(Draw draw) {
        float t = time(draw);
        Vec3 n = dir.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : dir.normalize();
        boolean brk = kind == CombatPayloads.Clash.BREAK;
        int white = 0xFFFFFF, hot = brk ? 0xFF6A4A : 0xFFE6A8, spark = brk ? 0xC81E1E : 0xFFB040, tail = brk ? 0x5A0A0A : 0xFF5A1A;
        // The pop: core glow, halo, flare and sparkle fading out, then an expanding
        // ring (none for plain hits).
        float flash = 1f - Draw.ramp(t, 0.5f, kind == CombatPayloads.Clash.PARRY ? 5f : 3.5f);
        if (flash > 0f) {
            draw.add(Tex.GLOW_CORE).sprite(pos, 0.22f * scale * (1f + 0.3f * flash), 0, Draw.argb(flash, white));
            draw.add(Tex.GLOW).sprite(pos, 0.9f * scale, 0, Draw.argb(0.55f * flash, hot));
            // seed % 628 / 100 gives a start angle below 6.28, so seed 1000 starts at 3.72; it
            // then turns slowly with t.
            float rLocal = ((seed % 628) / 100f) + t * 0.05f;
            draw.add(Tex.FLARE).sprite(pos, (0.75f + 0.25f * Draw.easeOut(Draw.clamp01(t / 2f))) * scale, rLocal, Draw.argb(0.95f * flash, hot));
            draw.add(Tex.SPARKLE).sprite(pos, 0.5f * scale, rLocal + 0.4f, Draw.argb(flash, white));
        }
        // The ring grows and fades over four time units; at t = 2, rt is 0.5, and its alpha is
        // 0.35.
        float rt = Draw.clamp01(t / 4f);
        if (rt < 1 && kind != CombatPayloads.Clash.HIT) {
            draw.add(brk ? Tex.CRACK_GLOW : Tex.RING_SHARP)
                    .disc(pos, n, (0.25f + 0.9f * Draw.easeOut(rt)) * scale, (seed % 300) / 50f, Tex.FULL, Draw.argb(0.7f * (1f - rt), brk ? 0xC81E1E : 0xFFE6A8));
        }
        // Sparks: streaks fanned out along the clash direction, each drawn over a
        // dark backing line.
        Mesh alpha = draw.alpha(Tex.STREAK), add = draw.add(Tex.STREAK);
        float life = kind == CombatPayloads.Clash.PARRY || brk ? 9f : 6f;
        for (int i = 0; i < sparks; i++) {
            // Each spark starts after its own delay of up to 1.2 times rand(i, 3), so the sparks
            // leave one after another instead of all at once.
            float stagger = (float) rand(i, 3) * 1.2f;
            float age = t - stagger;
            if (age < 0 || age >= life) continue;
            float k = age / life;
            // The launch direction is the clash normal, weighted by 0.4 to 1.2, plus a seeded
            // per-spark direction, so every spark leans along the clash but fans out.
            Vec3 vel = n.scale(0.4 + 0.8 * rand(i, 1)).add(Draw.dir(seed, i).scale(0.9));
            if (vel.lengthSqr() < 1e-6) continue;
            vel = vel.normalize();
            double speed = (2.6 + 3.4 * rand(i, 2)) * scale;
            // Closed-form ballistic path: exponential drag along the launch direction
            // plus scaled gravity.
            double drag = 0.35, travel = speed * (1 - Math.exp(-age * drag)) / drag / 20;
            Vec3 head = pos.add(vel.scale(travel)).add(0, -4.9 * Math.pow(age / 20.0, 2.0) * 1.6, 0);
            // The current velocity, the derivative of the path, is used only to point the streak's
            // tail backwards along its motion.
            Vec3 speedVec = vel.scale(speed * Math.exp(-age * drag)).add(0, -9.8 * age / 20.0 * 1.6, 0);
            if (speedVec.lengthSqr() < 1e-6) continue;
            double len = 0.05 + 0.18 * (1 - k) * scale;
            Vec3 tailPt = head.subtract(speedVec.normalize().scale(len));
            float a = 1f - k * k;
            // A young spark is hot-coloured and shifts toward the spark colour once k reaches
            // 0.35; from k = 0.2 both blend into the tail colour, reaching it at k = 1.
            int col = Draw.lerpRgb(k < 0.35f ? hot : spark, tail, Draw.clamp01((k - 0.2f) / 0.8f));
            // Every fourth spark is drawn wider, giving the spray some variety.
            float width = (i % 4 == 0 ? 0.035f : 0.022f) * scale;
            alpha.line(tailPt, head, width * 1.8f, Tex.FULL, true, 0, Draw.argb(0.45f * a, 0x2A1206));
            add.line(tailPt, head, width, Tex.FULL, true, 0, Draw.argb(a, col));
        }
    }
}
