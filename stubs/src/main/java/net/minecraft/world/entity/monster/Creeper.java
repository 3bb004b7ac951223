/** Stand-in for Minecraft's Creeper: only what this mod uses; not the real library. */
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    private int swellDir = -1;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    public int getSwellDir() {
        return swellDir;
    }

    public void setSwellDir(int dir) {
        this.swellDir = dir;
    }
}
