/** Stand-in for Minecraft's UniformType: only what this mod uses; not the real library. */
package com.mojang.renderpearl.api.pipeline;

public enum UniformType {
    UNIFORM_BUFFER, COMBINED_IMAGE_SAMPLER, TEXEL_BUFFER
}
