/*
 * Runs /cutscene through the shared player and its client. play starts a scene and holds the
 * player, stop ends it, forget clears the seen mark, and check validates a scene file. cleanUp
 * runs after each test and undoes all of this plus species and health, since every test uses the
 * same player. The hold test puts a horn rabbit targeting the player right beside them. While a
 * scene plays, the rabbit loses its target and damage goes neither way; both come back once the
 * scene ends.
 */
package com.pelvanor.tempest.cutscene;

import static com.pelvanor.tempest.Hands.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /cutscene play, stop, check and forget, and the hold while a scene plays. */
class CutsceneCommandTest {
    private static final Identifier ARRIVAL = Identifier.fromNamespaceAndPath("pelvanor_tempest", "goblin_village_arrival");

    @AfterEach
    void cleanUp() {
        Game.type("/cutscene stop", 1);
        Game.type("/cutscene forget Player", 1);
        Game.type("/species reset Player", 1);
        player().setHealth(player().getMaxHealth());
    }

    @Test
    void playHoldsThePlayerUntilTheSceneEnds() {
        // The horn rabbit type is looked up by id and cast to Mob so it can be given a target.
        Mob rabbit = (Mob) BuiltInRegistries.ENTITY_TYPE
                .getValue(Identifier.fromNamespaceAndPath("pelvanor_tempest", "horn_rabbit"))
                .create(player().level(), EntitySpawnReason.COMMAND);
        // One block east, so the player's attack can reach it.
        rabbit.snapTo(player().getX() + 1, player().getY(), player().getZ(), 0, 0);
        player().level().addFreshEntity(rabbit);
        rabbit.setTarget(player());
        try {
            List<String> sent = Game.type("/cutscene play goblin_village_arrival", 1);
            assertTrue(sent.contains("Playing pelvanor_tempest:goblin_village_arrival for 1 player(s)"), sent::toString);
            assertTrue(Cutscenes.isPlaying(player()));
            assertTrue(Cutscenes.seen(player(), ARRIVAL));
            // Starting the scene drops a mob's target on the held player.
            assertNull(rabbit.getTarget());

            float health = player().getHealth();
            player().hurtServer(player().level(), player().damageSources().generic(), 4);
            // Health is unchanged after a hit, and the rabbit's health is unchanged after the
            // player attacks.
            assertEquals(health, player().getHealth());
            float rabbitHealth = rabbit.getHealth();
            player().attack(rabbit);
            assertEquals(rabbitHealth, rabbit.getHealth());

            // The scene is 60 ticks; the server would only reclaim it 100 ticks later, so the release
            // comes from the client's end of scene.
            Game.tick(100);
            assertFalse(Cutscenes.isPlaying(player()));
            player().hurtServer(player().level(), player().damageSources().generic(), 4);
            // Once released, the same 4-point hit lands, and so does the player's attack.
            assertTrue(player().getHealth() < health);
            player().attack(rabbit);
            assertTrue(rabbit.getHealth() < rabbitHealth);
        } finally {
            // Discarded in finally so the rabbit does not outlive a failing test.
            rabbit.discard();
        }
    }

    @Test
    void holdingJumpSkipsTheSceneAndFreesThePlayerEarly() {
        // A player with a species and the picker closed: the jump key reaches the key mappings.
        Game.type("/species set Player goblin", 2);
        Game.get().client().setScreen(null);
        Game.type("/cutscene play t1_glade", 1);
        // Thirty-five one-tick jump key events in a row keep jump down long enough to skip the
        // scene.
        for (int i = 0; i < 35; i++) Game.type("key key.jump", 1);
        assertFalse(Cutscenes.isPlaying(player()));
    }

    @Test
    void stopReleasesAndForgetClearsWhatWasSeen() {
        Game.type("/cutscene play goblin_village_arrival", 1);
        Game.type("/cutscene stop", 1);
        assertFalse(Cutscenes.isPlaying(player()));
        // forget is a separate step because stop leaves the seen mark in place.
        Game.type("/cutscene forget Player", 1);
        assertFalse(Cutscenes.seen(player(), ARRIVAL));
    }

    @Test
    void checkSummarisesAGoodFileAndAMissingOneCannotPlay() {
        List<String> ok = Game.type("/cutscene check t1_glade", 1);
        // The check line reports t1_glade as 3.0 seconds long, with 0 camera keys and 2 events.
        assertTrue(ok.contains("pelvanor_tempest:t1_glade: ok, 3.0 s, 0 camera keys, 2 events"), ok::toString);

        List<String> missing = Game.type("/cutscene play t1_nowhere", 1);
        assertTrue(missing.contains("Cutscene pelvanor_tempest:t1_nowhere can't play:"), missing::toString);
        // The refusal names the file path that was looked for, and nothing starts playing.
        assertTrue(missing.contains("  no file data/pelvanor_tempest/cutscenes/t1_nowhere.json"), missing::toString);
        assertFalse(Cutscenes.isPlaying(player()));
    }
}
