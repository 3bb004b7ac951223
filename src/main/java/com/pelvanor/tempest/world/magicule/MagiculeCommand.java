/*
 * Registers a gamemaster-only /tempest magicules command and reports the magicule density at a
 * block, either the one given or the one holding the source. show asks MagiculeDensity for that
 * point's parts and sends the total as a rounded percentage. It then sends either the breakdown
 * (biome blend, depth, hotspot, biome id and its design value) for a level with a field, or the
 * fallback depth rule's value and height otherwise. The same percentage is the command's result.
 */
package com.pelvanor.tempest.world.magicule;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import java.util.Locale;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.PermissionCheck;
import net.minecraft.server.permissions.Permissions;

/** {@code /tempest magicules [pos]} — the density broken into its parts. */
final class MagiculeCommand {
    private MagiculeCommand() {}

    static void register() {
        // The registry access and environment go unused; only the dispatcher is needed to add the
        // tree.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> register(dispatcher));
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // With no argument, the source's position is floored to the block containing it; with one,
        // the parsed pos is used.
        dispatcher.register(Commands.literal("tempest")
                .then(Commands.literal("magicules")
                        .requires(Commands.hasPermission(new PermissionCheck.Require(Permissions.COMMANDS_GAMEMASTER)))
                        .executes(c -> show(c, BlockPos.containing(c.getSource().getPosition())))
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(c -> show(c, BlockPosArgument.getBlockPos(c, "pos"))))));
    }

    private static int show(CommandContext<CommandSourceStack> c, BlockPos pos) {
        CommandSourceStack src = c.getSource();
        ServerLevel level = src.getLevel();
        MagiculeField.Parts p = MagiculeDensity.parts(level, pos);
        // The biome's key identifier, or "?" when the holder carries no key.
        String biome = level.getBiome(pos).unwrapKey().map(k -> k.identifier().toString()).orElse("?");
        // total lies in 0..1, so 0.456 becomes 45.6 and rounds to 46.
        int percent = (int) Math.round(p.total() * 100);
        src.sendSuccess(() -> Component.translatableWithFallback("commands.pelvanor_tempest.magicules.total",
                "Magicules at %s: %s%%", pos.toShortString(), percent).withStyle(ChatFormatting.LIGHT_PURPLE), false);
        // Only a field's sample sets tempest; the fallback parts carry false.
        if (p.tempest()) {
            src.sendSuccess(() -> Component.translatableWithFallback(
                    "commands.pelvanor_tempest.magicules.parts",
                    "biome blend %s + depth %s + hotspot %s (biome %s, design value %s)",
                    f(p.biome()), f(p.depth()), f(p.hotspot()), biome, f(MagiculeDensity.designValue(level.getBiome(pos)))
            ).withStyle(ChatFormatting.GRAY), false);
        } else {
            // fallbackY is cast to int for display, dropping any fraction.
            src.sendSuccess(() -> Component.translatableWithFallback(
                    "commands.pelvanor_tempest.magicules.fallback",
                    "not a Tempest world: the depth rule (%s at y %s and below, fading out above)",
                    f(MagiculeDensity.data().settings().fallbackValue()),
                    (int) MagiculeDensity.data().settings().fallbackY()
            ).withStyle(ChatFormatting.GRAY), false);
        }
        // Returned so the command's numeric result matches the shown percentage.
        return percent;
    }

    private static String f(double v) {
        // Locale.ROOT keeps a dot as the decimal mark whatever the server locale, for example 0.25
        // becomes "0.250".
        return String.format(Locale.ROOT, "%.3f", v);
    }
}
