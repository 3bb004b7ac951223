/** Stand-in for Minecraft's RegistryAccess: only what this mod uses; not the real library. */
package net.minecraft.core;

public class RegistryAccess {
}
