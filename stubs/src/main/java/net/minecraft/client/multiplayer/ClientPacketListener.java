/** Stand-in for Minecraft's ClientPacketListener: only what this mod uses; not the real library. */
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
