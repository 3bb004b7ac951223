package com.pelvanor.tempest.client.species;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.pelvanor.tempest.SlimeForm;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.client.SlimeRenderer;
import com.pelvanor.tempest.species.Evolution;
import com.pelvanor.tempest.species.Gender;
import com.pelvanor.tempest.species.Reincarnation;
import com.pelvanor.tempest.species.Species;
import com.pelvanor.tempest.species.TabLooks;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/// Faces for the player-list Tab: each player's species model head, rasterised flat from the front into a small
/// texture, or a drawn drop for players in slime form.
///
/// Players in the client's level are read live; others come from the last snapshot the server sent.
public final class TabHeads {

	private static final Logger LOGGER = LogUtils.getLogger();

	static final int SIZE = 32;
	/// Margin around the skull's bounding box in the baked face.
	private static final float FRAME = 1.4F;

	/// The last snapshot the server broadcast, per player. Read back when that player isn't in the client's level.
	private static final Map<UUID, TabLooks.Entry> KNOWN = new HashMap<UUID, TabLooks.Entry>();
	/// Baked faces per model instance; empty when the model has nothing to bake.
	private static final Map<SpeciesModel, Optional<Identifier>> FACES = new IdentityHashMap<SpeciesModel, Optional<Identifier>>();
	/// One flat shape serves every drop. Only the palettes differ.
	private static final Map<Integer, Identifier> DROPS = new HashMap<Integer, Identifier>();
	private static int baked;

	private TabHeads() {}

	public static void register() {
		ClientPlayNetworking.registerGlobalReceiver(TabLooks.SyncS2C.TYPE, (payload, ctx) -> accept(payload));
		// Snapshots belong to one server, so they are dropped on disconnect.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> KNOWN.clear());
	}

	public static void accept(TabLooks.SyncS2C payload) {
		// A full snapshot replaces everything, while a partial one only adds or overwrites
		// entries.
		if (payload.full()) KNOWN.clear();
		for (TabLooks.Entry e : payload.entries()) KNOWN.put(e.id(), e);
	}

	public static TabLooks.@Nullable Entry known(UUID id) {
		return KNOWN.get(id);
	}

	/// Whether any listed player has a face to draw.
	public static boolean anyFace(ClientPacketListener connection) {
		for (var player : connection.getListedOnlinePlayers()) {
			// This may bake faces as a side effect.
			if (face(player.getProfile().id()) != null) return true;
		}
		return false;
	}

	/// Draws the player's face at the given size, flipped vertically when `upsideDown`. Returns false if there is
	/// no face to draw.
	public static boolean draw(GuiGraphicsExtractor g, UUID id, int x, int y, int size,
			boolean upsideDown, int color) {
		Identifier face = face(id);
		if (face == null) return false;
		// A negative v height with v starting at SIZE samples the texture bottom-up, so the face
		// is drawn upside down. The texture is always SIZE square and is scaled to `size`.
		g.blit(RenderPipelines.GUI_TEXTURED, face, x, y, 0, upsideDown ? (float) SIZE : 0,
				size, size, SIZE, upsideDown ? -SIZE : SIZE, SIZE, SIZE, color);
		return true;
	}

	public static @Nullable Identifier face(UUID id) {
		Minecraft mc = Minecraft.getInstance();
		// Live data from the client's level takes priority over the snapshot.
		Player player = mc.level == null ? null : mc.level.getPlayerByUUID(id);

		Species species;
		int tier, look, type, hair;
		Gender gender;
		boolean slime;
		if (player != null) {
			species = Reincarnation.species(player);
			tier = Evolution.tier(player);
			gender = Reincarnation.gender(player);
			look = Reincarnation.look(player);
			type = Reincarnation.type(player);
			hair = Reincarnation.hair(player);
			slime = SlimeForm.isSlime(player);
		} else {
			TabLooks.Entry e = KNOWN.get(id);
			if (e == null) return null;
			species = Species.byId(e.species());
			tier = e.tier(); gender = Gender.byId(e.gender()); look = e.look();
			type = e.type(); hair = e.hair(); slime = e.slime();
		}
		// An unknown species id gives no face.
		if (species == null) return null;

		try {
			if (species.body == Species.Body.SLIME && slime) return drop(tier, look);

			/// Wolves use their own model lookup and get a face even without a full-body model.
			SpeciesModel model = species == Species.TEMPEST_WOLF
					? SpeciesModels.get(species, tier, gender, look)
					: SpeciesModels.get(species, tier, gender, type, hair, look);
			// Other species without a full-body model get no face.
			if (model == null || !(model.fullBody() || species == Species.TEMPEST_WOLF)) return null;

			Optional<Identifier> face = FACES.get(model);
			// A null from the map means this model was never baked, while an empty Optional means
			// it was baked and had nothing to show. This way a failed bake is not retried every
			// frame.
			if (face == null) FACES.put(model, face = Optional.ofNullable(bakeFace(mc, model)));
			return face.orElse(null);
		} catch (RuntimeException ex) {
			/// A broken model or texture only costs this face, not the Tab list.
			LOGGER.error("Couldn't draw the Tab list face of a {}", species.id, ex);
			return null;
		}
	}

	/// Reads the model's texture and rasterises its head part into a new face texture.
	private static @Nullable Identifier bakeFace(Minecraft mc, SpeciesModel model) {
		ModelPart head = model.headPart();
		if (head == null) return null;
		var res = mc.getResourceManager().getResource(model.texture());
		if (res.isEmpty()) return null;
		NativeImage skin;
		try (InputStream in = res.get().open()) {
			skin = NativeImage.read(in);
		} catch (IOException e) {
			LOGGER.error("Couldn't read {} for the Tab list", model.texture(), e);
			return null;
		}
		// The skin is closed once rasterised, whatever the outcome. The output image goes to the
		// dynamic texture.
		try {
			NativeImage out = raster(model, head, skin);
			return out == null ? null : upload(mc, out);
		} finally { skin.close(); }
	}

	private static @Nullable NativeImage raster(SpeciesModel model, ModelPart head, NativeImage skin) {
		var parts = head.getAllParts();
		// Poses and visibility are saved and reset so the face is baked from the rest pose. The
		// finally block puts them back even if the visit throws, so the live model keeps its
		// animation state.
		PartPose[] saved = new PartPose[parts.size()];
		boolean[] shown = new boolean[parts.size()];
		for (int i = 0; i < parts.size(); i++) {
			saved[i] = parts.get(i).storePose();
			shown[i] = parts.get(i).visible;
			parts.get(i).resetPose();
		}
		Function<String, @Nullable ModelPart> find = head.createPartLookup();
		List<Tri> tris = new ArrayList<Tri>();
		/// Bounding box of the chosen skull cube: min x, y, z, then max x, y, z.
		float[] skull = new float[6];
		/// Rank and volume of the current skull choice.
		float[] best = { -1, -1 };
		try {
			/// Cubes of the head part itself (empty path) rank above its children; within a rank the largest box wins.
			head.visit(new PoseStack(), (pose, path, index, cube) -> {
				ModelPart part = partAt(head, find, path);
				// Parts on an own_blade path never appear in the face.
				if (part == null || path.contains("own_blade")) return;
				int pass = model.passOf(part);
				// Parts in pass 2 are left out of the face.
				if (pass == 2) return;
				Matrix4f m = pose.pose();
				Matrix3f n = pose.normal();
				Vector3f p = new Vector3f();
				// These track the bounds of the whole cube across all its polygons and are used
				// for the skull choice below.
				float pnx = Float.MAX_VALUE, pxx = -Float.MAX_VALUE, pny = Float.MAX_VALUE, pxy = -Float.MAX_VALUE, pxz = Float.MAX_VALUE, pxxz = -Float.MAX_VALUE;
				for (ModelPart.Polygon poly : cube.polygons) {
					var vs = poly.vertices();
					if (vs.length < 3) continue;
					/// Positions in pixels (16ths of a block).
					float[] x = new float[vs.length], y = new float[vs.length], z = new float[vs.length], u = new float[vs.length], v = new float[vs.length];
					// The starting values assume UVs lie in 0..1.
					float umn = 1, umx = 0, vmn = 1, vmx = 0;
					for (int k = 0; k < vs.length; k++) {
						m.transformPosition(vs[k].worldX(), vs[k].worldY(), vs[k].worldZ(), p);
						// Multiplying by 16 converts block units to pixels.
						x[k] = p.x * 16; y[k] = p.y * 16; z[k] = p.z * 16;
						u[k] = vs[k].u(); v[k] = vs[k].v();
						umn = Math.min(umn, u[k]); umx = Math.max(umx, u[k]);
						vmn = Math.min(vmn, v[k]); vmx = Math.max(vmx, v[k]);
						pnx = Math.min(pnx, x[k]); pxx = Math.max(pxx, x[k]); pny = Math.min(pny, y[k]); pxy = Math.max(pxy, y[k]); pxz = Math.min(pxz, z[k]); pxxz = Math.max(pxxz, z[k]);
					}
					/// Fixed directional shading by face normal; pass 1 stays unshaded.
					Vector3f nn = n.transform(new Vector3f(poly.normal())).normalize();
					// A normal along z gives 1, along +y 0.6, along -y 0.95 and along x 0.78, with
					// mixed normals blending by squared components.
					float dir = pass == 1 ? 1 : (nn.z * nn.z + (nn.y < 0 ? 0.95F : 0.6F) * nn.y * nn.y + 0.78F * nn.x * nn.x);
					// Fan triangulation from vertex 0: a quad gives two triangles, and an n-gon
					// gives n-2.
					for (int k = 1; k + 1 < vs.length; k++) {
						tris.add(new Tri(new float[] { x[0], x[k], x[k + 1] }, new float[] { y[0], y[k], y[k + 1] },
								new float[] { z[0], z[k], z[k + 1] }, new float[] { u[0], u[k], u[k + 1] }, new float[] { v[0], v[k], v[k + 1] },
								umn, umx, vmn, vmx, dir));
					}
				}
				// This is the cube's volume in pixels. A cube with no usable polygons leaves the
				// bounds unset and cannot yield a positive volume.
				float span = (pxx - pnx) * (pxy - pny) * (pxxz - pxz);
				float score = (path.isEmpty() ? 1 : 0);
				if (score > best[0] || (score == best[0] && span > best[1])) {
					best[0] = score; best[1] = span;
					skull[0] = pnx; skull[1] = pny; skull[2] = pxz; skull[3] = pxx; skull[4] = pxy; skull[5] = pxxz;
				}
			});
		} finally {
			for (int i = 0; i < parts.size(); i++) { parts.get(i).loadPose(saved[i]); parts.get(i).visible = shown[i]; }
		}
		// best[1] stays -1 when no cube reached the scoring.
		if (tris.isEmpty() || best[1] < 0) return null;

		/// Frame the skull from the front: a square of the skull's larger side plus margin, centred on it and
		/// shifted slightly.
		float frontZ = skull[2];
		// For example, an 8 by 8 pixel skull gives a side of 11.2, and the face is shifted up by
		// 0.07 of that, about 0.78 pixels.
		float side = Math.max(skull[3] - skull[0], skull[4] - skull[1]) * FRAME;
		float cx = (skull[0] + skull[3]) / 2;
		float cy = (skull[1] + skull[4]) / 2 - side * 0.07F;

		/// Mirror horizontally when the front face's texture runs against x.
		float flip = mirrorSign(tris, skull, frontZ);

		NativeImage out = new NativeImage(SIZE, SIZE, true);
		float[] depth = new float[SIZE * SIZE];
		Arrays.fill(depth, Float.MAX_VALUE);
		int tw = skin.getWidth(), th = skin.getHeight();

		for (Tri t : tris) {
			float[] sx = new float[3], sy = new float[3];
			for (int k = 0; k < 3; k++) {
				// Model pixels map into 0..SIZE, so a point at cx lands on column 16.
				sx[k] = ((t.x[k] - cx) * flip / side + 0.5F) * SIZE;
				sy[k] = ((t.y[k] - cy) / side + 0.5F) * SIZE;
			}
			// This is twice the signed screen area. Dividing the weights by it keeps them positive
			// inside the triangle for either winding, so back faces are not culled and depth alone
			// decides.
			float area = (sx[1] - sx[0]) * (sy[2] - sy[0]) - (sx[2] - sx[0]) * (sy[1] - sy[0]);
			if (Math.abs(area) < 1e-5F) continue;
			int x0 = Math.max(0, (int) Math.floor(Math.min(sx[0], Math.min(sx[1], sx[2]))));
			int x1 = Math.min(SIZE - 1, (int) Math.ceil(Math.max(sx[0], Math.max(sx[1], sx[2]))));
			int y0 = Math.max(0, (int) Math.floor(Math.min(sy[0], Math.min(sy[1], sy[2]))));
			int y1 = Math.min(SIZE - 1, (int) Math.ceil(Math.max(sy[0], Math.max(sy[1], sy[2]))));
			/// Keep UVs a quarter texel inside the polygon's bounds so edges don't sample neighbouring regions.
			float eu = 0.25F / tw, ev = 0.25F / th;
			for (int py = y0; py <= y1; py++) {
				for (int px = x0; px <= x1; px++) {
					float fx = px + 0.5F, fy = py + 0.5F;
					float w0 = ((sx[1] - fx) * (sy[2] - fy) - (sx[2] - fx) * (sy[1] - fy)) / area;
					float w1 = ((sx[2] - fx) * (sy[0] - fy) - (sx[0] - fx) * (sy[2] - fy)) / area;
					float w2 = 1 - w0 - w1;
					// The small negative tolerance lets pixels on shared edges pass for both
					// triangles, so seams don't open up.
					if (w0 < -1e-4F || w1 < -1e-4F || w2 < -1e-4F) continue;
					float z = w0 * t.z[0] + w1 * t.z[1] + w2 * t.z[2];
					int at = py * SIZE + px;
					// Smaller z is nearer. On equal depth the triangle drawn first keeps the
					// pixel.
					if (z >= depth[at]) continue;
					// Math.max keeps the clamp's lower bound at or below its upper bound when a
					// polygon is narrower than half a texel. Math.clamp throws when min is greater
					// than max.
					float u = Math.clamp(w0 * t.u[0] + w1 * t.u[1] + w2 * t.u[2], t.uMin + eu, Math.max(t.uMin + eu, t.uMax - eu));
					float v = Math.clamp(w0 * t.v[0] + w1 * t.v[1] + w2 * t.v[2], t.vMin + ev, Math.max(t.vMin + ev, t.vMax - ev));
					int color = skin.getPixel(Math.clamp((int) (u * tw), 0, tw - 1), Math.clamp((int) (v * th), 0, th - 1));
					// Texels with alpha below 0x1A count as holes. Depth is not written for them,
					// so whatever lies behind still shows through.
					if ((color >>> 24) < 0x1A) continue;
					depth[at] = z;
					out.setPixel(px, py, 0xFF000000 | shadeRgb(color, t.shade));
				}
			}
		}
		return out;
	}

	/// Sign of du/dx on the first usable skull triangle lying on the front plane: 1 when the texture runs with x,
	/// -1 when it runs mirrored, 1 when nothing decides it.
	private static float mirrorSign(List<Tri> tris, float[] skull, float frontZ) {
		for (Tri t : tris) {
			// This tolerance is in model pixels.
			boolean onFront = Math.abs(t.z[0] - frontZ) < 0.01F && Math.abs(t.z[1] - frontZ) < 0.01F && Math.abs(t.z[2] - frontZ) < 0.01F;
			if (!onFront) continue;
			boolean insideSkull = true;
			for (int k = 0; k < 3; k++)
				insideSkull &= t.x[k] >= skull[0] - 0.01F && t.x[k] <= skull[3] + 0.01F && t.y[k] >= skull[1] - 0.01F && t.y[k] <= skull[4] + 0.01F;
			if (!insideSkull) continue;
			float dx1 = t.x[1] - t.x[0], dx2 = t.x[2] - t.x[0];
			float dy1 = t.y[1] - t.y[0], dy2 = t.y[2] - t.y[0];
			float du1 = t.u[1] - t.u[0], du2 = t.u[2] - t.u[0];
			float det = dx1 * dy2 - dx2 * dy1;
			if (Math.abs(det) < 1e-6F) continue;
			// This solves the 2 by 2 system for how u changes per unit of x across the triangle.
			float dudx = (du1 * dy2 - du2 * dy1) / det;
			if (Math.abs(dudx) > 1e-7F) return dudx > 0 ? 1 : -1;
		}
		return 1;
	}

	private static int shadeRgb(int argb, float k) {
		int r = Math.min(255, Math.round(((argb >> 16) & 0xFF) * k));
		int g = Math.min(255, Math.round(((argb >> 8) & 0xFF) * k));
		int b = Math.min(255, Math.round((argb & 0xFF) * k));
		return (r << 16) | (g << 8) | b;
	}

	private static @Nullable ModelPart partAt(ModelPart head, Function<String, @Nullable ModelPart> find, String path) {
		if (path.isEmpty()) return head;
		// Parts are found by the last path segment's name, and an empty last segment means the
		// head itself.
		String name = path.substring(path.lastIndexOf('/') + 1);
		return name.isEmpty() ? head : find.apply(name);
	}

	private static Identifier drop(int tier, int look) {
		// Tier and look are each clamped to 0..15 and packed into 0..255. For example, tier 2 with
		// look 3 gives key 35.
		int key = Math.clamp(tier, 0, 15) * 16 + Math.clamp(look, 0, 15);
		Identifier done = DROPS.get(key);
		if (done != null) return done;

		int[] c = SlimeRenderer.palette(tier, look);
		NativeImage out = new NativeImage(SIZE, SIZE, true);
		/// A drop: round at the bottom, tapering to a point at the top.
		float cx = 16, cy = 19.5F, r = 11.5F, tip = 4F;
		// With the values above this is 19.5 - 6.325, about 13.18.
		float round = cy - r * 0.55F;  // where the dome meets the taper
		for (int y = 0; y < SIZE; y++) {
			for (int x = 0; x < SIZE; x++) {
				float fx = x + 0.5F, fy = y + 0.5F;
				float dx = fx - cx, dy = fy - cy;
				/// How far inside the outline the pixel centre is: radial distance in the dome, horizontal distance
				/// in the taper.
				float inside;
				if (fy >= round) inside = r - (float) Math.sqrt(dx * dx + dy * dy);
				else {
					float k = (fy - tip) / (round - tip);  // 0 at the point, 1 at the shoulders
					// At the shoulders the half width is 11.5 × 0.835, about 9.6, which is
					// narrower than the dome's radius.
					float half = k <= 0 ? 0 : r * 0.835F * (float) Math.pow(k, 0.8F);
					inside = half - Math.abs(dx);
				}
				// The drop is cut flat at y 28.93, giving it a flat base.
				if (inside <= 0 || fy > cy + r * 0.82F) continue;
				float g = Math.clamp((fy - tip) / (cy + r * 0.82F - tip), 0, 1);  // vertical gradient from c[0] to c[1]
				int rgb = mix(c[0], c[1], g);
				/// A soft highlight just below the centre.
				float hi = (float) Math.sqrt(dx * dx + (dy - 1.5F) * (dy - 1.5F)) / (r * 0.7F);
				if (hi < 1) rgb = mix(rgb, c[3], 0.35F * (1 - hi));
				/// Outline, thicker along the bottom edge.
				boolean insideLine = inside < 1.6F || fy > cy + r * 0.82F - 1.2F;
				if (insideLine) rgb = mix(rgb, c[2], 0.65F);
				out.setPixel(x, y, 0xFF000000 | rgb);
			}
		}

		/// White shine pixels on the upper left.
		for (int[] s : new int[][] { { 10, 12 }, { 11, 12 }, { 10, 13 }, { 9, 14 }, { 10, 14 }, { 12, 11 } })
			out.setPixel(s[0], s[1], 0xFFFFFFFF);

		/// Eyes: 3 by 6 with the corners cut, each with a white glint.
		for (int eye : new int[] { 12, 20 }) {
			for (int y = 17; y <= 22; y++) for (int x = eye - 1; x <= eye + 1; x++)
				if ((y != 17 && y != 22) || x == eye) out.setPixel(x, y, 0xFF000000 | c[4]);
			out.setPixel(eye, 18, 0xFFFFFFFF);
		}
		/// Mouth.
		for (int x = 15; x <= 17; x++) out.setPixel(x, 24, 0xFF000000 | c[4]);

		Identifier id = upload(Minecraft.getInstance(), out);
		DROPS.put(key, id);
		return id;
	}

	private static int mix(int a, int b, float t) {
		int r = Math.round(((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
		int g = Math.round(((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
		int l = Math.round((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
		return (r << 16) | (g << 8) | l;
	}

	/// Registers the image as a new dynamic texture under a fresh id.
	private static Identifier upload(Minecraft mc, NativeImage image) {
		// The counter is never reset, so every bake gets a new id. The FACES and DROPS caches keep
		// each shape from being baked twice.
		Identifier id = PelvanorTempest.id("tab_face/" + (baked++));
		DynamicTexture texture = new DynamicTexture(() -> "pelvanor_tempest tab face " + id, image);
		mc.getTextureManager().register(id, texture);
		return id;
	}

	/// One triangle in pixel space, with its UVs, the UV bounds of the polygon it came from, and its shade.
	private record Tri(float[] x, float[] y, float[] z, float[] u, float[] v,
			float uMin, float uMax, float vMin, float vMax, float shade) {}

}
