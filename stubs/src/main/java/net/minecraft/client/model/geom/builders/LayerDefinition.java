/** Stand-in for Minecraft's LayerDefinition: only what this mod uses; not the real library. */
package net.minecraft.client.model.geom.builders;

public class LayerDefinition {
}
