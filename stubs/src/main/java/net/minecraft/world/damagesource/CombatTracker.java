/** Stand-in for Minecraft's CombatTracker: only what this mod uses; not the real library. */
package net.minecraft.world.damagesource;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.LivingEntity;

/** The damage an entity took recently, in order. */
public class CombatTracker {
    public record Entry(DamageSource source, float damage) {
    }

    private final LivingEntity mob;
    private final List<Entry> entries = new ArrayList<>();

    public CombatTracker(LivingEntity mob) {
        this.mob = mob;
    }

    public void recordDamage(DamageSource source, float damage) {
        entries.add(new Entry(source, damage));
        if (entries.size() > 64) entries.remove(0);
    }

    public List<Entry> entries() {
        return entries;
    }

    public void recheckStatus() {
        if (!mob.isAlive()) entries.clear();
    }
}
