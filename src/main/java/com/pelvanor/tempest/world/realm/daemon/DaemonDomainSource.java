package com.pelvanor.tempest.world.realm.daemon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

/**
 * <p><b>The daemon realm's biome source.</b> Every column gets the abyss biome, the rim biome, or the
 * biome of the {@link DaemonLayout} domain it lies in.
 *
 * <p>{@code domains} and {@code layout} are linked by their {@code colour} keys: a domain in the layout
 * whose colour has no entry in {@code domains} makes decoding fail ("has no biome for the domain"),
 * with the key named.
 */
public final class DaemonDomainSource extends BiomeSource {

    public static final MapCodec<DaemonDomainSource> CODEC = RecordCodecBuilder.<DaemonDomainSource>mapCodec(i -> i.group(
            Biome.CODEC.fieldOf("abyss").forGetter(s -> s.abyss),
            Biome.CODEC.fieldOf("rim").forGetter(s -> s.rim),
            Codec.unboundedMap(Codec.STRING, Biome.CODEC).fieldOf("domains").forGetter(s -> s.byColour),
            DaemonLayout.CODEC.fieldOf("layout").forGetter(s -> s.layout))
        .apply(i, DaemonDomainSource::new))
        // keyed by the layout's colour, so a domain without a biome is rejected here
        .validate(s -> s.missing == null
            ? DataResult.success(s)
            : DataResult.<DaemonDomainSource>error(
                () -> "daemon_domains has no biome for the domain " + s.missing));

    final Holder<Biome> abyss;
    final Holder<Biome> rim;
    final Map<String, Holder<Biome>> byColour;
    final DaemonLayout layout;
    private final List<Holder<Biome>> ordered;
    private final String missing;

    DaemonDomainSource(Holder<Biome> abyss, Holder<Biome> rim, Map<String, Holder<Biome>> byColour, DaemonLayout layout) {
        this.abyss = abyss;
        this.rim = rim;
        this.byColour = byColour;
        this.layout = layout;
        String missing = null;
        ArrayList<Holder<Biome>> ordered = new ArrayList<>();
        for (DaemonLayout.Domain d : layout.domains()) {
            // Colours in domains that no layout domain uses are ignored and raise no error.
            Holder<Biome> b = byColour.get(d.colour());
            if (b == null) {
                // Only the last missing colour is kept, so the error names one key even when
                // several lack a biome.
                missing = d.colour();
                b = this.rim; // placeholder: the codec's validation rejects this source
            }
            // ordered is indexed like layout.domains(), which lets biomeAt use a zone number
            // directly as a list index.
            ordered.add(b);
        }
        this.ordered = List.copyOf(ordered);
        this.missing = missing;
    }

    public DaemonLayout layout() {
        return layout;
    }

    public Holder<Biome> biomeAt(int x, int z) {
        int zone = layout.zone(x, z);
        // -2 is the abyss, -1 the rim, anything else the index of a domain
        return zone == -2 ? abyss : zone == -1 ? rim : ordered.get(zone);
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        // distinct() is needed because several domains may share one biome, or reuse the abyss or
        // rim biome.
        return Stream.concat(Stream.of(abyss, rim), ordered.stream()).distinct();
    }

    @Override
    public BiomeResolver createResolver(Climate.Sampler sampler) {
        // sampler and height ignored: each quart takes the biome at its centre column
        return (qx, y, qz) -> biomeAt(QuartPos.toBlock(qx) + 2, QuartPos.toBlock(qz) + 2);
    }
}
