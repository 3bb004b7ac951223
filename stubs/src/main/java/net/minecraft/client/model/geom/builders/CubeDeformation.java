/** Stand-in for Minecraft's CubeDeformation: only what this mod uses; not the real library. */
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
}
