/** Stand-in for Minecraft's GameRenderer: only what this mod uses; not the real library. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Camera;
import net.minecraft.resources.Identifier;

/** Holds the main camera and the main target, and applies the frame's post effects; draws nothing. */
public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final RenderTarget mainRenderTarget = new TextureTarget("Main", 854, 480, true);
    private List<Identifier> postEffects = List.of();

    public Camera mainCamera() { return mainCamera; }
    public RenderTarget mainRenderTarget() { return mainRenderTarget; }

    /** The post effects this frame asks for, in order: the game's own are none here (no entity is spectated). */
    public List<Identifier> requestedPostEffects(float partialTick) {
        return new ArrayList<>();
    }

    /** Applies the requested post effects over the level frame, in order (nothing is drawn). */
    public void applyPostEffects(float partialTick) {
        postEffects = List.copyOf(requestedPostEffects(partialTick));
    }

    /** The post effects the last level frame applied. */
    public List<Identifier> postEffects() { return postEffects; }
}
