/*
 * Gives hostile mobs a short warning effect (a tell) before a move: a visual burst plus an
 * optional sound. Class initialization registers the tell sounds, then the static block fills
 * TABLE with rows keyed "entity/move". begin is the entry point: on the server it tells Reach the
 * move started, looks up the row through of, and hands it to play, which sends the creature_tell
 * VFX and plays the sound. rows, has and describe only read TABLE. Field order matters: the sounds
 * and TABLE must be initialized before the static block runs Rows.fill.
 */
package com.pelvanor.tempest.combat;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.combat.body.Reach;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Per-move animation-tell data: each row maps an (entity, move) to a
 * {@code creature_tell} VFX look and an optional sound. A move missing from
 * the table simply plays no tell.
 */
public final class Tells {
	private Tells() {
	}

	// ── sounds ──
	public static final SoundEvent REPTILE = sound("tell.reptile");
	/**
	 * Each constant registers its sound as it is initialized, in declaration order, so all of them
	 * exist before the later static block builds rows that reference them.
	 */
	public static final SoundEvent GROWL = sound("tell.growl");
	public static final SoundEvent DRAGON = sound("tell.dragon");
	public static final SoundEvent DEAD_DRAGON = sound("tell.dead_dragon");
	public static final SoundEvent CHITTER = sound("tell.chitter");
	public static final SoundEvent SNARL = sound("tell.snarl");
	public static final SoundEvent HEAVE = sound("tell.heave");
	public static final SoundEvent DEAD = sound("tell.dead");
	public static final SoundEvent ANGEL = sound("tell.angel");
	public static final SoundEvent PHANTOM = sound("tell.phantom");

	/**
	 * The same mod-namespaced id serves as both the registry key and the event's location, with
	 * variable range so volumes above 1 carry farther.
	 */
	private static SoundEvent sound(String name) {
		return Registry.register(BuiltInRegistries.SOUND_EVENT, PelvanorTempest.id(name), SoundEvent.createVariableRangeEvent(PelvanorTempest.id(name)));
	}

	/**
	 * The body is empty on purpose: calling it only forces class initialization, which runs every
	 * registration and the table fill at that moment.
	 */
	static void register() { // loads the class so the registration above runs
	}

	// ── the animation-tell registry ──

	/** creature_tell look numbers. */
	public static final int HEAVE_FX = 0, BRACE_FX = 1, BREATH_FX = 2, GLOW_FX = 3, PAW_FX = 4;

	/**
	 * Where the tell's volume sits, as an offset from the mob's feet:
	 * {@code forward} along facing, {@code up} in blocks, {@code right} sideways.
	 * Sent as the VFX direction (x=forward, y=up, z=right).
	 */
	public record Spot(double forward, double up, double right) {
		/**
		 * A negative forward value sits behind the mob, so TAIL at -0.60 is 0.6 behind the feet
		 * and 0.2 up, and MAW is 0.55 ahead and 0.75 up.
		 */
		static final Spot FEET = new Spot(0, 0, 0);
		static final Spot FOREFEET = new Spot(0.45, 0, 0);
		static final Spot MAW = new Spot(0.55, 0.75, 0);
		static final Spot TAIL = new Spot(-0.60, 0.2, 0);
	}

	/** One tell: the VFX look, its tint (RGB/0), where the volume sits, plus the sound + its volume/pitch. */
	public record Tell(int look, int color, Spot spot, @Nullable SoundEvent sound, float volume, float pitch) {
	}

	/**
	 * Keys are entity path plus "/" plus a lowercase move name, with no namespace. A repeated put
	 * replaces the earlier row.
	 */
	private static final Map<String, Tell> TABLE = new HashMap<>();

	/**
	 * Builds the same record as the constructor under a shorter name, to keep the rows below
	 * compact.
	 */
	private static Tell tell(int look, int color, Spot spot, @Nullable SoundEvent sound, float volume, float pitch) {
		return new Tell(look, color, spot, sound, volume, pitch);
	}

	/**
	 * No lowercasing happens here, so a row only matches if its move name is already lowercase,
	 * because of lowercases the lookup side.
	 */
	private static void put(String entity, String move, Tell tell) {
		TABLE.put(entity + "/" + move, tell);
	}

	/** The registered "entity/move" rows. */
	public static Set<String> rows() {
		// Returns a read-only view over the live key set, not a snapshot.
		return Collections.unmodifiableSet(TABLE.keySet());
	}

	/** The tell for a mob's move, or null. Takes the short move name or a dotted animation id. */
	public static @Nullable Tell of(Mob mob, String move) {
		// Only the path is used, so entity types from different namespaces with the same path
		// share rows.
		String id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).getPath();
		String m = move.toLowerCase(Locale.ROOT);
		// Only the text after the last dot is kept. For example, "animation.armorsaurus.Tail"
		// becomes "tail" and looks up "armorsaurus/tail". A name without a dot is used whole.
		int dot = m.lastIndexOf('.');
		if (dot >= 0) {
			m = m.substring(dot + 1);
		}
		// An exact row wins. If there is none, a row stored under move "*" for the same entity
		// answers, and if that is absent too the result is null.
		Tell t = TABLE.get(id + "/" + m);
		// fall back to the entity's wildcard row
		return t != null ? t : TABLE.get(id + "/*");
	}

	/**
	 * Fire a move's tell on the server, after notifying {@link Reach#started}.
	 * @return whether a tell fired now
	 */
	public static boolean begin(Mob mob, String move, int lead) {
		// On the client this returns false before Reach is told anything.
		if (!(mob.level() instanceof ServerLevel level)) return false;
		// Reach is notified before the lookup, so it hears about every move, including moves with
		// no tell row.
		Reach.started(mob, move, lead);
		Tell t = of(mob, move);
		// A missing row plays nothing, and false tells the caller no tell fired.
		if (t == null) return false;
		play(level, mob, t, lead);
		return true;
	}

	/** Fire a tell now: the VFX + the sound. */
	public static void play(ServerLevel level, Mob mob, Tell t, int lead) {
		// The burst scales with the mob's width but never drops below 0.8, so width 0.6 gives 0.8
		// and width 2.0 gives 2.0. Its life is at least 4 ticks, so a lead of 0 still shows for 4.
		float s = Math.max(0.8f, mob.getBbWidth());
		// Anchored at the mob's feet; the spot offset is sent as the burst direction.
		Vfx.at(level, Vfx.Kind.CREATURE_TELL, mob.position())
			.entity(mob)
			.param(t.look()).color(t.color()).size(s)
			.dir(new Vec3(t.spot().forward(), t.spot().up(), t.spot().right()))
			.life(Math.max(4, lead))
			.send();
		// Rows with a null sound skip this step. Otherwise the sound plays at mid-height with the
		// pitch jittered by a factor from 0.95 to 1.05, so pitch 0.85 lands between about 0.81 and
		// 0.89.
		if (t.sound() != null) {
			level.playSound(null, mob.getX(), mob.getY() + mob.getBbHeight() * 0.5, mob.getZ(), t.sound(),
				SoundSource.HOSTILE, t.volume(), t.pitch() * (0.95f + mob.getRandom().nextFloat() * 0.1f));
		}
	}

	/** Whether an entity type has any registered tell. */
	public static boolean has(EntityType<?> type) {
		// The trailing slash keeps one entity's prefix from matching a longer name: "zombie/" does
		// not match "zombie_x/...". This scans every key on each call.
		String id = BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath() + "/";
		for (String k : TABLE.keySet()) {
			if (k.startsWith(id)) {
				return true;
			}
		}
		// Reached for an unregistered type and whenever TABLE is empty.
		return false;
	}

	/** A sorted one-line summary of every row: key=look[:sound]. */
	public static String describe() {
		// Keys are sorted so the output is stable despite HashMap order. Each entry reads
		// key=look, plus ":" and the sound's registry id when the tell has a sound.
		StringBuilder b = new StringBuilder();
		TABLE.keySet().stream().sorted().forEach(k -> {
			Tell t = TABLE.get(k);
			b.append(k).append('=').append(t.look()).append(t.sound() == null ? "" : ":" + BuiltInRegistries.SOUND_EVENT.getKey(t.sound())).append(' ');
		});
		// trim drops the trailing space. An empty table yields an empty string.
		return b.toString().trim();
	}

	static {
		// This block must stay below the sound fields and TABLE. Moved above them, fill would meet
		// a null TABLE and null sounds.
		Rows.fill();
	}

	/**
	 * Holds the row data apart from the lookup code. It runs only once, from the static block.
	 */
	private static final class Rows {
		static void fill() {
			// These spots are local because only these rows use them. hind sits 0.25 behind the
			// feet, and stinger sits 0.3 behind and 1.05 up.
			Spot hind = new Spot(-0.25, 0, 0); // quadruped rear
			Spot raisedClaw = new Spot(0.15, 0.95, 0.35); // biped raised claws
			Spot stinger = new Spot(-0.3, 1.05, 0); // arachnid stinger

			// ── reptiles / serpents ──
			put("armorsaurus", "rear", tell(0, 0, hind, REPTILE, 1.8f, 0.85f));
			// One entity's rows can be spread across sections, because each key is distinct and
			// order of insertion does not matter.
			put("armorsaurus", "tail", tell(0, 0, Spot.TAIL, REPTILE, 1.5f, 1.05f));
			put("grave_lizard", "tail", tell(0, 0, Spot.TAIL, HEAVE, 1.8f, 0.85f));
			put("grave_lizard", "stomp", tell(1, 0, new Spot(0.3, 0, -0.3), HEAVE, 2.0f, 0.75f));
			put("giant_ant", "slam", tell(0, 0, hind, CHITTER, 1.6f, 0.8f));
			// A silent tell passes a null sound with volume 0 and pitch 1. A color of 0 leaves the
			// look untinted, as the Tell record's comment says.
			put("tempest_serpent", "bite", tell(3, 0x9CE05A, Spot.MAW, null, 0, 1));
			put("tempest_serpent", "lunge", tell(0, 0, Spot.FEET, REPTILE, 1.8f, 0.8f));
			put("tempest_serpent", "tail", tell(0, 0, Spot.TAIL, REPTILE, 1.5f, 1.0f));
			put("tempest_serpent", "constrict", tell(0, 0, Spot.FOREFEET, REPTILE, 1.6f, 0.65f));
			put("evil_centipede", "slam", tell(1, 0, Spot.FOREFEET, CHITTER, 1.8f, 0.7f));
			put("evil_centipede", "rush", tell(4, 0, Spot.FOREFEET, CHITTER, 1.4f, 1.0f));
			put("evil_centipede", "fog", tell(2, 0xC8D87A, Spot.MAW, CHITTER, 1.6f, 0.6f));
			put("evil_centipede", "burrow", tell(1, 0, Spot.FOREFEET, HEAVE, 2.0f, 0.7f));
			// More giant_ant rows; they join the "slam" row added earlier under the same entity.
			put("giant_ant", "drag", tell(0, 0, Spot.FOREFEET, CHITTER, 1.4f, 1.0f));
			put("giant_ant", "lunge", tell(0, 0, hind, CHITTER, 1.3f, 1.15f));
			put("armorsaurus", "charge", tell(4, 0, Spot.FOREFEET, REPTILE, 1.8f, 0.9f));
			put("grave_lizard", "spit", tell(2, 0x9A8E7A, Spot.MAW, null, 0, 1));
			put("grave_lizard", "shed", tell(0, 0, Spot.FEET, HEAVE, 2.0f, 0.65f));

			// ── bears ──
			put("giant_bear", "maul", tell(0, 0, Spot.FEET, GROWL, 2.0f, 0.75f));
			put("ogre_bear", "maul", tell(0, 0, Spot.FEET, GROWL, 1.8f, 0.95f));
			put("sword_grizzly", "maul", tell(0, 0, Spot.FEET, GROWL, 1.9f, 0.85f));

			// ── spiders / moths / rabbits ──
			put("knight_spider", "stab", tell(1, 0, Spot.FOREFEET, CHITTER, 1.6f, 0.9f));
			put("knight_spider", "sweep", tell(0, 0, Spot.FEET, CHITTER, 1.5f, 0.8f));
			put("knight_spider", "sidestep", tell(1, 0, Spot.FOREFEET, CHITTER, 1.3f, 1.15f));
			// The three hell_moth rows float the effect half a block up at the mob's center.
			put("hell_moth", "gust", tell(0, 0xD8CCEE, new Spot(0, 0.5, 0), null, 0, 1));
			put("hell_moth", "trail", tell(3, 0xD8CCEE, new Spot(0, 0.5, 0), null, 0, 1));
			put("hell_moth", "phantoms", tell(3, 0xB89CE0, new Spot(0, 0.5, 0), null, 0, 1));
			// The horn_rabbit tell sits 0.35 behind the feet and has no sound.
			put("horn_rabbit", "charge", tell(4, 0, new Spot(-0.35, 0, 0), null, 0, 1));

			// ── charge-mark + big attacks ──
			put("direwolf", "mark", tell(3, 0xE8C040, new Spot(0.55, 0.85, 0), GROWL, 1.0f, 1.2f));
			put("blade_tiger", "flurry", tell(4, 0, Spot.FOREFEET, null, 0, 1));
			put("giant_bear", "rush", tell(4, 0, Spot.FOREFEET, GROWL, 2.0f, 0.75f));
			put("ogre_bear", "rush", tell(4, 0, Spot.FOREFEET, GROWL, 1.8f, 0.95f));
			put("sword_grizzly", "rush", tell(4, 0, Spot.FOREFEET, GROWL, 1.9f, 0.85f));
			put("ogre_bear", "seize", tell(0, 0, Spot.FEET, GROWL, 1.8f, 1.0f));
			put("sword_grizzly", "roll", tell(1, 0, Spot.FEET, HEAVE, 2.0f, 0.8f));

			// ── passive set pieces + oddballs ──
			put("unicorn", "charge", tell(4, 0, Spot.FOREFEET, null, 0, 1));
			put("unicorn", "stamp", tell(0, 0, Spot.FEET, null, 0, 1));
			put("cattledeer", "antler_butt", tell(4, 0, Spot.FOREFEET, null, 0, 1));
			put("cattledeer", "warn_stamp", tell(4, 0, Spot.FOREFEET, null, 0, 1));
			put("insectoid_beetle", "charge", tell(4, 0, Spot.FOREFEET, CHITTER, 1.6f, 0.75f));

			// ── arachnid ──
			put("insectoid_scorpion", "sting", tell(3, 0x9CE05A, stinger, null, 0, 1));
			put("insectoid_ant", "acid", tell(3, 0xD8F070, new Spot(-0.5, 0.35, 0), CHITTER, 1.3f, 1.25f));
			put("insectoid_ant", "clamp", tell(1, 0, Spot.FOREFEET, CHITTER, 1.3f, 1.35f));
			put("insectoid_beetle", "toss", tell(1, 0, Spot.FOREFEET, CHITTER, 1.5f, 0.85f));
			put("insectoid_beetle", "hop", tell(0, 0, Spot.FEET, null, 0, 1));
			put("insectoid_scorpion", "sweep", tell(0, 0, Spot.TAIL, CHITTER, 1.4f, 0.9f));
			put("insectoid_scorpion", "burrow", tell(4, 0, Spot.FOREFEET, null, 0, 1));
			put("insectoid_scorpion", "spit", tell(3, 0x9CE05A, stinger, null, 0, 1));

			// ── holy / phantoms / cryptids ──
			final int HOLY = 0x7FE6F0, GOLD = 0xFCE39A, VIOLET = 0x8E4AE8;
			// A nonzero right value puts the tell to one side of the body, here 0.35 to the right.
			put("angel", "descend", tell(3, HOLY, new Spot(0.2, 1.15, 0.35), ANGEL, 1.4f, 1.15f));
			put("angel", "flare", tell(3, GOLD, new Spot(0.15, 0.65, 0), ANGEL, 1.3f, 1.25f));
			put("archangel", "ray", tell(3, HOLY, new Spot(0.7, 0.7, 0.35), ANGEL, 1.6f, 0.9f));
			put("archangel", "bash", tell(3, GOLD, new Spot(0.35, 0.55, -0.45), ANGEL, 1.5f, 0.95f));
			put("archangel", "volley", tell(3, HOLY, new Spot(0.1, 1.15, 0.3), ANGEL, 1.6f, 1.0f));
			put("seraph", "holy_ray", tell(3, HOLY, new Spot(0.6, 0.75, 0.35), ANGEL, 2.0f, 0.75f));
			put("seraph", "flash", tell(3, GOLD, new Spot(-0.35, 0.75, 0), ANGEL, 2.0f, 0.8f));
			put("phantom_soldier", "pass", tell(3, VIOLET, new Spot(-0.3, 0.75, 0), PHANTOM, 1.4f, 1.15f));
			put("phantom_soldier", "flit", tell(3, VIOLET, new Spot(0.1, 0.6, 0), PHANTOM, 1.1f, 1.35f));
			put("phantom_commander", "possess", tell(3, VIOLET, new Spot(0.25, 0.6, 0), PHANTOM, 1.8f, 0.8f));
			put("cryptid_fox", "shake", tell(0, 0, Spot.FOREFEET, GROWL, 1.3f, 1.4f));
			put("cryptid_fox", "flank", tell(4, 0, Spot.FOREFEET, null, 0, 1));
			put("cryptid_hare", "crystal", tell(3, 0x9A6AF0, new Spot(-0.1, 0.85, 0), null, 0, 1));
			put("cryptid_hare", "bound", tell(0, 0, hind, null, 0, 1));

			// ── dragons ──
			for (String d : new String[]{"wyvern", "lesser_dragon", "medium_dragon", "ground_dwelling_dragon",
				"archdragon_fire", "archdragon_ice", "archdragon_earth", "archdragon_wind"}) {
				// This factor scales only the bite and slam pitches. Bite gives 1.15×1.25 = 1.4375
				// for the wyvern, 1.15 for lesser_dragon and 0.92 for the rest. Rake keeps a fixed
				// 0.7 for every dragon.
				float low = d.equals("wyvern") ? 1.25f : d.equals("lesser_dragon") ? 1.0f : 0.8f;
				put(d, "bite", tell(0, 0, Spot.FOREFEET, DRAGON, 1.6f, 1.15f * low));
				put(d, "tail", tell(0, 0, Spot.TAIL, null, 0, 1));
				put(d, "buffet", tell(0, 0, hind, null, 0, 1));
				put(d, "slam", tell(1, 0, Spot.FOREFEET, DRAGON, 2.4f, 0.9f * low));
				put(d, "rake", tell(4, 0, Spot.FOREFEET, REPTILE, 2.0f, 0.7f));
				put(d, "stomp", tell(1, 0, Spot.FOREFEET, null, 0, 1));
			}
			// ── undead dragons ──
			for (String d : new String[]{"dragon_zombie", "death_dragon"}) {
				// The undead factor is the bite pitch itself. Crash and charge scale it:
				// dragon_zombie gets 0.95, 0.8075 and 0.9975, while death_dragon gets 0.75, 0.6375
				// and 0.7875.
				float low = d.equals("dragon_zombie") ? 0.95f : 0.75f;
				put(d, "bite", tell(0, 0, Spot.FOREFEET, DEAD_DRAGON, 1.8f, low));
				put(d, "tail", tell(0, 0, Spot.TAIL, null, 0, 1));
				put(d, "buffet", tell(0, 0, hind, null, 0, 1));
				put(d, "crash", tell(1, 0, Spot.FOREFEET, DEAD_DRAGON, 2.2f, low * 0.85f));
				put(d, "charge", tell(4, 0, Spot.FOREFEET, DEAD_DRAGON, 2.0f, low * 1.05f));
				// Each undead dragon gets its own spit tint.
				put(d, "spit", tell(2, d.equals("dragon_zombie") ? 0x8C9A48 : 0x4E7A5C, Spot.MAW, null, 0, 1));
			}
			// Two rows for death_dragon alone, added after the shared loop.
			put("death_dragon", "howl", tell(2, 0x4E7A5C, Spot.MAW, DEAD_DRAGON, 2.4f, 0.6f));
			put("death_dragon", "sky_breath", tell(2, 0x4E7A5C, Spot.MAW, null, 0, 1));

			// ── daemons ──
			put("lesser_daemon", "claw", tell(3, 0x9A6AE0, raisedClaw, SNARL, 1.8f, 0.85f));
			put("lesser_daemon", "lash", tell(0, 0, Spot.TAIL, SNARL, 1.6f, 0.95f));
			put("lesser_daemon", "leap", tell(0, 0, Spot.FEET, SNARL, 1.8f, 0.8f));
			put("greater_daemon", "shards", tell(3, 0x9A6AE0, new Spot(0.15, 1.05, 0.35), null, 0, 1));
			put("greater_daemon", "rake", tell(3, 0x9A6AE0, raisedClaw, SNARL, 1.6f, 1.05f));
			put("archdaemon", "dive", tell(3, 0x9A6AE0, new Spot(0.2, 0.6, 0), SNARL, 1.4f, 1.25f));
			put("archdaemon", "blades", tell(3, 0x9A6AE0, new Spot(0.3, 0.75, 0.3), null, 0, 1));
			put("archdaemon", "volley", tell(3, 0xD8283A, new Spot(0.3, 0.75, 0.3), null, 0, 1));

			// ── undead foes ──
			put("zombie", "grapple", tell(2, 0x9FD6A0, new Spot(0.4, 0.85, 0), DEAD, 1.2f, 1.1f));
			put("skeleton", "charge", tell(4, 0, Spot.FEET, DEAD, 1.2f, 1.35f));
			put("death_knight", "lunge", tell(4, 0, Spot.FEET, DEAD, 1.6f, 0.7f));
			put("death_knight", "cleave", tell(1, 0, Spot.FOREFEET, null, 0, 1));
			put("zombie", "lurch", tell(4, 0, Spot.FEET, null, 0, 1));
			put("ghost", "wisp", tell(3, 0x9FD8FF, new Spot(0.3, 0.75, 0.3), null, 0, 1));

			// ── the wight king + adalmann ──
			final int WITCH = 0x7FE3D8;
			// One staff position serves both the bolt and legion rows.
			Spot staff = new Spot(0.35, 1.0, -0.25);
			put("wight_king", "bolt", tell(3, WITCH, staff, null, 0, 1));
			put("wight_king", "step", tell(0, 0, Spot.FEET, DEAD, 1.4f, 0.6f));
			put("wight_king", "legion", tell(3, WITCH, staff, DEAD, 1.6f, 0.55f));
			// A single adalmann row, a tinted look-3 tell with no sound.
			put("adalmann", "acid", tell(3, 0xC8E070, new Spot(0.3, 0.75, 0.3), null, 0, 1));
		}
	}

	/** A bracing stamp at the feet with a heavy {@link #HEAVE} sound. */
	public static final Tell RULER_STAMP = new Tell(1, 0, Spot.FEET, HEAVE, 2.2f, 0.7f);

	/** A silent look-0 tell at the feet. */
	public static final Tell RULER_REAR = new Tell(0, 0, Spot.FEET, null, 0, 1);

}
