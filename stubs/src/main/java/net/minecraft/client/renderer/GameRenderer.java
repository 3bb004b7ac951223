/** Stand-in for Minecraft's GameRenderer: only what this mod uses; not the real library. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import net.minecraft.client.Camera;

/** Holds the main camera and the main target; draws nothing. */
public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final RenderTarget mainRenderTarget = new TextureTarget("Main", 854, 480, true);

    public Camera mainCamera() { return mainCamera; }
    public RenderTarget mainRenderTarget() { return mainRenderTarget; }
}
