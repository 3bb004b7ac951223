/** Stand-in for Minecraft's CommandEncoder: only what this mod uses; not the real library. */
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

/** Opens render passes that draw nothing. */
public class CommandEncoder {
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<?> clearColor,
                                       GpuTextureView depth, OptionalDouble clearDepth) {
        return new RenderPass(label.get());
    }
}
