/** Stand-in for Minecraft's RenderSystem: only what this mod uses; not the real library. */
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.GpuDevice;
import com.mojang.renderpearl.api.commands.RenderPass;

/** The render thread's globals: a device that draws nothing and the sampler cache. */
public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();

    private RenderSystem() {}

    public static GpuDevice getDevice() { return DEVICE; }
    public static SamplerCache getSamplerCache() { return SAMPLERS; }
    public static void bindDefaultUniforms(RenderPass pass) {}
    public static boolean isOnRenderThread() { return true; }
}
