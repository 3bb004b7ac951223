/** Stand-in for Minecraft's MeshData: only what this mod uses; not the real library. */
package com.mojang.blaze3d.vertex;

import java.util.List;

/** A built mesh: its vertex positions and count. */
public class MeshData implements AutoCloseable {
    private final VertexFormat format;
    private final List<float[]> positions;

    public MeshData(VertexFormat format, List<float[]> positions) {
        this.format = format;
        this.positions = positions;
    }

    public VertexFormat format() { return format; }
    public int vertexCount() { return positions.size(); }
    public List<float[]> positions() { return positions; }

    @Override
    public void close() {}
}
