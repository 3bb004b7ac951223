package com.pelvanor.tempest;

import com.mojang.serialization.Codec;
import com.pelvanor.tempest.species.Evolution;
import com.pelvanor.tempest.species.Reincarnation;
import com.pelvanor.tempest.species.Species;

import java.util.List;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.Holder;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * The Slime form: a player of the slime species can toggle into it. The player
 * stays a player and takes on a slime's size and movement traits through
 * attribute modifiers.
 */
public final class SlimeForm {
    /**
     * Persistent and copied on death, so the form survives saving and respawn. Every client
     * receives the flag, so others see the form too. A player with nothing attached reads as
     * false.
     */
    public static final AttachmentType<Boolean> ATTACHMENT = AttachmentRegistry.create(
            PelvanorTempest.id("slime_form"),
            builder -> builder.persistent(Codec.BOOL).copyOnDeath().initializer(() -> false)
                    .syncWith(ByteBufCodecs.BOOL, AttachmentSyncPredicate.all()));

    /** The slime body's hitbox before any scaling. */
    public static final EntityDimensions DIMENSIONS = EntityDimensions.scalable(0.8f, 0.62f).withEyeHeight(0.42f);

    /**
     * Target body height for each evolution tier, indexed by the clamped tier in size.
     */
    private static final float[] HEIGHTS = {0.2f, 0.3f, 0.4f};
    private static final Identifier SIZE = PelvanorTempest.id("slime_form_size");

    public static final double BOUNCINESS = 0.62;

    /**
     * Each trait's modifier id comes from its index here. Reordering or inserting entries
     * therefore changes which id belongs to which attribute.
     */
    private static final List<Trait> TRAITS = List.of(
            // A stronger jump.
            new Trait(Attributes.JUMP_STRENGTH, 0.2, AttributeModifier.Operation.ADD_VALUE),
            // It bounces instead of crashing. Nullify the fall entirely.
            new Trait(Attributes.FALL_DAMAGE_MULTIPLIER, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
            // Clearing a block is a hop, not a climb.
            new Trait(Attributes.STEP_HEIGHT, 0.45, AttributeModifier.Operation.ADD_VALUE),
            // It moves through water at the speed it moves everywhere,
            // and it does not drown.
            new Trait(Attributes.OXYGEN_BONUS, 1000.0, AttributeModifier.Operation.ADD_VALUE),
            new Trait(Attributes.WATER_MOVEMENT_EFFICIENCY, 1.0, AttributeModifier.Operation.ADD_VALUE),
            // A small speed boost.
            new Trait(Attributes.MOVEMENT_SPEED, 0.1, AttributeModifier.Operation.ADD_MULTIPLIED_BASE)
    );

    private SlimeForm() {
    }

    /**
     * Only players can be in slime form. A missing attachment and false both count as not a slime.
     */
    public static boolean isSlime(Entity entity) {
        return entity instanceof Player player && Boolean.TRUE.equals(player.getAttached(ATTACHMENT));
    }

    /*
     * The toggle arrives as a C2S payload and flips the sending player's own form.
     */
    public static void register() {
        // The payload type and its codec are registered before the receiver is attached to that
        // type.
        PayloadTypeRegistry.serverboundPlay().register(ToggleC2S.TYPE, ToggleC2S.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(ToggleC2S.TYPE, (payload, ctx) -> toggle(ctx.player()));
    }

    /**
     * A refused toggle changes nothing and plays no sound.
     */
    public static void toggle(ServerPlayer player) {
        // It is a slime form for slimes; anyone else is refused.
        if (Reincarnation.species(player) != Species.SLIME) {
            return;
        }

        boolean toSlime = !isSlime(player);
        // The flag is set first because applyBody reads it back through isSlime.
        player.setAttached(ATTACHMENT, toSlime);
        applyBody(player);

        // Pitched up going in and down coming out.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                PelvanorTempest.SOUND_MORPH, SoundSource.PLAYERS, 1f, toSlime ? 1.15f : 0.85f);
    }

    /**
     * Transient, not permanent, so the traits never get written into the save and
     * can never outlive the form that produced them.
     */
    public static void applyBody(ServerPlayer player) {
        // Only adds or removes what differs from the flag, so calling this repeatedly is harmless.
        boolean slime = isSlime(player);
        boolean changed = false;

        for (int i = 0; i < TRAITS.size(); i++) {
            Trait trait = TRAITS.get(i);
            AttributeInstance instance = player.getAttribute(trait.attribute());
            // A player without this attribute simply does not get the trait.
            if (instance == null) {
                continue;
            }
            // These ids must stay distinct from SIZE. That is why this one carries an index and
            // that one a name.
            Identifier id = PelvanorTempest.id("slime_form_" + i);
            if (slime && !instance.hasModifier(id)) {
                instance.addTransientModifier(new AttributeModifier(id, trait.amount(), trait.op()));
                changed = true;
            } else if (!slime && instance.hasModifier(id)) {
                instance.removeModifier(id);
                changed = true;
            }
        }

        if (size(player, slime)) {
            changed = true;
        }

        // Refreshing only on change avoids recomputing the hitbox when nothing moved.
        if (changed) {
            // Recompute the hitbox after the body changed.
            player.refreshDimensions();
        }
    }

    /*
     * The size as a scale modifier: applied while in slime form, removed when the
     * form is left. Returns whether anything changed.
     */
    private static boolean size(ServerPlayer player, boolean slime) {
        AttributeInstance scale = player.getAttribute(Attributes.SCALE);
        if (scale == null) {
            return false;
        }
        AttributeModifier now = scale.getModifier(SIZE);

        // The slime height times the species scale for this tier times the
        // modifier must land on HEIGHTS[tier], so divide the species scale out.
        double want = 0;
        if (slime) {
            // Tiers above the table use the last height, and tiers below it use the first.
            int tier = Math.clamp(Evolution.tier(player), 0, HEIGHTS.length - 1);
            float human = Evolution.scale(Species.SLIME, tier);
            // Example: at tier 0 with a species scale of 1.0, want = 0.2 / 0.62 - 1 ≈ -0.677. Then
            // 0.62 × 1.0 × 0.323 ≈ 0.2 blocks.
            want = HEIGHTS[tier] / (DIMENSIONS.height() * human) - 1;
        }

        // Already at the right amount. This also keeps a tier change working, since a new tier
        // yields a different want and falls through to replace the modifier.
        if (now != null && Math.abs(now.amount() - want) < 1.0e-6 && slime) {
            return false;
        }
        // Not a slime and no modifier present, so there is nothing to remove.
        if (now == null && !slime) {
            return false;
        }

        // Removed before adding, because a modifier id that is already present cannot be added a
        // second time.
        scale.removeModifier(SIZE);
        if (slime) {
            scale.addTransientModifier(
                    new AttributeModifier(SIZE, want, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        return true;
    }

    private record Trait(Holder<Attribute> attribute, double amount, AttributeModifier.Operation op) {
    }

    /** Carries no data; the server toggles the sender. */
    public record ToggleC2S() implements CustomPacketPayload {
        /**
         * The unit codec writes no bytes and always decodes to this one instance.
         */
        public static final ToggleC2S INSTANCE = new ToggleC2S();
        public static final CustomPacketPayload.Type<ToggleC2S> TYPE =
                new CustomPacketPayload.Type<>(PelvanorTempest.id("toggle_slime_form"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ToggleC2S> CODEC =
                StreamCodec.unit(INSTANCE);

        @Override
        public CustomPacketPayload.Type<ToggleC2S> type() {
            return TYPE;
        }
    }
}
