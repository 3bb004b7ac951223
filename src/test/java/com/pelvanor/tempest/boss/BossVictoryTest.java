/*
 * Checks what happens when a boss dies. The first test adds a second player and summons Ifrit with
 * FlameCircleBlock.summon on a placed circle. It waits out her intro and kills her with one player
 * attack, then checks BossRecords lists her once for that player, even after a second recorded
 * win. The second test spawns Ifrit by command and kills her while the player stands six blocks
 * off. The player then stands on her ember core drop, which must go into their inventory. Each
 * test cleans up in a finally block.
 */
package com.pelvanor.tempest.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.Hands;
import com.pelvanor.tempest.art.MagicOre;
import com.pelvanor.tempest.boss.ifrit.FlameCircleBlock;
import com.pelvanor.tempest.boss.ifrit.Ifrit;
import com.pelvanor.tempest.boss.ifrit.IfritBoss;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** A boss called at its circle fights, and its death records the victory and leaves its spoil. */
class BossVictoryTest {
    @Test
    void aBeatenBossIsRecordedOnceForItsChallenger() {
        MinecraftServer server = Game.get().server();
        ServerLevel level = server.overworld();
        // The UUID comes from the name's bytes, so the champion has the same id on every run.
        ServerPlayer champion = server.addPlayer(new GameProfile(UUID.nameUUIDFromBytes("Champion".getBytes()), "Champion"));
        server.playerReady(champion);
        // The circle is six blocks along x from the block the champion is moved to.
        BlockPos circle = new BlockPos(15006, 65, 15000);
        champion.teleportTo(15000.5, 65, 15000.5);
        level.setBlock(circle, IfritBoss.SUMMONING_CIRCLE.defaultBlockState(), 3);
        try {
            assertTrue(FlameCircleBlock.summon(level, circle, 90));
            Ifrit ifrit = level.getEntitiesOfClass(Ifrit.class, new AABB(circle).inflate(8), e -> true).getFirst();
            // bosses/ifrit.json gives her an 88-tick intro; the fight follows it.
            assertEquals(BossMob.State.INTRO, ifrit.state());
            // Ninety ticks pass the 88-tick intro, so the state has moved on to FIGHT.
            Game.tick(90);
            assertEquals(BossMob.State.FIGHT, ifrit.state());
            champion.setHealth(champion.getMaxHealth());
            // Her definition has no stagger: a lethal blow ends the fight.
            ifrit.hurtServer(level, level.damageSources().playerAttack(champion), 1.0E7F);
            Game.tick(1);

            assertTrue(ifrit.isDeadOrDying());
            assertTrue(BossRecords.hasBeaten(champion, IfritBoss.ID));
            // The attachment holds the boss ids as strings, here exactly one.
            assertEquals(List.of(IfritBoss.ID.toString()), champion.getAttached(BossRecords.BEATEN));
            // Recording the same boss again for the same player must not add a second entry.
            BossRecords.beaten(champion, ifrit);
            assertEquals(1, champion.getAttached(BossRecords.BEATEN).size(), "only the first victory counts");
        } finally {
            server.disconnectPlayer(champion);
            // The 200-block sweep catches any Ifrit that moved away from the circle during the
            // fight.
            for (Ifrit i : level.getEntitiesOfClass(Ifrit.class, new AABB(circle).inflate(200), e -> true)) i.discard();
        }
    }

    @Test
    void aBossKilledByThePlayerHandsItsSpoilToThePlayer() {
        ServerLevel level = Hands.level();
        ServerPlayer player = Hands.player();
        Game.type("/boss spawn ifrit", 1);
        Game.type("/boss skipintro", 1);
        Ifrit ifrit = level.getEntitiesOfClass(Ifrit.class, player.getBoundingBox().inflate(8), e -> true).getFirst();
        // Taken before the kill, this box around her spot is used both to find the drop and to
        // sweep items afterwards.
        AABB around = ifrit.getBoundingBox().inflate(8);
        try {
            // The winner stands back, out of reach of where the spoil falls, until it looks for it.
            player.teleportTo(level, ifrit.getX() + 6, ifrit.getY(), ifrit.getZ(), Set.of(), 0, 0, true);
            ifrit.hurtServer(level, level.damageSources().playerAttack(player), 1.0E7F);
            // Twenty-one ticks pass before the drop is searched for.
            Game.tick(21);

            // loot_table/entities/ifrit.json: her ember core, dropped for the winner, who walks to it and picks it up.
            ItemEntity core = level.getEntitiesOfClass(ItemEntity.class, around, e -> e.getItem().is(IfritBoss.EMBER_CORE)).getFirst();
            player.teleportTo(level, core.getX(), core.getY(), core.getZ(), Set.of(), 0, 0, true);
            // One tick lets the player, now on the item, pick it up.
            Game.tick(1);
            assertTrue(player.getInventory().contains(stack -> stack.is(IfritBoss.EMBER_CORE)));
        } finally {
            ifrit.discard();
            // Every item in the box is discarded, not just the core, so no drop is left for later
            // tests.
            level.getEntitiesOfClass(ItemEntity.class, around, e -> true).forEach(ItemEntity::discard);
        }
    }
}
