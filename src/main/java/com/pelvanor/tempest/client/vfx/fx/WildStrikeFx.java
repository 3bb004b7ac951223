package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A beast's strike. The cue param picks the look:
 * <ul>
 * <li>0 BITE — jaws: two jaw sprites close together at the hit, sparks pop at the contact.</li>
 * <li>1 GORE — horn/fang thrust: a single streak drives to the impact, a white flash at the point.</li>
 * <li>2 RAKE — three claw streaks drawn in an upright camera plane, staggered, cooling as they fade.</li>
 * </ul>
 * Any other value is a scythe: a wide arc around the cue point.
 */
public final class WildStrikeFx {
    private static final int FANG = 0xF2ECDC;       // jaw bone edge, bite sparks
    private static final int SNARL = 0x1C1A24;      // dark under-shade
    private static final int IVORY = 0xFFF6DC;      // thrust streak
    private static final int STAR = 0xFFFFFF;       // white core and glints
    private static final int CLAW_HOT = 0xFFF0D8, CLAW_COOL = 0x8A3A22; // rake heat fade, hot to cooled
    private static final int STEEL = 0xD8E2EE, STEEL_DARK = 0x3C4048; // scythe body and inner shade
    private static final int SMEAR = 0x9098A4;     // scythe smear

    private WildStrikeFx() {
    }

    public static Effect create(Vfx.Kind kind, Vfx.CueS2C c) {
        // The kind is ignored. Every cue becomes a Strike, and its param picks the look.
        return new Strike(c);
    }

    /** Unit vector from the cue point toward the camera, for camera-aligned strokes. */
    static Vec3 toCam(Draw d, Vec3 p) {
        Vec3 v = d.cam.subtract(p);
        // When the camera is on the point itself, the distance is zero and +Z stands in.
        return v.lengthSqr() < 1e-8 ? new Vec3(0, 0, 1) : v.normalize();
    }

    /** The strike cue: bite / gore / rake / scythe. */
    static final class Strike extends Effect {
        // look from the cue param: 0 bite, 1 gore, 2 rake, anything else scythe
        private final int look;
        private final Vec3 way; // forward flattened to the ground

        Strike(Vfx.CueS2C c) {
            super(c);
            // Rounding picks the look, so 0.4 gives a bite while 2.6 rounds to 3 and gives a
            // scythe.
            look = Math.round(c.param());
            Vec3 flat = new Vec3(dir.x, 0, dir.z);
            // A vertical or zero direction has no ground heading, so +Z is used.
            way = flat.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : flat.normalize();
        }

        @Override
        protected int tail() {
            return 6;
        }

        @Override
        protected void render(Draw d) {
            // The floor of 0.3 keeps tiny cues visible. The scythe uses s as its radius.
            float time = time(d), s = Math.max(0.3f, size);
            switch (look) {
                case 0 -> bite(d, time, s);
                case 1 -> gore(d, time, s);
                case 2 -> rake(d, time, s);
                default -> scythe(d, time, s);
            }
        }

        /** BITE: two jaw sprites close together at the hit, sparks pop at the contact. */
        private void bite(Draw d, float time, float s) {
            // The jaws shut over 0 to 3 and fade from 4 to 9. Nothing is drawn after 9.
            float close = Draw.easeIn(Draw.ramp(time, 0, 3)), fade = 1f - Draw.ramp(time, 4, 9);
            if (fade <= 0)
                return;
            // The gap narrows from 0.6*s open to 0.05*s shut, so the jaws never fully overlap.
            float gap = (0.55f * (1f - close) + 0.05f) * s; // jaws close inward
            d.alpha(Tex.GLOW).sprite(pos, 0.7f * s, 0f, Draw.argb(0.45f * fade, SNARL)); // contact shade
            for (int k = -1; k <= 1; k += 2) {
                Vec3 at = pos.add(0, gap * -k, 0);
                float rot = k * (float) (Math.PI / 2); // upper/lower jaw orientation
                d.alpha(Tex.CLAW).sprite(at.x, at.y, at.z, 0.62f * s, 0.62f * s, rot, Tex.FULL, Draw.argb(0.5f * fade, SNARL)); // under: shade
                d.add(Tex.CLAW).sprite(at.x, at.y, at.z, 0.58f * s, 0.58f * s, rot, Tex.FULL, Draw.argb(0.95f * fade * Draw.ramp(time, 0, 1), FANG)); // over: bone edge
            }
            // Sparks start only once the jaws have shut at 3. Their f reaches 1 at 9, the same
            // time the bite ends.
            if (time > 3) { // contact: sparks thrown forward along the strike
                for (int i = 0; i < 5; i++) {
                    float f = Draw.clamp01((time - 3) / 6f);
                    // A per-spark direction is biased forward along the ground heading.
                    Vec3 dv = Draw.dir(seed, i).add(way.scale(1.2)).normalize();
                    Vec3 p = pos.add(dv.scale(0.7 * s * Draw.easeOut(f))).add(0, -0.3 * f * f, 0);
                    d.add(Tex.SPARK).sprite(p, 0.06f * s * (1f - f), i, Draw.argb(0.8f * (1f - f), FANG));
                }
            }
        }

        /** GORE: one streak drives to the impact point, sharp flash at the tip. */
        private void gore(Draw d, float time, float s) {
            float fade = 1f - Draw.ramp(time, 3, 9);
            if (fade <= 0)
                return;
            float grow = Draw.easeOut(Draw.ramp(time, 0, 2)); // the thrust lunges to the target
            // The streak's tail reaches back 1.4*s behind the hit once grow hits 1 at time 2.
            Vec3 tail = pos.subtract(way.scale(1.4 * s * grow));
            d.add(Tex.STREAK).line(tail, pos, 0.07f * s, Tex.FULL, true,
                    Draw.argb(0f, IVORY), Draw.argb(0.9f * fade, IVORY));
            d.add(Tex.STREAK).line(tail, pos, 0.025f * s, Tex.FULL, true,
                    Draw.argb(0f, STAR), Draw.argb(fade, STAR)); // white core
            float pop = Draw.easeOutBack(Draw.ramp(time, 1, 4));
            d.add(Tex.SPARKLE).sprite(pos, 0.45f * s * pop, 0.4f, Draw.argb(0.9f * fade, STAR)); // fixed-twist sparkle
            d.add(Tex.GLOW).sprite(pos, 0.35f * s * pop, 0f, Draw.argb(0.35f * fade, IVORY)); // flash bloom
        }

        /** RAKE: three staggered claw streaks on an upright camera plane, cooling as they fade. */
        private void rake(Draw d, float time, float s) {
            float fade = 1f - Draw.ramp(time, 5, 12);
            if (fade <= 0)
                return;
            Vec3 cam = toCam(d, pos);
            // Seen from straight above or below, the cross product is zero and +X is used instead.
            Vec3 across = cam.cross(Draw.UP);
            across = across.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : across.normalize();
            // Diagonal streaks on the camera plane.
            Vec3 diag = across.scale(0.6).add(0, -0.8, 0).normalize();
            Vec3 step = across.scale(0.8).add(0, 0.6, 0).normalize(); // across, nudged up — the fan marches one way
            for (int k = -1; k <= 1; k++) {
                // The streaks start at 0, 0.6 and 1.2.
                float born = (k + 1) * 0.6f; // staggered: the swipe sweeps across
                float drawn = Draw.easeOut(Draw.ramp(time, born, born + 2));
                if (drawn <= 0)
                    continue;
                // each streak is a short segment, offset across the fan
                Vec3 c = pos.add(step.scale(0.32 * s * k)).add(cam.scale(0.15));
                Vec3 a = c.subtract(diag.scale(0.8 * s));
                // At drawn 0, b equals a, which is a point. At 0.5 it reaches c, and at 1 it spans
                // 1.6*s centred on c.
                Vec3 b = c.add(diag.scale(0.8 * s * (2f * drawn - 1f))); // grows from a point to full length
                // Colour shifts from hot to cool between times 2 and 9.
                int hot = Draw.lerpRgb(CLAW_HOT, CLAW_COOL, Draw.ramp(time, 2, 9)); // heat cools over time
                d.alpha(Tex.STREAK).line(a, b, 0.11f * s, Tex.FULL, true,
                        Draw.argb(0.5f * fade, SNARL), Draw.argb(0.5f * fade, SNARL)); // under: shade
                d.add(Tex.STREAK).line(a, b, 0.07f * s, Tex.FULL, true,
                        Draw.argb(0.95f * fade, hot), Draw.argb(0.95f * fade, hot)); // over: cooling core
            }
        }

        /** SCYTHE: one wide arc of about 198° around the cue point, smear under it, glint riding the leading tip. */
        private void scythe(Draw d, float time, float reach) {
            float sweep = Draw.easeOut(Draw.ramp(time, 0, 4)); // the blade sweeps around
            float fade = 1f - Draw.ramp(time, 4, 11);
            if (sweep <= 0.01f || fade <= 0)
                return;
            // This is way rotated 90° in the XZ plane. The arc's angle 0 lies along side and π/2
            // lies along way.
            Vec3 side = new Vec3(-way.z, 0, way.x);
            float a0 = -(float) (Math.PI * 0.05f);     // starts just behind the side axis
            // 3.4557521 is 1.1π, or 198°. At full sweep the arc runs from -9° to 189°, passing
            // through forward.
            float a1 = a0 + 3.4557521f * sweep; // the blade sweeps around
            // At full fade the inner radius is 0.88*reach. As fade drops to 0 it shrinks to
            // 0.72*reach, widening the band.
            float r1 = reach, r0 = reach * Mth.lerp(fade, 0.72f, 0.88f); // inner radius shrinks as it fades
            Vec3 c = pos;
            d.alpha(Tex.BLADE_ARC).arc(c, side, way, r0 - 0.20f, r1, 0.12f, a0, a1, 28, 0f, 1f, Draw.argb(0f, SMEAR), Draw.argb(0.5f * fade, SMEAR)); // wide smear (under)
            d.add(Tex.BLADE_ARC).arc(c, side, way, r0, r1, 0.12f, a0, a1, 28, 0f, 1f, Draw.argb(0f, STEEL), Draw.argb(0.85f * fade, STEEL)); // body
            d.add(Tex.BLADE_ARC).arc(c, side, way, r1 - 0.25f, r1, 0.12f, a0, a1, 28, 0f, 1f, Draw.argb(0f, STAR), Draw.argb(fade, STAR)); // bright outer edge
            d.alpha(Tex.BLADE_ARC).arc(c, side, way, r0 - 0.35f, r0 - 0.10f, 0.12f, a0, a1, 28, 0f, 1f, Draw.argb(0f, STEEL_DARK), Draw.argb(0.4f * fade, STEEL_DARK)); // inner-radius shade
            // This uses the same basis as the arcs, cos along side and sin along way, so the glint
            // stays on the leading end.
            Vec3 tip = c.add(side.scale(Mth.cos(a1) * r1)).add(way.scale(Mth.sin(a1) * r1)); // leading tip glint
            d.add(Tex.SPARKLE).sprite(tip, 0.4f * fade, time * 0.3f, Draw.argb(0.9f * fade, STAR));
        }
    }
}
