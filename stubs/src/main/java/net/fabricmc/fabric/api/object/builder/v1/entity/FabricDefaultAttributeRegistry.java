/** Stand-in for Fabric API's FabricDefaultAttributeRegistry: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.object.builder.v1.entity;

public class FabricDefaultAttributeRegistry {
}
