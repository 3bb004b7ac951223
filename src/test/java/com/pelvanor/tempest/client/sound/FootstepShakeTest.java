package com.pelvanor.tempest.client.sound;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.sound.Footsteps;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** C19: the steps of a heavy creature walking near the camera shake it; a far heavy step or a light family does not. */
class FootstepShakeTest {
    private static void step(Footsteps.Family family, double away) {
        Minecraft mc = Game.get().client();
        Vec3 eye = mc.gameRenderer.mainCamera().position();
        SoundEvent take = family.takes()[0];
        mc.getSoundManager().play(new SimpleSoundInstance(take, SoundSource.HOSTILE, family.volume, 1f,
                eye.x + away, eye.y, eye.z, false));
    }

    @Test
    void aHeavyCreatureWalkingNearTheCameraShakesItAndAFarOrLightStepDoesNot() throws InterruptedException {
        Game.tick(10);
        step(Footsteps.Family.HEAVY, 20);
        step(Footsteps.Family.TALON, 1);
        assertNull(Shake.offset(0f));

        Game.type("/summon pelvanor_tempest:armorsaurus ~4 ~ ~", 1);
        // The creature comes for the player; each tick that its step lands, the shake is looked for again a moment
        // later, as its jitter follows the wall clock and at rare instants is too small to count.
        for (int t = 0; t < 200 && Shake.offset(0f) == null; t++) {
            Game.tick(1);
            for (int i = 0; i < 5 && Shake.offset(0f) == null; i++) Thread.sleep(40);
        }
        assertNotNull(Shake.offset(0f));
    }
}
