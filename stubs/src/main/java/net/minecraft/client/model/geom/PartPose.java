/** Stand-in for Minecraft's PartPose: only what this mod uses; not the real library. */
package net.minecraft.client.model.geom;

public class PartPose {
}
