/** Stand-in for Minecraft's StairsShape: only what this mod uses; not the real library. */
package net.minecraft.world.level.block.state.properties;

public class StairsShape {
}
