/*
 * Builds the client-side visuals for two dragon cues. create maps a Vfx.Kind to a Stomp or Gale
 * effect and returns null for any other kind. Stomp queues a camera shake and a lasting crack mark
 * when it is built, then each frame draws spreading cracks, dust puffs, debris and rising dust
 * columns that all fade with time. Gale records the mouth position and aim on every update into
 * two parallel lists. Its render draws inward-drawn air before the release time, then a wind
 * column from the live mouth, gusts and streaks placed from the recorded samples, and dust where
 * the ray meets a block.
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

public final class ArchEarthWindFx {
    private ArchEarthWindFx() {
    }

    public static @Nullable Effect create(Vfx.Kind kind, Vfx.CueS2C cue) {
        return switch (kind) {
            case DRAGON_EARTH_STOMP -> new Stomp(cue);
            case DRAGON_GALE_BREATH -> new Gale(cue);
            default -> null;
        };
    }

    /**
     * Palette as 0xRRGGBB colors; Draw.argb pairs each one with an alpha at draw time.
     */
    static final int DUST = 0x9A8A76, DUST_DARK = 0x5E5248, CRACK = 0x231C18, ROCK_GLOW = 0xC88A4A;
    static final int GALE = 0xD6F2E4, GALE_PALE = 0xF2FFF8, GALE_GREEN = 0x9FE3C2, CORE = 0xFFFFFF;

    // ---- Stomp: ground cracks race outward, debris bursts, dust rises and settles ----
    static final class Stomp extends Effect {
        /**
         * Shake strength grows with size but is capped at 2.2: size 10 gives 0.6 + 0.8 = 1.4, and
         * size 25 would give 2.6, so it becomes 2.2. The crack mark is registered once here rather
         * than per frame.
         */
        Stomp(Vfx.CueS2C cue) { super(cue); Shake.add(pos, Math.min(2.2f, 0.6f + size * 0.08f), 18); EpicC.aftermath(pos, EpicC.Mark.CRACKS, size * 0.55f, 160, ROCK_GLOW, seed, true); }

        @Override protected int tail() { return 30; }

        @Override protected void render(Draw d) {
            float t = time(d);
            // Radius is at least 2 so a zero or tiny size still draws a visible stomp.
            float r = Math.max(2f, size);
            Vec3 g = pos.add(0, 0.05, 0);
            // fade stays at 1 until life - 10, then falls toward 0 by life + 30, which covers the
            // whole tail.
            float fade = 1f - Draw.ramp(t, life - 10f, life + tail());
            // The main crack reaches full radius about 4 ticks in.
            float burst = Draw.easeOut(Draw.clamp01(t / 4f));

            // The 0.05 floor keeps the crack from vanishing at t = 0. Both decals use rand(0, 1)
            // for rotation, so the glow lines up with the dark crack.
            d.alpha(Tex.CRACK).ground(g.add(0, 0.02, 0), r * 0.5f * Math.max(0.05f, burst), rand(0, 1) * 6f,
                    Draw.argb(0.92f * fade, CRACK));
            // The glow fades on its own clock, between ticks 2 and 22, independent of fade.
            d.add(Tex.CRACK_GLOW).ground(g.add(0, 0.035, 0), r * 0.5f * Math.max(0.05f, burst), rand(0, 1) * 6f,
                    Draw.argb(0.5f * (1f - Draw.ramp(t, 2f, 22f)), ROCK_GLOW));
            for (int i = 0; i < 5; i++) {
                // Five branches about 72 degrees apart (2π / 5), each jittered by up to 0.4
                // radians.
                float ang = i * 6.2831855f / 5f + signed(i, 2) * 0.4f;
                float len = r * (0.45f + 0.2f * rand(i, 3));
                // Branch i starts at t = 1 + 0.6·i and grows over 4 ticks. For example, branch 4
                // starts at 3.4 and is full at 7.4.
                float grow = Draw.easeOut(Draw.clamp01((t - 1f - i * 0.6f) / 4f));
                // Branches that have not started yet are skipped, so no zero-size decal is drawn.
                if (grow <= 0) continue;
                Vec3 e = g.add(Mth.cos(ang) * len, 0.025, Mth.sin(ang) * len);
                d.alpha(Tex.CRACK).ground(e, r * 0.22f * grow, rand(i, 4) * 6f, Draw.argb(0.85f * fade, CRACK));
            }

            GroundBurst.puffs(d, seed + 21, g, t, 0, 22, r * 0.2f, r * 1.1f, 16, DUST, 0.6f);
            // Debris size scales with r / 12. The second, smaller batch uses a different seed and
            // starts 2 ticks later.
            EpicA.debris(d, seed, g, t, 28, 0.32f * r / 12f, 0.75f, 0.55f, fade);
            EpicA.debris(d, seed + 9, g, t - 2f, 14, 0.18f * r / 12f, 1.05f, 0.9f, fade);
            GroundBurst.puffs(d, seed, g, t, 0, 30, r * 0.3f, r * 1.05f, 16, DUST, 0.6f);
            GroundBurst.puffs(d, seed + 3, g, t, 3, 34, r * 0.2f, r * 0.75f, 12, DUST_DARK, 0.45f);
            for (int i = 0; i < 8; i++) {
                float ang = i * 6.2831855f / 8f + 0.3f;
                // k rises from 0 to 1 over 40 ticks. At t = 20, k = 0.5, so a column sits at
                // 0.35·r out, 2.0 up, with size 3.1.
                float k = Draw.clamp01(t / 40f);
                Vec3 p = g.add(Mth.cos(ang) * r * (0.2 + 0.3 * k), 0.8 + 2.4 * k, Mth.sin(ang) * r * (0.2 + 0.3 * k));
                Paint.sprite(d, Tex.SMOKE, false, p, 1.8f + 2.6f * k, i * 1.7f, Paint.frame(Tex.SMOKE, t, 14, false),
                        DUST, 0.42f * Draw.ramp(t, 1, 4) * (1f - Draw.ramp(t, 20, 46)) * EvolvedFxB.nearFade(d, p, 1.5f, 4f));
            }
        }
    }

    // ---- Gale: wind column fired along the bone-driven muzzle ray ----
    static final class Gale extends Effect {
        private final float release;
        private final List<Vec3> mouths = new ArrayList<>();
        private final List<Vec3> looks = new ArrayList<>();

        /**
         * release is the charge time in ticks, taken from the cue parameter and held to at least
         * 1.
         */
        Gale(Vfx.CueS2C cue) { super(cue); this.release = Math.max(1f, cue.param()); }

        @Override protected int tail() { return 20; }

        /**
         * With no fx_mouth bone, the mouth is the cue position plus the entity's partial-tick
         * offset. At pt = 1 that offset is zero, so update always records pos.
         */
        Vec3 mouth(Entity ent, float pt) {
            BoneAnchors.Anchor a = BoneAnchors.get(ent, "fx_mouth");
            if (a != null) return a.pos(pt);
            Vec3 now = ent.getPosition(pt);
            return pos.add(now.subtract(ent.position()));
        }

        /**
         * Aim priority: the target's mid-height, unless it is within about 0.03 of the mouth; then
         * the bone's forward vector; then dir, or the view vector when dir is nearly zero.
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
         * Casts along the aim for size blocks. It returns null on a miss or with no level, so
         * callers only get a real block contact.
         */
        private @Nullable Vec3 groundHit(Vec3 m, Vec3 look, Entity ent) {
            if (level == null) return null;
            BlockHitResult hit = level.clip(new ClipContext(m, m.add(look.scale(size)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, ent));
            return hit.getType() == HitResult.Type.MISS ? null : hit.getLocation();
        }

        /**
         * Appends one mouth and aim sample each update. render and its particles read this history
         * back by index.
         */
        @Override protected void update() {
            Entity ent = entity();
            if (ent == null) return;
            Vec3 m = mouth(ent, 1f);
            Vec3 look = look(ent, 1f);
            mouths.add(m);
            looks.add(look);
            // The shake fires once, when age reaches the truncated release. For release 12.5 that
            // is age 12, and it lasts (int)(life - 12.5) ticks.
            if (age == (int) release) Shake.add(m, 0.6f, (int) (life - release));
        }

        @Override protected void render(Draw d) {
            Entity ent = entity();
            // Returning on an empty history also keeps mouths.size() - 1 non-negative for the
            // clamps below.
            if (ent == null || level == null || mouths.isEmpty()) return;
            float t = time(d);
            Vec3 m = mouth(ent, d.partialTick);
            Vec3 look = look(ent, d.partialTick);
            Vec3 over = look.cross(Draw.UP);
            // When the aim is nearly vertical, the cross product with UP collapses, so the world x
            // axis is used as the side vector instead.
            Vec3 side = over.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : over.normalize();
            Vec3 up = side.cross(look).normalize();

            // The charge phase returns early, so no column or gusts draw before release.
            if (t < release) {
                // Charge: air drawn from everywhere into the muzzle.
                float ch = Draw.ramp(t, 0, release);
                Paint.flash(d, m, 0.5f + 0.7f * ch, GALE, 0.6f * ch);
                Paint.stream(t, 0.08f, 6f, release, (i, f, a) -> {
                    Vec3 o = m.add(look.scale(3f + 5f * rand(i, 21)))
                            .add(side.scale(signed(i, 22) * 5f)).add(up.scale(signed(i, 23) * 4f));
                    Vec3 p = o.lerp(m, Draw.easeIn(f));
                    Vec3 p2 = o.lerp(m, Draw.easeIn(Math.min(1f, f + 0.18f)));
                    d.add(Tex.WIND).line(p, p2, 0.12f, Tex.FULL, true, Draw.argb(0.7f * Draw.hump(f), GALE_PALE),
                            Draw.argb(0.05f, GALE));
                });
                return;
            }

            // fire rises to 1 within one tick after release and falls back to 0 between life - 4
            // and life + 2.
            float fire = Draw.ramp(t, release, release + 1f) * (1f - Draw.ramp(t, life - 4, life + 2));
            float reach = size;

            // The column itself: a spinning wind tube plus a pale core.
            if (fire > 0.01f) {
                // Tube widths scale with reach / 14, so a reach of 14 gives the outer tube a width
                // of 3.0.
                d.add(Tex.WIND).tube(m, look, reach, 0.30f, 3.0f * reach / 14f, 16, 3,
                        t * 0.25f, 2f, t * 0.20f, 1f, Draw.argb(0.45f * fire, GALE), Draw.argb(0, GALE), -0.6f);
                d.add(Tex.STREAM).tube(m, look, reach * 0.85f, 0.20f, 1.7f * reach / 14f, 12, 2,
                        t * 0.30f, 1.5f, t * 0.25f, 1f, Draw.argb(0.35f * fire, GALE_PALE), Draw.argb(0, GALE_PALE), 0.8f);
                d.add(Tex.BEAM_CORE).tube(m, look, reach * 0.35f, 0.08f, 0.45f, 12, 2,
                        t * 0.3f, 1f, 0, 1f, Draw.argb(0.55f * fire, CORE), Draw.argb(0, CORE), 0);
                EpicB.core(d, m, 0.35f, GALE_PALE, fire);
            }

            // Spiral gusts carried outward from the recorded mouth positions.
            float course = reach / 7f;
            // Each gust copies one recorded sample, so it keeps the mouth and aim from that moment
            // instead of following the head as it moves.
            Paint.stream(t - release, 0.5f, 8f, life - release - 4f, (i, f, a) -> {
                // Index release + i·0.5, truncated and clamped into the list. For example, i = 5
                // with release 10 reads sample 12.
                int e = Mth.clamp((int) (release + i * 0.5f), 0, mouths.size() - 1);
                Vec3 o = mouths.get(e);
                Vec3 k = looks.get(e);
                Vec3 c = o.add(k.scale(a * course));
                float vis = Draw.ramp(f, 0, 0.08f) * (1f - Draw.ramp(f, 0.6f, 1f))
                        * EvolvedFxB.nearFade(d, c, 1f, 3f);
                float sR = 0.8f + a * 0.22f;
                // Even and odd gusts spin in opposite directions as a grows.
                float turn = rand(i, 31) * 6.2831855f + a * 0.5f * (i % 2 == 0 ? 1 : -1);
                d.add(Tex.WIND).arc(c, k, sR, sR * 0.8f, turn, turn + 2.2f, 10, 0, 1f,
                        Draw.argb(0.85f * vis, GALE_PALE), Draw.argb(0.10f * vis, GALE));
            });

            // A denser spreading stream of feathers, wind streaks and dust puffs.
            Paint.stream(t - release, 0.25f, 9f, life - release - 4f, (i, f, a) -> {
                // This denser stream uses i·0.25, so four particles share each recorded sample.
                int e = Mth.clamp((int) (release + i * 0.25f), 0, mouths.size() - 1);
                Vec3 o = mouths.get(e);
                Vec3 k = looks.get(e);
                Vec3 ovr = k.cross(Draw.UP);
                Vec3 sd = ovr.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : ovr.normalize();
                Vec3 up2 = sd.cross(k).normalize();
                // Spread grows with a, and the sideways spread is 1.4 times the vertical spread,
                // which flattens the cone.
                float spread = a * 0.13f;
                Vec3 c = o.add(k.scale(a * course * 1.1)).add(sd.scale(signed(i, 1) * spread * 1.4))
                        .add(up2.scale(signed(i, 2) * spread));
                float vis = Draw.ramp(f, 0, 0.08f) * (1f - Draw.ramp(f, 0.55f, 1f))
                        * EvolvedFxB.nearFade(d, c, 0.8f, 2.4f);
                // Every third particle is a feather and the rest are streaks. For example, i = 3
                // is a feather and i = 4 is a streak.
                if (i % 3 == 0) {
                    Paint.sprite(d, Tex.FEATHER, false, c, 0.35f, a * 0.6f + rand(i, 3) * 6f, 0, GALE_PALE, 0.9f * vis);
                } else {
                    // Flat cheap card: a bright bolt that reads as moving air, not matter.
                    d.add(Tex.WIND).line(c, c.add(k.scale(1.4 + rand(i, 4))), 0.09f, Tex.FULL, true,
                            Draw.argb(0.7f * vis, GALE_PALE), Draw.argb(0, GALE));
                }
                // Particles with i % 4 == 1 also add a smoke puff, for example i = 1, 5 and 9.
                if (i % 4 == 1) Paint.sprite(d, Tex.SMOKE, false, c, 0.8f + a * 0.15f, rand(i, 5) * 6f,
                        (int) (f * 15f), DUST, 0.3f * vis);
            });

            // Dust kicked up where the column meets a block.
            Vec3 hit = fire > 0.01f ? groundHit(m, look, ent) : null;
            // The block ray runs only while the column is visible.
            if (hit != null) {
                for (int i = 0; i < 6; i++) {
                    // k loops from 0 to 1 about every 16.7 ticks (1 / 0.06). Puffs drift along the
                    // aim's horizontal x and z and rise up to 1.5.
                    float k = (t * 0.06f + rand(i, 40)) % 1f;
                    Vec3 p = hit.add(look.x * k * 4.0 + signed(i, 41) * 2.0, 0.3 + k * 1.5, look.z * k * 4.0 + signed(i, 42) * 2.0);
                    Paint.sprite(d, Tex.SMOKE, false, p, 1f + k * 1.6f, i * 1.3f, (int) (k * 15f), DUST, 0.4f * fire * Draw.hump(k));
                }
            }
        }
    }
}
