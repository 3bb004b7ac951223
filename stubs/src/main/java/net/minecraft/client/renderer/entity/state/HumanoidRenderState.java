/** Stand-in for Minecraft's HumanoidRenderState: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.entity.state;

public class HumanoidRenderState {
}
