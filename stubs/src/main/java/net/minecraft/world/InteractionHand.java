/** Stand-in for Minecraft's InteractionHand: only what this mod uses; not the real library. */
package net.minecraft.world;

/** Which hand. */
public enum InteractionHand {
    MAIN_HAND, OFF_HAND;

    /** The arm holding this hand for an entity whose main arm is given. */
    public net.minecraft.world.entity.HumanoidArm asArm(net.minecraft.world.entity.HumanoidArm mainArm) {
        return this == MAIN_HAND ? mainArm : mainArm.getOpposite();
    }
}
