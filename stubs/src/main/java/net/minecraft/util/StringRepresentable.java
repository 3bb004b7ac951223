/** Stand-in for Minecraft's StringRepresentable: only what this mod uses; not the real library. */
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();

    public static class EnumCodec<T> {
    }
}
