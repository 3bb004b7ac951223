/** Stand-in for Minecraft's swing state: only what this mod uses; not the real library. */
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;

/** The hand of a swing in progress (what LivingEntity.getCurrentSwing gives). */
public record SwingState(InteractionHand hand) {
}
