/*
 * Checks that a player stripped of every permission gets only a refusal from each listed command.
 * The test takes the one player, removes all its permissions and types each command for one tick.
 * It then requires at least one reply, with every reply starting with "Unknown" or "Incorrect".
 * The finally block gives full permissions back, so later tests in the same booted game still run
 * as an operator.
 */
package com.pelvanor.tempest;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import org.junit.jupiter.api.Test;

/** Every operator command refuses a player who is not an operator. */
class AdminCommandsTest {
    private static final List<String> OPERATOR_ONLY = List.of(
            "/tempest settings reload",
            "/tempest carryover status",
            "/tempest startpoint goblin where",
            "/tempest magicules",
            "/worldscars status",
            "/tempestmusic play battle",
            "/story check",
            "/cutscene check goblin_village_arrival",
            "/boss check",
            "/species get",
            "/skill list");

    @Test
    void aPlayerWhoIsNotAnOperatorIsRefused() {
        ServerPlayer player = Game.get().server().getPlayerList().getPlayers().getFirst();
        player.setPermissions(PermissionSet.NO_PERMISSIONS);
        try {
            for (String line : OPERATOR_ONLY) {
                List<String> sent = Game.type(line, 1);
                // An empty reply would pass the allMatch below with nothing to check, so at least
                // one message is required first.
                assertFalse(sent.isEmpty(), line);
                assertTrue(sent.stream().allMatch(s -> s.startsWith("Unknown") || s.startsWith("Incorrect")),
                        () -> line + " -> " + sent);
            }
        } finally {
            player.setPermissions(PermissionSet.ALL_PERMISSIONS);
        }
    }
}
