/*
 * Drives the client boss-bar HUD. Packets are sent from the server side, and the game is ticked
 * until the client's bar list has caught up. A real boss spawned by command checks that a bar
 * appears and goes stale. Hand-built packets with negative entity ids check the damage trail, a
 * heal and the entry card without any mob in the world. The bar is read straight from
 * BossBarHud.bars(), so each assertion sees the client's live state.
 */
package com.pelvanor.tempest.client.boss;

import static com.pelvanor.tempest.Hands.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.PelvanorTempest;
import java.util.List;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.resources.Identifier;
import com.pelvanor.tempest.boss.BossBars;
import com.pelvanor.tempest.boss.BossMob;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** C17: the boss bar the server sends is tracked on the client, animated, and dropped once it goes stale. */
class BossBarHudTest {

    /**
     * Finds the client's bar by entity id by scanning the current list, and returns null once that
     * bar has been dropped.
     */
    private static BossBarHud.Bar bar(int entity) {
        for (BossBarHud.Bar b : BossBarHud.bars()) if (b.data.entity() == entity) return b;
        return null;
    }

    /**
     * Builds a bar packet that varies only in entity id, health fraction and whether the entry
     * card is shown. Every other field is held fixed.
     */
    private static BossBars.BarS2C data(int entity, float health, boolean card) {
        return new BossBars.BarS2C(entity, "Test Boss", "", "S", "", "", health, 0, 2, "", -1f, (byte) 1, card);
    }

    @AfterEach
    void cleanUp() {
        // Removes every boss left in the level. The 40 ticks that follow let the bars they leave
        // behind go stale before the next test.
        for (Entity e : player().level().getAllEntities()) if (e instanceof BossMob) e.discard();
        Game.tick(40);
    }

    @Test
    void aFoughtBossShowsItsBarUntilItStopsBeingSent() {
        Game.type("/boss spawn ifrit", 1);
        BossMob ifrit = null;
        // The last live BossMob found is taken as the one just spawned. Removed mobs are skipped,
        // in case one from an earlier test has not yet been cleared.
        for (Entity e : player().level().getAllEntities()) if (e instanceof BossMob b && !b.isRemoved()) ifrit = b;
        assertNotNull(ifrit);
        // Six ticks give the server's packet time to reach the client before the lookup.
        Game.tick(6);
        BossBarHud.Bar bar = bar(ifrit.getId());
        assertNotNull(bar, BossBarHud.bars()::toString);
        assertEquals(ifrit.def().name(), bar.data.name());
        assertEquals(1f, bar.data.health(), 1e-4);
        List<Identifier> hud = HudElementRegistry.ids();
        // Order in the HUD registry is draw order, so a higher index paints later and sits on top
        // of the vanilla boss bars.
        assertTrue(hud.indexOf(PelvanorTempest.id("boss_bar")) > hud.indexOf(VanillaHudElements.BOSS_BAR), "drawn over the vanilla bars");

        ifrit.discard();
        // Once the mob is gone the server stops sending its bar. After 36 ticks the client must
        // have dropped it as stale.
        Game.tick(36);
        assertEquals(null, bar(ifrit.getId()));
    }

    @Test
    void aBlowLeavesATrailThatDrainsTowardHealthAndAHealLiftsItAtOnce() {
        // A negative id matches no real entity, so this bar lives only through the hand-sent
        // packets.
        int id = -7001;
        ServerPlayNetworking.send(player(), data(id, 1f, false));
        Game.tick(2);
        ServerPlayNetworking.send(player(), data(id, 0.4f, false));
        Game.tick(11);
        BossBarHud.Bar bar = bar(id);
        assertTrue(bar.shown < 0.45f, () -> "fill " + bar.shown);
        // The expected trail assumes a drain of 0.012 per tick over 10 of the 11 ticks: 1 − 0.12 =
        // 0.88. The tolerance allows for one tick of drift either way.
        assertEquals(1f - 0.012f * 10, bar.lost, 0.013f);

        ServerPlayNetworking.send(player(), data(id, 0.95f, false));
        Game.tick(2);
        // A heal to 0.95 lifts the trail at once, even though it had only drained to about 0.88.
        assertEquals(0.95f, bar.lost, 1e-4);
    }

    @Test
    void theEntryCardRunsItsTimeAndALaterPacketWithoutItDoesNotCutItShort() {
        int id = -7002;
        ServerPlayNetworking.send(player(), data(id, 1f, true));
        Game.tick(2);
        BossBarHud.Bar bar = bar(id);
        int left = bar.cardLeft;
        // Two ticks after a carded packet, the card's countdown is expected to sit between 80 and
        // 90.
        assertTrue(left > 80 && left < 90, () -> "card " + left);
        ServerPlayNetworking.send(player(), data(id, 0.9f, false));
        Game.tick(10);
        // The card-less packet updates health but leaves the countdown alone, so it simply falls
        // by one per tick over the 10 ticks.
        assertEquals(left - 10, bar.cardLeft);
        assertEquals(0.9f, bar.data.health());
    }
}
