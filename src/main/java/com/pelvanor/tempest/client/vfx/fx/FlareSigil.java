package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Tex;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A rune circle on the ground: heat glow underneath, the circle with a gold glow over it,
 * and small flames rising along its rim.
 */
public final class FlareSigil {

    private FlareSigil() {
    }

    static final int GOLD = 0xFFB848;
    static final int WHITE_HOT = 0xFFEFC8;
    static final int HEAT = 0xFF6A20;

    /**
     * @param charge 0..1, clamped; a higher charge brightens the circle and raises the flames.
     */
    public static void draw(Draw d, Vec3 c, float radius, float spin, float charge, float a, float time, float day) {
        // A nearly invisible or tiny circle draws nothing at all.
        if (a <= 0.004f || radius <= 0.02f) return;
        float k = Draw.clamp01(charge);
        // Flicker swings between 0.76 and 1.0.
        float flick = 0.88f + 0.12f * Mth.sin(time * 0.6f);

        // Underneath: ground heat.
        d.add(Tex.GLOW).ground(c.add(0, 0.02, 0), radius * 1.35f, 0, Draw.argb(a * (0.2f + 0.35f * k), HEAT));

        // The rune circle itself — alpha layer first, gold glow over it.
        d.alpha(Tex.FLARE_CIRCLE).ground(c.add(0, 0.04, 0), radius, spin, Draw.argb(a * (0.72f + 0.28f * k), 0xFFFFFF));
        d.add(Tex.FLARE_CIRCLE_GLOW).ground(c.add(0, 0.05, 0), radius, spin, Draw.argb(a * (0.3f + 0.7f * k) * flick, GOLD));
        // The white-hot alpha is 0 at k = 0.6 and reaches 0.72·a at full charge: (1 − 0.6) × 1.8.
        if (k > 0.6f) {
            // Past sixty percent charge a white-hot layer is drawn on top.
            d.top(Tex.FLARE_CIRCLE_GLOW).ground(c.add(0, 0.06, 0), radius, spin,
                    Draw.argb(a * Math.min(1f, (k - 0.6f) * 1.8f), WHITE_HOT));
        }

        // Flames rising along the ring, each its own card.
        int n = Math.max(6, Math.min(22, (int) (radius * 4.5f)));
        // The flame count is radius × 4.5, kept in 6..22; radius 2 gives 9 flames.
        for (int i = 0; i < n; i++) {
            // Flames turn at half the circle's spin.
            float ang = i * Mth.TWO_PI / n + spin * 0.5f;
            float h = radius * (0.10f + 0.22f * k) * (0.6f + 0.4f * Mth.sin(time * 0.5f + i * 1.7f));
            IfritFx.fire(d, c.add(Mth.cos(ang) * radius * 0.97, 0, Mth.sin(ang) * radius * 0.97),
                    0.10f + 0.04f * radius, h, Paint.frame(Tex.FIRE, time + i * 2.3f, 18, true),
                    a * (0.45f + 0.55f * k), day);
        }
    }
}
