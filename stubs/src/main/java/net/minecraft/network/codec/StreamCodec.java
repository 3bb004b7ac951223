/** Stand-in for Minecraft's StreamCodec: only what this mod uses; not the real library. */
package net.minecraft.network.codec;

public class StreamCodec<T, U> {
}
