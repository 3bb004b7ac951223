/*
 * Decodes a PNG stream into an array of packed integer pixels for layout images. read walks the
 * chunks, keeping the header's size and colour type and concatenating the data chunks. It then
 * inflates the joined data, reverses each row's filter against the previous reconstructed row, and
 * packs each pixel's channel bytes into one int. Any input other than 8-bit, non-interlaced
 * grayscale, RGB or RGBA is rejected with an IOException.
 */
package com.pelvanor.tempest.world.gen;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * A minimal PNG reader for layout images: 8-bit grayscale, RGB or RGBA, not interlaced,
 * straight through the inflater and the five filters.
 */
final class LayoutPng {

    private LayoutPng() {
    }

    /** Pixels with their channel bytes packed lowest-first; {@code width * height} entries. */
    record Image(int width, int height, int[] pixels) {
    }

    static Image read(InputStream raw) throws IOException {
        DataInputStream in = new DataInputStream(raw);
        // The first eight bytes must match the PNG signature exactly. readLong reads them
        // big-endian.
        if (in.readLong() != 0x89504E470D0A1A0AL) throw new IOException("not a PNG");
        int width = 0, height = 0, channels = 0;
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        // Each chunk consists of a length, a type, a body and a four-byte checksum. Chunks of any
        // other type are read and dropped. The loop ends only at the end chunk, so a stream
        // without one hits an EOFException from DataInputStream.
        while (true) {
            int len = in.readInt();
            int type = in.readInt();
            byte[] body = in.readNBytes(len);
            if (body.length != len) throw new IOException("truncated PNG");
            in.readInt(); // crc, not checked
            if (type == 0x49484452) {
                width = bigEndianInt(body, 0); height = bigEndianInt(body, 4);
                // Header bytes 8, 9 and 12 hold the bit depth, colour type and interlace method.
                // The colour type fixes the number of bytes per pixel.
                int depth = body[8] & 0xff, colour = body[9] & 0xff, interlace = body[12] & 0xff;
                if (depth != 8 || interlace != 0)
                    throw new IOException("layout PNGs must be 8-bit, not interlaced");
                channels = switch (colour) {
                    case 0 -> 1; // grayscale
                    case 2 -> 3; // RGB
                    case 6 -> 4; // RGBA
                    default -> throw new IOException("unsupported PNG colour type " + colour);
                };
            } else if (type == 0x49444154) {
                idat.write(body);
            } else if (type == 0x49454E44) {
                break;
            }
        }
        int stride = width * channels;
        // Each inflated row carries one leading filter-type byte before its stride bytes. For
        // example, a 3-pixel RGB row takes 1 + 9 = 10 bytes.
        byte[] data = new byte[(stride + 1) * height];
        Inflater inf = new Inflater();
        try {
            inf.setInput(idat.toByteArray());
            int off = 0;
            // Inflation continues until the buffer is full or the stream ends. A zero return while
            // the inflater wants input or a dictionary means no further progress is possible, so
            // the loop stops and the length check below reports the shortfall.
            while (off < data.length && !inf.finished()) {
                int n = inf.inflate(data, off, data.length - off);
                if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break;
                off += n;
            }
            if (off != data.length) throw new IOException("PNG data too short");
        } catch (DataFormatException e) {
            throw new IOException("bad PNG data", e);
        } finally {
            inf.end();
        }
        int[] px = new int[width * height];
        // prev starts as zeros, which is what the filters take as the row above the first row. The
        // buffers swap after each row so that prev always holds the last reconstructed row.
        byte[] prev = new byte[stride];
        byte[] cur = new byte[stride];
        for (int y = 0; y < height; y++) {
            int base = y * (stride + 1);
            int filter = data[base] & 0xff;
            System.arraycopy(data, base + 1, cur, 0, stride);
            unfilter(filter, cur, prev, channels);
            // Bytes come in pixel-interleaved; each pixel's channels are packed
            // 8 bits apiece, first channel lowest.
            int i = 0;
            for (int x = 0; x < width; x++) {
                int v = 0;
                // For example, RGB bytes 0x10, 0x20, 0x30 pack to 0x302010, and a grayscale byte
                // 0x7F stays 0x7F.
                for (int c = 0; c < channels; c++) v |= (cur[i++] & 0xff) << (8 * c);
                px[y * width + x] = v;
            }
            byte[] t = prev; prev = cur; cur = t;
        }
        return new Image(width, height, px);
    }

    /** The five PNG filters, reconstructing in place. {@code cur} arrives filtered. */
    private static void unfilter(int filter, byte[] cur, byte[] prev, int bpp) throws IOException {
        int n = cur.length;
        switch (filter) {
            case 0 -> {}
            case 1 -> { // Sub
                // Byte addition wraps modulo 256, as the filters expect. The first bpp bytes have
                // no left neighbour and stay as they are.
                for (int i = bpp; i < n; i++) cur[i] += cur[i - bpp];
            }
            case 2 -> { // Up
                for (int i = 0; i < n; i++) cur[i] += prev[i];
            }
            case 3 -> { // Average
                for (int i = 0; i < n; i++) {
                    // Left and up are read as unsigned values and their floor average is added.
                    // For example, left 200 and up 101 add 150.
                    int left = i >= bpp ? cur[i - bpp] & 0xff : 0;
                    cur[i] += (byte) ((left + (prev[i] & 0xff)) >>> 1);
                }
            }
            case 4 -> { // Paeth
                for (int i = 0; i < n; i++) {
                    int a = i >= bpp ? cur[i - bpp] & 0xff : 0;
                    int b = prev[i] & 0xff;
                    int c = i >= bpp ? prev[i - bpp] & 0xff : 0;
                    int p = a + b - c;
                    int pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - c);
                    // Picks whichever of left, up or upper-left is closest to p, preferring left
                    // and then up on ties. For example, a 10, b 20 and c 15 give p 15, which picks
                    // c.
                    int pr = (pa <= pb && pa <= pc) ? a : (pb <= pc ? b : c);
                    cur[i] += (byte) pr;
                }
            }
            default -> throw new IOException("bad PNG filter " + filter);
        }
    }

    private static int bigEndianInt(byte[] b, int o) {
        // Reads four bytes as an unsigned big-endian int, the byte order PNG uses for header
        // fields.
        return ((b[o] & 0xff) << 24) | ((b[o + 1] & 0xff) << 16) | ((b[o + 2] & 0xff) << 8) | (b[o + 3] & 0xff);
    }
}
