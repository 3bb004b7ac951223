/*
 * Draws a two-ring spell circle flat at pos from a Look preset. Form unfolds the outer ring first
 * and the inner ring later. Charge brightens both rings, speeds their spin and, above 0.6, adds a
 * hot-coloured copy. Each ring is a base texture plus an additive glow, and the inner ring also
 * floats a glowing disc above the centre.
 */
package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Tex;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class SpellCircle {

    private SpellCircle() {}

    /** 마법진의 외형 — 바깥·안쪽 텍스처와 각각의 발광판, 발광색과 과충전색. */
    public enum Look {
        NUCLEAR(Tex.SPELL_NUCLEAR_OUTER, Tex.SPELL_NUCLEAR_OUTER_GLOW,
                Tex.SPELL_NUCLEAR_INNER, Tex.SPELL_NUCLEAR_INNER_GLOW, 0xFFD27A, 0xFFF8E0),
        DRAIN(Tex.SPELL_DRAIN_OUTER, Tex.SPELL_DRAIN_OUTER_GLOW,
                Tex.SPELL_DRAIN_INNER, Tex.SPELL_DRAIN_INNER_GLOW, 0xFFC23A, 0xFFEAA8),
        BLIZZARD(Tex.SPELL_BLIZZARD_OUTER, Tex.SPELL_BLIZZARD_OUTER_GLOW,
                Tex.SPELL_BLIZZARD_INNER, Tex.SPELL_BLIZZARD_INNER_GLOW, 0xBFE6FF, 0xF4FBFF);

        final Tex outer;
        final Tex outerGlow;
        final Tex inner;
        final Tex innerGlow;
        final int glow;
        final int hot;

        Look(Tex outer, Tex outerGlow, Tex inner, Tex innerGlow, int glow, int hot) {
            this.outer = outer;
            this.outerGlow = outerGlow;
            this.inner = inner;
            this.innerGlow = innerGlow;
            this.glow = glow;
            this.hot = hot;
        }
    }

    public static void draw(Draw d, Look look, Vec3 pos, float size, float form, float charge, float alpha, float time) {

        // A nearly transparent or tiny circle draws nothing.
        if (alpha <= 0.004f || size <= 0.02f) return;

        float f = d.clamp01(form);

        float c = d.clamp01(charge);

        // Mth.sin keeps breathe between 0.8 and 1.0, so the glow layers dim by at most a fifth.
        float breathe = 0.9f + 0.1f * Mth.sin(time * 0.7f);

        // Charge adds a fixed angle on top of the slow time spin; at c = 1 that is 0.9 radians.
        float rot = time * 0.02f + 0.9f * c * c;

        float outerIn = d.ramp(f, 0.0f, 0.6f);

        if (outerIn > 0) {

            float s = size * (0.35f + 0.65f * d.easeOutBack(outerIn));

            float a = alpha * d.clamp01(outerIn * 1.6f);

            // Layers sit at rising heights from 0.02 to 0.065 above pos, so they stack instead of
            // sharing one plane.
            d.add(Tex.GLOW).ground(pos.add(0, 0.02, 0), s * 1.3f, 0,
                    d.argb(a * (0.12f + 0.25f * c), look.glow));

            d.alpha(look.outer).ground(pos.add(0, 0.04, 0), s, rot,
                    d.argb(a * (0.75f + 0.25f * c), 0xFFFFFF));

            d.add(look.outerGlow).ground(pos.add(0, 0.05, 0), s, rot,
                    d.argb(a * (0.35f + 0.65f * c) * breathe, look.glow));

            // Overlay weight is (c - 0.6) * 1.8, so c = 0.8 gives 0.36.
            if (c > 0.6f) d.top(look.outerGlow).ground(pos.add(0, 0.06, 0), s, rot,
                    d.argb(a * Math.min(1.0f, (c - 0.6f) * 1.8f), look.hot));
        }

        // The inner ring starts at form 0.35, while the outer ring is still growing until 0.6.
        float innerIn = d.ramp(f, 0.35f, 1.0f);

        if (innerIn > 0) {

            float s = size * (0.4f + 0.6f * d.easeOut(innerIn));

            float a = alpha * innerIn;

            // Turns the opposite way at 1.6 times the outer ring's angle.
            float irot = -rot * 1.6f;

            d.alpha(look.inner).ground(pos.add(0, 0.045, 0), s, irot,
                    d.argb(a * (0.8f + 0.2f * c), 0xFFFFFF));

            d.add(look.innerGlow).ground(pos.add(0, 0.055, 0), s, irot,
                    d.argb(a * (0.4f + 0.6f * c) * breathe, look.glow));

            if (c > 0.6f) d.top(look.innerGlow).ground(pos.add(0, 0.065, 0), s, irot,
                    d.argb(a * Math.min(1.0f, (c - 0.6f) * 1.8f), look.hot));

            // Example: size 5 gives max(0.6, 0.9) = 0.9, so with innerIn 1 and c 0 the disc floats
            // 0.8 * 0.9 = 0.72 above pos.
            float lift = (0.25f + 0.55f * innerIn + 0.30f * c) * Math.max(0.6f, size * 0.18f);

            d.add(look.innerGlow).flat(pos.add(0, lift, 0), Draw.UP, s * 0.55f, -irot * 1.5f,
                    Tex.FULL, d.argb(a * (0.30f + 0.40f * c) * breathe, look.glow));
        }
    }
}
