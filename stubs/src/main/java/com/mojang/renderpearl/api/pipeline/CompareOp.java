/** Stand-in for Minecraft's CompareOp: only what this mod uses; not the real library. */
package com.mojang.renderpearl.api.pipeline;

public enum CompareOp {
    ALWAYS_PASS, LESS_THAN, LESS_THAN_OR_EQUAL, EQUAL, GREATER_THAN, GREATER_THAN_OR_EQUAL, NEVER_PASS
}
