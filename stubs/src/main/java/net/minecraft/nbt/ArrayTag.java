/** Stand-in for Minecraft's array tags (byte, int and long arrays); not the real library. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * One class stands for Minecraft's byte, int and long array tags, stores every element as a long
 * and narrows it according to its id.
 */
public final class ArrayTag implements Tag {
    private final byte id;
    private final long[] values;

    public ArrayTag(byte id, long[] values) {
        this.id = id;
        this.values = values;
    }

    public static ArrayTag ofInts(int[] v) {
        return new ArrayTag(TAG_INT_ARRAY, Arrays.stream(v).asLongStream().toArray());
    }

    public static ArrayTag ofBytes(byte[] v) {
        long[] out = new long[v.length];
        for (int i = 0; i < v.length; i++) out[i] = v[i];
        return new ArrayTag(TAG_BYTE_ARRAY, out);
    }

    public static ArrayTag ofLongs(long[] v) {
        return new ArrayTag(TAG_LONG_ARRAY, v.clone());
    }

    @Override
    public byte getId() {
        return id;
    }

    public int[] getAsIntArray() {
        return Arrays.stream(values).mapToInt(l -> (int) l).toArray();
    }

    public long[] getAsLongArray() {
        return values.clone();
    }

    public byte[] getAsByteArray() {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    public int size() {
        return values.length;
    }

    @Override
    public Tag copy() {
        return new ArrayTag(id, values.clone());
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(values.length);
        for (long v : values) {
            if (id == TAG_BYTE_ARRAY) out.writeByte((int) v);
            else if (id == TAG_INT_ARRAY) out.writeInt((int) v);
            else out.writeLong(v);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArrayTag a && a.id == id && Arrays.equals(a.values, values);
    }

    @Override
    public int hashCode() {
        return 31 * id + Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        // Prints plain brackets, without the B;, I; or L; prefix that Minecraft's array tags show.
        return Arrays.toString(values);
    }
}
