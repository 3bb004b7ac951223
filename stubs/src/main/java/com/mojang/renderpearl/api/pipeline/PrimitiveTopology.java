/** Stand-in for Minecraft's PrimitiveTopology: only what this mod uses; not the real library. */
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology {
    QUADS, TRIANGLES, TRIANGLE_STRIP, LINES, DEBUG_LINES
}
