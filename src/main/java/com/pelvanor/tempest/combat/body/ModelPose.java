package com.pelvanor.tempest.combat.body;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Matrix4d;
import org.joml.Vector3d;
import org.jspecify.annotations.Nullable;

/**
 * The bone hierarchy of a GeckoLib entity model, read straight from the
 * {@code .geo.json}, with poses sampled from the {@code .animation.json}.
 *
 * <p>Bone pivots are mirrored on X, in rest and in motion, and each bone rotates as {@code Z·Y(-ry)·X(-rx)} about its
 * pivot.
 */
public final class ModelPose {

	private static final String GEO = "/assets/pelvanor_tempest/geckolib/models/entity/%s.geo.json";
	private static final String ANIM = "/assets/pelvanor_tempest/geckolib/animations/entity/%s.animation.json";

	private static final Map<String, ModelPose> CACHE = new ConcurrentHashMap<>();
	private static final ModelPose NONE = new ModelPose();

	/** The model it was read from, named in the error when another model's {@link Layers} are posed on it. */
	private final String name;

	private record Bone(
			String name,
			int parent,
			double px, double py, double pz,
			double rx, double ry, double rz) {
	}

	/**
	 * Keyframes for one channel of one bone. A single key when the channel is not keyed by time.
	 */
	private record Track(double[] t, double[] v) {   // parallel: t.length keys, v.length == 3 * keys

		/**
		 * Writes the value at {@code time} into {@code out}, holding the ends and blending linearly between keys.
		 */
		void at(double time, double[] out) {
			int n = t.length;

			if (n == 0) {
				return;
			}
			// A single key holds for every time, which is how unkeyed channels stored at time 0
			// work.
			if (time <= t[0] || n == 1) {
				System.arraycopy(v, 0, out, 0, 3);
				return;
			}
			if (time >= t[n - 1]) {
				System.arraycopy(v, (n - 1) * 3, out, 0, 3);
				return;
			}

			// Binary search for the two keys around time.
			int lo = 0;
			int hi = n - 1;

			// Keeps t[lo] <= time < t[hi], which the checks above make true at the start.
			while (hi - lo > 1) {
				int mid = (lo + hi) >>> 1;

				if (t[mid] <= time) {
					lo = mid;
				} else {
					hi = mid;
				}
			}

			// The search leaves t[lo] <= time < t[hi], so keys at 0.5 and 1.0 with time 0.75 give
			// k = 0.5. The guard avoids dividing by zero when two keys share a time.
			double k = t[hi] > t[lo] ? (time - t[lo]) / (t[hi] - t[lo]) : 1;

			for (int i = 0; i < 3; i++) {
				out[i] = v[lo * 3 + i] * (1 - k) + v[hi * 3 + i] * k;
			}
		}
	}

	private record Clip(
			double length,
			boolean loop,
			/** Bone index &rarr; tracks, rotation / position / scale, {@code null} where the clip leaves a channel out. */
			Map<Integer, Track[]> tracks) {
	}

	private final List<Bone> bones = new ArrayList<>();
	private final Map<String, Integer> index = new HashMap<>();
	private final Map<String, Clip> clips = new HashMap<>();

	private ModelPose() {
		this.name = "";
	}

	private ModelPose(String name, JsonObject geoFile, @Nullable JsonObject animFile) {
		this.name = name;

		JsonObject geo = geoFile.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();

		// A parent has to appear before its children; one that has not been read yet counts as no parent.
		for (JsonElement el : geo.getAsJsonArray("bones")) {
			JsonObject b = el.getAsJsonObject();
			String bn = b.get("name").getAsString();
			// The parent is looked up in the index as it stands so far, which is why parents must
			// come first.
			int parent = b.has("parent") ? index.getOrDefault(b.get("parent").getAsString(), -1) : -1;

			double[] pv = vec(b.get("pivot"), 0);
			double[] rot = b.has("rotation") ? vec(b.get("rotation"), 0) : new double[3];

			// With a duplicate name, the later bone wins lookups by name, and both stay in the
			// list.
			index.put(bn, bones.size());
			bones.add(new Bone(bn, parent, pv[0], pv[1], pv[2], rot[0], rot[1], rot[2]));
		}

		if (animFile == null) {
			return;   // a body with no clips is a pose, not an error
		}

		for (Map.Entry<String, JsonElement> e : animFile.getAsJsonObject("animations").entrySet()) {
			JsonObject a = e.getValue().getAsJsonObject();
			// With no length, sampling times are passed to the tracks unwrapped.
			double length = a.has("animation_length") ? a.get("animation_length").getAsDouble() : 0;
			JsonElement loop = a.get("loop");
			// Only a JSON boolean true loops; any other value counts as a one-shot.
			boolean loops = loop != null && loop.isJsonPrimitive() && loop.getAsJsonPrimitive().isBoolean()
					&& loop.getAsBoolean();
			Map<Integer, Track[]> tracks = new HashMap<>();

			if (a.has("bones")) {
				for (Map.Entry<String, JsonElement> be : a.getAsJsonObject("bones").entrySet()) {
					Integer bone = index.get(be.getKey());

					if (bone == null) {
						continue;   // the clip names a bone the geo never had; drop its channels, keep the rest
					}

					JsonObject chans = be.getValue().getAsJsonObject();
					Track[] t = new Track[3];
					String[] names = {"rotation", "position", "scale"};

					for (int c = 0; c < 3; c++) {
						if (chans.has(names[c])) {
							t[c] = track(chans.get(names[c]), c == 2 ? 1 : 0);
						}
					}

					// A missing scale component falls back to 1, rotation and position to 0.
					tracks.put(bone, t);
				}
			}

			clips.put(e.getKey(), new Clip(length, loops, tracks));
		}
	}

	/**
	 * The body for {@code name}, or {@code null} when its geo file cannot be found. Cached per name, misses included.
	 */
	public static @Nullable ModelPose of(String name) {
		// computeIfAbsent stores nothing when the function returns null, so a missing model is
		// cached as NONE and its lookup is not repeated.
		ModelPose m = CACHE.computeIfAbsent(name, n -> {
			JsonObject geo = read(GEO.formatted(n));

			if (geo == null) {
				return NONE;
			}

			return new ModelPose(n, geo, read(ANIM.formatted(n)));
		});

		// NONE never leaves this class; callers see null instead.
		return m == NONE ? null : m;
	}

	/**
	 * The body for {@code name}; throws when its geo file cannot be found.
	 */
	public static ModelPose require(String name) {
		ModelPose m = of(name);

		if (m == null) {
			throw new IllegalStateException("missing model " + name);
		}

		return m;
	}

	private static @Nullable JsonObject read(String path) {
		try (InputStream in = ModelPose.class.getResourceAsStream(path)) {
			if (in == null) {
				return null;
			}

			return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException e) {
			throw new IllegalStateException("can't read " + path, e);
		}
	}

	/** A geo vector is {@code [x, y, z]}, or {@code {"vector": [...]}} in the animations, or a bare number in places. */
	private static double[] vec(JsonElement el, double fallback) {
		double[] out = {fallback, fallback, fallback};

		if (el instanceof JsonObject o && o.has("vector")) {
			el = o.get("vector");
		}

		if (el instanceof JsonArray arr) {
			for (int i = 0; i < 3 && i < arr.size(); i++) {
				JsonElement x = arr.get(i);
				// A non-numeric entry takes the fallback, as does a missing one.
				out[i] = x.isJsonPrimitive() && x.getAsJsonPrimitive().isNumber() ? x.getAsDouble() : fallback;
			}
		} else if (el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber()) {
			// A bare number fills all three components, so 2 becomes [2, 2, 2].
			Arrays.fill(out, el.getAsDouble());
		}

		return out;
	}

	private static Track track(JsonElement el, double fallback) {
		// An object with "vector" is one value. Any other object maps times to values.
		if (el instanceof JsonObject keys && !keys.has("vector")) {   // keyed: "0.5": value, sorted by time
			// A keyframe may wrap its value in {"post": ...}; only that part is read.
			List<Map.Entry<String, JsonElement>> list = new ArrayList<>(keys.entrySet());
			// Keys are strings, so they are sorted by parsed value. Otherwise "10" would come
			// before "2". A key that is not a number throws here.
			list.sort((a, b) -> Double.compare(Double.parseDouble(a.getKey()), Double.parseDouble(b.getKey())));
			double[] t = new double[list.size()];
			double[] v = new double[list.size() * 3];

			for (int i = 0; i < list.size(); i++) {
				t[i] = Double.parseDouble(list.get(i).getKey());
				JsonElement val = list.get(i).getValue();

				if (val instanceof JsonObject o && !o.has("vector") && o.has("post")) {
					val = o.get("post");
				}

				System.arraycopy(vec(val, fallback), 0, v, i * 3, 3);
			}

			return new Track(t, v);
		}

		double[] v = vec(el, fallback);
		// Stored as one key at time 0, so at() returns it for any time.
		return new Track(new double[]{0}, v);
	}

	public String name() {
		return name;
	}

	/** The index of {@code bone}, or {@code -1} for a body that does not have it. */
	public int bone(String bone) {
		return index.getOrDefault(bone, -1);
	}

	public int parent(int bone) {
		return bones.get(bone).parent;
	}

	public int bones() {
		return bones.size();
	}

	public String boneName(int bone) {
		return bones.get(bone).name;
	}

	/** The bone's own resting pivot, as the geo file gives it. */
	public double[] pivot(int bone) {
		Bone b = bones.get(bone);
		return new double[]{b.px, b.py, b.pz};
	}

	public boolean has(@Nullable String clip) {
		return clip != null && clips.containsKey(clip);
	}

	public double length(String clip) {
		Clip c = clips.get(clip);
		return c == null ? 0 : c.length;
	}

	public boolean loops(String clip) {
		Clip c = clips.get(clip);
		return c != null && c.loop;
	}

	/**
	 * The clips to sample for one model, with per-bone turns and a root lean added on top. Clips past the eighth and
	 * turns past the twenty-fourth are ignored, as are clips the model does not have.
	 */
	public static class Layers {
		// parallel arrays: clip i is clips[i] at times[i], and turn i is turnBones[i] by turnX[i], turnY[i], turnZ[i]

		private final ModelPose model;
		private final String[] clips = new String[8];
		private final double[] times = new double[8];
		private int n;
		private double pitch;   // root bones' extra X and Z rotation, degrees
		private double bank;
		private final int[] turnBones = new int[24];
		private final double[] turnX = new double[24];
		private final double[] turnY = new double[24];
		private final double[] turnZ = new double[24];
		private int turns;

		public Layers(ModelPose model) {
			this.model = model;
		}

		/**
		 * Keeps the model, so the same Layers can be refilled each frame.
		 */
		public Layers clear() {
			n = 0;
			turns = 0;
			bank = 0;
			pitch = 0;
			return this;
		}

		public Layers turn(int bone, double xDeg, double yDeg) {
			return turn(bone, xDeg, yDeg, 0);
		}

		public Layers turn(int bone, double xDeg, double yDeg, double zDeg) {
			// A negative bone, as bone() returns for an absent name, is ignored, as is any turn
			// past the twenty-fourth.
			if (bone >= 0 && turns < turnBones.length) {
				turnBones[turns] = bone;
				turnX[turns] = xDeg;
				turnY[turns] = yDeg;
				turnZ[turns] = zDeg;
				turns++;
			}

			return this;
		}

		public Layers add(@Nullable String clip, double seconds) {
			// A clip this model lacks, or one past the eighth, is dropped without error.
			if (clip != null && model.clips.containsKey(clip) && n < clips.length) {
				clips[n] = clip;
				times[n] = seconds;
				n++;
			}

			return this;
		}

		public Layers root(double pitchDeg, double bankDeg) {
			pitch = pitchDeg;
			bank = bankDeg;
			return this;
		}
	}

	/**
	 * Per-thread buffers for {@link #matrices}, grown by {@link #fit} to the bone count and reused after that.
	 */
	private static final class Scratch {

		double[] rot = new double[0];
		double[] pos = new double[0];
		double[] scl = new double[0];
		final double[] tmp = new double[3];
		boolean[] need = new boolean[0];
		Matrix4d[] m = new Matrix4d[0];
		/** Spare vector for {@link #place}. */
		final Vector3d v = new Vector3d();

		void fit(int count) {
			// The need length serves as the capacity of all the arrays. The sampled values are
			// reset on every call, so they are not copied.
			if (need.length >= count) {
				return;
			}

			rot = new double[count * 3];
			pos = new double[count * 3];
			scl = new double[count * 3];
			need = new boolean[count];

			Matrix4d[] old = m;
			m = new Matrix4d[count];

			for (int i = 0; i < count; i++) {
				// Existing matrices are kept, so growing does not throw away earlier allocations.
				m[i] = i < old.length ? old[i] : new Matrix4d();
			}
		}
	}

	private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

	private Scratch matrices(Layers layers, int[] which) {
		// Bone indices and clip names in the layers belong to their own model and would point at
		// the wrong bones here.
		if (layers.model != this) {
			throw new IllegalArgumentException("layers of " + layers.model.name + " posed on " + name);
		}

		int count = bones.size();
		Scratch sc = SCRATCH.get();
		sc.fit(count);
		boolean[] need = sc.need;
		// Scratch arrays may be longer than this model needs, so only the first count entries are
		// reset.
		Arrays.fill(need, 0, count, false);

		// Only the named bones and their ancestors need a matrix.
		for (int w : which) {
			// Stops at a bone already marked, since its ancestors are marked too. A negative index
			// in which marks nothing.
			for (int i = w; i >= 0 && !need[i]; i = bones.get(i).parent) {
				need[i] = true;
			}
		}

		double[] rot = sc.rot;
		double[] pos = sc.pos;
		double[] scl = sc.scl;
		double[] tmp = sc.tmp;
		Arrays.fill(rot, 0, count * 3, 0);
		Arrays.fill(pos, 0, count * 3, 0);
		// Scale defaults to 1 and rotation and position to 0, so an unkeyed bone stays at rest.
		Arrays.fill(scl, 0, count * 3, 1);

		// Layers apply in order: a channel a later layer keys replaces what earlier layers left, and a channel it
		// does not key leaves the result untouched.
		for (int l = 0; l < layers.n; l++) {
			Clip clip = clips.get(layers.clips[l]);
			double t = layers.times[l];

			if (clip.length > 0) {      // a looping clip wraps; a one-shot holds its ends
				// Wraps negative times too, e.g. t = -0.5 with length 2 gives (-0.5 + 2) % 2 =
				// 1.5. A length of 0 leaves t as given.
				t = clip.loop ? ((t % clip.length) + clip.length) % clip.length : Math.clamp(t, 0, clip.length);
			}

			for (Map.Entry<Integer, Track[]> e : clip.tracks.entrySet()) {
				int b = e.getKey();

				if (!need[b]) {
					continue;   // no requested bone depends on it
				}

				Track[] tr = e.getValue();

				if (tr[0] != null) {
					tr[0].at(t, tmp);
					System.arraycopy(tmp, 0, rot, b * 3, 3);
				}

				if (tr[1] != null) {
					tr[1].at(t, tmp);
					System.arraycopy(tmp, 0, pos, b * 3, 3);
				}

				if (tr[2] != null) {
					tr[2].at(t, tmp);
					System.arraycopy(tmp, 0, scl, b * 3, 3);
				}
			}
		}

		// The turns add onto the sampled rotations.
		for (int k = 0; k < layers.turns; k++) {
			// Turns are applied after every clip, so they add onto whatever the last keying layer
			// left.
			rot[layers.turnBones[k] * 3] += layers.turnX[k];
			rot[layers.turnBones[k] * 3 + 1] += layers.turnY[k];
			rot[layers.turnBones[k] * 3 + 2] += layers.turnZ[k];
		}

		Matrix4d[] m = sc.m;

		// bones are parent-first, so each chain composes on a parent that is already done. A bone left
		// out of `need` is never composed on — its children are not needed either.
		for (int i = 0; i < count; i++) {
			if (!need[i]) {
				continue;
			}

			Bone b = bones.get(i);
			double rx = b.rx + rot[i * 3];
			double ry = b.ry + rot[i * 3 + 1];
			double rz = b.rz + rot[i * 3 + 2];

			// The lean goes only on parentless bones, and children inherit it through their
			// parent's matrix.
			if (b.parent < 0) {
				rx += layers.pitch;
				rz += layers.bank;
			}

			// Chain in the model's frame (Z·Y(-ry)·X(-rx)), then scale, about the bone's pivot mirrored on X, after
			// the bone's position offset.
			double vx = -b.px;
			double vy = b.py;
			double vz = b.pz;

			Matrix4d mm = m[i];

			if (b.parent >= 0) {
				// A needed bone's parent is always needed, so m[b.parent] was rebuilt earlier in
				// this call.
				mm.set(m[b.parent]);
			} else {
				mm.identity();
			}

			// The position offset is mirrored on X like the pivot.
			mm.translate(-pos[i * 3], pos[i * 3 + 1], pos[i * 3 + 2])
					.translate(vx, vy, vz)
					.rotateZ(Math.toRadians(rz))
					.rotateY(Math.toRadians(-ry))
					.rotateX(Math.toRadians(-rx))
					.scale(scl[i * 3], scl[i * 3 + 1], scl[i * 3 + 2])
					.translate(-vx, -vy, -vz);
		}

		// The Scratch is shared by every call on this thread, so its matrices hold only until the
		// next call.
		return sc;
	}

	/** Where each named bone's pivot sits now, in the model's own root frame, mirrored back out of draw space. */
	public double[][] pivots(Layers layers, int[] which) {
		Scratch sc = matrices(layers, which);
		double[][] out = new double[which.length][];

		for (int k = 0; k < which.length; k++) {
			int i = which[k];

			if (i < 0) {
				out[k] = new double[3];   // absent bone: the origin
			} else {
				Bone b = bones.get(i);
				out[k] = place(sc, sc.m[i], b.px, b.py, b.pz);
			}
		}

		return out;
	}

	/**
	 * Where each point {@code at[k]}, given in the model's rest frame, sits now when carried along with bone
	 * {@code which[k]}. A point for an absent bone comes back unchanged.
	 */
	public double[][] points(Layers layers, int[] which, double[][] at) {
		Scratch sc = matrices(layers, which);
		double[][] out = new double[which.length][];

		for (int k = 0; k < which.length; k++) {
			int i = which[k];
			// The copy means the result never shares an array with the caller's input.
			out[k] = i < 0 ? at[k].clone() : place(sc, sc.m[i], at[k][0], at[k][1], at[k][2]);
		}

		return out;
	}

	private static double[] place(Scratch sc, Matrix4d m, double x, double y, double z) {
		// X is mirrored into draw space and back out. For example, x = 2 goes in as -2, and a
		// result of -3 comes back as 3.
		Vector3d p = m.transformPosition(sc.v.set(-x, y, z));
		return new double[]{-p.x, p.y, p.z};
	}
}
