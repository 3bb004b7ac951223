/** Stand-in for Minecraft's Holder: only what this mod uses; not the real library. */
package net.minecraft.core;

public class Holder<T> {
}
