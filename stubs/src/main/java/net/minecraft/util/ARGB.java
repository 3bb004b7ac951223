/** Stand-in for Minecraft's ARGB: only what this mod uses; not the real library. Packed 0xAARRGGBB colour math. */
package net.minecraft.util;

public final class ARGB {
    private ARGB() {
    }

    public static int alpha(int c) {
        return c >>> 24;
    }

    public static int red(int c) {
        return c >> 16 & 0xFF;
    }

    public static int green(int c) {
        return c >> 8 & 0xFF;
    }

    public static int blue(int c) {
        return c & 0xFF;
    }

    public static int color(int a, int r, int g, int b) {
        return (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
    }

    public static int color(int a, int rgb) {
        return (a & 0xFF) << 24 | (rgb & 0xFFFFFF);
    }

    public static int opaque(int rgb) {
        return rgb | 0xFF000000;
    }

    public static int white(float alpha) {
        return color(Math.round(Mth.clamp(alpha, 0.0F, 1.0F) * 255.0F), 0xFFFFFF);
    }

    public static int multiply(int a, int b) {
        return color(alpha(a) * alpha(b) / 255, red(a) * red(b) / 255, green(a) * green(b) / 255, blue(a) * blue(b) / 255);
    }

    public static int scaleRGB(int c, float f) {
        return color(alpha(c), Mth.clamp((int) (red(c) * f), 0, 255), Mth.clamp((int) (green(c) * f), 0, 255),
                Mth.clamp((int) (blue(c) * f), 0, 255));
    }
}
