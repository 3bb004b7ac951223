package com.pelvanor.tempest.client.map;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.DynamicTexture;

/**
 * A square window of terrain, centred on a point and re-shaded whenever that
 * centre moves or the known terrain changes. Each texel is one block, shaded
 * by {@link ChunkColours#shaded} so slopes carry light and shadow.
 */
public final class BlockWindow {

    public final int size;
    private final boolean round;
    private final int unknown;
    private final DynamicTexture texture;

    /** World coordinate of the window's top-left texel. */
    private int x0 = Integer.MIN_VALUE;
    /**
     * Both corners start at MIN_VALUE and revision at -1, so the first call to centre re-fills
     * even with force unset.
     */
    private int z0 = Integer.MIN_VALUE;
    /** The {@link ChunkColours#revision} this was last filled against. */
    private int revision = -1;

    /** Total re-fills, and the cost of the last one. */
    public int fills;
    public long fillNanos;

    public BlockWindow(String name, int size, boolean round, int unknown) {
        this.size = size;
        this.round = round;
        this.unknown = unknown;
        this.texture = new DynamicTexture(() -> "pelvanor_tempest " + name, size, size, false);
    }

    public DynamicTexture texture() {
        return this.texture;
    }

    /** World X of the window's left edge. */
    public int x0() {
        return this.x0;
    }

    /** World Z of the window's top edge. */
    public int z0() {
        return this.z0;
    }

    /**
     * Repaint for a new centre if it has moved or the terrain has changed, or
     * always when {@code force} is set.
     *
     * @return whether the texture was re-filled
     */
    public boolean centre(int x, int z, boolean force) {
        // The centre lands on texel size / 2. With size 128 and x = 1000, x0 is 936 and the centre
        // is texel 64.
        int nx = x - this.size / 2;
        int nz = z - this.size / 2;
        // Nothing to do while the window stays put and no chunk has changed.
        if (!force && nx == this.x0 && nz == this.z0 && this.revision == ChunkColours.revision) {
            return false;
        }

        long t0 = System.nanoTime();
        this.x0 = nx;
        this.z0 = nz;
        this.revision = ChunkColours.revision;

        NativeImage img = this.texture.getPixels();
        // Radius squared in texels. Distances below are measured from texel centres (+0.5), so the
        // disc is symmetric about the middle of the square.
        float r2 = (this.size / 2.0f) * (this.size / 2.0f);
        for (int j = 0; j < this.size; j++) {
            for (int i = 0; i < this.size; i++) {
                // A round window leaves everything outside its disc transparent.
                if (this.round) {
                    float dx = i + 0.5f - this.size / 2.0f;
                    float dz = j + 0.5f - this.size / 2.0f;
                    if (dx * dx + dz * dz > r2) {
                        img.setPixel(i, j, 0);
                        continue;
                    }
                }
                int c = ChunkColours.shaded(this.x0 + i, this.z0 + j);
                // shaded returns 0 for an unread chunk or a column with no colour; those take the
                // unknown colour rather than going transparent.
                img.setPixel(i, j, c == 0 ? this.unknown : MapStyle.ink(c));
            }
        }
        // Upload once, after every texel is written.
        this.texture.upload();

        this.fills++;
        this.fillNanos = System.nanoTime() - t0;
        return true;
    }

    public void close() {
        this.texture.close();
    }
}
