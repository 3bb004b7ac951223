/** Stand-in for Minecraft's NativeImage: only what this mod uses; not the real library. */
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;

/** An image held as ARGB ints in memory; PNG read and write go through ImageIO. */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    /**
     * The clear flag is ignored: a new Java array is always zero, so every pixel starts as 0,
     * where Minecraft leaves the memory as it was unless clear is true.
     */
    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("not an image");
        NativeImage out = new NativeImage(img.getWidth(), img.getHeight(), false);
        for (int y = 0; y < out.height; y++) {
            for (int x = 0; x < out.width; x++) out.pixels[y * out.width + x] = img.getRGB(x, y);
        }
        return out;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    public int getPixel(int x, int y) {
        check(x, y);
        return pixels[y * width + x];
    }

    public void setPixel(int x, int y, int argb) {
        check(x, y);
        pixels[y * width + x] = argb;
    }

    public void fillRect(int x, int y, int w, int h, int argb) {
        for (int j = y; j < y + h; j++) for (int i = x; i < x + w; i++) setPixel(i, j, argb);
    }

    private void check(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") is outside (" + width + ", " + height + ")");
        }
    }

    public void writeToFile(Path file) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, width, height, pixels, 0, width);
        try (var out = Files.newOutputStream(file)) {
            ImageIO.write(img, "png", out);
        }
    }

    /**
     * Nothing is freed here because the pixels live in a Java array; Minecraft's close releases
     * native memory.
     */
    @Override
    public void close() {}
}
