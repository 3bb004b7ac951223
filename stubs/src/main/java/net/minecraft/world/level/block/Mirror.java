/** Stand-in for Minecraft's Mirror: only what this mod uses; not the real library. */
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

/** A reflection across the X or Z axis. */
public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    /** The direction after this reflection: LEFT_RIGHT swaps north/south, FRONT_BACK east/west. */
    public Direction mirror(Direction direction) {
        return switch (this) {
            case LEFT_RIGHT -> direction.getAxis() == Direction.Axis.Z ? direction.getOpposite() : direction;
            case FRONT_BACK -> direction.getAxis() == Direction.Axis.X ? direction.getOpposite() : direction;
            case NONE -> direction;
        };
    }
}
