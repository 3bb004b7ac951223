/** Stand-in for Minecraft's Items: only what this mod uses; not the real library. */
package net.minecraft.world.item;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.material.Fluids;

/** The built-in items the mod names, registered in the item registry. */
public final class Items {
    public static final Item AIR = register("air", Item::new, new Item.Properties());
    public static final Item ARROW = register("arrow", Item::new, new Item.Properties());
    /**
     * Unlike Minecraft, beef, carrot, golden apple, golden carrot and honey bottle are made here
     * with no food settings, so getUseAnimation gives NONE for them.
     */
    public static final Item BEEF = register("beef", Item::new, new Item.Properties());
    public static final Item BONE = register("bone", Item::new, new Item.Properties());
    public static final Item BONE_MEAL = register("bone_meal", BoneMealItem::new, new Item.Properties());
    public static final Item BOW = register("bow", ProjectileWeaponItem::new, new Item.Properties().durability(384));
    public static final Item BUCKET = register("bucket", p -> new BucketItem(Fluids.EMPTY, p), new Item.Properties().stacksTo(16));
    public static final Item WATER_BUCKET = register("water_bucket", p -> new BucketItem(Fluids.WATER, p), new Item.Properties().craftRemainder(BUCKET).stacksTo(1));
    public static final Item LAVA_BUCKET = register("lava_bucket", p -> new BucketItem(Fluids.LAVA, p), new Item.Properties().craftRemainder(BUCKET).stacksTo(1));
    public static final Item CARROT = register("carrot", Item::new, new Item.Properties());
    /**
     * Flint and steel and shears are plain items here, with none of the use or mining behaviour
     * Minecraft's own classes give them.
     */
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", Item::new, new Item.Properties().durability(64));
    public static final Item GLASS_BOTTLE = register("glass_bottle", Item::new, new Item.Properties());
    public static final Item HONEY_BOTTLE = register("honey_bottle", Item::new, new Item.Properties().craftRemainder(GLASS_BOTTLE).stacksTo(16));
    public static final Item HONEYCOMB = register("honeycomb", Item::new, new Item.Properties());
    public static final Item GOLDEN_APPLE = register("golden_apple", Item::new, new Item.Properties().rarity(Rarity.RARE));
    public static final Item GOLDEN_CARROT = register("golden_carrot", Item::new, new Item.Properties());
    public static final Item IRON_INGOT = register("iron_ingot", Item::new, new Item.Properties());
    public static final Item SHEARS = register("shears", Item::new, new Item.Properties().durability(238));
    public static final Item SKELETON_SKULL = register("skeleton_skull", Item::new, new Item.Properties().rarity(Rarity.UNCOMMON));
    public static final Item WHEAT = register("wheat", Item::new, new Item.Properties());

    private Items() {
    }

    private static Item register(String name, Function<Item.Properties, Item> factory, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
    }
}
