/** Stand-in for Minecraft's Packet: only what this mod uses; not the real library. A message between client and server. */
package net.minecraft.network.protocol;

public interface Packet<T> {
}
