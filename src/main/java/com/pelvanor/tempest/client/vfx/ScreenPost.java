package com.pelvanor.tempest.client.vfx;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.pelvanor.tempest.PelvanorTempest;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;

import org.slf4j.Logger;

/*
 * One post-chain effect covering everything {@link Screen} can't do flat: desaturate,
 * chromatic split, radial, haze, grade, darken and invert.
 *
 * Its settings reach the shader through a small registered {@link DynamicTexture},
 * one texel per group of values.
 */
public final class ScreenPost {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** The post effect's id. */
    public static final Identifier EFFECT = PelvanorTempest.id("epic");
    private static final Identifier PARAMS = PelvanorTempest.id("textures/effect/epic_params.png");

    private static DynamicTexture params;
    private static boolean broken;
    private static final float[] FOCUS = new float[2];

    private ScreenPost() {
    }

    /** Adds the effect to the requested list while any of its settings is active. */
    public static void request(final List<Identifier> requested, final float partialTick) {
        // Once an upload has failed, the effect stays off until the game restarts.
        if(broken || !Screen.postActive(partialTick))
            return;

        try {
            upload();
            // Requested only after a successful upload, so the shader never runs on stale settings
            // from a failed write.
            requested.add(EFFECT);
        } catch(final RuntimeException e) {
            // Retrying every frame would only repeat the error.
            broken = true;
            LOGGER.error("The epic post effect's settings couldn't be uploaded; it is off for this session", e);
        }
    }

    /**
     * The shader's params: texel 0 packs haze (alpha), desaturate, chroma and radial;
     * texel 1 time (alpha), focus x, focus y and invert; texel 2 grade strength (alpha)
     * and grade color; texel 3 darken in red.
     */
    private static void upload() {
        final Minecraft mc = Minecraft.getInstance();

        // Created and registered once, on first use, then reused every frame.
        if(params == null) {
            // 4 × 1: one texel for each of the four groups that upload writes.
            params = new DynamicTexture(() -> "pelvanor_tempest epic params", 4, 1, false);
            mc.getTextureManager().register(PARAMS, params);
        }

        float fx = 0.5F;
        float fy = 0.5F;

        if(Screen.radialFocus != null) {
            final float w = mc.getWindow().getWidth();
            final float h = mc.getWindow().getHeight();

            // Projected in window pixels and then divided down to 0..1.
            if(Screen.project(Screen.radialFocus, w, h, FOCUS)) {
                // Post-chain space is y-up.
                fx = Draw.clamp01(FOCUS[0] / w);
                fy = Draw.clamp01(1F - FOCUS[1] / h);
            }
        }

        // A sawtooth that wraps every 4 seconds, from 0 to 1. At 5 s it is 0.25.
        final float time = (System.nanoTime() % 4_000_000_000L) / 4_000_000_000F;
        final NativeImage px = params.getPixels();

        // ARGB.color takes alpha first, so haze rides in alpha.
        px.setPixel(0, 0, ARGB.color(b(Screen.haze), b(Screen.desat), b(Screen.chroma), b(Screen.radial)));
        px.setPixel(1, 0, ARGB.color(b(time), b(fx), b(fy), b(Screen.invert)));
        px.setPixel(2, 0, ARGB.color(b(Screen.gradeA), Screen.gradeRgb >> 16 & 0xFF, Screen.gradeRgb >> 8 & 0xFF, Screen.gradeRgb & 0xFF));
        px.setPixel(3, 0, ARGB.color(255, b(Screen.darken), 0, 0));

        // The texels above reach the shader only once this upload runs.
        params.upload();
    }

    private static int b(final float v) {
        // Maps 0..1 to a byte: 0.5 becomes 128. Values outside the range clamp to 0 or 255.
        return Math.max(0, Math.min(255, Math.round(v * 255F)));
    }
}
