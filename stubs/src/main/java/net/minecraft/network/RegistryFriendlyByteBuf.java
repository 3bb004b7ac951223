/** Stand-in for Minecraft's RegistryFriendlyByteBuf: only what this mod uses; not the real library. */
package net.minecraft.network;

public class RegistryFriendlyByteBuf {
}
