/*
 * Drives the Moonlight katana through the client's attack key and slash packets, then checks what
 * the server did. It covers damage to a beast and to a boss in front, a dash refused within its
 * cooldown, and the sword sheathed by sprinting. Before each test the player stands at 0.5, 65,
 * 0.5 at yaw 0 with the sword and settles for 30 ticks. After each test the hand is emptied.
 */
package com.pelvanor.tempest;

import static com.pelvanor.tempest.Hands.player;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.boss.BossMob;
import com.pelvanor.tempest.client.ClientKatana;
import com.pelvanor.tempest.entity.beast.Bestiary;
import com.pelvanor.tempest.entity.beast.Cattledeer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The attack key with Moonlight in hand is a slash the server checks and lands; sprinting sheathes it. */
class KatanaCombatTest {

    @BeforeEach
    void moonlightInHand() throws InterruptedException {
        ServerPlayer p = player();
        p.snapTo(0.5, 65, 0.5, 0f, 0f);
        p.setDeltaMovement(Vec3.ZERO);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(PelvanorTempest.MOONLIGHT));
        Game.tick(30);
        Thread.sleep(250); // the client drops clicks closer than 200 ms of real time to the last one
    }

    @AfterEach
    void emptyHand() {
        player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        Game.tick(1);
    }

    @Test
    void anAttackClickSlashesTheBeastInFront() {
        ServerLevel level = player().level();
        Cattledeer deer = Bestiary.CATTLEDEER.create(level, EntitySpawnReason.COMMAND);
        // Yaw 0 faces +z, so the deer stands 1.5 blocks straight ahead, turned 180 degrees to face
        // the player.
        deer.snapTo(0.5, 65, 2.0, 180f, 0f);
        level.addFreshEntity(deer);
        float health = deer.getHealth();

        Game.type("key key.attack", 2);
        assertTrue(deer.getHealth() < health, "health " + deer.getHealth() + " of " + health);
        deer.discard();
    }

    @Test
    void aSlashOnABossDoesTheSwordsDamage() {
        // 90 ticks let the boss finish her intro before the slash.
        Game.type("/boss spawn ifrit 0.5 65 2", 90); // past her intro
        // The boss is the first BossMob found within 8 blocks of the player.
        BossMob ifrit = player().level().getEntitiesOfClass(BossMob.class, player().getBoundingBox().inflate(8), e -> true).getFirst();
        float health = ifrit.getHealth();

        Game.type("key key.attack", 2);
        ifrit.discard();
        // Bare-handed (attack damage 1) a slash takes her less than 1.
        assertTrue(health - ifrit.getHealth() > 1.0F, "lost " + (health - ifrit.getHealth()));
    }

    @Test
    void aSecondDashWithinItsCooldownIsOnlyASwing() {
        ServerPlayer p = player();
        ClientPlayNetworking.send(new KatanaPayloads.SlashC2S(KatanaMove.DASH.ordinal()));
        Game.tick(1);
        // A dash from yaw 0 pushes along +z, and more than 1.0 block per tick shows that it fired.
        assertTrue(p.getDeltaMovement().z > 1.0, "dashed: " + p.getDeltaMovement());

        Game.tick(6);
        // Velocity is zeroed so motion left over from the first dash cannot be read as a second
        // one.
        p.setDeltaMovement(Vec3.ZERO);
        ClientPlayNetworking.send(new KatanaPayloads.SlashC2S(KatanaMove.DASH.ordinal()));
        Game.tick(1);
        assertTrue(p.getDeltaMovement().z < 0.5, "no second dash: " + p.getDeltaMovement());
    }

    @Test
    void sprintingSheathesAndTheNextClickDraws() {
        ServerPlayer p = player();
        p.setSprinting(true);
        // 80 ticks of sprinting give the sheathing time to reach the client, where ClientKatana
        // tracks it by entity id.
        Game.tick(80);
        p.setSprinting(false);
        assertTrue(ClientKatana.sheathed(p.getId()), "sheathed on the client");

        // Three ticks carry the click to the server and the drawn state back to the client.
        Game.type("key key.attack", 3);
        assertFalse(ClientKatana.sheathed(p.getId()), "drawn again");
    }
}
