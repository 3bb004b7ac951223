package com.pelvanor.tempest.music;

import com.mojang.serialization.Codec;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.boss.TempestBoss;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionCheck;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * Picks the music a player hears. The server decides: each player's state is sent to them when it
 * changes.
 *
 * <p>Combat holds for a while after the last blow so the music does not stutter in an exchange, and a
 * boss keeps its music longer still. Bosses are found by the {@code pelvanor_tempest:music_boss} tag or
 * by registered tests.
 */
public final class TempestMusic {
	private TempestMusic() {}

	/** Entity types that count as bosses for music.
	 */
	public static final TagKey<EntityType<?>> BOSS_TAG = TagKey.create(Registries.ENTITY_TYPE,
			PelvanorTempest.id("music_boss"));

	/**
	 * Entity types that count as mini bosses for music, so a fight with one plays the battle music.
	 */
	public static final TagKey<EntityType<?>> MINI_BOSSES = TagKey.create(Registries.ENTITY_TYPE,
			PelvanorTempest.id("mini_bosses"));

	/**
	 * A persistent per-entity mini-boss flag, for a single entity whose type is not in the
	 * {@link #MINI_BOSSES} tag.
	 */
	public static final AttachmentType<Boolean> MINI_BOSS = AttachmentRegistry.create(
			PelvanorTempest.id("mini_boss"), builder -> builder.persistent(Codec.BOOL));

	/**
	 * An entity tag that also marks a mini boss, read in {@link #isMiniBoss} beside the other routes.
	 */
	public static final String MINI_BOSS_TAG = "pelvanor_tempest.mini_boss";

	/** How long a fight holds the battle music after it was last seen, in ticks. */
			static final int BATTLE_HOLD = 200;

	/**
	 * How close a mini boss targeting the player must be to count as a fight.
	 */
	static final double ENGAGE_RANGE = 16;
	/**
	 * How far around the player targeting mobs are looked for.
	 */
	static final double BOSS_RANGE = 48;
	/**
	 * The most a boss's body reach may widen its box when checking whether it is near.
	 */
	static final double MAX_BODY_REACH = 96;

	/**
	 * How long the boss music holds after a boss was last seen, in ticks.
	 */
	static final int BOSS_HOLD = 300;

	/** How often every player's state is refreshed and checked, in ticks. */
	static final int CHECK_EVERY = 10;

	// Bits of StateS2C.flags.
	public static final byte NIGHT = 0b0000_0001;
	public static final byte BATTLE = 0b0000_0010;
	public static final byte BOSS = 0b0000_0100;
	/** How far the score is hushed, read as two bits at this shift: 0 at rest, 1 a step down, 2 the
	 *  deepest of a place. */
	public static final int HUSH_SHIFT = 3;
	/**
	 * This covers bits 3 and 4, which lie between BOSS at bit 2 and DEEP at bit 5.
	 */
	public static final int HUSH_MASK = 0b0001_1000;
	/** Set in a lair, in the underground place, or at any underground position. */
	public static final byte DEEP = 0b0010_0000;

	public static int hush(byte flags) {
		// Example: flags 0b0001_0001 are NIGHT plus hush 2.
		return (flags & HUSH_MASK) >> HUSH_SHIFT;
	}

	// Extra tests registered by code, beside the tags.
	private static final java.util.List<Predicate<Entity>> BOSS_TESTS = new CopyOnWriteArrayList<>();
	private static final java.util.List<Predicate<Entity>> MINI_BOSS_TESTS = new CopyOnWriteArrayList<>();

	public static void bossIf(Predicate<Entity> test) {
		// Tests are only ever added. Every test runs in each boss check, in the order it was
		// added.
		BOSS_TESTS.add(test);
	}

	public static boolean isBoss(Entity e) {
		if (e.typeHolder().is(BOSS_TAG)) return true;
		for (Predicate<Entity> t : BOSS_TESTS) if (t.test(e)) return true;
		return false;
	}

	/**
	 * Sets or clears the mini-boss flag on a single entity.
	 */
	public static void markMiniBoss(Entity e, boolean mini) {
		// Clearing removes the attachment rather than storing false. An absent attachment reads as
		// false in isMiniBoss.
		if (mini) e.setAttached(MINI_BOSS, true);
		else e.removeAttached(MINI_BOSS);
	}

	/** Registers an extra mini-boss test. */
	public static void miniBossIf(Predicate<Entity> test) {
		MINI_BOSS_TESTS.add(test);
	}

	/**
	 * Whether an entity is a mini boss: by tag, flag, entity tag or registered test. A boss is never a
	 * mini boss.
	 */
	public static boolean isMiniBoss(Entity e) {
		// Bosses are ruled out first, so a boss-tagged type also in MINI_BOSSES counts only as a
		// boss.
		if (isBoss(e)) return false;
		if (e.typeHolder().is(MINI_BOSSES)
			|| e.getAttachedOrElse(MINI_BOSS, false)
			|| e.entityTags().contains(MINI_BOSS_TAG)) return true;
		for (Predicate<Entity> t : MINI_BOSS_TESTS) if (t.test(e)) return true;
		return false;
	}

	private static final class Tracker {
		/**
		 * A half-range sentinel keeps now minus the stamp from overflowing. With Long.MIN_VALUE
		 * the subtraction would wrap negative and read as a fresh fight.
		 */
		long lastFight = Long.MIN_VALUE / 2;
		long lastBoss = Long.MIN_VALUE / 2;
		StateS2C sent;
	}

	/**
	 * This is a plain HashMap, so every access happens inside synchronized (PLAYERS): the damage
	 * event, the tick, and disconnect.
	 */
	private static final java.util.Map<java.util.UUID, Tracker> PLAYERS = new java.util.HashMap<>();

	public static void register() {
		// Calling this forces the class to load, so the sound events register before the places
		// refer to them.
		MusicTracks.register();
		MusicPlaces.registerDefaults();

		// Both payload types must be registered before anything is sent on them.
		PayloadTypeRegistry.clientboundPlay().register(StateS2C.TYPE, StateS2C.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(EventS2C.TYPE, EventS2C.CODEC);

		ServerLivingEntityEvents.AFTER_DAMAGE.register(TempestMusic::afterDamage);
		ServerTickEvents.END_SERVER_TICK.register(TempestMusic::tick);

		// Forget a player's tracker when they leave.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			synchronized (PLAYERS) {
				PLAYERS.remove(handler.player.getUUID());
			}
		});

		CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) -> registerCommand(dispatcher));
	}

	private static void afterDamage(LivingEntity victim, net.minecraft.world.damagesource.DamageSource source, float base, float taken, boolean blocked) {
		// Either side of the blow may be the player.
		Entity attacker = source.getEntity();

		// Blows from non-living sources and self-inflicted damage never start a fight.
		if (!(attacker instanceof LivingEntity atk) || atk == victim) {
			return;
		}

		if (victim instanceof ServerPlayer sp) {
			fight(sp, atk);
		}
		if (atk instanceof ServerPlayer sp) {
			fight(sp, victim);
		}
	}

	private static void fight(ServerPlayer p, LivingEntity foe) {
		boolean boss = isBoss(foe);
		// A blow with an ordinary mob leaves the music alone. Only bosses and mini bosses stamp
		// the tracker.
		if (!boss && !isMiniBoss(foe)) return;

		long now = p.level().getGameTime();
		synchronized (PLAYERS) {
			// A damage event may create the tracker before the first tick sees the player.
			Tracker t = PLAYERS.computeIfAbsent(p.getUUID(), u -> new Tracker());
			t.lastFight = now;
			if (boss) t.lastBoss = now;
		}
	}

	private static void tick(MinecraftServer server) {
		// At 20 ticks a second this runs twice a second.
		if (server.getTickCount() % CHECK_EVERY != 0) return;

		synchronized (PLAYERS) {
			for (ServerPlayer p : server.getPlayerList().getPlayers()) {
				Tracker t = PLAYERS.computeIfAbsent(p.getUUID(), u -> new Tracker());

				StateS2C state = state(p, t);
				// The payload goes out only when the state changes. If the client cannot receive
				// it, sent is left alone and the send is retried on a later check.
				if (!state.equals(t.sent) && ServerPlayNetworking.canSend(p, StateS2C.TYPE)) {
					ServerPlayNetworking.send(p, state);
					t.sent = state;
				}
			}
		}
	}

	private static StateS2C state(ServerPlayer p, Tracker t) {
		net.minecraft.server.level.ServerLevel level = p.level();
		long now = level.getGameTime();

		byte flags = 0;

		if (level.isDarkOutside()) {
			flags |= NIGHT;
		}

		// A stamp ahead of the current game time would hold the music far too long, so it is
		// dropped.
		if (t.lastFight > now) t.lastFight = Long.MIN_VALUE / 2;
		if (t.lastBoss > now) t.lastBoss = Long.MIN_VALUE / 2;

		// Spectating or dying ends both holds at once.
		if (p.isSpectator() || !p.isAlive()) {
			t.lastBoss = Long.MIN_VALUE / 2;
			t.lastFight = Long.MIN_VALUE / 2;
		} else {
			boolean engaged = false;
			boolean boss = false;
			AABB around = p.getBoundingBox().inflate(BOSS_RANGE);

			// Every mob targeting the player; a boss's body reach lets a large one count from further away.
			AABB near = around.inflate(MAX_BODY_REACH);
			for (Mob m : level.getEntitiesOfClass(Mob.class, near, other ->
					other.isAlive() && other.getTarget() == p)) {
				double reach = m instanceof TempestBoss tb
						? Math.min(MAX_BODY_REACH, tb.bodyReach()) : 0;
				if (!m.getBoundingBox().inflate(reach).intersects(around)) continue;
				boolean isBoss = isBoss(m);
				if (isBoss) boss = true;
				// A targeting boss engages at any distance inside the box. A mini boss engages
				// only within 16 blocks, compared squared against 256.
				if (isBoss || (m.distanceToSqr(p) < ENGAGE_RANGE * ENGAGE_RANGE && isMiniBoss(m)))
					engaged = true;
			}
			// Otherwise, a nearby mini boss the player recently hurt still counts as a fight.
			if (!engaged) {
				// This path only sets the fight stamp, never the boss stamp.
				engaged = !level.getEntitiesOfClass(Mob.class, around, other ->
						other.isAlive()
								&& other.getLastHurtByPlayerMemoryTime() > 0
								&& other.getLastHurtByPlayer() == p
								&& isMiniBoss(other)).isEmpty();
			}
			if (engaged) {
				t.lastFight = now;
			}
			if (boss) {
				t.lastBoss = now;
			}

			// BOSS takes precedence and the two are never set together. A boss seen at 1000 gives
			// BOSS until 1299. A mini-boss fight at 1000 gives BATTLE until 1199.
			if (now - t.lastBoss < BOSS_HOLD) {
				flags |= BOSS;
			} else if (now - t.lastFight < BATTLE_HOLD) {
				flags |= BATTLE;
			}
		}

		MusicPlaces.Place place = MusicPlaces.at(level, p.blockPosition());
		// Deep in a lair, in the underground place, or at any underground position.
		if ((place != null && (place.priority() == MusicPlaces.LAIR || place.priority() == MusicPlaces.UNDERGROUND))
			|| MusicPlaces.underground(level, p.blockPosition())) {
			flags |= DEEP;
		}
		if (place == null) {
			// With no place the flags are still sent, so night, battle, boss and deep still reach
			// the client.
			return new StateS2C("", "", "", "", flags);
		}
		// The place's hush level rides in two bits of the flags.
		flags |= (byte) (place.hushAt(level, p.blockPosition()) << HUSH_SHIFT);
		return new StateS2C(place.id(), MusicTracks.key(place.day()),
			MusicTracks.key(place.night()), MusicTracks.key(place.interior()), flags);
	}

	// Suggestions for the play command; any other name is still accepted.
	private static final List<String> TRACK_NAMES = List.of(
		"jura_forest_day", "jura_forest_night", "goblin_village", "tempest", "dwargon", "sealed_cave",
		"daemon_realm", "otherworld", "underground", "monster_lair", "frontier", "battle", "boss_battle");

	private static void registerCommand(com.mojang.brigadier.CommandDispatcher<net.minecraft.commands.CommandSourceStack> dispatcher) {
		dispatcher.register(net.minecraft.commands.Commands.literal("tempestmusic")
			.requires(Commands.hasPermission(new PermissionCheck.Require(Permissions.COMMANDS_GAMEMASTER)))
			.then(net.minecraft.commands.Commands.literal("play")
				.then(net.minecraft.commands.Commands.argument("track", com.mojang.brigadier.arguments.StringArgumentType.word())
					.suggests((c, b) -> net.minecraft.commands.SharedSuggestionProvider.suggest(TRACK_NAMES, b))
					.executes(c -> play(c.getSource(), com.mojang.brigadier.arguments.StringArgumentType.getString(c, "track"), 0))
					.then(net.minecraft.commands.Commands.argument("seconds", com.mojang.brigadier.arguments.IntegerArgumentType.integer(1, 3600))
						.executes(c -> play(c.getSource(), com.mojang.brigadier.arguments.StringArgumentType.getString(c, "track"),
							com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(c, "seconds") * 20)))))
			.then(net.minecraft.commands.Commands.literal("stop")
				.executes(c -> {
					// A source that is not a player makes this throw, and the command fails.
					stopEvent(c.getSource().getPlayerOrException());
					c.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.translatable("commands.pelvanor_tempest.music.stop"), false);
					return 1;
				})));
	}

	private static int play(net.minecraft.commands.CommandSourceStack source, String track, int ticks) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
		ServerPlayer p = source.getPlayerOrException();
		event(p, track, ticks);
		source.sendSuccess(() -> ticks > 0
			? net.minecraft.network.chat.Component.translatable(
				"commands.pelvanor_tempest.music.play_for", track, ticks / 20)
			: net.minecraft.network.chat.Component.translatable(
				"commands.pelvanor_tempest.music.play", track), false);
		return 1;
	}

	/**
	 * A track played over the score for a number of ticks. The track is a name for
	 * {@link MusicTracks#resolve}; an empty track with no length is what {@link #stopEvent} sends.
	 */
	public record EventS2C(String track, int ticks) implements CustomPacketPayload {
		public static final Type<EventS2C> TYPE = new Type<>(PelvanorTempest.id("music_event"));
		public static final StreamCodec<RegistryFriendlyByteBuf, EventS2C> CODEC = StreamCodec.composite(
			ByteBufCodecs.STRING_UTF8, EventS2C::track,
			ByteBufCodecs.VAR_INT, EventS2C::ticks,
			EventS2C::new);

		@Override
		public Type<EventS2C> type() {
			return TYPE;
		}
	}

	/** Plays a track for a while, over whatever the score would have chosen. {@link #stopEvent} ends it early. */
	public static void event(Player player, String track, int ticks) {
		if (player instanceof ServerPlayer sp) {
			if (ServerPlayNetworking.canSend(sp, EventS2C.TYPE)) {
				// A negative length is sent as 0.
				ServerPlayNetworking.send(sp, new EventS2C(track, Math.max(0, ticks)));
			}
			return;
		}
		// A client-side player: hand it to the client hook if one is set.
		if (player != null && player.level().isClientSide() && clientEvent != null) {
			clientEvent.accept(track, Math.max(0, ticks));
		}
	}

	/** The client's hook for {@link #event}, set by the client side; unset on dedicated servers. */
	public static volatile java.util.function.BiConsumer<String, Integer> clientEvent;

	/** Ends an {@link #event} on the player now. */
	public static void stopEvent(Player player) {
		// An empty track with 0 ticks is the stop signal.
		event(player, "", 0);
	}

	/** A player's state: the place id, {@code ""} for none; its day, night and interior tracks; and the
	 *  flag bits. */
	public record StateS2C(String place, String day, String night, String interior, byte flags) implements CustomPacketPayload {
		public static final Type<StateS2C> TYPE = new Type<>(PelvanorTempest.id("music_state"));
		/**
		 * Field order in the codec is the wire order. The reading side must decode the fields in
		 * the same order.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, StateS2C> CODEC = StreamCodec.composite(
			ByteBufCodecs.STRING_UTF8, StateS2C::place,
			ByteBufCodecs.STRING_UTF8, StateS2C::day,
			ByteBufCodecs.STRING_UTF8, StateS2C::night,
			ByteBufCodecs.STRING_UTF8, StateS2C::interior,
			ByteBufCodecs.BYTE, StateS2C::flags,
			StateS2C::new);

		@Override
		public Type<StateS2C> type() {
			return TYPE;
		}
	}
}
