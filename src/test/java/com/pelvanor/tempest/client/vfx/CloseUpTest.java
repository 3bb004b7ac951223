/*
 * Checks that casting a big skill switches the camera to third person for CloseUp.LENGTH ticks and
 * then restores it. It also checks that the close-up option being off, a small skill, and the
 * cooldown after a shot each prevent the shot. Each test starts in first person after enough ticks
 * for any earlier shot and its gap to lapse. Afterwards the option is turned back on and skills
 * are refilled, so the next test can cast.
 */
package com.pelvanor.tempest.client.vfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.client.Client;
import net.minecraft.client.CameraType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** C14: casting a big skill frames it in a 28-tick third-person shot; the option and the gap between shots hold it back. */
class CloseUpTest {

    @BeforeEach
    void human() {
        Client.as("human");
        Client.mc().options.setCameraType(CameraType.FIRST_PERSON);
        Game.tick(CloseUp.LENGTH + 60); // past any shot and the gap after it
    }

    @AfterEach
    void cleanUp() {
        VfxOptions.closeUps = true;
        // Refilling keeps charges spent in one test from blocking casts in the next.
        Game.type("/skill refill", 1);
    }

    @Test
    void aBigSkillCastGetsAThirdPersonShotThatEnds() {
        Game.type("/skill use lion_roar", 2);
        assertTrue(CloseUp.active());
        assertEquals(CameraType.THIRD_PERSON_BACK, Client.mc().options.getCameraType());
        Game.tick(CloseUp.LENGTH);
        assertFalse(CloseUp.active());
        assertEquals(CameraType.FIRST_PERSON, Client.mc().options.getCameraType());
    }

    @Test
    void noShotWithTheOptionOffForASmallSkillOrTooSoonAfterTheLast() {
        VfxOptions.closeUps = false;
        Game.type("/skill use lion_roar", 2);
        assertFalse(CloseUp.active());
        VfxOptions.closeUps = true;

        Game.type("/skill use heal", 2);
        assertFalse(CloseUp.active());

        // Refilled so that this cast can be refused only by the option or the skill's size, not by
        // spent charges.
        Game.type("/skill refill", 1);
        Game.type("/skill use lion_roar", 2);
        assertTrue(CloseUp.active());
        Game.tick(CloseUp.LENGTH);
        // Waiting only CloseUp.LENGTH ticks leaves the gap after the shot unexpired, so the next
        // cast is turned down even though skills were refilled.
        Game.type("/skill refill", 1);
        Game.type("/skill use lion_roar", 2);
        assertFalse(CloseUp.active(), "within 60 ticks of the last shot");
    }
}
