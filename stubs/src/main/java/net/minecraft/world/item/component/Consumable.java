/** Stand-in for Minecraft's Consumable: only what this mod uses; not the real library. */
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.consume_effects.ConsumeEffect;

/** How an item is eaten or drunk: how long it takes, its pose and what it does. */
public record Consumable(float consumeSeconds, ItemUseAnimation animation, List<ConsumeEffect> onConsumeEffects) {
    public static Builder builder() {
        return new Builder();
    }

    /** Builds a consumable. */
    public static final class Builder {
        private float consumeSeconds = 1.6F;
        private ItemUseAnimation animation = ItemUseAnimation.EAT;
        private final List<ConsumeEffect> effects = new ArrayList<>();

        public Builder consumeSeconds(float seconds) {
            this.consumeSeconds = seconds;
            return this;
        }

        public Builder animation(ItemUseAnimation animation) {
            this.animation = animation;
            return this;
        }

        public Builder onConsume(ConsumeEffect effect) {
            effects.add(effect);
            return this;
        }

        public Consumable build() {
            return new Consumable(consumeSeconds, animation, List.copyOf(effects));
        }
    }
}
