/** Stand-in for Minecraft's PlayerList: only what this mod uses; not the real library. The players on the server. */
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.jspecify.annotations.Nullable;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Creates the player in {@code level} at its respawn point, and adds it to the level and this list. */
    public ServerPlayer placeNewPlayer(GameProfile profile, ServerLevel level) {
        ServerPlayer player = new ServerPlayer(server, level, profile);
        var at = level.getRespawnData().pos();
        player.teleportTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        server.services().nameToIdCache().add(new NameAndId(profile.id(), profile.name()));
        players.add(player);
        level.addNewPlayer(player);
        return player;
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
        player.level().removePlayer(player);
        player.disconnect();
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public int getPlayerCount() {
        return players.size();
    }

    public @Nullable ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public @Nullable ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().name().equalsIgnoreCase(name)) return p;
        return null;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer p : players) {
            if (overlay) p.sendOverlayMessage(message);
            else p.sendSystemMessage(message);
        }
    }
}
