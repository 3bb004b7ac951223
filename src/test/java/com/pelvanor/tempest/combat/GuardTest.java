package com.pelvanor.tempest.combat;

import static com.pelvanor.tempest.Hands.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.client.combat.CombatClient;
import com.pelvanor.tempest.species.Reincarnation;
import com.pelvanor.tempest.species.Species;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Holding the guard key with a weapon (the katana, in the shipped minecraft:swords tag) raises guard on the server, and only an armed, steady player may. */
class GuardTest {

    @BeforeEach
    void armedHuman() {
        ServerPlayer p = player();
        Reincarnation.reset(p);
        Reincarnation.reincarnate(p, Species.HUMAN);
        p.snapTo(0.5, 65, 0.5, 0f, 0f);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(PelvanorTempest.MOONLIGHT));
        Game.tick(Guard.STAGGER_PLAYER + 2); // past any spam lock or stagger an earlier test left
        // Keys are ignored under a screen: a picker left open is closed, as the player would.
        var screen = Game.get().client().gui.screen();
        if (screen != null) screen.onClose();
    }

    @AfterEach
    void letGo() {
        CombatClient.GUARD_KEY.setDown(false);
        Game.tick(2);
        player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void holdingTheGuardKeyWithTheKatanaGuardsAndSlowsUntilLetGo() {
        ServerPlayer p = player();
        double speed = p.getAttributeValue(Attributes.MOVEMENT_SPEED);
        KeyMapping guard = CombatClient.GUARD_KEY; // unbound by default: held as the control link holds it
        guard.setDown(true);
        Game.tick(3);
        assertTrue(CombatClient.localGuard()); // what the control link's state reports as guard
        assertTrue(Guard.guarding(p));
        assertEquals(speed * 0.65, p.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-6);

        guard.setDown(false);
        Game.tick(3);
        assertFalse(Guard.guarding(p));
        assertEquals(speed, p.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-6);
    }

    @Test
    void theRollKeyRollsTheWayTheKeysPointDroppingTheGuardWithIFrames() {
        ServerPlayer p = player();
        CombatClient.GUARD_KEY.setDown(true);
        Game.tick(3);
        assertTrue(Guard.guarding(p));

        var options = Game.get().client().options;
        options.keyDown.setDown(true);
        try {
            Game.type("key keybinds.combat_roll.roll", 2); // the client sends the roll; the server takes it a tick later
        } finally {
            options.keyDown.setDown(false);
        }
        assertFalse(Guard.guarding(p), "the roll drops the guard");
        assertTrue(p.getZ() < 0.0, "rolled back: " + p.getZ());
        assertFalse(p.hurtServer(p.level(), p.level().damageSources().generic(), 2f), "no damage mid-roll");
        Game.tick(Dodge.IFRAMES);
        assertTrue(p.hurtServer(p.level(), p.level().damageSources().generic(), 2f));
    }

    @Test
    void guardWithoutAWeaponOrWhileStaggeredIsRefused() {
        ServerPlayer p = player();
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        ClientPlayNetworking.send(new CombatPayloads.GuardC2S(true));
        Game.tick(2);
        assertFalse(Guard.guarding(p));

        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(PelvanorTempest.MOONLIGHT));
        Guard.stagger(p, Guard.STAGGER_PLAYER);
        ClientPlayNetworking.send(new CombatPayloads.GuardC2S(true));
        Game.tick(2);
        assertFalse(Guard.guarding(p));
    }
}
