/** Stand-in for Minecraft's TextureTarget: only what this mod uses; not the real library. */
package com.mojang.blaze3d.pipeline;

public class TextureTarget {
}
