/** Stand-in for Minecraft's FriendlyByteBuf: only what this mod uses; not the real library. */
package net.minecraft.network;

public class FriendlyByteBuf {
}
