/** Stand-in for Minecraft's AgeableMob: only what this mod uses; not the real library. */
package net.minecraft.world.entity;

public class AgeableMob {
    public static class AgeableMobGroupData {
    }
}
