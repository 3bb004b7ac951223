/*
 * Drives dialogue end to end. A talk is opened on the server by a click on the elder, by /story
 * open or by Dialogue.open. Simulated keys and clicks then act on the client's DialogueScreen, and
 * the results are checked on the server through StoryState flags and Dialogue.isTalking. Each test
 * starts with the four flags it reads cleared, and ends by closing any talk and ticking twice.
 * When a line is still typing out, the first key or click only reveals it, and the next one acts
 * on the choices.
 */
package com.pelvanor.tempest.story;

import static com.pelvanor.tempest.Hands.player;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.client.story.DialogueScreen;
import com.pelvanor.tempest.entity.beast.Bestiary;
import com.pelvanor.tempest.entity.beast.Cattledeer;
import com.pelvanor.tempest.entity.npc.GoblinElder;
import com.pelvanor.tempest.entity.npc.Npcs;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Talking to the elder, the dialogue screen's picks, re-tested and walked by the server, and the distance guard.
 * The elder's dialogue is the shipped one; the rules run on the test's own (src/test/resources/.../dialogue/test_choices.json).
 */
class DialogueTest {
    private static final String ENTER = "key 257";
    private static final String DIGIT_1 = "key 49";

    /**
     * Fails the test unless the client's current screen is a DialogueScreen, and returns it
     * already cast.
     */
    static DialogueScreen screen() {
        return assertInstanceOf(DialogueScreen.class, Game.get().client().gui.screen());
    }

    @BeforeEach
    void clearFlags() {
        // All four flags are set by dialogue picks, so clearing them keeps one test's picks from
        // leaking into another's checks.
        for (String flag : new String[] {"test_allowed", "test_secret", "test_said_yes", "greeted_goblin_elder"}) {
            StoryState.setFlag(player(), flag, false);
        }
    }

    @AfterEach
    void close() {
        Dialogue.close(player());
        Game.tick(2);
    }

    @Test
    void aBareHandedClickOnTheElderOpensItsDialogueAndItsChoiceSetsAFlag() {
        ServerPlayer p = player();
        GoblinElder elder = Npcs.GOBLIN_ELDER.spawn(p.level(), p.blockPosition().south(2), EntitySpawnReason.COMMAND);
        // An empty main hand makes the interaction a bare-handed click.
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        p.interactOn(elder, InteractionHand.MAIN_HAND);
        Game.tick(3);
        // Server and entity must agree: the player is talking, and the elder knows it is being
        // talked to.
        assertTrue(Dialogue.isTalking(p));
        assertTrue(elder.talking());
        Game.type(ENTER, 0); // show the whole line
        Game.type(DIGIT_1, 0); // "Thank you."
        Game.tick(3);
        assertTrue(StoryState.hasFlag(p, "greeted_goblin_elder"));
        elder.discard();
    }

    @Test
    void aPickRunsItsEffectsAndTheLastLineCloses() {
        Game.type("/story open pelvanor_tempest:test_choices", 3);
        Game.type(ENTER, 0); // show the whole line
        Game.type(DIGIT_1, 0); // "Yes": the hidden "secret" choice takes no number
        Game.tick(3);
        ServerPlayer p = player();
        assertTrue(StoryState.hasFlag(p, "test_said_yes"));
        assertTrue(Dialogue.isTalking(p));

        // This reveals the reply line first, so the next Enter continues past a fully shown line.
        Game.type(ENTER, 0);
        Game.type(ENTER, 0); // continue past "Thank you.", the last line
        Game.tick(3);
        assertFalse(Dialogue.isTalking(p));
    }

    @Test
    void downMovesTheSelectionThatEnterPicks() {
        Game.type("/story open pelvanor_tempest:test_choices", 3);
        Game.type("click 1 1", 0); // show the whole line; off the rows, a click picks nothing
        Game.type("key 264", 0); // down: from "Yes" to "No", which ends the talk
        Game.type(ENTER, 0);
        Game.tick(3);
        // Picking "No" must neither set the yes flag nor leave the talk open.
        assertFalse(StoryState.hasFlag(player(), "test_said_yes"));
        assertFalse(Dialogue.isTalking(player()));
    }

    @Test
    void aChoiceNoLongerAllowedOrAStaleSessionIsRefused() {
        ServerPlayer p = player();
        // test_allowed is true when the screen opens and is cleared before the pick is sent, so
        // choice 0 passes on the client but must fail the server's re-test.
        StoryState.setFlag(p, "test_allowed", true);
        Game.type("/story open pelvanor_tempest:test_choices", 3);
        int session = screen().session();
        StoryState.setFlag(p, "test_allowed", false);
        // The second packet asks to close under session + 1, a number that differs from the open
        // screen's session. It must be ignored, so the talk stays open.
        ClientPlayNetworking.send(new Dialogue.ChooseC2S(session, 0));
        ClientPlayNetworking.send(new Dialogue.ChooseC2S(session + 1, Dialogue.CLOSED));
        Game.tick(3);
        assertFalse(StoryState.hasFlag(p, "test_secret"));
        assertTrue(Dialogue.isTalking(p));
    }

    @Test
    void walkingAwayFromTheSpeakerEndsTheTalk() {
        ServerPlayer p = player();
        // The speaker stands two blocks south, at z 2. Twenty ticks show that a talk at that
        // distance is left alone.
        p.snapTo(0.5, 65, 0.5, 0f, 0f);
        Cattledeer speaker =
                Bestiary.CATTLEDEER.spawn(p.level(), p.blockPosition().south(2), EntitySpawnReason.COMMAND);
        Dialogue.open(p, "pelvanor_tempest:test_choices", speaker);
        Game.tick(20);
        assertTrue(Dialogue.isTalking(p));

        // At z 30.5 the player is about 28 blocks from the speaker, and within 12 ticks the talk
        // must end.
        p.snapTo(0.5, 65, 30.5, 0f, 0f);
        Game.tick(12);
        assertFalse(Dialogue.isTalking(p));
        speaker.discard();
    }
}
