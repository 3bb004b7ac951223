/** Stand-in for Minecraft's StateDefinition: only what this mod uses; not the real library. */
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

/** The properties an owner's states have, and the interned states themselves. */
public class StateDefinition<O, S extends StateHolder<O, S>> {
    private final O owner;
    private final Map<String, Property<?>> propertiesByName;
    private final Factory<O, S> factory;
    private final Map<Map<Property<?>, Object>, S> states = new HashMap<>();
    private final S any;
    private List<S> possible;

    private StateDefinition(O owner, Map<String, Property<?>> properties, Factory<O, S> factory) {
        this.owner = owner;
        // Properties keep the order the builder added them in, so getProperties and
        // getPossibleStates follow that order here; Minecraft's definition sorts its properties by
        // name.
        this.propertiesByName = Collections.unmodifiableMap(properties);
        this.factory = factory;
        Map<Property<?>, Object> first = new LinkedHashMap<>();
        for (Property<?> p : properties.values()) first.put(p, p.getPossibleValues().get(0));
        this.any = intern(first);
    }

    /** Makes the states of an owner. */
    @FunctionalInterface
    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Object> values);
    }

    synchronized S intern(Map<Property<?>, Object> values) {
        S s = states.get(values);
        if (s == null) {
            Map<Property<?>, Object> copy = Collections.unmodifiableMap(new LinkedHashMap<>(values));
            s = factory.create(owner, copy);
            s.definition = this;
            states.put(copy, s);
        }
        return s;
    }

    public O getOwner() {
        return owner;
    }

    /** The state with every property at its first value. */
    public S any() {
        return any;
    }

    public Collection<Property<?>> getProperties() {
        return propertiesByName.values();
    }

    /** The property with this name, or null when the owner has none by that name. */
    public Property<?> getProperty(String name) {
        return propertiesByName.get(name);
    }

    /** Every combination of values, in property order. */
    public synchronized List<S> getPossibleStates() {
        if (possible == null) {
            List<Map<Property<?>, Object>> combos = new ArrayList<>();
            combos.add(new LinkedHashMap<>());
            for (Property<?> p : propertiesByName.values()) {
                List<Map<Property<?>, Object>> next = new ArrayList<>();
                for (Map<Property<?>, Object> c : combos) {
                    for (Object v : p.getPossibleValues()) {
                        Map<Property<?>, Object> m = new LinkedHashMap<>(c);
                        m.put(p, v);
                        next.add(m);
                    }
                }
                combos = next;
            }
            List<S> out = new ArrayList<>();
            for (Map<Property<?>, Object> c : combos) out.add(intern(c));
            possible = Collections.unmodifiableList(out);
        }
        return possible;
    }

    /** Collects the properties an owner adds, then makes its definition. */
    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... props) {
            for (Property<?> p : props) {
                // Adding the same property object twice is accepted here, but Minecraft's builder
                // rejects any repeated name and also checks names against a pattern and that each
                // property has more than one value, which this stub skips.
                if (properties.containsKey(p.getName()) && properties.get(p.getName()) != p) {
                    throw new IllegalArgumentException(owner + " has two properties named " + p.getName());
                }
                properties.put(p.getName(), p);
            }
            return this;
        }

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            return new StateDefinition<>(owner, new LinkedHashMap<>(properties), factory);
        }
    }
}
