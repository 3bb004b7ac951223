/** Stand-in for Minecraft's LookControl: only what this mod uses; not the real library. */
package net.minecraft.world.entity.ai.control;

public class LookControl {
}
