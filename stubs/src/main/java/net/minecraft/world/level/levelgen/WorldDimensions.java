/** Stand-in for Minecraft's WorldDimensions: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen;

import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.LevelStem;

/** The dimensions a world is made with. */
public record WorldDimensions(Map<ResourceKey<LevelStem>, LevelStem> dimensions) {
}
