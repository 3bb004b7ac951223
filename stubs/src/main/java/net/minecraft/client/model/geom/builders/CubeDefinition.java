/** Stand-in for Minecraft's CubeDefinition: only what this mod uses; not the real library. */
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

/** One box before baking. */
public record CubeDefinition(int u, int v, float x, float y, float z, float w, float h, float d,
                             CubeDeformation grow, boolean mirror) {
    public ModelPart.Cube bake(int texWidth, int texHeight) {
        return new ModelPart.Cube(u, v, x, y, z, w, h, d, grow.growX(), grow.growY(), grow.growZ(), mirror,
                texWidth, texHeight);
    }
}
