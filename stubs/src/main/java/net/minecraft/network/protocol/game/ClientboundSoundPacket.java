/** Stand-in for Minecraft's ClientboundSoundPacket: only what this mod uses; not the real library. */
package net.minecraft.network.protocol.game;

public class ClientboundSoundPacket {
}
