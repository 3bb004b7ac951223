/** Stand-in for Minecraft's BlockPosArgument: only what this mod uses; not the real library. Parses a block position. */
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

public class BlockPosArgument implements ArgumentType<Coordinates> {
    public static BlockPosArgument blockPos() {
        return new BlockPosArgument();
    }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> ctx, String name) {
        return BlockPos.containing(ctx.getArgument(name, Coordinates.class).getPosition(ctx.getSource()));
    }

    /**
     * This checks nothing here; the game's version throws when the position is unloaded or outside
     * the world.
     */
    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return getBlockPos(ctx, name);
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        return Coordinates.parse(reader, true, false);
    }
}
