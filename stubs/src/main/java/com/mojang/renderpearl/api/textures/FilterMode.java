/** Stand-in for Minecraft's FilterMode: only what this mod uses; not the real library. */
package com.mojang.renderpearl.api.textures;

public enum FilterMode {
    NEAREST, LINEAR
}
