package com.pelvanor.tempest.species;

import com.google.gson.JsonObject;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * The EP scale: ranks, the per-species form bands, the gain, training and toughness curves and the
 * creature table, all read from {@code /data/pelvanor_tempest/balance/ep_scale.json}.
 */
public final class EpScale {

	private static final String PATH = "/data/pelvanor_tempest/balance/ep_scale.json";

	public static final Gain GAIN;
	public static final Training TRAINING;
	public static final Toughness TOUGHNESS;

	/** The ranks named under `locks` for nihility and the demon lord seed. */
	public static final Rank NIHILITY_RANK, SEED_RANK;

	/** EP from which {@link #million} is true. */
	public static final int MILLION;

	/** Scales the square root of EP into a species' pool. */
	private static final double POOL_FACTOR;

	/** EP per max health squared for creatures that are neither in the table nor animals. */
	private static final double FALLBACK;

	/** EP of an animal that is not in the table. */
	private static final double ANIMAL_EP;

	/** The old EP required per tier, read by {@link #convertOld}. */
	private static final int[] OLD_EP_REQUIRED;

	/** The ranks, lowest to highest. */
	public enum Rank {
		E,
		D,
		C,
		B,
		B_PLUS,
		A_MINUS,
		A,
		SPECIAL_A,
		S,
		SPECIAL_S;

		/** EP where the rank begins. */
		int from;
		/** Whether the label carries a danger line (rank A and up). */
		boolean danger;

		public String id() {
			// Locale.ROOT keeps ids and translation keys the same under every default locale.
			return name().toLowerCase(java.util.Locale.ROOT);
		}

		/** EP where the rank begins. */
		public int from() {
			return from;
		}

		/** The rank's name. */
		public MutableComponent title() {
			return Component.translatable("ep.pelvanor_tempest.rank." + id());
		}

		/** The rank's name, with its danger line for the dangerous ranks. */
		public MutableComponent label() {
			return danger
					? Component.translatable("ep.pelvanor_tempest.rank_danger", title(), Component.translatable("ep.pelvanor_tempest.danger." + id()))
					: Component.translatable("ep.pelvanor_tempest.rank", title());
		}

		public static Rank byId(String id) {
			// An unknown id makes valueOf throw IllegalArgumentException.
			return Rank.valueOf(id.toUpperCase(java.util.Locale.ROOT));
		}
	}

	/**
	 * One form of a species: enter and ready are EP marks with enter expected below ready, and
	 * fights is read as given.
	 */
	public record Band(String id, int enter, int ready, int fights) {
	}

	/** A row of the creature table. */
	public record Creature(int ep, String rank, boolean boss, boolean miniBoss, boolean resist, boolean nullify) {
	}

	/** Settings for EP gained from kills. */
	public record Gain(double cut, double overCap, double boss, double miniBoss, double petShare, double ceiling) {
	}

	/** Settings for training progress. */
	public record Training(int intervalTicks, double minDensity, double perMinutePerDensity, double maxProgress) {
	}

	public record Toughness(double healthPerDoubling, double healthMax, double attackPerDoubling, double attackMax, double knockbackPerDoubling, double knockbackMax, double pressureExponent, double pressureMin, double pressureMax, double resistBase, double resistPerDoubling, double resistMax, double resistUnder, double resistOver, double creatureUp, double creatureDown, double creatureMin, double creatureMax, double hitCap, double auraRatio) {
	}

	private static final Map<Species, Band[]> BANDS = new EnumMap<>(Species.class);
	private static final Map<Species, Double> APTITUDE = new EnumMap<>(Species.class);
	private static final Map<String, Creature> CREATURES = new HashMap<>();

	static {
		// Any failure here fails class initialization, so the first use of EpScale throws and
		// every later use throws NoClassDefFoundError.
		JsonObject root;
		try (var in = EpScale.class.getResourceAsStream(PATH)) {
			if (in == null) throw new IllegalStateException("missing " + PATH);
			root = com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (java.io.IOException e) {
			throw new IllegalStateException("can't read " + PATH, e);
		}

		var ranks = root.getAsJsonArray("ranks");
		// Each entry sets the rank its id names, so file order is free. An unknown id makes
		// Rank.byId throw, and a repeated id sets one rank twice and leaves another at its default
		// start of 0.
		if (ranks.size() != Rank.values().length) throw new IllegalStateException(PATH + ": " + ranks.size() + " ranks");
		for (var e : ranks) {
			var o = e.getAsJsonObject();
			var r = Rank.byId(o.get("id").getAsString());
			r.from = o.get("from").getAsInt();
			// Danger follows declaration order, not the file: A and every rank after it.
			r.danger = r.ordinal() >= Rank.A.ordinal();
		}

		MILLION = root.get("million").getAsInt();

		var g = root.getAsJsonObject("gain");
		GAIN = new Gain(g.get("cut").getAsDouble(), g.get("over_cap").getAsDouble(), g.get("boss").getAsDouble(), g.get("mini_boss").getAsDouble(), g.get("pet_share").getAsDouble(), g.get("ceiling").getAsDouble());

		var t = root.getAsJsonObject("training");
		TRAINING = new Training(t.get("interval_ticks").getAsInt(), t.get("min_density").getAsDouble(), t.get("progress_per_minute_per_density").getAsDouble(), t.get("max_progress").getAsDouble());

		var k = root.getAsJsonObject("toughness");
		TOUGHNESS = new Toughness(k.get("health_per_doubling").getAsDouble(), k.get("health_max").getAsDouble(), k.get("attack_per_doubling").getAsDouble(), k.get("attack_max").getAsDouble(), k.get("knockback_per_doubling").getAsDouble(), k.get("knockback_max").getAsDouble(), k.get("pressure_exponent").getAsDouble(), k.get("pressure_min").getAsDouble(), k.get("pressure_max").getAsDouble(), k.get("resist_base").getAsDouble(), k.get("resist_per_doubling").getAsDouble(), k.get("resist_max").getAsDouble(), k.get("resist_under").getAsDouble(), k.get("resist_over").getAsDouble(), k.get("creature_up").getAsDouble(), k.get("creature_down").getAsDouble(), k.get("creature_min").getAsDouble(), k.get("creature_max").getAsDouble(), k.get("hit_cap").getAsDouble(), k.get("aura_ratio").getAsDouble());

		var locks = root.getAsJsonObject("locks");
		NIHILITY_RANK = Rank.byId(locks.get("nihility").getAsString());
		SEED_RANK = Rank.byId(locks.get("demon_lord_seed").getAsString());

		POOL_FACTOR = root.get("pool_factor").getAsDouble();
		FALLBACK = root.get("fallback_per_health_squared").getAsDouble();
		ANIMAL_EP = root.get("animal_ep").getAsDouble();

		{
			var old = root.getAsJsonArray("old_ep_required");
			OLD_EP_REQUIRED = new int[old.size()];
			for (int i = 0; i < old.size(); i++) OLD_EP_REQUIRED[i] = old.get(i).getAsInt();
		}

		var races = root.getAsJsonObject("races");
		for (Species s : Species.values()) {
			// Races are keyed by the lower-case enum name. Every species needs one, and extra keys
			// are ignored.
			var race = races.getAsJsonObject(s.name().toLowerCase(java.util.Locale.ROOT));
			if (race == null) throw new IllegalStateException(PATH + ": no race " + s);
			APTITUDE.put(s, race.get("aptitude").getAsDouble());

			var forms = race.getAsJsonArray("forms");
			// A species needs at least one form: with none, band's clamp gets an upper bound of -1
			// and throws.
			var bands = new Band[forms.size()];
			for (int i = 0; i < bands.length; i++) {
				var f = forms.get(i).getAsJsonObject();
				bands[i] = new Band(f.get("id").getAsString(), f.get("enter").getAsInt(), f.get("ready").getAsInt(), f.get("fights").getAsInt());
			}
			BANDS.put(s, bands);
		}

		// Keys are entity type registry ids as namespace:path, the form creature() looks up.
		for (var e : root.getAsJsonObject("creatures").entrySet()) {
			var o = e.getValue().getAsJsonObject();
			CREATURES.put(e.getKey(), new Creature(o.get("ep").getAsInt(), o.get("rank").getAsString(), flag(o, "boss"), flag(o, "mini_boss"), flag(o, "resist"), flag(o, "nullify")));
		}
	}

	/**
	 * An absent key reads as false.
	 */
	private static boolean flag(JsonObject o, String key) {
		return o.has(key) && o.get(key).getAsBoolean();
	}

	private EpScale() {}

	/** How many forms the species has. */
	public static int forms(Species species) {
		return BANDS.get(species).length;
	}

	public static Band band(Species species, int tier) {
		var b = BANDS.get(species);
		// A tier past the last form reads the last, and a negative one reads the first.
		return b[Math.clamp(tier, 0, b.length - 1)];
	}

	/** EP where the form begins. */
	public static int enter(Species species, int tier) {
		return band(species, tier).enter;
	}

	/** EP where the form's band ends, what its progress is measured against. */
	public static int ready(Species species, int tier) {
		return band(species, tier).ready;
	}

	/**
	 * The most EP the form can hold: the ready mark scaled by {@code GAIN.ceiling}, or the ready
	 * mark itself in the last form.
	 */
	public static int ceiling(Species species, int tier) {
		var b = band(species, tier);
		// Example: ready 5000 with a ceiling of 1.2 gives 6000. A tier at or past the last form
		// uses the ready mark itself.
		return tier >= forms(species) - 1 ? b.ready : (int) Math.round(b.ready * GAIN.ceiling);
	}

	/** Progress through the form on a log scale, 0 at the entry and 1 at the ready mark. */
	public static double progress(Species species, int tier, long ep) {
		var b = band(species, tier);
		if (ep <= b.enter) return 0;
		// Expects 0 < enter < ready. Example: enter 1000, ready 4000 and EP 2000 give ln 2 / ln 4
		// = 0.5. EP past the ready mark gives more than 1.
		return Math.log(ep / (double) b.enter) / Math.log(b.ready / (double) b.enter);
	}

	/** The EP at the given progress through the form, capped at its ceiling. */
	public static int epAt(Species species, int tier, double progress) {
		var b = band(species, tier);
		// The inverse of progress: with enter 1000 and ready 4000, progress 0.5 gives 2000.
		// Negative progress counts as 0.
		var ep = b.enter * Math.pow(b.ready / (double) b.enter, Math.max(0, progress));
		return (int) Math.min(ceiling(species, tier), Math.round(ep));
	}

	/** The species' pool at this EP, growing with its square root. */
	public static int pool(Species species, long ep) {
		// EP below 1 counts as 1. Example: aptitude 2 and factor 5 at 10,000 EP give 2 × 5 × 100 =
		// 1000.
		return (int) Math.round(APTITUDE.get(species) * POOL_FACTOR * Math.sqrt(Math.max(1, ep)));
	}

	/**
	 * Converts EP from the old per-tier table to this scale, keeping the progress made inside the
	 * form; the last form or a tier past the table is measured against its own requirement.
	 */
	public static int convertOld(Species species, int tier, int oldEp) {
		var last = forms(species) - 1;
		tier = Math.clamp(tier, 0, last);
		var at = OLD_EP_REQUIRED[Math.min(tier, OLD_EP_REQUIRED.length - 1)];
		double q;
		// Example: old requirements 0, 1000, 3000 at tier 1 with 2000 old EP give q = 0.5. Old EP
		// under the tier's requirement gives 0, the entry EP. In the last form, or past the old
		// table, the window is at least 500 EP.
		if (tier >= last || tier + 1 >= OLD_EP_REQUIRED.length)
			q = Math.clamp((oldEp - at) / (double) Math.max(500, at), 0, 1);
		else
			q = Math.clamp((oldEp - at) / (double) (OLD_EP_REQUIRED[tier + 1] - at), 0, GAIN.ceiling);

		var ep = epAt(species, tier, q);
		// a filled old form lands at least on the ready mark
		if (q >= 1 && tier < last) ep = Math.max(ep, ready(species, tier));
		return ep;
	}

	/** The highest rank whose start the EP reaches. */
	public static Rank rank(long ep) {
		var out = Rank.E;
		// Keeps the last rank reached in declaration order, which is the highest while the starts
		// rise. EP under E's start still gives E.
		for (var r : Rank.values()) if (ep >= r.from) out = r;
		return out;
	}

	public static boolean million(long ep) {
		return ep >= MILLION;
	}

	/** Whether the entity's EP reaches the start of the rank. */
	public static boolean atLeast(LivingEntity entity, Rank rank) {
		return epOf(entity) >= rank.from;
	}

	/**
	 * The raw count below ten thousand, then thousands with one decimal ("47.6k") and millions
	 * with two ("1.25M"), whole numbers from a hundred up; trailing zeros are dropped.
	 */
	public static String format(long ep) {
		// Locale.ROOT keeps grouping commas and a dot as the decimal mark, which trim relies on.
		// Examples: 9999 reads "9,999" and 150,000 reads "150k".
		if (ep < 10_000) return String.format(java.util.Locale.ROOT, "%,d", ep);
		if (ep < 1_000_000) {
			var k = ep / 1000.0;
			// Rounding can reach the next width: 99,960 formats as "100.0" and trims to "100k".
			return trim(k < 100 ? String.format(java.util.Locale.ROOT, "%.1f", k) : String.valueOf(Math.round(k))) + "k";
		}
		var m = ep / 1_000_000.0;
		return trim(m < 100 ? String.format(java.util.Locale.ROOT, "%.2f", m) : String.valueOf(Math.round(m))) + "M";
	}

	/** "62.0" reads "62". */
	private static String trim(String s) {
		// Only zeros after a dot are dropped, so "1.50" reads "1.5" and "100" keeps its zeros.
		if (!s.contains(".")) return s;
		s = s.replaceAll("0+$", "");
		return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
	}

	/** The table row of a creature kind, or null. */
	@Nullable
	public static Creature creature(EntityType<?> type) {
		// Table keys are the type's registry id as namespace:path.
		return CREATURES.get(BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
	}

	/** Every creature id in the table. */
	public static java.util.Set<String> creatureIds() {
		// A read-only view that follows the table rather than a copy.
		return java.util.Collections.unmodifiableSet(CREATURES.keySet());
	}

	/**
	 * The EP of an entity. A player has their evolution EP, or 1000 without a species. Anything
	 * else takes its table row, then the animal EP, then a value from its max health; the young get
	 * a share of it and a summon never counts for more than its owner.
	 */
	public static long epOf(LivingEntity entity) {
		long ep;
		if (entity instanceof Player player) {
			// Players return here, so the youth share and summon cap below never apply to them.
			return Reincarnation.species(player) == null ? 1000 : Evolution.ep(player);
		} else {
			// Example of the health fallback: 0.5 EP per health squared at 20 max health gives
			// 200, and it never drops below 1.
			var c = creature(entity.getType());
			if (c != null) ep = c.ep;
			else if (entity instanceof net.minecraft.world.entity.animal.Animal) ep = Math.round(ANIMAL_EP);
			else ep = Math.max(1, Math.round(FALLBACK * entity.getMaxHealth() * entity.getMaxHealth()));
		}
		// the young are worth only a share of their EP
		double young = com.pelvanor.tempest.entity.Growth.epFactor(entity);
		// Only a factor under 1 applies: a share of 0.25 turns 400 into 100, never below 1.
		if (young < 1) ep = Math.max(1, Math.round(ep * young));
		// a summon is worth no more than its owner
		if (entity instanceof net.minecraft.world.entity.Mob mob && com.pelvanor.tempest.skill.Summons.isSummoned(mob)) {
			var owner = com.pelvanor.tempest.skill.Summons.owner(mob);
			// An owner with no EP still allows 1, and a summon whose owner is not found keeps its
			// own EP.
			if (owner != null) ep = Math.min(ep, Math.max(1, Evolution.ep(owner)));
		}
		return ep;
	}

	/** The gain multiplier of a kill: the boss or mini boss weight, otherwise 1. */
	public static double killWeight(LivingEntity killed) {
		var c = EpScale.creature(killed.getType());
		// Boss is checked first, so a creature flagged both ways gets the boss weight. The table
		// row and the TempestMusic checks count alike.
		if ((c != null && c.boss) || com.pelvanor.tempest.music.TempestMusic.isBoss(killed)) return GAIN.boss;
		if ((c != null && c.miniBoss) || com.pelvanor.tempest.music.TempestMusic.isMiniBoss(killed)) return GAIN.miniBoss;
		return 1;
	}

	/**
	 * The gain weight of a foe against you: nothing below {@code GAIN.cut} of your EP, linear up to
	 * parity, the square root above, with the ratio capped at {@code GAIN.overCap}.
	 */
	public static double weight(long foeEp, long yourEp) {
		double r = foeEp / (double) Math.max(1, yourEp);
		if (r < GAIN.cut) return 0;
		// Example with cut 0.1 and overCap 4 against 1000 EP: a 50 EP foe gives 0, 500 gives 0.5,
		// 4000 gives 2, and 16,000 is capped to 2. Both branches give 1 at parity. Your EP below 1
		// counts as 1.
		return r >= 1 ? Math.sqrt(Math.min(r, GAIN.overCap)) : r;
	}

	/** How many doublings past the entry EP of the species' first form. */
	public static double doublings(Species species, long ep) {
		int start = enter(species, 0);
		// Example: a first form entering at 500 with 2000 EP gives 2 doublings. At or under the
		// entry it is 0.
		return ep <= start ? 0 : Math.log(ep / (double) start) / Math.log(2);
	}

	/** {@code (attacker / target)^pressure_exponent}, clamped to {@code [pressure_min, pressure_max]}. */
	public static double pressure(long attackerEp, long targetEp) {
		// Both sides are floored at 1 so a zero neither divides nor zeroes the ratio. pressure_min
		// must not exceed pressure_max, or Math.clamp throws.
		double r = Math.max(1, attackerEp) / (double) Math.max(1, targetEp);
		return Math.clamp(Math.pow(r, TOUGHNESS.pressureExponent), TOUGHNESS.pressureMin, TOUGHNESS.pressureMax);
	}

	/**
	 * {@code (attacker / target)^creature_up} at or above parity, {@code ^creature_down} below,
	 * clamped to {@code [creature_min, creature_max]}.
	 */
	public static double creaturePressure(long attackerEp, long targetEp) {
		double r = Math.max(1, attackerEp) / (double) Math.max(1, targetEp);
		// Both exponents give 1 at parity, so the curve is continuous there. creature_min must not
		// exceed creature_max, or Math.clamp throws.
		double f = Math.pow(r, r >= 1 ? TOUGHNESS.creatureUp : TOUGHNESS.creatureDown);
		return Math.clamp(f, TOUGHNESS.creatureMin, TOUGHNESS.creatureMax);
	}

	/** Whether the attacker has at least {@code aura_ratio} times the target's EP. */
	public static boolean coats(long attackerEp, long targetEp) {
		// Example: with an aura ratio of 2, an attacker at 4000 EP coats against targets up to
		// 2000.
		return attackerEp >= TOUGHNESS.auraRatio * Math.max(1, targetEp);
	}

	/** 1000 scaled by the target's EP over the attacker's, at least 1. */
	public static long gapEp(long attackerEp, long targetEp) {
		// Example: an attacker at 4000 against a target at 2000 gives 500. Both sides floor at 1.
		return Math.max(1, Math.round((double) FOUR_YEARS * Math.max(1, targetEp) / Math.max(1, attackerEp)));
	}

	/**
	 * Damage under the threshold is scaled by {@code resist_under}; above it, the larger of that and
	 * the damage minus {@code resist_over} times the threshold.
	 */
	public static float resist(float damage, long ep) {
		double t = resistThreshold(ep);
		if (damage < t) return (float) (damage * TOUGHNESS.resistUnder);
		// Example: threshold 10, resist_under 0.5 and resist_over 0.8. Damage 6 becomes 3. Damage
		// 30 becomes the larger of 15 and 22, so 22.
		return (float) Math.max(damage * TOUGHNESS.resistUnder, damage - TOUGHNESS.resistOver * t);
	}

	/** {@code resist_base} plus {@code resist_per_doubling} for every doubling past 1000 EP, capped at {@code resist_max}. */
	public static double resistThreshold(long ep) {
		double d = ep <= FOUR_YEARS ? 0 : Math.log(ep / (double) FOUR_YEARS) / Math.log(2);
		// Example: base 4 and 1 per doubling at 8000 EP, three doublings past 1000, give 7. EP at
		// or below 1000 gives the base. resist_max must not be below resist_base, or Math.clamp
		// throws.
		return Math.clamp(TOUGHNESS.resistBase + TOUGHNESS.resistPerDoubling * d, TOUGHNESS.resistBase, TOUGHNESS.resistMax);
	}

	/**
	 * A constant expression, so it is inlined where used, and its place after the methods does not
	 * matter.
	 */
	private static final int FOUR_YEARS = 1000;
}
