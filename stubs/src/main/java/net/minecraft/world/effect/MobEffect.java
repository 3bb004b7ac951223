/** Stand-in for Minecraft's MobEffect: only what this mod uses; not the real library. */
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** A status effect: its category, color and the attribute modifiers it applies while active. */
public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final String descriptionId;
    private final Map<Holder<Attribute>, AttributeModifier> modifiers = new LinkedHashMap<>();

    protected MobEffect(MobEffectCategory category, int color) {
        // Every effect made through this constructor gets the id effect.unnamed; the game's
        // MobEffect instead derives the description id from the effect's registry name, such as
        // effect.minecraft.speed.
        this(category, color, "effect.unnamed");
    }

    MobEffect(MobEffectCategory category, int color, String descriptionId) {
        this.category = category;
        this.color = color;
        this.descriptionId = descriptionId;
    }

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, Identifier id, double amount, AttributeModifier.Operation op) {
        modifiers.put(attribute, new AttributeModifier(id, amount, op));
        return this;
    }

    public MobEffectCategory getCategory() {
        return category;
    }

    public boolean isBeneficial() {
        return category == MobEffectCategory.BENEFICIAL;
    }

    public int getColor() {
        return color;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    /** Applies this effect's modifiers, scaled by amplifier + 1. */
    public void addAttributeModifiers(LivingEntity entity, int amplifier) {
        for (Map.Entry<Holder<Attribute>, AttributeModifier> e : modifiers.entrySet()) {
            AttributeInstance inst = entity.getAttribute(e.getKey());
            if (inst != null) {
                AttributeModifier m = e.getValue();
                inst.addOrUpdateTransientModifier(new AttributeModifier(m.id(), m.amount() * (amplifier + 1), m.operation()));
            }
        }
    }

    public void removeAttributeModifiers(LivingEntity entity) {
        for (Map.Entry<Holder<Attribute>, AttributeModifier> e : modifiers.entrySet()) {
            AttributeInstance inst = entity.getAttribute(e.getKey());
            if (inst != null) inst.removeModifier(e.getValue().id());
        }
    }
}
