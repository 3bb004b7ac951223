package com.pelvanor.tempest.vfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix3fc;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * A model's own report of where its named bones are: the bone's offset from the entity and
 * its world-space axes, recorded as the model renders the part.
 *
 * <p>A report holds until the next frame's report overwrites it, so an anchor is as old as
 * the rendering it describes.</p>
 *
 * <p><b>Frame clock.</b> The frame counter advances once per frame, so freshness means
 * "reported within the last couple of frames", independent of the frame rate.</p>
 */
public final class BoneAnchors {
	private BoneAnchors() {
	}

	/** A reported anchor: one named bone of one entity. */
	public static final class Anchor {
		private final Entity entity;
		private final String name;
		private double ox, oy, oz;
		/**
		 * If the first report is degenerate, turn stays the identity and size keeps 1/16 block per
		 * unit.
		 */
		private final Matrix3f turn = new Matrix3f();
		private final Matrix3f full = new Matrix3f().scale(1 / 16f);
		private float scale = 1;
		private float size = 1 / 16f;
		private long frame;

		private Anchor(Entity entity, String name) {
			this.entity = entity;
			this.name = name;
		}

		public Entity entity() {
			return entity;
		}

		public String name() {
			return name;
		}

		/** The bone's origin, tracking the entity's interpolated position. */
		public Vec3 pos(float partialTick) {
			// The offset is added unrotated. The bone follows the entity's interpolated motion,
			// but the offset changes only with the next report.
			Vec3 at = entity.getPosition(partialTick);
			return new Vec3(at.x + ox, at.y + oy, at.z + oz);
		}

		/**
		 * One of the bone's local points in world space, in blocks. The point is given in the
		 * model's own units and transformed by the matrix the bone was reported with.
		 */
		public Vec3 point(float partialTick, double x, double y, double z) {
			// full still carries the reported scale, so x, y and z are in model units and the
			// result is in blocks.
			org.joml.Vector3f v = full.transform(new org.joml.Vector3f((float) x, (float) y, (float) z));
			Vec3 at = entity.getPosition(partialTick);
			return new Vec3(at.x + ox + v.x, at.y + oy + v.y, at.z + oz + v.z);
		}

		/**
		 * A local direction in world space along the bone's own axes. Unit length, or zero
		 * when the direction vanishes.
		 */
		public Vec3 axis(double x, double y, double z) {
			org.joml.Vector3f v = turn.transform(new org.joml.Vector3f((float) x, (float) y, (float) z));
			float len = v.length();
			// Near-zero results return zero rather than dividing by a vanishing length.
			return len < 1.0e-6f ? Vec3.ZERO : new Vec3(v.x / len, v.y / len, v.z / len);
		}

		/** The bone's facing: -Z forward, Y up, X left. */
		public Vec3 forward() {
			return axis(0, 0, -1);
		}

		public Vec3 up() {
			return axis(0, 1, 0);
		}

		public Vec3 left() {
			return axis(1, 0, 0);
		}

		/**
		 * The entity's scale as reported with the bone.
		 */
		public float scale() {
			return scale;
		}

		/**
		 * Blocks per model unit for this entity: the mean of the three column lengths of the
		 * reported matrix, divided by the scale. A degenerate report leaves the last good
		 * reading standing.
		 */
		public float size() {
			return size;
		}
	}

	/** The reported bones of one entity, kept under its id. */
	private static final class Body {
		final Entity entity;
		final Map<String, Anchor> bones = new LinkedHashMap<>();
		long frame;

		Body(Entity entity) {
			this.entity = entity;
		}
	}

	private static final Map<Integer, Body> BODIES = new HashMap<>();

	private static long frame = 1L;

	/**
	 * The anchor a bone reported with, if it is still reporting; null once the bone has not
	 * been reported within the last couple of frames.
	 */
	public static @Nullable Anchor get(Entity entity, String bone) {
		Body body = BODIES.get(entity.getId());
		// Ids are reused after an entity goes away, so the stored entity must be this very
		// instance.
		if (body == null || body.entity != entity) {
			return null; // the id has no body or belongs to another entity
		}
		Anchor a = body.bones.get(bone);
		return a != null && fresh(a.frame) ? a : null;
	}

	/**
	 * Every bone this entity has freshly reported.
	 */
	public static java.util.List<Anchor> all(Entity entity) {
		Body body = BODIES.get(entity.getId());
		java.util.List<Anchor> out = new java.util.ArrayList<>();
		if (body != null && body.entity == entity) {
			for (Anchor a : body.bones.values()) {
				if (fresh(a.frame)) {
					out.add(a);
				}
			}
		}
		return out;
	}

	/** Whether {@code stamp} is within the last couple of frames. */
	private static boolean fresh(long stamp) {
		// At frame 10, stamps 9 and 10 are fresh. A report made at frame 9 goes stale when
		// nextFrame moves to 11.
		return stamp >= frame - 1;
	}

	/**
	 * Every entity with a fresh report that has not been removed.
	 */
	public static java.util.List<Entity> entities() {
		java.util.List<Entity> out = new java.util.ArrayList<>();
		for (Body body : BODIES.values()) {
			if (fresh(body.frame) && !body.entity.isRemoved()) {
				out.add(body.entity);
			}
		}
		return out;
	}

	/**
	 * Records what the model reported. Bones are keyed by name within the entity, since the
	 * same bone names appear on many entities.
	 */
	public static void report(Entity entity, String bone, double ox, double oy, double oz,
							   Matrix3fc toWorld, float scale) {
		Body body = BODIES.get(entity.getId());
		if (body == null || body.entity != entity) {
			body = new Body(entity); // a recycled id is a new body, even where it is the old id
			BODIES.put(entity.getId(), body);
		}
		body.frame = frame;
		// The same Anchor object is reused and overwritten each frame, so a held reference sees
		// later reports.
		Anchor a = body.bones.computeIfAbsent(bone, name -> new Anchor(entity, name));
		a.frame = frame;
		a.ox = ox;
		a.oy = oy;
		a.oz = oz;
		a.scale = scale;
		a.full.set(toWorld);
		// A degenerate matrix would explode 1/len into an infinite axis; keep the last good
		// readings instead.
		float cx = len(toWorld, 0), cy = len(toWorld, 1), cz = len(toWorld, 2);
		if (cx > 1.0e-7f && cy > 1.0e-7f && cz > 1.0e-7f) {
			// Normalize each column independently so `turn` transforms directions without
			// scaling them.
			a.turn.set(toWorld).scale(1 / cx, 1 / cy, 1 / cz);
			// Blocks per model unit for this entity: the mean of the three column lengths.
			if (Math.abs(scale) > 1.0e-4f) {
				// The abs keeps mirrored (negative) scales positive, and a zero scale keeps the
				// old size. Columns of length 0.125 with scale 2 give 0.0625 blocks per unit.
				a.size = (cx + cy + cz) / 3f / Math.abs(scale);
			}
		}
	}

	private static float len(Matrix3fc m, int column) {
		org.joml.Vector3f v = m.getColumn(column, new org.joml.Vector3f());
		return v.length();
	}

	/** Marks a frame. Called once per frame, so staleness is measured in frames. */
	public static void nextFrame() {
		frame++;
		// Every 64 frames, drop bodies whose entity was removed or that have not reported
		// within the last 64 frames.
		if ((frame & 63) != 0) {
			return;
		}
		// Removing through the iterator avoids a ConcurrentModificationException during the sweep.
		Iterator<Body> it = BODIES.values().iterator();
		while (it.hasNext()) {
			Body body = it.next();
			// A removed entity is dropped even if it reported this frame.
			if (!body.entity.isRemoved() && body.frame >= frame - 64) {
				continue;
			}
			it.remove();
		}
	}

	/** Forgets every body. */
	public static void clear() {
		BODIES.clear();
	}
}
