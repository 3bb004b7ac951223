/** Stand-in for Minecraft's ItemStack: only what this mod uses; not the real library. */
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import org.jspecify.annotations.Nullable;

/** A count of one item with its own components (damage among them). */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    /**
     * Unlike Minecraft's codec, which stores components under "components", this one writes only
     * id, count and a top-level damage, so any other component is lost.
     */
    private static final Codec<ItemStack> RAW = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("id").forGetter(s -> String.valueOf(BuiltInRegistries.ITEM.getKey(s.getItem()))),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
            Codec.INT.optionalFieldOf("damage", 0).forGetter(ItemStack::getDamageValue)
    ).apply(i, ItemStack::fromParts));

    /** A non-empty stack: {"id", "count", "damage"}. */
    public static final Codec<ItemStack> CODEC = RAW.validate(s -> s.isEmpty()
            ? DataResult.error(() -> "Item stack must not be empty") : DataResult.success(s));

    /** A stack that may be empty (written as an empty stack's id). */
    public static final Codec<ItemStack> OPTIONAL_CODEC = RAW;

    private final @Nullable Item item;
    private int count;
    /**
     * Damage is kept here rather than as a component, so get() for the damage component finds
     * nothing, unlike Minecraft.
     */
    private int damage;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    private ItemStack(Void empty) {
        this.item = null;
        this.count = 0;
    }

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item.asItem();
        this.count = count;
    }

    public ItemStack(Holder<Item> item) {
        this(item.value(), 1);
    }

    private static ItemStack fromParts(String id, int count, int damage) {
        Identifier key = Identifier.tryParse(id);
        Item item = key == null ? null : BuiltInRegistries.ITEM.getOptional(key).orElse(null);
        if (item == null || item == Items.AIR || count <= 0) return EMPTY;
        ItemStack s = new ItemStack(item, count);
        s.damage = damage;
        return s;
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public Holder<Item> getItemHolder() {
        return getItem().builtInRegistryHolder();
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return getItem().builtInRegistryHolder().is(tag);
    }

    public boolean is(Holder<Item> holder) {
        return getItem() == holder.value();
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int n) {
        setCount(count + n);
    }

    public void shrink(int n) {
        grow(-n);
    }

    /** Takes up to n off this stack and returns them as a new stack. */
    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    public int getMaxStackSize() {
        // The item's setting is read; unlike Minecraft, a max stack size component set on the
        // stack itself is ignored.
        return getItem().properties().maxStackSize;
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged());
    }

    // ---- damage ----

    public int getMaxDamage() {
        return getItem().properties().maxDamage;
    }

    public boolean isDamageableItem() {
        return !isEmpty() && getMaxDamage() > 0;
    }

    public int getDamageValue() {
        return damage;
    }

    public void setDamageValue(int damage) {
        this.damage = Math.max(0, Math.min(damage, getMaxDamage()));
    }

    public boolean isDamaged() {
        return isDamageableItem() && damage > 0;
    }

    /** Adds damage; at full damage the stack loses one item. Creative players do not wear items. */
    public void hurtAndBreak(int amount, @Nullable LivingEntity user, @Nullable EquipmentSlot slot) {
        // Unlike Minecraft, this stub also wears items on the client side and ignores Unbreaking.
        if (!isDamageableItem() || amount <= 0) return;
        if (user instanceof Player p && p.hasInfiniteMaterials()) return;
        damage += amount;
        if (damage >= getMaxDamage()) {
            shrink(1);
            damage = 0;
        }
    }

    public void hurtAndBreak(int amount, @Nullable LivingEntity user, InteractionHand hand) {
        hurtAndBreak(amount, user, (EquipmentSlot) null);
    }

    /** Uses up n of the stack, unless the user never runs out (creative). */
    public void consume(int n, @Nullable LivingEntity user) {
        if (user instanceof Player p && p.hasInfiniteMaterials()) return;
        shrink(n);
    }

    // ---- components ----

    @SuppressWarnings("unchecked")
    public <T> @Nullable T get(DataComponentType<? extends T> type) {
        if (components.containsKey(type)) return (T) components.get(type);
        return (T) getItem().properties().components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T set(DataComponentType<T> type, @Nullable T value) {
        return (T) (value == null ? components.put(type, null) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        components.put(type, null);
        return old;
    }

    // ---- copies and names ----

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack s = new ItemStack(item, n);
        s.damage = damage;
        s.components.putAll(components);
        return s;
    }

    public Component getHoverName() {
        // Minecraft gives a custom name component first; this stub always asks the item.
        return getItem().getName(this);
    }

    public ItemUseAnimation getUseAnimation() {
        return getItem().getUseAnimation(this);
    }

    public Rarity getRarity() {
        return getItem().properties().rarity;
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return isSameItem(a, b) && a.damage == b.damage && a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }

    @Override
    public int hashCode() {
        // Minecraft's ItemStack keeps identity hashing; this stub hashes item and count but keeps
        // identity equals.
        return Objects.hash(getItem(), getCount());
    }
}
