/** Stand-in for Minecraft's VertexFormat: only what this mod uses; not the real library. */
package com.mojang.blaze3d.vertex;

import java.util.List;

/** The elements one vertex holds, in order. */
public record VertexFormat(String name, List<String> elements, int vertexSize) {
}
