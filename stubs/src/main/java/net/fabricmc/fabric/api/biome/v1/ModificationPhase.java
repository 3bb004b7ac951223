/** Stand-in for Fabric API's ModificationPhase: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.biome.v1;

/** The order biome modifications run in. */
public enum ModificationPhase {
    ADDITIONS,
    REMOVALS,
    REPLACEMENTS,
    POST_PROCESSING
}
