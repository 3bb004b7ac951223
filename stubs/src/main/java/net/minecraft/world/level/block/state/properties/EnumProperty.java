/** Stand-in for Minecraft's EnumProperty: only what this mod uses; not the real library. */
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/** A block-state property over some or all constants of an enum. */
public final class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    private EnumProperty(String name, Class<T> clazz, List<T> values) {
        super(name, clazz);
        this.values = List.copyOf(values);
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz) {
        return create(name, clazz, v -> true);
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz, Predicate<T> filter) {
        List<T> vs = new ArrayList<>();
        T[] all = clazz.getEnumConstants();
        if (all != null) for (T v : all) if (filter.test(v)) vs.add(v);
        return new EnumProperty<>(name, clazz, vs);
    }

    @SafeVarargs
    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz, T... values) {
        return new EnumProperty<>(name, clazz, Arrays.asList(values));
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz, List<T> values) {
        return new EnumProperty<>(name, clazz, values);
    }

    /** The same property over constants picked by name (used where the enum is defined elsewhere). */
    static <T extends Enum<T>> EnumProperty<T> named(String name, Class<T> clazz, String... constants) {
        List<String> keep = Arrays.asList(constants);
        return create(name, clazz, (Predicate<T>) v -> keep.contains(v.name()));
    }

    @Override
    public List<T> getPossibleValues() {
        return values;
    }
}
