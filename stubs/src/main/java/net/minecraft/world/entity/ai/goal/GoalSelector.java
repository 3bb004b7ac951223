/** Stand-in for Minecraft's GoalSelector: only what this mod uses; not the real library. */
package net.minecraft.world.entity.ai.goal;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

/** Holds a mob's goals by priority; each tick stops goals that cannot continue and starts those that can, flag by flag. */
public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private final EnumSet<Goal.Flag> disabledFlags = EnumSet.noneOf(Goal.Flag.class);

    public GoalSelector() {
    }

    public void addGoal(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    public void removeAllGoals(Predicate<Goal> filter) {
        availableGoals.removeIf(g -> {
            if (filter.test(g.getGoal())) {
                g.stop();
                lockedFlags.values().remove(g);
                return true;
            }
            return false;
        });
    }

    public void removeGoal(Goal goal) {
        removeAllGoals(g -> g == goal);
    }

    private boolean goalContainsAnyFlags(WrappedGoal goal, EnumSet<Goal.Flag> flags) {
        for (Goal.Flag f : goal.getFlags()) if (flags.contains(f)) return true;
        return false;
    }

    private boolean goalCanBeReplacedForAllFlags(WrappedGoal goal) {
        for (Goal.Flag f : goal.getFlags()) {
            WrappedGoal holder = lockedFlags.get(f);
            if (holder != null && !holder.canBeReplacedBy(goal)) return false;
        }
        return true;
    }

    public void tick() {
        for (WrappedGoal g : availableGoals) {
            if (g.isRunning() && (goalContainsAnyFlags(g, disabledFlags) || !g.canContinueToUse())) g.stop();
        }
        lockedFlags.entrySet().removeIf(e -> !e.getValue().isRunning());
        // Goals are tried in ascending priority order here, while Minecraft tries them in the
        // order they were added. There, a lower-priority goal added first can start and then stop
        // in the same tick when a higher-priority goal takes its flag.
        for (WrappedGoal g : availableGoals.stream().sorted(java.util.Comparator.comparingInt(WrappedGoal::getPriority)).toList()) {
            if (!g.isRunning() && !goalContainsAnyFlags(g, disabledFlags) && goalCanBeReplacedForAllFlags(g) && g.canUse()) {
                for (Goal.Flag f : g.getFlags()) {
                    WrappedGoal old = lockedFlags.get(f);
                    if (old != null) old.stop();
                    lockedFlags.put(f, g);
                }
                g.start();
            }
        }
        tickRunningGoals(true);
    }

    public void tickRunningGoals(boolean tickAll) {
        for (WrappedGoal g : availableGoals) {
            if (g.isRunning() && (tickAll || g.requiresUpdateEveryTick())) g.tick();
        }
    }

    public Set<WrappedGoal> getAvailableGoals() {
        return availableGoals;
    }

    public Stream<WrappedGoal> getRunningGoals() {
        return availableGoals.stream().filter(WrappedGoal::isRunning);
    }

    public void disableControlFlag(Goal.Flag flag) {
        disabledFlags.add(flag);
    }

    public void enableControlFlag(Goal.Flag flag) {
        disabledFlags.remove(flag);
    }

    public void setControlFlag(Goal.Flag flag, boolean enabled) {
        if (enabled) enableControlFlag(flag); else disableControlFlag(flag);
    }
}
