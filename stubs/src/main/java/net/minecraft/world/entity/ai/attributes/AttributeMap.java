/** Stand-in for Minecraft's AttributeMap: only what this mod uses; not the real library. */
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

/** An entity's attributes: those its kind supplies, made on first use. */
public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    /**
     * One set here; the game also keeps changed client-syncable attributes in a separate set for
     * sending.
     */
    private final Set<AttributeInstance> dirty = new HashSet<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }

    public @Nullable AttributeInstance getInstance(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, a -> supplier.createInstance(dirty::add, a));
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute) != null || supplier.hasAttribute(attribute);
    }

    public boolean hasModifier(Holder<Attribute> attribute, Identifier id) {
        AttributeInstance i = attributes.get(attribute);
        // With no instance made yet this gives false; the game instead asks the supplier whether
        // it has the modifier.
        return i != null ? i.getModifier(id) != null : false;
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance i = attributes.get(attribute);
        return i != null ? i.getValue() : supplier.getValue(attribute);
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance i = attributes.get(attribute);
        return i != null ? i.getBaseValue() : supplier.getBaseValue(attribute);
    }

    public Collection<AttributeInstance> getSyncableAttributes() {
        return attributes.values().stream().filter(i -> i != null && i.getAttribute().value().isClientSyncable()).toList();
    }

    public Set<AttributeInstance> getAttributesToUpdate() {
        return dirty;
    }

    /** Every attribute this entity has (made now, if not yet). */
    public Collection<AttributeInstance> all() {
        for (Holder<Attribute> a : supplier.attributes()) getInstance(a);
        return attributes.values().stream().filter(java.util.Objects::nonNull).toList();
    }
}
