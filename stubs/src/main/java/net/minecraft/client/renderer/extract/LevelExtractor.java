/** Stand-in for Minecraft's LevelExtractor: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.extract;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.world.entity.Entity;

/** Gathers what the level renderer would draw; here it decides visibility and player state. */
public class LevelExtractor {
    private final LevelRenderer levelRenderer;
    private int rebuilds;

    public LevelExtractor(LevelRenderer levelRenderer) {
        this.levelRenderer = levelRenderer;
    }

    /** Marks every chunk for a rebuild (counted, as nothing is meshed). */
    public void allChanged() { rebuilds++; }
    public int rebuilds() { return rebuilds; }

    protected boolean isEntityVisible(Entity entity, Frustum frustum, double camX, double camY, double camZ,
                                      float partialTick, long discard) {
        return levelRenderer.entityRenderDispatcher().shouldRender(entity, frustum, camX, camY, camZ, partialTick);
    }

    protected void extractPlayerState(Camera camera, DeltaTracker delta, float partialTick, PlayerRenderState state) {
        state.isOnFire = camera.entity() != null && camera.entity().isOnFire();
    }
}
