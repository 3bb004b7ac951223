package com.pelvanor.tempest.sound;

import com.pelvanor.tempest.PelvanorTempest;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * <h1>Footsteps</h1>
 * Species-flavoured footstep sounds: families of registered takes, a step scheduler that
 * follows the mover's speed, and a player that blends the family's take with the ground block.
 */
public final class Footsteps {

	private Footsteps() {
	}

	/** One sound family: its takes, and how the step itself is composed. */
	public enum Family {
		/**
		 * Each constant registers its takes while the enum initialises, so the ids run
		 * "footstep.hoof_1" to "footstep.hoof_4". play needs at least two takes per family.
		 */
		HOOF("hoof", 4, 0.6f, 0.8f, 0f),
		LIGHT_PAW("light_paw", 4, 0.3f, 0.7f, 0f),
		HEAVY_PAW("heavy_paw", 4, 0.7f, 0.9f, 0f),
		BIG_PAW("big_paw", 4, 1.0f, 1.0f, 0.2f),
		CLAW("claw", 4, 0.45f, 0.6f, 0f),
		SMALL_CLAW("small_claw", 4, 0.15f, 0.3f, 0f),
		TALON("talon", 4, 0.35f, 0.5f, 0f),
		HEAVY("heavy", 4, 1.0f, 1.0f, 0.35f),
		SKITTER("skitter", 4, 0.45f, 0.5f, 0f),
		BONE("bone", 4, 0.55f, 0.4f, 0f),
		ARMOUR("armour", 4, 0.7f, 0.6f, 0f),
		SQUELCH("squelch", 4, 0.5f, 0.5f, 0f),
		CARAPACE("carapace", 4, 0.6f, 0.5f, 0f),
		BOOT("boot", 4, 0.5f, 0.6f, 0f);

		/**
		 * Package-private so play and familyOf read it without copying. Outside callers get a copy
		 * from takes(), so they cannot swap out the registered events.
		 */
		final SoundEvent[] takes;

		/** Base volume of the family's takes. */
		public final float volume;
		/** How much of the ground block's step sound to layer under the family's own timbre. */
		public final float blockShare;
		/** Per-step camera shake; 0 = none. */
		public final float shake;

		Family(String name, int variants, float volume, float blockShare, float shake) {
			takes = new SoundEvent[variants];
			for (int i = 0; i < variants; i++) {
				takes[i] = sound("footstep." + name + "_" + (i + 1));
			}
			this.volume = volume;
			this.blockShare = blockShare;
			this.shake = shake;
		}

		public SoundEvent[] takes() {
			return takes.clone();
		}
	}

	/**
	 * Step cadence for one family: a walk gait plus an optional run gait that takes over above
	 * {@code runAbove} blocks per second.
	 */
	public record Gait(
			Family family,
			double walkBps, double walkLoop, int walkBeats,
			double runBps, double runLoop, int runBeats, double runAbove, boolean perScale) {

		/** Walk-only gait (no run variant); speed is measured relative to the body's scale. */
		public static Gait walk(Family family, double walkBps, double walkLoop, int walkBeats) {
			// A runBps of 0 and a runAbove of Double.MAX_VALUE mean beat never picks the run gait.
			return new Gait(family, walkBps, walkLoop, walkBeats, 0, 0, 0, Double.MAX_VALUE, true);
		}

		/** Adds a run gait that takes over above {@code runAbove} blocks per second. */
		public Gait run(double runBps, double runLoop, int runBeats, double runAbove) {
			return new Gait(family, walkBps, walkLoop, walkBeats, runBps, runLoop, runBeats, runAbove, perScale);
		}

		/** Measures speed in real blocks per second, ignoring the body's scale. */
		public Gait plainSpeed() {
			return new Gait(family, walkBps, walkLoop, walkBeats, runBps, runLoop, runBeats, runAbove, false);
		}

		/**
		 * Seconds per step at a given speed: the gait's loop length divided by its beats, sped up
		 * by the speed relative to the gait's reference speed (clamped to [0.45, 2.0] when running,
		 * [0.5, 2.2] when walking).
		 */
		double beat(double bps) {
			// The runBps > 0 check keeps walk-only gaits from dividing by zero.
			boolean fast = runBps > 0 && bps > runAbove;
			double speed = fast
					? Mth.clamp(bps / runBps, 0.45, 2.0)
					: Mth.clamp(bps / walkBps, 0.5, 2.2);
			if (fast) {
				// Example: walkLoop 1.0, walkBeats 2, walkBps 2, moving at 3 gives speed 1.5, so
				// 1.0 / (1.5 × 2) ≈ 0.33 s per step.
				return runLoop / (speed * runBeats);
			}
			return walkLoop / (speed * walkBeats);
		}
	}

	/**
	 * Weak keys, so an entity that is no longer referenced elsewhere drops out of the map.
	 */
	private static final Map<LivingEntity, Integer> LAST =
			new WeakHashMap<>();

	/**
	 * The {@code moveDist} at which this entity's next step falls: 0.6 of the distance covered in
	 * one beat at its current horizontal speed, but at least 0.2 × its scale.
	 */
	public static float nextStep(LivingEntity e, Gait g) {
		double dx = e.getX() - e.xo;
		double dz = e.getZ() - e.zo;
		// xo and zo hold last tick's position, and 20 ticks make a second. Example: 0.1 blocks per
		// tick gives 2 blocks per second.
		double bps = Math.sqrt(dx * dx + dz * dz) * 20.0;
		// The 0.1 floor keeps the per-scale division below finite.
		double scale = Math.max(0.1, e.getScale());
		// per-scale gaits measure speed in body sizes rather than blocks
		double clip = g.perScale() ? bps / scale : bps;
		double beat = g.beat(clip);
		// The floor keeps the next step ahead of moveDist even when standing still, where bps is
		// 0.
		double blocks = Math.max(bps * beat, 0.2 * scale); // the block-distance it covers (stride)
		// Example: 4 blocks/s with a 0.25 s beat covers 1 block, so the next step lands 0.6
		// further along moveDist.
		return e.moveDist + (float) (0.6 * blocks);
	}

	/** Plays the next step at the entity's own scale. */
	public static void play(LivingEntity e, Gait g, BlockState ground) {
		play(e, g, ground, e.getScale());
	}

	/**
	 * {@link #play} at a given body size: larger bodies step louder and deeper, smaller ones
	 * quieter and higher.
	 */
	public static void play(LivingEntity e, Gait g, BlockState ground, float bodySize) {
		if (e.isSilent() || e.isInWater()) {
			return;
		}
		Family f = g.family();
		float size = Math.max(0.25f, bodySize);
		// Example: size 4 gives pitch 0.5, clamped to 0.6, and volume 2. Size 0.25 gives pitch 2,
		// clamped to 1.6, and volume 0.5.
		float pitchBySize = Mth.clamp(1f / Mth.sqrt(size), 0.6f, 1.6f);
		float volBySize = Mth.clamp(Mth.sqrt(size), 0.4f, 2f);
		// never the same take back to back, ±8% pitch
		int n = f.takes.length;
		Integer last = LAST.get(e);
		// Adding 1 to 1 + nextInt(n − 1), taken mod n, skips the previous take. With a single
		// take, nextInt(0) would throw.
		int pick = last == null ? e.getRandom().nextInt(n) : (last + 1 + e.getRandom().nextInt(n - 1)) % n;
		LAST.put(e, pick);
		float pitch = 0.92f + 0.16f * e.getRandom().nextFloat();
		e.playSound(f.takes[pick], f.volume * volBySize, pitchBySize * pitch);
		// ground-block blend at low volume — the family's take stays the face of the step
		if (f.blockShare > 0 && !ground.isAir()) {
			SoundType st = ground.getSoundType();
			// Example: stone at volume 1 under a family with blockShare 0.6 plays at 0.09 ×
			// volBySize.
			e.playSound(st.getStepSound(), st.getVolume() * 0.15f * f.blockShare * volBySize,
					st.getPitch() * pitchBySize);
		}
	}

	/** The family a footstep sound id belongs to, or {@code null}. */
	public static @Nullable Family familyOf(Identifier sound) {
		// Returns null for any id that is not one of the families' takes.
		for (Family f : Family.values()) {
			for (SoundEvent s : f.takes) {
				if (s.location().equals(sound)) {
					return f;
				}
			}
		}
		return null;
	}

	/** Forces the families, and with them their sounds, to register. */
	public static void load() {
		// Touching values() initialises the enum, which registers every take. This must run while
		// the sound registry still accepts entries.
		Family.values();
	}

	private static SoundEvent sound(String name) {
		Identifier id = PelvanorTempest.id(name);
		return Registry.register(BuiltInRegistries.SOUND_EVENT, id,
				SoundEvent.createVariableRangeEvent(id));
	}
}
