/** Stand-in for Minecraft's DensityVolume: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen.densityfunction;

/** A box of block positions to sample: origin and size, x fastest then z then y. */
public record DensityVolume(int minX, int minY, int minZ, int sizeX, int sizeY, int sizeZ) {
    public int size() {
        return sizeX * sizeY * sizeZ;
    }

    public int x(int index) {
        return minX + index % sizeX;
    }

    public int z(int index) {
        return minZ + index / sizeX % sizeZ;
    }

    public int y(int index) {
        return minY + index / (sizeX * sizeZ);
    }
}
