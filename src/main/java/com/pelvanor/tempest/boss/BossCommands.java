/*
 * Builds the operator-only /boss command tree, gated on the gamemaster permission. "spawn" creates
 * an entity from a registry id, places it and hands it to the boss's own begin. "phase", "reset"
 * and "skipintro" each act on the nearest living BossMob within 96 blocks of the sender, or fail
 * through none. "check" reports the counts from Bosses and the first few problems it lists.
 */
package com.pelvanor.tempest.boss;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.PermissionCheck;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Operator commands for spawning a boss and driving its fight. */
final class BossCommands {
    private BossCommands() {}

    static void register() {
        // The callback runs build on each dispatcher the event supplies, so the whole tree is
        // built again every time commands are registered.
        CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) -> build(dispatcher));
    }

    private static void build(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("boss")
                .requires(Commands.hasPermission(new PermissionCheck.Require(Permissions.COMMANDS_GAMEMASTER)))
                .then(Commands.literal("spawn")
                        .then(Commands.argument("id", StringArgumentType.string())
                                .executes(c -> spawn(c, ((CommandSourceStack) c.getSource()).getPosition()))
                                .then(Commands.argument("pos", Vec3Argument.vec3())
                                        .executes(c -> spawn(c, Vec3Argument.getVec3(c, "pos"))))))
                .then(Commands.literal("phase").then(Commands.argument("n", IntegerArgumentType.integer(0, 9)).executes(c -> {
                    // The argument already limits n to 0..9, and that value goes to forcePhase
                    // unchanged.
                    BossMob b = nearest(((CommandSourceStack) c.getSource()));
                    if (b == null) return none(c);
                    b.forcePhase(((CommandSourceStack) c.getSource()).getLevel(), IntegerArgumentType.getInteger(c, "n"));
                    return 1;
                })))
                .then(Commands.literal("reset").executes(c -> {
                    BossMob b = nearest(((CommandSourceStack) c.getSource()));
                    if (b == null) return none(c);
                    b.reset(((CommandSourceStack) c.getSource()).getLevel());
                    return 1;
                }))
                .then(Commands.literal("skipintro").executes(c -> {
                    BossMob b = nearest(((CommandSourceStack) c.getSource()));
                    if (b == null) return none(c);
                    b.skipIntro(((CommandSourceStack) c.getSource()).getLevel());
                    return 1;
                }))
                .then(Commands.literal("check").executes(c -> {
                    // The command's result is the problem count, so a clean check returns 0. Only
                    // the first 8 problems are printed, for example 3 of 3 or 8 of 20.
                    List<String> errors = Bosses.errors();
                    ((CommandSourceStack) c.getSource()).sendSuccess(() -> Component.literal(
                            Bosses.all().size() + " bosses, " + errors.size() + " problems"), false);
                    for (String e : errors.subList(0, Math.min(8, errors.size())))
                        ((CommandSourceStack) c.getSource()).sendSuccess(() -> Component.literal(e), false);
                    return errors.size();
                })));
    }

    private static int spawn(CommandContext<CommandSourceStack> c, Vec3 at) {
        String raw = StringArgumentType.getString(c, "id");
        // An id without a colon gets the pelvanor_tempest namespace. An id that does not parse
        // becomes null and ends in the failure below.
        Identifier id = raw.contains(":") ? Identifier.tryParse(raw)
                : Identifier.tryBuild("pelvanor_tempest", raw);
        ServerLevel level = ((CommandSourceStack) c.getSource()).getLevel();
        EntityType<?> type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        Entity e = type == null ? null : type.create(level, EntitySpawnReason.COMMAND);
        // A registered entity that is not a BossMob has already been created but never added to
        // the level, so it is discarded before the command reports failure and returns 0.
        if (!(e instanceof BossMob boss)) {
            ((CommandSourceStack) c.getSource()).sendFailure(Component.literal("No boss " + raw));
            if (e != null) e.discard();
            return 0;
        }
        // The boss is turned to the opposite of the sender's heading: a sender yaw of 90 gives the
        // boss 270, and -30 gives 150.
        float yaw = ((CommandSourceStack) c.getSource()).getRotation().y + 180;
        // Position and hiding are set before addFreshEntity so the boss enters the level already
        // placed. begin runs only once it is in the level, with the spawn point, yaw and the
        // reason "command".
        boss.snapTo(at.x, at.y, at.z, yaw, 0);
        boss.hideForEntrance();
        level.addFreshEntity(boss);
        boss.begin(level, at, yaw, "command");
        return 1;
    }

    /**
     * Scans every entity in the sender's level. The starting bound of 96² = 9216 means only bosses
     * strictly closer than 96 blocks count, and on a tie the first one found is kept.
     */
    private static @Nullable BossMob nearest(CommandSourceStack src) {
        Vec3 at = src.getPosition();
        BossMob best = null;
        double bestD = 96 * 96;
        for (Entity e : src.getLevel().getAllEntities())
            if (e instanceof BossMob b && b.isAlive() && b.distanceToSqr(at) < bestD) {
                bestD = b.distanceToSqr(at);
                best = b;
            }
        return best;
    }

    /**
     * Returning 0 marks the command as failed, matching the failure message.
     */
    private static int none(CommandContext<CommandSourceStack> c) {
        ((CommandSourceStack) c.getSource()).sendFailure(Component.literal("No boss within 96 blocks"));
        return 0;
    }
}
