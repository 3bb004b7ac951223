/** Stand-in for Minecraft's Control: only what this mod uses; not the real library. */
package net.minecraft.world.entity.ai.control;

public interface Control {
}
