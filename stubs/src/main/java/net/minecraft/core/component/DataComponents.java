/** Stand-in for Minecraft's DataComponents: only what this mod uses; not the real library. */
package net.minecraft.core.component;

public class DataComponents {
}
