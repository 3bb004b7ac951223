/** Stand-in for Minecraft's Npc: only what this mod uses; not the real library. */
package net.minecraft.world.entity.npc;

public interface Npc {
}
