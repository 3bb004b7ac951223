/** Stand-in for Minecraft's ServerGamePacketListenerImpl: only what this mod uses; not the real library. */
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.PlayerRideableJumping;

/**
 * A connected player's server-side connection; the mod reads its player. Game packets (sounds) are kept as the
 * last ones sent, since nothing plays them; the mod's own payloads go through Fabric's networking.
 */
public class ServerGamePacketListenerImpl {
    private static final int KEPT = 64;

    public final ServerPlayer player;
    private final List<Packet<?>> sent = new ArrayList<>();
    private int latency;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public synchronized void send(Packet<?> packet) {
        sent.add(packet);
        if (sent.size() > KEPT) sent.remove(0);
    }

    /** The game packets sent lately, oldest first. */
    public synchronized List<Packet<?>> sentPackets() {
        return List.copyOf(sent);
    }

    /** The round trip to the client in milliseconds (none in process). */
    public int latency() {
        return latency;
    }

    /** The player's riding jump command (START_RIDING_JUMP): the vehicle it steers starts a jump of that power. */
    public void handleRidingJump(int power) {
        if (player.getControlledVehicle() instanceof PlayerRideableJumping jumping && jumping.canJump() && power > 0) {
            jumping.handleStartJump(power);
        }
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.teleportTo(x, y, z);
        player.setYRot(yRot);
        player.setXRot(xRot);
    }
}
