package com.pelvanor.tempest.skill;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelvanor.tempest.ModSounds;
import com.pelvanor.tempest.RespawnEvents;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.vfx.Vfx;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemAttributeModifiers;

import org.jspecify.annotations.Nullable;

/**
 * The Material Creation conjured blade.
 *
 * Casting banks the stack in the selected hotbar slot and puts a blade
 * there instead. Only the caster's one live blade, in the selected slot,
 * is allowed to exist; every other blade is removed (see {@link #check}).
 * When the skill ends, the blade leaves the hand, or the blade is dropped,
 * the banked stack is given back (see {@link #settle}).
 */
public final class ConjuredBlade {

    public static final ResourceKey<Item> KEY = ResourceKey.create(Registries.ITEM,
            PelvanorTempest.id("conjured_blade"));

    /** Per-cast identity stamped on the blade and matched against the caster's stash. */
    public static final DataComponentType<Long> BLADE =
            Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE,
                    PelvanorTempest.id("conjured_blade"),
                    DataComponentType.<Long>builder()
                            .persistent(Codec.LONG)
                            .networkSynchronized(ByteBufCodecs.VAR_LONG)
                            .build());

    /**
     * The blade stacks to 1, so each blade carries exactly one identity.
     */
    public static final Item ITEM = Registry.register(BuiltInRegistries.ITEM, KEY,
            new BladeItem(new Item.Properties().setId(KEY)
                    .sword(ToolMaterial.DIAMOND, 3.0F, -2.4F)
                    .component(DataComponents.UNBREAKABLE, net.minecraft.util.Unit.INSTANCE)
                    .stacksTo(1).rarity(Rarity.RARE).fireResistant()));

    /** One caster's claim on one hotbar slot. The identity in here is the
     *  ONLY thing that makes a blade legitimate. */
    record Stash(long blade, ItemStack held, int slot) {
        /**
         * "held" may be absent and then reads back as an empty stack, the case where the blade was
         * conjured over an empty slot.
         */
        static final Codec<Stash> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("blade").forGetter(Stash::blade),
                ItemStack.OPTIONAL_CODEC.optionalFieldOf("held", ItemStack.EMPTY).forGetter(Stash::held),
                Codec.INT.fieldOf("slot").forGetter(Stash::slot)
        ).apply(i, Stash::new));
    }
    /**
     * The stash is saved and survives death, so the respawn hook and check() can still settle it
     * on the new body.
     */
    static final AttachmentType<Stash> STASH = AttachmentRegistry.create(
            PelvanorTempest.id("conjured_blade_stash"),
            builder -> builder.persistent(Stash.CODEC).copyOnDeath());

    private static final Identifier GRADE_ID = PelvanorTempest.id("conjured_blade_grade");

    private ConjuredBlade() {}

    /** Hooks the sweep, drop handling, respawn cleanup and the use denials. */
    static void register() {
        // The sweep runs every server tick and is what enforces the one-live-blade rule.
        ServerTickEvents.END_SERVER_TICK.register(ConjuredBlade::tick);

        // A blade showing up as an item entity was dropped or thrown.
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            // This catches every blade that becomes an item entity, whether it was dropped, thrown
            // or spilled.
            if (entity instanceof ItemEntity item && is(item.getItem())) thrown(item, level);
        });

        // A respawned body ends the skill; the stash attachment itself is
        // carried over by copyOnDeath.
        RespawnEvents.afterRespawn((oldPlayer, newPlayer, alive) ->
                Buffs.stop(newPlayer, Skill.MATERIAL_CREATION));

        // The blade can't be handed to item frames, armor stands, allays,
        // decorated pots or shelves.
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) ->
                is(player.getItemInHand(hand)) && (entity instanceof net.minecraft.world.entity.decoration.ItemFrame
                        || entity instanceof net.minecraft.world.entity.decoration.ArmorStand
                        || entity instanceof net.minecraft.world.entity.animal.allay.Allay)
                        ? net.minecraft.world.InteractionResult.FAIL
                        : net.minecraft.world.InteractionResult.PASS);
        // Only decorated pots and shelves are refused. Every other block use with the blade passes
        // through.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            if (!is(player.getItemInHand(hand))) return net.minecraft.world.InteractionResult.PASS;
            net.minecraft.world.level.block.Block block = level.getBlockState(hit.getBlockPos()).getBlock();
            return (block instanceof net.minecraft.world.level.block.DecoratedPotBlock
                    || block instanceof net.minecraft.world.level.block.ShelfBlock)
                    ? net.minecraft.world.InteractionResult.FAIL
                    : net.minecraft.world.InteractionResult.PASS;
        });
    }

    public static boolean is(@Nullable ItemStack stack) {
        return stack != null && stack.is(ITEM);
    }

    /** The ONE check everything else asks: is this player holding THEIR live blade? */
    public static boolean holding(Player player) {
        Stash s = player.getAttached(STASH);
        ItemStack hand = player.getMainHandItem();
        // A blade without the component yields null, which never equals the stash id.
        return s != null && is(hand) && Long.valueOf(s.blade()).equals(hand.get(BLADE));
    }

    /** What a settle would give back — empty when the blade was conjured over an empty slot. */
    public static ItemStack stashed(Player player) {
        Stash s = player.getAttached(STASH);
        return s == null ? ItemStack.EMPTY : s.held();
    }

    // ── Conjuring ─────────────────────────────────────────────────────────

    /** Swap the selected slot's stack for a fresh blade, banking what was there. */
    static boolean conjure(ServerPlayer p, int ticks) {
        ServerLevel l = p.level();
        net.minecraft.world.entity.player.Inventory inv = p.getInventory();
        int slot = inv.getSelectedSlot();

        Stash old = p.getAttached(STASH);
        // Re-casting while holding the live blade keeps the originally banked
        // stack; a stale stash is settled before banking the current one.
        ItemStack held;
        // Banking the slot again here would bank the blade itself. The original stack would then
        // exist only in the old stash and be lost.
        if (old != null && holding(p)) {
            held = old.held();
        } else {
            // This returns the stale stash's stack before the selected slot is overwritten.
            if (old != null) settle(p, old, -1);
            held = inv.getItem(slot).copy();
            if (is(held)) held = ItemStack.EMPTY;        // never bank a duplicate
        }

        // Each cast gets a fresh id, so any blade from an earlier cast stops matching and is
        // swept.
        long id = l.getRandom().nextLong();
        p.setAttached(STASH, new Stash(id, held, slot));
        // From here on, the replaced stack exists only in the stash.
        inv.setItem(slot, blade(p, id));

        Buffs.start(p, Skill.MATERIAL_CREATION, ticks);
        SkillMoves.lasting(p, Skill.MATERIAL_CREATION,
                Vfx.at(l, Vfx.Kind.P1C_CONJURED_BLADE, p.position()).entity(p).life(ticks));
        SkillFx.cue(l, p.position(), ModSounds.CONJURE_BLADE, 1.3F);
        return true;
    }

    /** A new blade stamped with {@code id}, with bonus attack damage when the grade is positive. */
    private static ItemStack blade(ServerPlayer p, long id) {
        ItemStack blade = new ItemStack(ITEM);
        blade.set(BLADE, id);
        double bonus = grade(p);
        // With power 1.2 and support 1.0 the grade is 3 × 0.2 = 0.6. A product of 1 or less gives
        // no bonus at all.
        if (bonus > 0.01) {
            ItemAttributeModifiers mods = blade.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS,
                    ItemAttributeModifiers.EMPTY);
            blade.set(DataComponents.ATTRIBUTE_MODIFIERS, mods.withModifierAdded(
                    Attributes.ATTACK_DAMAGE,
                    new AttributeModifier(GRADE_ID, bonus, AttributeModifier.Operation.ADD_VALUE),
                    EquipmentSlotGroup.MAINHAND));
        }
        return blade;
    }

    /** Three attack damage per point that power times mastery support rises above 1. */
    private static double grade(ServerPlayer p) {
        return 3.0 * (SkillFx.power(p) * Mastery.support(Mastery.rank(p, Skill.MATERIAL_CREATION)) - 1.0);
    }

    // ── Sweep: the one rule ───────────────────────────────────────────────

    private static void tick(MinecraftServer server) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Dead players are skipped. Their stash is kept and is settled through the respawn
            // hook.
            if (p.isAlive()) check(p);
        }
    }

    private static void check(ServerPlayer p) {
        Stash s = p.getAttached(STASH);
        // The blade is live only while a stash exists and the cast state has not run out. Once the
        // state expires, the blade is removed and the stack is returned.
        boolean live = s != null && Buffs.active(p, Skill.MATERIAL_CREATION);
        var inv = p.getInventory();
        int selected = inv.getSelectedSlot();
        int bladeAt = -1;
        boolean inHand = false;

        // This scans the whole inventory container, not only the hotbar. At most one blade
        // survives: the caster's own blade in the selected slot. bladeAt records the last slot
        // where one of the caster's own blades was removed.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (!is(stack)) continue;
            boolean mine = s != null && Long.valueOf(s.blade()).equals(stack.get(BLADE));
            if (live && mine && i == selected && !inHand) {
                inHand = true;                    // the legitimate blade
            } else {
                if (mine) bladeAt = i;
                inv.setItem(i, ItemStack.EMPTY);  // stale, moved or foreign blade
            }
        }

        // Blades are also cleared from the cursor and from any open container.
        purge(p, p.inventoryMenu);
        // An open container is a separate menu and is purged separately.
        if (p.containerMenu != p.inventoryMenu) purge(p, p.containerMenu);

        // Settling happens whenever a stash exists without a surviving blade, which covers both a
        // lost blade and an expired skill.
        if (s != null && !inHand) settle(p, s, bladeAt);   // blade gone or skill over: give the stack back
    }

    /** Remove blades from the carried stack and from every slot outside the player's inventory. */
    private static void purge(ServerPlayer p, net.minecraft.world.inventory.AbstractContainerMenu menu) {
        if (is(menu.getCarried())) menu.setCarried(ItemStack.EMPTY);
        for (Slot slot : menu.slots) {
            if (slot.container != p.getInventory() && is(slot.getItem())) {
                slot.set(ItemStack.EMPTY);
            }
        }
    }

    /** The one exit, on every path: banked stack back to its slot (or wherever
     *  has room), stash dropped, status lifted.
     *
     *  {@code bladeAt} is where the caster's blade was just found (or -1 if
     *  it wasn't); that slot is the fallback when the original slot is taken. */
    private static void settle(ServerPlayer p, Stash s, int bladeAt) {
        // The stash goes first, so holding() is false from here on.
        p.removeAttached(STASH);
        ItemStack held = s.held();
        net.minecraft.world.entity.player.Inventory inv = p.getInventory();
        if (!held.isEmpty()) {
            // The fallback order is the original slot if it is in range and empty, then the slot
            // the blade was found in, then anywhere with room.
            if (s.slot() >= 0 && s.slot() < inv.getContainerSize()
                    && inv.getItem(s.slot()).isEmpty()) {
                inv.setItem(s.slot(), held);
            } else if (bladeAt >= 0 && inv.getItem(bladeAt).isEmpty()) {
                inv.setItem(bladeAt, held);
            } else {
                inv.placeItemBackInInventory(held, Prediction.SERVER_ONLY);
            }
        }
        Buffs.stop(p, Skill.MATERIAL_CREATION);   // also ends the lasting effect
    }

    // ── Thrown blades ─────────────────────────────────────────────────────

    private static void thrown(ItemEntity item, ServerLevel level) {
        Long id = item.getItem().get(BLADE);
        ServerPlayer owner = null;
        Stash s = null;
        if (id != null) {
            for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
                Stash ps = p.getAttached(STASH);
                // The owner is the online player whose stash carries this blade's id.
                if (ps != null && ps.blade() == id) { owner = p; s = ps; break; }
            }
        }
        // A blade with no id, or one whose id matches no online stash, is simply deleted.
        if (owner == null) { item.discard(); return; }          // no live owner

        if (!owner.isAlive()) {
            // A dead owner: the banked stack drops in the blade's place,
            // unless it is empty or must not drop.
            owner.removeAttached(STASH);
            Buffs.stop(owner, Skill.MATERIAL_CREATION);
            // An empty stash, or a stack with an effect that prevents equipment drops, leaves
            // nothing to drop.
            if (s.held().isEmpty() || net.minecraft.world.item.enchantment.EnchantmentHelper
                    .has(s.held(), net.minecraft.world.item.enchantment.EnchantmentEffectComponents.PREVENT_EQUIPMENT_DROP)) {
                item.discard();           // nothing to give
            } else {
                // The item entity becomes the banked stack, so it lands where the blade fell.
                item.setItem(s.held().copy());
            }
            return;
        }
        // A living owner gets the stack back into the inventory, not as a world drop.
        item.discard();                   // the blade itself never survives a drop
        settle(owner, s, -1);             // the banked stack goes back into the inventory
    }

    // ── The item itself ───────────────────────────────────────────────────

    static final class BladeItem extends Item {

        BladeItem(Properties properties) { super(properties); }

        @Override
        public boolean canFitInsideContainerItems() {
            // This keeps the blade out of container items, where the sweep's slot checks do not
            // look.
            return false;   // not storable inside container items
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context,
                                    net.minecraft.world.item.component.TooltipDisplay display,
                                    java.util.function.Consumer<Component> builder, TooltipFlag flag) {
            builder.accept(Component.translatable("item.pelvanor_tempest.conjured_blade.desc")
                    .withStyle(ChatFormatting.DARK_PURPLE));
        }
    }
}
