/** Stand-in for Minecraft's LivingEntityRenderer: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.entity;

public class LivingEntityRenderer {
}
