package com.pelvanor.tempest.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.KatanaMove;
import com.pelvanor.tempest.KatanaPayloads;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.entity.beast.Bestiary;
import com.pelvanor.tempest.entity.beast.Cattledeer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** C9: the attack key with a katana in hand picks the technique, plays it at once and has the server cut with it. */
class ClientKatanaTest {
    private Cattledeer deer;

    @BeforeEach
    void katanaInHand() throws InterruptedException {
        Client.as("human");
        ServerPlayer p = Client.player();
        p.snapTo(0.5, 65, 0.5, 0f, 0f);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(PelvanorTempest.MOONLIGHT));
        Game.tick(12); // drawn, and past the server's gap between slashes
        Thread.sleep(1400); // past the client's gap and its longest combo window (1.3 s), whatever ran before
    }

    @AfterEach
    void cleanUp() {
        if (deer != null) deer.discard();
        Client.mc().options.keyShift.setDown(false);
        Client.player().setSprinting(false);
        Client.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        Game.tick(2);
    }

    private static long clickedAt, clickedBy;

    /** Presses the attack key for a tick; the server cuts on the next. */
    private static KatanaMove click() {
        clickedAt = System.nanoTime();
        ClientKatana.debugProgress = 0f; // the move stays on, however long a loaded machine takes to draw the frame
        Game.type("key key.attack", 1);
        clickedBy = System.nanoTime();
        KatanaMove move = ClientKatana.active(Client.local().getId()).move();
        ClientKatana.debugProgress = -1f;
        Game.tick(1);
        return move;
    }

    /**
     * Past the server's gap between slashes (ticks) and the client's 200 ms gap between clicks (its own clock), counting
     * the ticks' time toward the gap, so the next click still lands in the combo window on a slow machine.
     */
    private static void pastTheGaps() throws InterruptedException {
        Game.tick(6);
        long left = 250 - (System.nanoTime() - clickedAt) / 1_000_000;
        if (left > 0) Thread.sleep(left);
    }

    @Test
    void clicksCutTheComboAndTheServerStrikesWithIt() throws InterruptedException {
        ServerPlayer p = Client.player();
        deer = Bestiary.CATTLEDEER.spawn(p.level(), p.blockPosition().south(2), EntitySpawnReason.COMMAND);
        deer.setNoAi(true);
        Game.tick(2);
        float health = deer.getHealth();

        assertEquals(KatanaMove.KESA, click());
        assertTrue(deer.getHealth() < health, "struck: " + deer.getHealth());
        // The combo window is wall-clock time (KESA's 0.5 s and 0.6 s): a click a loaded machine made later starts the
        // combo afresh, as it should, so the test clicks again (a bounded number of times) until one lands in time.
        KatanaMove next;
        long from;
        int tries = 0;
        do {
            from = clickedAt;
            pastTheGaps();
            next = click();
        } while (next == KatanaMove.KESA && clickedBy - from >= 1_100_000_000L && ++tries < 20);
        assertEquals(KatanaMove.GYAKU, next);
    }

    @Test
    void aSheathedBladeDrawsWithIaiASprintDashesAndACrouchSpins() throws InterruptedException {
        ServerPlayer p = Client.player();
        ServerPlayNetworking.send(p, new KatanaPayloads.SheathS2C(p.getId(), (byte) 3));
        Game.tick(1);
        assertTrue(ClientKatana.sheathed(Client.local().getId()));
        assertEquals(KatanaMove.IAI, click());

        pastTheGaps();
        p.setSprinting(true);
        Game.tick(1);
        assertEquals(KatanaMove.DASH, click());
        assertTrue(p.getDeltaMovement().horizontalDistance() > 1.0, "the server dashed: " + p.getDeltaMovement());

        p.setSprinting(false);
        pastTheGaps();
        Client.mc().options.keyShift.setDown(true);
        Game.tick(2);
        assertEquals(KatanaMove.SPIN, click());
    }
}
