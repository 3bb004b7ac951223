/** Stand-in for Minecraft's NbtOps: only what this mod uses; not the real library. Saved-data tags as a codec format. */
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    /**
     * Keeps the boxed type's width, so an Integer gives an int tag, unlike Minecraft's NbtOps,
     * which makes a double tag from any Number.
     */
    @Override
    public Tag createNumeric(Number value) {
        if (value instanceof Byte b) return NumericTag.valueOf(b);
        if (value instanceof Short s) return NumericTag.valueOf(s);
        if (value instanceof Integer i) return NumericTag.valueOf(i);
        if (value instanceof Long l) return NumericTag.valueOf(l);
        if (value instanceof Float f) return NumericTag.valueOf(f);
        return NumericTag.valueOf(value.doubleValue());
    }

    @Override
    public Tag createBoolean(boolean value) {
        return NumericTag.valueOf((byte) (value ? 1 : 0));
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public Tag createList(List<Tag> values) {
        ListTag list = new ListTag();
        list.addAll(values);
        return list;
    }

    @Override
    public Tag createMap(Map<String, Tag> entries) {
        CompoundTag c = new CompoundTag();
        entries.forEach(c::put);
        return c;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.value()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<List<Tag>> getList(Tag input) {
        if (input instanceof ListTag l) return DataResult.success(List.copyOf(l));
        if (input instanceof ArrayTag a) {
            return DataResult.success(java.util.Arrays.stream(a.getAsLongArray())
                    .mapToObj(v -> a.getId() == Tag.TAG_LONG_ARRAY ? createNumeric(v) : a.getId() == Tag.TAG_INT_ARRAY ? createNumeric((int) v) : createNumeric((byte) v))
                    .toList());
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        Map<String, Tag> out = new LinkedHashMap<>();
        for (String k : c.keySet()) out.put(k, c.get(k));
        return DataResult.success(out);
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
