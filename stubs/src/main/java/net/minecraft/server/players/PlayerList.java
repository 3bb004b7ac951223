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

    /**
     * The host's respawn (asked for by the player's client after a death, or on a return from the End with
     * {@code alive}): a new player object takes the old one's place at its respawn point, with the old one's
     * attachments (after a death only the copy-on-death ones) and, when alive, its inventory; then the respawn event runs.
     */
    public ServerPlayer respawn(ServerPlayer old, boolean alive, net.minecraft.world.entity.Entity.RemovalReason reason) {
        net.minecraft.world.level.portal.TeleportTransition to =
                old.findRespawnPositionAndUseSpawnBlock(alive, net.minecraft.world.level.portal.TeleportTransition.DO_NOTHING);
        players.remove(old);
        old.level().removePlayer(old);
        ServerPlayer fresh = new ServerPlayer(server, to.newLevel(), old.getGameProfile());
        fresh.setId(old.getId());
        if (alive) {
            for (int i = 0; i < old.getInventory().getContainerSize(); i++) {
                fresh.getInventory().setItem(i, old.getInventory().getItem(i));
            }
        }
        net.fabricmc.fabric.api.attachment.v1.AttachmentTarget.copyOnRespawn(old, fresh, alive);
        fresh.snapTo(to.position().x, to.position().y, to.position().z, to.yRot(), to.xRot());
        players.add(fresh);
        to.newLevel().addNewPlayer(fresh);
        if (net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.connectedPlayer() == old) {
            net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.setConnectedPlayer(fresh);
        }
        to.postTeleportTransition().onTransition(fresh);
        net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(old, fresh, alive);
        return fresh;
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
