/*
 * Defines each katana move as a constant holding its hit numbers and two keyframed pose tables,
 * one for first person and one for third person. The attack constructor takes three keys per view
 * and appends the move's twist as an extra channel. It then wraps those keys in zero rest poses on
 * fixed times, so every swing starts and ends at rest. The scabbard constructor instead takes five
 * full keys with their own times. firstPerson and thirdPerson clamp a progress value to 0..1, find
 * the keyframe segment it falls in, ease it, and blend the two bounding keys channel by channel
 * into a new array.
 */
package com.pelvanor.tempest;

import java.util.Arrays;

/**
 * Katana swing moves: keyframed first- and third-person poses plus the hit
 * parameters of each attack. The scabbard motions ({@link #SHEATHE},
 * {@link #DRAW}) carry their own keyframe times and full pose tables.
 */
public enum KatanaMove {
	// duration, twoHanded, fpTwist, tpTwist, damage, range, halfAngle, pitch, knockback,
	// three first-person keys, three third-person keys
	KESA(10, true, 1.309F, 0.157F, 0.7F, 3.6F, 70F, 1.0F, 0F,
			new float[][]{
				{0.08F, 0.20F, 0.06F, 26F, -12F, -32F},
				{-0.28F, 0.06F, -0.08F, -14F, 22F, 64F},
				{-0.32F, 0.03F, -0.08F, -18F, 25F, 70F}},
			new float[][]{
				{-2.70F, -0.35F, 0.25F, -0.35F, 1F, -1.35F, 0F},
				{-0.45F, 0.65F, -0.15F, 0.45F, 1F, 0.75F, 0F},
				{-0.25F, 0.75F, -0.20F, 0.50F, 1F, 0.95F, 0F}}),
	GYAKU(10, true, 1.309F, 0.209F, 0.7F, 3.6F, 70F, 1.15F, 0F,
			new float[][]{
				{-0.24F, 0.04F, -0.03F, -12F, 18F, 58F},
				{0.12F, 0.22F, 0.04F, 24F, -14F, -34F},
				{0.14F, 0.24F, 0.04F, 27F, -17F, -40F}},
			new float[][]{
				{-0.30F, 0.70F, -0.20F, 0.45F, 1F, 0.85F, 0F},
				{-2.40F, -0.40F, 0.30F, -0.35F, 1F, -0.70F, 0F},
				{-2.60F, -0.45F, 0.30F, -0.40F, 1F, -0.95F, 0F}}),
	YOKO(10, true, 1.518F, 1.518F, 0.75F, 3.8F, 80F, 0.95F, 0F,
			new float[][]{
				{0.18F, 0.05F, 0F, 0F, -25F, -70F},
				{-0.30F, 0.08F, -0.05F, -5F, 30F, 70F},
				{-0.34F, 0.06F, -0.05F, -5F, 35F, 78F}},
			new float[][]{
				{-1.45F, -1.00F, 0F, -0.5F, 1F, 0.90F, 0.30F},
				{-1.45F, 0.90F, 0F, 0.55F, 1F, 1.25F, 0F},
				{-1.35F, 1.05F, 0F, 0.60F, 1F, 1.30F, 0F}}),
	KARATAKE(14, true, 0.367F, 0F, 1.25F, 4.2F, 35F, 0.80F, 1.1F,
			new float[][]{
				{0F, 0.32F, 0.12F, 50F, 0F, -5F},
				{-0.12F, -0.02F, -0.12F, -55F, 5F, 18F},
				{-0.12F, -0.06F, -0.12F, -62F, 5F, 20F}},
			new float[][]{
				{-3.00F, 0F, 0.10F, 0F, 1F, -1.55F, 0F},
				{-0.30F, 0.10F, 0F, 0.10F, 1F, 0.85F, 0F},
				{-0.15F, 0.10F, 0F, 0.10F, 1F, 1.05F, 0F}}),
	DASH(12, false, 1.257F, -1.518F, 1.2F, 2.4F, 180F, 0.90F, 0.6F,
			new float[][]{
				{0.05F, 0.02F, 0.20F, 0F, 0F, -60F},
				{-0.25F, 0.05F, -0.25F, 0F, 25F, 75F},
				{-0.28F, 0.04F, -0.25F, 0F, 28F, 80F}},
			new float[][]{
				{-1.20F, -0.80F, 0F, -0.5F, 1F, 0.80F, 0.20F},
				{-1.50F, 0.80F, 0F, 0.60F, 1F, 1.25F, 0F},
				{-1.45F, 0.90F, 0F, 0.60F, 1F, 1.30F, 0F}}),
	SPIN(12, false, -1.518F, 1.466F, 0.85F, 3.8F, 180F, 0.85F, 0.5F,
			new float[][]{
				{0.20F, 0.05F, 0F, 0F, -30F, -75F},
				{-0.35F, 0.05F, -0.05F, 0F, 35F, 80F},
				{-0.10F, 0.05F, 0F, 0F, 10F, 20F}},
			new float[][]{
				{-1.50F, -1.20F, 0F, -0.3F, 1F, 1.20F, 0F},
				{-1.50F, 1.20F, 0F, 0.3F, 1F, 1.30F, 0F},
				{-1.50F, 1.00F, 0F, 0.2F, 1F, 1.10F, 0F}}),
	IAI(9, false, 1.466F, 0.838F, 1.6F, 5.0F, 60F, 1.25F, 0.4F,
			new float[][]{
				{-0.30F, -0.25F, 0F, 0F, 20F, 80F},
				{0.20F, 0.08F, 0F, 0F, -30F, -80F},
				{0.24F, 0.10F, 0F, 0F, -32F, -85F}},
			new float[][]{
				{-0.20F, 0.80F, -0.30F, 0.50F, 1F, 0.60F, -0.60F},
				{-1.50F, -0.90F, 0.10F, -0.50F, 1F, 1.25F, 0F},
				{-1.40F, -1.00F, 0.10F, -0.55F, 1F, 1.30F, 0F}}),
	SHEATHE(24, new float[]{0F, 0.15F, 0.30F, 0.80F, 1F},
			new float[][]{
				{0F, 0F, 0F, 0F, 0F, 0F},
				{0.05F, 0F, 0F, -10F, -5F, -25F},
				{-0.10F, 0.02F, 0F, 0F, 12F, 50F},
				{-0.24F, -0.85F, 0.05F, 4F, 28F, 68F},
				{-0.24F, -0.85F, 0.05F, 4F, 28F, 68F}},
			new float[][]{
				{0F, 0F, 0F, 0F, 0F},
				{-0.90F, -0.60F, 0.40F, -0.20F, 1F},
				{-1.25F, 0.55F, 0F, 0.30F, 1F},
				{-0.45F, 0.85F, -0.10F, 0.30F, 1F},
				{-0.35F, 0.80F, -0.10F, 0.25F, 0F}}),
	DRAW(16, new float[]{0F, 0.45F, 0.60F, 0.80F, 1F},
			new float[][]{
				{-0.24F, -0.85F, 0.05F, 4F, 28F, 68F},
				{-0.10F, -0.15F, 0F, 0F, 12F, 50F},
				{0.05F, 0.10F, 0F, 10F, -15F, -25F},
				{0.02F, 0.04F, 0F, 4F, -5F, -8F},
				{0F, 0F, 0F, 0F, 0F, 0F}},
			new float[][]{
				{-0.45F, 0.85F, -0.10F, 0.30F, 1F},
				{-1.25F, 0.55F, 0F, 0.20F, 1F},
				{-1.60F, -0.30F, 0.20F, -0.20F, 1F},
				{-1.00F, -0.10F, 0.10F, -0.10F, 1F},
				{0F, 0F, 0F, 0F, 0F}});

	/**
	 * Progress marks within the scabbard motions. DRAW_CLEAR equals DRAW's second keyframe time.
	 * SHEATHE_SEATED falls just after SHEATHE's 0.80 key, from which its first-person pose no
	 * longer changes.
	 */
	public static final float SHEATHE_SEATED = 0.82F;
	public static final float DRAW_CLEAR = 0.45F;

	/**
	 * Stored only: sample() works on a progress fraction, not on this count.
	 */
	public final int duration;
	public final boolean twoHanded;
	/**
	 * For attacks each twist is also the last channel of every key, so pose arrays have 7 channels
	 * in first person and 8 in third. The rest frames hold 0 there, so the twist ramps in and back
	 * out with the swing.
	 */
	public final float fpTwist;
	public final float tpTwist;
	public final float damage;
	public final float range;
	public final float halfAngle;
	public final float pitch;
	public final float knockback;
	private final float[][] firstPerson;
	private final float[][] thirdPerson;
	private final float[] times;      // keyframe times (first 0, last 1)
	private final boolean sharpCut;   // cubic ease-in-out on the strike segment (see sample())

	KatanaMove(int duration, boolean twoHanded, float fpTwist, float tpTwist,
			float damage, float range, float halfAngle, float pitch, float knockback,
			float[][] firstPerson, float[][] thirdPerson
	) {
		this.duration = duration;
		this.twoHanded = twoHanded;
		this.fpTwist = fpTwist;
		this.tpTwist = tpTwist;
		this.damage = damage;
		this.range = range;
		this.halfAngle = halfAngle;
		this.pitch = pitch;
		this.knockback = knockback;
		// The twist is appended as the last channel of every key; rest poses bracket the keys.
		this.firstPerson = withRest(append(firstPerson, fpTwist), 7);
		this.thirdPerson = withRest(append(thirdPerson, tpTwist), 8);
		// Every attack shares these times: rest at 0, the three keys at 0.22, 0.48 and 0.66, and
		// rest again at 1. The strike is the 0.22 to 0.48 segment that sharpCut eases.
		this.times = new float[] { 0, 0.22F, 0.48F, 0.66F, 1f };
		this.sharpCut = true;
	}

	/**
	 * Scabbard motions supply their own times and full keyframes with no rest poses added, so each
	 * table needs at least as many frames as times has entries. Their hit numbers are zero and
	 * pitch is 1.
	 */
	KatanaMove(int duration, float[] times, float[][] firstPerson, float[][] thirdPerson) {
		this.duration = duration;
		this.twoHanded = false;
		this.times = times;
		this.sharpCut = false;
		this.fpTwist = 0;
		this.tpTwist = 0;
		this.damage = 0;
		this.range = 0;
		this.halfAngle = 0;
		this.pitch = 1;
		this.knockback = 0;
		this.firstPerson = firstPerson;
		this.thirdPerson = thirdPerson;
	}

	/**
	 * Returns new arrays one channel longer, with value in the added slot; Arrays.copyOf leaves
	 * the caller's key arrays unchanged.
	 */
	private static float[][] append(float[][] keys, float value) {
		float[][] out = new float[keys.length][];
		for (int i = 0; i < keys.length; i++) {
			out[i] = Arrays.copyOf(keys[i], keys[i].length + 1);
			out[i][keys[i].length] = value;
		}
		return out;
	}

	/** Surrounds the three keys with rest poses, so the keys land on
	 *  {@link #times}[1..3] while the move starts and settles from rest. */
	private static float[][] withRest(float[][] keys, int n) {
		// n must equal the key length, because sample() sizes its output by the earlier frame and
		// reads the later frame at the same indexes.
		return new float[][] { new float[n], keys[0], keys[1], keys[2], new float[n] };
	}

	/**
	 * Ids are declaration indexes, so KESA is 0 and DRAW is 8. Any id outside 0..8 falls back to
	 * KESA, and reordering the constants changes what each id means.
	 */
	public static KatanaMove byId(int id) {
		KatanaMove[] all = values();
		return id >= 0 && id < all.length ? all[id] : KESA;
	}

	public boolean isScabbardMotion() { return this == SHEATHE || this == DRAW; }

	public boolean isAttack() { return !isScabbardMotion(); }

	/**
	 * COMBO holds the same four moves isCombo accepts, in declaration order; isAttack also covers
	 * DASH, SPIN and IAI.
	 */
	public static final KatanaMove[] COMBO = { KESA, GYAKU, YOKO, KARATAKE };
	public boolean isCombo() { return this == KESA || this == GYAKU || this == YOKO || this == KARATAKE; }

	public float[] firstPerson(float p) { return sample(firstPerson, p); }

	public float[] thirdPerson(float p) { return sample(thirdPerson, p); }

	private static float smooth(float t) { return t * t * (3 - 2 * t); }

	private float[] sample(float[][] frames, float p) {
		// Clamping keeps out-of-range progress on the first or last frame.
		p = Math.max(0F, Math.min(1F, p));
		int i = 0;
		while (i < times.length - 2 && p > times[i + 1]) i++;
		// In that example t = (0.285 - 0.22) / 0.26 = 0.25.
		float t = (p - times[i]) / (times[i + 1] - times[i]);
		// The strike segment of an attack uses a cubic ease-in-out, which rises more slowly at
		// first and more steeply mid-segment than smoothstep. For example, t = 0.25 gives 4 ×
		// 0.25³ = 0.0625 against smoothstep's 0.15625. All other segments, including every
		// scabbard segment, use smoothstep.
		t = sharpCut && i == 1 ? (t < 0.5F ? 4 * t * t * t : 1F - (float) Math.pow(-2 * t + 2, 3) / 2) : smooth(t);
		float[] a = frames[i];
		float[] b = frames[i + 1];
		float[] out = new float[a.length];
		// Each channel is blended linearly between the two frames with the eased t, into a fresh
		// array the caller may keep.
		for (int k = 0; k < a.length; k++) out[k] = a[k] + (b[k] - a[k]) * t;
		return out;
	}
}
