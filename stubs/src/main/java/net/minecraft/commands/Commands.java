/** Stand-in for Minecraft's Commands: only what this mod uses; not the real library. The server's command dispatcher. */
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionCheck;
import net.minecraft.server.permissions.PermissionProviderCheck;
import net.minecraft.server.permissions.PermissionSetSupplier;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class Commands {
    public enum CommandSelection {
        ALL,
        DEDICATED,
        INTEGRATED
    }

    private static final DynamicCommandExceptionType ERROR_UNKNOWN_ID =
            new DynamicCommandExceptionType(id -> Component.translatable("argument.id.unknown", id));
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_DIMENSION =
            new DynamicCommandExceptionType(id -> Component.translatable("argument.dimension.invalid", id));

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Builds the dispatcher: the game's own commands, then those registered through Fabric's command callback. */
    public Commands(CommandSelection selection, CommandBuildContext context) {
        // The game's own /reload: the server reloads its data packs.
        dispatcher.register(literal("reload").executes(c -> {
            c.getSource().sendSuccess(() -> Component.literal("Reloading!"), true);
            c.getSource().getServer().reloadResources();
            return 0;
        }));
        registerGameMasterCommands();
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, context, selection);
    }

    /** The game's /give, /summon, /setblock, /tp (with an optional dimension, as /execute in would), /kill and /time set. */
    private void registerGameMasterCommands() {
        Predicate<CommandSourceStack> gameMaster = hasPermission(new PermissionCheck.Require(Permissions.COMMANDS_GAMEMASTER));
        // Each player gets one stack of the full count, with no split at the item's stack size and
        // no cap on the count. The item is a bare id with no components. The message always names
        // the first player. The game's /give splits and caps counts and uses a separate message
        // for several players.
        dispatcher.register(literal("give").requires(gameMaster)
                .then(argument("targets", EntityArgument.players()).then(argument("item", id(BuiltInRegistries.ITEM::getOptional))
                        .executes(c -> give(c, 1))
                        .then(argument("count", IntegerArgumentType.integer(1))
                                .executes(c -> give(c, IntegerArgumentType.getInteger(c, "count")))))));
        // There is no NBT argument, and the entity is placed at the block containing the position
        // rather than at the exact point the game's /summon uses.
        dispatcher.register(literal("summon").requires(gameMaster)
                .then(argument("entity", id(BuiltInRegistries.ENTITY_TYPE::getOptional))
                        .executes(c -> summon(c, c.getSource().getPosition()))
                        .then(argument("pos", Vec3Argument.vec3()).executes(c -> summon(c, Vec3Argument.getVec3(c, "pos"))))));
        ArgumentType<BlockState> block = r -> BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, r, false).blockState();
        // Only the plain form exists here: no replace, keep or destroy mode and no block NBT, all
        // of which the game's /setblock accepts.
        dispatcher.register(literal("setblock").requires(gameMaster)
                .then(argument("pos", BlockPosArgument.blockPos()).then(argument("block", block).executes(c -> {
                    BlockPos pos = BlockPosArgument.getBlockPos(c, "pos");
                    if (!c.getSource().getLevel().setBlock(pos, c.getArgument("block", BlockState.class), 3)) {
                        c.getSource().sendFailure(Component.translatable("commands.setblock.failed"));
                        return 0;
                    }
                    c.getSource().sendSuccess(() -> Component.translatable("commands.setblock.success", pos.getX(), pos.getY(), pos.getZ()), true);
                    return 1;
                }))));
        // The optional dimension after the location exists only in this stub; the game's /tp takes
        // none. As with /give, the message names only the first target, where the game words it
        // differently for several targets.
        dispatcher.register(literal("tp").requires(gameMaster)
                .then(argument("location", Vec3Argument.vec3())
                        .executes(c -> teleport(c, List.of(c.getSource().getEntityOrException()), c.getSource().getLevel())))
                .then(argument("targets", EntityArgument.entities()).then(argument("location", Vec3Argument.vec3())
                        .executes(c -> teleport(c, EntityArgument.getEntities(c, "targets"), c.getSource().getLevel()))
                        .then(argument("dimension", id(Optional::of)).executes(c -> {
                            Identifier id = c.getArgument("dimension", Identifier.class);
                            ServerLevel level = c.getSource().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
                            if (level == null) throw ERROR_UNKNOWN_DIMENSION.create(id);
                            return teleport(c, EntityArgument.getEntities(c, "targets"), level);
                        })))));
        dispatcher.register(literal("kill").requires(gameMaster)
                .executes(c -> kill(c, List.of(c.getSource().getEntityOrException())))
                .then(argument("targets", EntityArgument.entities()).executes(c -> kill(c, EntityArgument.getEntities(c, "targets")))));
        // Only /time set with a whole number of ticks is accepted; the game also takes units such
        // as 1d, 5s or 20t.
        dispatcher.register(literal("time").requires(gameMaster).then(literal("set")
                .then(literal("day").executes(c -> setTime(c, 1000)))
                .then(literal("noon").executes(c -> setTime(c, 6000)))
                .then(literal("night").executes(c -> setTime(c, 13000)))
                .then(literal("midnight").executes(c -> setTime(c, 18000)))
                .then(argument("time", IntegerArgumentType.integer(0)).executes(c -> setTime(c, IntegerArgumentType.getInteger(c, "time"))))));
    }

    /** An id such as {@code pelvanor_tempest:moonlight} (no namespace: {@code minecraft}), read as what it names. */
    private static <T> ArgumentType<T> id(Function<Identifier, Optional<T>> lookup) {
        return reader -> {
            int start = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            String text = reader.getString().substring(start, reader.getCursor());
            Identifier id = Identifier.tryParse(text);
            Optional<T> value = id == null ? Optional.empty() : lookup.apply(id);
            if (value.isPresent()) return value.get();
            reader.setCursor(start);
            throw ERROR_UNKNOWN_ID.createWithContext(reader, text);
        };
    }

    private static int give(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        Item item = c.getArgument("item", Item.class);
        Collection<ServerPlayer> players = EntityArgument.getPlayers(c, "targets");
        for (ServerPlayer player : players) {
            ItemStack stack = new ItemStack(item, count);
            if (!player.getInventory().add(stack)) player.drop(stack, false);
        }
        c.getSource().sendSuccess(() -> Component.translatable("commands.give.success.single", count,
                new ItemStack(item).getHoverName(), players.iterator().next().getDisplayName()), true);
        return players.size();
    }

    private static int summon(CommandContext<CommandSourceStack> c, Vec3 pos) {
        EntityType<?> type = c.getArgument("entity", EntityType.class);
        Entity entity = type.spawn(c.getSource().getLevel(), BlockPos.containing(pos), EntitySpawnReason.COMMAND);
        if (entity == null) {
            c.getSource().sendFailure(Component.translatable("commands.summon.failed"));
            return 0;
        }
        c.getSource().sendSuccess(() -> Component.translatable("commands.summon.success", entity.getDisplayName()), true);
        return 1;
    }

    private static int teleport(CommandContext<CommandSourceStack> c, Collection<? extends Entity> targets, ServerLevel level) {
        Vec3 to = Vec3Argument.getVec3(c, "location");
        for (Entity e : targets) e.teleportTo(level, to.x, to.y, to.z, Set.of(), e.getYRot(), e.getXRot(), true);
        c.getSource().sendSuccess(() -> Component.translatable("commands.teleport.success.location.single",
                targets.iterator().next().getDisplayName(), to.x, to.y, to.z), true);
        return targets.size();
    }

    private static int kill(CommandContext<CommandSourceStack> c, Collection<? extends Entity> targets) {
        for (Entity e : targets) e.kill(c.getSource().getLevel());
        c.getSource().sendSuccess(() -> Component.translatable("commands.kill.success.single",
                targets.iterator().next().getDisplayName()), true);
        return targets.size();
    }

    /** Sets the time of day of every level. */
    private static int setTime(CommandContext<CommandSourceStack> c, int time) {
        for (ServerLevel level : c.getSource().getServer().getAllLevels()) level.setDayTime(time);
        c.getSource().sendSuccess(() -> Component.translatable("commands.time.set", time), true);
        return time;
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
