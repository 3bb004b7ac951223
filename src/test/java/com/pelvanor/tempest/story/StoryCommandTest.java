/*
 * Types /story subcommands and checks two things: their effects on StoryState, Dialogue and
 * StoryData, and the translation keys or text they report. Game.type returns that output as a list
 * of strings. The player is addressed by the name Player, the same one Hands.player() returns.
 */
package com.pelvanor.tempest.story;

import static com.pelvanor.tempest.Hands.player;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.client.story.DialogueScreen;
import java.util.List;
import net.minecraft.server.permissions.PermissionSet;
import org.junit.jupiter.api.Test;

/** /story flag, reset, quests and check. */
class StoryCommandTest {

    @Test
    void flagsAreSetClearedAndReset() {
        // set and clear each touch one flag, and reset clears them all. This shows because
        // t1_saw_gate survives the clear of t1_met_elder but not the reset.
        Game.type("/story flag Player set t1_met_elder", 1);
        Game.type("/story flag Player set t1_saw_gate", 1);
        assertTrue(StoryState.hasFlag(player(), "t1_met_elder"));

        Game.type("/story flag Player clear t1_met_elder", 1);
        assertFalse(StoryState.hasFlag(player(), "t1_met_elder"));
        assertTrue(StoryState.hasFlag(player(), "t1_saw_gate"));

        Game.type("/story reset Player", 1);
        assertFalse(StoryState.hasFlag(player(), "t1_saw_gate"));
    }

    @Test
    void openStartsTheDialogueOnThePlayersScreen() {
        try {
            Game.type("/story open t1_hello", 3);
            assertTrue(Dialogue.isTalking(player()));
            assertTrue(Game.get().client().gui.screen() instanceof DialogueScreen, () -> String.valueOf(Game.get().client().gui.screen()));

            // The first talk is closed before the unknown id is tried, so the later isTalking
            // check shows that the missing dialogue opened nothing.
            Dialogue.close(player());
            List<String> sent = Game.type("/story open t1_nobody", 1);
            assertTrue(sent.contains("story.pelvanor_tempest.dialogue.missing"), sent::toString);
            assertFalse(Dialogue.isTalking(player()));
        } finally {
            Dialogue.close(player());
            Game.tick(2);
        }
    }

    @Test
    void anyoneReadsTheirQuestsButNamingAPlayerNeedsOp() {
        // Without permissions the player must still see their own quest log. Naming a player, even
        // themselves, must not show it. Full permissions are restored in finally for later tests.
        player().setPermissions(PermissionSet.NO_PERMISSIONS);
        try {
            List<String> own = Game.type("/story quests", 1);
            assertTrue(own.stream().anyMatch(s -> s.startsWith("story.pelvanor_tempest.quest.log")), own::toString);
            List<String> other = Game.type("/story quests Player", 1);
            assertFalse(other.stream().anyMatch(s -> s.startsWith("story.pelvanor_tempest.quest.log")), other::toString);
        } finally {
            player().setPermissions(PermissionSet.ALL_PERMISSIONS);
        }
    }

    @Test
    void aBrokenFileIsSkippedAndReported() {
        // The check must name t1_cut_short as invalid JSON, StoryData must hold no quest with that
        // path, and /reload must print a [Story] line that names it again.
        List<String> sent = Game.type("/story check", 1);
        String report = String.join("\n", sent);
        assertTrue(report.contains("t1_cut_short") && report.contains("not valid JSON"), report);
        assertFalse(StoryData.questIds().stream().anyMatch(id -> id.getPath().equals("t1_cut_short")));

        List<String> afterReload = Game.type("/reload", 1);
        assertTrue(afterReload.stream().anyMatch(s -> s.startsWith("[Story] ") && s.contains("t1_cut_short")),
                afterReload::toString);
    }
}
