/** Stand-in for Minecraft's Biome: only what this mod uses; not the real library. */
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/**
 * A biome: the stand-in keeps its base temperature, its placed features by generation step and its mob spawns (none
 * of its own; the server sets them with the biome modifications applied).
 */
public class Biome {
    /**
     * A biome named by id in the biome registry. A name the registry does not hold yet (no
     * {@code worldgen/biome} file ships it) is entered with a default biome.
     */
    public static final Codec<Holder<Biome>> CODEC = Codec.STRING.comapFlatMap(Biome::byName,
            h -> h.unwrapKey().map(k -> k.identifier().toString()).orElse("minecraft:plains"));

    private final float temperature;
    private final List<List<ResourceKey<PlacedFeature>>> features;
    private MobSpawnSettings mobSettings = MobSpawnSettings.EMPTY;

    public Biome() {
        this(0.8F, List.of());
    }

    public Biome(float temperature, List<List<ResourceKey<PlacedFeature>>> features) {
        this.temperature = temperature;
        this.features = features;
    }

    private static DataResult<Holder<Biome>> byName(String name) {
        Identifier id = Identifier.tryParse(name);
        if (id == null) return DataResult.error(() -> "Not a biome id: " + name);
        Registry<Biome> reg = new RegistryAccess().lookupOrThrow(Registries.BIOME);
        Holder<Biome> h = reg.get(id).map(r -> (Holder<Biome>) r).orElseGet(() -> Registry.registerForHolder(reg, id, new Biome()));
        return DataResult.success(h);
    }

    /** The placed features of each generation step, in the steps' order. */
    public List<List<ResourceKey<PlacedFeature>>> features() {
        return features;
    }

    public MobSpawnSettings getMobSettings() {
        return mobSettings;
    }

    /** Host side: the spawns as the biome modifications leave them, set when the server starts. */
    public void setMobSettings(MobSpawnSettings mobSettings) {
        this.mobSettings = mobSettings;
    }

    public float getBaseTemperature() {
        return temperature;
    }

    /** Colder with height above sea level: snow falls where the adjusted temperature is below 0.15. */
    public boolean coldEnoughToSnow(BlockPos pos, int seaLevel) {
        float t = temperature;
        if (pos.getY() > seaLevel + 17) t -= (pos.getY() - seaLevel - 17) * 0.00125F;
        return t < 0.15F;
    }
}
