package com.pelvanor.tempest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

/** The start: the stand-in game boots with the mod through Main, and the player types a command. */
class StartTest {
    @Test
    void settingsListsEachRuleWithItsValue() {
        List<String> sent = Game.type("/tempest settings", 1);
        assertEquals("settings.pelvanor_tempest.list.title", sent.getFirst(), sent::toString);
        assertTrue(sent.contains("  difficulty: NORMAL"), sent::toString);
        assertTrue(sent.contains("  pvp_wars: true"), sent::toString);
        assertEquals("settings.pelvanor_tempest.list.hint", sent.getLast(), sent::toString);
    }
}
