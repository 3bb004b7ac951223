/** Stand-in for Minecraft's AbstractSchoolingFish: only what this mod uses; not the real library. */
package net.minecraft.world.entity.animal.fish;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

/** A fish that swims in schools behind a leader. */
public abstract class AbstractSchoolingFish extends AbstractFish {
    private @Nullable AbstractSchoolingFish leader;
    private int schoolSize = 1;

    protected AbstractSchoolingFish(EntityType<? extends AbstractSchoolingFish> type, Level level) {
        super(type, level);
    }

    public int getMaxSchoolSize() {
        return 4;
    }

    public boolean isFollower() {
        return leader != null && leader.isAlive();
    }

    public @Nullable AbstractSchoolingFish getLeader() {
        return leader;
    }

    public void startFollowing(AbstractSchoolingFish leader) {
        this.leader = leader;
        leader.schoolSize++;
    }

    public void stopFollowing() {
        if (leader != null) leader.schoolSize--;
        leader = null;
    }

    public boolean canBeFollowed() {
        return schoolSize < getMaxSchoolSize();
    }
}
