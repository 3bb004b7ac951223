/** Stand-in for Minecraft's LivingEntityRenderState: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState {
}
