package com.pelvanor.tempest.client.entity;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.pelvanor.tempest.entity.flight.Flight;
import com.pelvanor.tempest.entity.flight.Flyer;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * Additive flight pose shared by Flyer models: the body bone pitches and banks with the flight attitude,
 * and while on the wing the wing bones are weighted by the bank so the outside wing swings further than
 * the inside one. Sampling at partialTick keeps it smooth.
 */
public final class FlightPose {
    private FlightPose() {}

    /**
     * Degrees to radians; the attitude and GeckoLib bone rotations are applied in radians.
     */
    private static final float DEG = Mth.DEG_TO_RAD;
    public static final float OUTER = 0.60f;   // extra swing of the outside wing in a bank
    public static final float INNER = 0.30f;   // damped swing of the inside wing

    public static @Nullable Entity entity(RenderPassInfo<?> info) {
        Long id = info.getGeckolibData(DataTickets.ANIMATABLE_INSTANCE_ID);
        ClientLevel world = Minecraft.getInstance().level;
        return id != null && world != null ? world.getEntity(id.intValue()) : null;
    }

    public static float partial(GeoRenderState state) {
        // Falls back to 1.0 (the current tick's end pose) when the render state carries no partial
        // tick.
        Float pt = state.getOrDefaultGeckolibData(DataTickets.PARTIAL_TICK, 1.0f);
        return pt == null ? 1.0f : pt;
    }

    /**
     * Pitch and bank the body bone by the flight attitude, then weight the left and right wing bones by
     * the bank normalised to the flight's maximum bank.
     */
    public static void apply(RenderPassInfo<?> info, BoneSnapshots snapshots, String bodyHinge,
            String[] leftHinges, String[] rightHinges) {
        Entity e = entity(info);
        if (!(e instanceof Flyer f)) return;
        float pt = partial(info.renderState());
        Flight flight = f.flight();
        if (flight == null) return;

        float pitch = flight.drawnPitch(pt) * f.attitudePitchShare(pt);
        float bank = flight.drawnBank(pt);
        // A non-finite attitude skips the body and the wings alike, so the wing means are not
        // updated that frame.
        if (!Float.isFinite(pitch) || !Float.isFinite(bank)) return;
        if (Math.abs(pitch) > 0.01f || Math.abs(bank) > 0.01f) {
            snapshots.ifPresent(bodyHinge, b -> {
                b.setRotX(b.getRotX() - pitch * DEG);
                b.setRotZ(b.getRotZ() - bank * DEG);
            });
        }
        // A bankMax below 1 is treated as 1, so a zero or tiny maximum cannot inflate the
        // normalised turn.
        wings(e, snapshots, leftHinges, rightHinges,
                bank / (float) Math.max(1.0, flight.spec.bankMax), f.onTheWing());
    }

    /**
     * Scale each wing bone's rotation away from its smoothed mean by the per-side turn weight, so the
     * animation's own motion is amplified on the outside wing and damped on the inside. Off the wing the
     * means are still tracked but the pose is left as animated.
     */
    public static void wings(Entity e, BoneSnapshots snapshots, String[] left, String[] right, float turn,
            boolean flying) {
        int n = left.length + right.length;
        if (n == 0) return;
        Means m = MEANS.computeIfAbsent(e, k -> new Means(n));
        // If this entity is later drawn with a different hinge count, the cached means no longer
        // fit and the wing weighting is skipped for it.
        if (m.v.length != n * 3) return;
        long now = System.nanoTime();
        // The step is capped at 0.25 s so a long stall does not jump the means straight to the
        // current pose.
        float dt = m.primed ? Math.min(0.25f, (now - m.at) / 1e9f) : 0f;
        m.at = now;
        // first sample seeds the means directly
        float a = m.primed ? 1f - (float) Math.exp(-dt / MEAN_TAU) : 1f;
        m.primed = true;
        float t = Mth.clamp(turn, -1f, 1f);
        // A positive turn amplifies the left wing. For example, t = 0.5 gives wl = 1 + 0.6·0.5 =
        // 1.3 and wr = 1 − 0.3·0.5 = 0.85; a negative t mirrors this.
        float wl = flying ? (t > 0f ? 1f + OUTER * t : 1f + INNER * t) : 1f;
        float wr = flying ? (t < 0f ? 1f - OUTER * t : 1f - INNER * t) : 1f;
        int i = 0;
        for (String name : left) i = weigh(snapshots, name, m, i, a, wl);
        for (String name : right) i = weigh(snapshots, name, m, i, a, wr);
    }

    private static int weigh(BoneSnapshots snapshots, String name, Means m, int i, float a, float w) {
        BoneSnapshot s = snapshots.get(name).orElse(null);
        if (s != null) {
            float[] v = m.v;
            v[i] += (s.getRotX() - v[i]) * a;
            v[i + 1] += (s.getRotY() - v[i + 1]) * a;
            v[i + 2] += (s.getRotZ() - v[i + 2]) * a;
            // A weight within 0.001 of 1 leaves the bone as animated, but its mean is still
            // tracked above.
            if (Math.abs(w - 1f) > 0.001f) {
                s.setRotX(v[i] + (s.getRotX() - v[i]) * w);
                s.setRotY(v[i + 1] + (s.getRotY() - v[i + 1]) * w);
                s.setRotZ(v[i + 2] + (s.getRotZ() - v[i + 2]) * w);
            }
        }
        // Always advances three slots, even for a missing bone, so each bone keeps its slot in
        // hinge order.
        return i + 3;
    }

    /** seconds; EMA over wall time, frame-rate independent */
    private static final float MEAN_TAU = 1.0f;

    private static final class Means {
        final float[] v;                                                // smoothed rotation of each wing bone, x,y,z
        long at;                                                        // nanoTime of the last update
        boolean primed;                                                 // false until the first sample seeds the means

        Means(int n) { v = new float[n * 3]; }
    }

    /**
     * Weak keys drop an entity's means once the entity itself is no longer referenced.
     */
    private static final Map<Entity, Means> MEANS = new WeakHashMap<>();

    /** Split a signed bank into per-chain outside/inside weights (see {@link #apply}). */
    public static float[] weights(float bank) {
        // Same split as the flying case in wings, for a bank already normalised to −1..1.
        float t = Mth.clamp(bank, -1f, 1f);
        float left = t > 0f ? 1f + OUTER * t : 1f + INNER * t;
        float right = t < 0f ? 1f - OUTER * t : 1f - INNER * t;
        return new float[] {left, right};
    }

}
