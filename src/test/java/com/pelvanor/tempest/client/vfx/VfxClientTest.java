/*
 * Sends visual cues through the server-side Vfx builder and checks how the client handles them.
 * VfxClient.age reports a running visual's age in ticks, looked up by class name, or -1 once the
 * visual has gone. Each test sends a cue and ticks twice so the cue reaches the client. It then
 * watches ages, cast poses, hit stop, the screen burst or the renderer's post effects change over
 * later ticks.
 */
package com.pelvanor.tempest.client.vfx;

import static com.pelvanor.tempest.Hands.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.vfx.Vfx;
import java.util.List;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/**
 * C15: a cue the server sends starts its visual on the client, which ages and drops out on its own, draws after the
 * water and glass, and has the frame ask for the epic post effect while it sets a screen value.
 */
class VfxClientTest {

    @Test
    void aHealCueStartsItsVisualWhichAgesOutAfterItsLifeAndTail() {
        ServerPlayer p = player();
        Vfx.at(p.level(), Vfx.Kind.HEAL, p.position()).entity(p).life(10).send();
        Game.tick(2);
        SubmitNodeCollection frame = Game.get().client().extractLevel(0.5f);
        // extractLevel builds a frame at partial tick 0.5. The custom geometry list must hold no
        // submit of an after-terrain type, because those belong in the afterTerrain queue, which
        // must be empty again once drawn.
        assertTrue(frame.customGeometry.submits().stream().noneMatch(s -> VfxRender.afterTerrain(s.type())), "queued");
        assertTrue(frame.afterTerrain.submits().isEmpty(), "drawn after the terrain, and the queue emptied");
        int age = VfxClient.age("HumanFx$Heal");
        assertTrue(age >= 1, VfxClient.describe());
        Game.tick(10);
        // The age grows by exactly one per tick, so ten ticks add exactly 10.
        assertEquals(age + 10, VfxClient.age("HumanFx$Heal"), VfxClient.describe());
        Game.tick(30);
        // Forty ticks after the first check is past the 10-tick life plus its fade tail, so the
        // visual is gone.
        assertEquals(-1, VfxClient.age("HumanFx$Heal"), VfxClient.describe());
    }

    @Test
    void anOngoingCueEndsOnlyByItsOwnIdAndThenFadesOut() {
        ServerPlayer p = player();
        int id = Vfx.nextId();
        Vfx.at(p.level(), Vfx.Kind.BARRIER, p.position()).entity(p).life(1000).id(id).send();
        Game.tick(2);
        // Ending a different id (id + 1) must leave this visual alone, so 20 ticks later it is
        // still running and at least 20 ticks old.
        Vfx.end(p.level(), id + 1, p.position());
        Game.tick(20);
        assertTrue(VfxClient.age("EvolvedFxA$Barrier") >= 20, VfxClient::describe);

        Vfx.end(p.level(), id, p.position());
        Game.tick(4);
        // Four ticks after its own end the visual is still fading; six more remove it.
        assertTrue(VfxClient.age("EvolvedFxA$Barrier") >= 0, "still fading");
        Game.tick(6);
        assertEquals(-1, VfxClient.age("EvolvedFxA$Barrier"), VfxClient::describe);
    }

    @Test
    void aCastCueStartsTheCastersPoseForItsWindUp() {
        ServerPlayer p = player();
        Vfx.cast(p, com.pelvanor.tempest.skill.Skill.HEAL.ordinal(), 20);
        Game.tick(2);
        assertTrue(CastPoses.active(p.getId(), 0f) != null);
        Game.tick(22);
        assertEquals(null, CastPoses.active(p.getId(), 0f));
    }

    @Test
    void aHitStopOnTheBodyHoldsItsVisualForTheFreezeAtMostSixTicks() {
        ServerPlayer p = player();
        Vfx.at(p.level(), Vfx.Kind.HEAL, p.position()).entity(p).life(100).send();
        Game.tick(2);
        int age = VfxClient.age("HumanFx$Heal");
        HitStop.freeze(p.getId(), 20);
        Game.tick(10);
        // The freeze asks for 20 ticks but is capped at 6, so over 10 ticks the age grows only 10
        // - 6 = 4.
        assertEquals(age + 4, VfxClient.age("HumanFx$Heal"), VfxClient::describe);
    }

    @Test
    void aBurstHoldsNoLongerThanTheFlashCapEvenWhenKeptLonger() {
        Screen.burst(0xFFFFFF).play().keep(20);
        Game.tick(4);
        Screen.frame(0f);
        // keep(20) asks for more than the flash cap allows, so 4 ticks later the burst's alpha is
        // already 0.
        assertEquals(0f, Screen.burstA, "a kept burst would still blaze");
    }

    @Test
    void whileACueSetsAScreenValueTheFrameRequestsTheEpicPostEffect() {
        ServerPlayer p = player();
        GameRenderer frame = Game.get().client().gameRenderer;
        Vfx.at(p.level(), Vfx.Kind.P1B_RUSH, p.position()).entity(p).life(20).send();
        Game.tick(3);
        // While the rush cue lives it sets a screen value, and the renderer lists exactly
        // ScreenPost.EFFECT; 40 ticks later the cue has ended and the list is empty.
        assertEquals(List.of(ScreenPost.EFFECT), frame.postEffects());
        Game.tick(40);
        assertEquals(List.of(), frame.postEffects());
    }
}
