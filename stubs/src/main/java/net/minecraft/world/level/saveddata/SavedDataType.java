/** Stand-in for Minecraft's SavedDataType: only what this mod uses; not the real library. */
package net.minecraft.world.level.saveddata;

public class SavedDataType<T> {
}
