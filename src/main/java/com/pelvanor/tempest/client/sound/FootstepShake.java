package com.pelvanor.tempest.client.sound;

import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.sound.Footsteps;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Shakes the camera on footstep sounds of families that shake, weaker with distance from the camera. */
public final class FootstepShake implements ClientModInitializer {

    private static final int TICKS = 6;

    /** Distance falloff: full weight within REACH blocks, nothing beyond HORIZON. */
    private static final float REACH = 3F, HORIZON = 16F;

    @Override
    public void onInitializeClient() {
        // Registered once the client has started, so the sound manager exists. The listener sees
        // every played sound and filters by family.
        ClientLifecycleEvents.CLIENT_STARTED.register(mc -> mc.getSoundManager().addListener((sound, events, range) -> {
            Footsteps.Family family = Footsteps.familyOf(sound.getIdentifier());
            if (family == null || family.shake <= 0F) return;

            Vec3 at = new Vec3(sound.getX(), sound.getY(), sound.getZ());
            // The camera, not the player: the shake is felt where the eye is.
            Vec3 eye = Minecraft.getInstance().gameRenderer.mainCamera().position();
            // The falloff is linear. At 3 blocks or closer proximity is 1, at 9.5 it is 0.5, and
            // at 16 or more it is 0.
            float proximity = 1F - Mth.clamp(((float) eye.distanceTo(at) - REACH) / (HORIZON - REACH), 0F, 1F);
            // Written as a negated comparison so NaN is also rejected.
            if (!(proximity > 0F)) return;

            // Louder steps than the family's own volume shake more, up to twice as much.
            float weight = Math.min(2F, sound.getVolume() / family.volume);
            Shake.add(at, family.shake * weight * proximity, TICKS);
        }));
    }
}
