/** Stand-in for Minecraft's TargetingConditions: only what this mod uses; not the real library. */
package net.minecraft.world.entity.ai.targeting;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import org.jspecify.annotations.Nullable;

/** Whether a living entity may be targeted: alive, attackable, in range, seen (when asked) and passing the selector. */
public class TargetingConditions {
    private final boolean isCombat;
    private double range = -1.0;
    private boolean checkLineOfSight = true;
    private @Nullable Selector selector;

    private TargetingConditions(boolean isCombat) {
        this.isCombat = isCombat;
    }

    public static TargetingConditions forCombat() {
        return new TargetingConditions(true);
    }

    public static TargetingConditions forNonCombat() {
        return new TargetingConditions(false);
    }

    public TargetingConditions range(double range) {
        this.range = range;
        return this;
    }

    public TargetingConditions ignoreLineOfSight() {
        this.checkLineOfSight = false;
        return this;
    }

    public TargetingConditions selector(@Nullable Selector selector) {
        this.selector = selector;
        return this;
    }

    public boolean test(ServerLevel level, @Nullable LivingEntity source, LivingEntity target) {
        if (source == target || !target.canBeSeenByAnyone()) return false;
        if (selector != null && !selector.test(target, level)) return false;
        if (source != null) {
            if (isCombat && (!source.canAttack(target) || source.isAlliedTo(target))) return false;
            // A plain distance check; the real class scales the range by the target's visibility
            // and keeps at least two blocks.
            if (range > 0.0 && source.distanceToSqr(target) > range * range) return false;
            if (checkLineOfSight && !source.hasLineOfSight(target)) return false;
        }
        return true;
    }

    @FunctionalInterface
    public interface Selector {
        boolean test(LivingEntity target, ServerLevel level);
    }
}
