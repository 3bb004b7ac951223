/** Stand-in for Minecraft's TemptGoal: only what this mod uses; not the real library. */
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import java.util.function.Predicate;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import org.jspecify.annotations.Nullable;

/** Follows a near player holding a tempting item. */
public class TemptGoal extends Goal {
    protected final PathfinderMob mob;
    private final double speedModifier;
    private final Predicate<ItemStack> items;
    private final boolean canScare;
    protected @Nullable Player player;
    private int calmDown;

    public TemptGoal(PathfinderMob mob, double speed, Predicate<ItemStack> items, boolean canScare) {
        this.mob = mob;
        this.speedModifier = speed;
        this.items = items;
        this.canScare = canScare;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (calmDown > 0) {
            calmDown--;
            return false;
        }
        player = null;
        double best = 100.0;
        for (Player p : mob.level().getEntitiesOfClass(Player.class, mob.getBoundingBox().inflate(10.0), p -> !p.isSpectator())) {
            if (!items.test(p.getMainHandItem()) && !items.test(p.getOffhandItem())) continue;
            double d = mob.distanceToSqr(p);
            if (d < best) {
                best = d;
                player = p;
            }
        }
        return player != null;
    }

    @Override
    public boolean canContinueToUse() {
        // canScare is never read in this stub. Minecraft's class, when it is set, ends the goal if
        // the near tempting player moves or turns quickly.
        return canUse();
    }

    @Override
    public void stop() {
        player = null;
        mob.getNavigation().stop();
        calmDown = reducedTickDelay(100);
    }

    @Override
    public void tick() {
        if (player == null) return;
        mob.getLookControl().setLookAt(player, mob.getMaxHeadYRot() + 20, mob.getMaxHeadXRot());
        if (mob.distanceToSqr(player) < 6.25) mob.getNavigation().stop();
        else mob.getNavigation().moveTo(player, speedModifier);
    }
}
