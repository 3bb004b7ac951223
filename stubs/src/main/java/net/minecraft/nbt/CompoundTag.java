/** Stand-in for Minecraft's CompoundTag: only what this mod uses; not the real library. Named values, really stored. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import org.jspecify.annotations.Nullable;

/**
 * Keeps named tags in insertion order in one map. The typed getters check the stored tag's kind
 * and give empty for a missing key or another kind. The OrDefault and OrEmpty forms build on them,
 * and write emits each entry's id, name and payload and then an end byte.
 */
public class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    public CompoundTag() {
        this(new LinkedHashMap<>());
    }

    CompoundTag(Map<String, Tag> tags) {
        this.tags = tags;
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    public Set<String> keySet() {
        return tags.keySet();
    }

    public int size() {
        return tags.size();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public @Nullable Tag get(String key) {
        return tags.get(key);
    }

    public @Nullable Tag put(String key, Tag value) {
        return tags.put(key, value);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public void putByte(String key, byte v) { tags.put(key, NumericTag.valueOf(v)); }
    public void putShort(String key, short v) { tags.put(key, NumericTag.valueOf(v)); }
    public void putInt(String key, int v) { tags.put(key, NumericTag.valueOf(v)); }
    public void putLong(String key, long v) { tags.put(key, NumericTag.valueOf(v)); }
    public void putFloat(String key, float v) { tags.put(key, NumericTag.valueOf(v)); }
    public void putDouble(String key, double v) { tags.put(key, NumericTag.valueOf(v)); }
    public void putBoolean(String key, boolean v) { tags.put(key, NumericTag.valueOf((byte) (v ? 1 : 0))); }
    public void putString(String key, String v) { tags.put(key, StringTag.valueOf(v)); }
    public void putIntArray(String key, int[] v) { tags.put(key, ArrayTag.ofInts(v)); }
    public void putLongArray(String key, long[] v) { tags.put(key, ArrayTag.ofLongs(v)); }
    public void putByteArray(String key, byte[] v) { tags.put(key, ArrayTag.ofBytes(v)); }

    private Optional<Number> number(String key) {
        return tags.get(key) instanceof NumericTag n ? Optional.of(n.value()) : Optional.empty();
    }

    public Optional<Byte> getByte(String key) { return number(key).map(Number::byteValue); }
    public Optional<Short> getShort(String key) { return number(key).map(Number::shortValue); }
    public Optional<Integer> getInt(String key) { return number(key).map(Number::intValue); }
    public Optional<Long> getLong(String key) { return number(key).map(Number::longValue); }
    public Optional<Float> getFloat(String key) { return number(key).map(Number::floatValue); }
    public Optional<Double> getDouble(String key) { return number(key).map(Number::doubleValue); }
    public Optional<Boolean> getBoolean(String key) { return number(key).map(n -> n.byteValue() != 0); }

    public Optional<String> getString(String key) {
        return tags.get(key) instanceof StringTag s ? Optional.of(s.value()) : Optional.empty();
    }

    /**
     * These three array getters accept an array tag of any element kind and convert it, so an int
     * array read as bytes gives each value cut to a byte; Minecraft's give a value only when the
     * tag is of the matching array type.
     */
    public Optional<int[]> getIntArray(String key) {
        return tags.get(key) instanceof ArrayTag a ? Optional.of(a.getAsIntArray()) : Optional.empty();
    }

    public Optional<long[]> getLongArray(String key) {
        return tags.get(key) instanceof ArrayTag a ? Optional.of(a.getAsLongArray()) : Optional.empty();
    }

    public Optional<byte[]> getByteArray(String key) {
        return tags.get(key) instanceof ArrayTag a ? Optional.of(a.getAsByteArray()) : Optional.empty();
    }

    public Optional<CompoundTag> getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public Optional<ListTag> getList(String key) {
        return tags.get(key) instanceof ListTag l ? Optional.of(l) : Optional.empty();
    }

    public byte getByteOr(String key, byte def) { return getByte(key).orElse(def); }
    public short getShortOr(String key, short def) { return getShort(key).orElse(def); }
    public int getIntOr(String key, int def) { return getInt(key).orElse(def); }
    public long getLongOr(String key, long def) { return getLong(key).orElse(def); }
    public float getFloatOr(String key, float def) { return getFloat(key).orElse(def); }
    public double getDoubleOr(String key, double def) { return getDouble(key).orElse(def); }
    public boolean getBooleanOr(String key, boolean def) { return getBoolean(key).orElse(def); }
    public String getStringOr(String key, String def) { return getString(key).orElse(def); }

    public CompoundTag getCompoundOrEmpty(String key) {
        return getCompound(key).orElseGet(CompoundTag::new);
    }

    public ListTag getListOrEmpty(String key) {
        return getList(key).orElseGet(ListTag::new);
    }

    @Override
    public CompoundTag copy() {
        Map<String, Tag> m = new LinkedHashMap<>();
        tags.forEach((k, v) -> m.put(k, v.copy()));
        return new CompoundTag(m);
    }

    public CompoundTag merge(CompoundTag other) {
        other.tags.forEach((k, v) -> {
            if (v instanceof CompoundTag oc && tags.get(k) instanceof CompoundTag mine) mine.merge(oc);
            else tags.put(k, v.copy());
        });
        return this;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && c.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        // Prints Java's map text of key=value pairs, not Minecraft's SNBT.
        return tags.toString();
    }
}
