/** Stand-in for Minecraft's PackType: only what this mod uses; not the real library. */
package net.minecraft.server.packs;

public class PackType {
}
