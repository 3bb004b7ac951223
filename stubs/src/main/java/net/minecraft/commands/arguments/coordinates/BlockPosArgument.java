/** Stand-in for Minecraft's BlockPosArgument: only what this mod uses; not the real library. */
package net.minecraft.commands.arguments.coordinates;

public class BlockPosArgument {
}
