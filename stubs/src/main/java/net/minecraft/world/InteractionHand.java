/** Stand-in for Minecraft's InteractionHand: only what this mod uses; not the real library. */
package net.minecraft.world;

/** Which hand. */
public enum InteractionHand { MAIN_HAND, OFF_HAND }
