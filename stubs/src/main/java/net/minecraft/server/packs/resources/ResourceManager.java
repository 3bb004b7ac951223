/** Stand-in for Minecraft's ResourceManager: only what this mod uses; not the real library. */
package net.minecraft.server.packs.resources;

public class ResourceManager {
}
