/** Stand-in for Minecraft's ClientboundStopSoundPacket: only what this mod uses; not the real library. */
package net.minecraft.network.protocol.game;

public class ClientboundStopSoundPacket {
}
