package com.pelvanor.tempest.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelvanor.tempest.PelvanorTempest;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws the slime form as a translucent jelly mesh: an inner shell, an outer
 * skin with a brighter, more opaque rim at grazing angles, two eyes, glossy
 * highlights and, from tier 1 up, a glow inside the body.
 */
public final class SlimeRenderer {
    /**
     * Static helpers only; never instantiated.
     */
    private SlimeRenderer() {
    }

    private static final RenderType JELLY =
            RenderTypes.entityTranslucent(PelvanorTempest.id("textures/entity/rimuru_slime.png"));
    private static final RenderType LIGHT =
            RenderTypes.eyes(PelvanorTempest.id("textures/entity/soft_glow.png"));

    // Mesh resolution: segments around the body and rings from bottom to top
    private static final int SEG = 36;
    private static final int RINGS = 22;

    // Body shape: horizontal radius, height of the widest ring and dome height above it
    private static final float RADIUS = 0.40f;
    private static final float BOTTOM_HALF = 0.14f;
    private static final float TOP_HALF = 0.50f;

    /** Per look, per tier: {top, bottom, rim, inner shell, eye} colours. */
    private static final int[][][] PALETTE = {
            {
                    {0x9EE2FF, 0x3C92EE, 0xEFFBFF, 0x2A78D8, 0x0E1636},
                    {0x7EBCFF, 0x2448C8, 0xC9E4FF, 0x16248A, 0x0A0E28},
                    {0xA8E4FF, 0x3FA0FF, 0xF6FDFF, 0x58B4FF, 0x0E1840},
            },
            {
                    {0xA8F2D4, 0x2FB486, 0xEEFFF7, 0x1E9670, 0x0E2A20},
                    {0x86DCB8, 0x1F8A64, 0xCFF6E6, 0x146A4C, 0x0A1E16},
                    {0xB4F6DC, 0x48C89A, 0xF6FFFB, 0x62D4A8, 0x0E2A20},
            },
            {
                    {0xD2BEFF, 0x8A62E0, 0xF6F0FF, 0x7048C8, 0x1E1236},
                    {0xB8A0F4, 0x5C38B8, 0xE4D8FF, 0x40248A, 0x140A28},
                    {0xDCCCFF, 0x9A78F0, 0xFBF8FF, 0xA88CFF, 0x1E1240},
            },
            {
                    {0xFFEAA6, 0xDDA840, 0xFFFBEA, 0xC08A26, 0x2E2010},
                    {0xF0D488, 0xB07E20, 0xFFF0C8, 0x8A5E12, 0x22180A},
                    {0xFFF0BE, 0xE8B850, 0xFFFDF4, 0xF0C860, 0x2E2010},
            },
    };

    public static int[] palette(int tier, int look) {
        // A look outside the table falls back to look 0, and the tier is clamped to the last form,
        // so tier 5 on a three-form look uses form 2.
        int[][] forms = PALETTE[(look >= 0 && look < PALETTE.length) ? look : 0];
        return forms[Math.clamp(tier, 0, forms.length - 1)];
    }

    /** Inner glow {tier 1 core, tier 1 motes, tier 2+ core, tier 2+ sparks} per look. */
    private static final int[][] GLOW = {
            {0x5048C8, 0x7A64FF, 0xFFF2C8, 0xFFF6D8},
            {0x2E8A6A, 0x5CF0B8, 0xE4FFF0, 0xEEFFF6},
            {0x6A3CB8, 0xB48CFF, 0xF2E6FF, 0xF6EEFF},
            {0xA07020, 0xFFC850, 0xFFF0C0, 0xFFF4D0},
    };

    /**
     * An out-of-range look falls back to the first row, as in palette.
     */
    static int[] glow(int look) {
        return GLOW[(look >= 0 && look < GLOW.length) ? look : 0];
    }

    public static void submit(SlimeClient.Info info, int look, PoseStack pose, SubmitNodeCollector collector,
            int light, int overlay, float crouchLift, float deathTime) {
        // A negative ring value means no splash, and the splash is drawn even when the body is
        // not.
        if (info.ring() >= 0f) {
            splashRing(info.ring(), pose, collector, light);
        }
        if (!info.slime()) {
            return;
        }
        int[] colors = palette(info.tier(), look);

        pose.pushPose();
        // Lift by the hop and crouch offset, then turn to the facing direction
        pose.translate(0f, info.hop() + crouchLift, 0f);
        float facing = 180f - info.facing();
        pose.rotateDegrees(Axis.YP, facing);

        // Volume-preserving stretch, squashed further while crouching
        float stretch = info.stretch() * (crouchLift > 0f ? 0.80f : 1.0f);
        // Dead: melt toward the ground as the death animation runs
        if (deathTime > 0f) {
            // Melt factor: 1 at deathTime 0, 0.56 at 10, and held at the 0.12 floor from 20 on.
            stretch *= Math.max(0.12f, 1f - (deathTime / 20f) * 0.88f);
        }
        float sy = stretch * info.pop();
        // Width divides by the square root of stretch, so sxz² · sy = pop³ and the volume stays
        // fixed. Stretch 0.64 gives width 1.25 · pop. The 0.12 floor caps widening at about 2.9
        // times.
        float sxz = info.pop() / (float) Math.sqrt(Math.max(0.12f, stretch));
        pose.scale(sxz, sy, sxz);

        // Built once so both batches below see the same wobble phase.
        Shape shape = new Shape(info.wobble(), info.age());

        // Camera axes in model space, so the inner glow billboards face the viewer
        Quaternionf toModel = new Quaternionf().rotateY(-facing * Mth.DEG_TO_RAD);
        Quaternionf cam = Minecraft.getInstance().gameRenderer.mainCamera().rotation();
        Vector3f camRight = toModel.transform(cam.transform(new Vector3f(1f, 0f, 0f)));
        Vector3f camUp = toModel.transform(cam.transform(new Vector3f(0f, 1f, 0f)));

        collector.submitCustomGeometry(pose, JELLY, (p, vc) -> {
            // Inner shell, outer skin, then the eyes
            shell(vc, p, shape, 0.74f, colors[3], colors[3], colors[3], 0.34f, 0.20f, light, overlay);
            shell(vc, p, shape, 1.00f, colors[0], colors[1], colors[2], 0.56f, 0.95f, light, overlay);
            eyes(vc, p, shape, info.blink(), colors[4], light, overlay);
        });
        float age = info.age();
        int tier = info.tier();
        collector.submitCustomGeometry(pose, LIGHT, (p, vc) -> {
            // Highlights at full brightness
            shine(vc, p, shape, 0xF000F0, overlay);
            // Inner glow from tier 1 up
            if (tier >= 1) {
                inner(vc, p, tier, glow(look), age, camRight, camUp, overlay);
            }
        });
        pose.popPose();
    }

    /** The wobbly dome-on-ground mesh, parameterised by agent age. */
    private record Shape(float wobble, float age) {
        Vector3f at(float theta, float phi, float scale) {
            float s = (float) Math.sin(theta);
            float c = (float) Math.cos(theta);
            float r;
            float y;
            // Theta runs from -π/2 (centre of the base) to π/2 (apex). Both branches give r =
            // RADIUS and y = BOTTOM_HALF at theta 0, so the seam is continuous.
            if (theta < 0f) {
                // Lower half: squashed hemisphere down to the flat base
                r = RADIUS * c;
                y = BOTTOM_HALF * (1f + s);
            } else {
                // Dome latitudes: r dips inside the sphere envelope so the apex
                // is a rounded crown, not a mortarboard plateau
                r = RADIUS * (float) Math.pow(c, 1.0 + 0.85 * s * s * s);
                y = BOTTOM_HALF + TOP_HALF * s;
            }
            if (wobble > 0f) {
                // Travelling ripple around the body, scaled by the wobble
                float ripple = (float) Math.sin(3f * phi + age * 0.9f) * 0.6f
                        + (float) Math.sin(2f * theta * 3f - age * 1.3f) * 0.4f;
                // Ripple stays within ±1, so r moves at most 6% times the wobble. The factor c
                // fades it to nothing at both poles.
                r *= 1f + wobble * 0.06f * ripple * c;
                // Vertical bob, strongest toward the top
                y += wobble * 0.015f * (float) Math.sin(age * 1.7f + phi) * (1f + s);
            }
            // Scale about the widest ring (y = BOTTOM_HALF) rather than the origin
            float cy = BOTTOM_HALF;
            // At scale 0.74 the base point (y 0) lands at 0.14 - 0.14 · 0.74 ≈ 0.036, while the
            // widest ring keeps its height.
            return new Vector3f(r * (float) Math.cos(phi) * scale, cy + (y - cy) * scale, r * (float) Math.sin(phi) * scale);
        }

        /** Outward normal by central differences over the parametrisation. */
        Vector3f normal(float theta, float phi, float scale) {
            float e = 0.01f;
            // Clamped to ±π/2 so the difference never samples past a pole.
            Vector3f dT = at(Math.min(theta + e, Mth.HALF_PI), phi, scale)
                    .sub(at(Math.max(theta - e, -Mth.HALF_PI), phi, scale));
            Vector3f dP = at(theta, phi + e, scale).sub(at(theta, phi - e, scale));
            Vector3f n = dP.cross(dT);
            // At the poles r is 0, so dP vanishes; use straight up or down instead.
            if (n.lengthSquared() < 1e-10f) {
                return new Vector3f(0f, theta > 0f ? 1f : -1f, 0f);
            }
            n.normalize();
            // Flip so the normal points away from the body centre
            Vector3f out = at(theta, phi, scale).sub(0f, BOTTOM_HALF, 0f);
            if (n.dot(out) < 0f) {
                n.negate();
            }
            return n;
        }
    }

    /**
     * A closed latitude-banded body with per-vertex colours. The body colour
     * blends from bottom to top by latitude, and toward the rim colour at
     * grazing angles, where alpha also rises.
     */
    private static void shell(VertexConsumer vc, PoseStack.Pose p, Shape shape, float scale,
            int top, int bottom, int rim, float alpha, float rimStrength, int light, int overlay) {
        Matrix4f m = p.pose();
        Matrix3f nm = p.normal();
        // SEG + 1 columns repeat the phi = 2π seam, so the last quad needs no wrap-around and gets
        // u = 1.
        Vector3f[][] pts = new Vector3f[RINGS + 1][SEG + 1];
        int[][] col = new int[RINGS + 1][SEG + 1];
        Vector3f[][] nor = new Vector3f[RINGS + 1][SEG + 1];

        for (int j = 0; j <= RINGS; j++) {
            float theta = -Mth.HALF_PI + (float) Math.PI * j / RINGS;
            // Bottom-to-top blend factor
            float up = (float) Math.pow((Math.sin(theta) + 1.0) / 2.0, 0.8);
            for (int i = 0; i <= SEG; i++) {
                float phi = Mth.TWO_PI * i / SEG;
                Vector3f v = shape.at(theta, phi, scale);
                Vector3f n = shape.normal(theta, phi, scale);
                pts[j][i] = v;
                nor[j][i] = n;

                Vector3f world = m.transformPosition(new Vector3f(v));
                Vector3f wn = nm.transform(new Vector3f(n));
                float facing = (world.lengthSquared() < 1e-6f || wn.lengthSquared() < 1e-12f)
                        ? 1f : Math.abs(wn.normalize().dot(world.negate().normalize()));
                // Facing 0.5 gives edge ≈ 0.22, and edge reaches 1 only at true grazing.
                float edge = (float) Math.pow(1f - facing, 2.2);

                int body = lerp(bottom, top, up);
                int c = lerp(body, rim, Math.min(1f, edge * rimStrength));
                // For the outer skin at full edge: 0.56 + 0.44 · 0.95 · 0.9 ≈ 0.94, never above 1.
                float a = Math.min(1f, alpha + (1f - alpha) * edge * rimStrength * 0.9f);
                col[j][i] = ((int) (a * 255) << 24) | (c & 0xFFFFFF);
            }
        }
        // Each quad goes (j,i), (j,i+1), (j+1,i+1), (j+1,i); keep this order so all faces share
        // one winding.
        for (int j = 0; j < RINGS; j++) {
            for (int i = 0; i < SEG; i++) {
                vertex(vc, p, pts[j][i], nor[j][i], col[j][i], i / (float) SEG, j / (float) RINGS, light, overlay);
                vertex(vc, p, pts[j][i + 1], nor[j][i + 1], col[j][i + 1], (i + 1) / (float) SEG, j / (float) RINGS, light, overlay);
                vertex(vc, p, pts[j + 1][i + 1], nor[j + 1][i + 1], col[j + 1][i + 1], (i + 1) / (float) SEG, (j + 1) / (float) RINGS, light, overlay);
                vertex(vc, p, pts[j + 1][i], nor[j + 1][i], col[j + 1][i], i / (float) SEG, (j + 1) / (float) RINGS, light, overlay);
            }
        }
    }

    /**
     * Two dark oval eyes on the front of the dome, squashed by the blink. When
     * open enough, each gets a lighter lower tint, a white glint and a small
     * highlight dot.
     */
    private static void eyes(VertexConsumer vc, PoseStack.Pose p, Shape shape, float blink,
            int eyeColor, int light, int overlay) {
        for (int side = -1; side <= 1; side += 2) {
            // Latitude of the eyes and their spread either side of the front
            float theta = 0.36f;
            // The eyes sit 0.36 rad either side of phi = -π/2.
            float phi = -Mth.HALF_PI + side * 0.36f;
            Frame f = frame(shape, theta, phi, 0.005f);
            // Dark body, squashed shut by the blink
            oval(vc, p, f.at, f.right, f.up, f.n, 0.034f, 0.058f * blink, 0xFF000000 | eyeColor, light, overlay);
            // Below 0.6 the eye is too thin for the tint, glint and dot to fit.
            if (blink > 0.6f) {
                // Lighter tint in the lower part of the eye
                Vector3f low = new Vector3f(f.at).add(new Vector3f(f.up).mul(-0.024f))
                        .add(new Vector3f(f.n).mul(0.001f));
                oval(vc, p, low, f.right, f.up, f.n, 0.022f, 0.016f, 0xFF000000 | lerp(eyeColor, 0x3A5AB0, 0.6f), light, overlay);
                // Catch-light and a small highlight dot
                Vector3f glint = new Vector3f(f.at).add(new Vector3f(f.up).mul(0.024f))
                        .add(new Vector3f(f.right).mul(-0.009f * side)).add(new Vector3f(f.n).mul(0.002f));
                oval(vc, p, glint, f.right, f.up, f.n, 0.012f, 0.014f, 0xFFFFFFFF, light, overlay);
                Vector3f dot = new Vector3f(f.at).add(new Vector3f(f.up).mul(-0.012f))
                        .add(new Vector3f(f.right).mul(0.011f * side)).add(new Vector3f(f.n).mul(0.002f));
                oval(vc, p, dot, f.right, f.up, f.n, 0.005f, 0.005f, 0xE0FFFFFF, light, overlay);
            }
        }
    }

    /** Glassy shine on the body: a broad highlight, a small sparkle and a
     *  faint band of dots along one side. */
    private static void shine(VertexConsumer vc, PoseStack.Pose p, Shape shape, int light, int overlay) {
        // Phi here is -π/2 - 0.72, and the sparkle below is at -π/2 - 1.02.
        Frame big = frame(shape, 0.86f, -2.2907963f, 0.006f);
        oval(vc, p, big.at, big.right, big.up, big.n, 0.085f, 0.038f, 0x90FFFFFF, light, overlay);
        Frame spark = frame(shape, 0.66f, -2.5907965f, 0.007f);
        oval(vc, p, spark.at, spark.right, spark.up, spark.n, 0.016f, 0.016f, 0xE8FFFFFF, light, overlay);
        // Faint highlight band, brightest in the middle
        for (int k = 0; k < 7; k++) {
            float t = k / 6f;
            // Runs from theta -0.10 to 0.65 and from phi -π/2 + 1.2 to -π/2 + 1.32.
            Frame rim = frame(shape, -0.10f + 0.75f * t, -0.37079632f + 0.12f * t, 0.006f);
            // Alpha 70 · sin(tπ) is 0 for the first and last dot and peaks at 70 for k = 3.
            oval(vc, p, rim.at, rim.right, rim.up, rim.n, 0.012f, 0.030f, ((int) (70 * Mth.sin(t * Mth.PI)) << 24) | 0xFFFFFF, light, overlay);
        }
    }

    /**
     * Glow inside the body, drawn as camera-facing billboards: at tier 1 a soft
     * core with nine orbiting motes, from tier 2 a pulsing core with a white
     * centre and sparks rising through it.
     */
    private static void inner(VertexConsumer vc, PoseStack.Pose p, int tier, int[] glow,
            float age, Vector3f right, Vector3f up, int overlay) {
        int full = 0xF000F0;
        Vector3f core = new Vector3f(0f, 0.26f, 0f);
        if (tier == 1) {
            billboard(vc, p, core, right, up, 0.26f, 0x60000000 | glow[0], full, overlay);
            for (int i = 0; i < 9; i++) {
                // Nine motes spaced 2π/9 apart, with an orbit radius swinging between 0.08 and
                // 0.18.
                float a = age * 0.05f + i * Mth.TWO_PI / 9f;
                float r = 0.13f + 0.05f * Mth.sin(age * 0.07f + i);
                Vector3f at = new Vector3f(Mth.cos(a) * r, core.y + 0.06f * Mth.sin(age * 0.09f + i * 1.7f), Mth.sin(a) * r);
                billboard(vc, p, at, right, up, 0.05f, 0xC0000000 | glow[1], full, overlay);
            }
        } else {
            float pulse = 0.85f + 0.15f * Mth.sin(age * 0.12f);
            billboard(vc, p, core, right, up, 0.34f * pulse, 0x80000000 | glow[2], full, overlay);
            billboard(vc, p, core, right, up, 0.14f * pulse, 0xE0FFFFFF, full, overlay);
            for (int i = 0; i < 10; i++) {
                // Each spark loops over life 0 to 1, offset 0.1 per spark, so the ten are evenly
                // staggered. It rises from y 0.06 to 0.48 while its radius shrinks from 0.17 to
                // 0.085.
                float life = (age * 0.012f + i * 0.1f) % 1f;
                // A 2.39 rad step between sparks keeps neighbours far apart around the core.
                float a = i * 2.39f;
                Vector3f at = new Vector3f(Mth.cos(a) * 0.17f * (1f - life * 0.5f), 0.060000002f + life * 0.42f,
                        Mth.sin(a) * 0.17f * (1f - life * 0.5f));
                // Alpha is 0 at birth and at end of life, peaking at 220 halfway.
                int alpha = (int) (220 * Mth.sin(life * Mth.PI));
                billboard(vc, p, at, right, up, 0.035f, (alpha << 24) | glow[3], full, overlay);
            }
        }
    }

    /** Surface frame for geometry riding the jelly: point on the surface,
     *  outward normal, and a tangent basis at (theta, phi). */
    private record Frame(Vector3f at, Vector3f right, Vector3f up, Vector3f n) {
    }

    private static Frame frame(Shape shape, float theta, float phi, float lift) {
        Vector3f at = shape.at(theta, phi, 1f);
        Vector3f n = shape.normal(theta, phi, 1f);
        at.add(new Vector3f(n).mul(lift));
        // Needs n away from vertical; at the poles Y × n is zero. Every caller stays well below
        // theta π/2.
        Vector3f right = new Vector3f(0f, 1f, 0f).cross(n).normalize();
        Vector3f up = new Vector3f(n).cross(right).normalize();
        return new Frame(at, right, up, n);
    }

    /** A flat ellipse in the given frame as a fan of degenerate quads, at uniform colour. */
    private static void oval(VertexConsumer vc, PoseStack.Pose p, Vector3f c, Vector3f right, Vector3f up,
            Vector3f n, float rx, float ry, int argb, int light, int overlay) {
        int steps = 16;
        for (int i = 0; i < steps; i++) {
            double a0 = 2.0 * Math.PI * i / steps;
            double a1 = 2.0 * Math.PI * (i + 1) / steps;
            Vector3f e0 = new Vector3f(c).add(new Vector3f(right).mul((float) Math.cos(a0) * rx))
                    .add(new Vector3f(up).mul((float) Math.sin(a0) * ry));
            Vector3f e1 = new Vector3f(c).add(new Vector3f(right).mul((float) Math.cos(a1) * rx))
                    .add(new Vector3f(up).mul((float) Math.sin(a1) * ry));
            // The centre is repeated to close each wedge as a quad. UV is fixed, so the whole oval
            // takes one texel's colour.
            vertex(vc, p, c, n, argb, 0.5f, 0.5f, light, overlay);
            vertex(vc, p, e0, n, argb, 0.5f, 0.5f, light, overlay);
            vertex(vc, p, e1, n, argb, 0.5f, 0.5f, light, overlay);
            vertex(vc, p, c, n, argb, 0.5f, 0.5f, light, overlay);
        }
    }

    /** A textured quad spanned by right and up around a centre point. */
    private static void billboard(VertexConsumer vc, PoseStack.Pose p, Vector3f c, Vector3f right, Vector3f up,
            float size, int argb, int light, int overlay) {
        Vector3f r = new Vector3f(right).mul(size);
        Vector3f u = new Vector3f(up).mul(size);
        Vector3f n = new Vector3f(right).cross(up);
        Vector3f a = new Vector3f(c).sub(r).sub(u);
        Vector3f b = new Vector3f(c).add(r).sub(u);
        Vector3f d = new Vector3f(c).add(r).add(u);
        Vector3f e = new Vector3f(c).sub(r).add(u);
        // Emitted in both windings so it shows from either side
        vertex(vc, p, a, n, argb, 0f, 1f, light, overlay);
        vertex(vc, p, b, n, argb, 1f, 1f, light, overlay);
        vertex(vc, p, d, n, argb, 1f, 0f, light, overlay);
        vertex(vc, p, e, n, argb, 0f, 0f, light, overlay);
        vertex(vc, p, e, n, argb, 0f, 0f, light, overlay);
        vertex(vc, p, d, n, argb, 1f, 0f, light, overlay);
        vertex(vc, p, b, n, argb, 1f, 1f, light, overlay);
        vertex(vc, p, a, n, argb, 0f, 1f, light, overlay);
    }

    /**
     * Only RGB is returned. Callers OR in their own alpha.
     */
    private static int lerp(int c0, int c1, float t) {
        t = Mth.clamp(t, 0f, 1f);
        int r = (int) Mth.lerp(t, (c0 >> 16) & 0xFF, (c1 >> 16) & 0xFF);
        int g = (int) Mth.lerp(t, (c0 >> 8) & 0xFF, (c1 >> 8) & 0xFF);
        int b = (int) Mth.lerp(t, c0 & 0xFF, c1 & 0xFF);
        return (r << 16) | (g << 8) | b;
    }

    /** An expanding, fading ring on the ground; t runs from 0 to 1. */
    private static void splashRing(float t, PoseStack pose, SubmitNodeCollector collector, int light) {
        // Ease-out: at t 0.5 the ring is already 75% expanded (inner ≈ 0.94).
        float e = 1f - (1f - t) * (1f - t);
        float inner = 0.15f + 1.05f * e;
        // Width runs from 0.26 at t 0 to 0.04 at t 1.
        float outer = inner + 0.22f * (1f - t) + 0.04f; // the ring narrows as it fades
        // Alpha runs from 200 at t 0, to 70 at t 0.5, to 0 at t 1.
        int alpha = (int) (200 * Math.pow(1f - t, 1.5));
        int argb = (alpha << 24) | 0x85CCFF;
        collector.submitCustomGeometry(pose, JELLY, (p, vc) -> {
            int steps = 40;
            Vector3f up = new Vector3f(0f, 1f, 0f);
            for (int i = 0; i < steps; i++) {
                double a0 = 2.0 * Math.PI * i / steps;
                double a1 = 2.0 * Math.PI * (i + 1) / steps;
                vertex(vc, p, ringPoint(a0, inner), up, argb, 0f, 0f, light, OverlayTexture.NO_OVERLAY);
                vertex(vc, p, ringPoint(a0, outer), up, argb, 0f, 1f, light, OverlayTexture.NO_OVERLAY);
                vertex(vc, p, ringPoint(a1, outer), up, argb, 1f, 1f, light, OverlayTexture.NO_OVERLAY);
                vertex(vc, p, ringPoint(a1, inner), up, argb, 1f, 0f, light, OverlayTexture.NO_OVERLAY);
            }
        });
    }

    private static Vector3f ringPoint(double a, float r) {
        // Lifted 0.03 above the ground plane.
        return new Vector3f((float) Math.cos(a) * r, 0.03f, (float) Math.sin(a) * r);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose p, Vector3f v, Vector3f n,
            int argb, float u, float w, int light, int overlay) {
        vc.addVertex(p, v.x, v.y, v.z)
                .setColor(argb)
                .setUv(u, w)
                .setOverlay(overlay)
                .setLight(light)
                // Normal passed as given
                .setNormal(p, n.x, n.y, n.z);
    }
}
