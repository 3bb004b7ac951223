/** Stand-in for Minecraft's Dolphin: only what this mod uses; not the real library. */
package net.minecraft.world.entity.animal.dolphin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Dolphin extends PathfinderMob {
    public Dolphin(EntityType<? extends Dolphin> type, Level level) {
        super(type, level);
    }
}
