/** Stand-in for Minecraft's RenderPass: only what this mod uses; not the real library. */
package com.mojang.renderpearl.api.commands;

/** A render pass: draw calls do nothing. */
public class RenderPass implements AutoCloseable {
    private final String label;

    public RenderPass(String label) { this.label = label; }

    public String label() { return label; }

    @Override
    public void close() {}
}
