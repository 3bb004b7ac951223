/*
 * Makes the player a goblin with a cattledeer six blocks east, grants one passive sense per test,
 * and reads the colour that sense outlines the deer with, where -1 means no outline. Malice
 * perception marks a deer that targets the player and lets the mark go after it stops. Ultra sense
 * outlines an invisible deer and fires a single sonar ping, and malice takes over from it. Heat
 * and smell need the sneak key held. The after-each hook releases sneak and resets the species, so
 * no key state or sense carries into the next test.
 */
package com.pelvanor.tempest.client.skill;

import static com.pelvanor.tempest.Hands.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.client.vfx.VfxClient;
import com.pelvanor.tempest.entity.beast.Bestiary;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** C16: the passive senses the player knows outline what they sense, and drop it when the sense lapses. */
class PassiveClientTest {
    /**
     * Outline colours that the tests expect from each sense, as 0xRRGGBB with no alpha byte.
     */
    private static final int MALICE = 0xFF3A3A;
    private static final int ULTRA = 0xBFE8FF;
    private static final int HEAT = 0xFF8A3A;

    private Mob mob;

    @BeforeEach
    void goblinWithABeastBeside() {
        Game.type("/species set Player goblin", 1);
        ServerLevel level = player().level();
        mob = Bestiary.CATTLEDEER.create(level, EntitySpawnReason.NATURAL);
        mob.setNoAi(true);
        // Six blocks along x at the player's height, which keeps it in range of the senses.
        mob.snapTo(player().getX() + 6, player().getY(), player().getZ(), 0, 0);
        level.addFreshEntity(mob);
    }

    @AfterEach
    void cleanUp() {
        mob.discard();
        Game.get().client().options.keyShift.setDown(false);
        // Twenty ticks let the reset reach the client before the next test sets the species again.
        Game.type("/species reset Player", 20);
    }

    @Test
    void aBeastThatTargetsAPlayerWithMalicePerceptionIsOutlinedUntilTheMarkLapses() {
        Game.type("/skill grant Player malice_perception", 1);
        mob.setTarget(player());
        Game.tick(25);
        assertEquals(MALICE, PassiveClient.outline(mob));

        mob.setTarget(null);
        // A longer wait than the 25 ticks the mark needed, so that the mark has time to lapse.
        Game.tick(35);
        assertEquals(-1, PassiveClient.outline(mob));
    }

    @Test
    void ultraSensePingsAHiddenBodyOnceAndMaliceOutranksIt() {
        Game.type("/skill grant Player ultra_sense", 1);
        mob.setInvisible(true);
        Game.tick(6);
        assertEquals(ULTRA, PassiveClient.outline(mob));
        assertTrue(VfxClient.ageFor("PassiveFx$Sonar", mob.getId()) >= 0, VfxClient::describe);
        Game.tick(10);
        // Splitting with limit -1 keeps trailing empty parts, so the number of parts minus one is
        // how many times "Sonar@" appears; "x Sonar@7 y" gives 2 parts, which is one ping, even
        // ten ticks later.
        assertEquals(1, VfxClient.describe().split("Sonar@", -1).length - 1, VfxClient::describe);

        // Both senses now see the deer; the outline must switch to the malice colour.
        Game.type("/skill grant Player malice_perception", 1);
        mob.setTarget(player());
        Game.tick(25);
        assertEquals(MALICE, PassiveClient.outline(mob));
    }

    @Test
    void heatSourcePerceptionOutlinesAWarmBodyOnlyWhileCrouching() {
        Game.type("/skill grant Player heat_source_perception", 1);
        Game.tick(2);
        // Before sneak is held, heat perception outlines nothing.
        assertEquals(-1, PassiveClient.outline(mob));
        // Holding the game's sneak key mapping stands for crouching.
        Game.get().client().options.keyShift.setDown(true);
        Game.tick(2);
        assertEquals(HEAT, PassiveClient.outline(mob));
    }

    @Test
    void ultraSmellShowsTheTrailsWhileCrouchingAndEndsThemOnRising() {
        Game.type("/skill grant Player ultra_smell", 1);
        Game.get().client().options.keyShift.setDown(true);
        Game.tick(12);
        assertTrue(VfxClient.age("PassiveFx$Trails") >= 0, VfxClient::describe);
        assertTrue(PassiveClient.trails().iterator().hasNext());

        Game.get().client().options.keyShift.setDown(false);
        Game.tick(12);
        // An age of -1 means the trails effect is no longer running.
        assertEquals(-1, VfxClient.age("PassiveFx$Trails"), VfxClient::describe);
    }
}
