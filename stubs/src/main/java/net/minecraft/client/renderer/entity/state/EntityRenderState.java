/** Stand-in for Minecraft's EntityRenderState: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
}
