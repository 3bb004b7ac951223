/** Stand-in for Minecraft's StateHolder: only what this mod uses; not the real library. */
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * One combination of property values for an owner (a block or a fluid). States are interned by
 * their {@link StateDefinition}, so equal values give the same object.
 */
public abstract class StateHolder<O, S> {
    protected final O owner;
    private final Map<Property<?>, Object> values;
    StateDefinition<O, ?> definition;

    protected StateHolder(O owner, Map<Property<?>, Object> values) {
        this.owner = owner;
        this.values = values;
    }

    public Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    public Map<Property<?>, Object> getValues() {
        return values;
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Object v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return (T) v;
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> Optional<T> getOptionalValue(Property<T> property) {
        return Optional.ofNullable((T) values.get(property));
    }

    public <T extends Comparable<T>, V extends T> S setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        return with(property, value);
    }

    /** Sets the value when the state has the property, else returns this state. */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>, V extends T> S trySetValue(Property<T> property, V value) {
        return values.containsKey(property) ? with(property, value) : (S) this;
    }

    /** The state with the property moved to its next value, wrapping around. */
    public <T extends Comparable<T>> S cycle(Property<T> property) {
        List<T> all = property.getPossibleValues();
        int i = all.indexOf(getValue(property));
        return setValue(property, all.get((i + 1) % all.size()));
    }

    @SuppressWarnings("unchecked")
    private S with(Property<?> property, Object value) {
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        }
        if (value.equals(values.get(property))) return (S) this;
        // Minecraft looks up neighbouring states in a table built ahead of time. This stub instead
        // copies the value map with the one change and asks its definition to intern it, so equal
        // values still give the same state object.
        Map<Property<?>, Object> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return (S) definition.intern(next);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(String.valueOf(owner));
        if (!values.isEmpty()) {
            b.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Object> e : values.entrySet()) {
                if (!first) b.append(',');
                first = false;
                b.append(e.getKey().getName()).append('=').append(name(e.getKey(), e.getValue()));
            }
            b.append(']');
        }
        return b.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> p, Object v) {
        return p.getName((T) v);
    }
}
