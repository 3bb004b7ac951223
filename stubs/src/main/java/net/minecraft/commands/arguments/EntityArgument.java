/** Stand-in for Minecraft's EntityArgument: only what this mod uses; not the real library. Parses @s, @p, @a, @r, @e and player names. */
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntityArgument implements ArgumentType<EntitySelector> {
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_ENTITY = new SimpleCommandExceptionType(Component.translatable("argument.entity.toomany"));
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_PLAYER = new SimpleCommandExceptionType(Component.translatable("argument.player.toomany"));
    public static final SimpleCommandExceptionType ERROR_ONLY_PLAYERS_ALLOWED = new SimpleCommandExceptionType(Component.translatable("argument.player.entities"));
    public static final SimpleCommandExceptionType NO_ENTITIES_FOUND = new SimpleCommandExceptionType(Component.translatable("argument.entity.notfound.entity"));
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND = new SimpleCommandExceptionType(Component.translatable("argument.entity.notfound.player"));
    public static final SimpleCommandExceptionType ERROR_UNKNOWN_SELECTOR = new SimpleCommandExceptionType(Component.translatable("argument.entity.selector.unknown"));
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_OPTION = new DynamicCommandExceptionType(o -> Component.translatable("argument.entity.options.unknown", o));

    private final boolean single;
    private final boolean playersOnly;

    protected EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument entity() {
        return new EntityArgument(true, false);
    }

    public static EntityArgument entities() {
        return new EntityArgument(false, false);
    }

    public static EntityArgument player() {
        return new EntityArgument(true, true);
    }

    public static EntityArgument players() {
        return new EntityArgument(false, true);
    }

    public static Entity getEntity(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        List<? extends Entity> found = ctx.getArgument(name, EntitySelector.class).findEntities(ctx.getSource());
        if (found.isEmpty()) throw NO_ENTITIES_FOUND.create();
        if (found.size() > 1) throw ERROR_NOT_SINGLE_ENTITY.create();
        return found.get(0);
    }

    public static Collection<? extends Entity> getEntities(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        List<? extends Entity> found = ctx.getArgument(name, EntitySelector.class).findEntities(ctx.getSource());
        if (found.isEmpty()) throw NO_ENTITIES_FOUND.create();
        return found;
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        List<ServerPlayer> found = ctx.getArgument(name, EntitySelector.class).findPlayers(ctx.getSource());
        if (found.isEmpty()) throw NO_PLAYERS_FOUND.create();
        if (found.size() > 1) throw ERROR_NOT_SINGLE_PLAYER.create();
        return found.get(0);
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        List<ServerPlayer> found = ctx.getArgument(name, EntitySelector.class).findPlayers(ctx.getSource());
        if (found.isEmpty()) throw NO_PLAYERS_FOUND.create();
        return found;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        EntitySelector selector;
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader);
            char c = reader.read();
            // Only @s, @p, @a, @r and @e are known, so the game's @n (nearest entity) is rejected
            // here as an unknown selector.
            EntitySelector.Kind kind = switch (c) {
                case 's' -> EntitySelector.Kind.SELF;
                case 'p' -> EntitySelector.Kind.NEAREST_PLAYER;
                case 'a' -> EntitySelector.Kind.ALL_PLAYERS;
                case 'r' -> EntitySelector.Kind.RANDOM_PLAYER;
                case 'e' -> EntitySelector.Kind.ALL_ENTITIES;
                default -> {
                    reader.setCursor(reader.getCursor() - 1);
                    throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader);
                }
            };
            int limit = kind == EntitySelector.Kind.NEAREST_PLAYER || kind == EntitySelector.Kind.RANDOM_PLAYER
                    || kind == EntitySelector.Kind.SELF ? 1 : Integer.MAX_VALUE;
            String name = null;
            Double distance = null;
            if (reader.canRead() && reader.peek() == '[') {
                reader.skip();
                reader.skipWhitespace();
                while (reader.canRead() && reader.peek() != ']') {
                    int start = reader.getCursor();
                    String key = reader.readUnquotedString();
                    reader.skipWhitespace();
                    reader.expect('=');
                    reader.skipWhitespace();
                    // Only limit, name and distance are known; the game's other options, such as
                    // type, tag and sort, give the unknown-option error here. Distance takes one
                    // number after an optional leading two dots, not the game's full ranges.
                    switch (key) {
                        case "limit" -> limit = reader.readInt();
                        case "name" -> name = reader.readString();
                        case "distance" -> {
                            if (reader.canRead(2) && reader.peek() == '.' && reader.peek(1) == '.') reader.setCursor(reader.getCursor() + 2);
                            distance = reader.readDouble();
                        }
                        default -> {
                            reader.setCursor(start);
                            throw ERROR_UNKNOWN_OPTION.createWithContext(reader, key);
                        }
                    }
                    reader.skipWhitespace();
                    if (reader.canRead() && reader.peek() == ',') {
                        reader.skip();
                        reader.skipWhitespace();
                    }
                }
                reader.expect(']');
            }
            if (playersOnly && kind == EntitySelector.Kind.ALL_ENTITIES) throw ERROR_ONLY_PLAYERS_ALLOWED.createWithContext(reader);
            if (single && limit > 1) throw (playersOnly ? ERROR_NOT_SINGLE_PLAYER : ERROR_NOT_SINGLE_ENTITY).createWithContext(reader);
            selector = new EntitySelector(kind, name, limit, distance);
        } else {
            // A bare word is always taken as a player name here; the game's entity arguments also
            // accept an entity UUID.
            int start = reader.getCursor();
            String name = reader.readUnquotedString();
            if (name.isEmpty()) {
                reader.setCursor(start);
                throw NO_PLAYERS_FOUND.createWithContext(reader);
            }
            selector = new EntitySelector(EntitySelector.Kind.NAME, name, 1, null);
        }
        return selector;
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        List<String> out = new ArrayList<>(List.of("@s", "@p", "@a", "@r"));
        if (!playersOnly) out.add("@e");
        if (context.getSource() instanceof SharedSuggestionProvider p) out.addAll(p.getOnlinePlayerNames());
        return SharedSuggestionProvider.suggest(out, builder);
    }
}
