/** Stand-in for Minecraft's DataFixTypes: only what this mod uses; not the real library. */
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL,
    PLAYER,
    SAVED_DATA_COMMAND_STORAGE
}
