/** Stand-in for Minecraft's RailShape: only what this mod uses; not the real library. */
package net.minecraft.world.level.block.state.properties;

public class RailShape {
}
