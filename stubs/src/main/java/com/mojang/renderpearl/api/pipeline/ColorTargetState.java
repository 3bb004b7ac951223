/** Stand-in for Minecraft's ColorTargetState: only what this mod uses; not the real library. */
package com.mojang.renderpearl.api.pipeline;

public record ColorTargetState(BlendFunction blendFunction) {
}
