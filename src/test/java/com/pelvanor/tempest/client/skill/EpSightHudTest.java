/*
 * Spawns a motionless cattledeer near the player and reads back the text the creature HUD has
 * drawn. The first test presses the Creature Info key twice: the first press turns the sight off,
 * puts up a toast and writes false to the client config file, and the second turns it back on. The
 * second test shows that the range option alone decides whether a deer eight blocks away gets a
 * tag. The after-each hook puts the option back on and saves it, so later tests read a file with
 * the sight on.
 */
package com.pelvanor.tempest.client.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.client.Client;
import com.pelvanor.tempest.client.vfx.VfxOptions;
import com.pelvanor.tempest.entity.beast.Bestiary;
import com.pelvanor.tempest.entity.beast.Cattledeer;
import java.nio.file.Files;
import java.nio.file.Path;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** C4: the Creature Info key switches the sight off and on, saves it, and the tag follows. */
class EpSightHudTest {
    /**
     * Kept in a field so the after-each hook can remove the deer even when a test fails before it
     * would do so itself.
     */
    private Cattledeer deer;

    @AfterEach
    void cleanUp() {
        if (deer != null) deer.discard();
        VfxOptions.epSight = true;
        VfxOptions.save();
    }

    @Test
    void theKeySwitchesTheSightOffSavesItAndTheTagGoes() throws Exception {
        Client.as("human");
        ServerPlayer p = Client.player();
        // Puts the player at a fixed spot so the deer's distance depends only on the south offset.
        p.snapTo(0.5, 65, 0.5, 0f, 0f);
        deer = Bestiary.CATTLEDEER.spawn(p.level(), p.blockPosition().south(3), EntitySpawnReason.COMMAND);
        // Without AI the deer stays at its spawn distance while the test ticks.
        deer.setNoAi(true);
        Game.tick(10);
        assertTrue(EpSightHud.drawn().contains("name"), EpSightHud.drawn());

        Game.type("key key.pelvanor_tempest.creature_info", 1);
        assertFalse(VfxOptions.epSight);
        assertTrue(EpSightHud.toastUp());
        // The toggle is read back from the saved file itself, which shows that the key press wrote
        // the option to disk.
        Path file = FabricLoader.getInstance().getConfigDir().resolve("pelvanor_tempest-client.json");
        JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertFalse(saved.get("ep_sight").getAsBoolean());
        // The HUD is given two ticks to redraw before the test expects it to be empty.
        Game.tick(2);
        assertEquals("", EpSightHud.drawn());

        Game.type("key key.pelvanor_tempest.creature_info", 2);
        assertTrue(VfxOptions.epSight);
        assertTrue(EpSightHud.drawn().contains("name"), EpSightHud.drawn());
    }

    @Test
    void aCreatureBeyondTheChosenRangeGetsNoTag() {
        Client.as("human");
        ServerPlayer p = Client.player();
        p.snapTo(0.5, 65, 0.5, 0f, 0f);
        // At 8 blocks the deer is outside a range of 4 and inside a range of 16, so only the
        // second check finds a tag.
        deer = Bestiary.CATTLEDEER.spawn(p.level(), p.blockPosition().south(8), EntitySpawnReason.COMMAND);
        deer.setNoAi(true);
        try {
            VfxOptions.epRange = 4;
            Game.tick(10);
            assertEquals("", EpSightHud.drawn());
            VfxOptions.epRange = 16;
            Game.tick(1);
            assertTrue(EpSightHud.drawn().contains("name"), EpSightHud.drawn());
        } finally {
            // Restores 16 even on failure, because the option is static and shared with the other
            // tests.
            VfxOptions.epRange = 16;
        }
    }
}
