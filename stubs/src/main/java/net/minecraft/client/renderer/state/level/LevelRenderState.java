/** Stand-in for Minecraft's LevelRenderState: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.state.level;

/** What one level frame is drawn from; the mod reads its camera. */
public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
