/** Stand-in for Minecraft's Portal: only what this mod uses; not the real library. */
package net.minecraft.world.level.block;

public interface Portal {
}
