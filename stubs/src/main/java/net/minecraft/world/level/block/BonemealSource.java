/** Stand-in for Minecraft's BonemealSource: only what this mod uses; not the real library. */
package net.minecraft.world.level.block;

/** What applied bone meal to a block. */
public enum BonemealSource {
    BONE_MEAL
}
