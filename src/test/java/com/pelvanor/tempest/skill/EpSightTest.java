/*
 * Tests the client side of the EP sight against the server in one running game. One test flips the
 * hold-aura option, sends it with the HUD's sender, and reads the player's concealment level on
 * the server. The other test places a deer with no AI three blocks south of the player and reads
 * the text the HUD drew.
 */
package com.pelvanor.tempest.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.client.skill.EpSightHud;
import com.pelvanor.tempest.client.vfx.VfxOptions;
import com.pelvanor.tempest.entity.beast.Bestiary;
import com.pelvanor.tempest.entity.beast.Cattledeer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The hold-aura option reaches the server and conceals the player; the beast looked at is read. */
class EpSightTest {

    @Test
    void holdingBackTheAuraConcealsUntilLetGo() {
        ServerPlayer p = Game.get().server().getPlayerList().getPlayers().getFirst();
        // The option is a shared static field, so its old value is put back in the finally block.
        boolean was = VfxOptions.holdAura;
        try {
            VfxOptions.holdAura = true;
            EpSightHud.sendAura();
            Game.tick(2);
            // Two ticks after sending, the server must report concealment 1, and after the option
            // is let go it must report 0.
            assertEquals(1, EpSight.concealment(p));

            VfxOptions.holdAura = false;
            EpSightHud.sendAura();
            Game.tick(2);
            assertEquals(0, EpSight.concealment(p));
        } finally {
            VfxOptions.holdAura = was;
        }
    }

    @Test
    void theBeastLookedAtGetsATag() {
        ServerPlayer p = Game.get().server().getPlayerList().getPlayers().getFirst();
        // A yaw of zero faces south and a pitch of zero is level, so the player looks straight at
        // the deer placed to the south.
        p.snapTo(0.5, 65, 0.5, 0f, 0f);
        Cattledeer deer = Bestiary.CATTLEDEER.spawn(p.level(), p.blockPosition().south(3), EntitySpawnReason.COMMAND);
        deer.setNoAi(true);
        Game.tick(10);
        // The drawn text is taken before the deer is discarded, and the assertion prints it whole
        // if either word is missing.
        String drawn = EpSightHud.drawn();
        deer.discard();
        assertTrue(drawn.contains("name") && drawn.contains("threat"), drawn);
    }
}
