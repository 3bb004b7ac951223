/** Stand-in for Minecraft's CustomPacketPayload: only what this mod uses; not the real library. */
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload {
    public static class Type<T> {
    }
}
