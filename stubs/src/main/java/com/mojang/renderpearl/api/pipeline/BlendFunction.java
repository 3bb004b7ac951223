/** Stand-in for Minecraft's BlendFunction: only what this mod uses; not the real library. */
package com.mojang.renderpearl.api.pipeline;

public enum BlendFunction {
    LIGHTNING, TRANSLUCENT, ADDITIVE, OVERLAY
}
