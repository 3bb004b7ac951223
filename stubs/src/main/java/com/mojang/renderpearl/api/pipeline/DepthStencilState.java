/** Stand-in for Minecraft's DepthStencilState: only what this mod uses; not the real library. */
package com.mojang.renderpearl.api.pipeline;

public record DepthStencilState(CompareOp depthTest, boolean writeDepth, float depthBiasScaleFactor, float depthBiasConstant) {
    public DepthStencilState(CompareOp depthTest, boolean writeDepth) {
        this(depthTest, writeDepth, 0f, 0f);
    }
}
