/** Stand-in for Minecraft's Item: only what this mod uses; not the real library. */
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import org.jspecify.annotations.Nullable;

/** A kind of item, with the settings it was made with. */
public class Item implements ItemLike {
    /** The item placing each block, filled as block items are made. */
    public static final Map<Block, Item> BY_BLOCK = new IdentityHashMap<>();

    private final Properties properties;

    public Item(Properties properties) {
        this.properties = properties;
    }

    public Properties properties() {
        return properties;
    }

    @Override
    public Item asItem() {
        return this;
    }

    public Holder<Item> builtInRegistryHolder() {
        return BuiltInRegistries.ITEM.wrapAsHolder(this);
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public int getDefaultMaxStackSize() {
        return properties.maxStackSize;
    }

    /**
     * This stub reads the registry key on each call and gives "item.unregistered" when there is
     * none; Minecraft fixes the id when the item is made and throws if Properties has no id.
     */
    public String getDescriptionId() {
        var key = BuiltInRegistries.ITEM.getKey(this);
        if (key == null) return "item.unregistered";
        return (properties.blockDescriptionPrefix ? "block." : "item.") + key.getNamespace() + "."
                + key.getPath().replace('/', '.');
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId());
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** The pose while the item is being used: eating for food, none otherwise. */
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        // Minecraft takes the animation from the stack's consumable component; this stub ignores
        // that component and gives EAT for any item with food, so a drink shows as eating.
        return properties.food != null ? ItemUseAnimation.EAT : ItemUseAnimation.NONE;
    }

    public boolean canFitInsideContainerItems() {
        return true;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> builder, TooltipFlag flag) {
    }

    @Override
    public String toString() {
        var key = BuiltInRegistries.ITEM.getKey(this);
        return key == null ? getClass().getSimpleName() : key.toString();
    }

    /** What a tooltip is being built for (the stand-in needs nothing from it). */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };
    }

    /** The settings an item is made with. */
    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        Rarity rarity = Rarity.COMMON;
        boolean fireResistant;
        boolean blockDescriptionPrefix;
        @Nullable Item craftingRemainder;
        @Nullable Item usingConvertsTo;
        @Nullable FoodProperties food;
        @Nullable EntityType<?> spawnEgg;
        @Nullable ResourceKey<Item> id;
        final Map<DataComponentType<?>, Object> components = new HashMap<>();

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties stacksTo(int max) {
            this.maxStackSize = max;
            return this;
        }

        public Properties durability(int maxDamage) {
            this.maxDamage = maxDamage;
            this.maxStackSize = 1;
            return this;
        }

        public Properties rarity(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        public Properties fireResistant() {
            this.fireResistant = true;
            return this;
        }

        public Properties craftRemainder(Item remainder) {
            this.craftingRemainder = remainder;
            return this;
        }

        /**
         * Minecraft's one-argument food() also adds the default eating consumable component; this
         * stub stores the food only, so such stacks have no consumable component.
         */
        public Properties food(FoodProperties food) {
            this.food = food;
            return this;
        }

        public Properties attributes(ItemAttributeModifiers attributes) {
            return component(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS, attributes);
        }

        /** Food eaten in the given way. */
        public Properties food(FoodProperties food, net.minecraft.world.item.component.Consumable consumable) {
            this.food = food;
            return component(net.minecraft.core.component.DataComponents.CONSUMABLE, consumable);
        }

        /** The item left in hand after using this one up. */
        public Properties usingConvertsTo(Item item) {
            this.usingConvertsTo = item;
            return this;
        }

        /** A sword of a material: its durability, one to a stack, and in the main hand the material's and the sword's attack damage and speed. */
        public Properties sword(ToolMaterial material, float attackDamage, float attackSpeed) {
            // Besides these, Minecraft's sword settings add a tool component and repair and
            // enchanting settings that this stub leaves out.
            return durability(material.durability()).attributes(ItemAttributeModifiers.EMPTY
                    .withModifierAdded(Attributes.ATTACK_DAMAGE, new AttributeModifier(Identifier.withDefaultNamespace("base_attack_damage"),
                            attackDamage + material.attackDamageBonus(), AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                    .withModifierAdded(Attributes.ATTACK_SPEED, new AttributeModifier(Identifier.withDefaultNamespace("base_attack_speed"),
                            attackSpeed, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND));
        }

        public Properties spawnEgg(EntityType<?> type) {
            this.spawnEgg = type;
            return this;
        }

        public Properties useBlockDescriptionPrefix() {
            this.blockDescriptionPrefix = true;
            return this;
        }

        public Properties useItemDescriptionPrefix() {
            this.blockDescriptionPrefix = false;
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }
    }
}
