/** Stand-in for Minecraft's BiomeSource: only what this mod uses; not the real library. */
package net.minecraft.world.level.biome;

import com.mojang.serialization.MapCodec;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.core.Holder;

/** Where a generator's biomes come from. */
public abstract class BiomeSource {
    private Set<Holder<Biome>> possible;

    protected abstract MapCodec<? extends BiomeSource> codec();

    protected abstract Stream<Holder<Biome>> collectPossibleBiomes();

    public abstract BiomeResolver createResolver(Climate.Sampler sampler);

    public Set<Holder<Biome>> possibleBiomes() {
        // The set is built lazily without locking and stays mutable; the game memoizes an
        // immutable set.
        if (possible == null) possible = collectPossibleBiomes().collect(Collectors.toCollection(LinkedHashSet::new));
        return possible;
    }

    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        return createResolver(sampler).getNoiseBiome(quartX, quartY, quartZ);
    }
}
