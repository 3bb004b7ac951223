package com.pelvanor.tempest.client.vfx;

import com.pelvanor.tempest.client.ClientKatana;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;

/**
 * Client-side hit-stop: struck entities hold their animation pose for a few ticks, and
 * impacts can also flash an entity white and keep it quiet for a short window.
 *
 * <p>A running freeze isn't restarted by a shorter one, and every window is capped at
 * {@link #MAX} ticks (40 for quiet windows).</p>
 */
public final class HitStop {
	private HitStop() {
	}

	private static final int MAX = 6;
	/** Held entities (entity id → ticks left). */
	private static final Map<Integer, Integer> HELD = new HashMap<>();
	/** The held pose, captured on the first read while held and reused verbatim. */
	private static final Map<Integer, float[]> POSES = new HashMap<>();
	/** White flashes (entity id → ticks left). */
	private static final Map<Integer, Integer> WHITE = new HashMap<>();
	/** Quiet windows (entity id → ticks left). */
	private static final Map<Integer, Integer> QUIET = new HashMap<>();

	/** Render-state key carrying an entity's whiteness. */
	public static final RenderStateDataKey<Float> WHITE_KEY = RenderStateDataKey.create(() -> "pelvanor_tempest:hit_white");

	/** Ticks left of a freeze that holds every effect, at most {@link #MAX}. */
	private static int all;

	public static void freeze(int entityId, int ticks) {
		if (entityId < 0 || ticks <= 0) return;
		// Freezes last at most 6 ticks.
		ticks = Math.min(ticks, MAX);
		Integer left = HELD.get(entityId);
		// Only a longer freeze replaces a running one; the katana is held only when a new freeze starts.
		if (left == null || left < ticks) {
			// The katana hold is given in nanoseconds at 50 ms per tick, so 6 ticks is 300 ms.
			// Extending a running freeze doesn't hold it again.
			if (left == null) ClientKatana.hold(entityId, ticks * 50_000_000L);
			HELD.put(entityId, ticks);
		}
	}

	/** A white flash without freezing; the entity also stays quiet for four ticks longer. */
	public static void white(int entityId, int ticks) {
		if (entityId < 0 || ticks <= 0) return;
		// Taking the max means a shorter flash never cuts a longer one short.
		WHITE.merge(entityId, Math.min(ticks, MAX), Math::max);
		// The quiet window uses the uncapped ticks, then quiet() caps it at 40; white(id, 10)
		// gives 6 flash ticks and 14 quiet ticks.
		quiet(entityId, ticks + 4);
	}

	public static void quiet(int entityId, int ticks) {
		if (entityId < 0 || ticks <= 0) return;
		QUIET.merge(entityId, Math.min(ticks, 40), Math::max);
	}

	public static boolean quiet(int entityId) {
		// Skips the boxed lookup when no window is open.
		return !QUIET.isEmpty() && QUIET.containsKey(entityId);
	}

	/** How white this entity is right now: 1 while flashing, 0 otherwise. */
	public static float whiteness(int entityId) {
		return !WHITE.isEmpty() && WHITE.containsKey(entityId) ? 1f : 0f;
	}

	/** Holds every effect for the given ticks, capped at {@link #MAX}. */
	public static void freezeAll(int ticks) {
		// The longer of the running and the new global freeze wins.
		all = Math.max(all, Math.min(ticks, MAX));
	}

	public static boolean holds(int entityId) {
		return !HELD.isEmpty() && HELD.containsKey(entityId);
	}

	/** Whether the freeze holds this effect: a global freeze, or a hold on its owner or target. */
	static boolean holds(Effect e) {
		// && binds tighter than ||, so a global freeze holds every effect on its own.
		return all > 0 || !HELD.isEmpty() && (HELD.containsKey(e.entityId) || HELD.containsKey(e.targetId));
	}

	/**
	 * The held pose for a frozen entity, or null while it isn't held. Captured on the first
	 * call during a hold, then reused verbatim until the hold ends.
	 */
	public static float[] pose(int entityId, float ageInTicks, float walkPos, float walkSpeed) {
		if (!holds(entityId)) return null;
		// The first captured values stick; later arguments are ignored until the hold ends.
		return POSES.computeIfAbsent(entityId, id -> new float[]{ageInTicks, walkPos, walkSpeed});
	}

	static void tick() {
		if (all > 0) all--;
		// Counters drop first, then entries at zero are removed, so an n-tick window lasts n calls
		// to tick.
		if (!WHITE.isEmpty()) { WHITE.replaceAll((id, left) -> left - 1); WHITE.values().removeIf(left -> left <= 0); }
		if (!QUIET.isEmpty()) { QUIET.replaceAll((id, left) -> left - 1); QUIET.values().removeIf(left -> left <= 0); }
		// POSES only gains entries for held ids and is pruned on the same tick those leave HELD,
		// so returning early leaves no stale pose.
		if (HELD.isEmpty()) return;
		HELD.replaceAll((id, left) -> left - 1);
		HELD.values().removeIf(left -> left <= 0);
		POSES.keySet().retainAll(HELD.keySet()); // a released subject re-poses next time
	}

	static void clear() {
		HELD.clear();
		POSES.clear();
		WHITE.clear();
		QUIET.clear();
		all = 0;
	}
}
