/** Stand-in for Fabric API's CommandRegistrationCallback: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/** Registers commands on the server's dispatcher; the host invokes it when the server builds its commands. */
@FunctionalInterface
public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = Event.create(CommandRegistrationCallback.class,
            ls -> (dispatcher, context, selection) -> {
                for (CommandRegistrationCallback l : ls) l.register(dispatcher, context, selection);
            });

    void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext registryAccess,
            Commands.CommandSelection environment);
}
