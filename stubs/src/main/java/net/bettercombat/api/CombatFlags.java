/** Stand-in for Better Combat's CombatFlags: only what this mod uses; not the real library. */
package net.bettercombat.api;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.entity.player.Player;

/** Per-player combat flags; bit 2 disables attacks. */
public final class CombatFlags {
    private static final int ATTACKS_DISABLED = 2;
    private static final Map<Player, Integer> FLAGS = Collections.synchronizedMap(new WeakHashMap<>());

    private CombatFlags() {
    }

    public static int get(Player player) {
        return FLAGS.getOrDefault(player, 0);
    }

    public static void setAttacksDisabled(Player player, boolean disabled) {
        FLAGS.merge(player, disabled ? ATTACKS_DISABLED : 0, (old, x) -> disabled ? old | ATTACKS_DISABLED : old & ~ATTACKS_DISABLED);
    }
}
