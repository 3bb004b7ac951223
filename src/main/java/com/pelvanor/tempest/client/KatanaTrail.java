/*
 * Draws a glowing trail behind a swinging blade for attack moves. submit steps progress back from
 * p over a per-move window, calls frameAt at each earlier progress, and keeps an inner point, an
 * outer point and a tip point for each sample. Alphas derived from tip speed and sample age then
 * feed three geometry submissions: a tinted body strip, an additive glow strip and a camera-facing
 * edge line. IAI adds a flash line and third-person SPIN adds a horizontal ring. The submitted
 * lambdas capture the sample arrays, which are not changed after submission.
 */
package com.pelvanor.tempest.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelvanor.tempest.KatanaMove;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.client.vfx.VfxTypes;

import java.util.function.Function;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * 刀速尾迹：沿刀身采样过去一段进度里的位置，画出底色带、发光带和刀刃亮线。
 * 居合 IAI 另有一道闪光，回旋 SPIN 收尾时在第三人称画一圈光环。
 */
public final class KatanaTrail {

    /**
     * Forty steps give at most 41 samples.
     */
    private static final int SAMPLES = 40;
    /**
     * V0_Y, OUTER_Y and NEEDLE_Y are model-pixel heights on the blade axis, as read by
     * KatanaPose.point.
     */
    private static final float V0_Y = 12.32f;
    private static final float OUTER_Y = 31.84f;
    private static final float NEEDLE_Y = 27.935999f;
    private static final int KEY_RGB = 2775720;
    private static final float KEY_ALPHA = 0.70f;
    private static final int WHITE = 0xFFFFFF;
    private static final int FULL_BRIGHT = 15728880;

    private KatanaTrail() {
    }

    public static void submit(PoseStack pose, SubmitNodeCollector collector, KatanaMove move, float p, Function<Float, Matrix4f> frameAt) {
        submit(pose, collector, move, p, frameAt, false);
    }

    /** frameAt：把进度映射为刀的帧矩阵（+y 指向刀尖）。 */
    public static void submit(PoseStack pose, SubmitNodeCollector collector, KatanaMove move, float p, Function<Float, Matrix4f> frameAt, boolean firstPerson) {
        if (!move.isAttack() || p <= 0.02f) {
            return;
        }
        float window = window(move, firstPerson);
        // First person gives 17.2; third person gives 12.32, equal to V0_Y, so the newest inner
        // point there has v = 0.
        float innerY = 5f + 24.4f * (firstPerson ? 0.5f : 0.3f);

        Vector3f[] inner = new Vector3f[SAMPLES + 1];
        Vector3f[] outer = new Vector3f[SAMPLES + 1];
        Vector3f[] tip = new Vector3f[SAMPLES + 1];
        float[] innerV = new float[SAMPLES + 1];
        float[] age = new float[SAMPLES + 1];
        float step = window / SAMPLES;
        int n = 0;
        Matrix4f now = null;
        for (int i = 0; i <= SAMPLES; i++) {
            float q = p - i * step;
            // Sampling stops before progress 0, so early swings get fewer samples: p=0.05 with
            // window 0.20 (step 0.005) gives n = 11.
            if (q < 0) {
                break;
            }
            Matrix4f m = frameAt.apply(q);
            if (i == 0) {
                now = m;
            }
            float a = i / (float) SAMPLES;
            // 越旧的样本内缘越靠近刀尖，尾迹逐渐收窄
            float y = innerY + (NEEDLE_Y - innerY) * (float) Math.pow(a, 0.7);
            inner[i] = KatanaPose.point(m, y);
            outer[i] = KatanaPose.point(m, OUTER_Y);
            tip[i] = KatanaPose.point(m, 29.4f);
            // Maps blade height to texture v: V0_Y gives 0 and OUTER_Y gives 1.
            innerV[i] = (y - V0_Y) / (OUTER_Y - V0_Y);
            age[i] = a;
            n++;
        }
        // At least two samples are needed to form a segment.
        if (n < 2) {
            return;
        }
        // Outer to tip is 2.44 pixels (0.1525 units unscaled), so blade ≈ 1.525 at unit scale;
        // widths therefore follow the frame scale.
        float blade = outer[0].distance(tip[0]) / 0.1f;

        float boost = (move == KatanaMove.IAI) ? 1.3f : 1.0f;
        float[] glow = new float[n];
        float[] key = new float[n];
        float[] edge = new float[n];
        float[] edgeW = new float[n];
        // 刀尖越快、样本越新，尾迹越亮
        for (int i = 0; i < n - 1; i++) {
            // Tip travel per unit progress, divided by 5 and capped at 1; 0.02 moved over a 0.005
            // step gives 4/5 = 0.8.
            float speed = Math.min(1f, tip[i].distance(tip[i + 1]) / step / 5.0f);
            float lasting = speed * (float) Math.pow(1 - age[i], 0.9);
            glow[i] = Math.min(1.0f, speed * (float) Math.pow(1 - age[i], 2.2) * boost);
            key[i] = lasting * KEY_ALPHA * (firstPerson ? 0.5f : 1.0f);
            edge[i] = Math.min(1.0f, lasting * 0.9f * boost);
            // The loop stops at n−2, so the oldest sample keeps alpha 0 and width 0 and each strip
            // fades out at its end.
            edgeW[i] = 0.035f * blade * (1 - age[i]);
        }
        // The view origin mapped back through the inverted pose gives the eye position in the
        // samples' local space.
        Vector3f cam = new Matrix4f(pose.last().pose()).invert().transformPosition(new Vector3f());

        // n was incremented in the loop, so the lambdas need this final copy.
        int count = n;
        collector.submitCustomGeometry(pose, VfxTypes.alpha(Tex.KATANA_TRAIL_BODY),
                (entry, vc) -> strip(vc, entry, inner, outer, innerV, count, key, KEY_RGB));
        collector.submitCustomGeometry(pose, VfxTypes.add(Tex.KATANA_TRAIL),
                (entry, vc) -> strip(vc, entry, inner, outer, innerV, count, glow, WHITE));
        collector.submitCustomGeometry(pose, VfxTypes.add(Tex.BEAM_CORE),
                (entry, vc) -> line(vc, entry, tip, count, edgeW, edge, cam));

        if (move == KatanaMove.IAI && p >= 0.30f && p < 0.52f) {
            // Falls linearly from 1 at p=0.30 to 0 at p=0.52.
            float flash = 1 - (p - 0.30f) / 0.22f;
            float[] fa = new float[n];
            float[] fw = new float[n];
            for (int i = 0; i < n; i++) {
                // Stays near full for young samples; age 0.5 gives 0.9375.
                fa[i] = flash * (1 - (float) Math.pow(age[i], 4));
                fw[i] = 0.07f * blade;
            }
            collector.submitCustomGeometry(pose, VfxTypes.add(Tex.BEAM_CORE),
                    (entry, vc) -> line(vc, entry, tip, count, fw, fa, cam));
        }

        if (move == KatanaMove.SPIN && !firstPerson && p >= 0.60f && now != null) {
            // Rises over 0.60–0.64 and fades over 0.64–1.0; the minimum of the two peaks at 0.6
            // when p=0.64.
            float ringAlpha = 0.6f * Math.min(ramp(p, 0.60f, 0.64f), 1 - ramp(p, 0.64f, 1.0f));
            Vector3f to = outer[0];
            // The inner radius is taken 60% of the way from the V0_Y point to the outer point;
            // matching y keeps the ring flat.
            Vector3f from = new Vector3f(KatanaPose.point(now, V0_Y)).lerp(outer[0], 0.6f);
            from.y = to.y;
            collector.submitCustomGeometry(pose, VfxTypes.alpha(Tex.KATANA_TRAIL_BODY),
                    (entry, vc) -> ring(vc, entry, from, to, 0.65f * ringAlpha, KEY_RGB));
            collector.submitCustomGeometry(pose, VfxTypes.add(Tex.KATANA_TRAIL),
                    (entry, vc) -> ring(vc, entry, from, to, ringAlpha, WHITE));
        }
    }

    /** 各功法尾迹回溯的进度长度。 */
    private static float window(KatanaMove move, boolean firstPerson) {
        return switch (move) {
            case IAI -> firstPerson ? 0.20f : 0.28f;
            case SPIN -> firstPerson ? 0.35f : 0.60f;
            default -> firstPerson ? 0.14f : 0.20f;
        };
    }

    /**
     * Linear and clamped, unlike KatanaPose's eased ramp.
     */
    private static float ramp(float x, float a, float b) {
        return Math.max(0, Math.min(1, (x - a) / (b - a)));
    }

    /**
     * Clamps to [0,1], then rounds to 0–255.
     */
    private static int byteAlpha(float a) {
        return Math.round(Math.max(0, Math.min(1, a)) * 255f);
    }

    private static void strip(VertexConsumer vc, PoseStack.Pose pose, Vector3f[] inner, Vector3f[] outer,
                              float[] innerV, int n, float[] alpha, int rgb) {
        // One quad per pair of neighbouring samples; quads that are transparent at both ends are
        // skipped.
        for (int i = 0; i < n - 1; i++) {
            int a0 = byteAlpha(alpha[i]);
            int a1 = byteAlpha(alpha[i + 1]);
            if (a0 == 0 && a1 == 0) {
                continue;
            }
            // u is divided by SAMPLES rather than n, so texture position follows age and a short
            // trail is not stretched.
            float u0 = i / (float) SAMPLES;
            float u1 = (i + 1) / (float) SAMPLES;
            vertex(vc, pose, inner[i], a0, rgb, u0, innerV[i]);
            vertex(vc, pose, outer[i], a0, rgb, u0, 1f);
            vertex(vc, pose, outer[i + 1], a1, rgb, u1, 1f);
            vertex(vc, pose, inner[i + 1], a1, rgb, u1, innerV[i + 1]);
        }
    }

    /** 沿点列画一条朝向相机的带状线，halfW 是各点的半宽。 */
    private static void line(VertexConsumer vc, PoseStack.Pose pose, Vector3f[] pts, int n,
                             float[] halfW, float[] alpha, Vector3f cam) {
        Vector3f[] l = new Vector3f[n];
        Vector3f[] r = new Vector3f[n];
        Vector3f prev = new Vector3f(0, 1, 0);
        for (int i = 0; i < n; i++) {
            // Central difference, clamped at both ends of the point list.
            Vector3f dir = new Vector3f(pts[Math.min(n - 1, i + 1)]).sub(pts[Math.max(0, i - 1)]);
            // The cross product with the view vector gives a side direction perpendicular to both
            // the line and the line of sight.
            Vector3f side = dir.cross(new Vector3f(cam).sub(pts[i]), new Vector3f());
            // 方向退化时沿用上一个点的侧向
            if (side.lengthSquared() < 1e-12f) {
                side.set(prev);
            } else {
                side.normalize();
            }
            prev = side;
            l[i] = new Vector3f(pts[i]).fma(-halfW[i], side);
            r[i] = new Vector3f(pts[i]).fma(halfW[i], side);
        }
        for (int i = 0; i < n - 1; i++) {
            int a0 = byteAlpha(alpha[i]);
            int a1 = byteAlpha(alpha[i + 1]);
            if (a0 == 0 && a1 == 0) {
                continue;
            }
            // v advances 0.25 per segment, so the texture repeats every four segments.
            float v0 = i * 0.25f;
            float v1 = (i + 1) * 0.25f;
            vertex(vc, pose, l[i], a0, WHITE, 0f, v0);
            vertex(vc, pose, r[i], a0, WHITE, 1f, v0);
            vertex(vc, pose, r[i + 1], a1, WHITE, 1f, v1);
            vertex(vc, pose, l[i + 1], a1, WHITE, 0f, v1);
        }
    }

    /** 以原点为中心的水平环带，内外半径取 from、to 的水平距离。 */
    private static void ring(VertexConsumer vc, PoseStack.Pose pose, Vector3f from, Vector3f to, float alpha, int rgb) {
        int a = byteAlpha(alpha);
        if (a == 0) {
            return;
        }
        // Radii are horizontal distances from the pose-space origin.
        float r0 = (float) Math.hypot(from.x, from.z);
        float r1 = (float) Math.hypot(to.x, to.z);
        int segs = 64;
        for (int j = 0; j < segs; j++) {
            double t0 = 2 * Math.PI * j / segs;
            double t1 = 2 * Math.PI * (j + 1) / segs;
            float c0 = (float) Math.cos(t0), s0 = (float) Math.sin(t0);
            float c1 = (float) Math.cos(t1), s1 = (float) Math.sin(t1);
            // u runs 0 to 4 around the circle, so the texture wraps four times.
            float u0 = 4f * j / segs, u1 = 4f * (j + 1) / segs;
            vertex(vc, pose, new Vector3f(c0 * r0, from.y, s0 * r0), a, rgb, u0, 0.6f);
            vertex(vc, pose, new Vector3f(c0 * r1, to.y, s0 * r1), a, rgb, u0, 1f);
            vertex(vc, pose, new Vector3f(c1 * r1, to.y, s1 * r1), a, rgb, u1, 1f);
            vertex(vc, pose, new Vector3f(c1 * r0, from.y, s1 * r0), a, rgb, u1, 0.6f);
        }
    }

    /**
     * Alpha goes into the top byte of the packed color; every vertex uses full brightness and an
     * upward normal.
     */
    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, Vector3f v, int alpha, int rgb, float u, float t) {
        vc.addVertex(pose, v.x, v.y, v.z)
                .setColor((alpha << 24) | (rgb & 0xFFFFFF))
                .setUv(u, t)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT)
                .setNormal(pose, 0, 1, 0);
    }
}
