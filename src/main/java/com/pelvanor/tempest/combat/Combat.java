package com.pelvanor.tempest.combat;

import com.pelvanor.tempest.SlimeForm;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.combat.body.BodyParts;
import com.pelvanor.tempest.species.Reincarnation;
import com.pelvanor.tempest.species.Species;

import net.bettercombat.api.WeaponAttributes;
import net.bettercombat.logic.WeaponRegistry;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Shared combat helpers: who fights as a humanoid, what counts as a weapon, packet broadcast and
 * sounds.  {@link #register} wires the whole set.
 */
public final class Combat {
	private Combat() {}

	/** Wire the combat layers. */
	public static void register() {
		// Payload types first, as the other layers send or receive these packets.
		CombatPayloads.register();
		Guard.register();
		BetterCombatBridge.register();
		Dodge.register();
		Tells.register();
		BodyParts.register();
	}

	//combat sounds, under the mod's registry prefix
	public static final SoundEvent PARRY = shared("combat_parry");
	public static final SoundEvent BLOCK = shared("combat_block");
	public static final SoundEvent RIPOSTE = shared("combat_riposte");
	public static final SoundEvent STAGGER = shared("combat_stagger");
	public static final SoundEvent GUARD_BREAK = shared("combat_guard_break");
	public static final SoundEvent DODGE = shared("combat_dodge");
	public static final SoundEvent GUARD = shared("combat_guard");

	private static SoundEvent shared(String name) {
		// The same id names both the registry entry and the sound it plays.
		return Registry.register(BuiltInRegistries.SOUND_EVENT,
				PelvanorTempest.id(name), SoundEvent.createVariableRangeEvent(PelvanorTempest.id(name)));
	}

	/** Whether the player fights as a humanoid: not in slime form and not a Tempest wolf. */
	public static boolean humanoid(Player player) {
		return !SlimeForm.isSlime(player)
				&& Reincarnation.species(player) != Species.TEMPEST_WOLF;
	}

	/**
	 * Swords and axes are weapons, pickaxes, shovels and hoes are not; anything else is a weapon
	 * when Better Combat gives it attacks.
	 */
	public static boolean isWeapon(@Nullable ItemStack stack) {
		if (stack == null || stack.isEmpty()) return false;
		// The tag checks win over Better Combat: a pickaxe with Better Combat attacks is still not
		// a weapon.
		if (stack.is(ItemTags.SWORDS) || stack.is(ItemTags.AXES)) return true;
		if (stack.is(ItemTags.PICKAXES) || stack.is(ItemTags.SHOVELS) || stack.is(ItemTags.HOES)) return false;
		WeaponAttributes attributes = WeaponRegistry.getAttributes(stack);
		// Better Combat attributes without attacks don't make a weapon.
		return attributes != null && attributes.attacks() != null;
	}

	/** Send {@code payload} to every player tracking {@code entity}, plus {@code entity} itself iff it's a player and {@code self} is set. */
	static void broadcast(Entity entity, CustomPacketPayload payload, boolean self) {
		// Sent first; the loop skips the entity itself, so it never gets a duplicate.
		if (self && entity instanceof ServerPlayer sp) ServerPlayNetworking.send(sp, payload);
		for (var viewer : PlayerLookup.tracking(entity))
			if (viewer != entity) ServerPlayNetworking.send(viewer, payload);
	}

	/** One motion, played on one entity for everyone tracking it. See {@link Motion}. */
	static void motion(Entity entity, Motion motion, int param, boolean self) {
		// The ordinal goes on the wire, so reordering Motion changes what clients play.
		broadcast(entity, new CombatPayloads.MotionS2C(entity.getId(), motion.ordinal(), param), self);
	}

	/** Play {@code sound} at the entity's body centre, with a slight random pitch variation. */
	static void sound(Entity at, SoundEvent sound, float volume, float pitch) {
		at.level().playSound(null, at.getX(), at.getY() + at.getBbHeight() * 0.5, at.getZ(), sound,
				SoundSource.PLAYERS, volume, pitch * (0.95f + at.getRandom().nextFloat() * 0.1f));
	}

}
