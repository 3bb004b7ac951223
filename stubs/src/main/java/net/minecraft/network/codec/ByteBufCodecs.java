/** Stand-in for Minecraft's ByteBufCodecs: only what this mod uses; not the real library. */
package net.minecraft.network.codec;

public class ByteBufCodecs {
}
