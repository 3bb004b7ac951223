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
        net.minecraft.nbt.@Nullable CompoundTag saved = readPlayerData(profile.id());
        if (saved != null) {
            String dim = saved.getStringOr("Dimension", "");
            for (ServerLevel l : server.getAllLevels()) if (l.dimension().identifier().toString().equals(dim)) level = l;
        }
        ServerPlayer player = new ServerPlayer(server, level, profile);
        var at = level.getRespawnData().pos();
        // A new player stands at the centre of the respawn block, with none of the random spread
        // over a spawn radius that Minecraft applies.
        player.teleportTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        if (saved != null) loadPlayerData(player, saved);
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
        // The reason argument goes unused here, whereas Minecraft removes the old player with it.
        players.remove(old);
        old.level().removePlayer(old);
        ServerPlayer fresh = new ServerPlayer(server, to.newLevel(), old.getGameProfile());
        fresh.setId(old.getId());
        // Only an alive return carries the inventory over here; unlike Minecraft, the
        // keepInventory game rule is not consulted, and experience is not copied.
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

    /** The player's save file in the world: {@code playerdata/<uuid>.dat}. */
    private java.nio.file.Path playerFile(UUID id) {
        return server.getWorldPath(net.minecraft.world.level.storage.LevelResource.PLAYER_DATA_DIR).resolve(id + ".dat");
    }

    private net.minecraft.nbt.@Nullable CompoundTag readPlayerData(UUID id) {
        java.nio.file.Path file = playerFile(id);
        if (!java.nio.file.Files.isRegularFile(file)) return null;
        try {
            return net.minecraft.nbt.NbtIo.readCompressed(file, net.minecraft.nbt.NbtAccounter.unlimitedHeap());
        } catch (java.io.IOException | RuntimeException e) {
            org.slf4j.LoggerFactory.getLogger(PlayerList.class).warn("Couldn't read player data {}: {}", file, e.toString());
            return null;
        }
    }

    /** Puts a loaded player where it was saved, with its saved inventory and persistent attachments. */
    private static void loadPlayerData(ServerPlayer player, net.minecraft.nbt.CompoundTag saved) {
        net.minecraft.world.ContainerHelper.loadAllItems(new net.minecraft.world.level.storage.TagValueInput(saved), player.getInventory().items);
        player.getInventory().setSelectedSlot(saved.getIntOr("SelectedItemSlot", 0));
        net.minecraft.nbt.ListTag pos = saved.getListOrEmpty("Pos");
        if (pos.size() == 3) {
            player.snapTo(pos.getDoubleOr(0, player.getX()), pos.getDoubleOr(1, player.getY()), pos.getDoubleOr(2, player.getZ()),
                    player.getYRot(), player.getXRot());
        }
        net.minecraft.nbt.CompoundTag attachments =
                saved.getCompoundOrEmpty(net.fabricmc.fabric.api.attachment.v1.AttachmentTarget.NBT_ATTACHMENT_KEY);
        java.util.Map<String, net.minecraft.nbt.Tag> map = new java.util.LinkedHashMap<>();
        for (String key : attachments.keySet()) map.put(key, attachments.get(key));
        net.fabricmc.fabric.api.attachment.v1.AttachmentTarget.readPersistent(player, net.minecraft.nbt.NbtOps.INSTANCE, map);
    }

    /** Saves the player's data: where it is, its inventory, and its persistent attachments under {@code fabric:attachments}. */
    public void save(ServerPlayer player) {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        net.minecraft.world.ContainerHelper.saveAllItems(new net.minecraft.world.level.storage.TagValueOutput(tag), player.getInventory().items);
        tag.putInt("SelectedItemSlot", player.getInventory().getSelectedSlot());
        net.minecraft.nbt.ListTag pos = new net.minecraft.nbt.ListTag();
        pos.add(net.minecraft.nbt.NumericTag.valueOf(player.getX()));
        pos.add(net.minecraft.nbt.NumericTag.valueOf(player.getY()));
        pos.add(net.minecraft.nbt.NumericTag.valueOf(player.getZ()));
        tag.put("Pos", pos);
        tag.putString("Dimension", player.level().dimension().identifier().toString());
        net.minecraft.nbt.CompoundTag attachments = new net.minecraft.nbt.CompoundTag();
        net.fabricmc.fabric.api.attachment.v1.AttachmentTarget.writePersistent(player, net.minecraft.nbt.NbtOps.INSTANCE).forEach(attachments::put);
        tag.put(net.fabricmc.fabric.api.attachment.v1.AttachmentTarget.NBT_ATTACHMENT_KEY, attachments);
        java.nio.file.Path file = playerFile(player.getUUID());
        try {
            java.nio.file.Files.createDirectories(file.getParent());
            java.nio.file.Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            net.minecraft.nbt.NbtIo.writeCompressed(tag, tmp);
            java.nio.file.Files.move(tmp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (java.io.IOException e) {
            org.slf4j.LoggerFactory.getLogger(PlayerList.class).warn("Couldn't save player data {}: {}", file, e.toString());
        }
    }

    /** The player leaves: its data is saved, and it leaves its level and this list. */
    public void remove(ServerPlayer player) {
        save(player);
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
