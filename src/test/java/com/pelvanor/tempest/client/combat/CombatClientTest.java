/*
 * Checks the client side of melee guarding and riposte. Each test starts as a human holding the
 * Moonlight and ends with the guard key released and the main hand emptied. A parry is simulated
 * by sending a Clash packet from the server. A swing is simulated by firing the combat library's
 * attack-start event directly. The riposte window is read through CombatClient.riposteFor(), and
 * guarding is checked both on the client (localGuard) and on the server (Guard.guarding).
 */
package com.pelvanor.tempest.client.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.client.Client;
import com.pelvanor.tempest.combat.CombatPayloads;
import com.pelvanor.tempest.combat.Guard;
import net.bettercombat.api.client.BetterCombatClientEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** C8: a guard eats attack clicks; a parry the server reports opens a riposte window that the next swing spends. */
class CombatClientTest {

    @BeforeEach
    void armedHuman() {
        Client.as("human");
        Client.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(PelvanorTempest.MOONLIGHT));
        Game.tick(40); // past any stagger or lockout an earlier test left
    }

    @AfterEach
    void letGo() {
        CombatClient.GUARD_KEY.setDown(false);
        Game.tick(2);
        // The main hand is emptied after the release tick, so the next test re-arms from a known
        // state.
        Client.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    /**
     * Sends a PARRY clash naming the given defender, placed one block above the player's feet,
     * then ticks once so the client can handle it.
     */
    private static void parried(int defender) {
        ServerPlayer p = Client.player();
        ServerPlayNetworking.send(p, new CombatPayloads.ClashS2C(CombatPayloads.Clash.PARRY.ordinal(), defender, -1,
                p.getX(), p.getY() + 1, p.getZ(), 0f, 0f, 1f));
        Game.tick(1);
    }

    /** The swing's start, as the combat library reports it when the player attacks. */
    private static void swing() {
        BetterCombatClientEvents.ATTACK_START.invoker().onPlayerAttackStart(Client.local(), null);
    }

    @Test
    void aGuardEatsClicksAndAParryLetsTheNextSwingRiposteDroppingTheGuard() {
        CombatClient.GUARD_KEY.setDown(true);
        Game.tick(3);
        // Guarding must show up on both sides: the local flag and the server's view of the same
        // player.
        assertTrue(CombatClient.localGuard());
        assertTrue(Guard.guarding(Client.player()));
        Game.type("key key.attack", 1);
        // Once the typed attack key press has been handled, no click is left to consume, which
        // means the guard swallowed it.
        assertFalse(Client.mc().options.keyAttack.consumeClick(), "the click was eaten");

        parried(Client.local().getId());
        // A parry where the local player defends opens a window longer than 25 ticks.
        assertTrue(CombatClient.riposteFor() > 25, "window: " + CombatClient.riposteFor());
        // The first swing in the window spends it and also drops the guard.
        swing();
        assertEquals(0, CombatClient.riposteFor());
        assertFalse(CombatClient.localGuard(), "the swing drops the guard");
    }

    @Test
    void anotherPlayersParryOpensNoWindowAndAWindowLapses() {
        // An id 1000 past the local player's names some other defender, so no window may open.
        parried(Client.local().getId() + 1000);
        assertEquals(0, CombatClient.riposteFor());

        parried(Client.local().getId());
        // Thirty idle ticks outlast the window this parry opens, so it closes with no swing.
        Game.tick(30);
        assertEquals(0, CombatClient.riposteFor());
    }

    @Test
    void useGuardsWithAFreeOffHandButNotWithABlockThere() {
        var use = Client.mc().options.keyUse;
        try {
            use.setDown(true);
            Game.tick(2);
            assertTrue(CombatClient.localGuard());

            // Any block item will do; the first one the registry yields is used.
            Item block = BuiltInRegistries.ITEM.stream().filter(i -> i instanceof BlockItem).findFirst().orElseThrow();
            Client.player().setItemInHand(InteractionHand.OFF_HAND, new ItemStack(block));
            Game.tick(3);
            // With a block in the off hand, use goes to placing it instead of guarding.
            assertFalse(CombatClient.localGuard(), "use places the block instead");
        } finally {
            // Releases the key and empties the off hand even when an assertion fails, so the next
            // test starts clean.
            use.setDown(false);
            Client.player().setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        }
    }
}
