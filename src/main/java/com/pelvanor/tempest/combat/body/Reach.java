package com.pelvanor.tempest.combat.body;

import com.pelvanor.tempest.entity.Summoned;
import com.pelvanor.tempest.entity.TempestWolf;
import com.pelvanor.tempest.entity.angel.AngelMob;
import com.pelvanor.tempest.entity.beast.dragon.WildDragon;
import com.pelvanor.tempest.entity.flight.Flight;
import com.pelvanor.tempest.entity.flight.Flyer;
import com.pelvanor.tempest.entity.turn.Turning;
import com.pelvanor.tempest.entity.undead.UndeadMob;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Does our blade, claw, jaw, or spear tip ACTUALLY touch them?
 *
 * Reach is the gap between the attack move's swing tips and the target's
 * nearest skin, read from the bones the rig says we're swinging.
 */
public final class Reach {

	/** Extra allowance over a move's slack before a landed blow counts as a miss. */

	public static final double TOLERANCE = 0.3D;

	/** Time offsets, in seconds, around the contact instant at which the tips are sampled. */

	private static final double[] WINDOW = {-0.15, -0.075, 0.0, 0.05, 0.1};

	/** Samples taken along each tip's segment from its base to the tip. */

	private static final int ALONG = 5;

	/** The clip a mob last started, the game tick it started at, and its lead in ticks. */

	private record Active(String clip, long start, int lead) { }

	/**
	 * Weak keys let an entry go once its mob is no longer referenced elsewhere. The map itself is
	 * unsynchronized.
	 */
	private static final Map<Mob, Active> ACTIVE = new WeakHashMap<>();

	/** Each move's tip and base bones resolved once: tips first, then bases. */

	private record Points(int[] bones, double[][] at, int tips, boolean[] based) { }

	private static final Map<CreatureBodies.Move, Points> POINTS = new ConcurrentHashMap<>();

	private Reach() { }

	/** A swing begins: records its clip, the current tick and how far ahead of
	 * its peak it was thrown.  A bare move name is taken as an attack clip. */

	public static void started(Mob mob, String move, int lead) {
		if (mob.level().isClientSide()) {
			return;
		}
		CreatureBodies.Body b = CreatureBodies.of(mob);
		if (b == null) {
			return;
		}
		// A name without a dot gains the attack prefix, so "bite" becomes "attack.bite". Dotted
		// names are kept as given.
		String clip = move.indexOf('.') < 0 ? "attack." + move : move;
		// A negative lead is stored as 0. A mob holds one swing, and a new start replaces the
		// last.
		ACTIVE.put(mob, new Active(clip, mob.level().getGameTime(), Math.max(0, lead)));
	}

	/** Our swing's clip — but only while it IS our swing.  Past the clip's
	 * runtime it answers nothing: the hand we swung is back at rest. */

	static @Nullable String activeClip(Mob mob, CreatureBodies.Body b) {
		Active a = active(mob, b);
		return a == null ? null : a.clip;
	}

	/** Where we are in the swing, seconds since it started. */

	static double activeTime(Mob mob) {
		Active a = ACTIVE.get(mob);
		// This does not expire the swing, and it reads 0 when there is none. The game runs 20
		// ticks per second.
		return a == null ? 0D : (mob.level().getGameTime() - a.start) / 20D;
	}

	private static @Nullable Active active(Mob mob, CreatureBodies.Body b) {
		Active a = ACTIVE.get(mob);
		if (a == null) {
			return null;
		}
		long age = mob.level().getGameTime() - a.start;
		double len = b.model().length(a.clip) * 20D;
		// Ages are in ticks. The swing expires after the longer of its clip length plus 2 ticks
		// and its lead plus 14. For example, a 1.0 s clip (20 ticks) with lead 10 gives max(22,
		// 24) = 24 ticks. A negative age, where the game time is behind the start, also drops the
		// entry.
		if (age < 0 || age > Math.max(len + 2, a.lead + 8 + 6)) {
			ACTIVE.remove(mob);
			return null;
		}
		return a;
	}

	/** Whether the entity is a mob with a rig to measure reach by. */

	public static boolean measured(Entity e) {
		return e instanceof Mob && CreatureBodies.of(e) != null;
	}

	/** Did our blow MISS?  True only when we are the direct attacker, the swing
	 * in flight is a measured, non-area move, and its nearest tip stood further
	 * out than the move's slack plus {@link #TOLERANCE}. */

	public static boolean missed(LivingEntity victim, DamageSource source) {
		Entity attacker = source.getEntity();
		// Only blows where the mob is also the direct entity are judged. A hit through another
		// entity, such as a projectile, is never a miss.
		if (!(attacker instanceof Mob mob) || source.getDirectEntity() != attacker || mob.level().isClientSide()) {
			return false;
		}
		CreatureBodies.Body b = CreatureBodies.of(mob);
		if (b == null) {
			return false;
		}
		Active a = active(mob, b);
		if (a == null) {
			return false;
		}
		CreatureBodies.Move m = b.move(a.clip);
		if (m == null || m.area()) {
			return false;
		}
		// The swing's lead is its contact moment when it lies within the clip;
		// otherwise the move's own contact time.
		double contact = a.lead > 0 && a.lead / 20D <= b.model().length(m.clip()) ? a.lead / 20D : m.contact();
		// A landed blow is judged at the body's current yaw with the actual look, not the
		// predicted one.
		return partGap(mob, b, m, victim.getBoundingBox(), yawNow(mob, m), contact) > m.slack() + TOLERANCE;
	}

	/** Whether the move would land, judged facing the target with the look
	 * predicted.  Null when there is no measure: a rig without the bones, or
	 * a move that is unknown, an area move, or a travelling one. */

	public static @Nullable Boolean wouldLand(Mob mob, LivingEntity target, String anim, int contactTicks, double extra) {
		CreatureBodies.Body b = CreatureBodies.of(mob);
		if (b == null) {
			return null;
		}
		CreatureBodies.Move m = b.move(anim);
		if (m == null || m.area() || m.travel()) {
			return null;
		}
		double contact = contactTicks > 0 && contactTicks / 20D <= b.model().length(m.clip())
				? contactTicks / 20D : m.contact();
		// Judged as if already turned to the target, with the look predicted: no head yaw and no
		// tail lag.
		return partGap(mob, b, m, target.getBoundingBox(), yawTo(mob, target), contact, true) <= m.slack() + extra;
	}

	/** Whether the move lands now, judged at the body's current facing.  Null
	 * under the same conditions as {@link #wouldLand}. */

	public static @Nullable Boolean landsNow(Mob mob, LivingEntity target, String anim, int contactTicks, double extra) {
		CreatureBodies.Body b = CreatureBodies.of(mob);
		if (b == null) {
			return null;
		}
		CreatureBodies.Move m = b.move(anim);
		if (m == null || m.area() || m.travel()) {
			return null;
		}
		double contact = contactTicks > 0 && contactTicks / 20D <= b.model().length(m.clip())
				? contactTicks / 20D : m.contact();
		return partGap(mob, b, m, target.getBoundingBox(), yawNow(mob, m), contact) <= m.slack() + extra;
	}

	/** The main move's gap to the target, scaled so that its slack maps onto
	 * the legacy reach; beyond the slack the excess is added on top.  Falls
	 * back to {@code bodyGap} when there is no measure. */

	public static double gap(Mob mob, LivingEntity target, double bodyGap, double legacy) {
		CreatureBodies.Body b = CreatureBodies.of(mob);
		if (b == null) {
			return bodyGap;
		}
		CreatureBodies.Move m = b.mainMove();
		if (m == null) {
			return bodyGap;
		}

		double reach = Double.isNaN(legacy) ? m.legacy() : legacy;
		double g = partGap(mob, b, m, target.getBoundingBox(), yawTo(mob, target), m.contact(), true);
		double slack = Math.max(0.05D, m.slack());
		// The slack is floored at 0.05 so the division never hits zero. With slack 0.5 and reach
		// 3, a gap of 0.25 gives 1.5, and a gap of 0.8 gives 3 + 0.3 = 3.3.
		return g <= slack ? g * reach / slack : reach + (g - slack);
	}

	/** Whether the main move reaches the target, facing them. */

	public static boolean inReach(Mob mob, LivingEntity target) {
		CreatureBodies.Body b = CreatureBodies.of(mob);
		CreatureBodies.Move m = b == null ? null : b.mainMove();
		if (m == null) {
			return false;
		}
		return partGap(mob, b, m, target.getBoundingBox(), yawTo(mob, target), m.contact(), true) <= m.slack();
	}

	/** Whether the entity is a mob with a rig and a measured main move. */

	public static boolean measuredMelee(Entity e) {
		CreatureBodies.Body b = e instanceof Mob ? CreatureBodies.of(e) : null;
		return b != null && b.mainMove() != null;
	}

	/** Whether the main move reaches the target, facing them; null when there
	 * is no measured main move. */

	public static @Nullable Boolean meleeRange(Mob mob, LivingEntity target) {
		CreatureBodies.Body b = CreatureBodies.of(mob);
		if (b == null || b.mainMove() == null) {
			return null;
		}
		CreatureBodies.Move m = b.mainMove();
		return partGap(mob, b, m, target.getBoundingBox(), yawTo(mob, target), m.contact(), true) <= m.slack();
	}

	/** The facing the bones are swung in: the body's current yaw. */

	static double yawNow(Mob mob, CreatureBodies.Move m) {
		return mob.yBodyRot;
	}

	/** The look bones — head, the necks above it in the rig's hierarchy, and
	 * the tail bones (the tail_\d* family). */

	private record LookBones(int head, int[] necks, int[] tails) { }

	/** Look bones walked once per body and held here. */

	private static final Map<CreatureBodies.Body, LookBones> LOOK
			= java.util.Collections.synchronizedMap(new java.util.IdentityHashMap<>());

	private static LookBones lookBones(CreatureBodies.Body b) {
		return LOOK.computeIfAbsent(b, body -> {
			ModelPose model = body.model();
			int head = model.bone("head");
			java.util.List<Integer> necks = new java.util.ArrayList<>();
			java.util.List<Integer> tails = new java.util.ArrayList<>();
			// Walks up from the head's parent to the root, keeping only ancestors named like
			// necks. With no head bone there are no necks.
			for (int up = head < 0 ? -1 : model.parent(head); up >= 0; up = model.parent(up)) {
				if (model.boneName(up).matches("neck\\d*")) {
					necks.add(up);
				}
			}
			for (int i = 0; i < model.bones(); i++) {
				// Matches names such as "tail", "tail1" and "tail_2".
				if (model.boneName(i).matches("tail_?\\d*")) {
					tails.add(i);
				}
			}
			return new LookBones(head, necks.stream().mapToInt(Integer::intValue).toArray(),
					tails.stream().mapToInt(Integer::intValue).toArray());
		});
	}

	/** The base clip the bones move from: a special pose the mob is in, then
	 *  flight, then a walking gait while moving, else the body's idle. */

	static @Nullable String base(Mob mob, CreatureBodies.Body b) {
		ModelPose model = b.model();
		if (mob instanceof Summoned su && su.spawning() && model.has("misc.spawn")) {
			return "misc.spawn";
		}
		if (mob instanceof TempestWolf w && w.howling() && model.has("misc.spawn")) {
			return "misc.spawn";
		}
		if (mob instanceof UndeadMob u && u.rising() && model.has("misc.rise")) {
			return "misc.rise";
		}
		if (mob instanceof TamableAnimal t && t.isInSittingPose() && model.has("misc.sit")) {
			return "misc.sit";
		}
		if (mob instanceof WildDragon d && d.resting() && model.has("misc.rest")) {
			return "misc.rest";
		}
		// Horizontal speed in blocks per second.
		double dx = mob.getX() - mob.xo, dz = mob.getZ() - mob.zo;
		// Movement per tick times 20 gives blocks per second. A step of 0.05 per tick is 1.0.
		double bps = Math.sqrt(dx * dx + dz * dz) * 20;
		if (mob instanceof AngelMob) {
			// Angels choose between flying and idle by speed alone, whether or not they are on the
			// ground.
			return bps > 0.8D && model.has("move.fly") ? "move.fly" : b.idle();
		}
		if (b.flyer() && !mob.onGround() && !mob.isInWater()
				&& model.has("move.fly")) {
			return "move.fly";
		}
		if (bps > 0.3) {
			for (String gait : new String[]{"move.walk", "move.slither", "move.crawl"}) {
				if (model.has(gait)) {
					return gait;
				}
			}
		}
		return b.idle();
	}

	/** The base clip with an optional clip on top, and the look applied. */

	public static ModelPose.Layers layers(
			Mob mob, CreatureBodies.Body b, @Nullable String clip, double seconds, boolean predicted) {
		// The base clip runs on the mob's age, so the idle and gait loops keep moving between
		// swings.
		ModelPose.Layers l = new ModelPose.Layers(b.model()).add(base(mob, b), mob.tickCount / 20D);
		if (clip != null) {
			l.add(clip, seconds);
		}
		return look(l, mob, b, predicted);
	}

	/** An explicit stack of clips and their times, in the caller's order, with
	 *  the look applied on top; no base clip is resolved. */

	public static ModelPose.Layers layers(Mob mob, CreatureBodies.Body b, List<Map.Entry<String, Double>> clips) {
		ModelPose.Layers l = new ModelPose.Layers(b.model());
		for (Map.Entry<String, Double> c : clips) {
			l.add(c.getKey(), c.getValue());
		}
		return look(l, mob, b, false);
	}

	/** Turns the body by a flyer's pitch and bank, the head and neck chain
	 *  toward the look, and the tails against the turn.  A flyer on the wing
	 *  gets only the body turn. */

	private static ModelPose.Layers look(ModelPose.Layers l, Mob mob, CreatureBodies.Body b, boolean predicted) {
		LookBones lb = lookBones(b);
		if (mob instanceof Flyer f && f.flight() != null) {
			Flight fl = f.flight();
			double fp = fl.syncedPitch(mob) * f.attitudePitchShare(1F);
			double fb = fl.syncedBank(mob);
			// Pitch and bank are applied only when both are finite and one exceeds 0.01°.
			if (Double.isFinite(fp) && Double.isFinite(fb) && (Math.abs(fp) > 0.01D || Math.abs(fb) > 0.01D)) {
				l.turn(b.model().bone("body"), fp, 0D, -fb);
			}
			if (f.onTheWing()) {
				return l;
			}
		}
		Turning.Profile p = Turning.of(mob);
		float up = p != null ? p.pitchUp() : 30F;
		float down = p != null ? p.pitchDown() : 30F;
		float ym = p != null ? p.yaw() : 45F;
		double pitch = Mth.clamp(mob.getXRot(), -up, down);
		// A predicted look has the body already facing the target, so the head keeps no yaw of its
		// own.
		double yaw = predicted ? 0D : Mth.clamp(Mth.wrapDegrees(mob.getYHeadRot() - mob.yBodyRot), -ym, ym);
		// Without necks the head takes the whole turn; otherwise half, and the
		// necks share the other half.
		int[] necks = p != null && p.body().headOnly() ? new int[0] : lb.necks();
		// The turn shares always sum to the whole. With two necks the head takes 0.5 and each neck
		// 0.25.
		double hs = necks.length == 0 ? 1D : 0.5D;
		double ns = necks.length == 0 ? 0D : 0.5D / necks.length;
		l.turn(lb.head(), pitch * hs, yaw * hs);
		for (int n : necks) {
			l.turn(n, pitch * ns, yaw * ns);
		}
		if (!predicted && p != null && lb.tails().length > 0) {
			// The tail state is scaled by 5, clamped to ±40°, then split across the tails. A state
			// of 4 over three tails gives 20/3 ≈ 6.67° each. A lag under 0.05° is skipped.
			double lag = Mth.clamp(Turning.state(mob).tail * 5F, -40F, 40F) / lb.tails().length;
			if (Math.abs(lag) >= 0.05D) {
				for (int t : lb.tails()) {
					l.turn(t, 0D, -lag);
				}
			}
		}
		return l;
	}

	/** Yaw from the mob toward the target; the body's yaw when standing on it. */

	static double yawTo(Mob mob, Entity target) {
		double dx = target.getX() - mob.getX(), dz = target.getZ() - mob.getZ();
		// Closer than 0.001 blocks horizontally, the direction is undefined, so the body's facing
		// is kept.
		if (dx * dx + dz * dz < 1e-6) {
			return mob.yBodyRot;
		}
		// Converts radians to degrees and shifts by 90 into the entity yaw convention. A target
		// straight along +Z gives atan2 = 90°, so yaw 0, matching world().
		return Mth.atan2(dz, dx) * 57.2957763671875D - 90D;
	}

	/** World positions of the move's tip points, then base points, at the
	 *  given time; a negative time poses the base clip alone. */

	public static List<Vec3> origins(
			Mob mob, CreatureBodies.Body b, CreatureBodies.Move m, double seconds, double yawDeg) {
		Points pts = points(m);
		ModelPose.Layers layers = layers(mob, b, seconds >= 0 ? m.clip() : null, seconds, false);
		double[][] at = b.model().points(layers, pts.bones, pts.at);
		ArrayList<Vec3> out = new ArrayList<>();
		for (double[] p : at) {
			out.add(world(mob, b, p, yawDeg));
		}
		return out;
	}

	/** The same read over an explicit layer stack. */

	public static List<Vec3> origins(
			Mob mob, CreatureBodies.Body b, CreatureBodies.Move m, ModelPose.Layers layers, double yawDeg) {
		Points pts = points(m);
		double[][] at = b.model().points(layers, pts.bones, pts.at);
		ArrayList<Vec3> out = new ArrayList<>();
		for (double[] p : at) {
			out.add(world(mob, b, p, yawDeg));
		}
		return out;
	}

	/** Each tip's bone and point first, then each tip's base; a tip without a
	 * base repeats the tip in the base slot. */

	private static Points points(CreatureBodies.Move m) {
		return POINTS.computeIfAbsent(m, mv -> {
			int n = mv.tips().size();
			int[] bones = new int[n * 2];
			double[][] at = new double[n * 2][];
			boolean[] based = new boolean[n];
			for (int i = 0; i < n; i++) {
				CreatureBodies.Point tip = mv.tips().get(i);
				// bases() is read in step with tips(), so it must be at least as long. A null
				// entry means that tip has no base.
				CreatureBodies.Point base = mv.bases().get(i);
				bones[i] = tip.index();
				at[i] = tip.at();
				based[i] = base != null;
				// The base slot always holds a point, so tips sit at 0..n-1 and bases at n..2n-1.
				// The based array tells a real base from a repeated tip.
				bones[n + i] = base != null ? base.index() : tip.index();
				at[n + i] = base != null ? base.at() : tip.at();
			}
			return new Points(bones, at, n, based);
		});
	}

	/** Into the world: a model point scaled by the body's pixel size and the
	 * entity's scale, turned by the yaw and placed at the entity. */

	public static Vec3 world(Entity e, CreatureBodies.Body b, double[] p, double yawDeg) {
		double k = b.px() * (e instanceof LivingEntity l ? l.getScale() : 1F);
		double r = Math.toRadians(yawDeg);
		// Yaw 0 faces +Z: forward is (-sin, cos) and sideways is (cos, sin).
		double fx = -Math.sin(r), fz = Math.cos(r);
		double lx = Math.cos(r), lz = Math.sin(r);
		// Model Z is negated, so a model point at negative Z lands ahead of the entity. With k =
		// 1/16, z = -16 lands one block in front.
		double x = p[0] * k, y = p[1] * k, z = -p[2] * k;
		return new Vec3(e.getX() + lx * x + fx * z, e.getY() + y, e.getZ() + lz * x + fz * z);
	}

	private static final class TickPoses {

		/**
		 * Long.MIN_VALUE never equals a game time, so the first ask always clears.
		 */
		long tick = Long.MIN_VALUE;

		final IdentityHashMap<CreatureBodies.Move, HashMap<Long, double[][]>> poses = new IdentityHashMap<>();
	}

	private static final Map<Mob, TickPoses> POSES = new WeakHashMap<>();

	/** The posed points at time {@code t}.  On the server a pose is computed
	 *  once per mob per tick and handed back to every later ask. */

	private static double[][] posed(
			Mob mob, CreatureBodies.Body b, CreatureBodies.Move m, Points pts, double t, boolean predicted) {
		// On the client every ask poses afresh, with no cache.
		if (mob.level().isClientSide()) {
			return b.model().points(layers(mob, b, m.clip(), t, predicted), pts.bones, pts.at);
		}
		TickPoses tp = POSES.computeIfAbsent(mob, k -> new TickPoses());
		long now = mob.level().getGameTime();
		// Cached poses last only one game tick. The first ask in a new tick empties the cache,
		// because the base clip time and look change between ticks.
		if (tp.tick != now) {
			tp.tick = now;
			tp.poses.clear();
		}
		// A reading is keyed by exactly what computes it: the move, the
		// moment, the look.
		long key = Double.doubleToLongBits(t) * 31L + (predicted ? 1 : 0);
		return tp.poses.computeIfAbsent(m, k -> new HashMap<>())
				.computeIfAbsent(key, k
						-> b.model().points(layers(mob, b, m.clip(), t, predicted), pts.bones, pts.at));
	}

	/** The nearest measured gap across {@link #WINDOW}, at a yaw: every tip,
	 * and for a tip with a base every sample along the base-to-tip segment,
	 * against the box, taking the least of them. */

	public static double partGap(Mob mob, CreatureBodies.Body b, CreatureBodies.Move m, AABB box, double yawDeg, double contact) {
		return partGap(mob, b, m, box, yawDeg, contact, false);
	}

	static double partGap(
			Mob mob, CreatureBodies.Body b, CreatureBodies.Move m, AABB box, double yawDeg, double contact,
			boolean predicted) {
		Points pts = points(m);
		double len = b.model().length(m.clip());
		// A move with no tips returns Double.MAX_VALUE, which never passes a reach check.
		double best = Double.MAX_VALUE;
		for (double dt : WINDOW) {
			// Samples are kept inside the clip. max(0, len) keeps the bounds ordered for
			// Math.clamp, which throws when min exceeds max.
			double t = Math.clamp(contact + dt, 0.0D, Math.max(0.0D, len));
			double[][] at = posed(mob, b, m, pts, t, predicted);
			for (int i = 0; i < pts.tips; i++) {
				Vec3 tip = world(mob, b, at[i], yawDeg);
				Vec3 base = pts.based[i] ? world(mob, b, at[pts.tips + i], yawDeg) : tip;
				for (int s = 0; s < (pts.based[i] ? ALONG : 1); s++) {
					// With ALONG 5 a based tip is sampled at 0, 0.25, 0.5, 0.75 and 1 of the way
					// from base to tip. An unbased tip is sampled once, at the tip itself.
					double f = pts.based[i] ? s / (double)(ALONG - 1) : 1;
					best = Math.min(best, distance(box, base.x + (tip.x - base.x) * f, base.y + (tip.y - base.y) * f,
							base.z + (tip.z - base.z) * f));
				}
			}
		}
		return best;
	}

	/** Distance from a point to an axis-aligned box, 0 inside. */

	static double distance(AABB box, double x, double y, double z) {
		double dx = Math.max(Math.max(box.minX - x, 0D), x - box.maxX);
		double dy = Math.max(Math.max(box.minY - y, 0D), y - box.maxY);
		double dz = Math.max(Math.max(box.minZ - z, 0D), z - box.maxZ);
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}
}
