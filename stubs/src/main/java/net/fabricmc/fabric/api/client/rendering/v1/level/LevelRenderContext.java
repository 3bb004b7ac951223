/** Stand-in for Fabric API's LevelRenderContext: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

/** What a level render hook is handed: the frame's state, the submit collector and the pose stack. */
public class LevelRenderContext {
    private final LevelRenderState levelState;
    private final SubmitNodeCollector submitNodeCollector;
    private final PoseStack poseStack;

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
}
