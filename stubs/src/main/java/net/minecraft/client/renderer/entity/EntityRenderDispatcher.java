/** Stand-in for Minecraft's EntityRenderDispatcher: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
}
