/** Stand-in for Minecraft's PlayerRenderState: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.state.level;

public class PlayerRenderState {
}
