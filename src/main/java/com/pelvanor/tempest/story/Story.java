/*
 * Hooks the story module into the server: register sets up story state, data loading and dialogue
 * handling, then adds a callback that builds the /story command tree. Each command leaf calls one
 * private handler here, which either reads the current StoryData snapshot or acts on StoryState or
 * Dialogue for each target player. Each handler returns a count that Brigadier reports as the
 * command result.
 */
package com.pelvanor.tempest.story;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Collection;
import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionCheck;
import net.minecraft.server.permissions.PermissionProviderCheck;
import net.minecraft.server.permissions.Permissions;

/**
 * The story module: dialogues, quests and cutscenes loaded from data packs.
 *
 * <p>Registers the story data loader, the dialogue handling and the {@code /story} command tree:
 * {@code quests} (describe a player's quest log), {@code check} (print the loaded counts and every
 * load error and warning), {@code open} (open a dialogue by id), {@code flag} (set or clear a story
 * flag on players) and {@code reset} (reset players' story progress).
 */
public final class Story {

    private Story() {}

    public static void register() {
        StoryState.register();
        StoryData.register();
        Dialogue.register();
        // The callback ignores the registration context and selection, so the same tree is built
        // on every registration.
        CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) -> command(dispatcher));
    }

    private static void command(CommandDispatcher<CommandSourceStack> dispatcher) {
        // One permission check is shared by every guarded node; the bare quests leaf has none, so
        // any player can view their own log, but naming another target needs gamemaster
        // permission.
        PermissionProviderCheck<CommandSourceStack> gm = Commands.hasPermission(new PermissionCheck.Require(Permissions.COMMANDS_GAMEMASTER));
        // Bare quests and open use getPlayerOrException, so they fail when run from a source that
        // is not a player, such as the console. The open suggestions come from the current
        // snapshot's dialogue ids, so files that failed to load are never suggested.
        dispatcher.register(Commands.literal("story")
                .then(Commands.literal("quests")
                        .executes(c -> quests(c.getSource(), c.getSource().getPlayerOrException()))
                        .then(Commands.argument("target", EntityArgument.player()).requires(gm)
                                .executes(c -> quests(c.getSource(),
                                        EntityArgument.getPlayer(c, "target")))))
                .then(Commands.literal("check").requires(gm)
                        .executes(c -> check(c.getSource())))
                .then(Commands.literal("open").requires(gm)
                        .then(Commands.argument("dialogue", StringArgumentType.greedyString())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        StoryData.dialogueIds().stream().map(Identifier::toString), b))
                                .executes(c -> open(c.getSource(),
                                        List.of(c.getSource().getPlayerOrException()),
                                        StringArgumentType.getString(c, "dialogue")))))
                .then(Commands.literal("flag").requires(gm)
                        .then(Commands.argument("targets", EntityArgument.players())
                                .then(Commands.literal("set")
                                        .then(Commands.argument("flag", StringArgumentType.word())
                                                .executes(c -> flag(c.getSource(),
                                                        EntityArgument.getPlayers(c, "targets"),
                                                        StringArgumentType.getString(c, "flag"), true))))
                                .then(Commands.literal("clear")
                                        .then(Commands.argument("flag", StringArgumentType.word())
                                                .executes(c -> flag(c.getSource(),
                                                        EntityArgument.getPlayers(c, "targets"),
                                                        StringArgumentType.getString(c, "flag"), false))))))
                .then(Commands.literal("reset").requires(gm)
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(c -> reset(c.getSource(),
                                        EntityArgument.getPlayers(c, "targets")))))
        );
    }

    private static int quests(CommandSourceStack source, ServerPlayer player) {
        // Passing false keeps this reply from being broadcast to other operators; the text is
        // built only when the message is sent.
        source.sendSuccess(() -> QuestLog.describe(player), false);
        return 1;
    }

    /**
     * This handler lists every error and warning, unlike StoryData.summary, which shows at most
     * six.
     */
    private static int check(CommandSourceStack source) {
        var out = Component.literal("[Story] " + StoryData.dialogueIds().size() + " dialogues, "
                + StoryData.questIds().size() + " quests, "
                + StoryData.cutsceneIds().size() + " cutscenes loaded").withStyle(ChatFormatting.GOLD);
        for (String e : StoryData.errors()) out.append(Component.literal("\n" + e).withStyle(ChatFormatting.RED));
        for (String w : StoryData.warnings()) out.append(Component.literal("\n" + w).withStyle(ChatFormatting.YELLOW));
        // The green line appears only when both lists are empty, so a warning-only load shows no
        // green line.
        if (StoryData.errors().isEmpty() && StoryData.warnings().isEmpty())
            out.append(Component.literal("\nNo errors or warnings.").withStyle(ChatFormatting.GREEN));
        source.sendSuccess(() -> out, false);
        // Two load errors give a result of 2, and a load with warnings alone gives 0.
        return StoryData.errors().size(); // non-zero when there are errors
    }

    private static int open(CommandSourceStack source, Collection<ServerPlayer> players,
                            String dialogue) {
        // Only the executing player is passed in, so the result is 0 or 1, and no feedback message
        // is sent either way.
        int opened = 0;
        // The greedy argument takes the rest of the line, so surrounding spaces are trimmed before
        // the id reaches Dialogue.open.
        for (ServerPlayer player : players)
            if (Dialogue.open(player, dialogue.trim())) opened++;
        return opened;
    }

    private static int flag(CommandSourceStack source, Collection<ServerPlayer> players,
                            String flag, boolean on) {
        // The flag argument is a single word, so it holds no spaces; on being true sets the flag
        // and false clears it.
        for (ServerPlayer player : players) StoryState.setFlag(player, flag, on);
        // Passing true also broadcasts the message to other operators, unlike the quests and check
        // replies.
        source.sendSuccess(() -> Component.literal((on ? "Set" : "Cleared") + " story flag " + flag
                + " for " + players.size() + " player(s)"), true);
        // The result counts the targeted players, whether or not any flag actually changed.
        return players.size();
    }

    private static int reset(CommandSourceStack source, Collection<ServerPlayer> players) {
        // Every targeted player is reset, and the result is the number of targets.
        for (ServerPlayer player : players) StoryState.reset(player);
        source.sendSuccess(() -> Component.literal("Story progress reset for " + players.size() + " player(s)"), true);
        return players.size();
    }
}
