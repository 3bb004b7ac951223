/** Stand-in for Minecraft's SavedData: only what this mod uses; not the real library. */
package net.minecraft.world.level.saveddata;

public class SavedData {
}
