/** Stand-in for Minecraft's BlockStateParser: only what this mod uses; not the real library. */
package net.minecraft.commands.arguments.blocks;

public class BlockStateParser {
}
