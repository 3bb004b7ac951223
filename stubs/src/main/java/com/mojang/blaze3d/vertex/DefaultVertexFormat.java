/** Stand-in for Minecraft's DefaultVertexFormat: only what this mod uses; not the real library. */
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
}
