package com.pelvanor.tempest.species;

import com.pelvanor.tempest.ModSounds;
import com.pelvanor.tempest.SlimeForm;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * <h1>BodySounds</h1>
 * Species-specific sounds for a body: its tread ({@link Feet}), its voice ({@link Voice}) and
 * its size, which sets the pitch.
 */
public final class BodySounds {

	/** Mean seconds between idle sounds of a player. */
	private static final int IDLE_SECONDS = 40;

	private BodySounds() {
	}

	/** The tread a body makes. */
	public enum Feet {
		/** No step sound of its own — the ground block's tread only. */
		SHOD(null, 0, 1, false, false),
		/**
		 * A share of 0 makes playStep return true once its own step has played. The hover feet
		 * share this.
		 */
		SQUELCH(ModSounds.STEP_SQUELCH, 0.25f, 0, false, false),
		PAW(ModSounds.STEP_PAW, 0.18f, 0.35f, false, true),
		HEAVY(ModSounds.STEP_HEAVY, 0.22f, 0.45f, false, false),
		PATTER(ModSounds.STEP_PATTER, 0.16f, 0.5f, false, true),
		CLAW(ModSounds.STEP_CLAW, 0.2f, 0.5f, false, false),
		TALON(ModSounds.STEP_TALON, 0.18f, 0.5f, false, true),
		BONE(ModSounds.STEP_BONE, 0.22f, 0.5f, false, false),
		CHITIN(ModSounds.STEP_CHITIN, 0.2f, 0.5f, false, false),
		HOOF(ModSounds.STEP_HOOF, 0.22f, 0.5f, false, false),
		HOVER_AIR(ModSounds.HOVER_AIR, 0.3f, 0, true, true),
		HOVER_LEAF(ModSounds.HOVER_LEAF, 0.3f, 0, true, true),
		HOVER_SOUL(ModSounds.HOVER_SOUL, 0.3f, 0, true, true);

		/** The body's own step sound, or {@code null} for none. */
		public final @Nullable SoundEvent step;
		public final float volume;
		/** How much of the ground block's step sound remains under the body's own. */
		public final float blockShare;
		/** Whether the body hovers rather than walks. */
		public final boolean hovers;
		/** Light-footed: steps are quieter still when crouching. */
		public final boolean light;

		Feet(@Nullable SoundEvent step, float volume, float blockShare, boolean hovers, boolean light) {
			this.step = step;
			this.volume = volume;
			this.blockShare = blockShare;
			this.hovers = hovers;
			this.light = light;
		}
	}

	/** Hurt, death and idle sounds of a body; {@code null} where it has none of its own. */
	public enum Voice {
		HUMAN(null, null, null),
		SLIME(ModSounds.HURT_SLIME, ModSounds.DEATH_SLIME, ModSounds.IDLE_SLIME),
		WOLF(ModSounds.HURT_WOLF, ModSounds.DEATH_WOLF, ModSounds.IDLE_WOLF),
		HEAVY(ModSounds.HURT_HEAVY, ModSounds.DEATH_HEAVY, ModSounds.IDLE_HEAVY),
		/** Goblins pick their actual lines through {@link GoblinVoice}. */
		GOBLIN(ModSounds.GOBLIN_HURT[0], ModSounds.GOBLIN_DEATH[0], ModSounds.GOBLIN_CHATTER[0]),
		LIZARD(ModSounds.HURT_LIZARD, ModSounds.DEATH_LIZARD, ModSounds.IDLE_LIZARD),
		BEAST(ModSounds.HURT_BEAST, ModSounds.DEATH_BEAST, ModSounds.IDLE_BEAST),
		/**
		 * A null idle means the idle tick plays nothing for this voice.
		 */
		FOX(ModSounds.HURT_FOX, ModSounds.DEATH_FOX, null),
		HARPY(ModSounds.HURT_HARPY, ModSounds.DEATH_HARPY, null),
		BONE(ModSounds.HURT_BONE, ModSounds.DEATH_BONE, ModSounds.IDLE_BONE),
		INSECT(ModSounds.HURT_INSECT, ModSounds.DEATH_INSECT, ModSounds.IDLE_INSECT),
		SPIRIT(ModSounds.HURT_SPIRIT, ModSounds.DEATH_SPIRIT, null),
		DEMON(ModSounds.HURT_DEMON, ModSounds.DEATH_DEMON, ModSounds.IDLE_DEMON);

		public final @Nullable SoundEvent hurt;
		public final @Nullable SoundEvent death;
		public final @Nullable SoundEvent idle;

		Voice(@Nullable SoundEvent hurt, @Nullable SoundEvent death, @Nullable SoundEvent idle) {
			this.hurt = hurt;
			this.death = death;
			this.idle = idle;
		}
	}

	public record Profile(Feet feet, Voice voice, float size) {

		/**
		 * Size 1 gives a base pitch of exactly 1.
		 */
		public static final Profile PLAIN = new Profile(Feet.SHOD, Voice.HUMAN, 1f);

		public @Nullable SoundEvent hurt() {
			return voice.hurt;
		}

		public @Nullable SoundEvent death() {
			return voice.death;
		}

		public @Nullable SoundEvent idle() {
			return voice.idle;
		}

		/**
		 * Pitch for a roll in [0, 1]: 1/√size clamped to [0.72, 1.3], so big bodies sound deeper
		 * and small ones higher, then varied by ±8%.
		 */
		public float pitch(float jitter) {
			// Example: size 4 gives 0.5, clamped to 0.72, and size 0.25 gives 2, clamped to 1.3.
			// The 0.1 floor guards against zero or negative sizes.
			float base = (float) Math.clamp(1.0 / Math.sqrt(Math.max(size, 0.1f)), 0.72, 1.3);
			return base * (0.92f + 0.16f * jitter);
		}
	}

	/**
	 * The profile of a species at an evolution tier; {@code blob} marks a slime in its blob form,
	 * which squelches at size 1.
	 */
	public static Profile of(Species species, int tier, @Nullable Gender gender, boolean blob) {
		float size = Evolution.scale(species, tier);
		// The switch expression must cover every Species constant, so adding a species fails to
		// compile until it gets a case here.
		return switch (species) {
			case HUMAN, DWARF, VAMPIRE -> new Profile(Feet.SHOD, Voice.HUMAN, size);
			// A blob keeps size 1 whatever its tier's scale.
			case SLIME -> new Profile(blob ? Feet.SQUELCH : Feet.SHOD, Voice.SLIME, blob ? 1f : size);
			// Tiers 1 and 3 and above sound human. Only tier 0 patters, and only tier 2 is heavy.
			case GOBLIN -> switch (tier) {
				case 0 -> new Profile(Feet.PATTER, Voice.GOBLIN, size);
				case 2 -> new Profile(Feet.HEAVY, Voice.HEAVY, size);
				default -> new Profile(Feet.SHOD, Voice.HUMAN, size);
			};
			case KIJIN -> tier == 0 ? new Profile(Feet.HEAVY, Voice.HEAVY, size) : new Profile(Feet.SHOD, Voice.HUMAN, size);
			case ORC, GIANT -> new Profile(Feet.HEAVY, Voice.HEAVY, size);
			case LIZARDMAN, DRAGONEWT -> new Profile(Feet.CLAW, Voice.LIZARD, size);
			case TEMPEST_WOLF -> new Profile(Feet.PAW, Voice.WOLF, size);
			// only the tier-3 female form hovers; the other elves walk
			case ELF -> tier == 3 && gender == Gender.FEMALE
					? new Profile(Feet.HOVER_AIR, Voice.HUMAN, size)
					: new Profile(Feet.SHOD, Voice.HUMAN, size);
			case BEASTMAN -> new Profile(Feet.CLAW, Voice.BEAST, size);
			case HARPY -> new Profile(Feet.TALON, Voice.HARPY, size);
			case WIGHT -> new Profile(tier >= 3 ? Feet.HOVER_SOUL : Feet.BONE, Voice.BONE, size);
			case DRYAD -> new Profile(tier == 0 ? Feet.HOVER_AIR : Feet.HOVER_LEAF, Voice.SPIRIT, size);
			case FAIRY -> new Profile(Feet.HOVER_AIR, Voice.SPIRIT, size);
			case DEMON -> new Profile(tier == 0 ? Feet.HOOF : Feet.SHOD, Voice.DEMON, size);
			case TAILED_BEAST -> new Profile(Feet.SHOD, Voice.FOX, size);
			case INSECTAR -> new Profile(Feet.CHITIN, Voice.INSECT, size);
		};
	}

	/** An entity's profile from its species and tier, else {@link Profile#PLAIN}. */
	public static Profile of(@Nullable Entity entity) {
		Species species = Reincarnation.species(entity);
		if (species == null) {
			// An entity without a species sounds like a plain human at size 1.
			return Profile.PLAIN;
		}
		Profile p = of(species, Evolution.tier(entity), Reincarnation.gender(entity), SlimeForm.isSlime(entity));
		// a living body that is not a slime blob sounds at its actual scale
		return entity instanceof LivingEntity living && !SlimeForm.isSlime(entity)
				? new Profile(p.feet(), p.voice(), living.getScale())
				: p;
	}

	/**
	 * Plays the body's own step sound, if it has one and the entity is neither in water nor
	 * silent. Returns {@code true} only when it was played and the feet leave no share to the
	 * ground block's step sound.
	 */
	public static boolean playStep(LivingEntity entity, Profile profile) {
		Feet feet = profile.feet();
		if (feet.step == null || entity.isInWater() || entity.isSilent()) {
			return false;
		}
		// Example: PAW at 0.18 while crouching plays at 0.18 × 0.35 = 0.063.
		float volume = feet.volume * (entity.isCrouching() ? (feet.light ? 0.35f : 0.6f) : 1f);
		entity.playSound(feet.step, volume, profile.pitch(entity.getRandom().nextFloat()));
		// This is true only for SQUELCH and the hover feet. SHOD never gets here because its step
		// is null.
		return feet.blockShare <= 0;
	}

	/** The hurt sound; goblins pick theirs through {@link GoblinVoice}. */
	public static @Nullable SoundEvent hurt(Entity entity, Profile body) {
		// May return null when the voice has no hurt sound of its own.
		return body.voice() == Voice.GOBLIN ? GoblinVoice.pick(entity, GoblinVoice.Line.HURT) : body.hurt();
	}

	/** The death sound; goblins pick theirs through {@link GoblinVoice}. */
	public static @Nullable SoundEvent death(Entity entity, Profile body) {
		return body.voice() == Voice.GOBLIN ? GoblinVoice.pick(entity, GoblinVoice.Line.DEATH) : body.death();
	}

	/** The pitch for a cry; goblins take theirs from {@link GoblinVoice}. */
	public static float voicePitch(Entity entity, Profile body) {
		return body.voice() == Voice.GOBLIN
				? GoblinVoice.pitch(entity)
				: body.pitch(entity.getRandom().nextFloat());
	}

	/**
	 * The ground block's share of a player's step sound, lowered further for light feet while
	 * crouching. Non-players keep the full share.
	 */
	public static float blockStepShare(Entity entity) {
		if (!(entity instanceof Player)) {
			// Mobs and other non-players keep the ground block's full tread.
			return 1f;
		}
		Profile p = of(entity);
		// Example: PAW crouching gives 0.35 × 0.6 = 0.21. SHOD is not light, so it stays at 1.
		return p.feet().blockShare * (p.feet().light && entity.isCrouching() ? 0.6f : 1f);
	}

	/** Game time of each player's last greeting. */
	private static final Map<UUID, Long> lastGreet = new ConcurrentHashMap<>();

	/** Registers the goblin attack grunt and greeting, and the periodic idle sounds. */
	public static void register() {
		// a goblin grunts on one attack in three
		AttackEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
			// Runs on the server only. Returning PASS lets the attack proceed unchanged.
			if (!level.isClientSide() && !player.isSpectator() && of(player).voice() == Voice.GOBLIN
					&& player.getRandom().nextInt(3) == 0) {
				GoblinVoice.say(player, GoblinVoice.Line.GRUNT, 0.8f);
			}
			return InteractionResult.PASS;
		});
		// a goblin greets a living entity it interacts with, at most once every 100 ticks
		UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
			// The use event fires once per hand, so the main-hand check keeps it to one greeting.
			if (!level.isClientSide() && hand == InteractionHand.MAIN_HAND && !player.isSpectator()
					&& entity instanceof LivingEntity && of(player).voice() == Voice.GOBLIN
					&& level.getGameTime() - lastGreet.getOrDefault(player.getUUID(), -1000L) > 100) {
				lastGreet.put(player.getUUID(), level.getGameTime());
				GoblinVoice.say(player, GoblinVoice.Line.GREETING, 0.8f);
			}
			return InteractionResult.PASS;
		});
		// once a second, each player has a 1 in IDLE_SECONDS chance to make an idle sound
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			// Every 20 ticks is once a second at the normal tick rate, so 1 in IDLE_SECONDS
			// averages one idle sound per 40 s.
			if (server.getTickCount() % 20 != 0) {
				return;
			}
			for (ServerPlayer player : server.getPlayerList().getPlayers()) {
				if (!player.isAlive() || player.isSpectator() || player.isSilent() || player.isInvisible()
						|| player.isCrouching() || player.getRandom().nextInt(IDLE_SECONDS) != 0) {
					continue;
				}
				Profile p = of(player);
				if (p.voice() == Voice.GOBLIN) {
					GoblinVoice.say(player,
							player.getRandom().nextInt(6) == 0 ? GoblinVoice.Line.LAUGH : GoblinVoice.Line.CHATTER, 0.6f);
					continue;
				}
				SoundEvent idle = p.idle();
				if (idle != null) {
					// A null player excludes no listener, so the player hears its own idle sound
					// too.
					player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
							idle, SoundSource.PLAYERS, 0.6f, p.pitch(player.getRandom().nextFloat()));
				}
			}
		});
	}
}
