/** Stand-in for Minecraft's ClientPacketListener: only what this mod uses; not the real library. */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The client's side of the connection to the server: the player list it knows. */
public class ClientPacketListener {
    private final List<PlayerInfo> listedPlayers = new ArrayList<>();

    public Collection<PlayerInfo> getListedOnlinePlayers() { return listedPlayers; }

    public void addPlayer(PlayerInfo info) { listedPlayers.add(info); }
    public void removePlayer(PlayerInfo info) { listedPlayers.remove(info); }
}
