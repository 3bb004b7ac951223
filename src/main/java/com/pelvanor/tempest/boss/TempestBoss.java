package com.pelvanor.tempest.boss;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * A boss built by this mod.
 */
public interface TempestBoss {
    Identifier bossId();

    /**
     * Whether this boss can devour the given player. None can by default.
     */
    default boolean devourableBy(ServerPlayer player) {
        // Returning false means no player can be devoured unless a boss overrides this.
        return false;
    }

    /**
     * How far this boss's body reaches; zero by default.
     */
    default double bodyReach() {
        return 0;
    }

    /**
     * Whether this creature is part of a boss fight: the boss itself or one of its adds.
     */
    static boolean partOfBossFight(LivingEntity e) {
        // Adds count too, so checks on the fight cover the whole group and not just the boss.
        return e instanceof TempestBoss || e instanceof BossAdd;
    }
}
