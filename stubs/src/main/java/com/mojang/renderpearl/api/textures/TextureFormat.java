/** Stand-in for Minecraft's TextureFormat: only what this mod uses; not the real library. */
package com.mojang.renderpearl.api.textures;

public enum TextureFormat {
    RGBA8, RED8, DEPTH32
}
