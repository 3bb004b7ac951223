/** Stand-in for Minecraft's DataComponentType: only what this mod uses; not the real library. */
package net.minecraft.core.component;

public class DataComponentType<T> {
}
