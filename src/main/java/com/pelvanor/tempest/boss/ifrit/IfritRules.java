package com.pelvanor.tempest.boss.ifrit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.world.entity.player.Player;

/**
 * Extension point for other mods to adjust Ifrit's rules.
 */
public final class IfritRules {

    /**
     * Iteration sees a snapshot, so predicates added while a check runs do not disturb it.
     * Duplicates are kept, and nothing is ever removed.
     */
    private static final List<Predicate<Player>> BREATHES = new CopyOnWriteArrayList<>();

    private IfritRules() {
    }

    /**
     * Register a predicate under which a player counts as able to breathe.
     * Players who can already breathe underwater need no predicate.
     */
    public static void breathesIf(Predicate<Player> test) {
        BREATHES.add(test);
    }

    /** True if the player can breathe underwater or any registered predicate matches. */
    static boolean breathes(Player p) {
        if (p.canBreatheUnderwater()) return true;
        // Stops at the first predicate that matches.
        for (Predicate<Player> t : BREATHES) if (t.test(p)) return true;
        return false;
    }
}
