/** Stand-in for Minecraft's DensitySampler: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen.densityfunction;

/** A compiled density function: one value at a time or a whole volume. */
public interface DensitySampler {
    float sampleValue(SamplerContext context, int x, int y, int z);

    void sampleVolume(SamplerContext context, DensityBuffer buffer, DensityVolume volume);

    /** Fills the buffer by sampling each position of the volume in turn. */
    static void sampleVolumeNaive(SamplerContext context, DensityBuffer buffer, DensityVolume volume, DensitySampler sampler) {
        for (int i = 0; i < volume.size(); i++) {
            buffer.set(i, sampler.sampleValue(context, volume.x(i), volume.y(i), volume.z(i)));
        }
    }
}
