/** Stand-in for Minecraft's PanicGoal: only what this mod uses; not the real library. */
package net.minecraft.world.entity.ai.goal;

public class PanicGoal {
}
