/** Stand-in for Minecraft's NameAndId: only what this mod uses; not the real library. */
package net.minecraft.server.players;

public class NameAndId {
}
