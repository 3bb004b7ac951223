/** Stand-in for Minecraft's BuiltInRegistries: only what this mod uses; not the real library. */
package net.minecraft.core.registries;

public class BuiltInRegistries {
}
