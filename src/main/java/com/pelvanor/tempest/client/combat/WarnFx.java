/*
 * Builds a warning effect for an attacker about to strike. Construction passes the attacker's
 * position and id to the base effect, tints its body and plays a red vignette if the camera entity
 * is close. Each frame, render stacks flare sprites above the attacker toward the camera and draws
 * a ground ring that shrinks as life runs out, then fades both over the three tail ticks.
 */
package com.pelvanor.tempest.client.combat;

import com.pelvanor.tempest.client.species.BodyTints;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Pre-strike warning cue: a red flare over the attacker and a closing ring at its feet. */
final class WarnFx extends Effect {

    private static final int RED = 0xFF2A1E, DEEP = 0x8A0000, HOT = 0xFFD0C0, UNDER = 0x1A0000;

    WarnFx(Entity attacker, int ticks) {
        // The lifetime argument is at least 4, whatever ticks is passed.
        super(new Vfx.CueS2C(-1, attacker.getX(), attacker.getY(), attacker.getZ(),
                0, 0, 0, 1, 0, Math.max(4, ticks), 0, attacker.getId(), -1, 0,
                attacker.getId() * 31 + attacker.tickCount));
        // The tint outlasts the effect's life by two ticks.
        BodyTints.set(attacker.getId(), 0xFF8A80, life + 2);
        Entity cam = Minecraft.getInstance().getCameraEntity();
        // Example: for an attacker of width 1, the vignette plays only within 9 blocks.
        if (cam != null && cam.distanceTo(attacker) < 8f + attacker.getBbWidth()) {
            Screen.vignette(0xB00000).strength(0.30f).time(1, Math.max(1, life - 3), 4).play();
        }
    }

    @Override protected int tail() { return 3; }

    @Override protected void render(Draw d) {
        Entity e = entity();
        Vec3 p = feet(e, d, pos);
        float h = e == null ? 2f : e.getBbHeight();
        float w = e == null ? 1f : e.getBbWidth();
        float t = time(d), k = Draw.clamp01(t / life);
        // fade stays 1 until life, then falls to 0 over the three ticks that tail() adds.
        float fade = 1f - Draw.ramp(t, life, life + 3f);
        if (fade <= 0f) return;
        Vec3 toCam = new Vec3(d.cam.x - p.x, 0, d.cam.z - p.z);
        // The flare sits at 82% of body height, pushed toward the camera; a camera straight
        // overhead gives a zero vector, so nothing is normalized.
        Vec3 pivot = p.add(0, h * 0.82, 0).add(toCam.lengthSqr() < 1e-6 ? Vec3.ZERO : toCam.normalize().scale(w * 0.55));
        float pulse = 0.75f + 0.25f * (float) Math.cos(t * 1.6f);
        float core = (0.55f + 0.35f * w) * (1.2f - 0.25f * k);
        d.alpha(Tex.FLARE).sprite(pivot, core * 1.15f, 0.785f, Draw.argb(0.55f * fade, UNDER));
        d.add(Tex.FLARE).sprite(pivot, core, 0.785f, Draw.argb(fade * pulse, RED));
        d.add(Tex.GLOW).sprite(pivot, core * 1.6f, 0f, Draw.argb(0.45f * fade * pulse, DEEP));
        d.add(Tex.GLOW_CORE).sprite(pivot, core * 0.25f, 0f, Draw.argb(fade, HOT));
        // Example with w = 1: the ring radius shrinks from 3.4 at k = 0 to 0.6 at k = 1.
        float dang = w * 0.6f + 2.2f, wave = dang * (1f - Draw.easeIn(k)) + w * 0.6f;
        d.add(Tex.RING_SHARP).ground(p.add(0, 0.05, 0), wave, t * 0.08f, Draw.argb(0.8f * fade, RED));
        d.alpha(Tex.RING_SOFT).ground(p.add(0, 0.04, 0), wave * 1.05f, 0f, Draw.argb(0.35f * fade, UNDER));
    }
}
