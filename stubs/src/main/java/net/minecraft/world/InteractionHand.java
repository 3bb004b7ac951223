/** Stand-in for Minecraft's InteractionHand: only what this mod uses; not the real library. */
package net.minecraft.world;

public class InteractionHand {
}
