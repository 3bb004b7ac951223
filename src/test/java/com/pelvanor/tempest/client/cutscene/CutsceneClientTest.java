/*
 * Checks the client's cutscene player. Each test starts as a human and ends by releasing Jump,
 * stopping any scene, running the forget command for the player named Player, and closing any
 * screen. One scene is started by server command; the others are played on the client alone with
 * playLocal and an inline JSON script. The tests cover the hold-to-skip delay, input locking,
 * unskippable scenes, and a camera path that switches to third person and then restores the view.
 */
package com.pelvanor.tempest.client.cutscene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.client.Client;
import com.pelvanor.tempest.cutscene.Cutscenes;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** C13: a scene the server plays runs on the client with the input locked; holding Jump skips it, and the server hears. */
class CutsceneClientTest {

    @BeforeEach
    void human() {
        Client.as("human");
    }

    @AfterEach
    void cleanUp() {
        Client.mc().options.keyJump.setDown(false);
        // The stop and forget commands each get their own ticks, so the server has handled them
        // before the screen is closed.
        Game.type("/cutscene stop", 2);
        Game.type("/cutscene forget Player", 1);
        Client.closeScreen();
    }

    @Test
    void holdingJumpSkipsTheSceneAndReleasesThePlayerOnTheServer() {
        Game.type("/cutscene play t1_glade", 2);
        assertTrue(CutsceneClient.active());
        Client.mc().options.keyJump.setDown(true);
        Game.tick(20);
        // After 20 ticks of holding Jump the scene must still be running, so a skip cannot trigger
        // that early.
        assertTrue(CutsceneClient.active(), "a held Jump cannot skip the first half second");
        Game.tick(15);
        // By 35 ticks held, the skip has taken effect on the client.
        assertFalse(CutsceneClient.active());
        Game.tick(2);
        // Two more ticks let the server hear of the skip. By then it no longer counts the scene as
        // playing, well before its 60-tick length.
        assertFalse(Cutscenes.isPlaying(Client.player()), "ended well before its 60 ticks");
    }

    @Test
    void keysPressedDuringTheSceneDoNothingAndAnUnskippableSceneIsNotSkipped() {
        CutsceneClient.playLocal(PelvanorTempest.id("held"), "{\"length\": 80, \"skippable\": false}",
                Client.local().position(), 0f);
        Game.type("key key.pelvanor_tempest.world_map", 2);
        // With input locked during the scene, the map key opens no screen.
        assertNull(Client.mc().gui.screen(), "the map key was eaten");

        Client.mc().options.keyJump.setDown(true);
        Game.tick(50);
        assertTrue(CutsceneClient.active());
        Game.tick(30);
        // Jump has been held all 80 ticks, yet the unskippable scene runs to its length and only
        // then stops.
        assertFalse(CutsceneClient.active(), "it ends at its length");
    }

    @Test
    void aSceneWithACameraPathTakesTheViewToThirdPersonAndGivesItBack() {
        Client.mc().options.setCameraType(CameraType.FIRST_PERSON);
        Vec3 anchor = Client.local().position();
        // Both keyframes put the camera 5 up and 5 back from the anchor, looking at it. So at any
        // tick the camera's Y is the anchor's Y + 5.
        CutsceneClient.playLocal(PelvanorTempest.id("shot"), "{\"length\": 40, \"timeline\": ["
                + "{\"at\": 0, \"type\": \"camera\", \"pos\": [0, 5, -5], \"look\": [0, 0, 0]},"
                + "{\"at\": 40, \"type\": \"camera\", \"pos\": [0, 5, -5], \"look\": [0, 0, 0]}]}", anchor, 0f);
        assertEquals(CameraType.THIRD_PERSON_BACK, Client.mc().options.getCameraType());
        Game.tick(10);
        Camera camera = Client.mc().gameRenderer.mainCamera();
        assertEquals(anchor.y + 5, camera.position().y, 1e-6, "on the scene's path");

        // 45 ticks pass the 40-tick length. The camera must return to the player's eye height, and
        // first person must be restored.
        Game.tick(35);
        assertFalse(CutsceneClient.active());
        assertEquals(Client.local().getEyeY(), camera.position().y, 1e-6, "back at the player's eyes");
        assertEquals(CameraType.FIRST_PERSON, Client.mc().options.getCameraType());
    }
}
