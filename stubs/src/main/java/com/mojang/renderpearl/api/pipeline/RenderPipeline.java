/** Stand-in for Minecraft's RenderPipeline: only what this mod uses; not the real library. */
package com.mojang.renderpearl.api.pipeline;

public class RenderPipeline {
    public static class Builder {
    }
    public static class Snippet {
    }
}
