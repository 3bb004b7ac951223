/** Stand-in for Fabric API's LevelRenderContext: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

/** What a level render hook is handed: the frame's state, the submit collector, the pose stack and the buffers. */
public class LevelRenderContext {
    private final LevelRenderState levelState;
    private final SubmitNodeCollector submitNodeCollector;
    private final PoseStack poseStack;
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public LevelRenderContext(LevelRenderState levelState, SubmitNodeCollector submitNodeCollector, PoseStack poseStack) {
        this.levelState = levelState;
        this.submitNodeCollector = submitNodeCollector;
        this.poseStack = poseStack;
    }

    public LevelRenderState levelState() {
        return levelState;
    }

    public SubmitNodeCollector submitNodeCollector() {
        return submitNodeCollector;
    }

    public PoseStack poseStack() {
        return poseStack;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}
