/** Stand-in for Minecraft's FileToIdConverter: only what this mod uses; not the real library. */
package net.minecraft.resources;

public class FileToIdConverter {
}
