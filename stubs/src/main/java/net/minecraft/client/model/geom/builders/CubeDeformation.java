/** Stand-in for Minecraft's CubeDeformation: only what this mod uses; not the real library. */
package net.minecraft.client.model.geom.builders;

/** How far a cube grows past its box on each axis. */
public record CubeDeformation(float growX, float growY, float growZ) {
    public static final CubeDeformation NONE = new CubeDeformation(0.0F);

    public CubeDeformation(float grow) {
        this(grow, grow, grow);
    }

    public CubeDeformation extend(float grow) {
        return new CubeDeformation(growX + grow, growY + grow, growZ + grow);
    }
}
