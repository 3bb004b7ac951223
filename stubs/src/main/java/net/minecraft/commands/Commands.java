/** Stand-in for Minecraft's Commands: only what this mod uses; not the real library. The server's command dispatcher. */
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionCheck;
import net.minecraft.server.permissions.PermissionProviderCheck;
import net.minecraft.server.permissions.PermissionSetSupplier;

public class Commands {
    public enum CommandSelection {
        ALL,
        DEDICATED,
        INTEGRATED
    }

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Builds the dispatcher: the commands registered through Fabric's command callback. */
    public Commands(CommandSelection selection, CommandBuildContext context) {
        // The game's own /reload: the server reloads its data packs.
        dispatcher.register(literal("reload").executes(c -> {
            c.getSource().sendSuccess(() -> Component.literal("Reloading!"), true);
            c.getSource().getServer().reloadResources();
            return 0;
        }));
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, context, selection);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static <T extends PermissionSetSupplier> PermissionProviderCheck<T> hasPermission(PermissionCheck check) {
        return new PermissionProviderCheck<>(check);
    }

    /** Runs a command line (with or without its leading slash); a failure is told to the source. Returns the command's result. */
    public int performPrefixedCommand(CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
            return 0;
        } catch (RuntimeException e) {
            source.sendFailure(Component.translatable("command.failed"));
            org.slf4j.LoggerFactory.getLogger(Commands.class).error("Command failed: {}", command, e);
            return 0;
        }
    }
}
