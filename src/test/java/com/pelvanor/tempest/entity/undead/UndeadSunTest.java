package com.pelvanor.tempest.entity.undead;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.Hands;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** The undead burn under the open sky by day only: the sky darkens with the time of day. */
class UndeadSunTest {
    @Test
    void aZombieInTheOpenKeepsItsHealthAtNightAndLosesItByDay() {
        Game.type("/time set midnight", 1);
        Game.type("/summon pelvanor_tempest:zombie 40.5 65 40.5", 1);
        AABB around = new AABB(new BlockPos(40, 65, 40)).inflate(4);
        UndeadZombie zombie = Hands.level().getEntitiesOfClass(UndeadZombie.class, around, e -> true).getFirst();
        try {
            float health = zombie.getHealth();
            Game.tick(60);
            assertEquals(health, zombie.getHealth(), "at midnight");

            Game.type("/time set noon", 60);
            assertTrue(zombie.getHealth() < health, "at noon");
        } finally {
            zombie.discard();
        }
    }
}
