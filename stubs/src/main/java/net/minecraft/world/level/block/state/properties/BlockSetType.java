/** Stand-in for Minecraft's BlockSetType: only what this mod uses; not the real library. */
package net.minecraft.world.level.block.state.properties;

public class BlockSetType {
}
