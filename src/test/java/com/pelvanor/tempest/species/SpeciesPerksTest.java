/*
 * Checks species perks on a running server. Each test adds a named player, readies it,
 * reincarnates it into one species and moves it to y 65 at its own x, ten blocks apart along z
 * 19000.5. The test then ticks the game and checks effects, food or health. Every test disconnects
 * its player in finally, and the sun test also puts back the day time it changed.
 */
package com.pelvanor.tempest.species;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.entity.beast.Bestiary;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A species' perks act as the player lives: the sun weakens a vampire, rage comes at low health, a demon's kill feeds it, an illusionist dodges. */
class SpeciesPerksTest {
    private static MinecraftServer server() {
        return Game.get().server();
    }

    /**
     * The steps run in this order: join, ready, reincarnate, then teleport. UUID.nameUUIDFromBytes
     * gives the same id for the same name on every run.
     */
    private static ServerPlayer player(String name, Species species, double x) {
        ServerPlayer p = server().addPlayer(new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        server().playerReady(p);
        Reincarnation.reincarnate(p, species);
        p.teleportTo(x, 65, 19000.5);
        return p;
    }

    @Test
    void theSunWeakensAVampireInTheOpenButNotUnderARoof() {
        ServerLevel level = server().overworld();
        // The old day time is kept here and restored in finally. 6000 puts the sun at its highest
        // for the check in the open.
        long time = level.getDayTime();
        level.setDayTime(6000);
        ServerPlayer p = player("Nosferatu", Species.VAMPIRE, 19000.5);
        try {
            Game.tick(10);
            assertTrue(p.hasEffect(MobEffects.WEAKNESS));
            assertTrue(p.hasEffect(MobEffects.SLOWNESS));

            // Stone at y 70 over block x 19000, z 19000 roofs the column the player stands in at
            // (19000.5, 65, 19000.5). Flag 3 notifies neighbours and sends the change to clients.
            level.setBlock(new BlockPos(19000, 70, 19000), Blocks.STONE.defaultBlockState(), 3);
            // Effects are cleared first, so the check after 20 ticks sees only what the perk
            // applies under the roof, not what is left over from the sunlit phase.
            p.removeAllEffects();
            Game.tick(20);
            assertFalse(p.hasEffect(MobEffects.WEAKNESS));
        } finally {
            level.setDayTime(time);
            server().disconnectPlayer(p);
        }
    }

    @Test
    void aBeastmanRagesAtLowHealth() {
        ServerPlayer p = player("Ragged", Species.BEASTMAN, 19010.5);
        try {
            Game.tick(10);
            // At full health rage must not be active yet, so the later Strength can come only from
            // the health drop.
            assertFalse(p.hasEffect(MobEffects.STRENGTH));
            // Sets health to 30% of the maximum; for example, 6 of 20.
            p.setHealth(p.getMaxHealth() * 0.3F);
            Game.tick(10);
            assertTrue(p.hasEffect(MobEffects.STRENGTH));
            assertTrue(p.hasEffect(MobEffects.SPEED));
        } finally {
            server().disconnectPlayer(p);
        }
    }

    @Test
    void aSoulEatersKillFeedsIt() {
        ServerPlayer p = player("Devourer", Species.DEMON, 19020.5);
        ServerLevel level = p.level();
        try {
            // Food starts at 10, so a gain stays below the cap of 20; the kill must raise it by
            // exactly 2.
            p.getFoodData().setFoodLevel(10);
            Mob deer = Bestiary.CATTLEDEER.create(level, EntitySpawnReason.NATURAL);
            deer.snapTo(19022.5, 65, 19000.5, 0, 0);
            level.addFreshEntity(deer);
            // The huge amount from a player-attack source credited to p kills the deer in one hit.
            // No tick runs before the check, so the feeding happens inside this hurt call.
            deer.hurtServer(level, level.damageSources().playerAttack(p), 1.0E6F);
            assertEquals(12, p.getFoodData().getFoodLevel());
        } finally {
            server().disconnectPlayer(p);
        }
    }

    @Test
    void lavaBurnsAGoblinButNotAFireImmuneDemon() {
        ServerPlayer goblin = player("Sooty", Species.GOBLIN, 19040.5);
        ServerPlayer demon = player("Ember", Species.DEMON, 19050.5);
        ServerLevel level = goblin.level();
        try {
            // Lava is placed in the very block each player occupies. After two ticks the goblin
            // must be hurt and burning, while the demon's health must still equal its maximum.
            level.setBlock(goblin.blockPosition(), Blocks.LAVA.defaultBlockState(), 3);
            level.setBlock(demon.blockPosition(), Blocks.LAVA.defaultBlockState(), 3);
            Game.tick(2);
            assertTrue(goblin.getHealth() < goblin.getMaxHealth());
            assertTrue(goblin.isOnFire());
            assertEquals(demon.getMaxHealth(), demon.getHealth());
        } finally {
            server().disconnectPlayer(goblin);
            server().disconnectPlayer(demon);
        }
    }

    @Test
    void anIllusionistDodgesSomeBlowsButNoSourcelessHarm() {
        ServerPlayer p = player("Trickster", Species.TAILED_BEAST, 19030.5);
        ServerLevel level = p.level();
        // The deer is never added to the level; it only serves as the attacker of the mob-attack
        // damage source.
        Mob deer = Bestiary.CATTLEDEER.create(level, EntitySpawnReason.NATURAL);
        try {
            int dodged = 0;
            // Each blow lands at full health, and a false return from hurtServer counts as a
            // dodge. The 11 ticks between blows let the hurt cooldown from the previous hit run
            // out, so no blow is refused for that reason.
            for (int i = 0; i < 60; i++) {
                p.setHealth(p.getMaxHealth());
                if (!p.hurtServer(level, level.damageSources().mobAttack(deer), 1)) dodged++;
                Game.tick(11);
            }
            // Both bounds matter: a dodge rate of none or all 60 fails the test.
            assertTrue(dodged > 0 && dodged < 60, dodged + " of 60 blows dodged");
            for (int i = 0; i < 10; i++) {
                p.setHealth(p.getMaxHealth());
                assertTrue(p.hurtServer(level, level.damageSources().generic(), 1));
                Game.tick(11);
            }
        } finally {
            server().disconnectPlayer(p);
        }
    }
}
