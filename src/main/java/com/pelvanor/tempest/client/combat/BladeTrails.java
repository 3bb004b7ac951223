package com.pelvanor.tempest.client.combat;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.client.KatanaGeometry;
import com.pelvanor.tempest.client.KatanaPose;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Mesh;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.client.vfx.VfxClient;
import com.pelvanor.tempest.skill.ConjuredBlade;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import net.bettercombat.logic.WeaponRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Blade-trail capture and render. The trail is computed from the sword's own geometry, sampled in world
 * space while the player swings, and drawn as a fading ribbon behind the blade.
 */
public final class BladeTrails {

    /**
     * All sample times are System.nanoTime values, so these limits are in nanoseconds.
     */
    private static final long WINDOW = 140_000_000L; // 140 ms of visible trail
    private static final long KEEP = 400_000_000L;   // persisted history
    private static final long GAP = 90_000_000L;     // cut segments across a broken swing
    /**
     * Tip speeds in blocks per second, passed to Draw.ramp to derive alpha.
     */
    private static final float SPEED_FROM = 5.0f, SPEED_FULL = 12.0f;

    private static final int KEY_RGB = 0x2A5AA8;
    private static final int WHITE = 0xFFFFFF;
    private static final int STEEL = 0xC8D2DC;
    private static final int CONJURED = 0xA878E8;
    private static final int CONJURED_KEY = 0x3A2068;

    // Positions are in world space.
    private record Sample(long nanos, Vec3 inner, Vec3 outer, Vec3 tip) {}

    private static final class Trail {
        final ArrayDeque<Sample> samples = new ArrayDeque<>();
        boolean moonlight, conjured;
        @Nullable TrailFx fx;
    }

    private static final Map<Integer, Trail> TRAILS = new HashMap<>();
    // Per-frame root pose and root position, keyed by entity id.
    private static final Map<Integer, Matrix4f> ROOTS = new HashMap<>();
    private static final Map<Integer, Vec3> ROOT_POS = new HashMap<>();

    private BladeTrails() {}

    /** Stores the avatar root pose and position for this frame. */
    public static void root(int entityId, Matrix4f pose, double rootX, double rootY, double rootZ) {
        // The pose is copied so that later changes to the caller's matrix leave the stored root
        // pose intact.
        ROOTS.put(entityId, new Matrix4f(pose));
        ROOT_POS.put(entityId, new Vec3(rootX, rootY, rootZ));
    }

    /** Captures the blade geometry of a swinging player's main-hand item for trail sampling. */
    public static void capture(ArmedEntityRenderState state, HumanoidArm arm, ItemStack stack, Matrix4f hand) {
        if (state.isInvisible || arm != state.mainArm || stack.isEmpty()) return;
        if (!((Object) state instanceof AvatarRenderState avatarState)) return;
        Matrix4f root = ROOTS.get(avatarState.id);
        Vec3 rootAt = ROOT_POS.get(avatarState.id);
        Minecraft mc = Minecraft.getInstance();
        // Root data exists only if root() ran for this entity earlier in the same frame, because
        // endFrame clears it.
        if (root == null || rootAt == null || mc.level == null) return;
        if (!(mc.level.getEntity(avatarState.id) instanceof AbstractClientPlayer player)) return;
        if (!CombatAnims.swinging(player)) return;

        boolean moonlight = stack.is(PelvanorTempest.MOONLIGHT);
        if (!moonlight && WeaponRegistry.getAttributes(stack) == null) return; // besides Moonlight, only Better Combat weapons
        // Mirrors the display transform for a left-handed swing.
        int side = arm == HumanoidArm.LEFT ? -1 : 1;
        // root^-1 * hand = the hand transform relative to the avatar root.
        Matrix4f localPose = new Matrix4f(root).invert().mul(hand);

        Vec3 inner, outer, tip;
        if (moonlight) {
            // Moonlight: sample along the katana's third-person display geometry.
            Matrix4f m = localPose.mul(KatanaPose.display(KatanaGeometry.TP_ROTATION, KatanaGeometry.TP_TRANSLATION, 0.6f, side));
            inner = world(rootAt, KatanaPose.point(m, 12.32f));
            outer = world(rootAt, KatanaPose.point(m, 31.84f));
            tip = world(rootAt, KatanaPose.point(m, 29.4f));
        } else {
            // Other swords: a generic handheld display transform, sampled along the item's diagonal.
            Matrix4f m = localPose.mul(KatanaPose.display(HANDHELD_ROT, HANDHELD_TRANS, 0.85f, side));
            inner = world(rootAt, m.transformPosition(new Vector3f(-0.06f, -0.06f, 0)));
            outer = world(rootAt, m.transformPosition(new Vector3f(0.5f, 0.5f, 0)));
            // The tip point sits just short of the outer point (0.44 vs 0.5) along the same
            // diagonal.
            tip = world(rootAt, m.transformPosition(new Vector3f(0.44f, 0.44f, 0)));
        }

        // The render flags are refreshed on every capture, so switching items restyles the
        // existing trail.
        Trail t = TRAILS.computeIfAbsent(avatarState.id, id -> new Trail());
        t.moonlight = moonlight;
        t.conjured = ConjuredBlade.is(stack);
        long now = System.nanoTime();
        Sample last = t.samples.peekFirst();
        if (last != null && now - last.nanos < 4_000_000) return; // at most one sample per 4 ms
        // The newest sample sits at the front. Samples older than KEEP are dropped from the back,
        // but at least two always remain.
        t.samples.addFirst(new Sample(now, inner, outer, tip));
        while (t.samples.size() > 2 && now - t.samples.peekLast().nanos > KEEP) t.samples.removeLast();

        // Each trail has one live TrailFx. A new one is spawned only after the previous effect has
        // finished.
        if (t.fx == null || t.fx.done) {
            t.fx = new TrailFx(avatarState.id);
            VfxClient.spawn(t.fx);
        }
    }

    private static final float[] HANDHELD_ROT = {0.0f, -90.0f, 55.0f};
    private static final float[] HANDHELD_TRANS = {0.0f, 0.25f, 0.03125f};

    private static Vec3 world(Vec3 root, Vector3f p) {
        // avatar-local offset -> world position
        return new Vec3(root.x + p.x, root.y + p.y, root.z + p.z);
    }

    /** End-of-frame cleanup -- the capture maps must not outlive the frame. */
    public static void endFrame() {
        ROOTS.clear();
        ROOT_POS.clear();
    }

    public static void clear() {
        // Clears trails as well as the per-frame maps. Live TrailFx instances then find no trail
        // and finish on their next update.
        TRAILS.clear();
        endFrame();
    }

    public static int samples(int entityId) {
        Trail t = TRAILS.get(entityId);
        return t == null ? 0 : t.samples.size();
    }

    // ================= the trail effect =================

    static final class TrailFx extends Effect {
        boolean done;

        TrailFx(int entityId) {
            super(new Vfx.CueS2C(-1, 0, 0, 0, 0, 0, 0, 1, 0, 1200, 0, entityId, -1, 0, entityId));
        }

        @Override protected void update() {
            Trail t = TRAILS.get(entityId);
            long now = System.nanoTime();
            // The effect ends once no sample is newer than KEEP, which is 400 ms after the last
            // capture.
            if (t == null || t.samples.isEmpty() || now - t.samples.peekFirst().nanos > KEEP) {
                done = true;
                finished = true;
                // The trail is removed only if this effect still owns it, so a trail already
                // handed to a newer effect survives.
                if (t != null && t.fx == this) TRAILS.remove(entityId);
            }
        }

        @Override protected void render(Draw draw) {
            Trail t = TRAILS.get(entityId);
            if (t == null || t.samples.size() < 2) return;
            long now = System.nanoTime();
            // Index 0 is the newest sample.
            Sample[] all = t.samples.toArray(new Sample[0]);

            // Only the recent segment is drawn, cut at any gap so a trail never bridges two swings.
            int count = 1;
            // Counts the contiguous recent run. For samples 0, 30, 60 and 200 ms old, the run
            // stops at 3 because 200 ms exceeds WINDOW. Any step over 90 ms between neighbours
            // also cuts it.
            while (count < all.length && now - all[count].nanos <= WINDOW
                    && all[count - 1].nanos - all[count].nanos <= GAP) count++;
            // At least two samples are needed to form a span.
            if (count < 2) return;

            // Viewed from inside (first person), the trail is drawn at half strength.
            boolean fromInside = viewedFromInside(draw, entity());
            float firstPerson = fromInside ? 0.5f : 1.0f;
            // For example, Moonlight seen in first person gets glow 1.0 × 0.5 = 0.5.
            float glow = (t.moonlight ? 1.0f : t.conjured ? 0.85f : 0.60f) * firstPerson;
            int shade = t.moonlight ? WHITE : t.conjured ? CONJURED : STEEL;
            int key = t.conjured ? CONJURED_KEY : KEY_RGB;

            float[] age = new float[count];
            float[] alpha = new float[count];
            Vec3[] inner = new Vec3[count];
            for (int i = 0; i < count; i++) {
                // Age runs from 0 for the newest sample to 1 at WINDOW, so a sample 70 ms old has
                // age 0.5.
                age[i] = Draw.clamp01((now - all[i].nanos) / (float) WINDOW);
                // Speed is taken from the next older sample. The oldest sample in the run uses its
                // newer neighbour, which is always valid because count is at least 2.
                int prev = i + 1 < count ? i + 1 : i - 1;
                // The 0.001 s floor keeps the speed finite if two timestamps coincide.
                double dt = Math.abs(all[i].nanos - all[prev].nanos) / 1_000_000_000.0;
                float speed = (float) (all[i].tip.distanceTo(all[prev].tip) / Math.max(dt, 0.001));
                // Alpha from tip speed, faded by age.
                alpha[i] = Draw.ramp(speed, SPEED_FROM, SPEED_FULL)
                        * (float) Math.pow(1 - age[i], 1.4f) * glow;
                // The inner edge moves toward the tip as the sample ages, narrowing the tail.
                inner[i] = all[i].inner.add(all[i].tip.subtract(all[i].inner).scale(0.94 * Math.pow(age[i], 0.7)));
            }

            // A translucent body, an additive glow over it, and a bright line along the tip.
            Mesh body = draw.alpha(Tex.KATANA_TRAIL_BODY);
            Mesh additive = draw.add(Tex.KATANA_TRAIL);
            Mesh edge = draw.add(Tex.BEAM_CORE);
            for (int i = 0; i + 1 < count; i++) {
                // Skip a span only when both of its ends have faded out.
                if (alpha[i] < 0.003f && alpha[i + 1] < 0.003f) continue;
                // The body uses the key colour at 70% of the span's alpha. The additive layer then
                // uses the full alpha in the shade colour.
                quad(body, inner[i], all[i].outer, all[i + 1].outer, inner[i + 1], age[i], age[i + 1], 0, 1,
                        Draw.argb(0.70f * alpha[i], key), Draw.argb(0.70f * alpha[i + 1], key));
                quad(additive, inner[i], all[i].outer, all[i + 1].outer, inner[i + 1], age[i], age[i + 1], 0, 1,
                        Draw.argb(alpha[i], shade), Draw.argb(alpha[i + 1], shade));
                // The bright near-white edge segments between adjacent samples.
                edge.line(all[i].tip, all[i + 1].tip, 0.018f, Tex.FULL, true,
                        Draw.argb(Math.min(1, alpha[i] * 1.2f), 0xFFFFFF), Draw.argb(Math.min(1, alpha[i + 1] * 1.2f), 0xFFFFFF));
            }
        }

        private static void quad(Mesh mesh, Vec3 inA, Vec3 outA, Vec3 outB, Vec3 inB, float vA, float vB,
                float u0, float u1, int argbA, int argbB) {
            // Nothing to draw when both ends are fully transparent.
            if (argbA >>> 24 == 0 && argbB >>> 24 == 0) return;
            // Vertices run inner, outer, outer, inner. The first texture coordinate follows age
            // along the trail. The second runs from u0 at the inner edge to u1 at the outer edge.
            mesh.vertex(inA.x, inA.y, inA.z, vA, u0, argbA);
            mesh.vertex(outA.x, outA.y, outA.z, vA, u1, argbA);
            mesh.vertex(outB.x, outB.y, outB.z, vB, u1, argbB);
            mesh.vertex(inB.x, inB.y, inB.z, vB, u0, argbB);
        }
    }
}
