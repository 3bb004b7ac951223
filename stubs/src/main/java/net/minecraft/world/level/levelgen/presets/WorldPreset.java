/** Stand-in for Minecraft's WorldPreset: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen.presets;

import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldDimensions;

/** A named set of dimensions a world can be created with. */
public class WorldPreset {
    private final Map<ResourceKey<LevelStem>, LevelStem> dimensions;

    public WorldPreset(Map<ResourceKey<LevelStem>, LevelStem> dimensions) {
        this.dimensions = Map.copyOf(dimensions);
    }

    public WorldDimensions createWorldDimensions() {
        return new WorldDimensions(dimensions);
    }
}
