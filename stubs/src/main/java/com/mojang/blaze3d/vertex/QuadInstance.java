/** Stand-in for Minecraft's QuadInstance: only what this mod uses; not the real library. */
package com.mojang.blaze3d.vertex;

/** Per-vertex colour and light of one placed quad. */
public class QuadInstance {
    private final int[] colors = {-1, -1, -1, -1};
    private final int[] lights = new int[4];

    public int getColor(int vertex) { return colors[vertex]; }
    public void setColor(int vertex, int argb) { colors[vertex] = argb; }
    public int getLight(int vertex) { return lights[vertex]; }
    public void setLight(int vertex, int light) { lights[vertex] = light; }

    /** The vertex light, raised to at least the quad's own emission on both block and sky. */
    public int getLightCoordsWithEmission(int vertex, int emission) {
        int light = lights[vertex];
        if (emission <= 0) return light;
        int block = Math.max(light & 0xFFFF, emission << 4);
        int sky = Math.max(light >> 16 & 0xFFFF, emission << 4);
        return block | sky << 16;
    }
}
