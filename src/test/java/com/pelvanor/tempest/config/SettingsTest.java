/*
 * Runs the settings commands end to end as typed commands. Results are read back through Settings
 * and ServerSettings, and file settings are also checked in the JSON file on disk. Every test
 * shares the server's difficulty, game rules and settings file, so each restores them in finally:
 * difficulty back to normal, or the file deleted and reloaded. The defaults the asserts expect
 * come from that restored state: ep_loss_percent 10, a heal delay of 5, and a death penalty that
 * resolves to EP_LOSS under normal.
 */
package com.pelvanor.tempest.config;

import static com.pelvanor.tempest.Hands.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.world.WorldScars;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import org.junit.jupiter.api.Test;

/** /tempest settings and /tempest difficulty, and the settings file behind them. */
class SettingsTest {
    private static MinecraftServer server() {
        return Game.get().server();
    }

    @Test
    void opSetsDifficultyAndEveryoneIsTold() {
        try {
            List<String> sent = Game.type("/tempest difficulty hardcore", 1);
            assertEquals(TempestDifficulty.HARDCORE, Settings.difficulty(server()));
            assertTrue(sent.contains("settings.pelvanor_tempest.difficulty.changed"), sent::toString);
        } finally {
            Game.type("/tempest difficulty normal", 1);
        }
    }

    @Test
    void theDifficultyScalesTheDamageThePlayerTakes() {
        try {
            // A 4-point hit costs 5 health on hardcore and 3 on cozy, factors of 1.25 and 0.75
            // under the default scale table.
            assertEquals(5.0F, damageTaken("hardcore", 4.0F), 1.0E-4F);
            assertEquals(3.0F, damageTaken("cozy", 4.0F), 1.0E-4F);
        } finally {
            Game.type("/tempest difficulty normal", 1);
        }
    }

    /** Sets the difficulty, waits out the last hurt's cooldown, and returns the health a hurt of that amount takes. */
    private static float damageTaken(String difficulty, float amount) {
        // The wait matters because a second hurt landing inside the first one's cooldown would
        // take no health, making the second measurement wrong.
        Game.type("/tempest difficulty " + difficulty, 11);
        ServerPlayer p = player();
        // Starting from full health means the difference measures this one hit alone.
        p.setHealth(p.getMaxHealth());
        p.hurtServer(p.level(), p.damageSources().generic(), amount);
        return p.getMaxHealth() - p.getHealth();
    }

    @Test
    void nonOpMayReadButNotChange() {
        // These values are captured before permissions drop, so the asserts after they return
        // prove the non-op's commands changed nothing.
        TempestDifficulty difficulty = Settings.difficulty(server());
        int epLoss = Settings.epLossPercent();
        player().setPermissions(PermissionSet.NO_PERMISSIONS);
        try {
            List<String> shown = Game.type("/tempest settings pvp_wars", 1);
            // Reading is open to a player with no permissions.
            assertTrue(shown.contains("  pvp_wars: true"), shown::toString);
            Game.type("/tempest difficulty cozy", 1);
            Game.type("/tempest settings ep_loss_percent 55", 1);
        } finally {
            // This is restored in finally so a failed assert cannot leave the shared player
            // without permissions for later tests.
            player().setPermissions(PermissionSet.ALL_PERMISSIONS);
        }
        assertEquals(difficulty, Settings.difficulty(server()));
        assertEquals(epLoss, Settings.epLossPercent());
    }

    @Test
    void fileSettingIsClampedAndSavedAndBadValueRefused() throws Exception {
        try {
            // A non-number is refused with bad_value, and the setting keeps its default of 10.
            List<String> bad = Game.type("/tempest settings ep_loss_percent lots", 1);
            assertTrue(bad.contains("settings.pelvanor_tempest.bad_value"), bad::toString);
            assertEquals(10, Settings.epLossPercent());

            // 150 is clamped to 100, and the clamped value is what gets written to the file.
            Game.type("/tempest settings ep_loss_percent 150", 1);
            assertEquals(100, Settings.epLossPercent());
            assertTrue(Files.readString(Settings.file()).contains("\"ep_loss_percent\": 100"));

            Game.type("/tempest settings hardcore.damage_taken 2.5", 1);
            // A dotted key addresses one difficulty's entry in the scale table.
            assertEquals(2.5, ServerSettings.current().scale(TempestDifficulty.HARDCORE, ServerSettings.Scale.DAMAGE_TAKEN));
        } finally {
            // Deleting the file and then reloading writes the defaults back, so later tests start
            // from them.
            Files.deleteIfExists(Settings.file());
            Game.type("/tempest settings reload", 1);
        }
    }

    @Test
    void ruleValuesAreReadByTheRuleAndOthersRefused() {
        try {
            // 2000 is outside what the rule accepts, so it is refused and the rule stays at 5.
            List<String> bad = Game.type("/tempest settings world_scars_heal_minutes 2000", 1);
            assertTrue(bad.contains("settings.pelvanor_tempest.bad_value"), bad::toString);
            assertEquals(5, server().getGameRules().get(WorldScars.HEAL_DELAY));
            bad = Game.type("/tempest settings difficulty extreme", 1);
            assertTrue(bad.contains("settings.pelvanor_tempest.bad_value"), bad::toString);

            // death_penalty is a game rule but is set through the same command; its value is read
            // by the rule.
            Game.type("/tempest settings death_penalty START_OVER", 1);
            assertEquals(DeathPenalty.START_OVER, Settings.deathPenalty(server()));
        } finally {
            Game.type("/tempest settings death_penalty difficulty", 1);
        }
        // Set back to difficulty, the rule resolves to EP_LOSS under normal.
        assertEquals(DeathPenalty.EP_LOSS, Settings.deathPenalty(server()));
    }

    @Test
    void absentFileGetsTheDefaultsWritten() throws Exception {
        Files.deleteIfExists(Settings.file());
        // Reloading with no file writes one holding the defaults.
        List<String> sent = Game.type("/tempest settings reload", 1);
        assertTrue(sent.contains("settings.pelvanor_tempest.reloaded"), sent::toString);
        assertTrue(Files.isRegularFile(Settings.file()));
        // The JSON loaded from the new file matches the JSON of a freshly built ServerSettings.
        assertEquals(ServerSettings.current().toJson().toString(),
                new ServerSettings().toJson().toString());
        assertTrue(Files.readString(Settings.file()).contains("\"carry_over\": 1"));
    }

    @Test
    void badFileGivesDefaultsAndIsLeftAsItIs() throws Exception {
        Path file = Settings.file();
        Game.type("/tempest settings ep_loss_percent 40", 1);
        try {
            // The JSON is cut off, so parsing fails.
            Files.writeString(file, "{ \"ep_loss_percent\": 30,");
            List<String> sent = Game.type("/tempest settings reload", 1);
            assertTrue(sent.contains("settings.pelvanor_tempest.reload_failed"), sent::toString);
            // After a failed reload the setting is the default 10, not the 40 set before nor the
            // 30 in the broken text; the file itself is not rewritten.
            assertEquals(10, Settings.epLossPercent());
            assertEquals("{ \"ep_loss_percent\": 30,", Files.readString(file));
        } finally {
            Files.deleteIfExists(file);
            Game.type("/tempest settings reload", 1);
        }
    }
}
