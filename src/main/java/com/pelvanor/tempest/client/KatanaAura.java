package com.pelvanor.tempest.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelvanor.tempest.PelvanorTempest;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Rainbow activation aura drawn along the katana in its grip frame. Two energySwirl passes: three
 *  rotating wisp planes whose hue flows along the column, and a pass of small sparkles that grow
 *  and fade at random spots around it. */
public final class KatanaAura {
    private static final Identifier WISPS = PelvanorTempest.id("textures/entity/aura_wisps.png");
    private static final RenderType SPARKLE = RenderTypes.energySwirl(
            PelvanorTempest.id("textures/entity/aura_sparkle.png"), 0, 0);
    private static final int FULL_BRIGHT = 0xF000F0;
    private static final int PLANES = 3;
    private static final int SEGMENTS = 8;
    private static final int SPARKLES = 7;
    // Pixel Y band of the aura column in katana model space.
    private static final float BOTTOM = 6;
    private static final float TOP = 33.4f;

    private KatanaAura() {}

    /** @param strength 0..1 intensity; at or below 0.01 nothing is drawn. */
    public static void submit(PoseStack pose, SubmitNodeCollector collector, Matrix4f frame, float strength) {
        if (strength <= 0.01f) return;
        double time = System.nanoTime() / 1e9;
        // flow repeats about every 2.9 s and hue about every 8.3 s. flow scrolls the wisp texture.
        float flow = (float) (time * 0.35 % 1.0);
        float hue = (float) (time * 0.12 % 1.0);
        collector.submitCustomGeometry(pose, RenderTypes.energySwirl(WISPS, 0, flow), (p, vc) -> {
            for (int plane = 0; plane < PLANES; plane++) {
                // Planes step by PI/3. Each spans both sides of the axis, so three of them cover
                // the full circle, turning at 0.6 rad/s.
                float angle = (float) (Math.PI * plane / PLANES + time * 0.6);
                Vector3f side = new Vector3f((float) Math.cos(angle), 0, (float) Math.sin(angle));
                for (int i = 0; i < SEGMENTS; i++) {
                    quad(vc, p, frame, side, i / (float) SEGMENTS, (i + 1) / (float) SEGMENTS, plane, hue, strength, 1.0f);
                }
            }
        });
        // Sparkle pass: each sparkle lives for one generation, then reappears at a new random spot.
        collector.submitCustomGeometry(pose, SPARKLE, (p, vc) -> {
            for (int i = 0; i < SPARKLES; i++) {
                // life advances 1.4 per second, so each sparkle lives about 0.71 s. The 0.37
                // offset staggers the sparkles so they do not pop together.
                double life = time * 1.4 + i * 0.37;
                long gen = (long) Math.floor(life);
                float alive = (float) (life - gen);                       // 0 at birth, 1 at death
                float size = (float) Math.sin(Math.PI * alive) * 1.3f;   // slow grow, slow fade
                // Skips the nearly invisible frames just after birth and just before death.
                if (size <= 0.05f) continue;
                // The same (gen, i) always hashes the same, so a sparkle keeps its spot and hue
                // for its whole life and moves on when gen increments.
                long h = mix(gen * 31 + i);                               // per-life random: spot + hue
                float along = BOTTOM + (TOP - BOTTOM) * unit(h);
                float ang = (float) (unit(h >>> 16) * Math.PI * 2);
                float radius = 1.5f + unit(h >>> 32) * 4f;               // lateral scatter
                Vector3f c = new Vector3f((float) Math.cos(ang) * radius, along,
                        (float) Math.sin(ang) * radius);
                int color = rainbow(unit(h >>> 8) + hue, strength);
                // Three orthogonal sheets per sparkle, so it reads from every view.
                for (int axis = 0; axis < 3; axis++) sparkleQuad(vc, p, frame, c, size, axis, color);
            }
        });
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose p, Matrix4f frame, Vector3f side,
                             float t0, float t1, int plane, float hue, float strength, float spread) {
        // t runs 0..1 and maps to pixel Y 6..33.4.
        float y0 = BOTTOM + (TOP - BOTTOM) * t0;
        float y1 = BOTTOM + (TOP - BOTTOM) * t1;
        float w0 = width(t0) * spread;
        float w1 = width(t1) * spread;
        // Planes are offset by 0.33 of the hue wheel, so each one shows a different colour at the
        // same height.
        int c0 = rainbow(t0 * 0.9f + plane * 0.33f + hue, strength * fade(t0));
        int c1 = rainbow(t1 * 0.9f + plane * 0.33f + hue, strength * fade(t1));
        vertex(vc, p, frame, -side.x * w0, y0, -side.z * w0, c0, 0, t0);
        vertex(vc, p, frame, side.x * w0, y0, side.z * w0, c0, 1, t0);
        vertex(vc, p, frame, side.x * w1, y1, side.z * w1, c1, 1, t1);
        vertex(vc, p, frame, -side.x * w1, y1, -side.z * w1, c1, 0, t1);
    }

    /** Full-span at the root, narrowing gently with height. */
    private static float width(float t) {
        // Half-width, since vertices sit at plus and minus side times w: 4.5 pixels at the bottom
        // down to 2.5 at the top.
        return 4.5f - 2.0f * t;
    }

    /** Soft ends: quick bottom fade, long top fade. */
    private static float fade(float t) {
        // Reaches full strength at t = 0.25, then falls from about t = 0.67 to 0 at the top.
        return (float) Math.min(1, Math.min(t * 4f, (1 - t) * 3f));
    }

    /** One face of a sparkle: axis 0 spans X/Y, axis 1 spans Z/Y, axis 2 spans X/Z. Full-sheet
     *  mapping + setNormal: the energy-swirl pipeline expects positions and normals. */
    private static void sparkleQuad(VertexConsumer vc, PoseStack.Pose p, Matrix4f frame,
                                    Vector3f c, float s, int axis, int color) {
        // s is a half-size, so each sheet is 2s across, centred on c.
        Vector3f a = axis == 0 ? new Vector3f(s, 0, 0) : axis == 1
                ? new Vector3f(0, 0, s) : new Vector3f(s, 0, 0);
        Vector3f b = axis == 2 ? new Vector3f(0, 0, s) : new Vector3f(0, s, 0);
        vertex(vc, p, frame, c.x - a.x - b.x, c.y - a.y - b.y, c.z - a.z - b.z, color, 0, 0);
        vertex(vc, p, frame, c.x + a.x - b.x, c.y + a.y - b.y, c.z + a.z - b.z, color, 1, 0);
        vertex(vc, p, frame, c.x + a.x + b.x, c.y + a.y + b.y, c.z + a.z + b.z, color, 1, 1);
        vertex(vc, p, frame, c.x - a.x + b.x, c.y - a.y + b.y, c.z - a.z + b.z, color, 0, 1);
    }

    /** Position goes through the katana's grip frame. */
    private static void vertex(VertexConsumer vc, PoseStack.Pose p, Matrix4f frame,
                               float x, float y, float z, int color, float u, float v) {
        // Model pixels are divided by 16 into blocks, with Y shifted down 8 pixels. Example: pixel
        // Y 8 maps to 0 before the frame transform.
        Vector3f pos = frame.transformPosition(new Vector3f(x / 16f, (y - 8) / 16f, z / 16f));
        vc.addVertex(p, pos.x, pos.y, pos.z).setColor(color).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_BRIGHT)
                .setNormal(p, 0, 1, 0);   // the energy-swirl pipeline reads a normal
    }

    /** Opaque colour for a hue (lifted towards white), with RGB scaled by brightness (black at 0). */
    private static int rainbow(float hue, float brightness) {
        // Wraps the hue into [0,1), so sums above 1 from the plane and hue offsets cycle around
        // the wheel.
        hue -= (float) Math.floor(hue);
        float h = hue * 6f;
        float x = 1f - Math.abs(h % 2f - 1f);
        float r, g, b;
        if (h < 1)      { r = 1; g = x; b = 0; }
        else if (h < 2) { r = x; g = 1; b = 0; }
        else if (h < 3) { r = 0; g = 1; b = x; }
        else if (h < 4) { r = 0; g = x; b = 1; }
        else if (h < 5) { r = x; g = 0; b = 1; }
        else            { r = 1; g = 0; b = x; }
        float k = Math.max(0, Math.min(1, brightness));
        // Each channel runs from 0.3 to 1 before scaling. At full brightness, hue 0 gives (255,
        // 76, 76).
        int ri = (int) ((0.3f + 0.7f * r) * 255 * k);
        int gi = (int) ((0.3f + 0.7f * g) * 255 * k);
        int bi = (int) ((0.3f + 0.7f * b) * 255 * k);
        // Alpha is always opaque, so fading only darkens the RGB.
        return 0xFF000000 | ri << 16 | gi << 8 | bi;
    }

    /** Stateless 64-bit hash finalizer — deterministic per (generation, sparkle) without per-frame state. */
    private static long mix(long z) {
        z = (z ^ (z >>> 33)) * 0xff51afd7ed558ccdL;
        z = (z ^ (z >>> 33)) * 0xc4ceb9fe1a85ec53L;
        return z ^ (z >>> 33);
    }

    private static float unit(long h) {
        // Takes the low 24 bits over 2^24, giving a value in [0,1).
        return (h & 0xFFFFFF) / (float) 0x1000000;
    }
}
