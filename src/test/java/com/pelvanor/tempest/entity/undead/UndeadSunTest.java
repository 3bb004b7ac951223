/*
 * Checks two behaviours of the mod's undead in the overworld by typing commands and running ticks.
 * The first summons a zombie at a fixed spot, finds it in a box around that spot, and compares its
 * health after sixty ticks at midnight with its health after the time is set to noon. The second
 * spawns a zombie pair and then a skeleton pair near a direwolf with its AI off. It hurts one mob
 * of each pair with a blow from the wolf and expects the other to take the wolf as its target.
 * Spawned mobs are discarded in finally blocks so later tests start clear.
 */
package com.pelvanor.tempest.entity.undead;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.Hands;
import com.pelvanor.tempest.entity.beast.BeastsA;
import com.pelvanor.tempest.entity.beast.Direwolf;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** The undead burn under the open sky by day only: the sky darkens with the time of day. A hurt one rallies its kind. */
class UndeadSunTest {
    @Test
    void aZombieInTheOpenKeepsItsHealthAtNightAndLosesItByDay() {
        Game.type("/time set midnight", 1);
        Game.type("/summon pelvanor_tempest:zombie 40.5 65 40.5", 1);
        AABB around = new AABB(new BlockPos(40, 65, 40)).inflate(4);
        // The box reaches four blocks past the summon block, and getFirst throws on an empty list,
        // so a zombie that did not appear fails the test here.
        UndeadZombie zombie = Hands.level().getEntitiesOfClass(UndeadZombie.class, around, e -> true).getFirst();
        try {
            float health = zombie.getHealth();
            Game.tick(60);
            assertEquals(health, zombie.getHealth(), "at midnight");

            // The number after the command is the count of ticks run afterward, so the noon sun
            // gets sixty ticks to burn the zombie.
            Game.type("/time set noon", 60);
            assertTrue(zombie.getHealth() < health, "at noon");
        } finally {
            zombie.discard();
        }
    }

    @Test
    void aHurtZombieOrSkeletonRalliesItsKindNearbyOntoTheAttacker() {
        Game.type("/time set midnight", 1);
        ServerLevel level = Hands.level();
        Direwolf foe = BeastsA.DIREWOLF.spawn(level, new BlockPos(40, 65, 4008), EntitySpawnReason.COMMAND);
        // With its AI off, the wolf stays in place and never strikes, so the only blow is the one
        // the test deals in its name.
        foe.setNoAi(true);
        List<Entity> undead = new ArrayList<>();
        try {
            for (EntityType<? extends UndeadMob> kind : List.<EntityType<? extends UndeadMob>>of(Undead.ZOMBIE, Undead.SKELETON)) {
                UndeadMob hurt = kind.spawn(level, new BlockPos(40, 65, 4000), EntitySpawnReason.COMMAND);
                // This mob is four blocks along x from the hurt one and is never touched itself,
                // so any target it gets comes from the rally.
                UndeadMob near = kind.spawn(level, new BlockPos(44, 65, 4000), EntitySpawnReason.COMMAND);
                undead.add(hurt);
                undead.add(near);
                // One tick lets both spawns join the level before the hit, and two ticks after it
                // give the rally time to set targets.
                Game.tick(1);
                hurt.hurtServer(level, level.damageSources().mobAttack(foe), 1.0F);
                Game.tick(2);
                // The kind's short name labels a failure, so it shows whether the zombie or the
                // skeleton failed to rally.
                assertSame(foe, near.getTarget(), kind.toShortString());
            }
        } finally {
            undead.forEach(Entity::discard);
            foe.discard();
        }
    }
}
