/*
 * Turns the per-column values of a DaemonLayout into a density function. The chosen channel
 * decides whether height, jag or islands is read. The compiled sampler ignores y and the sampler
 * context, so every block in a column gets the same value. Volume sampling goes through the
 * library's naive helper, which feeds each point back into that same per-point method.
 */
package com.pelvanor.tempest.world.realm.daemon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.Interval;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/**
 * <p><b>The daemon realm's surface and sky heights, evaluated straight off {@link DaemonLayout}.</b>
 * Each channel reads one of the layout's per-column values; the value depends only on x and z.
 */
public record DaemonGround(DaemonLayout layout, DaemonGround.Channel channel) implements DensityFunction {

    /**
     * Both fields are required: a layout to read from and the channel to read.
     */
    public static final MapCodec<DaemonGround> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            DaemonLayout.CODEC.fieldOf("layout").forGetter(DaemonGround::layout),
            Channel.CODEC.fieldOf("channel").forGetter(DaemonGround::channel))
        .apply(i, DaemonGround::new));

    public enum Channel implements StringRepresentable {
        /**
         * These lowercase names are the strings the codec accepts for the channel field.
         */
        HEIGHT("height"), JAG("jag"), ISLANDS("islands");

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

    /**
     * Each layout value is computed as a double and narrowed to float, and y is never consulted.
     */
    float value(int x, int z) {
        return switch (channel) {
            case HEIGHT -> (float) layout.height(x, z);
            case JAG -> (float) layout.jag(x, z);
            case ISLANDS -> (float) layout.islands(x, z);
        };
    }

    @Override
    public DensitySampler compileSampler(DensityFunction.CompileContext context) {
        // The anonymous sampler calls back into the record through this reference, so it always
        // reads this instance's layout and channel.
        final DaemonGround self = this;
        return new DensitySampler() {
            @Override
            public float sampleValue(SamplerContext ctx, int x, int y, int z) {
                return self.value(x, z);
            }

            @Override
            public void sampleVolume(SamplerContext ctx, DensityBuffer buffer, DensityVolume volume) {
                // No batching: the helper is handed this sampler and uses it to fill the buffer
                // over the volume.
                DensitySampler.sampleVolumeNaive(ctx, buffer, volume, this);
            }
        };
    }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        // The function has no child density functions, so there is nothing for the rule to rewrite
        // and it returns itself unchanged.
        return this;
    }

    @Override
    public Interval range() {
        return switch (channel) {
            // These fixed bounds are what the density system is told about each channel, so they
            // must keep enclosing whatever the matching layout method can return.
            case HEIGHT -> Interval.of(-49.0F, 300.0F);
            case JAG -> Interval.of(0.0F, 2.01F);
            case ISLANDS -> Interval.of(0.0F, 1.51F);
        };
    }

    @Override
    public int domainAxes() {
        return 5;
    }

    @Override
    public MapCodec<? extends DensityFunction> codec() {
        return CODEC;
    }
}
