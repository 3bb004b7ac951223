/** Stand-in for Minecraft's Property: only what this mod uses; not the real library. */
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import net.minecraft.util.StringRepresentable;

/** A named block-state property with a fixed list of values; two properties are the same only if they are the same object. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return clazz;
    }

    public abstract List<T> getPossibleValues();

    /** The value's name as written in state strings. */
    public String getName(T value) {
        if (value instanceof StringRepresentable s) return s.getSerializedName();
        return value instanceof Enum<?> e ? e.name().toLowerCase(Locale.ROOT) : String.valueOf(value);
    }

    /** The value with this name, if there is one. */
    public Optional<T> getValue(String valueName) {
        for (T v : getPossibleValues()) if (getName(v).equals(valueName)) return Optional.of(v);
        return Optional.empty();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + name + ", values=" + getPossibleValues() + "}";
    }
}
