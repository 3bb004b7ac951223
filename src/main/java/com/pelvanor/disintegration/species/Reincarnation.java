/*
 * Keeps each player's species and gender as persistent, client-synced attachments, and turns the
 * species into a body of attribute modifiers, flight abilities and combat perks. A player who
 * joins with no species is sent OpenScreenS2C, answers with ChooseC2S, and reincarnate then marks
 * them, rebuilds their body and broadcasts RebirthS2C. Every server tick applyBody reconciles
 * modifiers and flight against the current species and evolution tier, and tick refreshes the
 * timed perk effects. Damage and kill events apply dodge, melee and feeding perks and award EP,
 * and a gamemaster command sets, resets, queries and evolves players through the same transitions.
 */
package com.pelvanor.disintegration.species;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.serialization.Codec;
import com.pelvanor.disintegration.DisintegrationMod;
import com.pelvanor.disintegration.SlimeForm;
import com.pelvanor.disintegration.skill.SkillBurn;
import com.pelvanor.disintegration.skill.SkillDamageSource;
import com.pelvanor.disintegration.skill.SkillEffects;
import com.pelvanor.disintegration.skill.Skills;
import com.pelvanor.disintegration.skill.Summons;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityCombatEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionCheck;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * The reincarnation system. A player is reborn as one of the
 * {@linkplain Species species}; the choice is a client screen, the
 * reincarnation a broadcast effect, and the body a handful of attribute
 * modifiers.
 *
 * The traits themselves are data and live on the enum.
 */
public final class Reincarnation {
	/** The species id, absent until chosen. */
	public static final AttachmentType<String> ATTACHMENT = AttachmentRegistry.create(DisintegrationMod.id("species"),
		builder -> builder.persistent(Codec.STRING).copyOnDeath().syncWith(ByteBufCodecs.STRING_UTF8, AttachmentSyncPredicate.all()));

	/**
	 * The player's chosen gender. Reincarnation and reset leave it alone.
	 * Absent until chosen.
	 */
	public static final AttachmentType<String> GENDER = AttachmentRegistry.create(DisintegrationMod.id("gender"),
		builder -> builder.persistent(Codec.STRING).copyOnDeath().syncWith(ByteBufCodecs.STRING_UTF8, AttachmentSyncPredicate.all()));

	/**
	 * Id of the transient dark-speed modifier that tick adds and removes; the path starts with
	 * "species/", the prefix rebuildBody matches.
	 */
	private static final Identifier NIGHT_HUNTER = DisintegrationMod.id("species/night_hunter");

	/**
	 * Flying speed restored whenever the player may not fly by species, and forced in creative or
	 * spectator.
	 */
	private static final float DEFAULT_FLY_SPEED = 0.05F;
	/** Hunger drained per tick of flight. */
	private static final float FLIGHT_EXHAUSTION = 0.02F;

	/**
	 * Box 0.9 wide and 1.1 tall with eyes at 0.95, returned by bodyDimensions for TEMPEST_WOLF
	 * players.
	 */
	public static final EntityDimensions WOLF_DIMENSIONS = EntityDimensions.scalable(0.9F, 1.1F).withEyeHeight(0.95F);

	/**
	 * Only static members; never instantiated.
	 */
	private Reincarnation () {
	}

	/**
	 * The form's body-shape override, if any: slimes and wolves are not the
	 * vanilla biped. {@code null} leaves the default dimensions; sleeping
	 * always does.
	 */
	public static @Nullable EntityDimensions bodyDimensions (Entity entity, Pose pose) {
		// Checked first, so even a slime-form player gets the default sleeping box.
		if (pose == Pose.SLEEPING) return null;
		// Slime form is tested before the species, so its dimensions win over any species shape.
		if (SlimeForm.isSlime(entity)) return SlimeForm.DIMENSIONS;
		return species(entity) == Species.TEMPEST_WOLF ? WOLF_DIMENSIONS : null;
	}

	/** The marker, or {@code null} where there is none. */
	public static @Nullable Species species (@Nullable Entity entity) {
		// Non-players always give null; for a player the stored id is resolved through
		// Species.byId.
		return entity instanceof Player player ? Species.byId(player.getAttached(ATTACHMENT)) : null;
	}

	/** The chosen gender, or {@code null} until {@link #GENDER} has been answered. */
	public static @Nullable Gender gender (@Nullable Entity entity) {
		return entity instanceof Player player ? Gender.byId(player.getAttached(GENDER)) : null;
	}

	/**
	 * Perks depend on both species and evolution tier, so the same species can gain or lose a perk
	 * as it evolves; no species means no perks.
	 */
	public static boolean has (@Nullable Entity entity, Species.Perk perk) {
		Species species = species(entity);

		return species != null && Evolution.perks(species, Evolution.tier(entity)).contains(perk);
	}

	/**
	 * Wires every payload type, receiver, lifecycle hook and the command; the payload types must
	 * be registered before packets of those types are sent.
	 */
	public static void register () {
		PayloadTypeRegistry.clientboundPlay().register(OpenScreenS2C.TYPE, OpenScreenS2C.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(RebirthS2C.TYPE, RebirthS2C.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(IllusionS2C.TYPE, IllusionS2C.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(ChooseC2S.TYPE, ChooseC2S.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(GenderC2S.TYPE, GenderC2S.CODEC);

		// Gender may be changed at any time, unlike species; an id Gender.byId does not recognise
		// is ignored.
		ServerPlayNetworking.registerGlobalReceiver(GenderC2S.TYPE, (payload, ctx) -> {
			Gender gender = Gender.byId(payload.gender());

			if (gender != null) ctx.player().setAttached(GENDER, gender.id);
		});
		// If Species.byId yields null for the sent id, reincarnate returns at once and the player
		// stays unmarked, so the screen can be answered again.
		ServerPlayNetworking.registerGlobalReceiver(ChooseC2S.TYPE, (payload, ctx) -> {
			// Only while the marker is absent: this packet must never be able to re-roll.
			if (species(ctx.player()) == null) reincarnate(ctx.player(), Species.byId(payload.species()));
		});
		// Evolution.migrate runs before the species check, so that check sees the migrated data;
		// the screen is re-sent on each join until a species is chosen.
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
			Evolution.migrate(handler.player);

			if (species(handler.player) == null) sender.sendPacket(OpenScreenS2C.INSTANCE);
		});
		// The attachments are copied onto the new player entity, but the modifiers and flight
		// abilities are reapplied here from that data.
		ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
			applyBody(newPlayer);

			// After a death, start at full health in the rebuilt body.
			if (!alive) newPlayer.setHealth(newPlayer.getMaxHealth());
		});
		// Runs tick for every online player at the end of each server tick.
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			for (ServerPlayer player : server.getPlayerList().getPlayers()) tick(player);
		});
		// Both checks must allow the damage; the && short-circuits, so SkillEffects is not
		// consulted once an illusion dodge has cancelled the hit.
		ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> allowDamage(entity, source, amount)
			&& SkillEffects.allowDamage(entity, source, amount));
		ServerLivingEntityEvents.AFTER_DAMAGE.register(Reincarnation::afterDamage);
		ServerEntityCombatEvents.AFTER_KILLED_OTHER_ENTITY.register((level, killer, killed, source) -> {
			// Killing a summoned creature gives neither food nor EP.
			if (Summons.isSummoned(killed)) return;

			if (killer instanceof ServerPlayer player && has(player, Species.Perk.SOUL_EATER)) {
				// Two food points with a 0.4 saturation modifier per kill.
				player.getFoodData().eat(2, 0.4F);
				level.playSound(null, killed.getX(), killed.getY(), killed.getZ(),
					SoundEvents.SOUL_ESCAPE, SoundSource.PLAYERS, 1F, 0.8F);
			}

			// A player gets full EP; a tamed pet that made the kill gives its
			// owner half, at least 1.
			if (killer instanceof ServerPlayer player) {
				Evolution.gainEp(player, Evolution.epFor(killed));
			} else if (killer instanceof OwnableEntity pet
				&& pet.getOwner() instanceof ServerPlayer owner) {
				// Integer halving: a kill worth 5 EP gives the owner 2, one worth 1 gives 0, which
				// max raises to 1.
				Evolution.gainEp(owner, Math.max(1, Evolution.epFor(killed) / 2));
			}
		});
		Evolution.register();

		CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) -> registerCommand(dispatcher));
	}

	/* === State transitions === */

	public static void reincarnate (ServerPlayer player, @Nullable Species species) {
		// A null species leaves the player exactly as they were.
		if (species == null) return;

		// Species, slime flag, tier 0 and EP 0 are all set before rebuildBody, so applyBody builds
		// the tier-0 body of the new species.
		player.setAttached(ATTACHMENT, species.id);
		player.setAttached(SlimeForm.ATTACHMENT, species == Species.SLIME);
		player.setAttached(Evolution.TIER, 0);
		player.setAttached(Evolution.EP, 0);
		Evolution.markCurrent(player);
		rebuildBody(player);
		Skills.reset(player);
		// Filled only after the rebuild, so the max health already includes the new species'
		// modifiers.
		player.setHealth(player.getMaxHealth());

		player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
			DisintegrationMod.SOUND_REINCARNATE, SoundSource.PLAYERS, 1F, 1F);

		// The effect packet carries the player's entity id so every receiving client can find the
		// body to animate.
		RebirthS2C effect = new RebirthS2C(player.getId());

		ServerPlayNetworking.send(player, effect);

		// The reborn player was sent the packet above; the check keeps them from getting it twice.
		for (ServerPlayer other : PlayerLookup.tracking(player)) {
			if (other != player) ServerPlayNetworking.send(other, effect);
		}

		// Names the tier-0 form in the player's gender, tinted with the species colour.
		player.sendSystemMessage(Component.translatable("species.disintegration.reborn", player.getDisplayName(), Evolution.formName(Evolution.form(species, 0), gender(player)).withColor(species.color)).withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));

		// The hints depend on the species: flight for flying tier-0 forms, slime form and predator
		// hints only for slimes; the skill hint always follows.
		if (Evolution.flies(species, 0)) player.sendSystemMessage(Component.translatable("species.disintegration.hint.flight").withStyle(ChatFormatting.GRAY));
		if (species == Species.SLIME) {
			player.sendSystemMessage(Component.translatable("species.disintegration.hint.slime", Component.keybind("key.disintegration.slime_form")).withStyle(ChatFormatting.GRAY));
			player.sendSystemMessage(Component.translatable("species.disintegration.hint.predator").withStyle(ChatFormatting.GRAY));
		}

		player.sendSystemMessage(Component.translatable("species.disintegration.hint.skills", Component.keybind("key.disintegration.skill_1"), Component.keybind("key.disintegration.species")).withStyle(ChatFormatting.GRAY));
	}

	/** Undoes reincarnation (species, evolution, skills, magicules) and reopens the choice screen. */
	public static void reset (ServerPlayer player) {
		// The skill channel is cancelled before the skill attachments are removed; gender is left
		// untouched.
		Skills.cancelChannel(player);
		player.removeAttached(ATTACHMENT);
		player.removeAttached(Evolution.TIER);
		player.removeAttached(Evolution.EP);
		player.removeAttached(Skills.LOADOUT);
		player.removeAttached(Skills.MAGICULES);
		// The slime flag is set to false rather than removed.
		player.setAttached(SlimeForm.ATTACHMENT, false);
		// With no species left, rebuildBody strips every species modifier and applyBody withdraws
		// species flight.
		rebuildBody(player);
		// The marker is now absent, so the ChooseC2S receiver will accept the player's next
		// choice.
		ServerPlayNetworking.send(player, OpenScreenS2C.INSTANCE);
	}

	/* === Body === */

	private static void tick (ServerPlayer player) {
		// Read once up front; applyBody does not change the species attachment.
		Species species = species(player);

		// Re-assert the body every tick; applyBody only touches what differs.
		applyBody(player);

		if (species == null) return;

		Abilities abilities = player.getAbilities();

		// Flying costs hunger.
		if (abilities.flying && !player.isCreative() && !player.isSpectator()) player.causeFoodExhaustion(FLIGHT_EXHAUSTION);

		int age = player.tickCount;
		ServerLevel level = player.level();

		// Perk effects refresh every half second.
		if (age % 10 == 0) {
			boolean sunlit = inSunlight(player);

			if (has(player, Species.Perk.SUN_WEAKNESS) && sunlit) {
				effect(player, MobEffects.WEAKNESS, 40, 0, true);
				if (species == Species.VAMPIRE) effect(player, MobEffects.SLOWNESS, 40, 0, true);
			}

			// With 20 max health the rage starts at 8 health or less.
			if (has(player, Species.Perk.BEAST_RAGE) && player.getHealth() <= player.getMaxHealth() * 0.4F) {
				effect(player, MobEffects.STRENGTH, 30, 0, true);
				effect(player, MobEffects.SPEED, 30, 0, true);
			}

			if (has(player, Species.Perk.AQUATIC) && player.isInWater()) effect(player, MobEffects.DOLPHINS_GRACE, 30, 0, false);

			// Cold biomes slow cold-blooded species.
			if (has(player, Species.Perk.COLD_BLOODED) && isCold(player)) effect(player, MobEffects.SLOWNESS, 40, 0, true);

			// Feeds on light like a plant: a weak heal and a little food every
			// two seconds while in sunlight.
			if (has(player, Species.Perk.PHOTOSYNTHESIS) && sunlit && age % 40 == 0) {
				if (player.getHealth() < player.getMaxHealth()) player.heal(1F);
				if (player.getFoodData().needsFood()) player.getFoodData().eat(1, 0.3F);
			}
		}

		// Night hunters move faster in the dark, checked every 5 ticks; the
		// modifier exists only while it is dark.
		if (age % 5 == 0) {
			AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
			// Dark means the raw brightness at eye level is below 8; without the perk, dark stays
			// false and any leftover modifier is removed.
			boolean dark = has(player, Species.Perk.NIGHT_HUNTER)
				&& level.getMaxLocalRawBrightness(BlockPos.containing(player.getX(), player.getEyeY(), player.getZ())) < 8;

			// Only touches the attribute when the wanted state differs from the present one; the
			// modifier is transient, so it is not saved with the player.
			if (speed != null && dark != speed.hasModifier(NIGHT_HUNTER)) {
				// Adds 25% of base speed: a base of 0.1 becomes 0.125.
				if (dark) speed.addTransientModifier(new AttributeModifier(NIGHT_HUNTER, 0.25D, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
				else speed.removeModifier(NIGHT_HUNTER);
			}
		}
	}

	/** An ambient effect without particles. */
	private static void effect (ServerPlayer player, Holder<MobEffect> effect, int ticks, int amplifier, boolean showIcon) {
		// Ambient, with visible particles turned off; showIcon chooses whether the HUD icon
		// appears.
		player.addEffect(new MobEffectInstance(effect, ticks, amplifier, true, false, showIcon));
	}

	/** Open to a bright sky, out of water and rain. */
	private static boolean inSunlight (ServerPlayer player) {
		ServerLevel level = player.level();
		BlockPos head = BlockPos.containing(player.getX(), player.getEyeY(), player.getZ());

		// All four must hold: daytime sky, not in water, no rain at the head, and open sky above
		// the head.
		return level.isBrightOutside() && !player.isInWater() && !level.isRainingAt(head) && level.canSeeSky(head);
	}

	/** Whether the biome here is cold enough to snow. */
	private static boolean isCold (ServerPlayer player) {
		BlockPos pos = player.blockPosition();

		// Uses the biome's snow test at the player's block with the level's sea level.
		return player.level().getBiome(pos).value().coldEnoughToSnow(pos, player.level().getSeaLevel());
	}

	/**
	 * Reconciles every species modifier and the flight abilities against what
	 * the player should carry. Cheap to repeat — add/remove by exact
	 * identifier, touching nothing else.
	 */
	public static void applyBody (ServerPlayer player) {
		Species species = species(player);
		int tier = Evolution.tier(player);
		// applyTraits reports whether it changed anything, and that seeds the changed flag used
		// for the hitbox refresh.
		boolean changed = Evolution.applyTraits(player, species, tier);

		// Walks every species, not just the current one, so a former species' modifiers are
		// removed after a switch; with no species nothing is active and all are removed.
		for (Species other : Species.values()) {
			boolean active = other == species;

			for (int i = 0; i < other.traits.size(); i++) {
				// Each trait's modifier id comes from its species and index, so two traits never
				// share a modifier.
				if (keepModifier(player, other.traits.get(i), other.modifierId(i), active)) changed = true;
			}
		}

		// Only slimes may stay in slime form.
		if (species != Species.SLIME && SlimeForm.isSlime(player)) {
			// Clearing the flag counts as a body change, so the hitbox is refreshed below.
			player.setAttached(SlimeForm.ATTACHMENT, false);
			changed = true;
		}

		// Runs after the slime flag has been corrected.
		SlimeForm.applyBody(player);

		// Refresh the hitbox after any body change.
		if (changed) player.refreshDimensions();

		// Creative and spectator players keep their own flight; only the speed is reset for them.
		if (!player.isCreative() && !player.isSpectator()) {
			Abilities abilities = player.getAbilities();
			// Flight needs a flying form and more than 6 food.
			boolean canFly = species != null && Evolution.flies(species, tier) && player.getFoodData().getFoodLevel() > 6;
			float flySpeed = canFly ? Evolution.flySpeed(species, tier) : DEFAULT_FLY_SPEED;
			boolean dirty = false;

			if (abilities.mayfly != canFly) {
				abilities.mayfly = canFly;
				// Revoking flight also stops active flight, so the player falls.
				if (!canFly) abilities.flying = false;
				dirty = true;
			}

			// The speed is only ever set to one of these exact floats, so a direct comparison
			// finds any change.
			if (abilities.getFlyingSpeed() != flySpeed) {
				abilities.setFlyingSpeed(flySpeed);
				dirty = true;
			}

			// Sends the updated abilities to the client only when something actually changed.
			if (dirty) player.onUpdateAbilities();
		} else if (player.getAbilities().getFlyingSpeed() != DEFAULT_FLY_SPEED) {
			player.getAbilities().setFlyingSpeed(DEFAULT_FLY_SPEED);
			player.onUpdateAbilities();
		}
	}

	/**
	 * Returns true only when it added, replaced or removed the modifier, which callers use to
	 * decide on a hitbox refresh; a missing attribute instance changes nothing.
	 */
	static boolean keepModifier (ServerPlayer player, Species.Trait trait, Identifier id, boolean active) {
		AttributeInstance instance = player.getAttribute(trait.attribute());

		if (instance == null) return false;

		// Runs every tick: compare in place, and mutate only on an actual change.
		AttributeModifier have = instance.getModifier(id);

		if (active) {
			// A modifier with matching amount and operation is left as it is.
			if (have != null && have.amount() == trait.amount() && have.operation() == trait.op()) return false;

			// A permanent modifier, so it is saved with the player.
			instance.addOrReplacePermanentModifier(new AttributeModifier(id, trait.amount(), trait.op()));
			return true;
		}

		if (have == null) return false;

		instance.removeModifier(id);
		return true;
	}

	/**
	 * Removes every species modifier from every attribute and reapplies the body.
	 * Hunts by identifier namespace and path rather than a saved list, so it also
	 * removes modifiers of species that no longer exist.
	 */
	static void rebuildBody (ServerPlayer player) {
		// Visits every registered attribute, not only those the current species uses.
		BuiltInRegistries.ATTRIBUTE.listElements().forEach(attribute -> {
			AttributeInstance instance = player.getAttribute(attribute);

			if (instance == null) return;

			// Iterates a copy, because removing from the live collection while looping over it
			// would alter it mid-loop.
			for (AttributeModifier modifier : List.copyOf(instance.getModifiers())) {
				Identifier id = modifier.id();
				String path = id.getPath();

				// Matches on both namespace and path prefix, so modifiers of other namespaces are
				// kept.
				if (id.getNamespace().equals("disintegration") && path.startsWith("species/")) instance.removeModifier(id);
			}
		});
		// The body is then rebuilt from scratch for the current species and tier.
		applyBody(player);
	}

	/* === Traits that act on the fight === */

	private static boolean allowDamage (LivingEntity entity, DamageSource source, float amount) {
		// Everyone except a server player with the illusion perk takes damage normally.
		if (!(entity instanceof ServerPlayer player) || !has(player, Species.Perk.ILLUSION)) return true;

		// Only attacks with an attacking entity; damage that bypasses
		// invulnerability is never dodged.
		if (source.getEntity() == null || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return true;
		// 20% chance to dodge.
		if (player.getRandom().nextFloat() >= 0.20F) return true;

		player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.FOX_TELEPORT, SoundSource.PLAYERS, 1F, 1.3F);

		IllusionS2C effect = new IllusionS2C(player.getId());

		ServerPlayNetworking.send(player, effect);

		for (ServerPlayer other : PlayerLookup.tracking(player)) {
			if (other != player) ServerPlayNetworking.send(other, effect);
		}

		// Returning false cancels the damage entirely.
		return false;
	}

	private static void afterDamage (LivingEntity entity, DamageSource source, float baseDamage, float damageTaken, boolean blocked) {
		// Blocked hits and hits that dealt nothing trigger neither skill effects nor perks.
		if (blocked || damageTaken <= 0) return;

		SkillEffects.afterDamage(entity, source, damageTaken);

		if (!(source.getEntity() instanceof ServerPlayer attacker)) return;
		// A direct entity equal to the attacker means a hand-to-hand hit rather than a projectile;
		// self-damage is excluded.
		if (source.getDirectEntity() != attacker || attacker == entity) return; // melee only
		// Skill damage never triggers the perks below.
		if (source instanceof SkillDamageSource) return;

		// Heals a quarter of the damage dealt: 8 damage heals 2.
		if (has(attacker, Species.Perk.LIFESTEAL)) attacker.heal(damageTaken * 0.25F);
		if (has(attacker, Species.Perk.HELLFIRE)) SkillBurn.ignite(entity, 4F, SkillBurn.Style.BLACK_FLAME);

		if (has(attacker, Species.Perk.VENOM)) entity.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 0), attacker);
	}

	/* === Server → client === */

	/** Asks the client to open the species screen. */
	public record OpenScreenS2C () implements CustomPacketPayload {
		/**
		 * Carries no data: the unit codec writes nothing and always decodes to this single
		 * instance.
		 */
		public static final OpenScreenS2C INSTANCE = new OpenScreenS2C();
		public static final Type<OpenScreenS2C> TYPE = new Type<>(DisintegrationMod.id("open_species_screen"));
		public static final StreamCodec<RegistryFriendlyByteBuf, OpenScreenS2C> CODEC = StreamCodec.unit(INSTANCE);

		@Override
		public Type<OpenScreenS2C> type () {
			return TYPE;
		}
	}

	/* === Client → server === */

	public record ChooseC2S (String species) implements CustomPacketPayload {
		/**
		 * Carries the chosen species id as a UTF-8 string; the server resolves it with
		 * Species.byId.
		 */
		public static final Type<ChooseC2S> TYPE = new Type<>(DisintegrationMod.id("choose_species"));
		public static final StreamCodec<RegistryFriendlyByteBuf, ChooseC2S> CODEC = StreamCodec.composite(
			ByteBufCodecs.STRING_UTF8, ChooseC2S::species,
			ChooseC2S::new
		);

		@Override
		public Type<ChooseC2S> type () {
			return TYPE;
		}
	}

	public record GenderC2S (String gender) implements CustomPacketPayload {
		/**
		 * Carries the chosen gender id; the receiver ignores ids that Gender.byId does not
		 * resolve.
		 */
		public static final Type<GenderC2S> TYPE = new Type<>(DisintegrationMod.id("choose_gender"));
		public static final StreamCodec<RegistryFriendlyByteBuf, GenderC2S> CODEC = StreamCodec.composite(
			ByteBufCodecs.STRING_UTF8, GenderC2S::gender,
			GenderC2S::new
		);

		@Override
		public Type<GenderC2S> type () {
			return TYPE;
		}
	}

	/* === Shared broadcasts === */

	public record RebirthS2C (int entity) implements CustomPacketPayload {
		/**
		 * Carries the reborn player's entity id as a VarInt, sent to the player and to everyone
		 * tracking them.
		 */
		public static final Type<RebirthS2C> TYPE = new Type<>(DisintegrationMod.id("species_rebirth"));
		public static final StreamCodec<RegistryFriendlyByteBuf, RebirthS2C> CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, RebirthS2C::entity,
			RebirthS2C::new
		);

		@Override
		public Type<RebirthS2C> type () {
			return TYPE;
		}
	}

	public record IllusionS2C (int entity) implements CustomPacketPayload {
		/**
		 * Carries the dodging player's entity id, broadcast the same way as RebirthS2C when an
		 * illusion dodge cancels a hit.
		 */
		public static final Type<IllusionS2C> TYPE = new Type<>(DisintegrationMod.id("species_illusion"));
		public static final StreamCodec<RegistryFriendlyByteBuf, IllusionS2C> CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, IllusionS2C::entity,
			IllusionS2C::new
		);

		@Override
		public Type<IllusionS2C> type () {
			return TYPE;
		}
	}

	/* === Command === */

	private static void registerCommand (CommandDispatcher<CommandSourceStack> dispatcher) {
		// Suggestion ids are taken from the enum once, when the command is registered.
		List<String> ids = Arrays.stream(Species.values()).map(species -> species.id).toList();

		// The whole tree requires gamemaster permission; reset and get without a target act on the
		// running player and fail for a non-player source.
		dispatcher.register(Commands.literal("species").requires(Commands.hasPermission(new PermissionCheck.Require(Permissions.COMMANDS_GAMEMASTER)))
			.then(Commands.literal("set")
				.then(Commands.argument("targets", EntityArgument.players())
					.then(Commands.argument("species", StringArgumentType.word()).suggests((context, builder) -> SharedSuggestionProvider.suggest(ids, builder))
						.executes(context -> set(context.getSource(), EntityArgument.getPlayers(context, "targets"), StringArgumentType.getString(context, "species"))))))
			.then(Commands.literal("reset")
				.executes(context -> reset(context.getSource(), List.of(context.getSource().getPlayerOrException())))
				.then(Commands.argument("targets", EntityArgument.players()).executes(context -> reset(context.getSource(), EntityArgument.getPlayers(context, "targets")))))
			.then(Commands.literal("get")
				.executes(context -> get(context.getSource(), context.getSource().getPlayerOrException()))
				.then(Commands.argument("target", EntityArgument.player()).executes(context -> get(context.getSource(), EntityArgument.getPlayer(context, "target")))))
			.then(Commands.literal("gender")
				.then(Commands.argument("targets", EntityArgument.players())
					.then(Commands.argument("gender", StringArgumentType.word()).suggests((context, builder) -> SharedSuggestionProvider.suggest(List.of("male", "female", "nonbinary"), builder))
						.executes(context -> gender(context.getSource(), EntityArgument.getPlayers(context, "targets"), StringArgumentType.getString(context, "gender"))))))
			.then(Commands.literal("evolve")
				.then(Commands.argument("targets", EntityArgument.players())
					.executes(context -> evolve(context.getSource(), EntityArgument.getPlayers(context, "targets"), -1))
					.then(Commands.argument("tier", IntegerArgumentType.integer(0, 4)).executes(context -> evolve(context.getSource(), EntityArgument.getPlayers(context, "targets"), IntegerArgumentType.getInteger(context, "tier"))))))
			.then(Commands.literal("ep")
				.then(Commands.argument("targets", EntityArgument.players())
					.then(Commands.literal("add").then(Commands.argument("amount", IntegerArgumentType.integer(0)).executes(context -> ep(context.getSource(), EntityArgument.getPlayers(context, "targets"), IntegerArgumentType.getInteger(context, "amount"), true))))
					.then(Commands.literal("set").then(Commands.argument("amount", IntegerArgumentType.integer(0)).executes(context -> ep(context.getSource(), EntityArgument.getPlayers(context, "targets"), IntegerArgumentType.getInteger(context, "amount"), false)))))));
	}

	/**
	 * Unlike the packet path, an unknown id is reported as a failure and the command returns 0.
	 */
	private static int gender (CommandSourceStack source, Collection<ServerPlayer> players, String id) {
		Gender gender = Gender.byId(id);

		if (gender == null) {
			source.sendFailure(Component.translatable("commands.disintegration.species.gender.unknown", id));
			return 0;
		}

		for (ServerPlayer player : players) player.setAttached(GENDER, gender.id);

		// The result is the number of targets.
		source.sendSuccess(() -> Component.translatable("commands.disintegration.species.gender", players.size(), Component.translatable(gender.nameKey())), true);
		return players.size();
	}

	/**
	 * A tier of -1 means one step up; an explicit tier comes from the 0 to 4 argument.
	 */
	private static int evolve (CommandSourceStack source, Collection<ServerPlayer> players, int tier) {
		int count = 0;

		for (ServerPlayer player : players) {
			// Players without a species are skipped and not counted.
			if (species(player) == null) continue;

			// No tier given: one step up, capped at the species' last tier.
			int to = tier < 0 ? Math.min(Evolution.maxTier(species(player)), Evolution.tier(player) + 1) : tier;

			Evolution.evolve(player, to);
			count++;
		}

		final int done = count;
		source.sendSuccess(() -> Component.translatable("commands.disintegration.species.evolved", done), true);
		return count;
	}

	/**
	 * Amounts come from a non-negative argument; add increases EP through gainEp, set replaces it
	 * through setEp.
	 */
	private static int ep (CommandSourceStack source, Collection<ServerPlayer> players, int amount, boolean add) {
		for (ServerPlayer player : players) {
			if (add) Evolution.gainEp(player, amount);
			else Evolution.setEp(player, amount);
		}

		source.sendSuccess(() -> Component.translatable(add ? "commands.disintegration.species.ep_added" : "commands.disintegration.species.ep_set", amount, players.size()), true);
		return players.size();
	}

	private static int set (CommandSourceStack source, Collection<ServerPlayer> players, String id) {
		Species species = Species.byId(id);

		if (species == null) {
			source.sendFailure(Component.translatable("commands.disintegration.species.unknown", id));
			return 0;
		}

		// Calls reincarnate without the marker check, so the command can change an existing
		// species, resetting tier, EP and skills.
		for (ServerPlayer player : players) reincarnate(player, species);

		source.sendSuccess(() -> Component.translatable("commands.disintegration.species.set", players.size(), Component.translatable(species.nameKey())), true);
		return players.size();
	}

	private static int reset (CommandSourceStack source, Collection<ServerPlayer> players) {
		// Each target goes through the same reset as above, reopening their choice screen.
		for (ServerPlayer player : players) reset(player);

		source.sendSuccess(() -> Component.translatable("commands.disintegration.species.reset", players.size()), true);
		return players.size();
	}

	private static int get (CommandSourceStack source, ServerPlayer player) {
		Species species = species(player);
		Component name = species == null ? Component.translatable("species.disintegration.none") : Component.translatable(species.nameKey());

		source.sendSuccess(() -> Component.translatable("commands.disintegration.species.get", player.getDisplayName(), name), false);
		// Returns ordinal plus one, so 0 always means no species and each species yields a
		// distinct positive result.
		return species == null ? 0 : species.ordinal() + 1;
	}
}
