/** Stand-in for Minecraft's HumanoidArm: only what this mod uses; not the real library. */
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT, RIGHT;

    public HumanoidArm getOpposite() {
        return this == LEFT ? RIGHT : LEFT;
    }
}
