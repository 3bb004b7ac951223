/*
 * Builds the frost-breath effect for one dragon cue; create returns null for any other kind. The
 * effect stores the mouth position and aim on each update and, at fixed intervals while breathing,
 * leaves a lingering frost mark where a ray from the mouth meets a block. Render draws ice
 * gathering into the mouth before release, then an ice column from the live mouth, drifting mist
 * and sparkles placed from the recorded samples, and sparkles rising over the target.
 */
package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.vfx.BoneAnchors;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class ArchdragonFx {
    private ArchdragonFx() {
    }

    public static @Nullable Effect create(Vfx.Kind kind, Vfx.CueS2C cue) {
        return switch (kind) {
            case DRAGON_FROST_BREATH -> new FrostBreath(cue);
            default -> null;
        };
    }

    static final int ICE = 0xA8DCF4, PALE = 0xE4F6FF, CORE = 0xFFFFFF, DEEP = 0x4C88B8, MIST = 0xD6ECF8;

    /**
     * Follows the same timing as the wind breath, starting with release and fire.
     */
    static final class FrostBreath extends Effect {
        private final float release;
        private final List<Vec3> mouths = new ArrayList<>();
        private final List<Vec3> looks = new ArrayList<>();

        FrostBreath(Vfx.CueS2C cue) {
            super(cue);
            this.release = Math.max(1f, cue.param());
        }

        @Override protected int tail() { return 24; }

        /**
         * With no fx_mouth bone, the mouth is the cue position shifted by the entity's
         * partial-tick offset.
         */
        Vec3 mouth(Entity ent, float pt) {
            BoneAnchors.Anchor a = BoneAnchors.get(ent, "fx_mouth");
            if (a != null) return a.pos(pt);
            Vec3 now = ent.getPosition(pt);
            return pos.add(now.subtract(ent.position()));
        }

        /**
         * Prefers the target's mid-height, then the bone's forward vector, then dir or the view
         * vector.
         */
        Vec3 look(Entity ent, float pt) {
            Entity prey = target();
            Vec3 m = mouth(ent, pt);
            if (prey != null) {
                Vec3 to = prey.getPosition(pt).add(0, prey.getBbHeight() * 0.5, 0).subtract(m);
                if (to.lengthSqr() > 1.0e-3) return to.normalize();
            }
            BoneAnchors.Anchor a = BoneAnchors.get(ent, "fx_mouth");
            if (a != null) return a.forward();
            return dir.lengthSqr() < 1.0e-6 ? ent.getViewVector(pt) : dir.normalize();
        }

        /**
         * Each update appends one sample to the parallel mouths and looks lists, keeping their
         * indexes aligned.
         */
        @Override protected void update() {
            Entity ent = entity();
            if (ent == null) return;
            Vec3 m = mouth(ent, 1f);
            Vec3 look = look(ent, 1f);
            mouths.add(m);
            looks.add(look);
            // One shake, at the truncated release age, lasting until life.
            if (age == (int) release) Shake.add(m, 0.5f, (int) (life - release));
            // Frost lingers where the stream lands.
            if (age > release + 2 && age < life - 2 && (age - (int) release) % 10 == 0 && level != null) {
                // Marks are placed only every 10 ticks after release, once past release + 2 and
                // before life - 2. With release 20 and life 60 that gives ages 30, 40 and 50.
                Vec3 end = m.add(look.scale(size));
                BlockHitResult hit = level.clip(new ClipContext(m, end, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.ANY, ent));
                Vec3 at = hit.getType() == HitResult.Type.MISS ? null : hit.getLocation();
                // seed + age gives each mark its own seed.
                if (at != null) EpicC.linger(at, EpicC.Mark.FROST, 3.2f, 160, ICE, seed + age);
            }
        }

        @Override protected void render(Draw d) {
            Entity ent = entity();
            if (ent == null || level == null || mouths.isEmpty()) return;
            float t = time(d);
            Vec3 m = mouth(ent, d.partialTick);
            Vec3 look = look(ent, d.partialTick);

            // Before release, only the gathering particles draw.
            if (t < release) {
                float ch = Draw.ramp(t, 0, release);
                Paint.flash(d, m, 0.6f + 0.8f * ch, ICE, 0.8f * ch);
                Paint.stream(t, 0.1f, 5f, release, (i, f, a) -> {
                    // Start points sit 2 to 6 blocks along the aim with a fixed jitter, then ease
                    // into the mouth. Every third particle is mist and the rest are sparkles.
                    Vec3 c = m.add(look.scale(2f + 4f * rand(i, 21))).add(signed(i, 22) * 3.2, signed(i, 23) * 2.2, signed(i, 24) * 3.2);
                    Vec3 p = c.lerp(m, Draw.easeIn(f));
                    if (i % 3 == 0) Paint.sprite(d, Tex.SMOKE, false, p, 0.7f, rand(i, 25) * 6f,
                            (int) (f * 15f), MIST, 0.3f * Draw.hump(f));
                    else d.add(Tex.SPARKLE).sprite(p, 0.14f, rand(i, 26) * 6f, Draw.argb(0.95f * Draw.hump(f), i % 2 == 0 ? PALE : ICE));
                });
                return;
            }

            // Fades in over the tick after release and out between life - 4 and life + 2.
            float fire = Draw.ramp(t, release, release + 1f) * (1f - Draw.ramp(t, life - 4, life + 2));
            float reach = size;
            if (fire > 0.01f) {
                // Bright frost core inside a swirling ice column that fades along its length.
                d.add(Tex.STREAM).tube(m, look, reach, 0.20f, 2.8f * reach / 14f, 16, 3,
                        t * 0.12f, 2f, t * 0.10f, 1f, Draw.argb(0.55f * fire, ICE), Draw.argb(0, ICE), -0.5f);
                d.add(Tex.WIND).tube(m, look, reach * 0.8f, 0.15f, 1.6f * reach / 14f, 12, 2,
                        t * 0.20f, 1.5f, t * 0.15f, 1f, Draw.argb(0.45f * fire, PALE), Draw.argb(0, PALE), 0.7f);
                d.add(Tex.BEAM_CORE).tube(m, look, reach * 0.4f, 0.08f, 0.55f, 12, 2,
                        t * 0.2f, 1f, 0, 1f, Draw.argb(0.7f * fire, CORE), Draw.argb(0, CORE), 0);
                EpicB.core(d, m, 0.4f, PALE, fire);
            }
            Paint.stream(t - release, 0.33f, 11f, life - release - 4f, (i, f, a) -> {
                // Index release + i·0.33, clamped into the history, so roughly three particles
                // share each sample.
                int e = Mth.clamp((int) (release + i * 0.33f), 0, mouths.size() - 1);
                Vec3 o = mouths.get(e);
                Vec3 k = looks.get(e);
                Vec3 ovr = k.cross(Draw.UP);
                Vec3 side = ovr.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : ovr.normalize();
                Vec3 up = side.cross(k).normalize();
                float spread = a * 0.14f;
                // The puff advances reach / 9 per unit of a and sinks by a²·0.006 along up. At a =
                // 10 it sits 0.6 lower, so the stream bends downward.
                Vec3 c = o.add(k.scale(a * (reach / 9f))).add(side.scale(signed(i, 1) * spread * 1.3))
                        .add(up.scale(signed(i, 2) * spread - a * a * 0.006));
                float vis = Draw.ramp(f, 0, 0.08f) * (1f - Draw.ramp(f, 0.55f, 1f))
                        * EvolvedFxB.nearFade(d, c, 0.8f, 2.4f);
                // Puff size grows with a: 0.6 at a = 0 and 3.2 at a = 10.
                float s = 0.6f + a * 0.26f;
                Paint.sprite(d, Tex.SMOKE, false, c, s, rand(i, 3) * 6f + a * 0.05f,
                        (int) (f * 15f), i % 2 == 0 ? MIST : PALE, 0.5f * vis);
                Paint.sprite(d, Tex.GLOW, true, c, s * 0.7f, 0, 0, ICE, 0.18f * vis);
                // Even particles add a streak and a sparkle set slightly off the puff's center.
                if (i % 2 == 0) {
                    Vec3 q = c.add(side.scale(signed(i, 5) * 0.6)).add(up.scale(signed(i, 6) * 0.4));
                    d.add(Tex.STREAK).line(q, q.add(k.scale(0.7 + 0.5 * rand(i, 7))), 0.06f, Tex.FULL, false,
                            Draw.argb(0.9f * vis, PALE), Draw.argb(0.3f * vis, ICE));
                    d.add(Tex.SPARKLE).sprite(q, 0.18f, a * 0.3f + rand(i, 8) * 6f, Draw.argb(vis, CORE));
                }
            });
            Entity prey = target();
            // Target sparkles show only while the column is lit.
            if (prey != null && fire > 0.01f) {
                Vec3 e = prey.getPosition(d.partialTick);
                float w = prey.getBbWidth() * 0.7f, h = prey.getBbHeight();
                for (int i = 0; i < 10; i++) {
                    // k loops about every 14.3 ticks (1 / 0.07), carrying each sparkle up the
                    // target's height. Horizontal offsets scale with 0.7 of its width.
                    float k = (t * 0.07f + rand(i, 40)) % 1f;
                    Vec3 p = e.add(signed(i, 41) * w, h * k, signed(i, 42) * w);
                    d.add(Tex.SPARKLE).sprite(p, 0.16f, t * 0.1f + i, Draw.argb(fire * Draw.hump(k), (i % 2 == 0 ? PALE : ICE)));
                }
            }
        }
    }
}
