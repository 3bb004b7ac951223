/** Stand-in for Minecraft's Resource: only what this mod uses; not the real library. */
package net.minecraft.server.packs.resources;

public class Resource {
}
