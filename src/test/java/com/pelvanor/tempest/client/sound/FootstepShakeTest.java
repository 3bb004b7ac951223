package com.pelvanor.tempest.client.sound;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.client.vfx.Shake;
import org.junit.jupiter.api.Test;

/** C19: the steps of a heavy creature walking near the camera shake it. */
class FootstepShakeTest {
    @Test
    void aHeavyCreatureWalkingNearTheCameraShakesIt() throws InterruptedException {
        Game.tick(10);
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
