/** Stand-in for Minecraft's OverlayTexture: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.texture;

/** Packs the hurt-flash overlay coordinates. */
public final class OverlayTexture {
    public static final int NO_WHITE_U = 0;
    public static final int RED_OVERLAY_V = 3;
    public static final int WHITE_OVERLAY_V = 10;
    public static final int NO_OVERLAY = pack(NO_WHITE_U, WHITE_OVERLAY_V);

    private OverlayTexture() {}

    public static int pack(int u, int v) {
        return u | v << 16;
    }

    public static int pack(float whiteOverlay, boolean hurt) {
        return pack(u(whiteOverlay), v(hurt));
    }

    public static int u(float whiteOverlay) {
        return (int) (whiteOverlay * 15.0F);
    }

    public static int v(boolean hurt) {
        return hurt ? RED_OVERLAY_V : WHITE_OVERLAY_V;
    }
}
