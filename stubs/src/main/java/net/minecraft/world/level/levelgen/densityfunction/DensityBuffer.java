/** Stand-in for Minecraft's DensityBuffer: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen.densityfunction;

/** The values sampled over a volume, one per position. */
public final class DensityBuffer {
    private final float[] values;

    public DensityBuffer(int size) {
        this.values = new float[size];
    }

    public float get(int index) {
        return values[index];
    }

    public void set(int index, float value) {
        values[index] = value;
    }

    public int size() {
        return values.length;
    }
}
