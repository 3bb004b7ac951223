/** Stand-in for Minecraft's HumanoidModel: only what this mod uses; not the real library. */
package net.minecraft.client.model;

public class HumanoidModel<T> {
    public static class ArmPose {
    }
}
