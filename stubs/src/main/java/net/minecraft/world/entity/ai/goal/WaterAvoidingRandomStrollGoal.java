/** Stand-in for Minecraft's WaterAvoidingRandomStrollGoal: only what this mod uses; not the real library. */
package net.minecraft.world.entity.ai.goal;

public class WaterAvoidingRandomStrollGoal {
}
