/** Stand-in for Minecraft's ListTag: only what this mod uses; not the real library. A list of values, really stored. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag set(int index, Tag tag) {
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    public Optional<CompoundTag> getCompound(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return getCompound(index).orElseGet(CompoundTag::new);
    }

    public Optional<Integer> getInt(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof NumericTag n ? Optional.of(n.value().intValue()) : Optional.empty();
    }

    public int getIntOr(int index, int def) {
        return getInt(index).orElse(def);
    }

    public double getDoubleOr(int index, double def) {
        return index >= 0 && index < list.size() && list.get(index) instanceof NumericTag n ? n.value().doubleValue() : def;
    }

    public String getStringOr(int index, String def) {
        return index >= 0 && index < list.size() && list.get(index) instanceof StringTag s ? s.value() : def;
    }

    @Override
    public ListTag copy() {
        ListTag out = new ListTag();
        for (Tag t : list) out.add(t.copy());
        return out;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        // A list whose elements differ in type is written under the first element's type id with
        // each element raw, while Minecraft's ListTag writes such a list as compounds, wrapping
        // each non-compound element.
        out.writeByte(list.isEmpty() ? TAG_END : list.get(0).getId());
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }
}
