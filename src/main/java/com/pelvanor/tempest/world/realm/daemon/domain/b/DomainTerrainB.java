/*
 * Density function, serialised as a layout plus a channel name, that reports either the domain
 * ground or the floating rock at each block position through TerrainB. Compiling looks up the
 * shared DomainsB model for the layout once. The returned sampler answers single points through
 * value and fills volumes one point at a time through the naive helper.
 */
package com.pelvanor.tempest.world.realm.daemon.domain.b;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.world.realm.daemon.DaemonLayout;

import net.minecraft.util.Interval;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/**
 * Exposes the domain terrain to the noise pipeline as a density function.
 */
public record DomainTerrainB(DaemonLayout layout, DomainTerrainB.Channel channel) implements DensityFunction {
    /**
     * Reads the fields "layout" and "channel"; the channel accepts only the serialized names of
     * the enum, "land" or "floaters".
     */
    public static final MapCodec<DomainTerrainB> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                    DaemonLayout.CODEC.fieldOf("layout").forGetter(DomainTerrainB::layout),
                    DomainTerrainB.Channel.CODEC.fieldOf("channel").forGetter(DomainTerrainB::channel))
            .apply(i, DomainTerrainB::new));

    /** Which part of the terrain is sampled: the ground, or the floating rock above it. */
    public enum Channel implements StringRepresentable {
        LAND("land"),
        FLOATERS("floaters");

        public static final Codec<Channel> CODEC = StringRepresentable.fromEnum(Channel::values);
        private final String name;

        Channel(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    float value(DomainsB.Model m, int x, int y, int z) {
        // LAND reads TerrainB.land, and FLOATERS reads TerrainB.floaters.
        return channel == Channel.LAND ? TerrainB.land(m, x, y, z) : TerrainB.floaters(m, x, y, z);
    }

    @Override
    public DensitySampler compileSampler(DensityFunction.CompileContext context) {
        // The anonymous sampler captures this record and the model, so each sample skips the
        // synchronized model lookup in DomainsB.
        DomainTerrainB self = this;
        DomainsB.Model m = DomainsB.model(layout);
        return new DensitySampler() {
            @Override
            public float sampleValue(SamplerContext ctx, int x, int y, int z) {
                return self.value(m, x, y, z);
            }

            @Override
            public void sampleVolume(
                    SamplerContext ctx,
                    DensityBuffer buffer,
                    DensityVolume volume) {
                DensitySampler.sampleVolumeNaive(ctx, buffer, volume, this);
            }
        };
    }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        // Returns itself because the record holds no child density functions, only a layout and a
        // channel.
        return this;
    }

    @Override
    public Interval range() {
        // These fixed bounds are what the pipeline is told; the values from TerrainB are not
        // clamped to them here.
        return channel == Channel.LAND
                ? Interval.of(-6.0F, 8.0F)
                : Interval.of(-2.0F, 2.0F);
    }

    @Override
    public int domainAxes() {
        return 7;
    }

    @Override
    public MapCodec<? extends DensityFunction> codec() {
        return CODEC;
    }
}
