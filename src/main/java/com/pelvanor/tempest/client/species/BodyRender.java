/*
 * Draws the Tempest Wolf body in place of the player and renders two scripted effects, rebirth and
 * evolution, whose progress is a normalized time t. look, replacesHuman and hidesSkin read the
 * Look and slime Info that are attached to each render state through FabricRenderState keys.
 * submitWolf stacks its transforms on the PoseStack and hands them to SpeciesModel.submit. The
 * effect methods queue custom geometry on the collector. Discs, billboards and beams all end in
 * quad and vertex, which give every vertex the same light, overlay and normal. The only shared
 * state is the set of static render types.
 */
package com.pelvanor.tempest.client.species;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.client.SlimeClient;
import com.pelvanor.tempest.client.vfx.CastPoses;
import com.pelvanor.tempest.species.Species;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Species form rendering hooks for the vanilla {@link LivingEntityRenderer}.
 * <p>
 * {@link #submitWolf} draws the Tempest Wolf body in place of the player.
 * <p>
 * Independently, {@link #submitRebirth} renders the 2D rebirth FX: grow-in,
 * rotating magic circle that fades out, and a particle swirl, and
 * {@link #submitEvolution} renders the evolution beam, sparks and shockwaves.
 */
public final class BodyRender {
    /**
     * Each of the seven render types is built once when the class loads, and each uses the
     * translucent emissive type with its own texture.
     */
    private static final RenderType OUTER = RenderTypes.entityTranslucentEmissive(
            PelvanorTempest.id("textures/entity/reincarnation_outer.png"));
    private static final RenderType INNER = RenderTypes.entityTranslucentEmissive(
            PelvanorTempest.id("textures/entity/reincarnation_inner.png"));
    private static final RenderType SPARK = RenderTypes.entityTranslucentEmissive(
            PelvanorTempest.id("textures/entity/rebirth_spark.png"));
    private static final RenderType SOUL = RenderTypes.entityTranslucentEmissive(
            PelvanorTempest.id("textures/entity/soul_orb.png"));
    private static final RenderType RING = RenderTypes.entityTranslucentEmissive(
            PelvanorTempest.id("textures/entity/evolution_ring.png"));
    private static final RenderType GLOW = RenderTypes.entityTranslucentEmissive(
            PelvanorTempest.id("textures/entity/soft_glow.png"));
    private static final RenderType BEAM = RenderTypes.entityTranslucentEmissive(
            PelvanorTempest.id("textures/entity/soft_beam.png"));

    private BodyRender() {
    }

    public static SpeciesClient.@Nullable Look look(LivingEntityRenderState state) {
        // Returns null when no Look is attached to this state.
        return ((FabricRenderState) state).getData(SpeciesClient.LOOK_KEY);
    }

    /** True when the player model is replaced: an active slime race or the Tempest Wolf form. */
    public static boolean replacesHuman(LivingEntityRenderState state) {
        // The slime check runs first, so an active slime race counts as replaced whatever the
        // species Look says.
        SlimeClient.Info slime = ((FabricRenderState) state).getData(SlimeClient.INFO_KEY);
        if (slime != null && slime.slime()) {
            return true;
        }
        SpeciesClient.Look look = ((FabricRenderState) state).getData(SpeciesClient.LOOK_KEY);
        return look != null && look.species() == Species.TEMPEST_WOLF;
    }

    /** True when vanilla should skip its own geometry. */
    public static boolean hidesSkin(LivingEntityRenderState state) {
        SpeciesClient.Look look = look(state);
        // Skin is hidden only when a Look exists, drawsRaceModel accepts it together with the
        // slime Info, and the resolved model is full-body.
        if (look == null || !SpeciesClient.drawsRaceModel(look,
                ((FabricRenderState) state).getData(SlimeClient.INFO_KEY))) {
            return false;
        }
        // This lookup uses species, tier and gender only, while submitWolf also passes the
        // variant.
        SpeciesModel model = SpeciesModels.get(look.species(), look.tier(), look.gender());
        return model != null && model.fullBody();
    }

    /**
     * Draws the Tempest Wolf body in place of the player. Nothing is drawn
     * without a model.
     */
    public static void submitWolf(LivingEntityRenderState state, SpeciesClient.Look look,
                                  PoseStack pose, SubmitNodeCollector collector) {
        // The model is chosen by tier, gender and variant, always under the Tempest Wolf species.
        SpeciesModel model = SpeciesModels.get(Species.TEMPEST_WOLF, look.tier(), look.gender(), look.variant());
        if (model == null) {
            return;
        }
        // States that are not humanoid never count as crouching.
        boolean crouching = state instanceof HumanoidRenderState humanoid && humanoid.isCrouching;

        // Every transform below stays between this push and the pop after submit, so none of them
        // reach later submissions. The early return above happens before the push, so the stack
        // stays balanced.
        pose.pushPose();
        if (crouching) {
            // A crouching body is lifted by two sixteenths of the scaled height, for example 0.125
            // at scale 1.
            pose.translate(0.0F, state.scale * 2.0F / 16.0F, 0.0F);
        }
        // The wolf body sinks with the active cast pose.
        float sink = CastPoses.sinkDepth(((FabricRenderState) state).getData(CastPoses.KEY));
        // The sink is applied only when it is positive, and it lowers the body by that many units
        // before scaling.
        if (sink > 0.0F) {
            pose.translate(0.0F, -sink, 0.0F);
        }
        pose.scale(state.scale, state.scale, state.scale);
        // Turns the model to the body yaw, and the 180 degree offset sets which way it faces.
        pose.rotateDegrees(Axis.YP, 180.0F - state.bodyRot);
        if (state.deathTime > 0.0F) {
            // The tilt grows with the square root of death time. At deathTime 11 the root argument
            // is 0.8, so the tilt is about 80 degrees, and the 90 degree cap is reached at
            // deathTime 13.5.
            float fall = Math.min(1.0F, Mth.sqrt((state.deathTime - 1.0F) / 20.0F * 1.6F));
            pose.rotateDegrees(Axis.ZP, fall * 90.0F);
        }
        // Flips X and Y so that the model's own coordinates, with y pointing down, map into the
        // world.
        pose.scale(-1.0F, -1.0F, 1.0F);
        // Shifts the model origin by just over 1.5 units after the flip.
        pose.translate(0.0F, -1.501F, 0.0F);

        // Combined pose: head AND wolf body follow mouse/movement.
        SpeciesModel.Pose p = new SpeciesModel.Pose(0, null, null, null,
                state.ageInTicks, state.walkAnimationPos, state.walkAnimationSpeed, look.spread(),
                0.0F, 0.0F, 0.0F, 0.0F, state.yRot, state.xRot, crouching, look.airborne(), -1, false, null);
        // The overlay coordinates come from the state, so the model gets the usual hurt overlay.
        // The light and outline color are passed through unchanged.
        model.submit(collector, pose, p, state.lightCoords,
                LivingEntityRenderer.getOverlayCoords(state, 0.0F), state.outlineColor);
        pose.popPose();
    }

    /** The 2D rebirth FX. {@code camera} orients the billboarded sparks and soul. */
    public static void submitRebirth(float t, PoseStack pose, SubmitNodeCollector collector, Quaternionf camera) {
        // Grow-in and fade-out.
        float open = Math.min(1.0F, t / 0.18F);
        // easeOutBack maps 0 to 0 and 1 to 1 and overshoots in between. At open 0.5 it gives about
        // 1.088, so grow is about 1.057 and the circle briefly grows past its final size.
        float grow = 0.35F + 0.65F * easeOutBack(open);
        // Fades in over the first 0.08 and holds at 1. From t 0.78 it falls linearly to 0 at t 1,
        // for example 0.5 at t 0.89. Values past 1 go negative, and alpha clamps them to 0.
        float fade = t < 0.78F ? Math.min(1.0F, t / 0.08F) : 1.0F - (t - 0.78F) / 0.22F;

        float radius = 1.75F * grow;
        // Moment the soul arrives; the inner circle flares from then on.
        float arrive = 0.42F;
        // The flare is 1 at t 0.42 and falls linearly to 0 at t 0.62, so it is 0.5 at t 0.52.
        float flare = t < arrive ? 0.0F : Math.max(0.0F, 1.0F - (t - arrive) / 0.2F);

        // alpha fills only the top byte, so ORing it with 0xFFFFFF gives white at the faded
        // opacity.
        int circleColor = alpha(fade) | 0xFF_FF_FF;
        // Quads slightly raised against z-fighting.
        submitDisc(collector, pose, OUTER, radius, 0.02F, t * 70.0F, circleColor);
        // The inner ring turns the other way at twice the speed, and it sits 0.01 higher than the
        // outer ring.
        submitDisc(collector, pose, INNER, radius, 0.03F, -t * 140.0F, circleColor);
        // The flash copy grows up to 8% wider as the flare dies. At flare 0.5 its radius is 1.04
        // times the base.
        if (flare > 0.0F) {
            // The core flashes white the moment it arrives.
            submitDisc(collector, pose, INNER, radius * (1.0F + 0.08F * (1.0F - flare)), 0.04F,
                    -t * 140.0F, alpha(flare * 0.8F) | 0xFF_FF_FF);
        }

        // The camera-rotated X and Y axes span every billboard, so the sparks and soul always face
        // the viewer.
        Vector3f right = new Vector3f(1.0F, 0.0F, 0.0F).rotate(camera);
        Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F).rotate(camera);

        // Sparks rising from the ground in a spiral that narrows as they climb.
        collector.submitCustomGeometry(pose, SPARK, (matrices, vc) -> {
            // The 36 sparks form nine phase groups (i % 9), and each spark's life loops from 0 to
            // 1 at 1.3 cycles per unit of t.
            for (int i = 0; i < 36; i++) {
                float life = (t * 1.3F + (i % 9) / 9.0F) % 1.0F;
                // After t 0.8, any spark older than 1.3 - t is dropped. At t 0.9 that means life
                // above 0.4, so the swirl thins out toward the end.
                if (t > 0.80F && life > 1.3F - t) {
                    continue;
                }
                // The start radius spreads pseudo-randomly between 0.7 and about 1.53 through
                // (i*37) % 13. For i = 1 the remainder is 11, which gives about 1.46 before grow
                // is applied.
                float start = (0.7F + 0.9F * ((i * 37) % 13) / 13.0F) * grow;
                // The radius shrinks quadratically with life toward a 0.12 floor, which narrows
                // the spiral as sparks rise.
                float r = start * (1.0F - life * life) + 0.12F;
                // A fixed 2.399 rad step per index spreads the sparks around the circle, and life
                // adds up to 3.6 rad of twist.
                float ang = i * 2.399F + life * 3.6F;
                float y = 0.05F + life * (1.05F + (i % 4) * 0.1F);
                float size = 0.07F + 0.07F * (1.0F - life);
                // Alpha ramps in over the first fifth of life and eases to 60% by the end, all
                // scaled by fade.
                float a = fade * Math.min(1.0F, life * 5.0F) * (1.0F - life * 0.4F);
                int color = alpha(a) | (i % 3 == 0 ? 0xFF_E0_8A : i % 3 == 1 ? 0xFF_6A_58 : 0xFF_B0_A0);
                billboard(vc, matrices, Mth.cos(ang) * r, y, Mth.sin(ang) * r, size, right, up, color);
            }
        });

        // === THE SOUL ===================================================
        // Descends from above into the opening and bursts into light.
        float descend = Math.min(1.0F, t / 0.42F);
        // soulY eases out from 3.3 down to 1.0. At descend 0.5 the factor is 0.75, so the soul is
        // at about 1.575.
        float soulY = 3.3F - 2.3F * (1.0F - (1.0F - descend) * (1.0F - descend));
        // The burst runs from 0 to 1 between t 0.42 and t 0.58.
        float burst = t < 0.42F ? 0.0F : Math.min(1.0F, (t - 0.42F) / 0.16F);
        float pulse = 1.0F + 0.08F * Mth.sin(t * 60.0F);
        float appear = Math.min(1.0F, t / 0.05F);

        collector.submitCustomGeometry(pose, SOUL, (matrices, vc) -> {
            // Once the burst reaches 1 the soul is no longer drawn at all.
            if (burst < 1.0F) {
                float fadeOut = 1.0F - burst;
                // Outer glow around the soul (bright blue, large).
                billboard(vc, matrices, 0.0F, soulY, 0.0F, (1.15F + 1.6F * burst) * pulse, right, up,
                        alpha(appear * fadeOut * 0.75F) | 0x7F_D4_FF);
                // The soul itself
                billboard(vc, matrices, 0.0F, soulY, 0.0F, (0.48F + 0.4F * burst) * pulse, right, up,
                        alpha(appear * fadeOut) | 0xFF_FF_FF);
                // Trail above it: short stacked copies
                for (int k = 1; k <= 5 && burst == 0.0F; k++) {
                    // The trail exists only before the burst starts. Each copy sits 0.2 higher, is
                    // 15% smaller than the last, and has alpha 0.5/k.
                    billboard(vc, matrices, 0.0F, soulY + k * 0.2F, 0.0F,
                            0.42F * (1.0F - k * 0.15F), right, up,
                            alpha(appear * 0.5F / k) | 0x9F_E4_FF);
                }
            }
        });
    }

    /** The scripted evolution beat. {@code t} runs 0..1 over the whole effect. */
    public static void submitEvolution(float t, int raceColor, float height, PoseStack pose,
                                       SubmitNodeCollector collector, Quaternionf camera) {
        final float end = 0.62F; // gather -> burst
        float gather = Math.min(1.0F, t / end);
        // A burst of -1 marks the gather phase. After end, burst runs from 0 to 1 over the
        // remaining 0.38, for example 0.5 at t 0.81.
        float burst = t < end ? -1.0F : (t - end) / 0.38F;

        Vector3f right = new Vector3f(1.0F, 0.0F, 0.0F).rotate(camera);
        Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F).rotate(camera);
        // Horizontal axis for the beam quads
        Vector3f across = new Vector3f(right.x, 0.0F, right.z);
        // When the camera's right axis has almost no horizontal part, the X axis is used instead,
        // so normalize never works on a near-zero vector.
        if (across.lengthSquared() < 1.0E-4F) {
            across.set(1.0F, 0.0F, 0.0F);
        }
        across.normalize();
        // Heights below 0.5 are raised to 0.5, which keeps every size that scales with h from
        // collapsing.
        float h = Math.max(0.5F, height);
        // The race alpha is removed so that alpha() can supply it.
        int race = raceColor & 0xFF_FF_FF;

        // Upward light beam along the camera's horizontal axis
        collector.submitCustomGeometry(pose, BEAM, (matrices, vc) -> {
            float fadeIn = Math.min(1.0F, t / 0.10F);
            // Just before the burst, alpha is 0.75, width is 0.67h and top is 2.9h. At burst 0.5,
            // alpha is 0.375, width is 1.072h and top is 2.9h + 2.
            float a = burst < 0.0F ? fadeIn * (0.35F + 0.40F * gather)
                    : 0.75F * (1.0F - burst);
            float width = h * (0.42F + 0.25F * gather) * (burst < 0.0F ? 1.0F : 1.0F + 1.2F * burst);
            float top = h * (1.3F + 1.6F * gather) + (burst < 0.0F ? 0.0F : 4.0F * burst);
            // Warm core + a white inner line
            beam(vc, matrices, across, width, -0.2F, top, alpha(a) | 0xFF_E9_A0);
            // The white line is 40% as wide and 5% taller than the warm core.
            beam(vc, matrices, across, width * 0.4F, -0.2F, top * 1.05F, alpha(a) | 0xFF_FF_FF);
        });

        // Rising sparks
        collector.submitCustomGeometry(pose, SPARK, (matrices, vc) -> {
            // The 96 sparks form 24 phase groups, and each loops at 1.7 cycles per unit of t.
            for (int i = 0; i < 96; i++) {
                float life = (t * 1.7F + (i % 24) / 24.0F) % 1.0F;
                // During the burst, any spark older than 1 - burst is dropped, so none are left at
                // burst 1.
                if (burst >= 0.0F && life > 1.0F - burst) {
                    continue;
                }
                float start = 3.0F - (i % 5) * 0.25F;
                // Each spark spirals inward from start + 0.36h at life 0 to 0.198h at life 1.
                float r = start * (1.0F - life) * (1.0F - life) + 0.36F * h * (0.55F + 0.45F * (1.0F - life));
                float ang = i * 2.399F + life * 5.5F;
                // (i * 0.618) % 1 gives each spark its own height fraction, which then rises with
                // life from 30% to 100%.
                float y = h * (0.05F + 0.9F * ((i * 0.618F) % 1.0F)) * (0.3F + 0.7F * life);
                float size = 0.07F + 0.08F * (1.0F - life);
                float a = Math.min(1.0F, life * 4.0F) * (burst < 0.0F ? 1.0F : 1.0F - burst);
                int color = i % 3 == 0 ? race : i % 3 == 1 ? 0xFF_D3_5A : 0xE8_FB_FF;
                billboard(vc, matrices, Mth.cos(ang) * r, y, Mth.sin(ang) * r, size, right, up, alpha(a) | color);
            }
        });

        // Warming core + climax flash
        collector.submitCustomGeometry(pose, GLOW, (matrices, vc) -> {
            // The glow grows as gather squared. After the burst it falls and reaches 0 at burst of
            // about 0.556.
            float glow = burst < 0.0F ? gather * gather : Math.max(0.0F, 1.0F - burst * 1.8F);
            float breathe = 1.0F + 0.06F * Mth.sin(t * 50.0F);
            billboard(vc, matrices, 0.0F, h * 0.5F, 0.0F, (0.5F + h * 0.80F * gather) * breathe, right, up,
                    alpha(0.50F * glow) | race);
            billboard(vc, matrices, 0.0F, h * 0.5F, 0.0F, (0.4F + h * 0.5F * gather) * breathe, right, up,
                    alpha(0.85F * glow) | 0xFF_F4_D0);
            // For the first 45% of the burst, a white flash grows from 1.4h to 3.8h while it fades
            // from opaque to clear.
            if (burst >= 0.0F && burst < 0.45F) {
                float f = burst / 0.45F;
                billboard(vc, matrices, 0.0F, h * 0.5F, 0.0F, h * (1.4F + 2.4F * f), right, up,
                        alpha(1.0F - f) | 0xFF_FF_FF);
            }
        });

        // Burst shockwaves
        if (burst >= 0.0F) {
            // e eases out, so both shockwaves expand fast at first and then slow. At burst 0.5, e
            // is 0.75.
            float e = 1.0F - (1.0F - burst) * (1.0F - burst);
            submitDisc(collector, pose, RING, 0.6F + 4.2F * e, 0.05F, t * 90.0F,
                    alpha(1.0F - burst) | 0xFF_E0_8A);
            submitDisc(collector, pose, RING, 0.4F + 2.6F * e, 0.06F, -t * 120.0F,
                    alpha(0.8F * (1.0F - burst)) | race);
        }
    }

    /**
     * Builds a vertical quad spanning ±halfWidth along the axis, from y0 up to y1. V is 0 at the
     * top.
     */
    private static void beam(VertexConsumer vc, PoseStack.Pose p, Vector3f across, float halfWidth,
                             float y0, float y1, int color) {
        float rx = across.x * halfWidth;
        float rz = across.z * halfWidth;
        quad(vc, p, -rx, y0, -rz, 0, 1, rx, y0, rz, 1, 1, rx, y1, rz, 1, 0, -rx, y1, -rz, 0, 0, color);
    }

    /**
     * At 0 this returns 0 and at 1 it returns 1. The constants make it rise above 1 in between
     * before settling.
     */
    private static float easeOutBack(float x) {
        float c1 = 1.70158F;
        float c3 = c1 + 1.0F;
        return 1.0F + c3 * (float) Math.pow(x - 1.0F, 3.0) + c1 * (float) Math.pow(x - 1.0F, 2.0);
    }

    /** A horizontal quad rotated around Y, visible from both sides. */
    private static void submitDisc(SubmitNodeCollector collector, PoseStack pose, RenderType type,
                                   float radius, float height, float degrees, int color) {
        // c and s are the rotated half-extents. Together they give the corners of a square of
        // half-side radius turned by the given degrees.
        float spin = degrees * Mth.DEG_TO_RAD;
        float c = Mth.cos(spin) * radius;
        float s = Mth.sin(spin) * radius;
        collector.submitCustomGeometry(pose, type, (matrices, vc) -> {
            quad(vc, matrices, -c + s, height, -s - c, 0, 0, c + s, height, s - c, 1, 0,
                    c - s, height, s + c, 1, 1, -c - s, height, -s + c, 0, 1, color);
            // The second quad lists the same corners in reverse order, so the disc is seen from
            // above and below.
            quad(vc, matrices, -c - s, height, -s + c, 0, 1, c - s, height, s + c, 1, 1,
                    c + s, height, s - c, 1, 0, -c + s, height, -s - c, 0, 0, color);
        });
    }

    /**
     * Builds a square of half-size size centered on the point, spanned by the camera's right and
     * up vectors.
     */
    private static void billboard(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z,
                                  float size, Vector3f right, Vector3f up, int color) {
        float rx = right.x * size, ry = right.y * size, rz = right.z * size;
        float ux = up.x * size, uy = up.y * size, uz = up.z * size;
        quad(vc, p, x - rx - ux, y - ry - uy, z - rz - uz, 0, 1,
                x + rx - ux, y + ry - uy, z + rz - uz, 1, 1,
                x + rx + ux, y + ry + uy, z + rz + uz, 1, 0,
                x - rx + ux, y - ry + uy, z - rz + uz, 0, 0, color);
    }

    private static int alpha(float a) {
        // Clamps the value to 0..255 and puts it in the top byte. For example 0.5 gives 127, which
        // is 0x7F000000, and negative inputs give 0.
        return Mth.clamp((int) (a * 255.0F), 0, 255) << 24;
    }

    /**
     * Emits the four corners in the order given, so the caller's order sets the winding.
     */
    private static void quad(VertexConsumer vc, PoseStack.Pose p, float x0, float y0, float z0, float u0, float v0,
                             float x1, float y1, float z1, float u1, float v1,
                             float x2, float y2, float z2, float u2, float v2,
                             float x3, float y3, float z3, float u3, float v3, int color) {
        vertex(vc, p, x0, y0, z0, u0, v0, color);
        vertex(vc, p, x1, y1, z1, u1, v1, color);
        vertex(vc, p, x2, y2, z2, u2, v2, color);
        vertex(vc, p, x3, y3, z3, u3, v3, color);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z,
                               float u, float v, int color) {
        // Every vertex gets the same constant light and no overlay, so world light does not affect
        // the effect. The normal always points up, whatever the quad's orientation.
        vc.addVertex(p, x, y, z)
                .setColor(color)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0x00F000F0)
                .setNormal(p, 0.0F, 1.0F, 0.0F);
    }
}
