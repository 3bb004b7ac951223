/** Stand-in for Minecraft's numeric tags (byte, short, int, long, float, double); not the real library. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * One record covers all six numeric types, told apart by getId; Minecraft has a class per type,
 * such as IntTag.
 */
public record NumericTag(byte getId, Number value) implements Tag {
    public static NumericTag valueOf(byte v) { return new NumericTag(TAG_BYTE, v); }
    public static NumericTag valueOf(short v) { return new NumericTag(TAG_SHORT, v); }
    public static NumericTag valueOf(int v) { return new NumericTag(TAG_INT, v); }
    public static NumericTag valueOf(long v) { return new NumericTag(TAG_LONG, v); }
    public static NumericTag valueOf(float v) { return new NumericTag(TAG_FLOAT, v); }
    public static NumericTag valueOf(double v) { return new NumericTag(TAG_DOUBLE, v); }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        switch (getId) {
            case TAG_BYTE -> out.writeByte(value.byteValue());
            case TAG_SHORT -> out.writeShort(value.shortValue());
            case TAG_INT -> out.writeInt(value.intValue());
            case TAG_LONG -> out.writeLong(value.longValue());
            case TAG_FLOAT -> out.writeFloat(value.floatValue());
            default -> out.writeDouble(value.doubleValue());
        }
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
