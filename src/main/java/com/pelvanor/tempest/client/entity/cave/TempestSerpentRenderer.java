package com.pelvanor.tempest.client.entity.cave;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.entity.cave.TempestSerpent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the serpent as a GeckoLib model whose segment bones are posed every
 * frame along a spine fitted to the entity's trail.
 */
public class TempestSerpentRenderer
        extends GeoEntityRenderer<TempestSerpent, LivingEntityRenderState> {
    private static final float DEG = 0.017453292F;

    public TempestSerpentRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new DefaultedEntityGeoModel<TempestSerpent>(PelvanorTempest.id("tempest_serpent")) {
            private final Identifier tex =
                    PelvanorTempest.id("textures/entity/tempest_serpent/black.png");
            private final Identifier ruler = RulerLook.rulerTexture(tex);

            public Identifier getTextureResource(GeoRenderState s) {
                return RulerLook.texture(s, tex, ruler);
            }
        });
        this.withRenderLayer(new AutoGlowingGeoLayer<>(this));
        this.shadowRadius = 1.4F;
    }

    /**
     * Holds TrailSpine.pose output, five floats per segment, baked during state extraction and
     * read back in adjustModelBonesForRender.
     */
    static final DataTicket<float[]> BODY = DataTicket.create(
            "pelvanor_tempest_serpent_body", float[].class);

    static final double SWAY = 1.3D;
    static final double WAVE = 9.0D;
    static final double SWAY_IN = 3.0D;
    /**
     * Fourteen one-block segments starting three blocks behind the entity, with sway 1.3,
     * wavelength 9 and sway ramp 3. The 14 must match the bone loop in adjustModelBonesForRender.
     */
    static final TrailSpine.Shape SHAPE = new TrailSpine.Shape(3.0D, 14, 1.0D, 1.3D, 9.0D, 3.0D);

    /** Stores the baked segment pose and the ruler look in the render state. */
    @Override
    public void extractRenderState(TempestSerpent e, LivingEntityRenderState state, float pt) {
        super.extractRenderState(e, state, pt);
        state.addGeckolibData(BODY, body(e, pt));
        RulerLook.extract(e, state);
    }

    private final RulerLook.Crown crown = new RulerLook.Crown();

    /** The serpent's spine: fitted to the trail, then bent by the whip wind-up
     *  and coiled around a held entity. */
    public static List<Vec3> spine(TempestSerpent s, float pt) {
        List<Vec3> pts = TrailSpine.spine(SHAPE,
                s.getPosition(pt), net.minecraft.util.Mth.rotLerp(pt, s.yBodyRotO, s.yBodyRot),
                s.trail, s.odometer);
        float whip = s.whipAge(pt);
        if (whip >= 0F) {
            // Whip ages from 0 to 18 map to progress 0 to 1.
            pts = whip(pts, whip / 18.0F);
        }
        int held = s.heldId();
        // A negative held id means nothing is held.
        if (held >= 0 && s.level().getEntity(held) instanceof LivingEntity v) {
            pts = coil(pts, v.getPosition(pt), v.getBbWidth(), v.getBbHeight(), s.heldAge(pt));
        }
        return pts;
    }

    /** Wraps the chain around a held entity: a straight run to the ring, a
     *  rising coil of up to one and a half turns, and the rest trailing off
     *  toward the ground. Blended in from the original chain over the first
     *  6 ticks of the hold. */
    static List<Vec3> coil(List<Vec3> pts, Vec3 feet, float width, float height, float age) {
        // Whatever branch runs, the result keeps n+1 points so the blend below can pair them index
        // by index.
        int n = pts.size() - 1;
        double seg = 1.0D;
        // The ring radius is at least 0.9. A width of 0.6 gives 0.9, and a width of 2 gives 1.6.
        double r = Math.max(0.9D, width * 0.5D + 0.6D);
        Vec3 base = pts.get(0);
        Vec3 c = feet.add(0D, 0.35D, 0D);                 // the centre this ring wraps
        Vec3 v = new Vec3(c.x - base.x, 0D, c.z - base.z);
        if (v.lengthSqr() < 1.0E-4D) {
            return pts; // sitting on the held entity: nothing to wrap
        }
        Vec3 fwd = v.normalize();
        Vec3 left = new Vec3(fwd.z, 0D, -fwd.x);
        Vec3 entry = c.add(left.scale(r)).add(0D, -0.25D, 0D);
        List<Vec3> out = new ArrayList<>(n + 1);
        out.add(base);
        // Straight approach from the head to the ring's entry point.
        double run = entry.subtract(base).length();
        // At least one segment, never more than half the chain. A run of 4.2 takes 5 segments.
        int approach = Math.max(1, Math.min(n / 2, (int) Math.ceil(run / seg)));
        for (int k = 1; k <= approach; k++) {
            out.add(base.lerp(entry, k / (double) approach));
        }
        // Rising coil around the centre.
        double rise = Math.max(0.12D, height * 0.75D / (3D * Math.PI * r / seg));
        int coil = Math.min(n - approach, (int) Math.ceil(3D * Math.PI * r / seg));
        for (int j = 1; j <= coil; j++) {
            // Angle step seg/r keeps each coil chord close to one segment long.
            double a = j * seg / r;
            out.add(c.add(left.scale(r * Math.cos(a)))
                    .add(fwd.scale(r * Math.sin(a)))
                    .add(0D, -0.25D + j * rise, 0D));
        }
        // Remaining segments follow the original chain's horizontal direction
        // while sinking back to the head's height.
        for (int k = out.size(); k <= n; k++) {
            Vec3 d = pts.get(Math.min(n, k)).subtract(pts.get(Math.min(n, k) - 1));
            Vec3 last = out.get(out.size() - 1);
            // Drops at most 0.6 per segment until back near the head's height. The horizontal part
            // shrinks so the step stays one block: y −0.6 gives flat 0.8.
            double y = last.y > base.y + 0.05D ? -Math.min(0.6D, last.y - base.y) : 0D;
            Vec3 h = new Vec3(d.x, 0D, d.z);
            // With no horizontal step in the original chain, the segment points away from the held
            // entity.
            h = h.lengthSqr() < 1.0E-6D ? fwd.reverse() : h.normalize();
            double flat = Math.sqrt(Math.max(0D, seg * seg - y * y));
            out.add(last.add(h.scale(flat)).add(0D, y, 0D));
        }
        double k = Mth.clamp(age / 6.0D, 0D, 1D);
        // Smoothstep over 6 ticks. Age 3 gives k = 0.5, and age 1.5 gives about 0.16.
        k = k * k * (3D - 2D * k);
        if (k >= 1D) {
            return out;
        }
        List<Vec3> mix = new ArrayList<>(n + 1);
        for (int i = 0; i <= n; i++) {
            mix.add(pts.get(i).lerp(out.get(i), k));
        }
        return mix;
    }

    /** Whip wind-up: each segment turns by an angle accumulated along the
     *  chain, weighted toward the tail, with an amplitude that swings and
     *  decays over the progress p. */
    static List<Vec3> whip(List<Vec3> pts, float p) {
        int n = pts.size() - 1;
        // Zero at p = 0 and p = 0.5, with the sign flipping between them. The last factor peaks at
        // p ≈ 0.31 and is zero from p = 0.625 onward, so the bend is gone before p reaches 1.
        double amp = 1.5D * Math.sin(2D * Math.PI * p) * (1D - 0.5D * p)
                * Math.sin(Math.PI * Math.min(1D, p * 1.6D));
        double total = 0D;
        double[] w = new double[n];
        for (int k = 0; k < n; k++) {
            // Weights are zero over the first quarter of the chain and rise smoothly to 1 at the
            // tail. With n = 14, segments 0 to 3 do not bend.
            double x = Mth.clamp((k - n * 0.25D) / (n * 0.75D), 0D, 1D);
            w[k] = x * x * (3D - 2D * x);
            total += w[k];
        }
        List<Vec3> out = new ArrayList<>(n + 1);
        out.add(pts.get(0));
        double turn = 0D;
        for (int k = 0; k < n; k++) {
            // Normalised so the turn accumulated at the tail is amp × 2.4 radians for any n. The
            // max() guards a zero total on very short chains.
            turn += amp * w[k] / Math.max(1.0E-6D, total) * 2.4D;
            Vec3 d = pts.get(k + 1).subtract(pts.get(k));
            double c = Math.cos(turn);
            double sn = Math.sin(turn);
            // Rotating about Y keeps each segment's length and rise. Each point builds on the
            // already turned one, so turns compound toward the tail.
            out.add(out.get(k).add(new Vec3(d.x * c - d.z * sn, d.y, d.x * sn + d.z * c)));
        }
        return out;
    }

    /** Bakes the spine into per-segment bone translations and rotations. */
    static float[] body(TempestSerpent s, float pt) {
        return TrailSpine.pose(SHAPE, s.getPosition(pt),
                net.minecraft.util.Mth.rotLerp(pt, s.yBodyRotO, s.yBodyRot), spine(s, pt));
    }

    @Override
    public int getPackedOverlay(TempestSerpent animatable, Void relatedObject, float u, float partialTick) {
        // The hurt tint is shown only while alive.
        return OverlayTexture.pack(OverlayTexture.u(u),
                OverlayTexture.v(animatable.hurtTime > 0 && !animatable.isDeadOrDying()));
    }

    /** Keep the corpse on its belly. */
    protected float getDeathMaxRotation(GeoRenderState s) {
        return 0F;
    }

    /** Culling must cover the whole body trailing behind the entity. */
    @Override
    protected AABB getBoundingBoxForCulling(TempestSerpent entity, float partialTick) {
        // 18.3 is the 3-block neck plus 14 segments plus the 1.3 sway. At scale 1 the box grows by
        // 19.3 sideways.
        double reach = 18.3D * entity.getScale() + 1.0D;
        return super.getBoundingBoxForCulling(entity, partialTick).inflate(reach, 6.0D, reach);
    }

    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> passInfo, BoneSnapshots snapshots) {
        this.crown.track(passInfo);
        RulerLook.crest(passInfo, snapshots);
        LivingEntityRenderState state = passInfo.renderState();
        float[] body = passInfo.getGeckolibData(BODY);
        if (body != null) {
            // 14 bones seg1 to seg14, stride 5, matching the BODY layout. Roll is always zero.
            for (int k = 0; k < 14; k++) {
                int o = k * 5;
                snapshots.ifPresent("seg" + (k + 1), seg -> {
                    seg.setTranslation(body[o], body[o + 1], body[o + 2]);
                    seg.setRotation(body[o + 3], body[o + 4], 0F);
                });
            }
        }
        // No head tracking while dying.
        if (state.deathTime > 0F) {
            return;
        }
        // Turn the head toward the look direction, clamped; the last neck bones
        // take part of the yaw.
        float pitch = net.minecraft.util.Mth.clamp(state.xRot, -30F, 30F);
        float yaw = net.minecraft.util.Mth.clamp(state.yRot, -60F, 60F);
        snapshots.ifPresent("head", head -> {
            head.setRotX(head.getRotX() - pitch * DEG);
            head.setRotY(head.getRotY() - yaw * 0.4F * DEG);
        });
        for (String b : new String[]{"neck4", "neck5"}) {
            snapshots.ifPresent(b, neck -> neck.setRotY(neck.getRotY() - yaw * 0.3F * DEG));
        }
    }
}
