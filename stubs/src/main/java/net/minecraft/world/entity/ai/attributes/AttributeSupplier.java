/** Stand-in for Minecraft's AttributeSupplier: only what this mod uses; not the real library. */
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.Holder;
import org.jspecify.annotations.Nullable;

/** The attributes a kind of entity has, with their base values. */
public class AttributeSupplier {
    private final Map<Holder<Attribute>, AttributeInstance> instances;

    AttributeSupplier(Map<Holder<Attribute>, AttributeInstance> instances) {
        this.instances = Map.copyOf(instances);
    }

    public static Builder builder() {
        return new Builder();
    }

    private AttributeInstance getAttributeInstance(Holder<Attribute> attribute) {
        AttributeInstance i = instances.get(attribute);
        if (i == null) throw new IllegalArgumentException("Can't find attribute " + attribute.getRegisteredName());
        return i;
    }

    public double getValue(Holder<Attribute> attribute) {
        return getAttributeInstance(attribute).getValue();
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        return getAttributeInstance(attribute).getBaseValue();
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return instances.containsKey(attribute);
    }

    public @Nullable AttributeInstance createInstance(Consumer<AttributeInstance> onDirty, Holder<Attribute> attribute) {
        AttributeInstance template = instances.get(attribute);
        if (template == null) return null;
        AttributeInstance copy = new AttributeInstance(attribute, onDirty);
        copy.replaceFrom(template);
        return copy;
    }

    java.util.Set<Holder<Attribute>> attributes() {
        return instances.keySet();
    }

    public static class Builder {
        private final Map<Holder<Attribute>, AttributeInstance> builder = new HashMap<>();

        public Builder() {
        }

        private AttributeInstance create(Holder<Attribute> attribute) {
            // This dirty callback does nothing, so an instance of a built supplier can still be
            // changed; Minecraft's builder throws UnsupportedOperationException once build() has
            // frozen its instances.
            AttributeInstance i = new AttributeInstance(attribute, x -> { });
            builder.put(attribute, i);
            return i;
        }

        public Builder add(Holder<Attribute> attribute) {
            create(attribute);
            return this;
        }

        public Builder add(Holder<Attribute> attribute, double value) {
            create(attribute).setBaseValue(value);
            return this;
        }

        public Builder combine(Builder other) {
            builder.putAll(other.builder);
            return this;
        }

        public boolean hasAttribute(Holder<Attribute> attribute) {
            return builder.containsKey(attribute);
        }

        public AttributeSupplier build() {
            return new AttributeSupplier(builder);
        }
    }
}
