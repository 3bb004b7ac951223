/** Stand-in for Minecraft's StringRepresentable: only what this mod uses; not the real library. */
package net.minecraft.util;

public interface StringRepresentable {
    public static class EnumCodec<T> {
    }
}
