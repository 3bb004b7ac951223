/*
 * Draws the client-side visuals for four demon skills, each as a nested Effect subclass built from
 * a Vfx.CueS2C cue: a charm link between caster and target, a gravity seal that collapses and
 * bursts into a pillar, a cannon charge and its beam, and an explosion with a mushroom cloud. Each
 * class splits its work the same way. The constructor queues one-shot screen and shake cues,
 * update() fires timed events and EpicB.whiteHurt calls on exact ages, and render(Draw) redraws
 * every layer from the interpolated time(d). CannonBeam reads CannonCharge's ring positions, radii
 * and spin, so its shatter begins where the charge left the rings.
 */
package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Debris;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Ending;
import com.pelvanor.tempest.client.vfx.HitStop;
import com.pelvanor.tempest.client.vfx.Mesh;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.client.vfx.Volume;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

// 魔王技能特效：魅惑 / 重力 / 魔炮蓄力与射线 / 爆炸
final class DemonFx {

    static final int CHARM        = 0xC07AFF;
    static final int GRAVITY      = 0x8A3AE0;
    static final int GRAVITY_HOT  = 0xD080FF;
    static final int CANNON       = 0xFF5A2A;
    static final int CANNON_GOLD  = 0xFFB060;
    /**
     * BLAST is the Explosion tint whenever the cue's color is 0.
     */
    static final int BLAST        = 0xFFB070;


    /**
     * Only a holder for the nested effect classes, so it has no instances.
     */
    private DemonFx() {
    }

    // ═══════════════════════════════════════════════════════════
    //  魅惑 —— 施法者指尖聚光；目标被丝线牵住、眼中起漩涡
    // ═══════════════════════════════════════════════════════════
    static final class Charm extends Effect {
        /**
         * Chooses which half of the charm this instance draws: a cue param() of 0.5 or more gives
         * the caster's fingertip glow, anything lower gives the target's threads, eye swirls and
         * puppet strings.
         */
        private final boolean caster;

        // 魅惑生效前的 tick 数。
        private static final float TAKE = 6.0f;

        private static final int VIOLET = 0x9A6AE0;
        private static final int VIOLET_DEEP = 0x2A1A40;
        private static final int GOLD = 0xE8C878;
        private static final int SILK = 0xF4ECFF;
        private static final int THREAD_BODY = 0x8654C7; // 丝线紫
        private static final int THREAD_CORE = 0xEBC775; // 丝线金芯

        Charm(Vfx.CueS2C cue) {
            super(cue);
            caster = cue.param() >= 0.5f;
        }

        /**
         * Ending is checked from tick 3 onward. The caster half gets one vignette on tick 1. The
         * target half fires its hit stop, gold burst and violet tint on tick 6, the same tick as
         * TAKE, which is where charmed() starts its flash and swirl.
         */
        @Override
        protected void update() {
            var e = entity();
            // 目标消失或死亡即结束
            if (age > 2 && (e == null || !e.isAlive())) finished = true;

            // 施法者：轻微紫色暗角
            if (caster && age == 1 && e != null) {
                Screen.vignette(VIOLET).at(e.getEyePosition(), 3f)
                        .strength(0.20f).time(2, 4, 8).play();
            }
            // 生效瞬间：小停顿、金光一闪、紫色染屏。
            if (!caster && age == 6) {
                HitStop.freeze(entityId, 2);
                if (e != null) {
                    Screen.burst(GOLD).at(e.position().add(0, e.getBbHeight() * 0.6, 0), 20f)
                            .strength(0.35f).time(0, 1, 3).play();
                    Screen.tint(VIOLET).at(e.getEyePosition(), 2f)
                            .strength(0.30f).time(1, 3, 8).play();
                }
            }
        }

        /**
         * The caster half runs 10 ticks of tail after its life, while the target half gets none.
         */
        @Override
        protected int tail() {
            return caster ? 10 : 0;
        }

        /**
         * One cue type serves both participants, so the caster flag alone picks the drawing path.
         */
        @Override
        protected void render(Draw d) {
            if (caster) gather(d);
            else charmed(d);
        }

        // 右手捏丝指的位置：眼前右下方。
        private static Vec3 fingers(Draw d, Entity e) {
            // The look vector is flattened to the ground plane. Looking straight up or down leaves
            // it near zero length, so +Z stands in rather than normalizing a zero vector. right is
            // flat turned a quarter turn about Y, so the result sits 0.45 along the view, 0.32 to
            // the side and 0.45 below the eyes. charmed() calls this on the caster too, so the
            // threads leave from the same point the caster glows at.
            var look = e.getViewVector(d.partialTick);
            var flat = new Vec3(look.x, 0, look.z);
            flat = flat.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : flat.normalize();
            var right = new Vec3(-flat.z, 0, flat.x);
            return e.getEyePosition(d.partialTick).add(look.scale(0.45))
                    .add(right.scale(0.32)).add(0, -0.45, 0);
        }

        // ────────────────── 施法者：指尖聚光 ──────────────────
        private void gather(Draw d) {
            // fin counts ticks since TAKE, so the gold pluck flash lands when the charm takes. In
            // first person the glow is held at half strength instead of fading with camera
            // distance, and the pluck flash is skipped entirely.
            var e = entity();
            if (e == null) return;
            float t = time(d);
            float fin = t - TAKE;
            boolean inside = viewedFromInside(d, e);
            Vec3 tip = fingers(d, e);

            // The glow follows a window with edges at ticks 0, 3, 8 and 16, scaled by the
            // first-person or distance factor.
            float on = Draw.window(t, 0, 3, 8, 16) * (inside ? 0.5f : EpicC.near(d, tip, 0.8f, 2f));
            if (on > 0.01f) {
                d.alpha(Tex.GLOW).sprite(tip, 0.70f, 0, Draw.argb(0.40f * on, VIOLET_DEEP));
                d.add(Tex.GLOW).sprite(tip, 0.60f, 0, Draw.argb(0.60f * on, VIOLET));
                d.add(Tex.SPARKLE).sprite(tip, 0.22f, t * 0.10f, Draw.argb(1f * on, GOLD));
                var n = e.getViewVector(d.partialTick);
                // This gold ring faces along the caster's view vector and spins at 0.3 per tick
                // over the fingertip glow.
                d.add(Tex.RING_SOFT).disc(tip, n, 0.22f, t * 0.3f, Tex.FULL,
                        Draw.argb(0.7f * on, GOLD));
            }

            float pluck = Draw.window(fin, 0, 0.5f, 1f, 4f);
            if (pluck > 0 && !inside)
                Paint.flash(d, tip, 0.5f, GOLD, pluck * EpicC.near(d, tip, 0.8f, 2f));

            // 指尖向上散开的金紫光点。
            Paint.stream(t, 0.3f, 14, 8, (i, f, age) -> {
                // Each particle i spreads sideways by signed offsets of up to 0.5 and rises 0.6
                // over its progress f. The sine is phased by i so neighbouring sparks bob out of
                // step, and even indices are gold while odd ones are violet.
                var p = tip.add(signed(i, 11) * 0.5 * f,
                        0.6 * f + 0.1 * Mth.sin(age * 0.4f + i),
                        signed(i, 12) * 0.5 * f);
                float a = Draw.hump(f) * EpicC.near(d, p, 0.8f, 2f);
                d.add(Tex.SPARKLE).sprite(p, 0.08f, i, Draw.argb(a,
                        i % 2 == 0 ? GOLD : VIOLET));
            });
        }

        // ────────────────── 目标：命令在身上生效 ──────────────────
        private void charmed(Draw d) {
            // mob is the charmed entity, master the caster from target(). A missing mob draws
            // nothing, but a missing master only skips the threads and chest glow. heart sits at
            // 62% of the box height above the interpolated feet, and head sits at the eyes.
            var mob = entity();
            var master = target();
            if (mob == null) return;
            float t = time(d);
            float fin = t - TAKE;
            // a scales the eye swirl and puppet strings. Its window edges are ticks 0, 4, life−20
            // and life.
            float a = Draw.window(t, 0, 4, life - 20, life);
            float h = mob.getBbHeight();
            float w = mob.getBbWidth();
            Vec3 feet = feet(mob, d, pos);
            Vec3 heart = feet.add(0, h * 0.62, 0);
            Vec3 head = mob.getEyePosition(d.partialTick);

            boolean inside = viewedFromInside(d, mob);
            // thread is 1 minus a ramp over ticks 16 to 24, so the hand-to-chest threads give way
            // shortly after the charm takes at tick 6.
            float thread = 1f - Draw.ramp(t, 16, 24);

            // 施法者手指到目标胸口的三根丝线
            if (master != null && thread > 0) {
                var hand = fingers(d, master);
                // reach extends each thread along its curve from the hand toward the chest over
                // ticks 0 to 6. taut ramps over ticks 5 to 7 and scales away the upward sag and
                // the sine wobble of the bend point, so the threads pull straight just before
                // TAKE.
                float reach = Draw.easeOut(Draw.ramp(t, 0, 6));
                float taut = Draw.easeOut(Draw.ramp(t, 5, 7));
                for (int k = 0; k < 3; k++) {
                    // k−1 gives −1, 0 and 1. The bend points spread 0.25 apart sideways, and the
                    // ends spread 0.06 in X and 0.05 in Y, so the three threads fan into the chest
                    // instead of overlapping.
                    var bend = hand.lerp(heart, 0.5).add((k - 1) * 0.25,
                            0.5 * (1f - taut) - 0.25 * (1f - taut) * Mth.sin(t * 0.3f + k), 0);
                    var end = Paint.curve(hand, bend, heart.add((k - 1) * 0.06, (k - 1) * 0.05, 0), reach);
                    // Every thread is two strands on the same curve: a 0.032-wide violet body and
                    // a 0.012-wide gold core whose texture offset scrolls with t.
                    Paint.strand(d, Tex.THREAD, false, hand, bend, end, 16, 0.032f,
                            THREAD_BODY, 0.95f * thread, 0, 0, 0);
                    Paint.strand(d, Tex.THREAD, true, hand, bend, end, 16, 0.012f,
                            THREAD_CORE, thread, t * 0.2f, 0, 0);
                }
            }

            // 丝线尽头在胸口亮一点光。
            if (master != null && thread > 0 && !inside) {
                // The chest glow comes in over ticks 4 to 6 as the threads reach it, and it fades
                // with thread.
                float k = thread * Draw.ramp(t, 4, 6) * EpicC.near(d, heart, 1f, 2.5f);
                d.alpha(Tex.GLOW).sprite(heart, 0.35f, 0, Draw.argb(0.5f * k, VIOLET_DEEP));
                d.add(Tex.GLOW).sprite(heart, 0.30f, 0, Draw.argb(0.8f * k, THREAD_CORE));
            }

            // Before TAKE only the threads and chest glow exist. Everything below is timed by fin.
            if (fin < 0) return;
            // 生效瞬间：胸口闪光并扩散一圈。
            float take = 1f - Draw.ramp(fin, 0, 6);
            // take falls from 1 over the six ticks after TAKE, and the ring grows as it falls. Its
            // radius runs from 0.4 toward 0.4 + 0.7·max(width, height), for example 0.4 + 0.7·1.95
            // ≈ 1.77 for a mob 1.95 tall.
            if (take > 0 && !inside) {
                float n = take * EpicC.near(d, heart, 1f, 2.5f);
                d.add(Tex.GLOW).sprite(heart, 0.90f, 0, Draw.argb(0.7f * n, GOLD));
                d.top(Tex.SPARK).sprite(heart, 0.25f, 0, Draw.argb(n, SILK));
                d.add(Tex.RING_SOFT).sprite(heart,
                        0.4f + Math.max(w, h) * 0.7f * Draw.easeOut(1f - take), 0,
                        Draw.argb(0.6f * n, VIOLET));
            }

            // 双眼前的紫色漩涡。
            float swirl = Draw.window(fin, 0, 2, 40, 60) + 0.4f * Draw.ramp(fin, 40, 60) * a;
            // swirl adds a window on fin 0, 2, 40 and 60 to 0.4·ramp(fin, 40, 60)·a. The second
            // term keeps a dimmer swirl going past fin 60 until a takes it out at the end of life.
            if (swirl > 0.01f && !inside) {
                Vec3 look = mob.getViewVector(d.partialTick);
                var fl = new Vec3(look.x, 0, look.z);
                fl = fl.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : fl.normalize();
                var side = new Vec3(-fl.z, 0, fl.x);
                // span sets the eye spacing to 0.18·width with a floor of 0.08, so width 0.6 gives
                // 0.108. k takes only −1 and 1, giving one swirl per eye. Each swirl is pushed
                // 0.45·width + 0.03 ahead of the face and faces along the flattened look
                // direction, which uses the same +Z fallback as fingers().
                float span = Math.max(0.08f, w * 0.18f);
                for (int k = -1; k <= 1; k += 2) {
                    Vec3 q = head.add(side.scale(span * k)).add(fl.scale(w * 0.45 + 0.03));
                    float n = swirl * a * EpicC.near(d, q, 1f, 2.5f);
                    d.add(Tex.VOID_SWIRL).disc(q, fl, 0.10f, -t * 0.35f, Tex.FULL,
                            Draw.argb(0.9f * n, VIOLET));
                    d.add(Tex.GLOW).sprite(q, 0.14f, 0, Draw.argb(0.5f * n, GOLD));
                }
            }

            // 头顶上方的提线木偶丝。
            float strings = Draw.ramp(fin, 1, 6) * a;
            if (strings > 0.01f && !inside) {
                Vec3 look = mob.getViewVector(d.partialTick);
                var fl = new Vec3(look.x, 0, look.z);
                fl = fl.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : fl.normalize();
                var side = new Vec3(-fl.z, 0, fl.x);
                // crown hangs 1.8 above the top of the box and sways by up to 0.15 on two slow
                // sines.
                Vec3 crown = feet.add(0, h + 1.8, 0).add(Mth.sin(t * 0.05f) * 0.15, 0, Mth.cos(t * 0.04f) * 0.15);
                for (int k = -1; k <= 1; k++) {
                    // The centre string starts just above the eyes. The outer two start at 55% of
                    // the height, half a width plus 0.1 out to each side, and each ends 0.35 to
                    // its side of the crown.
                    Vec3 from = k == 0 ? head.add(0, 0.2, 0) : feet.add(side.scale(k * (w * 0.5 + 0.1))).add(0, h * 0.55, 0);
                    Vec3 top = crown.add(side.scale(k * 0.35));
                    Vec3 bend = from.lerp(top, 0.5).add(side.scale(k * 0.12 + 0.08 * Mth.sin(t * 0.12f + k)));
                    // Each string flickers between 0.40 and 0.70 of strings on its own phase, and
                    // fades as the camera comes near its lower end.
                    float n = strings * (0.55f + 0.15f * Mth.sin(t * 0.2f + k)) * EpicC.near(d, from, 1f, 2.5f);
                    Paint.strand(d, Tex.THREAD, false, from, bend, top, 12, 0.018f,
                            THREAD_BODY, 0.5f * n, 0, 0, 0.6f);
                }
            }
        }
    }

    // ═══════════════════════════════════════════════════════════
    //  重力 —— 封印阵蓄积、向心吸引，塌缩后爆发成光柱
    // ═══════════════════════════════════════════════════════════
    static final class Gravity extends Effect {
        /**
         * flow and ramp are the coordinate arrays passed in place of Tex.FULL for the lower and
         * upper energy lines of the pillar, and they are rewritten every frame before use. ramp
         * starts at −0.4·time + 2, the value flow ends at, so the scrolling pattern stays
         * continuous across the mid point.
         */
        private final float[] flow = new float[4];
        private final float[] ramp = new float[4];
        /**
         * debris is created on the burst tick in update() and stays null before that, so render()
         * checks it before drawing.
         */
        private @Nullable Debris debris;
        // 塌缩时刻（tick）。
        private static final float COLLAPSE = 30;
        // 爆发时刻（tick）。
        private static final float NOVA = 31.4f;
        private static final int VOID_DEEP = 0x07040C;
        private static final int PLASMA_DARK = 0x1A0A2A;
        private static final int PLASMA_EDGE = 0xC08AFF;
        private static final int NOVA_WHITE = 0xF8F0FF;

        /**
         * Both screen cues are queued once at construction, centred on pos with a 48-block reach.
         */
        Gravity(Vfx.CueS2C cue) {
            super(cue);
            // 预兆：全屏压暗。
            Screen.gloom(VOID_DEEP).at(pos, 48f).strength(0.5f).time(18, 16, 30).play();
            // 塌缩时边缘贴黑。
            Screen.vignette(0x000000).at(pos, 48f).strength(0.4f).time(30, 2, 16).play();
        }

        @Override
        protected void update() {
            // c0 is recomputed each tick from landing().clear(pos, 1f), the same point render()
            // uses as its anchor.
            Vec3 c0 = landing().clear(pos, 1f);
            // 塌缩前持续低震，逐渐加强。
            if (age < COLLAPSE && age % 3 == 0) Shake.add(c0, 0.10f + 0.30f * age / COLLAPSE, 5);
            // 塌缩：定帧并反色。
            if (age == COLLAPSE) {
                HitStop.freezeAll(3);
                Screen.invert().at(c0, 48f).play();
            }
            // 爆发：闪光、冲击与碎石。
            if (age == COLLAPSE + 1) {
                Screen.flash(NOVA_WHITE).at(c0, 64f).strength(0.85f).time(0, 2, 7).play();
                Screen.burst(0xFFFFFF).at(c0, 64f).strength(0.7f).time(0, 1, 3).play();
                Screen.lines(0).at(c0, 64f).strength(0.9f).time(0, 4, 8).play();
                Screen.chroma(0.5f).at(c0, 48f).time(0, 1, 5).play();
                Screen.fov(10f).at(c0, 64f).time(2, 3, 10).play();
                Screen.radial(0.6f).at(c0, 40f).time(0, 2, 8).play();
                Shake.add(c0, 2.4f, 22);
                Shake.kick(c0, Draw.UP, 3f, 10);
                HitStop.freezeAll(3);
                EpicB.afterGloom(c0, VOID_DEEP, 0.4f, 30);
                // Debris spawns 0.6 below the cleared point, which is the same ground level
                // render() draws on.
                debris = new Debris(level, c0.add(0, -0.6, 0), seed, 44, 0.4f, 0.65f, 0.28f);
            }
            // Damage repeats on ages 31 through 34 with radius 10.5, which is the radius nr in
            // render() reaches when its ease is complete (0.5 + 10).
            if (age >= COLLAPSE + 1 && age <= COLLAPSE + 4)
                EpicB.whiteHurt(level, c0, 10.5, 6, entityId, 3);
        }

        @Override
        protected int tail() {
            // The 110 ticks of tail match fade in render(), whose ramp ends at life + 110.
            return 110;
        }

        // 封印阵转角：随时间加速，爆发后锁定。
        private static float sealSpin(float time) {
            // The angle is 0.04t + 0.004t², with t clamped at NOVA, so at t = 30 it is 1.2 + 3.6 =
            // 4.8. The shatter branch passes COLLAPSE, so its fragments start at the angle the
            // intact seal last had.
            float t = Math.min(time, NOVA);
            return 0.04f * t + 0.004f * t * t;
        }

        @Override
        protected void render(Draw d) {
            // ground lies 0.6 below the anchor and the core c 1.6 above it, and every layer is
            // offset from one of these two points.
            Vec3 anchor = landing().clear(pos, 1f);
            Vec3 ground = anchor.add(0, -0.6, 0);
            // 吸引核心悬在落点上方。
            Vec3 c = anchor.add(0, 1.6, 0);
            float time = time(d);
            // especialLocal is time since NOVA. It stays negative through the collapse, which
            // gates the burst code below.
            float especialLocal = time - NOVA;

            float open = Draw.easeOut(Draw.ramp(time, 0, 6));
            float grow = Draw.easeOut(Draw.ramp(time, 0, 22));
            float implode = Draw.easeIn(Draw.ramp(time, COLLAPSE - 2, COLLAPSE));
            // rSelf grows from 0.4 to 1.6 over 22 ticks and is then multiplied toward zero by
            // implode over ticks 28 to 30, shrinking the rings and black core into the collapse.
            float rSelf = (0.4f + 1.2f * grow) * (1f - implode);

            // bond fades in over ticks 0 to 6 and out over 29 to 31. It gates the ripples, inward
            // shells and tendrils, so none of them outlive the collapse.
            float bond = Draw.ramp(time, 0, 6) * (1f - Draw.ramp(time, COLLAPSE - 1f, COLLAPSE + 1f));

            // postSeal ramps from NOVA to life + 30 and removes both the world darkening and the
            // void pool after the burst.
            float postSeal = Draw.ramp(time, NOVA, life + 30f);
            EpicC.darkenWorld(d, c, 0.50f * Draw.easeIn(Draw.ramp(time, 0, 18)) * (1f - postSeal),
                    VOID_DEEP);
            d.alpha(Tex.VOID_CORE).ground(ground.add(0, 0.03, 0),
                    5f * open * (1f - postSeal), 0,
                    Draw.argb(0.50f * open, VOID_DEEP));

            // 地面封印阵：塌缩前旋转，塌缩后碎裂。
            if (time < COLLAPSE) {
                float spin = sealSpin(time);
                d.alpha(Tex.CIRCLE_DEMON).disc(ground.add(0, 0.04, 0), Draw.UP, 5f * open,
                        spin, Tex.FULL, Draw.argb(0.55f * open, VOID_DEEP));
                Paint.groundCircle(d, Tex.CIRCLE_DEMON, ground, 5f * open, spin,
                        GRAVITY, Math.min(1f, 0.8f * open * (1f + 0.5f * implode)));
            } else {
                EpicC.shatter(d, seed, Tex.CIRCLE_DEMON, ground.add(0, 0.08, 0), Draw.UP,
                        5f, sealSpin(COLLAPSE), GRAVITY_HOT, 0.9f, time - COLLAPSE);
            }

            // 向心收缩的地面波纹。
            Paint.stream(time, 4f, 9, 26f, (i, f, age) -> {
                // Each ripple shrinks from size to 10% of size as f rises, so the rings travel
                // inward. Both passes share one rotation per index.
                float r = size * (1f - 0.9f * Draw.easeIn(f));
                d.alpha(Tex.RIPPLE).ground(ground.add(0, 0.06, 0), r, 0.9f * i,
                        Draw.argb(0.45f * Draw.hump(f) * bond, VOID_DEEP));
                d.add(Tex.RIPPLE).ground(ground.add(0, 0.07, 0), r * 1.01f, 0.9f * i,
                        Draw.argb(0.25f * Draw.hump(f) * bond, GRAVITY));
            });

            // 倾斜的吸积环与黑核。
            if (rSelf > 0.02f && time < COLLAPSE + 0.01f) {
                // One tilted normal is shared by both torus rings and the first two swirl discs.
                // rk pulses the ring radius by up to 6%. The block stops just past COLLAPSE, and
                // rSelf has already driven the sizes toward zero by then.
                var n = new Vec3(0.25, 1.0, 0.15).normalize();
                float rk = 1f + 0.06f * Mth.sin(time * 1.9f);
                EpicC.torus(d.alpha(Tex.ENERGY), c, n, rSelf * 2.6f * rk,
                        rSelf * 0.6f, 36, 8, time * 0.03f, 6f, Draw.argb(0.75f, PLASMA_DARK));
                EpicC.torus(d.add(Tex.ENERGY), c, n, rSelf * 2.15f * rk,
                        rSelf * 0.30f, 36, 8, -time * 0.06f, 6f, Draw.argb(0.9f, PLASMA_EDGE));
                d.alpha(Tex.VOID_SWIRL).flat(c.add(n.scale(-0.03)), n, rSelf * 4.2f, time * 0.3f, Tex.FULL,
                        Draw.argb(0.50f, PLASMA_DARK));
                d.add(Tex.VOID_SWIRL).flat(c, n, rSelf * 4.0f, time * 0.35f, Tex.FULL,
                        Draw.argb(0.8f, GRAVITY_HOT));
                d.add(Tex.VOID_SWIRL).flat(c, new Vec3(-0.35, 1, 0.3), rSelf * 2.8f,
                        -time * 0.45f, Tex.FULL, Draw.argb(0.50f, 0xFF70D0));
                d.add(Tex.RING_SOFT).sprite(c, rSelf * 1.7f, 0, Draw.argb(0.6f, NOVA_WHITE));
                // The near-opaque black disc goes on last, over the additive layers, to form the
                // dark core.
                d.dark(Tex.VOID_DISC).sprite(c, rSelf * 1.3f, 0, Draw.argb(0.98f, 0x000000));
            }

            // 塌缩到爆发之间：纯黑球壳。
            if (time >= COLLAPSE - 0.5f && time < NOVA) {
                EpicC.shell(d.dark(Tex.BEAM), c, 0.90f, false, Draw.argb(1f, 0x000000), 0f);
                d.add(Tex.RING_SOFT).sprite(c, 1.25f, 0, Draw.argb(0.85f, NOVA_WHITE));
            }

            // This branch ends in return, so the burst code further down runs only at COLLAPSE or
            // later.
            if (time < COLLAPSE) {
                // 向心收缩的能量球壳。
                for (int k = 0; k < 2; k++) {
                    // There are two shells half a cycle apart on a 9-tick period. w runs from 0 to
                    // 1, and the radius falls from size to 0 along easeIn.
                    float w = (time / 9f + k * 0.5f) % 1f;
                    float r = size * (1f - Draw.easeIn(w));
                    d.add(Tex.ENERGY).sphere(c, r, 10, 20, false, time * 0.01f,
                            2f, 0, 1, Draw.argb(0.22f * Draw.hump(w) * bond, GRAVITY), 0.97f);
                }
                // 被吸向核心的光条。
                Paint.stream(time, 0.10f, 12, 30f, (i, f, age) -> {
                    // Streak sources lie on an ellipsoid of radius 1.2·size squashed to 55% in
                    // height. next is sampled 0.06 further along f, which gives each streak its
                    // direction and length, and every third streak is white.
                    var from = c.add(Draw.dir(seed, i).multiply(1, 0.55, 1)
                            .scale(size * 1.2));
                    float k1 = Draw.easeIn(f);
                    float k2 = Draw.easeIn(Math.min(1f, f + 0.06f));
                    var p = from.lerp(c, k1);
                    var next = from.lerp(c, k2);
                    Paint.along(d, Tex.STREAK, true, p, next.subtract(p), 0.35f, 0.07f,
                            i % 3 == 0 ? 0xFFFFFF : GRAVITY_HOT, Draw.hump(f));
                });
                // 螺旋升向核心的碎石。
                Paint.stream(time, 0.35f, 14, 28f, (i, f, age) -> {
                    // Each rock starts at a random angle and a radius between 2 and size, turns a
                    // further 4 radians over its life, and rises to the core height as its radius
                    // shrinks. Its sprite scale falls with k² so it vanishes at the core.
                    float ang = rand(i, 11) * 6.2831855f + f * 4f;
                    float r0 = 2.0f + (size - 2.0f) * rand(i, 12);
                    float k = Draw.easeIn(f);
                    float r = r0 * (1f - k);
                    var p = ground.add(Mth.cos(ang) * r, 0.05 + (c.y - ground.y) * k + 0.6 * Draw.hump(f),
                            Mth.sin(ang) * r);
                    Paint.sprite(d, Tex.ROCKS, false, p, (0.12f + 0.16f * rand(i, 13)) * (1f - k * k),
                            age * 0.4f, EpicC.BARE_ROCK[i % EpicC.BARE_ROCK.length],
                            0xFFFFFF, Draw.ramp(f, 0, 0.15f));
                });
                // 三条螺旋卷入的暗色触须。
                for (int s = 0; s < 3; s++) {
                    // Three tendrils 120° apart each take 14 points that spiral inward by 4
                    // radians, from 1.05·size down to 0.15·size, while rising from 0.15 to 0.75.
                    // al scrolls the texture with time.
                    int n = 14;
                    var pts = new Vec3[n];
                    var wd = new float[n];
                    var al = new float[n];
                    var col = new int[n];
                    for (int i = 0; i < n; i++) {
                        float q = (float) i / (n - 1);
                        float ang = s * 6.2831855f / 3f - q * 4f - time * 0.3f;
                        float rr = size * (1.05f - 0.9f * q);
                        pts[i] = ground.add(Mth.cos(ang) * rr, 0.15 + 0.6 * q * q, Mth.sin(ang) * rr);
                        wd[i] = 0.55f * (1f - 0.5f * q);
                        al[i] = q * 3f - time * 0.25f;
                        col[i] = Draw.argb(0.6f * bond * Draw.hump(q), 0x2A1E2E);
                    }
                    d.alpha(Tex.TENDRIL).ribbon(pts, n, wd, col, al, true);
                }
                return;
            }

            // Between COLLAPSE and NOVA only the shatter, the ripples and the black shell are
            // drawn.
            if (especialLocal < 0) return;

            // 爆发：扩张的光壳、冲击波与尘环。
            float nv = Draw.ramp(especialLocal, 0, 6);
            // nr grows from 0.5 to 10.5 over six ticks. ncol shifts from white to the plasma edge
            // colour over the first three.
            float nr = 0.5f + 10f * Draw.easeOut(nv);
            int ncol = Draw.lerpRgb(NOVA_WHITE, PLASMA_EDGE, Draw.ramp(especialLocal, 0, 3));
            float face = 1f - Draw.ramp(especialLocal, 0, 2);
            float rimA = 1f - Draw.ramp(especialLocal, 2, 8);
            // shellNear dims a shell whenever the camera lies within about 0.5 to 2.5 of its
            // surface, so passing through it does not fill the view.
            float shellNear = Draw.ramp(Math.abs((float) d.dist(c) - nr), 0.5f, 2.5f);
            if (face > 0) EpicC.shell(d.add(Tex.BEAM), c, nr * 0.97f, false,
                    Draw.argb(0.70f * face * shellNear, NOVA_WHITE), 0.2f);
            if (rimA > 0) EpicC.shell(d.add(Tex.BEAM), c, nr, false,
                    Draw.argb(0.32f * rimA * shellNear, ncol), 0.99f);
            Paint.flash(d, c, 2.4f * (1f - 0.5f * nv), NOVA_WHITE,
                    (1f - Draw.ramp(especialLocal, 0, 5)) * EpicC.near(d, c, 1.5f, 4f));
            float b = Draw.ramp(especialLocal, 0, 14);
            Paint.shockwave(d, ground, 9.5f * Draw.easeOut(b), 0, GRAVITY, 0.9f * (1f - b));
            EpicC.dustRing(d, seed + 3L, ground, especialLocal, 0, 16, 1f, 10f, 18, 0x3A2A3A, 0.65f);

            // 冲天光柱：上升后渐隐。
            float rise = Draw.easeOut(Draw.ramp(especialLocal, 0, 5));
            float hold = 1f - Draw.ramp(especialLocal, 14, 30);
            if (hold > 0) {
                // 0.35 + 0.65·hold narrows the pillar to 35% of its width as it fades out over
                // especialLocal 14 to 30.
                float pw = (1.6f + 0.8f * Draw.hump(Draw.ramp(especialLocal, 0, 10)))
                        * (0.35f + 0.65f * hold);
                // 镜头贴近光柱时淡出。
                double hx = d.cam.x - c.x;
                double hz = d.cam.z - c.z;
                // clear fades the pillar by the camera's horizontal distance from its axis. With
                // pw = 2 it is hidden within 1.8 and fully shown beyond 4.8.
                float clear = Draw.ramp((float) Math.sqrt(hx * hx + hz * hz), pw * 0.9f, pw * 0.9f + 3f);
                float a = hold * clear;
                var mid = ground.add(0, 2 + 10f * rise, 0);
                var top = ground.add(0, 4 + 116f * rise, 0);
                var seg = (float) mid.distanceTo(top);
                    flow[0] = 0; flow[1] = -time * 0.4f; flow[2] = 1;
                    flow[3] = -time * 0.4f + 2f;
                    ramp[0] = 0; ramp[1] = -time * 0.4f + 2f;
                    // At full rise mid is 12 and top 120 above ground, so seg is 108 and the upper
                    // segment's coordinates span 108/6 = 18 units past where the lower segment
                    // ends.
                    ramp[2] = 1; ramp[3] = -time * 0.4f + 2f + seg / 6f;
                // Each segment gets a dark alpha sheath and then three narrower additive layers.
                // The upper segment's end alphas drop toward the top.
                d.alpha(Tex.BEAM).line(ground, mid, pw * 1.8f, Tex.FULL, false,
                        Draw.argb(0.55f * a, VOID_DEEP), Draw.argb(0.50f * a, VOID_DEEP));
                d.add(Tex.BEAM).line(ground, mid, pw * 1.3f, Tex.FULL, false,
                        Draw.argb(0.65f * a, GRAVITY), Draw.argb(0.60f * a, GRAVITY));
                d.add(Tex.BEAM_ENERGY).line(ground, mid, pw * 0.8f, flow, false,
                        Draw.argb(0.85f * a, GRAVITY_HOT), Draw.argb(0.80f * a, GRAVITY_HOT));
                d.add(Tex.BEAM_CORE).line(ground, mid, pw * 0.25f, Tex.FULL, false,
                        Draw.argb(a, NOVA_WHITE), Draw.argb(0.95f * a, NOVA_WHITE));
                // 光柱上段：向上渐隐
                d.alpha(Tex.BEAM).line(mid, top, pw * 1.6f, Tex.FULL, false,
                        Draw.argb(0.50f * a, VOID_DEEP), Draw.argb(0.15f * a, VOID_DEEP));
                d.add(Tex.BEAM).line(mid, top, pw * 1.15f, Tex.FULL, false,
                        Draw.argb(0.60f * a, GRAVITY), Draw.argb(0.20f * a, GRAVITY));
                d.add(Tex.BEAM_ENERGY).line(mid, top, pw * 0.7f, ramp, false,
                        Draw.argb(0.80f * a, GRAVITY_HOT), Draw.argb(0.30f * a, GRAVITY_HOT));
                d.add(Tex.BEAM_CORE).line(mid, top, pw * 0.22f, Tex.FULL, false,
                        Draw.argb(0.95f * a, NOVA_WHITE), Draw.argb(0.40f * a, NOVA_WHITE));
                d.add(Tex.GLOW).ground(ground.add(0, 0.06, 0), pw * 3f, 0,
                        Draw.argb(0.45f * hold, GRAVITY));
            }

            Paint.burst(especialLocal, 26, 34f, 3f, seed + 7L, (i, f, age) -> {
                // Rocks fly outward at a random angle, and their height follows v·age −
                // 0.035·age². With v = 1 that peaks near age 14 at about 7.1 and passes −0.2 near
                // age 28.8, after which the rock is no longer drawn.
                float ang = rand(i, 51) * 6.2831855f;
                float r = (0.3f + 1.2f * rand(i, 52)) * (1f + 0.08f * age);
                float v = 0.75f + 0.55f * rand(i, 53);
                float y = v * age - 0.035f * age * age;
                if (y < -0.2f) return; // 落到地面以下就不画
                var p = ground.add(Mth.cos(ang) * r, 0.3 + y, Mth.sin(ang) * r);
                Paint.sprite(d, Tex.ROCKS, false, p, 0.14f + 0.2f * rand(i, 54),
                        age * 0.5f, EpicC.BARE_ROCK[i % EpicC.BARE_ROCK.length], 0xFFFFFF,
                        EpicC.near(d, p, 0.8f, 2f));
            });
            Paint.burst(especialLocal, 14, 30f, 4f, seed + 8L, (i, f, age) -> {
                // Smoke puffs spread up to 0.5 + 2.2 to each side and rise to 10 times an eased
                // factor between 0.6 and 1.0, growing from size 1 to 3.2.
                var p = ground.add(signed(i, 61) * (0.5 + 2.2 * f),
                        1 + 10f * Draw.easeOut(f) * (0.6f + 0.4f * rand(i, 62)),
                        signed(i, 63) * (0.5 + 2.2 * f));
                Paint.sprite(d, Tex.SMOKE, false, p, 1f + 2.2f * f, i, (int) (f * 15),
                        i % 3 == 0 ? 0x2A1A30 : 0x120818, 0.65f * Draw.hump(f)
                                * EpicC.near(d, p, 1.5f, 3.5f));
            });
            // cool takes 60 ticks after the burst to remove the crack glow. fade clears the crack,
            // embers, smoke and scorch between life + 70 and life + 110.
            float cool = 1f - Draw.ramp(especialLocal, 0, 60);
            float fade = 1f - Draw.ramp(time, life + 70, life + 110);
            EpicB.aftershock(d, null, seed, ground, especialLocal, 12f, GRAVITY_HOT, 0.8f);
            EpicB.peak(d, c, especialLocal, 2.4f, GRAVITY_HOT, EpicC.near(d, c, 1.5f, 4f));
            EpicB.embers(d, seed + 71L, ground, time, 41.4f, life + 80, 3.8f, 2.5f, 0.07f, GRAVITY_HOT, 0.8f * fade);
            EpicB.smoke(d, seed + 73L, ground, time, 45.4f, life + 90, 3f, 3.5f, 0x120818, 0.4f * fade);
            // One rotation serves the crack, its glow and the scorch (offset by 1), so the three
            // ground decals line up.
            float rot = rand(0, 1) * 6f;
            d.alpha(Tex.CRACK).ground(ground.add(0, 0.03, 0), 4.8f, rot, Draw.argb(0.95f * fade, 0xFFFFFF));
            d.add(Tex.CRACK_GLOW).ground(ground.add(0, 0.05, 0), 4.8f, rot,
                    Draw.argb(0.85f * cool * fade, GRAVITY_HOT));
            d.alpha(Tex.SCORCH).ground(ground.add(0, 0.02, 0), 4.0f, rot + 1, Draw.argb(0.75f * fade, 0x120818));
            // The debris clock is especialLocal because debris is created on tick 31, right at
            // NOVA.
            if (debris != null) debris.draw(d, especialLocal, 1f);
            Paint.burst(especialLocal, 10, 26f, 2f, seed + 5L, (i, f, age) -> {
                // This small burst puffs smoke outward from the core and upward by f, fading with
                // 1 − f.
                var p = c.add(Draw.dir(seed + 5L, i).scale(0.5 + f * 3f)).add(0, f, 0);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.6f + 1.4f * f, i, (int) (f * 15), 0x120818,
                        0.6f * (1f - f) * EpicC.near(d, p, 1f, 2.5f));
            });
        }
    }

    // ═══════════════════════════════════════════════════════════
    //  魔炮蓄力 —— 三层法阵依次展开，炮芯火球逐渐膨胀
    // ═══════════════════════════════════════════════════════════
    static final class CannonCharge extends Effect {
        // 三层法阵沿方向的位置与半径，射线阶段复用。
        static final float[] AT = {-0.35f, 0.3f, 0.95f};
        /**
         * Ring k sits at AT[k] along the direction with radius RADIUS[k]: 2.1 at −0.35 behind the
         * origin, 1.55 at 0.3 and 1.1 at 0.95. SQUEEZE is the scale the rings shrink to over the
         * last five ticks, and CannonBeam shatters them at RADIUS·0.78, the same size.
         */
        static final float[] RADIUS = {2.1f, 1.55f, 1.1f};
        static final float SQUEEZE = 0.78f;
        /**
         * In first person every ring and the rune band are pushed 2.85 further along the
         * direction.
         */
        static final float INSIDE_OUT = 2.85f;

        // 第一人称时把法阵往前推，避免贴脸。
        static float out(boolean inside) { return inside ? INSIDE_OUT : 0f; }

        /**
         * The haze is queued once at construction and timed from life so it lands at the end of
         * the charge.
         */
        CannonCharge(Vfx.CueS2C cue) {
            super(cue);
            Screen.haze(0.3f).at(pos, 14f).time(life - 2, 3, 6).play();
        }

        // 相邻法阵反向旋转。
        static float spin(int k, float t) {
            // Even rings turn at 0.25 per tick and odd ones at −0.35. At t = 16 this gives angles
            // 4, −5.6 and 4, which CannonBeam uses as the frozen shatter angles.
            return t * (k % 2 == 0 ? 0.25f : -0.35f);
        }

        /**
         * The shake fires every third tick before life, with strength 0.08 + 0.30·age/life, for
         * example 0.08 + 0.27 = 0.35 at age 18 of a 20-tick life. The vignette is queued once on
         * tick 1.
         */
        @Override
        protected void update() {
            // 蓄力越满震动越强。
            if (age < life && age % 3 == 0) Shake.add(pos, 0.08f + 0.30f * age / life, 4);
            if (age == 1) Screen.vignette(0x1A0804).at(pos, 32f).strength(0.35f).time(life - 2, 2, 6).play();
        }

        @Override
        protected int tail() {
            // The 2-tick tail matches gone, which ramps over life to life + 2 and fades every
            // layer.
            return 2;
        }

        @Override
        protected void render(Draw d) {
            float t = time(d);
            boolean inside = viewedFromInside(d, entity());
            // A near-zero cue direction falls back to +Z rather than normalizing a zero vector.
            // The same guard appears in CannonBeam.
            Vec3 dir = this.dir.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : this.dir.normalize();

            float full = Draw.ramp(t, 0, life);
            float gone = Draw.ramp(t, life, life + 2f);
            // squeeze holds at 1 until life − 5 and then eases down toward 0.78 by life.
            float squeeze = 1f - (1f - SQUEEZE) * Draw.easeIn(Draw.ramp(t, life - 5, life));

            EpicC.darkenWorld(d, pos, 0.32f * Draw.easeIn(full) * (1f - gone), 0x0C0604);

            for (int k = 0; k < 3; k++) {
                // Rings are born at ticks 0, 2.5 and 5, and each opens over five ticks scaled by
                // squeeze. In first person they are drawn at 35% alpha.
                float birth = k * 2.5f;
                float reveal = Draw.easeOutBack(Draw.ramp(t, birth, birth + 5f)) * squeeze;
                float alpha = (1f - gone) * (inside ? 0.35f : 1f);
                if (reveal <= 0.01f || alpha <= 0) continue;
                var c = pos.add(dir.scale(AT[k] + out(inside)));
                float spin = spin(k, t);
                float r = RADIUS[k] * reveal;

                // 中间一层用 arcane 法阵，其余用 demon 法阵。
                Tex glyph = k == 1 ? Tex.CIRCLE_ARCANE : Tex.CIRCLE_DEMON;
                // A dark alpha disc sits under each coloured circle. The middle ring uses the
                // arcane glyph in gold, the outer two the demon glyph.
                d.alpha(glyph).disc(c, dir, r, spin, Tex.FULL,
                        Draw.argb(0.45f * alpha, 0x1A0804));
                Paint.circle(d, glyph, c, dir, r, spin, k == 1 ? CANNON_GOLD : CANNON, 0.95f * alpha);
            }

            // The rune band sits 0.6 behind the origin, plus the first-person push, and spans
            // radii 2.2 to 2.6 as it opens over ticks 1 to 6.
            float bandOpen = Draw.easeOut(Draw.ramp(t, 1f, 6f)) * squeeze * (1f - gone);
            float bandAlpha = 0.85f * bandOpen * (inside ? 0.35f : 1f);
            d.add(Tex.RUNE_BAND)
                    .ring(pos.add(dir.scale(out(inside) - 0.6)), dir,
                            2.2f * bandOpen, 2.6f * bandOpen, 40, 0f, 5f,
                            t * 0.18f, Draw.argb(bandAlpha, CANNON_GOLD), Draw.argb(bandAlpha, CANNON_GOLD));

            // ────── 炮芯火球 ──────
            float r = 0.25f + 1.0f * Draw.easeIn(full);
            // The fireball radius r runs from 0.25 to 1.25 as full eases in. on dims it only in
            // first person when the camera is close to pos.
            float on = (inside ? EpicC.near(d, pos, 1.2f, 3f) : 1f) * (1f - gone);

            d.add(Tex.GLOW).sprite(pos, r * 3.2f, 0, Draw.argb(0.45f * on, CANNON));
            // floorMod keeps the frame index in 4 to 11, so the sprite loops over eight frames
            // even if Paint.frame returns a larger or negative count.
            Paint.sprite(d, Tex.FIREBALL, true, pos, r * 1.4f,
                    t * 0.2f,
                    4 + Math.floorMod(Paint.frame(Tex.FIREBALL, t, 34f, true), 8),
                    0xFFFFFF, 0.9f * on);
            d.add(Tex.GLOW_CORE).sprite(pos, r * 0.9f, 0, Draw.argb(on, 0xFFF4E0));

            // 火球周围每 tick 重连的电弧，随蓄力逐条出现。
            int tick = net.minecraft.util.Mth.floor(t);
            // Arc endpoints are reseeded by the whole tick, so the arcs jump to new shapes once
            // per tick. Arc k is drawn only once full reaches 0.25·k: the first from the start,
            // the second from a quarter and the third from halfway.
            for (int k = 0; k < 3; k++) {
                if (full < 0.25f * k) continue;
                Vec3 a = pos.add(Draw.dir(seed + tick, k).scale(r * 0.7));
                Vec3 b = pos.add(Draw.dir(seed + tick, k + 50).scale(r * 2.4));
                EpicC.branchBolt(d, seed + k, tick, a, b, 0.03f, CANNON_GOLD, 0.8f * full * on, false, 1, 0.35f);
            }

            // 向炮芯汇聚的光条。
            Paint.stream(t, 0.08f, 8, life, (i, f, age) -> {
                // Streaks converge on pos from 3.2 away, with a second sample 0.08 ahead giving
                // direction. In first person any streak within 1.2 of the camera is skipped.
                var from = pos.add(Draw.dir(seed, i).scale(3.2));
                float k1 = Draw.easeIn(f), k2 = Draw.easeIn(Math.min(1f, f + 0.08f));
                Vec3 a = from.lerp(pos, k1);
                Vec3 b = from.lerp(pos, k2);
                if (inside && a.distanceTo(d.cam) < 1.2) return;
                Paint.along(d, Tex.STREAK, true, a, b.subtract(a), 0.30f, 0.06f,
                        i % 2 == 0 ? CANNON : 0xFFE0B0, Draw.hump(f));
            });
        }
    }

    // ═══════════════════════════════════════════════════════════
    //  魔炮射线 —— 多层光束、螺旋流与外推的压缩环
    // ═══════════════════════════════════════════════════════════
    static final class CannonBeam extends Effect {
        private static final int CORE = 0xFFF6DA;
        private static final int GLOW = 0xFF8A3A;
        private static final int SHEATH = 0x5A1A08;
        /**
         * flow and ramp are refilled in render() each frame. ramp runs from scroll to scroll +
         * rampLen/6, and flow starts at that same value, so the pattern is continuous at vt.
         */
        private final float[] flow = new float[4];
        private final float[] ramp = new float[4];
        /**
         * endHit is looked up once, the first time render() runs with a level, and then cached.
         */
        private @Nullable Ending endHit;

        CannonBeam(Vfx.CueS2C cue) {
            super(cue);
            Shake.add(pos, 1.6f, 16);
            // The speed lines focus at least 4 blocks down the beam, or size blocks for longer
            // beams. The kick goes opposite the beam direction.
            var dir = this.dir.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : this.dir.normalize();
            Screen.flash(0xFFE8C0).at(pos, 40f).strength(0.65f).time(0, 1, 4).play();
            Screen.burst(CORE).at(pos, 32f).strength(0.6f).time(0, 1, 2).play();
            Screen.chroma(0.35f).at(pos, 32f).time(0, 1, 4).play();
            Screen.fov(7f).at(pos, 28f).time(1, 4, 8).play();
            Screen.lines(0xFFFFFF).at(pos, 10f).focus(pos.add(dir.scale(Math.max(4f, size)))).strength(0.65f).time(0, 8, 6).play();
            // 后坐力：镜头朝射线反方向踢一下。
            Shake.kick(pos, dir.scale(-1), 2.0f, 8);
        }

        @Override
        protected void update() {
            // Damage stops after life. The beam length is floored at 2 and split into three zones
            // centred at thirds: a 12-block beam hits at 2, 6 and 10 with radius 12/6 + 1.5 = 3.5.
            if (age > life) return;
            // 沿射线分三段结算伤害。
            var dir = this.dir.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : this.dir.normalize();
            float len = Math.max(2f, size);
            for (int k = 0; k < 3; k++) {
                EpicB.whiteHurt(level, pos.add(dir.scale(len * (k + 0.5f) / 3f)),
                        len / 6f + 1.5, len / 6f + 1.5, entityId, 2);
            }
        }

        @Override
        protected int tail() {
            // The 4-tick tail matches the narrowing of wf, whose ramp ends at life + 4.
            return 4;
        }

        @Override
        protected void render(Draw d) {
            float t = time(d);
            Vec3 dir = this.dir.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : this.dir.normalize();

            float len = size;              // 射线长度
            Vec3 to = pos.add(dir.scale(len));

            // wf opens over two ticks and then narrows by the square root of the remaining ramp up
            // to life + 4, so it thins slowly at first and quickly at the end.
            float wf = 1.35f * Draw.easeOut(Draw.ramp(t, 0, 2))              // 迅速展开
                    * Mth.sqrt(1f - Draw.ramp(t, 2, life + 4));               // 末尾收细
            if (wf <= 0.01f) return;

            boolean inside = d.cam.distanceTo(pos) < 2.2; // 贴着炮口看

            // 贴脸时光束起点前移，中间一段淡入。
            Vec3 vf = inside ? pos.add(dir.scale(1)) : pos;
            // Near the muzzle the visible beam starts 1 block out and fades in up to 3 blocks.
            // Otherwise vf and vt are both pos, and layer() skips the fade segment.
            Vec3 vt = inside ? pos.add(dir.scale(3)) : pos;

            float flash = 1f - Draw.ramp(t, 0, 4);
            Paint.flash(d, pos, 1.7f, 0xFFE0B0, 0.85f * flash * EpicC.near(d, pos, 1.2f, 3.5f));
            // EpicB.peak goes at the hit point when one is found, and otherwise at the beam's
            // nominal end.
            if (endHit == null && level != null) endHit = Ending.find(level, to, dir);
            EpicB.peak(d, endHit == null ? to : endHit.out(1f), t, 1f, CANNON_GOLD, 1f);

            // 蓄力法阵在射线开始时碎裂。
            for (int k = 0; k < 3; k++) {
                // The shatter reuses the charge ring positions, the squeezed radius RADIUS·0.78
                // and the angles spin(k, 16), with t as the shatter clock starting at the beam's
                // first tick.
                Tex glyph = k == 1 ? Tex.CIRCLE_ARCANE : Tex.CIRCLE_DEMON;
                EpicC.shatter(d, seed + k, glyph, pos.add(dir.scale(CannonCharge.AT[k] + CannonCharge.out(inside))), dir,
                        CannonCharge.RADIUS[k] * 0.78f, CannonCharge.spin(k, 16f), k == 1 ? CANNON_GOLD : CANNON,
                        inside ? 0.35f : 0.9f, t);
            }

            // scroll moves the energy texture 0.6 per tick.
            float scroll = -t * 0.6f;
            float rampLen = (float) vf.distanceTo(vt);
            flow[0] = 0; flow[1] = scroll + rampLen / 6f; flow[2] = 1;
            flow[3] = scroll + len / 6f;
            ramp[0] = 0; ramp[1] = scroll;
            ramp[2] = 1; ramp[3] = scroll + rampLen / 6f;

            // The four layers are a dark sheath, an orange glow, a gold energy layer using the
            // scrolling coordinates, and a thin bright core. Each is wider than the next, and each
            // fades from a0 at vt to a1 at the end.
            layer(d.alpha(Tex.BEAM), vf, vt, to, 2.5f * wf, Tex.FULL, Tex.FULL, 0.45f, 0.35f, SHEATH);
            layer(d.add(Tex.BEAM), vf, vt, to, 2.0f * wf, Tex.FULL, Tex.FULL, 0.55f, 0.45f, GLOW);
            layer(d.add(Tex.BEAM_ENERGY), vf, vt, to, 1.1f * wf, ramp, flow, 0.8f, 0.7f, CANNON_GOLD);
            layer(d.add(Tex.BEAM_CORE), vf, vt, to, 0.26f * wf, Tex.FULL, Tex.FULL, 0.95f, 0.9f, CORE);

            // 螺旋流：两条相位相反的螺旋。
            float turns = Math.max(1, len / 6f);
            // There is one helix turn per 6 blocks with at least one turn, and the point count is
            // 10 per turn clamped to 16 through 96. A 30-block beam gives 5 turns and 50 points,
            // while a 3-block beam gives 1 turn and the floor of 16.
            int pts = Math.min(96, Math.max(16, (int) (turns * 10)));
            // The two helices are offset by π, so they wind on opposite sides of the beam.
            for (int k = 0; k < 2; k++) {
                EpicC.helix(d.add(Tex.STREAM), vt, dir, 1.25f * wf, 1.5f * wf,
                        (float) vt.distanceTo(to), turns,
                        t * 0.7f + k * Mth.PI, pts, 0.16f * wf, Draw.argb(0.75f, k == 0 ? CANNON_GOLD : CANNON), t * 0.8f);
            }

            // 沿射线向外推进的压缩环；贴脸时跳过炮口附近的环。
            for (int k = 0; k < 7; k++) {
                // Seven rings are spaced 1/7 apart along the beam and drift outward at 0.12 of the
                // length per tick, wrapping back to the muzzle. Their alpha falls with distance,
                // and their radius is capped at 1.6.
                float s = (k / 7f + t * 0.12f) % 1f;
                if (inside && s * len < 3.5f) continue;
                d.add(Tex.RING_SOFT).disc(pos.add(dir.scale(s * len)), dir,
                        Math.min(1.6f, 1.4f * wf * (0.8f + 0.4f * s)), 0, Tex.FULL,
                        Draw.argb(0.35f * (1f - s), CANNON));
            }

            // 炮口光晕。
            d.add(Tex.FLARE).sprite(pos, 1.2f * wf, t * 0.05f, Draw.argb(0.7f * EpicC.near(d, pos, 1.2f, 3.5f), 0xFFF0D0));
        }

        // 画一层光束：起点到 vc 为淡入段（有间距才画），vc 到终点为主体。
        private static void layer(Mesh m, Vec3 from, Vec3 vc, Vec3 to, float w,
                                   float[] ramp1, float[] ramp2, float a0, float a1, int rgb) {
            // When from and vc coincide the fade-in segment is skipped. The first segment goes
            // from alpha 0 to a0, and the second from a0 to a1, so the two join without a jump.
            if (from.distanceToSqr(vc) > 1e-4)
                m.line(from, vc, w, ramp1, false, Draw.argb(0f, rgb), Draw.argb(a0, rgb));
            m.line(vc, to, w, ramp2, false, Draw.argb(a0, rgb), Draw.argb(a1, rgb));
        }
    }

    // ═══════════════════════════════════════════════════════════
    //  爆炸 —— 火球、冲击波、蘑菇云与余烬
    // ═══════════════════════════════════════════════════════════
    static final class Explosion extends Effect {
        private static final int SMOKE_DARK = 0x2A2220;
        private static final int SMOKE_WARM = 0x5A3A28;
        private static final int CONDENSATION = 0xE8E2DA;
        private static final int STALK_RGB = 0x2A1A10;
        private static final int CAP_DARK = 0x1E140E;
        private static final int UNDERGLOW = 0xFF8A3A;
        // 云柱节点数。
        private static final int STALK = 9;
        /**
         * The stalk node positions and radii are rewritten on every render() call.
         */
        private final Vec3[] stalk = new Vec3[STALK];
        private final float[] stalkR = new float[STALK];
        private @Nullable Debris debris;

        Explosion(Vfx.CueS2C cue) {
            super(cue);
            // The first shake is capped at 2.5, so any size of 5 or more shakes equally hard.
            Shake.add(pos, Math.min(2.5f, 0.5f * size), 18);
            EpicB.strike(pos, 3, 0xFFE0B0, Draw.UP);
            Screen.fov(14f).at(pos, 48f).time(1, 2, 10).play();
            Screen.haze(0.8f).at(pos, 24f).time(2, 40, 20).play();
        }

        @Override
        protected void update() {
            // Debris is created on age 1 at the cleared impact point. A second, longer shake comes
            // on age 3. Damage repeats on ages up to 4 with radius size·2.2 + 1 and a second size
            // argument of size + 2, so size 4 gives 9.8 and 6.
            Vec3 hitAt = landing().clear(pos, 1.2f);
            if (age == 1) debris = new Debris(level, hitAt, seed, 40, 0.42f, 0.66f, 0.26f);
            // 第二次余震。
            if (age == 3) Shake.add(hitAt, Math.min(2f, 0.25f * size), 30);
            if (age <= 4) EpicB.whiteHurt(level, hitAt, size * 2.2 + 1.0, size + 2f, entityId, 3);
        }

        @Override
        protected int tail() {
            // The 130-tick tail matches the scorch and lingering smoke, whose ramps end at life +
            // 130.
            return 130;
        }

        @Override
        protected void render(Draw d) {
            Vec3 hitAt = landing().clear(pos, 1.2f);
            float t = time(d);
            float s = size;
            // A cue color of 0 falls back to BLAST for the shockwave and aftershock.
            int tint = color == 0 ? BLAST : color;
            Vec3 g = hitAt;

            Paint.flash(d, g.add(0, 0.6, 0), s * 1.3f, 0xFFF0D0,
                    0.8f * (1f - Draw.ramp(t, 0, 5)) * EpicC.near(d, g, 2f, 6f));
            EpicB.peak(d, g.add(0, 0.8, 0), t, s * 0.7f, CANNON_GOLD, EpicC.near(d, g, 2f, 6f));
            EpicB.aftershock(d, null, seed, g, t, s * 3f, tint, 0.8f);

            // 上升并淡出的火球。
            float fb = Draw.ramp(t, 0, 10);
            // The fireball rises s·0.3 above its base while swelling from 0.35·s to 0.85·s over
            // ten ticks, and its last argument 1 − fb fades it out.
            Volume.layered(d, g.add(0, 0.4 + s * 0.3 * fb, 0), s * (0.35f + 0.5f * Draw.easeOut(fb)), 0xFFF6DA,
                    CANNON_GOLD, 0x5A1A04, 1f - fb);

            // 错开出现的五团爆炸序列帧。
            for (int k = 0; k < 5; k++) {
                // The five sprites have fixed random offsets and start at ticks 0, 1.2, 2.4, 3.6
                // and 4.8. Each plays from its own start and fades over ticks 22 to 26 of its own
                // clock.
                Vec3 off = new Vec3(signed(k, 1) * s * 0.3, 0.3 + rand(k, 2) * s * 0.35, signed(k, 3) * s * 0.3);
                float delay = k * 1.2f;
                if (t < delay) continue;
                Paint.sprite(d, Tex.EXPLOSION, true, g.add(off), s * (0.7f + 0.3f * rand(k, 4)), rand(k, 5) * 6f,
                        Paint.frame(Tex.EXPLOSION, t - delay, 13f, false), 0xFFFFFF,
                        (1f - Draw.ramp(t - delay, 22, 26)) * EpicC.near(d, g.add(off), 1.5f, 4f));
            }

            // 上升扩散的凝结环。
            float cr = Draw.ramp(t, 1, 14);
            // The condensation ring exists only while cr is strictly between 0 and 1. It rises
            // 0.4·s and widens to 1 + 1.8·s before vanishing.
            if (cr > 0 && cr < 1) {
                EpicC.torus(d.alpha(Tex.ENERGY), g.add(0, 1.2 + s * 0.4 * cr, 0), Draw.UP,
                        1f + s * 1.8f * Draw.easeOut(cr), 0.3f + 0.25f * cr, 32, 6, t * 0.02f, 4f,
                        Draw.argb(0.4f * (1f - cr), CONDENSATION));
            }

            float wave = Draw.ramp(t, 0, 12);
            // The shockwave reaches 2.2·s over 12 ticks and fades as it spreads.
            Paint.shockwave(d, g, s * 2.2f * Draw.easeOut(wave), 0, tint, 0.9f * (1f - wave));
            EpicC.dustRing(d, seed + 2L, g, t, 0, 16, 1f, s * 2.6f, 18, 0x4A3A2E, 0.65f);
            // Debris is created on age 1, so its clock is shifted back by one tick.
            if (debris != null) debris.draw(d, t - 1f, 1f);

            // 抛射的火花。
            Paint.burst(t, 22, 16f, 1f, seed, (i, f, age) -> {
                // Sparks move ballistically, with position vel·age − 0.02·age² in Y. The streak
                // direction vel − 0.04·age in Y is the derivative of that path, so each streak
                // points along its motion.
                Vec3 dv = Draw.dir(seed, i);
                Vec3 vel = new Vec3(dv.x * 0.6, Math.abs(dv.y) * 0.5 + 0.1, dv.z * 0.6);
                Vec3 p = g.add(vel.scale(age)).add(0, -0.02 * age * age, 0);
                Paint.along(d, Tex.STREAK, true, p, vel.add(0, -0.04 * age, 0), 0.3f, 0.06f, 0xFFC070, 1f - f);
            });

            // ────── 蘑菇云 ──────
            float rise = Draw.easeOut(Draw.ramp(t, 2, 34));
            float smoke = Draw.ramp(t, 2, 6) * (1f - Draw.ramp(t, life + 20f, life + 44f));
            // With s = 4 at full rise the cap centre is 1 + 7.6 = 8.6 up and capR is 4·0.55·1.0 =
            // 2.2.
            float capY = 1f + s * 1.9f * rise;
            float capR = s * 0.55f * (0.55f + 0.45f * rise);
            float fire = Draw.window(t, 2, 5, 12, 34);
            if (smoke > 0) {
                Vec3 capC = g.add(0, capY, 0);
                // near fades the whole cap once the camera comes within capR + 1 to capR + 3 of
                // its centre.
                float near = EpicC.near(d, capC, capR + 1f, capR + 3f);
                // 云柱：自下而上逐渐收细，顶端再放宽接入云帽。
                for (int j = 0; j < STALK; j++) {
                    // q runs from 0 to 1 over the nine nodes, and the node tops out 0.15·capR
                    // below the cap centre. The radius factor 0.36 − 0.22q + 0.3q⁴ gives 0.36·s at
                    // the base, about 0.27·s midway and 0.44·s at the top, where the stalk widens
                    // into the cap. The noise drift grows with q, so the base stays planted.
                    float q = j / 8f;
                    stalk[j] = g.add(Draw.noise(seed + j, t * 0.03f) * 0.25 * q, (capY - capR * 0.15f) * q,
                            Draw.noise(seed + 40L + j, t * 0.03f) * 0.25 * q);
                    stalkR[j] = s * (0.36f - 0.22f * q + 0.3f * q * q * q * q) * (0.6f + 0.4f * rise);
                }
                EpicC.pipe(d, d.alpha(Tex.BEAM), stalk, STALK, stalkR, 10, STALK_RGB, 0.9f * smoke);
                d.add(Tex.GLOW).sprite(g.add(0, capY * 0.3, 0), s * 0.7f, 0, Draw.argb(0.4f * fire, 0xFFA040));

                // The cap is a dark torus, a warmer torus 0.35 of a body higher, a lit torus below
                // for the underglow, and a dark shell and sphere filling the middle.
                float body = capR * 0.5f;
                float roll = t * 0.025f;
                Volume.torus(d.alpha(Tex.ENERGY), capC, Draw.UP, capR, body, 32, 10, roll, 3f,
                        Draw.argb(0.9f * smoke * near, CAP_DARK));
                Volume.torus(d.alpha(Tex.ENERGY), capC.add(0, body * 0.35, 0), Draw.UP, capR * 0.92f, body * 0.85f,
                        28, 8, -roll * 0.7f, 4f, Draw.argb(0.6f * smoke * near, SMOKE_WARM));
                // 云帽底部的火光。
                float under = Math.max(fire, 0.35f * smoke);
                // The underglow keeps at least 0.35 of the smoke strength after the fire window
                // closes, so the cap base stays lit.
                Volume.torus(d.add(Tex.ENERGY), capC.add(0, -body * 0.55, 0), Draw.UP, capR * 1.02f, body * 0.6f,
                        32, 8, roll * 1.3f, 3f, Draw.argb(0.75f * under * near, UNDERGLOW));
                d.add(Tex.GLOW).sprite(capC.add(0, -body * 0.6, 0), capR * 1.6f, 0,
                        Draw.argb(0.4f * fire * near, UNDERGLOW));
                EpicC.shell(d.alpha(Tex.BEAM), capC.add(0, body * 0.2, 0), capR * 0.95f, true,
                        Draw.argb(0.85f * smoke * near, CAP_DARK), 0f);
                d.alpha(Tex.ENERGY).sphere(capC.add(0, body * 0.25, 0), capR * 1.02f, 8, 20, true, roll, 2f, 0, 1,
                        Draw.argb(0.55f * smoke * near, SMOKE_DARK), 0f);
            }

            // 从云帽飘落的火星。
            Paint.stream(t - 6f, 0.3f, 26f, 36f, (i, f, age) -> {
                // Sparks start 0.2 above the cap height at random offsets up to 1.2·s and fall to
                // 0.2 above the ground over their life, starting six ticks after the blast.
                Vec3 p = g.add(signed(i, 31) * s * 1.2, capY * (1f - f) + 0.2, signed(i, 32) * s * 1.2);
                d.add(Tex.SPARK).sprite(p, 0.07f, 0,
                        Draw.argb(Draw.hump(f) * EpicC.near(d, p, 1f, 2.5f), 0xFFA040));
            });

            // ────── 余烬、余烟与地面残火 ──────
            float burn = Draw.window(t, 2, 6, life + 40f, life + 90f);
            // burn has window edges at ticks 2, 6, life + 40 and life + 90 and drives the seven
            // ground fires. Embers and smoke take their own timings from life.
            EpicB.embers(d, seed + 91L, g, t, life, life + 110f, s * 0.9f, 2.5f, 0.07f, 0xFFA040, 0.8f);
            EpicB.smoke(d, seed + 93L, g, t, life - 10f, life + 115f, s * 0.7f, 4f, SMOKE_DARK,
                    0.45f * (1f - Draw.ramp(t, life + 90f, life + 130f)));
            for (int k = 0; k < 7; k++) {
                float ang = rand(k, 41) * 6.2831855f;
                // The square root of rand(k, 42) pushes the fires outward, so they cover the disc
                // of radius 0.8·s more evenly than a linear radius would.
                float r = s * 0.8f * Mth.sqrt(rand(k, 42));
                Vec3 b = g.add(Mth.cos(ang) * r, -0.05, Mth.sin(ang) * r);
                Paint.flame(d, Tex.FIRE, true, b, 0.35f, 0.8f + 0.6f * rand(k, 43),
                        Paint.frame(Tex.FIRE, t + k * 3f, 24f, true), CANNON_GOLD, 0.8f * burn);
            }
            // The scorch fades out over life + 90 to life + 130. The crack glow fades in over
            // ticks 1 to 3 and cools out by life + 60.
            d.alpha(Tex.SCORCH).ground(g.add(0, 0.03, 0), s * 1.4f, rand(0, 8) * 6f,
                    Draw.argb(0.85f * (1f - Draw.ramp(t, life + 90f, life + 130f)), 0xFFFFFF));
            d.add(Tex.CRACK_GLOW).ground(g.add(0, 0.05, 0), s * 1.1f, rand(0, 9) * 6f,
                    Draw.argb(0.7f * (1f - Draw.ramp(t, 10, life + 60f)) * Draw.ramp(t, 1, 3), 0xFF7A2A));
        }
    }
}
