/** Stand-in for Minecraft's ItemAttributeModifiers: only what this mod uses; not the real library. */
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** The attribute modifiers an item gives while worn or held in some slots. */
public record ItemAttributeModifiers(List<Entry> modifiers) {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers(List.of());

    /** A copy with the modifier added (replacing one with the same id on the same attribute). */
    public ItemAttributeModifiers withModifierAdded(Holder<Attribute> attribute, AttributeModifier modifier,
            EquipmentSlotGroup slot) {
        List<Entry> out = new ArrayList<>();
        for (Entry e : modifiers) {
            if (!(e.attribute().equals(attribute) && e.modifier().id().equals(modifier.id()))) out.add(e);
        }
        out.add(new Entry(attribute, modifier, slot));
        return new ItemAttributeModifiers(List.copyOf(out));
    }

    /** One modifier on one attribute for a slot group. */
    public record Entry(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
    }
}
