/** Stand-in for Minecraft's ArmedEntityRenderState: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.entity.state;

public class ArmedEntityRenderState {
}
