/** Stand-in for Minecraft's LevelRenderer: only what this mod uses; not the real library. */
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;

/** The level renderer: draws nothing, holds the entity render dispatcher. */
public class LevelRenderer {
    private final EntityRenderDispatcher entityRenderDispatcher;

    public LevelRenderer(EntityRenderDispatcher entityRenderDispatcher) {
        this.entityRenderDispatcher = entityRenderDispatcher;
    }

    public EntityRenderDispatcher entityRenderDispatcher() { return entityRenderDispatcher; }
}
