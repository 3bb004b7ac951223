/** Stand-in for Fabric API's BiomeSelectionContext: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.biome.v1;

public class BiomeSelectionContext {
}
