/** Stand-in for Minecraft's AmphibiousPathNavigation: only what this mod uses; not the real library. */
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class AmphibiousPathNavigation extends PathNavigation {
    public AmphibiousPathNavigation(PathfinderMob mob, Level level) {
        super(mob, level);
    }

    @Override
    protected boolean canMoveVertically() {
        return mob.isInWater();
    }
}
