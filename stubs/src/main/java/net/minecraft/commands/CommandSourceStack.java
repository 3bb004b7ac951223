/** Stand-in for Minecraft's CommandSourceStack: only what this mod uses; not the real library. Who runs a command, where, with what rights. */
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.permissions.PermissionSetSupplier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public class CommandSourceStack implements PermissionSetSupplier, SharedSuggestionProvider {
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
            new SimpleCommandExceptionType(Component.translatable("permissions.requires.player"));
    public static final SimpleCommandExceptionType ERROR_NOT_ENTITY =
            new SimpleCommandExceptionType(Component.translatable("permissions.requires.entity"));

    /** Where the texts of a source that is not a player go (the server console). */
    public static volatile java.util.function.Consumer<Component> consoleSink = c -> System.out.println(c.getString());

    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final Vec2 rotation;
    private final @Nullable Entity entity;
    private final PermissionSet permissions;
    private final String textName;
    private final Component displayName;
    private final boolean silent;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Vec2 rotation, @Nullable Entity entity,
            PermissionSet permissions, String textName, Component displayName, boolean silent) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.rotation = rotation;
        this.entity = entity;
        this.permissions = permissions;
        this.textName = textName;
        this.displayName = displayName;
        this.silent = silent;
    }

    /** The source of a command a player types. */
    public static CommandSourceStack of(ServerPlayer player) {
        // This factory exists only in the stub; in Minecraft a player gives its source through the
        // player's own method, with the player as the command source.
        return new CommandSourceStack(player.level().getServer(), player.level(), player.position(),
                new Vec2(player.getXRot(), player.getYRot()), player, player.permissions(), player.getGameProfile().name(),
                player.getDisplayName(), false);
    }

    public CommandSourceStack withEntity(Entity entity) {
        return new CommandSourceStack(server, level, position, rotation, entity, permissions,
                entity.getName().getString(), entity.getDisplayName(), silent);
    }

    public CommandSourceStack withPosition(Vec3 pos) {
        return new CommandSourceStack(server, level, pos, rotation, entity, permissions, textName, displayName, silent);
    }

    public CommandSourceStack withRotation(Vec2 rot) {
        return new CommandSourceStack(server, level, position, rot, entity, permissions, textName, displayName, silent);
    }

    public CommandSourceStack withLevel(ServerLevel newLevel) {
        return new CommandSourceStack(server, newLevel, position, rotation, entity, permissions, textName, displayName, silent);
    }

    public CommandSourceStack withPermission(PermissionSet newPermissions) {
        return new CommandSourceStack(server, level, position, rotation, entity, newPermissions, textName, displayName, silent);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, level, position, rotation, entity, permissions, textName, displayName, true);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public Vec2 getRotation() {
        return rotation;
    }

    public @Nullable Entity getEntity() {
        return entity;
    }

    public Entity getEntityOrException() throws CommandSyntaxException {
        if (entity == null) throw ERROR_NOT_ENTITY.create();
        return entity;
    }

    public @Nullable ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer p ? p : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw ERROR_NOT_PLAYER.create();
    }

    public boolean isPlayer() {
        return entity instanceof ServerPlayer;
    }

    public String getTextName() {
        return textName;
    }

    public Component getDisplayName() {
        return displayName;
    }

    @Override
    public PermissionSet permissions() {
        return permissions;
    }

    public boolean isSilent() {
        return silent;
    }

    /**
     * Here a source whose entity is not a player always writes to the console sink, unlike
     * Minecraft, where the text goes to the command source that issued the command, such as a
     * player running a command as another entity.
     */
    public void sendSystemMessage(Component message) {
        if (entity instanceof ServerPlayer p) p.sendSystemMessage(message);
        else consoleSink.accept(message);
    }

    /**
     * In this stub broadcastToOps is ignored, unlike Minecraft, which also shows the message to
     * operators when it is set.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        if (!silent) sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        if (!silent) sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    @Override
    public Collection<String> getOnlinePlayerNames() {
        return server.getPlayerList().getPlayers().stream().map(p -> p.getGameProfile().name()).toList();
    }

    public Collection<Identifier> getAvailableDimensions() {
        return server.levelKeys().stream().map(k -> k.identifier()).toList();
    }

    public List<ServerPlayer> players() {
        return server.getPlayerList().getPlayers();
    }
}
