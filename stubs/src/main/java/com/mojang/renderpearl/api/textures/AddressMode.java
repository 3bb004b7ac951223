/** Stand-in for Minecraft's AddressMode: only what this mod uses; not the real library. */
package com.mojang.renderpearl.api.textures;

public enum AddressMode {
    REPEAT, CLAMP_TO_EDGE
}
