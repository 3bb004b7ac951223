/** Stand-in for Minecraft's RegistryOps: only what this mod uses; not the real library. */
package net.minecraft.resources;

public class RegistryOps<T> {
}
