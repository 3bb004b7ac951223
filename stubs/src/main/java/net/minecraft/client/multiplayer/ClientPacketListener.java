/** Stand-in for Minecraft's ClientPacketListener: only what this mod uses; not the real library. */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

/** The client's side of the connection to the server: the player list it knows. */
public class ClientPacketListener {
    private final List<PlayerInfo> listedPlayers = new ArrayList<>();
    private final Consumer<String> commandSink;
    private final Consumer<String> chatSink;

    /**
     * @param commandSink runs a command line (without the slash) as the player on the server
     * @param chatSink sends a chat line to the server
     */
    public ClientPacketListener(Consumer<String> commandSink, Consumer<String> chatSink) {
        this.commandSink = commandSink;
        this.chatSink = chatSink;
    }

    public void sendCommand(String command) { commandSink.accept(command); }
    public void sendChat(String message) { chatSink.accept(message); }

    public Collection<PlayerInfo> getListedOnlinePlayers() { return listedPlayers; }

    public void addPlayer(PlayerInfo info) { listedPlayers.add(info); }
    public void removePlayer(PlayerInfo info) { listedPlayers.remove(info); }
}
