/** Stand-in for Minecraft's Registry: only what this mod uses; not the real library. */
package net.minecraft.core;

public class Registry<T> {
}
