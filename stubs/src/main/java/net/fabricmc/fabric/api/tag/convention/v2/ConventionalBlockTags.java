/** Stand-in for Fabric API's ConventionalBlockTags: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.tag.convention.v2;

public class ConventionalBlockTags {
}
