/*
 * Supplies the evolved-skill visuals with one drawing helper, profile, and a set of named colours.
 * profile builds a sheet whose long axis follows a given direction and whose short axis is turned
 * toward the camera, then hands both half-extents to Mesh.panel.
 */
package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Mesh;
import com.pelvanor.tempest.client.vfx.Tex;

import net.minecraft.world.phys.Vec3;

/**
 * Shared colours and helpers for the evolved-skill visuals.
 */
final class EvolvedFx {

    private EvolvedFx() {
    }

    /** A sheet stretched along {@code forward}, turned toward the camera, with its up side kept upward. */
    static void profile(Draw d, Mesh m, Vec3 c, Vec3 forward, float halfLen, float halfH, int argb) {
        // A near-zero forward cannot be normalized, so +X is used as a fallback axis.
        Vec3 f = forward.lengthSqr() < 1e-8 ? new Vec3(1, 0, 0) : forward.normalize();
        // Crossing the centre-to-camera vector with the long axis gives a width axis perpendicular
        // to both, so the sheet's face points at the viewer.
        Vec3 up = new Vec3(d.camX - c.x, d.camY - c.y, d.camZ - c.z).cross(f);
        // When the camera sits on the forward line the cross product vanishes and there is no
        // usable face direction, so nothing is drawn.
        if (up.lengthSqr() < 1e-8) return;
        up = up.normalize();
        // Flipping to a non-negative y keeps the texture's top side upward from either side of the
        // sheet.
        if (up.y < 0) up = up.scale(-1);
        m.panel(c.x, c.y, c.z,
                (float) (f.x * halfLen), (float) (f.y * halfLen), (float) (f.z * halfLen),
                (float) (up.x * halfH), (float) (up.y * halfH), (float) (up.z * halfH),
                Tex.FULL, argb);
    }

    // ---------------- colours ----------------

    static final int HOLY = 0xFFE7A8;
    /**
     * Colours are 24-bit RGB values with no alpha byte.
     */
    static final int HOLY_WHITE = 0xFFFAEC;
    static final int BARRIER = 0x8FE0FF;
    static final int BARRIER_GOLD = 0xFFE39A;
    static final int STORM = 0x7A5AF0;
    static final int STORM_BLUE = 0x5A8AFF;
    static final int STORM_DARK = 0x0E0C1A;
    static final int CRUSH = 0xFF7A4A;
    static final int DUST = 0x5A4636;
    static final int DRAGON_WATER = 0x5AC8FF;
    static final int DRAGON_GOLD = 0xFFB43A;
    static final int SHADOW = 0x1A1230;
    static final int SHADOW_RIM = 0x7A5AC8;
    static final int THUNDER = 0xFFE870;
    static final int THUNDER_WHITE = 0xFFFBE0;
    static final int CHAKRAM = 0xC8F5DC;
    static final int LION = 0xFFC040;
    static final int LION_HOT = 0xFFF0B0;
    static final int GARUDA = 0xD0B8FF;
    static final int BLOOD = 0xE01A3A;
    static final int BLOOD_DARK = 0x5A0010;
    static final int ROSE = 0xFF3A5A;
    static final int CURSE = 0x8AA8C8;
    static final int CURSE_GLOW = 0x7FE6FF;
    static final int MAZE = 0xFF9AE0;
    static final int MIND = 0xB05AE0;
    static final int DEATH = 0xE8E0FF;
    static final int DEATH_VIOLET = 0x9A7AE0;
    static final int MAELSTROM = 0x4A9AE0;
    static final int FOAM = 0xE8F8FF;
    static final int TAILS = 0xFFA040;
    static final int TAILS_HOT = 0xFFE8B0;
    static final int VOID = 0x5A2A8A;
    static final int VOID_HOT = 0xC08AFF;
}
