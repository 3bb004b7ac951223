/** Stand-in for Minecraft's PartDefinition: only what this mod uses; not the real library. */
package net.minecraft.client.model.geom.builders;

public class PartDefinition {
}
