/*
 * Builds and draws the client-side visuals for the Zelanus and Peliod encounters. create turns
 * each Vfx.Kind into a fresh Effect subclass, or null for kinds it does not handle. Each effect
 * reads its timing and scale from inherited fields such as param, size, dir and pos. It starts
 * one-shot screen and camera work in its constructor or in update at fixed ages, and redraws every
 * frame in render from time(d). Most visuals are therefore functions of elapsed time and a seed,
 * plus a little cached state such as floor-snapped points and debris. Shared helpers supply
 * rainbow hues, cell and glint sprites, floor snapping and horizontal directions. Lord and Queen
 * rebuild body pose points from bones each frame, and Facets lays out the prism shell that
 * PeliodPrism and PeliodPrismBreak draw.
 */
package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Afterimages;
import com.pelvanor.tempest.client.vfx.Debris;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Erase;
import com.pelvanor.tempest.client.vfx.Ground;
import com.pelvanor.tempest.client.vfx.HitStop;
import com.pelvanor.tempest.client.vfx.Impact;
import com.pelvanor.tempest.client.vfx.Linger;
import com.pelvanor.tempest.client.vfx.Mesh;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.client.vfx.Volume;
import com.pelvanor.tempest.entity.insect.InsectoidMob;
import com.pelvanor.tempest.vfx.BoneAnchors;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

// Effects of the Zelanus and Peliod visuals: the effect factory, colour and placement helpers,
// and the two pose frames for the bodies the effects attach to.
/**
 * Zelanus effects, drawn in shifting rainbow hues.
 * Effects of Zelanus.
 */
public final class ZelanusFx {

    /**
     * Holds only static helpers and nested effect types, so it is never instantiated.
     */
    private ZelanusFx() {}

    /**
     * Packed 0xRRGGBB colours with no alpha byte. Effects combine them with an alpha through
     * Draw.argb, which Facets.tri shows puts the alpha in the top byte. Several effects write the
     * same values as literals, so a search for a colour should cover both the names and the hex
     * values.
     */
    static final int CELL = 0x07040C, CELL_RIM = 0x8A2BE2, VIOLET = 0x4A2280, VIOLET_PALE = 0xCDB0FF;
    static final int GOLD = 0xFFC23A, GOLD_PALE = 0xFFEAA8, GOLD_DULL = 0x5E5034, AMBER = 0xFFA530;
    static final int AMBER_PALE = 0xFFDC96, BRONZE = 0xB06A24, AMBER_DEEP = 0x3E1E06, JELLY = 0xFFC860;
    static final int BROOD_V = 0x9A5AE0, SOUL = 0xDDF2A6, SOUL_DEEP = 0x9EC85A, LIFE = 0xE6F0A0;
    static final int GRIT = 0x9C8662, RESIN = 0xC07A26, DUST = 0x8E806A;
    static final int SHELL = 0x5A3A1E, WHITE = 0xFFFFFF;
    static final int SPACE = 0xEDE6FF, SPACE_DEEP = 0x140A26;
    static final int WARN = 0xFF6E9A, EMBER = 0xFF7A2E, EMBER_DEEP = 0x2A0C04;

    public static @Nullable Effect create(Vfx.Kind kind, Vfx.CueS2C cue) {
        return switch (kind) {
            case PELIOD_RISE -> new PeliodRise(cue);
            case PELIOD_TETHER -> new PeliodTether(cue);
            case BROOD_HATCH -> new BroodHatch(cue);
            case BROOD_BURST -> new BroodBurst(cue);
            case PELIOD_SAND -> new PeliodSand(cue);
            case PELIOD_PULL -> new PeliodPull(cue);
            case PELIOD_CHARGE -> new PeliodCharge(cue);
            case PELIOD_GALE -> new PeliodGale(cue);
            case PELIOD_BIRTH -> new PeliodBirth(cue);
            case PELIOD_SWOOP -> new PeliodSwoop(cue);
            case PELIOD_RESTORE -> new PeliodRestore(cue);
            case PELIOD_DEATH -> new PeliodDeath(cue);
            case ZELANUS_FORM -> new ZelanusForm(cue);
            case ZELANUS_AURA -> new ZelanusAura(cue);
            case ZELANUS_TELL -> new ZelanusTell(cue);
            case ZELANUS_SLASH -> new ZelanusSlash(cue);
            case ZELANUS_TAIL -> new ZelanusTail(cue);
            case ZELANUS_DASH -> new ZelanusDash(cue);
            case ZELANUS_BOLT -> new ZelanusBolt(cue);
            case ZELANUS_VIRUS -> new ZelanusVirus(cue);
            case ZELANUS_RESTORE -> new ZelanusRestore(cue);
            case ZELANUS_DRAIN -> new ZelanusDrain(cue);
            case ZELANUS_JAM -> new ZelanusJam(cue);
            case ZELANUS_SENSE -> new ZelanusSense(cue);
            case ZELANUS_DEATH -> new ZelanusDeath(cue);
            case BROOD_SCENT -> new BroodScent(cue);
            case PELIOD_PRISM -> new PeliodPrism(cue);
            case PELIOD_PRISM_HIT -> new PeliodPrismHit(cue);
            case PELIOD_PRISM_BREAK -> new PeliodPrismBreak(cue);
            case PELIOD_RIFT -> new PeliodRift(cue);
            case PELIOD_DOMAIN -> new PeliodDomain(cue);
            case PELIOD_METEOR_SKY -> new PeliodMeteorSky(cue);
            case PELIOD_METEOR -> new PeliodMeteor(cue);
            default -> null;
        };
    }

    // Hue in [0, 1) to a softened RGB colour; channels never drop below 30%.
    static int rainbow(float t) {
        // Wraps the hue into [0,1) so any float works. For example, 1.25 and -0.75 both become
        // 0.25, because floor(-0.75) is -1.
        t -= (float) Mth.floor(t);
        // Each channel is a triangle wave over six sextants of the hue, clamped to [0,1]. Red is
        // full at the ends of the range and zero across the middle third, while green and blue
        // peak at t=1/3 and t=2/3.
        float r = Draw.clamp01(Math.abs(t * 6f - 3f) - 1f);
        float gg = Draw.clamp01(2f - Math.abs(t * 6f - 2f));
        float b = Draw.clamp01(2f - Math.abs(t * 6f - 4f));
        // Lifts every channel from [0,1] into [0.3,1]. Worked example: t=0 gives raw 1, 0, 0,
        // which packs to 255, 76, 76, since 0.3*255 truncates to 76. t=1/3 gives 76, 255, 76.
        r = 0.3f + 0.7f * r; gg = 0.3f + 0.7f * gg; b = 0.3f + 0.7f * b;
        // Channels are truncated by the int casts, not rounded, and packed as 0xRRGGBB with no
        // alpha. Callers wrap the result in Draw.argb.
        return ((int)(r * 255f) << 16) | ((int)(gg * 255f) << 8) | (int)(b * 255f);
    }

    // A dark cell body with a violet glow around it.
    static void cell(Draw d, Vec3 at, float size, float a) {
        // Skips cells that would be invisible or have no size before any draw call is made.
        // Callers can pass a fading alpha down to zero without a separate check.
        if (a <= 0.004f || size <= 0.001f) return;
        // The additive rim glow is 2.6 times the cell size at 30% of the given alpha, so the
        // visible halo is much wider than the dark body.
        d.add(Tex.GLOW).sprite(at, size * 2.6f, 0f, Draw.argb(0.30f * a, CELL_RIM));
        // The dark body's alpha is 0.95 of the input, capped at 1. Callers passing an alpha above
        // about 1.05 still get a valid value.
        d.dark(Tex.ORB).sprite(at, size, 0f, Draw.argb(Math.min(1f, 0.95f * a), CELL));
    }

    /**
     * Draws a soft additive glow 2.2 times r at 30% alpha behind a sparkle of radius r turned by
     * tw. The sparkle's colour is col pushed a quarter of the way toward white. An alpha at or
     * below 0.004 draws nothing.
     */
    static void glint(Draw d, Vec3 at, float r, float tw, int col, float a) {
        if (a <= 0.004f) return;
        d.add(Tex.GLOW).sprite(at, r * 2.2f, 0f, Draw.argb(0.30f * a, col));
        d.add(Tex.SPARKLE).sprite(at, r, tw, Draw.argb(a, Draw.whiter(col, 0.25f)));
    }

    // Probes downwards from above the given height for a floor, falling back to the ground height.
    static double floor(@Nullable ClientLevel level, double x, double near, double z) {
        // Without a level there is nothing to probe, so the starting height comes back unchanged.
        if (level == null) return near;
        // Probes six heights: near+5, +2.6, +0.2, -2.2, -4.6 and -7.0. The next step, near-9.4,
        // falls below the near-8 limit. The first probe that finds a floor wins, so the highest
        // floor in that window is used.
        for (double y = near + 5.0; y >= near - 8.0; y -= 2.4) {
            double f = Ground.floorAt(level, x, y, z);
            // Ground.floorAt reports a miss as NaN, so only a real height ends the search early.
            if (!Double.isNaN(f)) return f;
        }
        // Reached only when all six probes missed; CharybdisFx.groundY then gives the height.
        return CharybdisFx.groundY(level, x, near, z, true);
    }

    /**
     * Keeps the point's x and z and replaces its y with the probed floor plus lift. The point's
     * own y is where the probe window is centred, so a point far from any floor relies on the
     * fallback.
     */
    static net.minecraft.world.phys.Vec3 onFloor(@Nullable ClientLevel level, net.minecraft.world.phys.Vec3 p, double lift) {
        return new net.minecraft.world.phys.Vec3(p.x, floor(level, p.x, p.y, p.z) + lift, p.z);
    }

    static net.minecraft.world.phys.Vec3 flat(net.minecraft.world.phys.Vec3 v) {
        // Drops the vertical component before normalising, so the result is a horizontal heading.
        net.minecraft.world.phys.Vec3 h = new net.minecraft.world.phys.Vec3(v.x, 0.0, v.z);
        // A vector within 0.001 of vertical has no usable heading, so it maps to +Z. Otherwise a
        // near-zero horizontal part would be normalised.
        return h.lengthSqr() < 1.0e-6 ? new net.minecraft.world.phys.Vec3(0.0, 0.0, 1.0) : h.normalize();
    }

    /**
     * Living entities use body yaw interpolated by partial tick. Mth.rotLerp takes the short way
     * across the 360-degree wrap, so the body never spins the long way round.
     */
    static float yaw(net.minecraft.world.entity.Entity e, float pt) {
        // Entities that are not living fall back to getYRot with no interpolation.
        return e instanceof net.minecraft.world.entity.LivingEntity l
                ? Mth.rotLerp(pt, l.yBodyRotO, l.yBodyRot) : e.getYRot();
    }

    // Dust drifting along a lane, growing towards its head.
    static void laneTell(Draw d, CharybdisFx.Lane lane, Vec3 way, float half, float head, float a, float urge,
            float time, int edge, int chevron, int under, float day) {
        // Nothing is drawn once the warning alpha has faded below 0.01.
        if (a <= 0.01f) return;
        // The lane direction turned a quarter turn in the horizontal plane, used to scatter dust
        // across the lane's width.
        Vec3 side = new Vec3(-way.z, 0.0, way.x);
        // The base dust colour is blended 25% toward the caller's edge colour, so each effect's
        // warning dust carries its own tint.
        int dust = Draw.lerpRgb(0xA89C8C, edge, 0.25f);
        for (int i = 0; i < 14; i++) {
            // Fourteen dust particles evenly spaced along the lane, each looping every 25 ticks
            // (1/0.04). Multiplying by head keeps them inside the stretch of lane revealed so far,
            // so the dust front grows with head.
            float u = (i / 14f + time * 0.04f) % 1f * head;
            // (rand - 0.5) centres the sideways offset on the lane. The spread scales with half,
            // so a wider lane scatters its dust wider.
            float off = (Draw.rand(i, 7, 3) - 0.5f) * 1.6f * half;
            // Lane.at takes the distance fraction u and a lift. Here the lift varies per particle
            // between 0.25 and 0.55.
            Vec3 p = lane.at(u, 0.25 + 0.3 * Draw.rand(i, 7, 4)).add(side.scale(off));
            // grow is the particle's position as a fraction of the revealed length. For example,
            // head 0.5 and u 0.25 give grow 0.5. The 0.05 floor avoids dividing by a zero head on
            // the first frames.
            float grow = u / Math.max(0.05f, head);
            // Particles whose nearFade result is zero are skipped entirely, so dust at the camera
            // does not fill the view.
            float near = EvolvedFxB.nearFade(d, p, 1f, 2.5f);
            if (near > 0f) {
                // Size grows from 0.5 to 1.4 and the frame index from 0 to 14 as a particle nears
                // the head. The alpha peaks in the middle of the revealed part through hump and is
                // scaled by urge so the warning can pulse.
                Paint.sprite(d, Tex.SMOKE, false, p, 0.5f + 0.9f * grow, time * 0.03f + i, (int) (grow * 14f), dust,
                        0.45f * a * urge * Draw.hump(grow) * near);
            }
        }
    }

    // Pose frame for an upright body, built from its bones with fallbacks scaled to its height.
    static final class Lord {
        /**
         * Defaults face +Z with left +X. They stand until the first at() call with an actor, and
         * at() keeps the previous fwd, left and yaw when called with a null actor.
         */
        net.minecraft.world.phys.Vec3 feet = net.minecraft.world.phys.Vec3.ZERO, fwd = new net.minecraft.world.phys.Vec3(0,0,1), left = new net.minecraft.world.phys.Vec3(1,0,0);
        net.minecraft.world.phys.Vec3 mid = net.minecraft.world.phys.Vec3.ZERO, chest = net.minecraft.world.phys.Vec3.ZERO, head = net.minecraft.world.phys.Vec3.ZERO;
        net.minecraft.world.phys.Vec3 handR = net.minecraft.world.phys.Vec3.ZERO, handL = net.minecraft.world.phys.Vec3.ZERO, tail = net.minecraft.world.phys.Vec3.ZERO;
        /**
         * h is the body height that scales the offsets. 3.2 is also the reference height, so h/3.2
         * in point() and ornament() is 1 for a body of default height.
         */
        float h = 3.2f, yaw;

        /**
         * Mutates this frame and returns it, so callers can read one point straight off the call.
         * Every field then reflects the partial tick passed in.
         */
        Lord at(net.minecraft.world.entity.@Nullable Entity actor, float pt, net.minecraft.world.phys.Vec3 fallback) {
            if (actor != null) {
                feet = actor.getPosition(pt); yaw = ZelanusFx.yaw(actor, pt);
                // With pitch 0, directionFromRotation gives a horizontal unit forward. Yaw minus
                // 90 degrees turns it toward the body's left, so yaw 0 gives fwd (0,0,1) and left
                // (1,0,0).
                fwd = net.minecraft.world.phys.Vec3.directionFromRotation(0f, yaw);
                left = net.minecraft.world.phys.Vec3.directionFromRotation(0f, yaw - 90f);
                // The hitbox height is clamped so an odd box cannot collapse or inflate the pose.
                // A 6-block box is treated as 4.5, and a 1-block box as 1.5.
                h = Mth.clamp(actor.getBbHeight(), 1.5f, 4.5f);
            } else feet = fallback;
            // mid is plain half height above the feet, not a bone; it is the centre several
            // effects aim glows and threads at.
            mid = feet.add(0, h * 0.5, 0);
            // Every bone lookup is handed a point laid out from feet, fwd, left and h. The chest
            // is 68% of the height up and 0.15 ahead of the feet.
            chest = CharybdisFx.bone(actor, "fx_chest", pt, feet.add(0, h * 0.68, 0).add(fwd.scale(0.15)));
            head  = CharybdisFx.bone(actor, "fx_head", pt, feet.add(0, h * 0.92, 0).add(fwd.scale(0.10)));
            // The minus sign on left puts handR 0.65 to the body's right, mirroring handL. Both
            // hands sit 0.45 ahead at 45% of the height.
            handR = CharybdisFx.bone(actor, "fx_hand_r", pt, feet.add(0, h * 0.45, 0).add(fwd.scale(0.45)).add(left.scale(-0.65)));
            handL = CharybdisFx.bone(actor, "fx_hand_l", pt, feet.add(0, h * 0.45, 0).add(fwd.scale(0.45)).add(left.scale(0.65)));
            // The tail point uses fixed offsets, 0.5 up and 1.6 behind, that do not scale with h.
            tail  = CharybdisFx.bone(actor, "fx_tail", pt, feet.add(0, 0.5, 0).add(fwd.scale(-1.6)));
            return this;
        }

        // A random point around the body's vertical axis, widest at mid height.
        net.minecraft.world.phys.Vec3 point(long seed, int i, float sway) {
            // t is 0.08 plus 0.88 times the rand value. Points therefore stay between 8% and 96%
            // of the height, off the soles and the crown.
            float t = 0.08f + 0.88f * Draw.rand(seed, i, 401);
            // sway adds a per-point signed angle offset. Passing a time-based sway makes points
            // orbit the axis, some clockwise and some not.
            float ang = Draw.rand(seed, i, 402) * Mth.TWO_PI + sway * Draw.signed(seed, i, 403);
            // The radius peaks where t*1.25 is 0.5, at t=0.4, and drops back to 0.28 from t=0.8 up
            // because of the clamp. At h=3.2 it is 0.5 at t=0.4 and 0.28 near the head; h/3.2
            // scales it for other heights.
            float r = (0.28f + 0.22f * Mth.sin(Mth.PI * Mth.clamp(t * 1.25f, 0f, 1f))) * h / 3.2f;
            net.minecraft.world.phys.Vec3 axis = feet.add(0, h * t, 0);
            // The forward component is squashed to 0.7 of the radius, so the cloud of points is an
            // ellipse wider side to side than front to back.
            return axis.add(fwd.scale(Mth.cos(ang) * r * 0.7)).add(left.scale(Mth.sin(ang) * r));
        }

        // Above the head, front of the chest, both shoulders, then between each hand and the chest.
        net.minecraft.world.phys.Vec3 ornament(int i) {
            // s scales ornament offsets with body height, like point() does; s is 1 at the
            // reference height 3.2.
            float s = h / 3.2f;
            // i%6 lets callers pass any index; slot numbers repeat every six.
            return switch (i % 6) {
                case 0 -> head.add(0, 0.25 * s, 0);
                case 1 -> chest.add(fwd.scale(0.25 * s));
                case 2 -> chest.add(left.scale(0.5 * s)).add(0, 0.30 * s, 0);
                case 3 -> chest.add(left.scale(-0.5 * s)).add(0, 0.30 * s, 0);
                // lerp 0.3 puts the point 30% of the way from the hand toward the chest.
                case 4 -> handL.lerp(chest, 0.3);
                default -> handR.lerp(chest, 0.3);
            };
        }
    }

    /**
     * Pose frame for a long, winged body: mouth ahead, abdomen tip behind, a top point and two
     * wings. The layout uses fixed distances around the feet rather than scaling by hitbox height.
     */
    static final class Queen {
        net.minecraft.world.phys.Vec3 feet = net.minecraft.world.phys.Vec3.ZERO, fwd = new net.minecraft.world.phys.Vec3(0,0,1), left = new net.minecraft.world.phys.Vec3(1,0,0);
        net.minecraft.world.phys.Vec3 mid = net.minecraft.world.phys.Vec3.ZERO, mouth = net.minecraft.world.phys.Vec3.ZERO, tip = net.minecraft.world.phys.Vec3.ZERO;
        net.minecraft.world.phys.Vec3 wingL = net.minecraft.world.phys.Vec3.ZERO, wingR = net.minecraft.world.phys.Vec3.ZERO, top = net.minecraft.world.phys.Vec3.ZERO;
        /**
         * yaw, like fwd and left, keeps its last value when at() runs without an actor.
         */
        float yaw;

        /**
         * Mutates and returns this like Lord.at. With a null actor only the feet move to the
         * fallback, and the previous facing is kept.
         */
        Queen at(net.minecraft.world.entity.@Nullable Entity actor, float pt, net.minecraft.world.phys.Vec3 fallback) {
            if (actor != null) {
                feet = actor.getPosition(pt); yaw = ZelanusFx.yaw(actor, pt);
                fwd = net.minecraft.world.phys.Vec3.directionFromRotation(0f, yaw);
                left = net.minecraft.world.phys.Vec3.directionFromRotation(0f, yaw - 90f);
            } else feet = fallback;
            // mid is a fixed 1.6 above the feet. Several effects pass pos.add(0,-1.6,0) as the
            // fallback, so with no entity the feet sit 1.6 below pos and mid lands back on pos.
            mid   = feet.add(0, 1.6, 0);
            // The fallback mouth is 4 ahead at mid height and the abdomen tip 5 behind at 0.8 up,
            // so the body spans about 9 blocks.
            mouth = CharybdisFx.bone(actor, "fx_mouth", pt, feet.add(fwd.scale(4.0)).add(0, 1.6, 0));
            tip   = CharybdisFx.bone(actor, "fx_abdomen", pt, feet.add(fwd.scale(-5.0)).add(0, 0.8, 0));
            top   = CharybdisFx.bone(actor, "fx_top", pt, feet.add(0, 3.3, 0));
            // wingL goes along +left and wingR along -left, the same side convention as Lord's
            // hands. Both wings sit 0.8 behind the feet and 3.2 up.
            wingL = CharybdisFx.bone(actor, "fx_wing_l", pt, feet.add(left.scale(4.0)).add(fwd.scale(-0.8)).add(0, 3.2, 0));
            wingR = CharybdisFx.bone(actor, "fx_wing_r", pt, feet.add(left.scale(-4.0)).add(fwd.scale(-0.8)).add(0, 3.2, 0));
            return this;
        }

        net.minecraft.world.phys.Vec3 spine(float t) {
            // Maps t in 0..1 along a two-piece line: 0..0.55 runs tip to mid and 0.55..1 runs mid
            // to mouth, so mid sits at t=0.55. For example, t=0.275 is half way from tip to mid
            // and t=0.775 half way from mid to mouth.
            return t < 0.55f ? tip.lerp(mid, t / 0.55f) : mid.lerp(mouth, (t - 0.55f) / 0.45f);
        }

        // Fills the body's volume, not its outline.
        net.minecraft.world.phys.Vec3 point(long seed, int i) {
            // t picks a spot along the whole spine, so points cover abdomen, body and head.
            float t = Draw.rand(seed, i, 501);
            float r = 0.4f + 1.1f * Mth.sin(Mth.PI * t);            // widest in the middle, tapering at both ends
            // Offsets go sideways along left and vertically at 70% of r, with signed terms putting
            // points on both sides, so the cloud is flatter than it is wide. At t=0.5 r is 1.5, at
            // either end 0.4.
            return spine(t).add(left.scale(Draw.signed(seed, i, 502) * r))
                    .add(0, Draw.signed(seed, i, 503) * r * 0.7, 0);
        }

        /**
         * t runs from the top point (0) to the chosen wing bone (1). s pushes the point back along
         * -fwd by s*(1.6-0.8t), 1.6*s at the root and 0.8*s at the tip, which sweeps the wing
         * plane backward. The parameter named left selects the side and shadows the field.
         */
        net.minecraft.world.phys.Vec3 wing(boolean left, float t, float s) {
            return top.lerp(left ? wingL : wingR, t).add(fwd.scale(-s * (1.6f - 0.8f * t)));
        }
    }

    /**
     * Peliod's rise, in order: a ground charge with spreading cracks for 50 ticks, then a burst of
     * debris and dust at BURST, a wing flare of rainbow glints at FLARE, and three shockwave rings
     * from the mouth at SCREECH.
     */
    static final class PeliodRise extends Effect {
        /**
         * Beat ages in ticks. They are floats so they mix with the float render time, and update
         * compares age with their int casts.
         */
        private static final float BURST = 50, FLARE = 110, SCREECH = 120;

        /**
         * k scales lengths to size relative to 9, and defaults to 1 when size is not positive.
         */
        private final float k;
        /**
         * Eight crack polylines. They are built in the constructor at pos's height and snapped to
         * the floor on the first render, when a level is available.
         */
        private final Vec3[][] cracks = new Vec3[8][];
        private final Queen q = new Queen();
        /**
         * Created on the first frame at or after BURST and kept, so the debris pieces are laid out
         * once and animate from then on.
         */
        @Nullable
        private Debris debris;
        /**
         * Guards the one-time floor snap of the crack points.
         */
        private boolean laid;
        /**
         * Mouth position and cry direction, refreshed in every update and used by render to aim
         * the screech rings.
         */
        private Vec3 cry = Vec3.ZERO;
        private Vec3 cryDir = Draw.UP;

        PeliodRise(Vfx.CueS2C c) {
            super(c);
            // With the size-9 reference, k is 1; size 18 doubles every length that uses k.
            k = size > 0 ? size / 9.0F : 1.0F;
            for (int i = 0; i < cracks.length; i++) {
                // Eight directions a full turn apart, each jittered by 0.35 times signed(i,1), so
                // the crack star is not perfectly regular.
                float a = i * Mth.TWO_PI / cracks.length + 0.35F * signed(i, 1);
                // Crack length is 8 plus 6 times the rand term, times k, so between 8 and 14
                // blocks at k=1.
                float len = (8.0F + 6.0F * rand(i, 2)) * k;
                // Each crack gets its own seed, seed+37i, so its jagged shape stays the same from
                // frame to frame.
                cracks[i] = Paint.bolt(seed + i * 37L, pos,
                        pos.add(Mth.cos(a) * len, 0, Mth.sin(a) * len), 3, 0.22F);
            }
            // Darken the screen for the build-up.
            Screen.gloom(0x140A04).at(pos, 70).strength(0.4F).time(10, 120, 40).play();
            // A short vignette inside the longer gloom; both start from the constructor.
            Screen.vignette(0x0A0502).at(pos, 50).strength(0.3F).time(15, 30, 20).play();
        }

        @Override
        protected int tail() {
            // Thirty extra ticks past life; render's ground glow and embers fade over life-20 to
            // life+20 within that span.
            return 30;
        }

        @Override
        protected void update() {
            Entity c = entity();
            // The pose is rebuilt at partial tick 1, the end-of-tick pose, while render rebuilds
            // it with the frame's partial tick.
            q.at(c, 1.0F, pos);
            // The screech rings start at the mouth point of this tick's pose.
            cry = q.mouth;
            // The mouth anchor is looked up separately because only its forward direction is
            // needed. Without an entity there is no anchor.
            BoneAnchors.Anchor m = c == null ? null : BoneAnchors.get(c, "fx_mouth");
            // Without a mouth bone, aim the cry mostly upward, tilted along the facing.
            cryDir = m != null ? m.forward() : q.fwd.scale(0.4).add(0, 1, 0).normalize();
            // Every 8 ticks from age 8 to 48 a quake grows with age: strength 0.25+0.5*age/50, so
            // 0.33 at age 8 and 0.73 at age 48.
            if (age > 4 && age < BURST && age % 8 == 0)
                CharybdisFx.quake(pos, 30, 0.25F + 0.5F * age / BURST, 8);
            // BURST is cast to int because age counts whole ticks. The downward camera kick only
            // reaches viewers within 30 blocks of pos.
            if (age == (int) BURST) {
                Screen.flash(0xFFDC96).at(pos, 60).strength(0.45F).time(0, 2, 8).play();
                Screen.fov(5).at(pos, 50).time(1, 5, 10).play();
                CharybdisFx.quake(pos, 60, 1.8F, 26);
                Vec3 v = CharybdisFx.viewer();
                if (v != null && v.distanceTo(pos) < 30)
                    Shake.kick(v, new Vec3(0, -1, 0), 2.0F, 9);
            }
            // The flare flash is centred on the top point, where the wings meet.
            if (age == (int) FLARE)
                Screen.burst(0xFFF2DC).at(q.top, 60).strength(0.32F).time(0, 1, 5).play();
            // The screech pairs a radial blur with a narrowing FOV and a quake, all centred on the
            // cry point.
            if (age == (int) SCREECH) {
                Screen.radial(0.35F).at(cry, 50).time(0, 3, 8).play();
                Screen.fov(-4).at(cry, 50).time(1, 0, 8).play();
                CharybdisFx.quake(cry, 50, 1.4F, 20);
            }
        }

        @Override
        protected void render(Draw d) {
            // Floor snapping and daylight need the level, so nothing draws without one.
            if (level == null) return;
            float time = time(d);
            float day = DisintegrationFx.daylight(level);
            // The snap runs on the first frame, since the constructor has no level access. Each
            // crack point is replaced by the floor point under it lifted 0.1.
            if (!laid) {
                laid = true;
                for (Vec3[] c : cracks)
                    for (int i = 0; i < c.length; i++) c[i] = ZelanusFx.onFloor(level, c[i], 0.1);
            }
            Entity e = entity();
            // Render uses the frame's partial tick so wing points track the model smoothly between
            // ticks.
            q.at(e, d.partialTick, pos);
            // Ground decals sit 0.06 above pos to keep clear of the floor surface.
            Vec3 g = pos.add(0, 0.06, 0);
            // Charge-up swirl grows until the burst, then fades out.
            float ch = Draw.ramp(time, 0, 12) * (1 - Draw.ramp(time, BURST, BURST + 10));
            if (ch > 0.01F) {
                // build grows from 0 at tick 0 to 1 at BURST and drives how large and bright the
                // charge becomes.
                float build = Draw.ramp(time, 0, BURST);
                // Two void swirls turn the same way at different speeds, -0.08 and -0.12 rad per
                // tick. They grow from 2.4k and 1.8k by 1.4k and 1.2k as build reaches 1.
                d.alpha(Tex.VOID_SWIRL).ground(g, (2.4F + 1.4F * build) * k, -time * 0.08F,
                        Draw.argb(0.6F * ch, 0x3E1E06));
                d.add(Tex.VOID_SWIRL).ground(g.add(0, 0.01, 0), (1.8F + 1.2F * build) * k, -time * 0.12F + 1,
                        Draw.argb((0.25F + 0.35F * build) * ch, 0xFFA530));
                // The glow flickers between 0.8 and 1.0 of its strength through sin(time*0.6).
                d.add(Tex.GLOW).ground(g, 5 * k, 0,
                        Draw.argb((0.15F + 0.3F * build) * ch * (0.8F + 0.2F * Mth.sin(time * 0.6F)), 0xFFA530));
                // Cracks spread outward along the ground, one segment at a time.
                for (int i = 0; i < cracks.length; i++) {
                    Vec3[] line = cracks[i];
                    // Crack i starts growing at tick 8+2i and finishes at 40+i, so later cracks
                    // start later and grow faster. head is a segment count; a fraction means the
                    // last drawn segment is partial.
                    float head = Draw.easeOut(Draw.ramp(time, 8 + i * 2, 40 + i)) * (line.length - 1);
                    // Full segments draw while s+1 ≤ head. The segment holding the head is lerped
                    // by head-s, so the crack front moves smoothly instead of in jumps.
                    for (int s = 0; s + 1 < line.length && s < head; s++) {
                        Vec3 a = line[s];
                        Vec3 b = s + 1 <= head ? line[s + 1] : line[s].lerp(line[s + 1], head - s);
                        // Each segment draws twice, a wide 0.9 glow and a narrow 0.3 core, lying
                        // flat with UP as the facing normal.
                        EpicB.flatStreak(d.add(Tex.BEAM_GLOW), a, b, Draw.UP, 0.9F,
                                Draw.argb(0.45F * ch, 0xFFA530), Draw.argb(0.45F * ch, 0xFFA530));
                        EpicB.flatStreak(d.add(Tex.BEAM_CORE), a, b, Draw.UP, 0.3F,
                                Draw.argb(0.9F * ch, 0xFFDC96), Draw.argb(0.9F * ch, 0xFFDC96));
                    }
                }
                // Dust and rock chips thrown up from the charge area.
                Paint.stream(time, 0.3F, 16, BURST, (i, f, dt) -> {
                    // Each dust or rock piece gets a random angle and a start radius up to 2.6k.
                    // The sqrt spreads them evenly over the disc's area rather than bunching them
                    // at the centre.
                    float ang = rand(i, 3) * Mth.TWO_PI;
                    float r = 2.6F * k * Mth.sqrt(rand(i, 4));
                    // The upward speed grows with the index i, so pieces emitted later rise
                    // faster. The multiplier is 0.5+0.006i, reaching 0.8 at i=50.
                    float up = (0.25F + 0.35F * rand(i, 5)) * (0.5F + i * 0.3F / BURST);
                    float out = 0.06F + 0.06F * rand(i, 6);
                    // Pieces move outward at out per tick and follow a parabola up: 0.2 + up*dt -
                    // 0.04*dt². With up 0.4 one peaks at dt 5, about 1.2 above pos.
                    Vec3 p = pos.add(Mth.cos(ang) * (r + out * dt), 0.2 + up * dt - 0.04 * dt * dt,
                            Mth.sin(ang) * (r + out * dt));
                    // Pieces that drop below the start height are not drawn, since the parabola
                    // would carry them into the floor.
                    if (p.y < pos.y) return;
                    // Every third piece is a smoke puff in RESIN or GRIT. The rest are rock chips
                    // whose texture frame cycles through EpicC.BARE_ROCK and fade over the last
                    // 30% of life.
                    if (i % 3 == 0)
                        Paint.sprite(d, Tex.SMOKE, false, p, 0.8F + 1.4F * f, ang, (int) (f * 15),
                                i % 2 == 0 ? 0xC07A26 : 0x9C8662, 0.5F * Draw.hump(f));
                    else
                        Paint.sprite(d, Tex.ROCKS, false, p, 0.12F + 0.1F * rand(i, 7), dt * 0.4F + i,
                                EpicC.BARE_ROCK[i % EpicC.BARE_ROCK.length], 0xC8B48C, 1 - Draw.ramp(f, 0.7F, 1));
                });
                // Smoke spiralling inward and down toward the centre.
                for (int i = 0; i < 14; i++) {
                    // Each of the 14 puffs loops every 1/0.03 ≈ 33 ticks, offset by its rand
                    // phase. ph runs 0 to 1 as the puff travels.
                    float ph = ((time * 0.03F) + rand(i, 8)) % 1.0F;
                    float ang = rand(i, 9) * Mth.TWO_PI + ph * 1.2F;
                    // Over one loop the radius shrinks from 7k to 1.5k while the angle advances
                    // 1.2 rad, so the puffs spiral inward.
                    float r = (7.0F - 5.5F * ph) * k;
                    // Height falls with ph and with the radius relative to 7k, so puffs sink
                    // toward the floor as they near the centre.
                    Vec3 p = pos.add(Mth.cos(ang) * r, 0.3 + 2.6 * (1 - ph) * (r / (7.0F * k)),
                            Mth.sin(ang) * r);
                    Paint.sprite(d, Tex.SMOKE, false, p, 0.9F, ang, 4 + i % 6, 0x9C8662,
                            0.35F * ch * Draw.hump(ph));
                }
            }
            // Burst: debris, dust and a rising smoke column.
            float t = time - BURST;
            // t counts ticks since BURST, so everything in this block starts at the burst.
            if (t >= 0) {
                // Built once; later frames just advance the same debris by t.
                if (debris == null) debris = new Debris(level, pos, seed, 40, 0.5F, 0.9F, 0.5F * k);
                debris.draw(d, t, 1.0F);
                // The seed offsets (seed+4, +5, +6) keep the burst, the puff rings and the cracks
                // from sharing random patterns.
                EpicB.debris(d, seed, pos, t, 28, 0.45F, 1.3F, 0.35F * k, 1.3F * k, 30);
                EpicB.peak(d, pos.add(0, 2, 0), t, 5 * k, 0xFFDC96, 1.0F);
                GroundBurst.burst(d, seed + 4, pos, 9 * k, t, 60, 0x8E806A, 0.85F, true);
                GroundBurst.puffs(d, seed + 5, pos, time, BURST, 34, 3 * k, 22 * k, 24, 0x8E806A, 0.75F);
                GroundBurst.puffs(d, seed + 6, pos, time, BURST + 6, 40, 2 * k, 14 * k, 18, 0x9C8662, 0.6F);
                // A 40-tick column of 14 smoke puffs. Each rises with easeOut from 1 to between 3
                // and 11 blocks, swelling from 2.5k to 6.5k as it fades.
                if (t < 40) {
                    float f = t / 40.0F;
                    for (int i = 0; i < 14; i++) {
                        float ang = rand(i, 10) * Mth.TWO_PI;
                        float r = 1.5F * k * rand(i, 11);
                        Vec3 p = pos.add(Mth.cos(ang) * r, 1.0F + (2.0F + 8.0F * rand(i, 12)) * Draw.easeOut(f),
                                Mth.sin(ang) * r);
                        Paint.sprite(d, Tex.SMOKE, false, p, (2.5F + 4.0F * f) * k, ang + i, (int) (f * 15),
                                i % 3 == 0 ? 0xC07A26 : 0x8E806A, 0.6F * (1 - f));
                    }
                }
                // Lingering ground glow and embers until the effect ends.
                float bg = Draw.ramp(t, 0, 6) * (1 - Draw.ramp(time, life - 20, life + 20));
                // bg rises over 6 ticks after the burst and fades across life-20 to life+20, so
                // the ground glow outlasts the smoke.
                d.add(Tex.GLOW).ground(g, 4.5F * k, 0, Draw.argb(0.35F * bg, 0xFFA530));
                EpicB.embers(d, seed + 3, pos, time, BURST, life, 3 * k, 5, 0.14F, 0xFFDC96, bg);
            }
            // Wing flare with rainbow glints.
            float ft = time - FLARE;
            // The flare block runs for 50 ticks. pk peaks at 3 ticks and is gone by 18, while the
            // glint burst keeps going.
            if (ft >= 0 && ft < 50) {
                float pk = Draw.easeOut(Draw.ramp(ft, 0, 3)) * (1 - Draw.ramp(ft, 3, 18));
                for (int s = 0; s < 2; s++) {
                    Vec3 w = s == 0 ? q.wingL : q.wingR;
                    // Each wing's flare takes a rainbow hue half a cycle from the other side,
                    // drifting with time.
                    d.add(Tex.FLARE).sprite(w, 7 * k * pk, ft * 0.04F + s,
                            Draw.argb(0.85F * pk, rainbow(time * 0.02F + s * 0.5F)));
                    d.add(Tex.RAYS).sprite(w, 9 * k * pk, -ft * 0.03F, Draw.argb(0.4F * pk, 0xFFFFFF));
                    // In daylight a dark alpha-blended glow sits behind each wing so the additive
                    // flare still reads against a bright sky.
                    if (day > 0.01F)
                        d.alpha(Tex.GLOW).sprite(w, 4 * k * pk, 0, Draw.argb(0.25F * day * pk, 0x3E1E06));
                }
                Paint.burst(ft, 60, 40, 4, seed + 9, (i, f, dt) -> {
                    boolean l = i % 2 == 0;
                    // Even indices use the left wing and odd indices the right. The t term keeps
                    // glints at least 20% of the way out from the top point.
                    Vec3 o = q.wing(l, 0.2F + 0.8F * rand(i, 13), rand(i, 14));
                    Vec3 v = Draw.dir(seed, i + 300);
                    // Each glint drifts along its own fixed random direction at 0.09 per tick and
                    // sinks 0.012 per tick.
                    Vec3 p = o.add(v.scale(dt * 0.09)).add(0, -0.012 * dt, 0);
                    glint(d, p, 0.3F, dt * 0.1F + i, rainbow(rand(i, 15) + dt * 0.01F),
                            (1 - f) * (0.6F + 0.4F * CharybdisFx.twinkle(time, i, 0.6F)));
                });
            }
            // Screech: three expanding shockwave rings along the cry direction.
            for (int r = 0; r < 3; r++) {
                // Ring r starts 4 ticks after the previous one, at SCREECH, +4 and +8, and each
                // runs for 18 ticks. Outside the open interval (0,1) it is skipped.
                float f = Draw.ramp(time, SCREECH + r * 4, SCREECH + r * 4 + 18);
                if (f <= 0 || f >= 1) continue;
                // The radius eases out from 1 to 15, so the rings expand fast and then slow.
                float rad = 1 + 14 * Draw.easeOut(f);
                // The ring centre slides along the cry direction by 30% of its radius, so larger
                // rings sit further out along the cry.
                Vec3 c = cry.add(cryDir.scale(rad * 0.3));
                // The first ring is brighter, at 0.7 against 0.45, and every ring fades linearly
                // as it grows.
                float a = (1 - f) * (r == 0 ? 0.7F : 0.45F);
                // The daylight backing ring is 2% larger than the bright one, so a dark rim shows
                // around it.
                if (day > 0.01F)
                    d.alpha(Tex.SHOCKWAVE).flat(c, cryDir, rad * 1.02F, r, Tex.FULL,
                            Draw.argb(0.3F * day * a, 0x3E1E06));
                d.add(Tex.SHOCKWAVE).flat(c, cryDir, rad, r, Tex.FULL, Draw.argb(a, 0xFFDC96));
            }
        }
    }

    /**
     * A glowing tether from the top of one entity to the abdomen tip of a second, the target. It
     * stays while both exist and fades out once either is removed.
     */
    static final class PeliodTether extends Effect {
        private final Queen q = new Queen();

        PeliodTether(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected boolean fadesOnEnd() {
            // Returning true lets the tether fade out through ending(d) rather than vanish.
            return true;
        }

        @Override
        protected int tail() {
            return 2;
        }

        @Override
        protected void update() {
            // Ends once either of the two linked entities is gone.
            Entity a = entity(), b = target();
            // endedAt is set only once, on the first update where either end is missing or
            // removed; render then fades by ending(d).
            if ((a == null || a.isRemoved() || b == null || b.isRemoved()) && endedAt < 0) endedAt = age;
        }

        @Override
        protected void render(Draw d) {
            Entity cl = entity(), qe = target();
            // A missing end only skips this frame's drawing; update decides when the effect
            // actually ends.
            if (cl == null || qe == null || level == null) return;
            float time = time(d);
            // Fades in over 5 ticks, out over the last 5 of life, and by ending(d) once an end has
            // gone.
            float a = Draw.ramp(time, 0, 5) * (1 - Draw.ramp(time, life - 5, life)) * ending(d);
            if (a <= 0.004F) return;
            float day = DisintegrationFx.daylight(level);
            // The start point is the top bone of the first entity, with 95% of its hitbox height
            // as the lookup's fallback point.
            Vec3 from = CharybdisFx.bone(cl, "fx_top", d.partialTick,
                    cl.getPosition(d.partialTick).add(0, cl.getBbHeight() * 0.95, 0));
            // The target end uses the Queen frame's abdomen tip, with the target's own position as
            // the feet.
            Vec3 to = q.at(qe, d.partialTick, qe.getPosition(d.partialTick)).tip;
            double dist = from.distanceTo(to);
            // The control point rises 2 plus 12% of the tether's length and bobs ±0.4, phased by
            // seed%7 so tethers cast together do not move in step. A 20-block tether bows up 4.4 ±
            // 0.4.
            Vec3 bend = from.lerp(to, 0.5).add(0, 2.0 + dist * 0.12 + 0.4 * Mth.sin(time * 0.08F + seed % 7), 0);
            Vec3 side = to.subtract(from).cross(Draw.UP);
            // A vertical tether has no cross product with UP, so +X stands in as the sideways
            // axis.
            side = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();
            // bend2 swings ±0.6 sideways and hangs 0.4 lower, giving the second strand its own
            // slower-moving curve.
            Vec3 bend2 = bend.add(side.scale(0.6 * Mth.sin(time * 0.13F))).add(0, -0.4, 0);
            // In daylight a wider dark strand is drawn under the glowing ones so they still stand
            // out against a bright sky.
            if (day > 0.01F)
                Paint.strand(d, Tex.THREAD, false, from, bend, to, 18, 0.30F, 0x3E1E06, 0.45F * day * a,
                        time * 0.25F, 0.08F, 0.08F);
            // The main AMBER strand follows bend; the thinner BROOD_V strand follows bend2 at a
            // different texture scroll speed.
            Paint.strand(d, Tex.THREAD, true, from, bend, to, 18, 0.22F, 0xFFA530, 0.75F * a,
                    time * 0.25F, 0.08F, 0.08F);
            Paint.strand(d, Tex.THREAD, true, from, bend2, to, 18, 0.14F, 0x9A5AE0, 0.6F * a,
                    time * 0.18F, 0.08F, 0.08F);
            // Motes travelling along both strands.
            for (int k = 0; k < 4; k++) {
                // Four motes a quarter cycle apart, each crossing in about 45 ticks (1/0.022).
                // Even motes ride the first curve and odd ones the second.
                float u = ((time * 0.022F + k / 4.0F)) % 1.0F;
                Vec3 p = Paint.curve(from, k % 2 == 0 ? bend : bend2, to, u);
                // hump fades each mote in at the start and out at the end of its path, so motes
                // never pop in at either end.
                d.add(Tex.GLOW).sprite(p, 1.1F, 0, Draw.argb(0.55F * a * Draw.hump(u),
                        k % 2 == 0 ? 0xFFA530 : 0x9A5AE0));
                d.add(Tex.SPARKLE).sprite(p, 0.5F, time * 0.1F + k,
                        Draw.argb(0.9F * a * Draw.hump(u), 0xFFDC96));
            }
            // Pulsing glow at both ends.
            float pulse = 0.7F + 0.3F * Mth.sin(time * Mth.TWO_PI / 40);
            // The start glow pulses in size, the end glow in alpha, with a 40-tick period from
            // time*2π/40.
            d.add(Tex.GLOW).sprite(from, 1.6F * pulse, 0, Draw.argb(0.5F * a, 0xFFA530));
            d.add(Tex.GLOW).sprite(to, 1.4F, 0, Draw.argb(0.4F * a * pulse, 0xFFA530));
        }
    }

    /**
     * A sac on the entity's top swells and throbs for SPLIT ticks, then splits into droplets and
     * sparkles and leaves a stain and glow under the feet.
     */
    static final class BroodHatch extends Effect {
        /**
         * The split happens at tick 16.
         */
        private static final float SPLIT = 16;

        BroodHatch(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected int tail() {
            return 14;
        }

        @Override
        protected void render(Draw d) {
            if (level == null) return;
            float time = time(d);
            Entity e = entity();
            // pos is the fallback for the top bone, so without an entity the sac forms at pos.
            Vec3 top = CharybdisFx.bone(e, "fx_top", d.partialTick, pos);
            // Without an entity the feet come from the floor under pos.
            Vec3 feet = e != null ? e.getPosition(d.partialTick) : ZelanusFx.onFloor(level, pos, 0);
            // front is 1.6 ahead along the entity's yaw, or +X without one; the sparkles stream
            // toward it.
            Vec3 front = e != null ? feet.add(Vec3.directionFromRotation(0, e.getYRot()).scale(1.6))
                    : feet.add(1.6, 0, 0);
            // The sac is offset from the top by per-effect signed terms (index 0), which are the
            // same every frame, so it does not wander.
            Vec3 sac = top.add(signed(0, 1) * 0.35, -0.3, signed(0, 2) * 0.35);
            // Sac swelling and throbbing before it splits.
            float sw = Draw.ramp(time, 0, SPLIT);
            // The sac keeps drawing 2 ticks past the split, overlapping the peak flash.
            if (time < SPLIT + 2) {
                // The throb speeds up from 0.4 to 1.6 rad per tick as sw goes from 0 to 1, and
                // swings the size ±25%.
                float throb = 0.75F + 0.25F * Mth.sin(time * (0.4F + 1.2F * sw));
                d.add(Tex.GLOW).sprite(sac, (0.8F + 1.2F * sw) * throb, 0, Draw.argb(0.6F, 0xFFA530));
                d.add(Tex.GLOW).sprite(sac, (0.4F + 0.5F * sw) * throb, 0, Draw.argb(0.7F, 0xFFDC96));
                // Six sparks sit on a shell 0.35 to 0.55 out from the sac, brightening with sw and
                // twinkling.
                for (int i = 0; i < 6; i++) {
                    Vec3 p = sac.add(Draw.dir(seed, i).scale(0.35 + 0.2 * sw));
                    d.add(Tex.SPARK).sprite(p, 0.1F, 0, Draw.argb(sw * CharybdisFx.twinkle(time, i, 0.9F), 0xFFDC96));
                }
            }
            float t = time - SPLIT;
            // Before the split only the swelling sac draws.
            if (t < 0) return;
            // The flash peak starts at the split, since t counts from SPLIT.
            EpicB.peak(d, sac, t, 0.9F, 0xFFDC96, 1.0F);
            // Droplets thrown from the split, kept above the feet.
            Paint.burst(t, 18, 18, 2, seed, (i, f, dt) -> {
                Vec3 v = Draw.dir(seed, i + 50);
                // Droplets move out at 0.07 per tick and rise at |v.y|*0.08 against 0.012 gravity.
                // abs makes every droplet launch upward.
                Vec3 p = sac.add(v.x * 0.07 * dt, Math.abs(v.y) * 0.08 * dt - 0.012 * dt * dt,
                        v.z * 0.07 * dt);
                // Droplets are clamped 0.05 above the feet, so they rest on the floor instead of
                // sinking.
                if (p.y < feet.y + 0.05) p = new Vec3(p.x, feet.y + 0.05, p.z);
                d.add(Tex.DROPLET).sprite(p, 0.16F, dt * 0.2F,
                        Draw.argb(1 - Draw.ramp(f, 0.6F, 1), i % 3 == 0 ? 0xFFDC96 : 0xFFC860));
            });
            // Sparkles streaming from the sac toward the front.
            Paint.stream(t, 0.3F, 12, 12, (i, f, dt) -> {
                Vec3 o = sac.add(Draw.dir(seed, i + 90).scale(0.6));
                // Each sparkle starts 0.6 from the sac and eases in toward a point 0.5 above
                // front, accelerating as it goes.
                Vec3 p = o.lerp(front.add(0, 0.5, 0), Draw.easeIn(f));
                d.add(Tex.SPARKLE).sprite(p, 0.14F, dt * 0.2F,
                        Draw.argb(Draw.hump(f), i % 3 == 0 ? 0xFFFFFF : 0x9A5AE0));
            });
            // Fluid stain and glow on the ground under the feet.
            float st = 1 - Draw.ramp(time, life - 4, life + tail());
            // The stain spreads over the first 8 ticks after the split; st holds it until 4 ticks
            // before life, then fades it over the tail.
            d.alpha(Tex.BLOOD_DROP).ground(feet.add(0, 0.04, 0), 1.3F * Draw.easeOut(Draw.ramp(t, 0, 8)),
                    rand(0, 3) * 6.0F, Draw.argb(0.5F * st, 0xB06A24));
            // The glow under the feet fades over 20 ticks after the split and also follows st.
            d.add(Tex.GLOW).ground(feet.add(0, 0.05, 0), 1.8F, 0,
                    Draw.argb(0.3F * st * (1 - Draw.ramp(t, 0, 20)), 0xFFA530));
        }
    }

    /** Charge along a lane: a warning on the lane, then a dust and rock wake behind the charger. */
    static final class PeliodCharge extends Effect {

        /**
         * WAKE is both how many of the newest floor samples the wake draws and the age in ticks
         * over which each one fades.
         */
        private static final int WAKE = 20;
        /**
         * tell is the warning length in ticks, default 24; half is the lane half width, default
         * 2.2.
         */
        private final float tell, half;
        private final CharybdisFx.Lane lane;
        private final Vec3 way;
        /** Floor points under the charger, one per tick of the charge. */
        private final List<Vec3> under = new ArrayList<>();

        /**
         * The constructor only sets up geometry; all timing happens in update and render.
         */
        PeliodCharge(Vfx.CueS2C c) {
            super(c);
            tell = param > 0 ? param : 24;
            half = size > 0 ? size : 2.2f;
            // The lane direction is flattened so the wake's sideways axis stays horizontal on
            // sloped cues.
            way = flat(dir);
            lane = new CharybdisFx.Lane(pos, pos.add(dir), 16, false);
        }

        @Override
        protected int tail() {
            return 20;
        }

        @Override
        protected void update() {
            lane.lay(level);
            // A single quake marks the start of the charge.
            if (age == (int) tell) {
                CharybdisFx.quake(pos, 30, 0.6F, 8);
            }
            // Samples are taken only during the charge, from tell to life inclusive, one per tick.
            if (age < tell || age > life) {
                return;
            }
            Entity e = entity();
            // With an entity, its current position. Without one, a point moved along the lane in
            // step with the charge's progress from tell to life.
            Vec3 f = e != null ? e.position() : lane.at(Draw.ramp(age, tell, life), 0);
            // Each sample is snapped to the floor from its own height, so the wake follows steps
            // and slopes.
            under.add(onFloor(level, f, 0));
        }

        @Override
        protected void render(Draw d) {
            if (level == null) {
                return;
            }
            lane.lay(level);
            float t = time(d);
            float day = DisintegrationFx.daylight(level);
            // The warning shows from tick 0, fading in over 3 ticks, and fades over the 8 ticks
            // after tell.
            float ta = Draw.ramp(t, 0, 3) * (1 - Draw.ramp(t, tell, tell + 8));
            // urge stays at 0.65 until 8 ticks before tell, then pulses between 0.65 and 1.0 at
            // sin frequency 1.4.
            float urge = 0.65F + 0.35F * Draw.ramp(t, tell - 8, tell) * (0.5F + 0.5F * Mth.sin(t * 1.4F));
            // The dust front reaches the lane's end by half the tell.
            laneTell(d, lane, way, half, Draw.easeOut(Draw.ramp(t, 0, tell * 0.5F)), ta, urge, t, 0xFFA530, 0xFFDC96,
                    0x3E1E06, day);
            Vec3 side = new Vec3(-way.z, 0, way.x);
            // n grows by one per update during the charge, so the wake lengthens behind the
            // charger.
            int n = under.size();
            // Only the newest WAKE samples; i runs from the oldest to the newest of them.
            for (int i = Math.max(0, n - WAKE); i < n; i++) {
                // w is a sample's age in ticks with the partial tick added: the newest is 0 to 1,
                // the one before 1 to 2, and so on. x normalises it to 0..1 over WAKE.
                float w = n - 1 - i + d.partialTick;
                float x = w / WAKE;
                // Samples 20 or more ticks old are skipped rather than drawn at zero alpha.
                if (x >= 1) {
                    continue;
                }
                Vec3 g = under.get(i);
                // Two puffs per sample go to opposite sides by the signed term and rise and spread
                // as they age. At x=0.5 they are 1.6 up and 0.9 half out.
                for (int s = 0; s < 2; s++) {
                    int k = i * 2 + s;
                    Vec3 p = g.add(side.scale(signed(k, 6) * half * (0.6 + 0.6 * x))).add(0, 0.5 + 2.2 * x, 0);
                    // ramp(w,0,1) fades the newest puff in over its first tick, so puffs do not
                    // pop in at the charger.
                    Paint.sprite(d, Tex.SMOKE, false, p, 1.4F + 2.8F * x, rand(k, 7) * 6, (int) (x * 15),
                            s == 0 ? 0x8E806A : 0x9C8662, 0.55F * (1 - x) * Draw.ramp(w, 0, 1));
                }
                // Every third sample throws a rock chip that arcs up and falls: 0.3 +
                // 1.6*easeOut(x) - 1.4x².
                if (i % 3 == 0) {
                    Vec3 p = g.add(side.scale(signed(i, 8) * half)).add(0, 0.3 + 1.6 * Draw.easeOut(x) - 1.4 * x * x, 0);
                    Paint.sprite(d, Tex.ROCKS, false, p, 0.16F, w * 0.4F + i, EpicC.BARE_ROCK[i % EpicC.BARE_ROCK.length],
                            0xC8B48C, 1 - Draw.ramp(x, 0.6F, 1));
                }
                // Every fourth sample leaves a crack decal. Its alpha follows time, not sample
                // age, fading over WAKE ticks after life, so cracks outlast the puffs.
                if (i % 4 == 0) {
                    d.alpha(Tex.CRACK)
                            .ground(g.add(0, 0.04, 0), half * 0.7F, rand(i, 9) * 6,
                                    Draw.argb(0.35F * (1 - Draw.ramp(t, life, life + WAKE)), 0x2A1A0A));
                }
            }
        }
    }

    /** Burst where the brood breaks out of the ground. */
    static final class BroodBurst extends Effect {

        /**
         * span is the burst's size, default 2.4; k in render scales everything relative to that
         * default.
         */
        private final float span;
        private @Nullable Debris debris;
        /**
         * base is half a span below pos; the floor probe starts there so it finds the ground under
         * a burst centred above it.
         */
        private final Vec3 base;

        BroodBurst(Vfx.CueS2C c) {
            super(c);
            span = size > 0 ? size : 2.4f;
            // A brief burst flash and a quake fire as soon as the cue arrives.
            Screen.burst(0xFFDC96).at(pos, 30).strength(0.28F).time(0, 1, 4).play();
            CharybdisFx.quake(pos, 24, 0.8F, 8);
            base = pos.add(0, -span * 0.5, 0);
        }

        @Override
        protected int tail() {
            return 20;
        }

        @Override
        protected void render(Draw d) {
            if (level == null) {
                return;
            }
            float t = time(d);
            // k is 1 at the default span.
            float k = span / 2.4F;
            // The floor point is recomputed each frame from base, lifted 0.05.
            Vec3 g = onFloor(level, base, 0.05);
            EpicB.peak(d, pos, t, 1.8F * k, 0xFFDC96, 1);
            // fl fades the initial violet flash over 9 ticks, while the glow grows from 0.6 to 1
            // of its size.
            float fl = 1 - Draw.ramp(t, 0, 9);
            d.add(Tex.GLOW).sprite(pos, 5 * k * (0.6F + 0.4F * Draw.easeOut(1 - fl)), 0, Draw.argb(0.5F * fl, 0x9A5AE0));
            if (debris == null) {
                // Built once, on the first frame, at the floor point with its own debris count and
                // sizes.
                debris = new Debris(level, g, seed, 10, 0.3F, 0.5F, 0.22F);
            }
            debris.draw(d, t, 1);
            // Rocks fly out at 0.14 per tick times k, rise at |v.y|*0.16 times k and drop with
            // 0.01 gravity. They are clamped 0.1 above the floor so they land and stay.
            Paint.burst(t, 22, 26, 1, seed, (i, x, w) -> {
                Vec3 v = Draw.dir(seed, i);
                double y = pos.y + Math.abs(v.y) * 0.16 * w * k - 0.01 * w * w;
                Vec3 p = new Vec3(pos.x + v.x * 0.14 * w * k, Math.max(g.y + 0.1, y), pos.z + v.z * 0.14 * w * k);
                Paint.sprite(d, Tex.ROCKS, false, p, (0.18F + 0.14F * rand(i, 1)) * k, w * 0.35F + i,
                        EpicC.BARE_ROCK[i % EpicC.BARE_ROCK.length], i % 2 == 0 ? 0x5A3A1E : 0xB06A24,
                        1 - Draw.ramp(x, 0.7F, 1));
                // Every third rock carries a spark that fades over its life.
                if (i % 3 == 0) {
                    d.add(Tex.SPARK).sprite(p, 0.1F, 0, Draw.argb(1 - x, 0xFFDC96));
                }
            });
            // Droplet spray.
            Paint.burst(t, 26, 18, 2, seed + 4, (i, x, w) -> {
                Vec3 v = Draw.dir(seed + 4, i);
                // Droplets start with 0.1 of extra lift per tick, so even a near-horizontal
                // direction rises at first.
                double y = pos.y + (0.1 + Math.abs(v.y) * 0.18) * w - 0.016 * w * w;
                Vec3 p = new Vec3(pos.x + v.x * 0.16 * w * k, Math.max(g.y + 0.05, y), pos.z + v.z * 0.16 * w * k);
                d.add(Tex.DROPLET).sprite(p, 0.2F * k, w * 0.2F,
                        Draw.argb(1 - Draw.ramp(x, 0.5F, 1), i % 3 == 0 ? 0xFFDC96 : 0xFFC860));
            });
            // Two strands whipping out over the top.
            float wa = 1 - Draw.ramp(t, 2, 14);
            // Strands draw from the start and fade between 2 and 14 ticks.
            if (wa > 0.01F) {
                Vec3 top = pos.add(0, span * 0.5, 0);
                // s is -1 then +1, one strand to each side along X.
                for (int s = -1; s <= 1; s += 2) {
                    float whip = Draw.easeOut(Draw.ramp(t, 0, 10));
                    // The end sweeps out from 0.8 to 2.4 and up from 1.5 to 3.3 as whip eases in
                    // over 10 ticks. The z offset uses signed(1,5) and signed(3,5) for the two
                    // sides.
                    Vec3 end = top.add(s * (0.8 + 1.6 * whip), 1.5 + 1.8 * whip, signed(s + 2, 5) * 1.2);
                    // The bend swings against its own side at sin(t*0.9), which gives the whipping
                    // motion.
                    Vec3 bend = top.lerp(end, 0.5).add(-s * 0.8 * Mth.sin(t * 0.9F), 0.5, 0);
                    Paint.strand(d, Tex.THREAD, true, top, bend, end, 10, 0.16F, 0xFFA530, 0.8F * wa, t * 0.4F, 0.5F, 0);
                }
            }
            // Ground marks that fade out after the effect ends.
            float st = 1 - Draw.ramp(t, life, life + tail());
            // The stain spreads over 6 ticks and, like the glow, holds until life and fades over
            // the tail.
            d.alpha(Tex.BLOOD_DROP)
                    .ground(g, 1.8F * k * Draw.easeOut(Draw.ramp(t, 0, 6)), rand(0, 7) * 6,
                            Draw.argb(0.55F * st, 0xB06A24));
            d.add(Tex.GLOW).ground(g, 2.4F * k, 0, Draw.argb(0.35F * st * (1 - Draw.ramp(t, 0, 24)), 0xFFA530));
        }
    }

    /** Sand thrown from the queen's mouth onto a marked spot, then an eruption there. */
    static final class PeliodSand extends Effect {

        /**
         * warn is the ticks until the eruption, default 20; r the eruption radius, default 2;
         * launch the tick the clump leaves the mouth.
         */
        private final float warn, r, launch;
        private final Queen queen = new Queen();
        /**
         * The mouth point frozen at launch, so the arc keeps its starting point if the queen moves
         * afterwards.
         */
        private @Nullable Vec3 from;
        private @Nullable Debris debris;

        PeliodSand(Vfx.CueS2C c) {
            super(c);
            warn = param > 0 ? param : 20;
            r = size > 0 ? size : 2;
            // launch is at most 6 ticks and at most 30% of warn: warn 20 gives 6 and warn 10 gives
            // 3.
            launch = Math.min(6, warn * 0.3F);
        }

        @Override
        protected int tail() {
            return 14;
        }

        @Override
        protected void update() {
            // Captured once, on the first update at or after launch.
            if (from == null && age >= launch) {
                // Partial tick 1; without an entity the fallback feet sit 6 above pos.
                from = queen.at(entity(), 1, pos.add(0, 6, 0)).mouth;
            }
            // At warn the eruption gets a quake and a short burst flash.
            if (age == (int) warn) {
                CharybdisFx.quake(pos, 20, 0.7F, 8);
                Screen.burst(0xFFDC96).at(pos, 20).strength(0.2F).time(0, 1, 3).play();
            }
        }

        @Override
        protected void render(Draw d) {
            if (level == null) {
                return;
            }
            float t = time(d);
            float day = DisintegrationFx.daylight(level);
            Vec3 g = pos.add(0, 0.06, 0);
            // Warning decal and dust while the countdown runs.
            float k = Draw.ramp(t, 0, warn);
            // wa fades the warning decal in over 3 ticks and out over the 3 after warn, while k
            // grows it from half to 1.1 times r.
            float wa = Draw.ramp(t, 0, 3) * (1 - Draw.ramp(t, warn, warn + 3));
            if (wa > 0.01F) {
                d.alpha(Tex.GLOW).ground(g, r * (0.5F + 0.6F * k), 0, Draw.argb((0.25F + 0.45F * k) * wa, 0x1A1208));
                GroundBurst.puffs(d, seed, pos, t, warn * 0.4F, warn * 0.6F + 4, r * 0.3F, r * 0.9F, 8, 0xC8B48C,
                        0.4F * wa);
            }
            // Until update captures from, the arc starts at the live mouth each frame.
            Vec3 src = from != null ? from : queen.at(entity(), d.partialTick, pos.add(0, 6, 0)).mouth;
            // Arcing clump from the mouth to the target, with a short trail.
            if (t >= launch && t < warn) {
                // u is progress along the arc from launch to warn. The max(1,...) keeps the
                // divisor at least one tick for very short warnings.
                float u = (t - launch) / Math.max(1, warn - launch);
                // Arc height is 2.5 plus a quarter of the distance, and 4x(1-x) peaks at 1 when
                // x=0.5. A 12-block throw therefore peaks 5.5 above the straight line.
                double arc = 2.5 + src.distanceTo(pos) * 0.25;
                for (int i = 0; i < 4; i++) {
                    // Four samples, each 0.05 behind the last and floored at 0, so trailing
                    // samples wait at the mouth until the clump has left.
                    float x = Math.max(0, u - i * 0.05F);
                    Vec3 p = src.lerp(pos, x).add(0, arc * 4 * x * (1 - x), 0);
                    // The first sample is the clump itself; the others are shrinking, fading smoke
                    // puffs behind it.
                    if (i == 0) {
                        if (day > 0.01F) {
                            Paint.sprite(d, Tex.SMOKE, false, p, 1.3F, t * 0.2F, 3, 0x3E1E06, 0.5F * day);
                        }
                        d.add(Tex.GLOW).sprite(p, 1.8F, 0, Draw.argb(0.5F, 0xFFA530));
                        for (int n = 0; n < 5; n++) {
                            Vec3 o = p.add(Draw.dir(seed, n).scale(0.3));
                            // Five rocks ring the clump, each indexing BARE_ROCK directly with n
                            // from 0 to 4.
                            Paint.sprite(d, Tex.ROCKS, false, o, 0.28F, t * 0.3F + n, EpicC.BARE_ROCK[n], 0xC8A878, 1);
                        }
                    } else {
                        Paint.sprite(d, Tex.SMOKE, false, p, 0.6F + 0.2F * i, i, 2 + i, 0x9C8662, 0.45F * (1 - i / 4F));
                    }
                }
            }
            float w = t - warn;
            // Before warn only the warning and the flying clump draw.
            if (w < 0) {
                return;
            }
            if (debris == null) {
                // Built once at the first eruption frame, at pos.
                debris = new Debris(level, pos, seed, 14, 0.35F, 0.5F, 0.28F);
            }
            debris.draw(d, w, 1);
            EpicB.peak(d, pos.add(0, 0.6, 0), w, 1.4F, 0xFFDC96, 1);
            // Puffs and cracks start at the eruption (w from 0) and scale with r.
            GroundBurst.puffs(d, seed, pos, w, 0, 14, r * 0.4F, r * 1.7F, 12, 0x9C8662, 0.7F);
            GroundBurst.crack(d, seed, pos, r * 0.6F, w, 30, 0.8F);
            Paint.burst(w, 24, 16, 1, seed + 3, (i, x, wl) -> {
                Vec3 v = Draw.dir(seed + 3, i);
                // Rocks rise at |v.y|*0.2 with 0.02 gravity from 0.2 above pos.
                Vec3 p = pos.add(v.x * 0.12 * wl, 0.2 + Math.abs(v.y) * 0.2 * wl - 0.02 * wl * wl, v.z * 0.12 * wl);
                // Rocks that fall below pos are no longer drawn.
                if (p.y < pos.y) {
                    return;
                }
                Paint.sprite(d, Tex.ROCKS, false, p, 0.12F, wl * 0.4F + i, EpicC.BARE_ROCK[i % EpicC.BARE_ROCK.length],
                        0xC8B48C, 1 - Draw.ramp(x, 0.7F, 1));
            });
            // Crack and stain decals hold until 4 ticks before life and fade over the tail.
            float st = 1 - Draw.ramp(t, life - 4, life + tail());
            d.alpha(Tex.CRACK).ground(g, r * 0.9F, rand(0, 5) * 6, Draw.argb(0.5F * st, 0x2A1A0A));
            d.alpha(Tex.BLOOD_DROP)
                    .ground(g.add(0, 0.01, 0), r * 0.75F, rand(0, 6) * 6, Draw.argb(0.45F * st, 0xC07A26));
        }
    }

    /** Spiral arms drawn on the floor that pull debris into a swirling pit at the centre. */
    static final class PeliodPull extends Effect {

        /**
         * Five spiral arms of PTS+1 points and a rim of RIM+1 points. The extra point is where the
         * last segment ends; the rim's last point is back at angle 0, which closes the ring.
         */
        private static final int ARMS = 5, PTS = 24, RIM = 56;
        /**
         * R is the pull radius, default 14; tell the ticks before the pull, default 30.
         */
        private final float R, tell;
        private final Vec3[][] arms = new Vec3[ARMS][PTS + 1];
        private final Vec3[] rim = new Vec3[RIM + 1];
        private boolean laid;
        /**
         * Starts at pos and is replaced by its floor point on the first render.
         */
        private Vec3 bottom;

        PeliodPull(Vfx.CueS2C c) {
            super(c);
            R = size > 0 ? size : 14;
            tell = param > 0 ? param : 30;
            bottom = pos;
        }

        @Override
        protected int tail() {
            return 12;
        }

        private Vec3 arm(int a, float x) {
            // Turns a 0..1 fraction along arm a into a point by interpolating stored samples. For
            // example, x=0.5 gives f=12, exactly sample 12.
            float f = Mth.clamp(x, 0, 1) * PTS;
            // k is capped at PTS-1 so k+1 stays in range; x=1 lands on the last sample with factor
            // 1.
            int k = Math.min(PTS - 1, (int) f);
            return arms[a][k].lerp(arms[a][k + 1], f - k);
        }

        @Override
        protected void update() {
            // Every 10 ticks during the pull, a viewer within R+2 of pos gets a camera shake.
            if (age > tell && age < life && age % 10 == 0) {
                Vec3 v = CharybdisFx.viewer();
                if (v != null && v.distanceTo(pos) < R + 2) {
                    Shake.add(v, 0.35F, 10);
                }
            }
        }

        @Override
        protected void render(Draw d) {
            if (level == null) {
                return;
            }
            // Snap the arm and rim points to the floor once.
            if (!laid) {
                laid = true;
                // Point k of arm a sits at radius R at the rim (q=0), shrinking to 0.8 at the
                // centre, and turns 2.4 rad along its length. Arms start 2π/5 apart.
                for (int a = 0; a < ARMS; a++) {
                    for (int k = 0; k <= PTS; k++) {
                        float q = k / (float) PTS;
                        float rr = R * (1 - q) + 0.8F * q;
                        // 6.2831855 is 2π as a float.
                        float ang = a * 6.2831855F / ARMS + 2.4F * q;
                        arms[a][k] = onFloor(level, pos.add(Mth.cos(ang) * rr, 0, Mth.sin(ang) * rr), 0.1);
                    }
                }
                for (int k = 0; k <= RIM; k++) {
                    float ang = k * 6.2831855F / RIM;
                    // The rim is 56 points at radius R, each snapped to the floor.
                    rim[k] = onFloor(level, pos.add(Mth.cos(ang) * R, 0, Mth.sin(ang) * R), 0.1);
                }
                // The pit centre is floored with a smaller lift, 0.06, than the arms and rim.
                bottom = onFloor(level, pos, 0.06);
            }
            float t = time(d);
            DisintegrationFx.daylight(level);
            // out holds until 10 ticks before life, then fades everything over the tail.
            float out = 1 - Draw.ramp(t, life - 10, life + tail());
            // ta fades in over 3 ticks and drops to half strength during the 10 ticks after tell,
            // so the arms stay visible during the pull.
            float ta = Draw.ramp(t, 0, 3) * (1 - 0.5F * Draw.ramp(t, tell, tell + 10)) * out;
            if (ta > 0.01F) {
                // urge stays at 0.65 until 10 ticks before tell, then pulses up to 1.0.
                float urge = 0.65F + 0.35F * Draw.ramp(t, tell - 10, tell) * (0.5F + 0.5F * Mth.sin(t * 1.2F));
                // Arms grow inward from the rim during the tell.
                float head = Draw.easeOut(Draw.ramp(t, 0, tell * 0.8F)) * PTS;
                // head counts arm segments and reaches all 24 by 80% of tell, easing out.
                for (int a = 0; a < ARMS; a++) {
                    for (int k = 0; k < PTS && k < head; k++) {
                        // The segment holding the head is lerped by head-k, so the arms extend
                        // smoothly.
                        Vec3 p = arms[a][k], q = k + 1 <= head ? arms[a][k + 1] : arms[a][k].lerp(arms[a][k + 1], head - k);
                        // Width narrows from 0.5 at the rim to about 0.21 at the last segment,
                        // then is scaled by 1.4.
                        float w = 0.5F - 0.3F * k / PTS;
                        EpicB.flatStreak(d.alpha(Tex.BEAM_CORE), p, q, Draw.UP, w * 1.4F,
                                Draw.argb(0.55F * ta * urge, 0x3E1E06), Draw.argb(0.55F * ta * urge, 0x3E1E06));
                    }
                }
                // The rim draws in full from the first frame rather than growing.
                for (int k = 0; k < RIM; k++) {
                    EpicB.flatStreak(d.alpha(Tex.BEAM_CORE), rim[k], rim[k + 1], Draw.UP, 0.4F,
                            Draw.argb(0.45F * ta, 0x3E1E06), Draw.argb(0.45F * ta, 0x3E1E06));
                }
            }
            // pt counts from tell; nothing below this draws before the pull starts.
            float pt = t - tell;
            if (pt < 0) {
                return;
            }
            // Rocks and dust streaming along the arms into the pit.
            Paint.stream(pt, 0.12F, 24, life - tell - 8, (k, x, w) -> {
                // k%ARMS spreads particles evenly over the five arms.
                int a = k % ARMS;
                // easeIn moves each particle slowly at the rim and fast near the pit. The signed
                // terms scatter it ±0.4 off the arm and up to 0.5 high.
                Vec3 p = arm(a, Draw.easeIn(x)).add(signed(k, 3) * 0.4, 0.2 + 0.3 * rand(k, 4), signed(k, 5) * 0.4);
                // al fades in over the first 10% and out over the last 15% of each trip, and
                // follows out.
                float al = out * Draw.ramp(x, 0, 0.1F) * (1 - Draw.ramp(x, 0.85F, 1));
                // One particle in four is a rock chip; the others are smoke in RESIN or GRIT.
                if (k % 4 == 0) {
                    Paint.sprite(d, Tex.ROCKS, false, p, 0.12F, w * 0.5F + k, EpicC.BARE_ROCK[k % EpicC.BARE_ROCK.length],
                            0xC8B48C, al);
                } else {
                    Paint.sprite(d, Tex.SMOKE, false, p, 0.7F + 0.5F * (1 - x), k, 3 + k % 8,
                            k % 3 == 0 ? 0xC07A26 : 0x9C8662, 0.45F * al);
                }
            });
            // The pit: swirl decals, glow, a wind helix and circling smoke.
            float va = Draw.ramp(pt, 0, 8) * out;
            // Two swirls turn the same way at -0.15 and -0.22 rad per tick, a dark one under an
            // AMBER one.
            d.alpha(Tex.VOID_SWIRL).ground(bottom, 3.4F, -t * 0.15F, Draw.argb(0.75F * va, 0x3E1E06));
            d.add(Tex.VOID_SWIRL).ground(bottom.add(0, 0.01, 0), 2.6F, -t * 0.22F + 1, Draw.argb(0.45F * va, 0xFFA530));
            d.add(Tex.GLOW).ground(bottom, 4, 0, Draw.argb(0.3F * va, 0xFFA530));
            Volume.helix(d, d.add(Tex.WIND), bottom.add(0, -0.4, 0), Draw.UP, 2.6F, 0.4F, 3.4F, 2.5F, -t * 0.25F, 40,
                    0.18F, 0.35F, 0xFFDC96, 0.45F * va, t * 0.1F);
            // Ten smoke puffs circle at 0.2 rad per tick. Their radius cycles between 1.2 and 2.8
            // every 50 ticks with a per-puff phase of 0.37k.
            for (int k = 0; k < 10; k++) {
                float ang = k * 6.2831855F / 10 - t * 0.2F;
                float rr = 1.2F + 1.6F * ((k * 0.37F + t * 0.02F) % 1);
                Paint.sprite(d, Tex.SMOKE, false, bottom.add(Mth.cos(ang) * rr, 0.4, Mth.sin(ang) * rr), 1.4F, ang,
                        4 + k % 6, 0x9C8662, 0.45F * va);
            }
        }
    }

    // ------------------------------------------------------------------
    // PELIOD GALE
    // The fan opens into a wall of light rolling ahead of her. Three beats,
    // 8 ticks apart, each sweep out to full reach.
    // Param: wind-up ticks (default 20). Size: reach (default 14).
    // ------------------------------------------------------------------
    static final class PeliodGale extends Effect {
        /**
         * The half-angle is π/7.2 rad, 25 degrees either side of forward.
         */
        private static final float HALF = (float) (Math.PI / 7.2);   // 50°-wide wall
        private final float tell;
        private final float reach;
        /**
         * Ticks of the three wall beats, filled in the constructor from tell.
         */
        private final float[] beats = new float[3];
        private final Vec3 fwd, side;
        private final Queen queen = new Queen();
        /**
         * Floor points at the two wall edges and 17 points along the far arc, computed with origin
         * on the first frame.
         */
        private final Vec3[] edge = new Vec3[2];
        private final Vec3[] arcPts = new Vec3[17];
        /**
         * Floor point under pos, set on the first render, which also marks the one-time sampling
         * as done.
         */
        private @Nullable Vec3 origin;

        PeliodGale(Vfx.CueS2C c) {
            super(c);
            tell = param > 0 ? param : 20;
            reach = size > 0 ? size : 14;
            // Beat b fires at tell+6+8b: with the default tell of 20, at 26, 34 and 42.
            for (int b = 0; b < 3; b++) beats[b] = tell + 6 + 8 * b;
            fwd = flat(dir);
            // side is fwd turned a quarter turn in the horizontal plane, used with ray() to sweep
            // angles across the wall.
            side = new Vec3(-fwd.z, 0, fwd.x);
        }

        @Override
        protected int tail() {
            return 14;
        }

        private net.minecraft.world.phys.Vec3 ray(float ang, float r) {
            // Offset of length r at angle ang from fwd toward side in the horizontal plane; ang 0
            // is straight ahead.
            return fwd.scale(Mth.cos(ang) * r).add(side.scale(Mth.sin(ang) * r));
        }

        @Override
        protected void update() {
            // Each beat is checked in turn, and only the one whose tick equals this age acts.
            for (float b : beats) {
                if (age != (int) b) continue;
                Vec3 v = CharybdisFx.viewer();
                if (v == null) continue;
                // rh is the viewer's horizontal offset from pos. A viewer within 1 block of pos
                // counts as hit regardless of direction.
                Vec3 rel = v.subtract(pos);
                Vec3 rh = new Vec3(rel.x, 0, rel.z);
                // slightly wider than the wall's half-angle
                if (rh.length() < reach + 2
                        && (rh.lengthSqr() < 1 || rh.normalize().dot(fwd) > Mth.cos(0.5863323211669922))) {
                    // The kick pushes along the wall's direction. The faint tint takes its hue
                    // from the beat tick, b*0.07, so the three beats tint differently.
                    Shake.kick(v, fwd, 1.2F, 6);
                    Screen.tint(rainbow(b * 0.07F)).at(v, 8).strength(0.08F).time(0, 1, 4).play();
                }
            }
        }

        @Override
        protected void render(Draw d) {
            if (level == null) return;
            float time = time(d);
            DisintegrationFx.daylight(level);

            // Computed once, since floor probing needs the level and pos does not move.
            if (origin == null) {
                origin = onFloor(level, pos, 0.1);
                // Edge points at ±HALF and reach, floored like the origin.
                for (int s = 0; s < 2; s++) edge[s] = onFloor(level,
                        origin.add(ray(s == 0 ? -HALF : HALF, reach)), 0.1);
                for (int j = 0; j <= 16; j++) arcPts[j] = onFloor(level,
                        origin.add(ray(-HALF + 2 * HALF * j / 16f, reach)), 0.1);
            }
            var e = entity();
            // Queen frame with a fallback 4 behind pos and 1.6 down, so without an entity mid sits
            // at pos's height, 4 behind.
            queen.at(e, d.partialTick, pos.subtract(fwd.scale(4)).add(0, -1.6, 0));
            // The wings show through all three beats and fade from 4 to 14 ticks after the last
            // one.
            float wingAlpha = Draw.ramp(time, 0, 4) * (1 - Draw.ramp(time, beats[2] + 4, beats[2] + 14));
            // grow rises from 0 to 1 over the wind-up and scales the glints and the wing glow.
            float grow = Draw.ramp(time, 0, tell);
            // The rainbow wings — every feather its own hue, spinning.
            if (wingAlpha > 0.01F) {
                for (int s = 0; s < 2; s++) {
                    boolean left = s == 0;
                    for (int i = 0; i < 14; i++) {
                        // Fourteen glints per wing at t=(i+0.5)/14, evenly spaced from root to
                        // tip. The rand key i+20s gives the two sides different sweep-back.
                        float u = (i + 0.5F) / 14;
                        Vec3 p = queen.wing(left, u, rand(i + s * 20, 1));
                        float h = u * 0.8F + time * 0.03F + s * 0.5F;   // a spectrum across the wing
                        // tw twinkles each glint between 0.5 and 1.
                        float tw = 0.5F + 0.5F * CharybdisFx.twinkle(time, i + s * 20, 0.5F);
                        glint(d, p, 0.35F + 0.25F * grow, time * 0.05F + i, rainbow(h),
                                wingAlpha * (0.4F + 0.6F * grow) * tw);
                    }
                    // Each wing also gets a glow that grows from 2.5 to 5 with the wind-up.
                    d.add(Tex.GLOW).sprite(left ? queen.wingL : queen.wingR, 2.5F + 2.5F * grow, 0,
                            Draw.argb(0.45F * wingAlpha * grow, rainbow(time * 0.02F + s * 0.5F)));
                }
                // Dust puffs at the origin run through the wind-up and fade with the wings.
                GroundBurst.puffs(d, seed, origin, time, 0, tell + 4, 1.5F, 5.5F, 12, 0xC8B48C, 0.45F * wingAlpha);
            }

            // The advancing wall: each beat sweeps out to full reach.
            Vec3 base = origin.add(0, 1.4, 0);
            // Each beat's wall draws for 18 ticks after its tick.
            for (int b = 0; b < 3; b++) {
                float since = time - beats[b];
                if (since < 0 || since > 18) continue;
                // The front eases out from 1.5 to 1.5+reach within 12 ticks, while wallA fades it
                // between 6 and 14 ticks.
                float reachN = Draw.easeOut(Draw.ramp(since, 0, 12));
                float wallA = 1 - Draw.ramp(since, 6, 14);
                float rr = 1.5F + reach * reachN;
                // Each beat gets a rainbow hue a third of the cycle from the last, with the
                // complementary hue (+0.5) at the other end of the arc.
                int colA = Draw.argb(0.55F * wallA, rainbow(b * 0.33F));
                int colB = Draw.argb(0.55F * wallA, rainbow(b * 0.33F + 0.5F));
                // Two arcs: a lower band 1.6 deep over the full ±HALF, and an upper band 1.2
                // higher at 85% radius and 90% of the angle with its colours swapped.
                d.add(Tex.WIND).arc(base, fwd, side, rr - 1.6F, rr, 0.2F,
                        -HALF, HALF, 20, 0, 1, colA, colB);
                d.add(Tex.WIND).arc(base.add(0, 1.2, 0), fwd, side, rr * 0.85F - 1.2F, rr * 0.85F,
                        0.2F, -HALF * 0.9F, HALF * 0.9F, 20, 0, 1, colB, colA);
                // A short flare at pos for the first 1.5 ticks of each beat.
                if (since < 1.5F) {
                    d.add(Tex.FLARE).sprite(pos, 3, b, Draw.argb(0.6F * (1 - since / 1.5F), rainbow(b * 0.33F)));
                }
                // A per-beat seed, seed+101b, so each beat throws different sparks.
                long bs = seed + b * 101;
                // Sparks flung as the wall passes them.
                Paint.burst(since, 40, 18, 3, bs, (idx, frac, age) -> {
                    // Sparks spread across the wall's angle and reach 0.4 to 1.1 times reach,
                    // riding the same easeOut as the wall.
                    float ang = Draw.signed(bs, idx, 3) * HALF;
                    float dist = reach * Draw.easeOut(frac) * (0.4F + 0.7F * Draw.rand(bs, idx, 4));
                    // Spark heights come from pos, not the floored origin, spanning 0.8 below to
                    // 1.6 above and sinking 0.3 over a spark's life.
                    Vec3 p = pos.add(ray(ang, dist)).add(0, -0.8 + 2.4 * Draw.rand(bs, idx, 5) - 0.3 * frac, 0);
                    glint(d, p, 0.28F, age * 0.2F + idx, rainbow(Draw.rand(bs, idx, 6)), 1 - frac);
                });
            }
        }
    }

    // ------------------------------------------------------------------
    // PELIOD BIRTH
    // Eggs form under her tail. Each waits, then drops.
    // Param: egg count, 1 to 6. (egg spacing fixed at 3t)
    // ------------------------------------------------------------------
    static final class PeliodBirth extends Effect {
        /**
         * count is fixed at construction; the arrays below are sized by it.
         */
        private final int count;
        private final Vec3[] rel;   // world point each egg dropped from
        /**
         * The tick each egg reaches the floor, computed when update records the drop.
         */
        private final float[] land;
        /**
         * The floor height under each egg's drop point.
         */
        private final double[] floorY;
        private final Queen queen = new Queen();

        PeliodBirth(Vfx.CueS2C c) {
            super(c);
            // param is rounded and clamped, so 0 or a negative still gives one egg and anything
            // above 6 gives six.
            count = Mth.clamp(Math.round(param), 1, 6);
            rel = new Vec3[count];
            land = new float[count];
            floorY = new double[count];
        }

        private float dropAt(int i) {
            // Egg i starts forming at 3i and drops at 8+3i, so each forms for 8 ticks; the last of
            // six drops at tick 23.
            return 8 + i * 3;
        }

        @Override
        protected int tail() {
            return 18;
        }

        @Override
        protected void update() {
            for (int i = 0; i < count; i++) {
                // Each egg is recorded once, on the first update at or after its drop tick.
                if (rel[i] != null || age < dropAt(i)) continue;
                // The drop point is the abdomen tip at partial tick 1 with a fixed per-egg side
                // offset and 0.3 down. That matches where render draws the fully formed egg, so it
                // does not jump.
                Vec3 tip = queen.at(entity(), 1, pos).tip.add(signed(i, 1) * 0.4, -0.3, signed(i, 2) * 0.4);
                rel[i] = tip;
                // The floor is probed from 1 below the drop point.
                floorY[i] = floor(level, tip.x, tip.y - 1, tip.z);
                // The drop height is floored at 0.3, so the fall always lasts a few ticks.
                double hgt = Math.max(0.3, tip.y - floorY[i]);
                // Free-fall time for height h at 0.06 blocks per tick² is sqrt(2h/0.06), and
                // render moves the egg by 0.03*fall², the matching half of 0.06. Example: a
                // 3-block drop takes sqrt(100)=10 ticks, so egg 0 lands at 18.
                land[i] = dropAt(i) + (float) Math.sqrt(2 * hgt / 0.06);
            }
        }

        @Override
        protected void render(Draw d) {
            if (level == null) return;
            float time = time(d);
            Vec3 tip = queen.at(entity(), d.partialTick, pos).tip;
            float out = 1 - Draw.ramp(time, life, life + tail());
            // A pulsing AMBER glow marks the tip while the effect lives and fades over the tail.
            d.add(Tex.GLOW).sprite(tip, 2.2F, 0, Draw.argb(0.5F * out * (0.7F + 0.3F * Mth.sin(time * 0.5F)), 0xFFA530));

            for (int i = 0; i < count; i++) {
                // form is when the egg first appears, drop when it should fall.
                float form = i * 3, drop = dropAt(i);
                if (time < form) continue;
                // The egg stays under the tail until update records its drop and the drop tick is
                // reached. Meanwhile sw swells it from 0.25 to 0.5 and lowers it 0.3.
                if (rel[i] == null || time < drop) {
                    // Still forming under her tail.
                    float sw = Draw.ramp(time, form, drop);
                    Vec3 p = tip.add(signed(i, 1) * 0.4, -0.3 * sw, signed(i, 2) * 0.4);
                    egg(d, p, 0.25F + 0.25F * sw, 1);
                    continue;
                }
                float fall = time - drop;
                Vec3 start = rel[i];
                if (time < land[i]) {
                    // The falling egg is clamped 0.3 above the floor, the height the halves later
                    // sit at.
                    double y = Math.max(floorY[i] + 0.3, start.y - 0.03 * fall * fall);
                    egg(d, new Vec3(start.x, y, start.z), 0.5F, 1);
                    // A streak from the drop point to the egg, transparent at the top, marks the
                    // fall.
                    d.add(Tex.STREAK).line(start, new Vec3(start.x, y, start.z), 0.08F, Tex.FULL, true,
                            Draw.argb(0, 0xFFC860), Draw.argb(0.5F, 0xFFC860));
                    continue;
                }
                // Landed: splits in two with a burst of droplets and sparkles.
                float since = time - land[i];
                // The landed egg's ground point is 0.05 above its recorded floor.
                Vec3 ground = new Vec3(start.x, floorY[i] + 0.05, start.z);
                EpicB.peak(d, ground.add(0, 0.4, 0), since, 0.7F, 0xFFDC96, 1);
                // The two halves fade between 6 and 16 ticks after landing.
                float sideAlpha = 1 - Draw.ramp(since, 6, 16);
                for (int sgn = -1; sgn <= 1; sgn += 2) {
                    // Halves split along a horizontal direction at angle 1.7i, so each egg splits
                    // a different way, moving 0.6 apart over 8 ticks.
                    Vec3 side = new Vec3(Mth.cos(i * 1.7f), 0, Mth.sin(i * 1.7f))
                            .scale(sgn * 0.6 * Draw.easeOut(Draw.ramp(since, 0, 8)));
                    egg(d, ground.add(side).add(0, 0.3, 0), 0.32F, sideAlpha);
                }
                // Confetti droplets and sparkles from each egg.
                int ii = i;
                // Per-egg seeds, 31 and 37 steps apart, keep each egg's droplets and sparkles
                // distinct. ii is a copy of i that the lambdas can capture.
                Paint.burst(since, 10, 14, 1, seed + i * 31L, (mm, frac, gAge) -> {
                    Vec3 v = Draw.dir(seed + ii * 31L, mm);
                    Vec3 p = ground.add(v.x * 0.1 * gAge, 0.1 + Math.abs(v.y) * 0.14 * gAge
                            - 0.014 * gAge * gAge, v.z * 0.1 * gAge);
                    // Droplets below the ground point are not drawn.
                    if (p.y < ground.y) return;
                    d.add(Tex.DROPLET).sprite(p, 0.14F, gAge * 0.2F, Draw.argb(1 - frac, 0xFFC860));
                });
                Paint.burst(since, 8, 18, 3, seed + i * 37L, (mm, frac, gAge) -> {
                    // Sparkles rise 1.6 over their life from points up to 0.8 out, keyed by mm+9ii
                    // so eggs differ.
                    Vec3 p = ground.add(Draw.signed(seed, mm + ii * 9, 4) * 0.8,
                            0.2 + frac * 1.6, Draw.signed(seed, mm + ii * 9, 5) * 0.8);
                    d.add(Tex.SPARKLE).sprite(p, 0.14F, gAge * 0.2F, Draw.argb(Draw.hump(frac), 0x9A5AE0));
                });
                // The stain stays until life and fades over the tail, like the tip glow.
                d.alpha(Tex.BLOOD_DROP).ground(ground, 1.1F, rand(i, 6) * 6, Draw.argb(0.45F * out, 0xB06A24));
                GroundBurst.puffs(d, seed + i * 41L, ground, since, 0, 12, 0.3F, 1.4F, 5,
                        0x8E806A, 0.45F);
            }
        }

        /**
         * Four layers: an additive glow 3.2 times the radius, a darker alpha-blended shell 10%
         * larger than the body, the additive body, and a bright half-size core on the top layer.
         * An alpha at or below 0.01 skips all four.
         */
        private void egg(Draw d, Vec3 p, float radius, float alpha) {
            if (alpha <= 0.01F) return;
            d.add(Tex.GLOW).sprite(p, radius * 3.2F, 0, Draw.argb(0.45F * alpha, 0xFFA530));
            d.alpha(Tex.ORB).sprite(p, radius * 1.1F, 0, Draw.argb(0.65F * alpha, 0xB06A24));
            d.add(Tex.ORB).sprite(p, radius, 0, Draw.argb(0.8F * alpha, 0xFFC860));
            d.top(Tex.GLOW_CORE).sprite(p, radius * 0.5F, 0, Draw.argb(0.7F * alpha, 0xFFDC96));
        }
    }

    // ------------------------------------------------------------------
    // PELIOD SWOOP
    // She dives the lane leaving a rainbow trail scattered with glints.
    // Param: tell ticks (default 30). Size: lane half width (default 2.5).
    // ------------------------------------------------------------------
    static final class PeliodSwoop extends Effect {
        /**
         * The ribbon and glints use at most the 14 newest trail points.
         */
        private static final int TRAIL = 14;
        /**
         * tell is the warning length in ticks, default 30; half the lane half width, default 2.5.
         */
        private final float tell, half;
        private final CharybdisFx.Lane lane;
        private final Vec3 way;
        private final Queen queen = new Queen();
        /**
         * One queen mid point per tick, from tell-1 to life.
         */
        private final List<Vec3> trail = new ArrayList<>();
        /**
         * Scratch arrays reused every frame for the ribbon: points, widths, colours and texture
         * coordinates.
         */
        private final Vec3[] rib = new Vec3[TRAIL];
        private final float[] ribW = new float[TRAIL], ribU = new float[TRAIL];
        private final int[] ribC = new int[TRAIL];
        /**
         * Makes the fly-by shake and screen lines a one-time event.
         */
        private boolean passed;

        PeliodSwoop(Vfx.CueS2C c) {
            super(c);
            tell = param > 0 ? param : 30;
            half = size > 0 ? size : 2.5F;
            way = flat(dir);
            lane = new CharybdisFx.Lane(pos, pos.add(dir), 16, true);
            // ribU spans 0 to 2 across the 14 rib points and is fixed; only the points, widths and
            // colours change.
            for (int i = 0; i < TRAIL; i++) ribU[i] = i / (float) (TRAIL - 1) * 2;
        }

        @Override
        protected int tail() {
            return 20;
        }

        @Override
        protected void update() {
            lane.lay(level);
            // Sampling starts one tick before tell, so the ribbon already has two points on the
            // first dive tick.
            if (age < tell - 1 || age > life) return;
            // Lane point from start to end over tell..life, lifted 2. It is the fallback feet when
            // there is no entity.
            Vec3 p = lane.at(Draw.ramp(age, tell, life), 2);
            queen.at(entity(), 1, p);
            // Records mid; for the fallback that is 1.6 above the lane point.
            trail.add(queen.mid);
            Vec3 v = CharybdisFx.viewer();
            // Fires on the first tick at or after tell with the viewer within half+6 of the body:
            // a shake, an FOV kick and speed lines.
            if (!passed && age >= tell && v != null && v.distanceTo(queen.mid) < half + 6) {
                passed = true;
                Shake.add(v, 1, 12);
                Screen.fov(5).time(1, 3, 8).play();
                Screen.lines(0xFFFFFF).at(v, 30).strength(0.4F).time(0, 2, 4).play();
            }
            // Two ticks before life the landing gets a quake at the lane's end.
            if (age == life - 2) CharybdisFx.quake(pos.add(dir), 24, 0.8F, 10);
        }

        @Override
        protected void render(Draw d) {
            if (level == null) return;
            lane.lay(level);
            float time = time(d);
            float day = DisintegrationFx.daylight(level);
            var e = entity();
            queen.at(e, d.partialTick, pos);
            // ta fades in over 4 ticks and out from 2 ticks before life to 6 after.
            float ta = Draw.ramp(time, 0, 4) * (1 - Draw.ramp(time, life - 2, life + 6));
            float urge = 0.65F + 0.35F * Draw.ramp(time, tell - 10, tell) * (0.5F + 0.5F * Mth.sin(time * 1.3F));
            // The warning falls to 40% once the dive starts. Its edge colour is a slowly shifting
            // rainbow hue.
            laneTell(d, lane, way, half, Draw.easeOut(Draw.ramp(time, 0, tell * 0.5F)), ta * (1 - 0.6F * Draw.ramp(time, tell, tell + 6)),
                    urge, time, rainbow(time * 0.01F), 0xFFFFFF, 0x10081A, day);
            // The landing mark at the lane's end.
            Vec3 end = lane.at(1, 0.08);
            // A dark landing mark at the lane's end, pulsing with urge.
            d.alpha(Tex.GLOW).ground(end, half * 1.3F, 0, Draw.argb(0.35F * ta * urge, 0x10081A));
            // The landing puffs restart every 28 ticks with a new seed so the dust keeps renewing;
            // time%28 is the time within the current cycle.
            GroundBurst.puffs(d, seed + 7 + 13L * (long) (time / 28F), end, time % 28, 0, 20, 0.3F,
                    half * 1.3F, 6, 0xC8B48C, 0.4F * ta * urge);
            // A ground shadow under the descending body to read the dive by.
            if (e != null) for (int s = 0; s < 3; s++) {
                // Shadows under mid, mouth and tip, each projected to the floor below it.
                Vec3 p = s == 0 ? queen.mid : s == 1 ? queen.mouth : queen.tip;
                Vec3 g = onFloor(level, p, 0.07);
                // h is height above the floor. Over the last 24 blocks of height the shadow
                // darkens from 0.35 to 0.7 times ta and shrinks to 70% of its size.
                float h = (float) Math.max(0, p.y - g.y);
                float sa = ta * (0.35F + 0.35F * (1 - Draw.clamp01(h / 24)));
                d.alpha(Tex.GLOW).ground(g, (s == 0 ? 3.6F : 2.2F) * (0.7F + 0.3F * Draw.clamp01(h / 24)), 0,
                        Draw.argb(sa, 0x05030A));
            }

            // The rainbow wake and the glow along it.
            int n = trail.size();
            // The wake keeps drawing through the tail after life, fading over it.
            if (n >= 2 && time < life + tail()) {
                float wa = 1 - Draw.ramp(time, life, life + tail());
                // The ribbon uses at most TRAIL points, fewer while the trail is short.
                int m = Math.min(TRAIL, n);
                for (int i = 0; i < m; i++) {
                    // Rib 0 follows the live body this frame while the dive lasts. The rest step
                    // back through the newest trail points.
                    rib[i] = i == 0 && e != null && time < life ? queen.mid : trail.get(n - 1 - i);
                    // u is 0 at the head and 1 at the oldest rib; m is at least 2 here, so the
                    // divisor is never zero.
                    float u = i / (float) (m - 1);
                    // Width tapers from 1.6 to 0.4 and alpha from 0.7*wa to zero, with the rainbow
                    // hue shifting along the ribbon and with time.
                    ribW[i] = 1.6F * (1 - 0.75F * u);
                    ribC[i] = Draw.argb(0.7F * wa * (1 - u), rainbow(u * 0.9F + time * 0.02F));
                }
                // The same ribbon draws twice, with the wind and beam textures, so the two layers
                // overlap.
                d.add(Tex.WIND).ribbon(rib, m, ribW, ribC, ribU, true);
                d.add(Tex.BEAM).ribbon(rib, m, ribW, ribC, ribU, true);
                // Two glints per recent trail point.
                for (int j = Math.max(0, n - TRAIL); j < n; j++) {
                    // ag is the point's age in ticks with the partial tick, 0 for the newest.
                    float ag = (n - 1 - j) + d.partialTick;
                    for (int k = 0; k < 2; k++) {
                        int i = j * 2 + k;
                        // Glints sit up to half to either side and sink 0.08 per tick of age.
                        Vec3 p = trail.get(j).add(signed(i, 1) * half, -0.08 * ag, signed(i, 2) * half);
                        // Glints fade between 6 and 20 ticks of age.
                        glint(d, p, 0.3F, ag * 0.2F + i, rainbow(rand(i, 3)), wa * (1 - Draw.ramp(ag, 6, 20)));
                    }
                }
            }
            // t counts from 2 ticks before life, matching the landing quake in update.
            float t = time - life + 2;
            if (t >= 0) {
                GroundBurst.puffs(d, seed, lane.at(1, 0), t, 0, 16, 1, half * 2.4F, 14, 0x8E806A, 0.6F);
                GroundBurst.chips(d, seed + 11, lane.at(1, 0), half * 1.6F, t, 8, 0.9F);
            }
        }
    }

    // Soul threads drawn from nearby insectoids to the queen, rainbow rings
    // along her spine and a twin rainbow helix from tip to mouth.
    static final class PeliodRestore extends Effect {

        private final Queen queen = new Queen();
        /**
         * Entity ids rather than entities. render looks each one up every frame and skips any that
         * died or unloaded.
         */
        private final List<Integer> sources = new ArrayList<>();

        PeliodRestore(Vfx.CueS2C cue) {
            super(cue);
            // A warm vignette that plays once from the constructor.
            Screen.vignette(0xFFE0A0).at(pos, 40F).strength(0.2F).time(6, 40, 14).play();
        }

        @Override protected int tail() { return 10; }

        @Override
        protected void update() {
            // Refresh the living insectoids that feed the threads (at most 12).
            if (level != null && (age == 1 || age % 6 == 0)) {
                // Refreshed on age 1 and every 6 ticks; the list is rebuilt from scratch each
                // time.
                sources.clear();
                // The box extends 40 on each axis, so its corners reach further than 40 blocks.
                // Only insectoids that are alive pass the filter.
                for (InsectoidMob m : level.getEntitiesOfClass(InsectoidMob.class,
                        new AABB(pos, pos).inflate(40), e -> e.isAlive())) {
                    // Capped at 12; which 12 depends on the order the level returns them.
                    if (sources.size() >= 12) break;
                    sources.add(m.getId());
                }
            }
        }

        @Override
        protected void render(Draw draw) {
            if (level == null) return;
            float time = time(draw);
            Entity e = entity();
            // The fallback feet are 1.6 below pos, so without an entity mid lands on pos.
            queen.at(e, draw.partialTick, pos.add(0, -1.6, 0));
            Vec3 centre = e != null ? queen.mid : pos;
            // alpha fades in over 12 ticks and out from 10 before life to the end of the tail.
            float alpha = Draw.ramp(time, 0, 12) * (1F - Draw.ramp(time, life - 10, life + tail()));

            // A thread from each source to the centre, with souls flowing along it.
            int count = sources.size();
            for (int s = 0; s < count; s++) {
                Entity src = level.getEntity(sources.get(s));
                // Sources that left or died since the last refresh are skipped.
                if (src == null || !src.isAlive()) continue;
                // Each thread starts at 60% of its source's hitbox height.
                Vec3 from = src.getPosition(draw.partialTick).add(0, src.getBbHeight() * 0.6, 0);
                // The thread bows up 3 plus a tenth of its length, so distant sources arc higher.
                Vec3 bend = from.lerp(centre, 0.5).add(0, 3 + from.distanceTo(centre) * 0.1, 0);
                Paint.strand(draw, Tex.THREAD, true, from, bend, centre, 14, 0.07F,
                        SOUL, 0.35F * alpha, time * 0.3F, 0.1F, 0.1F);
                draw.add(Tex.GLOW).sprite(from, 1.4F, 0, Draw.argb(0.3F * alpha, SOUL));

                // slot keys the soul spin so each thread's souls turn differently; it is a copy of
                // s the lambda can capture.
                int slot = s;
                // Souls ease in along the same curve as the thread and peak in alpha mid-way;
                // every third is white.
                Paint.stream(time, 1.4F, 22, life - 12, (i, frac, ag) -> {
                    Vec3 p = Paint.curve(from, bend, centre, Draw.easeIn(frac));
                    Paint.sprite(draw, Tex.SOUL, true, p, 0.5F, Draw.rand(seed, i + slot * 50, 7) * 6,
                            Paint.frame(Tex.SOUL, ag, 16, true), i % 3 == 0 ? 0xFFFFFF : SOUL,
                            0.8F * Draw.hump(frac));
                });
            }
            // Without sources, souls rise from a ring around the centre instead.
            if (count == 0 && param > 0) {
                // Only when no source was found and param is positive: souls rise from a ring
                // around the centre instead.
                Paint.stream(time, 0.8F, 26, life - 14, (i, frac, ag) -> {
                    float ang = rand(i, 8) * Mth.TWO_PI;
                    // Start radius 14 to 24, 1.2 below the centre, with a curve bowing 4 up
                    // between start and centre.
                    float r1 = 14 + rand(i, 9) * 10;
                    Vec3 start = centre.add(Mth.cos(ang) * r1, -1.2, Mth.sin(ang) * r1);
                    Vec3 p = Paint.curve(start, start.lerp(centre, 0.5).add(0, 4, 0), centre,
                            Draw.easeIn(frac));
                    Paint.sprite(draw, Tex.SOUL, true, p, 0.5F, ang,
                            Paint.frame(Tex.SOUL, ag, 16, true), SOUL, 0.8F * Draw.hump(frac));
                });
            }
            // The soul streams above ignore alpha, so they draw before this early return;
            // everything after scales by alpha.
            if (alpha <= 0.01F) return;

            // Rainbow rings along the spine, widest in the middle.
            for (int i = 0; i < 6; i++) {
                // Six rings from u=0.12 to 0.88 along the spine, avoiding the pointed ends.
                float u = 0.12F + 0.76F * i / 5F;
                Vec3 p = queen.spine(u);
                // The ring axis is the spine tangent by central difference over ±0.05, clamped to
                // 0..1 at the ends.
                Vec3 axis = queen.spine(Math.min(1F, u + 0.05F))
                        .subtract(queen.spine(Math.max(0F, u - 0.05F)));
                // Coincident samples fall back to the body's forward.
                axis = axis.lengthSqr() < 1e-6 ? queen.fwd : axis.normalize();
                // Radius 1.6+1.4*sin(πu): about 2.1 at the end rings and near 3 in the middle.
                float r = 1.6F + 1.4F * Mth.sin(Mth.PI * u);
                // Hues step a sixth of the cycle per ring and drift with time.
                int rgb = rainbow(i / 6F + time * 0.015F);
                // Each ring fades from transparent at the inner edge to bright at the outer.
                draw.add(Tex.RING_SOFT).flatRing(p, axis, r - 0.35F, r, 40,
                        time * 0.02F, 1, 0, Draw.argb(0, rgb), Draw.argb(0.75F * alpha, rgb));
            }
            // Twin rainbow helix from the tip to the mouth.
            Vec3 axis = queen.mouth.subtract(queen.tip);
            float len = (float) axis.length();
            // The helix is skipped when tip and mouth are under 0.5 apart.
            if (len > 0.5F) {
                Volume.helix(draw, draw.add(Tex.BEAM), queen.tip, axis.normalize(), len,
                        2.2F, 2.2F, 3F, time * 0.06F, 48, 0.14F, 0.14F,
                        rainbow(time * 0.01F), 0.7F * alpha, time * 0.1F);
                // The second helix runs half a turn (+π) out of phase with the complementary hue,
                // so the two wind around each other.
                Volume.helix(draw, draw.add(Tex.BEAM), queen.tip, axis.normalize(), len,
                        2.2F, 2.2F, 3F, time * 0.06F + Mth.PI, 48, 0.14F, 0.14F,
                        rainbow(time * 0.01F + 0.5F), 0.7F * alpha, time * 0.1F);
            }

            // A pulsing warm glow at the centre and rainbow glints over the body.
            draw.add(Tex.GLOW).sprite(centre, 9, 0,
                    Draw.argb(0.25F * alpha * (0.8F + 0.2F * Mth.sin(time * 0.3F)), 0xFFA530));
            // 28 glints scattered through the body volume via queen.point, each pushed out 1.2
            // along a fixed random direction.
            for (int i = 0; i < 28; i++) {
                Vec3 p = queen.point(seed, i).add(Draw.dir(seed, i + 200).scale(1.2));
                glint(draw, p, 0.3F, time * 0.05F + i, rainbow(rand(i, 4) + time * 0.01F),
                        alpha * CharybdisFx.twinkle(time, i, 0.4F));
            }
        }
    }

    // Death: the body falls with a ground impact, then the wings shatter into
    // facet shards that drift down to the ground.
    static final class PeliodDeath extends Effect {

        /**
         * The tick the body hits the ground.
         */
        private static final float FALL = 14;
        /**
         * The tick the wings shatter.
         */
        private static final float SHATTER = 22;
        /**
         * Number of wing shards.
         */
        private static final int SHARDS = 64;

        private final Queen queen = new Queen();
        /**
         * Shard start points on the wings, captured at SHATTER.
         */
        private final Vec3[] origin = new Vec3[SHARDS];
        private boolean shattered;
        /**
         * Starts at pos and is replaced by the floor under the feet on the first update.
         */
        private Vec3 ground = pos;
        private @Nullable Debris debris;

        PeliodDeath(Vfx.CueS2C cue) {
            super(cue);
            // A flash that plays once from the constructor.
            Screen.flash(0xFFDC96).at(pos, 60F).strength(0.3F).time(0, 2, 6).play();
        }

        @Override protected int tail() { return 40; }

        @Override
        protected void update() {
            Entity e = entity();
            // While the body exists it is followed at partial tick 1. Once it is gone the frame
            // keeps its last pose, except on age 1, when the fallback sets it up.
            if (e != null && !e.isRemoved()) queen.at(e, 1, pos.add(0, -1.6, 0));
            else if (age == 1) queen.at(null, 1, pos.add(0, -1.6, 0));
            // Ground is fixed at age 1 from the feet, after the frame was first set.
            if (age == 1) ground = onFloor(level, queen.feet, 0);
            // age is compared with the float FALL, which is a whole number, so it fires once.
            if (age == FALL) {
                CharybdisFx.quake(ground, 40F, 1.4F, 20);
                Screen.fov(-3F).at(ground, 40F).time(1, 0, 8).play();
            }
            if (age == SHATTER) {
                shattered = true;
                // Shards start at random points across both wings, even indices on the left, from
                // the pose at this tick.
                for (int i = 0; i < SHARDS; i++) {
                    origin[i] = queen.wing(i % 2 == 0, 0.1F + 0.9F * rand(i, 1), rand(i, 2));
                }
                Screen.burst(0xFFF4E4).at(queen.top, 50F).strength(0.3F).time(0, 1, 5).play();
            }
        }

        @Override
        protected void render(Draw draw) {
            if (level == null) return;
            float time = time(draw);
            float day = DisintegrationFx.daylight(level);
            Entity e = entity();
            // render follows the body only until the shatter, so the pre-shatter glints track the
            // model; update keeps moving the frame afterwards.
            if (e != null && !e.isRemoved() && !shattered) {
                queen.at(e, draw.partialTick, pos.add(0, -1.6, 0));
            }

            // Glints spreading over the wings until the shatter.
            if (!shattered) {
                // cr grows from 0 at tick 4 to 1 at SHATTER. Glint i shows once its rand value is
                // below cr, so glints appear one by one.
                float cr = Draw.ramp(time, 4, SHATTER);
                for (int i = 0; i < 24; i++) {
                    // Glints not yet reached by cr stay hidden.
                    if (rand(i, 3) > cr) continue;
                    Vec3 p = queen.wing(i % 2 == 0, 0.1F + 0.9F * rand(i, 4), rand(i, 5));
                    glint(draw, p, 0.5F, time * 0.1F + i, rainbow(rand(i, 6)),
                            0.9F * (0.6F + 0.4F * Mth.sin(time * 1.3F + i)));
                }
            }

            // The fall: debris and dust puffs on the ground.
            float t = time - FALL;
            // Debris and two waves of dust mark the fall, the second starting 4 ticks later.
            if (t >= 0) {
                if (debris == null) debris = new Debris(level, ground, seed, 20, 0.35F, 0.5F, 0.35F);
                debris.draw(draw, t, 1);
                GroundBurst.puffs(draw, seed, ground, t, 0, 30, 2, 12, 24, 0x8E806A, 0.7F);
                GroundBurst.puffs(draw, seed + 1, ground, t, 4, 34, 1, 8, 16, 0x9C8662, 0.5F);
            }

            // The shatter: facet shards drifting outward and settling above the ground.
            float s = time - SHATTER;
            // Shards draw only after update has captured their origins.
            if (s >= 0 && shattered) {
                EpicB.peak(draw, queen.top, s, 3, 0xFFFFFF, 0.8F);
                for (int i = 0; i < SHARDS; i++) {
                    // Each shard is born up to 6 ticks after the shatter, so they break off in a
                    // staggered way.
                    float born = rand(i, 7) * 6;
                    float age = s - born;
                    if (age < 0) continue;
                    // Shards fade between 25 and 60 ticks after their birth.
                    float fa = 1 - Draw.ramp(age, 25, 60);
                    if (fa <= 0.01F) continue;
                    Vec3 v = Draw.dir(seed, i + 400);
                    // Shards drift out along a fixed random direction at 0.06 per tick, sink 0.035
                    // per tick and sway ±0.4 on two sine waves.
                    Vec3 p = origin[i].add(v.scale(age * 0.06))
                            .add(Mth.sin(age * 0.15F + i) * 0.4, -0.035 * age, Mth.cos(age * 0.13F + i) * 0.4);
                    // Clamped 0.1 above the ground, so shards settle on it.
                    if (p.y < ground.y + 0.1) p = new Vec3(p.x, ground.y + 0.1, p.z);
                    // Each shard has its own hue that drifts slowly with age.
                    int col = rainbow(rand(i, 8) + age * 0.004F);
                    // Spin speed varies per shard, from 0.5 to 1.5 times 0.12 rad per tick.
                    float spin = age * 0.12F * (0.5F + rand(i, 9)) + i;
                    // A dark backing keeps the shards readable in daylight.
                    if (day > 0.01F) {
                        draw.alpha(Tex.HOLY_FACET).sprite(p, 0.62F, spin,
                                Draw.argb(0.35F * day * fa, 0x3E1E06));
                    }
                    draw.add(Tex.HOLY_FACET).sprite(p, 0.55F, spin, Draw.argb(0.9F * fa
                            * (0.6F + 0.4F * CharybdisFx.twinkle(time, i, 0.7F)), col));
                }
            }

            // Fading glow at the body.
            float bg = 1 - Draw.ramp(time, 10, life + 20);
            // The body glow fades from tick 10 to life+20 and follows queen.mid.
            draw.add(Tex.GLOW).sprite(queen.mid, 7, 0, Draw.argb(0.3F * bg, 0xFFA530));
        }
    }

    // Transformation: cells and smoke spiral into a dark growing core, a flare
    // marks the reveal, then the full burst.
    static final class ZelanusForm extends Effect {

        /**
         * The reveal beat: update's flash at age 90 and the golden flare in render.
         */
        private static final float REVEAL = 90;
        /**
         * The full burst.
         */
        private static final float BURST = 110;

        /**
         * k scales the core to size relative to 3.2, and is 1 when size is not positive.
         */
        private final float k;

        ZelanusForm(Vfx.CueS2C cue) {
            super(cue);
            this.k = size > 0 ? size / 3.2F : 1;
            // Gloom, vignette and desaturation all start from the constructor with delays, so they
            // build up over the transformation.
            Screen.gloom(0x07040C).at(pos, 80F).strength(0.55F).time(30, 110, 40).play();
            Screen.vignette(0).at(pos, 60F).strength(0.42F).time(40, 60, 30).play();
            Screen.desaturate(0.35F).at(pos, 60F).time(30, 80, 30).play();
        }

        @Override protected int tail() { return 20; }

        @Override
        protected void update() {
            // Light quakes while forming, a flash at the reveal, then the burst.
            if (age > 20 && age < REVEAL && age % 10 == 0) CharybdisFx.quake(pos, 60F, 0.3F, 10);
            // The reveal beat at 90, the same value as REVEAL.
            if (age == 90) {
                Screen.flash(0xFFEAA8).at(pos, 60F).strength(0.25F).time(0, 1, 6).play();
                CharybdisFx.quake(pos, 60F, 0.6F, 10);
            }
            if (age == BURST) {
                // A one-tick screen invert at the burst, followed one tick later by a flash.
                Screen.invert().at(pos, 60F).time(0, 1, 0).play();
                Screen.flash(0xFFEAA8).at(pos, 60F).strength(0.6F).after(1).time(0, 1, 6).play();
                Screen.fov(-6F).at(pos, 60F).time(1, 0, 8).play();
                Screen.lines(0).at(pos, 48F).strength(0.7F).time(0, 3, 6).play();
                CharybdisFx.quake(pos, 60F, 1.8F, 20);
                Vec3 v = CharybdisFx.viewer();
                // Viewers within 40 are kicked away from pos.
                if (v != null && v.distanceTo(pos) < 40) Shake.kick(v, v.subtract(pos), 2.2F, 9);
            }
        }

        @Override
        protected void render(Draw draw) {
            if (level == null) return;
            float time = time(draw);
            Entity e = entity();
            // Before the burst the centre stays at pos; from BURST on it follows the entity's
            // middle.
            Vec3 centre = e != null && time >= BURST ? middle(e, draw, pos) : pos;

            // Cells and streaks spiralling inward from a wide ring.
            float sw = Draw.ramp(time, 0, 10) * (1 - Draw.ramp(time, 84, 94));
            // The inward spiral shows from tick 0 and fades out between 84 and 94.
            if (sw > 0.01F) {
                // Particles spawn through tick 86.
                Paint.stream(time, 0.22F, 36, 86, (i, frac, ag) -> {
                    float a0 = rand(i, 1) * Mth.TWO_PI;
                    // Each starts 30 to 44 out, between 5 below and 11 above the centre.
                    float r0 = 30 + rand(i, 2) * 14;
                    float y0 = -5 + rand(i, 3) * 16;
                    // easeIn makes particles linger far out, then rush in.
                    float kk = Draw.easeIn(frac);
                    float ang = a0 + 3.2F * kk;
                    float r = r0 * (1 - kk) + 0.4F;
                    // On the way in they turn 3.2 rad, and the vertical offset shrinks to zero, so
                    // they arrive 0.4 from the centre at its height.
                    Vec3 p = centre.add(Mth.cos(ang) * r, y0 * (1 - kk), Mth.sin(ang) * r);
                    // Each particle fades in over its first 15% and out over its last 10%.
                    float a = Draw.ramp(frac, 0, 0.15F) * (1 - Draw.ramp(frac, 0.9F, 1));
                    // Every third particle is a dark streak with a violet edge.
                    if (i % 3 == 0) {
                        // The streak's tail is the same path 0.03 earlier in the fraction, so
                        // faster particles draw longer streaks.
                        float kb = Draw.easeIn(Math.max(0, frac - 0.03F));
                        float angb = a0 + 3.2F * kb;
                        float rb = r0 * (1 - kb) + 0.4F;
                        Vec3 b = centre.add(Mth.cos(angb) * rb, y0 * (1 - kb), Mth.sin(angb) * rb);
                        // A dark CELL-coloured core with a CELL_RIM glow around it; both fade
                        // toward the tail.
                        draw.dark(Tex.STREAK).line(b, p, 0.12F, Tex.FULL, true,
                                Draw.argb(0.2F * a, 0x07040C), Draw.argb(0.9F * a, 0x07040C));
                        draw.add(Tex.STREAK).line(b, p, 0.2F, Tex.FULL, true,
                                Draw.argb(0, 0x8A2BE2), Draw.argb(0.35F * a, 0x8A2BE2));
                    } else {
                        cell(draw, p, 0.2F + rand(i, 4) * 0.14F, a);
                    }
                });
                // A three-armed smoke spiral that tightens as the form grows.
                for (int arm = 0; arm < 3; arm++) {
                    // 30 smoke puffs, 10 per arm, on three arms 2π/3 apart.
                    for (int j = 0; j < 10; j++) {
                        int i = arm * 10 + j;
                        float along = j / 9F;
                        // The arms run 4 to 26 out and tighten to half that between ticks 40 and
                        // 90.
                        float rr = (4 + along * 22) * (1 - 0.5F * Draw.ramp(time, 40, 90));
                        // Each arm curls 2.4 rad along its length and the whole spiral turns at
                        // -0.035 rad per tick.
                        float ang = arm * Mth.TWO_PI / 3 + along * 2.4F - time * 0.035F;
                        Vec3 p = centre.add(Mth.cos(ang) * rr, signed(i, 5) * along * 2,
                                Mth.sin(ang) * rr);
                        // Puffs grow from 3 to 7 toward the arm ends and fade in between ticks 6
                        // and 30.
                        Paint.sprite(draw, Tex.SMOKE, false, p, 3 + along * 4, ang + i, 5 + i % 6,
                                i % 3 == 0 ? 0x4A2280 : 0x07040C, 0.5F * sw * Draw.ramp(time, 6, 30));
                    }
                }
            }

            // The growing core: violet glow, smoke and a dark orb.
            float grow = Draw.easeOut(Draw.ramp(time, 10, 85));
            // ma fades the core in over ticks 10 to 20, drops it to 45% from 90 to 98 and removes
            // it by 112, just after the burst.
            float ma = Draw.ramp(time, 10, 20) * (1 - 0.55F * Draw.ramp(time, 90, 98))
                    * (1 - Draw.ramp(time, 110, 112));
            // The core radius grows from 0.4k to 2.0k, easing out, between ticks 10 and 85.
            float radius = (0.4F + grow * 1.6F) * k;
            if (ma > 0.01F) {
                draw.add(Tex.GLOW).sprite(centre, radius * 3, 0, Draw.argb(0.4F * ma, 0x8A2BE2));
                for (int i = 0; i < 9; i++) {
                    Vec3 p = centre.add(Draw.dir(seed, i).scale(radius * 0.45));
                    Paint.sprite(draw, Tex.SMOKE, false, p, radius * 1.3F, time * 0.04F * (i % 2 == 0 ? 1 : -1) + i,
                            4 + i % 8, i % 3 == 0 ? 0x4A2280 : 0x07040C, 0.75F * ma);
                }
                // The dark orb is 1.7 times the radius and sits over the violet smoke.
                draw.dark(Tex.ORB).sprite(centre, radius * 1.7F, 0, Draw.argb(0.85F * ma, 0x07040C));
                // Cells circling over the core's surface.
                for (int i = 0; i < 48; i++) {
                    // 48 cells at fixed directions turned about UP at their own speeds.
                    Vec3 v = Draw.dir(seed, i + 60);
                    // The cells sit on a shell breathing ±10% around 85% of the radius.
                    Vec3 p = centre.add(EpicB.turn(v, Draw.UP, time * 0.05F * (0.5F + rand(i, 6)))
                            .scale(radius * (0.85 + 0.1 * Mth.sin(time * 0.3F + i))));
                    cell(draw, p, 0.16F * k, ma);
                }
            }

            // The reveal: a golden flare with glints around the core.
            float gl = Draw.ramp(time, 88, 91) * (1 - Draw.ramp(time, 114, 130));
            // The flare shows from 88 and fades between 114 and 130, past the burst.
            if (gl > 0.01F) {
                // fl shrinks the flare from 5k to 2k and dims it between 90 and 98.
                float fl = 1 - Draw.ramp(time, 90, 98);
                draw.add(Tex.FLARE).sprite(centre, (2 + fl * 3) * k, time * 0.03F,
                        Draw.argb((0.4F + 0.5F * fl) * gl, 0xFFC23A));
                for (int i = 0; i < 16; i++) {
                    // Sixteen golden glints sit at 60% of the core radius.
                    Vec3 p = centre.add(Draw.dir(seed, i + 120).scale(radius * 0.6));
                    glint(draw, p, 0.4F * k, time * 0.1F + i, i % 3 == 0 ? 0xFFEAA8 : 0xFFC23A,
                            gl * (0.4F + 0.6F * CharybdisFx.twinkle(time, i, 0.8F)));
                }
            }

            // The burst: ground blast and cells flung outward.
            float t = time - BURST;
            // t counts from BURST.
            if (t >= 0) {
                EpicB.peak(draw, centre, t, 3 * k, 0xFFEAA8, 1);
                // The ground burst sits on the floor under the centre, not at the centre's height.
                GroundBurst.burst(draw, seed + 5, onFloor(level, centre, 0.05), 7 * k, t, 50,
                        0x8E806A, 0.75F, true);
                // 140 cells flung outward in a single burst.
                Paint.burst(t, 140, 46, 2, seed + 7, (i, frac, ag) -> {
                    Vec3 v = Draw.dir(seed + 7, i);
                    // Each flies from the core surface out to radius + 14k times 0.5 to 1.1,
                    // easing out.
                    float dist = radius + 14 * k * Draw.easeOut(frac) * (0.5F + 0.6F * Draw.rand(seed, i, 8));
                    // Cells drop 1.5 by the end of their flight, following frac².
                    Vec3 p = centre.add(v.scale(dist)).add(0, -1.5 * frac * frac, 0);
                    // Cells shrink by half and fade over the last half of their flight.
                    cell(draw, p, 0.2F * k * (1 - 0.5F * frac), 1 - Draw.ramp(frac, 0.5F, 1));
                });
            }
        }
    }

    // Aura that follows the entity. `param` selects the mode: 1 adds a warm
    // glow and rising sparks, 2 is dimmer with cells drifting off.
    static final class ZelanusAura extends Effect {

        /**
         * param rounded. Only 1 and 2 add their own layers; other values draw just the common
         * ones.
         */
        private final int mode;
        /**
         * Rebuilt every frame from the followed entity.
         */
        private final Lord lord = new Lord();

        ZelanusAura(Vfx.CueS2C cue) {
            super(cue);
            // Taken from param when the cue arrives.
            this.mode = Math.round(param);
        }

        /**
         * Returning true lets the aura fade through ending(draw).
         */
        @Override protected boolean fadesOnEnd() { return true; }
        @Override protected int tail() { return 2; }

        @Override
        protected void update() {
            // Ends as soon as the entity is gone.
            Entity e = entity();
            // Sets finished as soon as the entity is missing or removed, rather than recording
            // endedAt as PeliodTether does.
            if (e == null || e.isRemoved()) finished = true;
        }

        @Override
        protected void render(Draw draw) {
            Entity e = entity();
            // Without the entity there is no body to place the aura on.
            if (e == null || level == null) return;
            float time = time(draw);
            // Fades in over 5 ticks, out over the last 5 of life, and by ending(draw).
            float alpha = Draw.ramp(time, 0, 5) * (1 - Draw.ramp(time, life - 5, life)) * ending(draw);
            if (alpha <= 0.004F) return;
            lord.at(e, draw.partialTick, pos);

            // Cells over the body, fewer in mode 2.
            int cells = mode == 2 ? 16 : 28;
            // Mode 2 uses 16 cells, any other mode 28.
            for (int i = 0; i < cells; i++) {
                // The sway of time*0.03 keeps each cell orbiting the body axis in its own
                // direction.
                Vec3 p = lord.point(seed, i, time * 0.03F);
                // Each cell flickers between 0.6 and 1.0 of its alpha on its own phase.
                cell(draw, p, 0.08F, 0.8F * alpha * (0.6F + 0.4F * Mth.sin(time * 0.2F + i)));
            }

            // Dark smoke stacked up the body.
            for (int i = 0; i < 4; i++) {
                // Four puffs at 25%, 45%, 65% and 85% of the body height.
                Vec3 p = lord.feet.add(0, lord.h * (0.25 + 0.2 * i), 0);
                // Smoke is fainter in mode 2, at 0.08 against 0.13.
                Paint.sprite(draw, Tex.SMOKE, false, p, 1.6F, time * 0.02F + i, 4 + i,
                        i % 2 == 0 ? 0x4A2280 : 0x07040C, (mode == 2 ? 0.08F : 0.13F) * alpha);
            }

            // Glints on the ornaments, dulled and darker in mode 2.
            float dull = mode == 2 ? 0.4F : 1;
            // One glint per ornament slot, in the six slots of Lord.ornament.
            for (int i = 0; i < 6; i++) {
                // In mode 2 gold is blended halfway toward GOLD_DULL and the glints are dimmed to
                // 40%.
                glint(draw, lord.ornament(i), 0.3F, time * 0.06F + i,
                        mode == 2 ? Draw.lerpRgb(0xFFC23A, 0x5E5034, 0.5F) : 0xFFC23A,
                        alpha * dull * (0.3F + 0.7F * CharybdisFx.twinkle(time, i, 0.25F)));
            }

            if (mode == 1) {
                // A pulsing glow at the chest, a ground halo and sparks rising
                // around the body.
                float pulse = 0.75F + 0.25F * Mth.sin(time * 0.2F);
                // The chest glow breathes in size between 75% and 100%.
                draw.add(Tex.GLOW).sprite(lord.chest, 3.4F * pulse, 0,
                        Draw.argb(0.28F * alpha, 0xE6F0A0));
                // The ground halo pulses in alpha with the same pulse.
                draw.add(Tex.GLOW).ground(lord.feet.add(0, 0.05, 0), 2.2F, 0,
                        Draw.argb(0.22F * alpha * pulse, 0x9EC85A));
                // Sparks start from points keyed by seed+9, separate from the cells, and rise 1.6
                // over their life.
                Paint.stream(time, 0.5F, 24, life, (i, frac, ag) -> {
                    Vec3 p = lord.point(seed + 9, i, 0).add(0, frac * 1.6, 0);
                    draw.add(Tex.SPARK).sprite(p, 0.1F, 0,
                            Draw.argb(alpha * Draw.hump(frac), i % 2 == 0 ? 0xE6F0A0 : 0xFFEAA8));
                });
            } else if (mode == 2) {
                // Cells drifting up and away from the body.
                Paint.stream(time, 0.25F, 30, life, (i, frac, ag) -> {
                    // Points keyed by seed+13, so the drifting cells start away from the body
                    // cells.
                    Vec3 o = lord.point(seed + 13, i, 0);
                    // Cells drift up 2.2 and sideways up to 1.2 over their life.
                    Vec3 p = o.add(Draw.signed(seed, i, 14) * frac * 1.2, frac * 2.2,
                            Draw.signed(seed, i, 15) * frac * 1.2);
                    // Drifting cells shrink to half size and fade linearly.
                    cell(draw, p, 0.08F * (1 - 0.5F * frac), alpha * (1 - frac));
                });
            }
        }
    }

    /** A tell before an attack; {@code param} picks the kind: 0 arms, 1 tail, 2 ghost, 3 the Queen's mandibles. */
    static final class ZelanusTell extends Effect {

        /**
         * param rounded. 0 arms, 1 tail, 3 mandibles; any other value takes the default ghost
         * branch.
         */
        private final int kind;
        private final Lord L = new Lord();
        private final Queen q = new Queen();

        ZelanusTell(Vfx.CueS2C c) {
            super(c);
            // Taken from param when the cue arrives.
            kind = Math.round(param);
        }

        @Override
        protected int tail() { return 4; }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            if (e == null || level == null) {
                return;
            }
            float time = time(d);
            // k grows over the whole life and drives size and intensity.
            float k = Draw.ramp(time, 0, life);
            // a fades in over 2 ticks and out over the tail.
            float a = Draw.ramp(time, 0, 2) * (1 - Draw.ramp(time, life, life + tail()));
            if (a <= 0.004F) {
                return;
            }

            // Kind 3 uses the Queen frame instead of the Lord frame, so it returns before L.at.
            if (kind == 3) {
                mandibles(d, e, time, k, a);
                return;
            }
            L.at(e, d.partialTick, pos);
            switch (kind) {
                case 0 -> { // streaks along both forearms, flaring at the end
                    for (int s = 0; s < 2; s++) {
                        Vec3 hand = s == 0 ? L.handR : L.handL;
                        // The elbow is taken 45% of the way from the hand to the chest.
                        Vec3 elbow = hand.lerp(L.chest, 0.45);
                        // The tip extends past the hand by 70% of the elbow-to-hand length.
                        Vec3 tip = hand.add(hand.subtract(elbow).scale(0.7));
                        // The streak widens with k, from 0.14 to 0.26.
                        d.add(Tex.STREAK).line(elbow, tip, 0.14F + 0.12F * k, Tex.FULL, true,
                                Draw.argb(0.4F * a, 0xFFC23A), Draw.argb(0.95F * a, 0xFFEAA8));
                        d.add(Tex.GLOW).sprite(hand, 1.2F + 1.4F * k, 0, Draw.argb(0.5F * a, 0xFFC23A));
                        // A sparkle runs from elbow to tip every 1/0.18 ≈ 5.6 ticks, the two arms
                        // half a cycle apart.
                        float u = (time * 0.18F + s * 0.5F) % 1;
                        d.add(Tex.SPARKLE).sprite(elbow.lerp(tip, u), 0.4F + 0.4F * k, time * 0.2F,
                                Draw.argb(a, 0xFFFFFF));
                        // A flare at each tip over the last 3 ticks, full by life-1.
                        if (time > life - 3) {
                            d.add(Tex.FLARE).sprite(tip, 2.4F, s, Draw.argb(0.8F * a * Draw.ramp(time, life - 3, life - 1), 0xFFEAA8));
                        }
                    }
                    d.add(Tex.GLOW).ground(L.feet.add(0, 0.05, 0), 2.4F, 0, Draw.argb(0.3F * a * k, 0xFFC23A));
                }
                case 1 -> { // cells circling the tail
                    Vec3 t = L.tail;
                    // A small jitter of ±0.06 shakes the whole coil.
                    float jit = 0.06F * Mth.sin(time * 3.1F);
                    for (int i = 0; i < 12; i++) {
                        // Twelve cells coil up from the tail, each 0.08 higher and 0.04 tighter,
                        // turning 0.3 rad per tick.
                        float ang = i * 0.9F + time * 0.3F;
                        float r = 0.7F - 0.04F * i;
                        Vec3 p = t.add(Mth.cos(ang) * r + jit, 0.08 * i, Mth.sin(ang) * r - jit);
                        cell(d, p, 0.24F, a);
                        // Every third cell gets a glint, alternating GOLD and VIOLET_PALE.
                        if (i % 3 == 0) {
                            glint(d, p, 0.25F, time * 0.2F + i,
                                    i % 2 == 0 ? 0xFFC23A : 0xCDB0FF,
                                    a * CharybdisFx.twinkle(time, i, 1.4F));
                        }
                    }
                    // cyc counts 14-tick cycles and reseeds the puffs each cycle so the dust keeps
                    // renewing; time-cyc*14 is the time within the cycle.
                    long cyc = (long) (time / 14);
                    GroundBurst.puffs(d, seed + cyc * 17, t, time - cyc * 14, 0, 10, 0.3F, 1.6F, 5, 0x6A6070, 0.5F * a);
                    d.add(Tex.GLOW).sprite(t, 2.2F + k, 0, Draw.argb(0.4F * a, 0x8A2BE2));
                }
                default -> { // the Lord's silhouette flickers in smoke
                    // on flips every 2/3 tick, making the ghost flicker between 0.45 and 0.2.
                    boolean on = (int) (time * 1.5F) % 2 == 0;
                    // The ghost sways ±0.35 sideways and leans up to 0.25 forward with k.
                    Vec3 off = L.left.scale(0.35 * Mth.sin(time * 2.3F)).add(L.fwd.scale(0.25 * k));
                    Afterimages.ghost(d, e, L.feet.add(off), L.yaw, 0x3A1A66, (on ? 0.45F : 0.2F) * a);
                    for (int i = 0; i < 8; i++) {
                        // Eight smoke puffs stay scattered within 0.7 of the feet.
                        Vec3 p = L.feet.add(signed(i, 1) * 0.7, 0.2 + 0.3 * rand(i, 2), signed(i, 3) * 0.7);
                        Paint.sprite(d, Tex.SMOKE, false, p, 0.8F, time * 0.1F + i, 3 + i % 6, 0x8E806A, 0.35F * a * k);
                    }
                    d.add(Tex.GLOW).ground(L.feet.add(0, 0.05, 0), 2.0F, 0, Draw.argb(0.35F * a * k, 0x8A2BE2));
                    // The body glow dims to 40% on the off flicker.
                    d.add(Tex.GLOW).sprite(L.mid, 3.0F, 0, Draw.argb(0.25F * a * (on ? 1 : 0.4F), 0x8A2BE2));
                }
            }
        }

        /** The Queen's mandibles flaring. */
        private void mandibles(Draw d, Entity e, float time, float k, float a) {
            // pos is the fallback feet for the Queen frame.
            q.at(e, d.partialTick, pos);
            Vec3 m = q.mouth;
            for (int s = -1; s <= 1; s += 2) {
                // Each hinge is 0.6 behind the mouth and 0.9 to its side; s is -1 and +1 for the
                // two mandibles.
                Vec3 hinge = m.subtract(q.fwd.scale(0.6)).add(q.left.scale(s * 0.9));
                // Each tip is 1.1 ahead and only 0.2 to the side, so the mandibles converge in
                // front.
                Vec3 tip = m.add(q.fwd.scale(1.1)).add(q.left.scale(s * 0.2));
                // The bend bows 0.6 outward, curving each mandible.
                Vec3 bend = hinge.lerp(tip, 0.5).add(q.left.scale(s * 0.6));
                // Each mandible is a wider AMBER strand that thickens with k, with a thin
                // GOLD_PALE core.
                Paint.strand(d, Tex.STREAK, true, hinge, bend, tip, 8, 0.12F + 0.08F * k,
                        0xFFA530, 0.85F * a, 0, 0, 0);
                Paint.strand(d, Tex.STREAK, true, hinge, bend, tip, 8, 0.05F,
                        0xFFEAA8, a, 0, 0, 0);
                d.add(Tex.SPARKLE).sprite(tip, 0.5F + 0.6F * k, time * 0.2F + s, Draw.argb(a, 0xFFFFFF));
            }
            d.add(Tex.GLOW).sprite(m, 2.0F + 2.0F * k, 0, Draw.argb(0.5F * a, 0xFFA530));
            // A flare at the mouth over the last 3 ticks, as with the arms.
            if (time > life - 3) {
                d.add(Tex.FLARE).sprite(m, 3.2F, 0, Draw.argb(0.8F * a * Draw.ramp(time, life - 3, life - 1), 0xFFEAA8));
            }
        }
    }

    /**
     * A blade wave along the facing.
     * 0 and 1 sweep in opposite directions · 2 is a closing snap.
     * {@code size} is the reach.
     */
    static final class ZelanusSlash extends Effect {

        /**
         * Field initialisers run after super(c), so they see the inherited fields as the base
         * constructor left them. combo is param rounded.
         */
        private final int combo = Math.round(param);
        /**
         * reach defaults to 5.2 for the snap and 4.2 for the sweeps.
         */
        private final float reach = size > 0 ? size : combo == 2 ? 5.2F : 4.2F;
        private final Vec3 f = flat(dir);
        /**
         * side is f turned a quarter turn in the horizontal plane.
         */
        private final Vec3 side = new Vec3(-f.z, 0, f.x);

        ZelanusSlash(Vfx.CueS2C c) {
            super(c);
            // The kick is stronger for the snap.
            Shake.kick(pos, f, combo == 2 ? 1.2F : 0.9F, 5);
        }

        @Override
        protected int tail() { return 6; }

        @Override
        protected void render(Draw d) {
            if (level == null) {
                return;
            }
            float time = time(d);

            // The snap draws separately and returns.
            if (combo == 2) {
                snap(d, time);
                return;
            }

            // The wave is a slice of a ring on the tilted plane.
            boolean mirror = combo == 1;
            // tilt of ±0.45 rad tips the swing plane. The two sweeps tilt opposite ways, as well
            // as sweeping opposite ways.
            float tilt = mirror ? -0.45F : 0.45F;
            // e2 is the side axis tipped up by tilt. With f it spans the slanted plane the arc
            // lies in.
            Vec3 e2 = side.scale(Mth.cos(tilt)).add(Draw.UP.scale(Mth.sin(tilt)));
            // The arc centre sits 0.4 behind pos.
            Vec3 c = pos.subtract(f.scale(0.4));

            // the head sweeps first; the tail follows once the head is past 0.65
            float head = Draw.easeOut(Draw.ramp(time, 0, 3));
            // The swing runs from +1.7 to -1.7 rad, or the reverse when mirrored.
            float from = mirror ? -1.7F : 1.7F;
            float to = -from;
            // The head reaches the far end in 3 ticks, easing out.
            float aHead = Mth.lerp(head, from, to);
            // The tail moves only after the head passes 0.65, and is also gated by a ramp from
            // tick 1 to 6. Example for combo 0 at tick 3: head is 1 and the gate 0.4, so the tail
            // is at 1.7 - 0.4*3.4 = 0.34.
            float aTail = Mth.lerp(Math.max(0, head - 0.65F) / 0.35F * Draw.ramp(time, 1, 6), from, to);
            // The whole slash fades from tick 4 to the end of the tail.
            float fade = 1 - Draw.ramp(time, 4, life + tail());
            if (fade <= 0.01F) {
                return;
            }
            // For both combos a0 ends up as the larger angle. The colour pairs below are therefore
            // swapped with mirror so the bright end stays at the head.
            float a0 = mirror ? aHead : aTail;
            float a1 = mirror ? aTail : aHead;
            // The dark band is transparent at the tail and 0.9 at the head; the gold rim goes from
            // transparent to 0.95.
            int tailC = Draw.argb(0, 0x07040C);
            int headC = Draw.argb(0.9F * fade, 0x07040C);
            int gTail = Draw.argb(0, 0xFFC23A);
            int gHead = Draw.argb(0.95F * fade, 0xFFC23A);

            // a wide smear, brightest at the leading edge
            d.add(Tex.BLADE_ARC).arc(c, f, e2, reach * 0.3F, reach * 1.05F, 0.12F, a0, a1, 32, 0, 1,
                    mirror ? Draw.argb(0.35F * fade, 0x8A2BE2) : Draw.argb(0, 0x8A2BE2),
                    mirror ? Draw.argb(0, 0x8A2BE2) : Draw.argb(0.35F * fade, 0x8A2BE2));
            // a dark band, then a bright rim at the outer edge
            d.dark(Tex.BLADE_ARC).arc(c, f, e2, reach * 0.35F, reach * 0.92F, 0.12F, a0, a1, 32, 0, 1,
                    mirror ? headC : tailC, mirror ? tailC : headC);
            // The bright rim covers 0.9 to 1.02 of reach, overlapping the dark band's outer edge.
            d.add(Tex.BLADE_ARC).arc(c, f, e2, reach * 0.9F, reach * 1.02F, 0.12F, a0, a1, 32, 0, 1,
                    mirror ? gHead : gTail, mirror ? gTail : gHead);

            // the light catching the lit edge
            Vec3 tip = c.add(f.scale(Mth.cos(aHead) * reach)).add(e2.scale(Mth.sin(aHead) * reach));
            // The glint at the head shows for the first 5 ticks, fading between 3 and 5.
            if (time < 5) {
                glint(d, tip, 0.6F, time, 0xFFEAA8, 1 - Draw.ramp(time, 3, 5));
            }
            // a few cells drifting down along the path
            Paint.burst(time, 14, 12, 3, seed, (i, mf, ag) -> {
                // Cells drop along the whole sweep, at random angles between from and to.
                float ang = Mth.lerp(Draw.rand(seed, i, 2), from, to);
                // Cells sit at 80% of reach and sink 0.05 per tick.
                Vec3 p = c.add(f.scale(Mth.cos(ang) * reach * 0.8)).add(e2.scale(Mth.sin(ang) * reach * 0.8))
                        .add(0, -0.05 * ag, 0);
                cell(d, p, 0.12F, 1 - mf);
            });
        }

        /** The snap — two curved edges close on a point ahead, which then bursts. */
        private void snap(Draw d, float time) {
            // The edges close over the first 3 ticks, easing in.
            float close = Draw.easeIn(Draw.clamp01(time / 3));
            float fade = 1 - Draw.ramp(time, 3, life + tail());
            // The closing point is 70% of reach ahead.
            Vec3 at = pos.add(f.scale(reach * 0.7));
            // s scales the snap to reach; it is 2 at the default 5.2.
            float s = reach / 2.6F;
            // the edges, closing toward the point ahead
            for (int k = -1; k <= 1; k += 2) {
                // Hinges start 0.7*s to each side and draw in to half that.
                Vec3 hinge = pos.add(side.scale(k * 0.7 * s * (1 - 0.5 * close)));
                // Tips start 0.9*s apart and meet at the point ahead when close reaches 1.
                Vec3 tip = at.add(side.scale(k * 0.9 * s * (1 - close)));
                // The bend bows outward 0.8*s, curving the edges.
                Vec3 bend = hinge.lerp(tip, 0.5).add(side.scale(k * 0.8 * s));
                // Three strands per edge: a dark AMBER_DEEP underlay, an AMBER body and a thin
                // GOLD_PALE core.
                Paint.strand(d, Tex.STREAK, false, hinge, bend, tip, 10, 0.2F * s, 0x3E1E06, 0.6F * fade, 0, 0, 0);
                Paint.strand(d, Tex.STREAK, true, hinge, bend, tip, 10, 0.14F * s, 0xFFA530, 0.95F * fade, 0, 0, 0);
                Paint.strand(d, Tex.STREAK, true, hinge, bend, tip, 10, 0.05F * s, 0xFFEAA8, fade, 0, 0, 0);
            }
            // The impact starts at tick 3, when the edges meet.
            float hit = time - 3;
            if (hit < 0) {
                return;
            }
            // the impact at the closing point
            EpicB.peak(d, at, hit, 0.9F, 0xFFDC96, 1);
            // rocks thrown up by the impact
            Paint.burst(hit, 14, 12, 1, seed, (i, l, ag) -> {
                Vec3 v = Draw.dir(seed, i);
                // Rocks fly out at 0.12 per tick with 0.01 gravity, with no floor clamp.
                Vec3 p = at.add(v.x * 0.12 * ag, v.y * 0.08 * ag - 0.01 * ag * ag, v.z * 0.12 * ag);
                Paint.sprite(d, Tex.ROCKS, false, p, 0.1F, ag * 0.4F + i, EpicC.BARE_ROCK[i % EpicC.BARE_ROCK.length],
                        0xC8A878, 1 - l);
            });
        }
    }

    /** The tail sweeping a full circle around {@code pos} after a tell of {@code param} ticks. */
    static final class ZelanusTail extends Effect {

        /**
         * Number of cells in the tail chain.
         */
        private static final int SEGS = 16;
        private static final float SWEEP = 6.0F;
        /**
         * r is the sweep radius, default 5.5.
         */
        private final float r = size > 0 ? size : 5.5F;
        /**
         * tell is the ticks before the sweep, default 14.
         */
        private final float tell = param > 0 ? param : 14;
        /**
         * The angle in the x-z plane where the sweep starts.
         */
        private float start;
        private boolean aimed;
        /**
         * A ground patch sampled on the first render, with radius r+1.2.
         */
        private Ground.@Nullable Patch patch;

        ZelanusTail(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected int tail() { return 14; }

        private void aim() {
            Entity e = entity();
            // Without an entity the back is -Z.
            Vec3 back = e != null ? Vec3.directionFromRotation(0, e.getYRot()).scale(-1) : new Vec3(0, 0, -1);
            // The angle is atan2(z,x), matching the cos-on-x, sin-on-z placement used when
            // drawing.
            start = (float) Mth.atan2(back.z, back.x);
            aimed = true;
        }

        @Override
        protected void update() {
            // Aims on the first update and again at tell, so the sweep starts from wherever the
            // back faces when it begins.
            if (!aimed || age == (int) tell) {
                aim();
            }
            if (age == (int) tell) {
                // A single quake when the sweep starts.
                CharybdisFx.quake(pos, 16, 0.6F, 6);
            }
        }

        @Override
        protected void render(Draw d) {
            if (level == null) {
                return;
            }
            // render can run before the first update, so it aims too.
            if (!aimed) {
                aim();
            }
            if (patch == null) {
                patch = Ground.sample(level, pos, r + 1.2F, 24);
            }
            float time = time(d);
            DisintegrationFx.daylight(level);

            // — the tell: dust rising in a ring around the sweep
            float k = Draw.ramp(time, 0, tell);
            // The warning shows until tell, fading out over the following 6 ticks.
            float ta = Draw.ramp(time, 0, 3) * (1 - Draw.ramp(time, tell, tell + 6));
            if (ta > 0.01F) {
                // Dust rises in a ring at the sweep radius, getting stronger as tell nears.
                GroundBurst.puffs(d, seed, pos, time, 0, tell + 2, r, 0.8F, 14,
                        0x6A6070, (0.35F + 0.25F * k) * ta);
            }

            float st = time - tell;
            // Nothing past the warning draws before tell.
            if (st < 0) {
                return;
            }
            // turn eases in and out over 6 ticks.
            float turn = Draw.easeInOut(Draw.ramp(st, 0, 6));
            // a is the sweep front's angle, start plus a full turn (2π) as turn goes 0 to 1.
            float a = start + 6.2831855F * turn;
            // The sweep fades between 6 and 16 ticks after it starts.
            float fade = 1 - Draw.ramp(st, 6, 16);
            if (fade <= 0.01F) {
                return;
            }
            // World x and z axes, so arc angles mean the same as start and a.
            Vec3 e1 = new Vec3(1, 0, 0);
            Vec3 e2 = new Vec3(0, 0, 1);
            Vec3 c = pos.add(0, 0.5, 0);

            // the travelling arc, faded toward its trailing end
            float trailA = Math.max(start, a - 2.2F);
            // The trailing end lags 2.2 rad behind the front and never goes back past start; a
            // near-empty arc is skipped.
            if (a - trailA > 0.02F) {
                // A dark band from 0.9 to 95% of r with a GOLD rim at the outer edge, both fading
                // toward the trailing end.
                d.dark(Tex.BLADE_ARC).arc(c, e1, e2, 0.9F, r * 0.95F, 0.05F, trailA, a, 40, 0, 1,
                        Draw.argb(0, 0x07040C), Draw.argb(0.75F * fade, 0x07040C));
                d.add(Tex.BLADE_ARC).arc(c, e1, e2, r * 0.9F, r * 1.04F, 0.05F, trailA, a, 40, 0, 1,
                        Draw.argb(0, 0xFFC23A), Draw.argb(0.9F * fade, 0xFFC23A));
            }
            // the tail itself — a chain of cells laid behind the sweep
            if (st <= 8) {
                // Sixteen cells reach from radius 0.8 to r and lag up to 0.35 rad behind the
                // front, bobbing ±0.25.
                for (int j = 0; j < SEGS; j++) {
                    float u = (j + 1F) / SEGS;
                    float ang = a - 0.35F * u;
                    float rr = 0.8F + (r - 0.8F) * u;
                    Vec3 p = c.add(Mth.cos(ang) * rr, 0.25 * Mth.sin(u * 9 + time), Mth.sin(ang) * rr);
                    Vec3 tan = new Vec3(-Mth.sin(ang), 0, Mth.cos(ang));
                    // Cells shrink from 0.5 near the centre to 0.3 at the tip.
                    float sz = 0.5F - 0.2F * u;
                    cell(d, p, sz, fade);
                    Vec3 out = new Vec3(Mth.cos(ang), 0, Mth.sin(ang));
                    // A short dark stroke along each cell's tangent, dipping 0.3, drawn with the
                    // tangent and outward vectors computed just above.
                    d.dark(Tex.STREAK).line(p.add(tan.scale(-sz * 0.4)).add(out.scale(0.1)), p.add(tan.scale(sz * 1.1))
                            .add(0, -0.3, 0), 0.05F, Tex.FULL, true, Draw.argb(0.9F * fade, 0x07040C),
                            Draw.argb(0.5F * fade, 0x07040C));
                    // Every third cell gets a GOLD glint.
                    if (j % 3 == 0) {
                        glint(d, p.add(0, sz * 0.4, 0), 0.25F, time + j, 0xFFC23A, fade);
                    }
                }
            }
            // smoke drawn up where the tail passed
            GroundBurst.puffs(d, seed, pos, st, 0, 16, r * 0.6F, r * 1.25F, 18, 0x8E806A, 0.6F);
        }
    }

    /** A dash from {@code pos} to {@code pos + dir}. */
    static final class ZelanusDash extends Effect {

        /**
         * end is the dash's target point.
         */
        private final Vec3 end = pos.add(dir);
        /**
         * The flattened dash direction, used for the side axis and the ghost yaw.
         */
        private final Vec3 f = flat(dir);
        private final Vec3 side = new Vec3(-f.z, 0, f.x);
        /**
         * Converts the heading to a yaw in degrees. 57.29… is 180/π, and subtracting 90 makes
         * Vec3.directionFromRotation(0, yaw) point along f.
         */
        private final float yaw = (float) (Mth.atan2(f.z, f.x) * 57.2957763671875) - 90;

        ZelanusDash(Vfx.CueS2C c) {
            super(c);
            // a brief FOV kick
            Screen.fov(4).at(pos, 24).time(1, 2, 6).play();
        }

        @Override
        protected int tail() { return 8; }

        @Override
        protected void render(Draw d) {
            if (level == null) {
                return;
            }
            float time = time(d);
            Entity e = entity();
            // the head crosses the gap fast, then holds its mark
            float head = Draw.easeOut(Draw.ramp(time, 0, 4));

            // motion blur — he is drawn at several points along the path already covered
            if (e != null) {
                // Four ghosts at u=0.15, 0.35, 0.55 and 0.75 along the path; each appears once the
                // head has passed it.
                for (int g = 0; g < 4; g++) {
                    float u = 0.15F + 0.2F * g;
                    if (u > head) {
                        continue;
                    }
                    // The ghost at u fades between 2+4u and 10+4u ticks, so those further along
                    // fade later.
                    float ga = 0.5F * (1 - Draw.ramp(time, 2 + u * 4, 10 + u * 4));
                    Afterimages.ghost(d, e, pos.lerp(end, u), yaw, 0x2A1048, ga);
                }
            }

            // Streaks and cells fade from tick 4 to the end of the tail.
            float fa = 1 - Draw.ramp(time, 4, life + tail());
            if (fa <= 0.01F) {
                return;
            }
            Vec3 tip = pos.lerp(end, head);
            // streaks along the line of the dash — dark core,
            // bright edge, stacked at three heights
            for (int s = 0; s < 3; s++) {
                // Three streaks at heights 0.7, 1.6 and 2.5, offset sideways by -0.45, 0 and
                // +0.45.
                Vec3 o = side.scale((s - 1) * 0.45).add(0, 0.7 + 0.9 * s, 0);
                // Each streak is a dark core from transparent at the start to 0.6 at the tip, with
                // a brighter GOLD edge layered over it.
                d.alpha(Tex.BEAM_CORE).line(pos.add(o), tip.add(o), 0.28F, Tex.FULL, true,
                        Draw.argb(0, 0x07040C), Draw.argb(0.6F * fa, 0x07040C));
                d.add(Tex.STREAK).line(pos.add(o), tip.add(o), 0.12F, Tex.FULL, true,
                        Draw.argb(0, 0xFFC23A), Draw.argb(0.95F * fa, 0xFFEAA8));
            }
            // cells scattered along the travelled line, and smoke at the start
            Paint.burst(time, 30, 14, 4, seed, (i, mf, ag) -> {
                // Cells scatter only along the part of the path already covered, up to head.
                float u1 = Draw.rand(seed, i, 1) * head;
                // Cells sit up to 0.7 to either side and 0.3 to 2.7 up, rising 0.05 per tick.
                Vec3 p = pos.lerp(end, u1).add(side.scale(Draw.signed(seed, i, 2) * 0.7))
                        .add(0, 0.3 + 2.4 * Draw.rand(seed, i, 3) + 0.05 * ag, 0);
                cell(d, p, 0.12F, 1 - mf);
            });
            // Dust puffs mark the start of the dash.
            GroundBurst.puffs(d, seed, pos, time, 0, 12, 0.4F, 1.8F, 8, 0x8E806A, 0.5F);
        }
    }

    /**
     * A dark bolt charged in the hand, then fired along a lane towards {@code pos + dir}.
     * Size is the beam radius, param the charge time.
     */
    static final class ZelanusBolt extends Effect {
        /**
         * The ticks spent charging before release, default 20.
         */
        private final float charge;
        /**
         * The beam radius, default 1.2.
         */
        private final float R;
        private final Vec3 end;
        /**
         * The lane for the warning, from 1.5 below pos to end.
         */
        private final CharybdisFx.Lane lane;
        private final Vec3 way;
        /**
         * The hand point, updated while charging and then frozen.
         */
        private Vec3 from;
        /**
         * Set on the first update at or after the charge length.
         */
        private boolean released;
        /**
         * Rebuilt each time the hand is looked up.
         */
        private final Lord L = new Lord();

        ZelanusBolt(Vfx.CueS2C c) {
            super(c);
            this.charge = param > 0 ? param : 20F;
            this.R = size > 0 ? size : 1.2F;
            this.end = pos.add(dir);
            this.from = pos;
            this.way = ZelanusFx.flat(dir);
            this.lane = new CharybdisFx.Lane(pos.add(0, -1.5, 0), end, 16, false);
        }

        @Override
        protected int tail() {
            return 12;
        }

        @Override
        protected void update() {
            lane.lay(level);
            // the bolt follows the caster's hand until it is released
            if (!released) {
                Entity e = entity();
                // update samples the hand at partial tick 1; render uses the frame's partial tick
                // while charging.
                if (e != null) from = L.at(e, 1F, pos).handR;
                // The flag is set after the hand is sampled, so the hand position at the release
                // tick is the one kept.
                if (age >= charge) released = true;
            }
            // The burst and kick at charge+3 line up with the impact, which render starts 3 ticks
            // after the release.
            if (age == (int) charge + 3) {
                Screen.burst(0xCDB0FF).at(end, 24).strength(0.3F).time(0, 1, 4).play();
                Shake.kick(end, dir, 1.2F, 6);
            }
        }

        @Override
        protected void render(Draw d) {
            if (level == null) return;
            lane.lay(level);
            float time = time(d);
            float day = DisintegrationFx.daylight(level);
            // After release the frozen hand is used.
            Vec3 hand = from;
            if (!released) {
                Entity e = entity();
                if (e != null) hand = L.at(e, d.partialTick, pos).handR;
            }
            // h is a final copy the lambdas can capture.
            Vec3 h = hand;
            // k grows the hand glow and orb over the charge.
            float k = Draw.ramp(time, 0, charge);

            // charging: cells gathering into the hand
            if (time < charge + 1) {
                // Cells gather from 2.6 out, twisting around UP as they ease into the hand.
                Paint.stream(time, 0.15F, 10, charge, (i, u, age) -> {
                    Vec3 v = Draw.dir(seed, i);
                    Vec3 o = h.add(v.scale(2.6));
                    Vec3 p = o.lerp(h, Draw.easeIn(u)).add(EpicB.turn(v, Draw.UP, u * 2).scale(0.3 * (1 - u)));
                    ZelanusFx.cell(d, p, 0.12F, Draw.hump(u));
                });
                // The glow grows from 1 to 2.6 and the dark orb from 0.25 to 0.75 as the charge
                // builds.
                d.add(Tex.GLOW).sprite(h, 1 + 1.6F * k, 0, Draw.argb(0.45F, 0x8A2BE2));
                d.dark(Tex.ORB).sprite(h, 0.25F + 0.5F * k, 0, Draw.argb(0.95F, 0x07040C));
                ZelanusFx.glint(d, h, 0.3F + 0.3F * k, time * 0.2F, 0xFFC23A, CharybdisFx.twinkle(time, 0, 1.2F));
            }

            // the lane warning, pulsing harder as the release nears
            float ta = Draw.ramp(time, 0, 3) * (1 - Draw.ramp(time, charge + 2, charge + 8));
            // urge stays at 0.65 until 8 ticks before release, then pulses up to 1.0.
            float urge = 0.65F + 0.35F * Draw.ramp(time, charge - 8, charge) * (0.5F + 0.5F * Mth.sin(time * 1.5F));
            // The warning dust reaches the lane's end by 60% of the charge.
            ZelanusFx.laneTell(d, lane, way, R * 0.9F, Draw.easeOut(Draw.ramp(time, 0, charge * 0.6F)), ta, urge,
                    time, 0xCDB0FF, 0xFFC23A, 0x07040C, day);
            // A dark mark at the lane's end, pulsing with urge.
            d.alpha(Tex.GLOW).ground(lane.at(1F, 0.08), R * 1.6F, 0, Draw.argb(0.35F * ta * urge, 0x07040C));
            // The end puffs reseed every 28 ticks; time%28 is the time within the cycle.
            GroundBurst.puffs(d, seed + 7 + 13L * (long) (time / 28), lane.at(1F, 0.0), time % 28, 0, 20,
                    0.3F, R * 1.6F, 6, 0xA89C8C, 0.4F * ta * urge);

            float t = time - charge;
            // Everything after is the beam and impact, timed from the release.
            if (t < 0) return;

            // the beam, from the hand to the end
            float head = Draw.easeOut(Draw.ramp(t, 0, 3));
            // The beam fades from 6 ticks after release to the end of life plus tail.
            float la = 1 - Draw.ramp(t, 6, life - charge + tail());
            // The beam tip travels from the hand to end over 3 ticks, easing out.
            Vec3 tip = h.lerp(end, head);
            // A zero-length beam is skipped.
            if (la > 0.01F && tip.distanceToSqr(h) > 0.01) {
                d.add(Tex.BEAM_GLOW).line(h, tip, R * 1.6F, Tex.FULL, true, Draw.argb(0.5F * la, 0x8A2BE2),
                        Draw.argb(0.6F * la, 0x8A2BE2));
                d.dark(Tex.BEAM_CORE).line(h, tip, R * 0.5F, Tex.FULL, true, Draw.argb(0.95F * la, 0x07040C),
                        Draw.argb(0.95F * la, 0x07040C));
                Volume.twist(d, d.add(Tex.BEAM_ENERGY), h, tip, R * 0.55F, 3, 4F, time * 0.3F, 24, 0.06F, 0xFFC23A,
                        0.7F * la, time * 0.2F);

                // cells circling along the beam
                Vec3 ax = tip.subtract(h);
                // Two axes perpendicular to the beam, for circling the cells.
                Vec3[] b = Volume.basis(ax.normalize());
                for (int i = 0; i < 40; i++) {
                    // u loops with time and is scaled by head. Placing by u/head along ax, which
                    // already spans hand to tip, keeps each cell at a fixed fraction of the drawn
                    // beam.
                    float u = (rand(i, 1) + t * 0.12F) % 1 * head;
                    // Cells circle the beam at 70% of R, turning 0.4 rad per tick.
                    float a = rand(i, 2) * Mth.TWO_PI + t * 0.4F;
                    Vec3 p = h.add(ax.scale(u / Math.max(0.01F, head))).add(b[0].scale(Mth.cos(a) * R * 0.7))
                            .add(b[1].scale(Mth.sin(a) * R * 0.7));
                    ZelanusFx.cell(d, p, 0.14F, la);
                }
            }

            // impact, on the ground if the end is close above it
            float it = t - 3;
            if (it >= 0) {
                Vec3 g = lane.at(1F, 0.0);
                // The impact sits on the lane's floor point when end is less than 1.5 above it,
                // and otherwise at end.
                EpicB.darkImpact(d, end.y - g.y < 1.5 ? g : end, it, 3.5F, 0x8A2BE2, 0xCDB0FF, 1);
                Paint.burst(it, 30, 18F, 2, seed + 5, (i, u, age) -> {
                    Vec3 v = Draw.dir(seed + 5, i);
                    // Cells fly out from end at 0.15 per tick with 0.01 gravity.
                    Vec3 p = end.add(v.scale(0.15 * age)).add(0, -0.01 * age * age, 0);
                    ZelanusFx.cell(d, p, 0.14F, 1 - u);
                });
            }
        }
    }

    /**
     * A spreading, scorched mark on the ground. It grows over the warning time, then comes alive with
     * glowing cracks, drifting cells and rising smoke.
     * Size is the radius, param the warning.
     */
    static final class ZelanusVirus extends Effect {
        /**
         * Number of drifting cells; also used as the fade-out length before life.
         */
        private static final int CELLS = 24;
        /**
         * r is the mark's full radius, default 2.6.
         */
        private final float r = size > 0 ? size : 2.6F;
        /**
         * warn is the ticks before the mark comes alive, default 16.
         */
        private final float warn = param > 0 ? param : 16F;

        /**
         * A ground patch sampled on the first render; all decals and cell heights are laid on it.
         */
        private Ground.@Nullable Patch patch;

        ZelanusVirus(Vfx.CueS2C c) {
            super(c);
        }

        @Override
        protected int tail() {
            return 10;
        }

        @Override
        protected void render(Draw d) {
            if (level == null) return;
            // Sampled once with radius r+0.8 at resolution 16.
            if (patch == null) patch = Ground.sample(level, pos, r + 0.8F, 16);
            float t = time(d);
            float day = DisintegrationFx.daylight(level);
            // spread eases the mark out over the warning.
            float spread = Draw.easeOut(Draw.ramp(t, 0, warn));
            // live switches on over the 3 ticks after warn.
            float live = Draw.ramp(t, warn, warn + 3);
            // out fades in over 2 ticks and out from 24 ticks (CELLS) before life to the end of
            // the tail.
            float out = Draw.ramp(t, 0, 2) * (1 - Draw.ramp(t, life - CELLS, life + tail()));
            if (out <= 0.004F) return;

            // The mark grows from 30% to 100% of r.
            float rr = r * (0.30F + 0.70F * spread);
            // The decal angle is fixed per effect.
            float spin = rand(0, 1) * 6F;

            // rotted ground, with a glow while it spreads
            patch.decal(d.alpha(Tex.SCORCH), pos, rr, spin, Tex.FULL,
                    Draw.argb((0.30F + 0.25F * day + 0.40F * live) * out, 0x07040C));
            // A VIOLET_PALE glow shows only while spreading and fades as live rises.
            patch.decal(d.add(Tex.GLOW), pos, rr, 0, Tex.FULL, Draw.argb(0.30F * (1 - live) * out, 0xCDB0FF));

            // RING
            float edge = (1 - 0.6F * live) * out * (0.75F + 0.25F * Mth.sin(t * 1.3F));
            // The ring edge dims to 40% once live and switches from VIOLET_PALE to CELL_RIM when
            // live passes 0.5.
            patch.ring(d.add(Tex.BEAM_CORE), pos, rr - 0.16F, rr + 0.16F, 40, 0, 1,
                    Draw.argb(0.9F * edge, live > 0.5F ? 0x8A2BE2 : 0xCDB0FF),
                    Draw.argb(0.9F * edge, live > 0.5F ? 0x8A2BE2 : 0xCDB0FF));
            // Everything below draws only once the mark is live.
            if (live <= 0.01F) return;
            // pulse varies between 0.4 and 1.0.
            float pulse = 0.7F + 0.3F * Mth.sin(t * 0.35F);

            // once live, glowing cracks over the scar
            patch.decal(d.add(Tex.CRACK_GLOW), pos, r * 0.95F, spin + t * 0.004F, Tex.FULL,
                    Draw.argb(0.7F * live * out * pulse, 0x8A2BE2));
            // The dark cracks are slightly smaller than the glow, at 0.8 against 0.95 of r, and
            // offset by 1 rad.
            patch.decal(d.alpha(Tex.CRACK), pos, r * 0.8F, spin + 1, Tex.FULL,
                    Draw.argb(0.6F * live * out, 0x07040C), 0.05F);

            // cells drifting over the scar
            for (int i = 0; i < CELLS; i++) {
                // Cells wander by a noise term of up to ±1.6 rad around their own angle.
                float a = rand(i, 2) * Mth.TWO_PI + Draw.noise(seed + i, t * 0.03F) * 1.6F;
                // The sqrt spreads cells evenly over the disc's area; their radius breathes
                // between 60% and 100%.
                float rad = r * 0.85F * Mth.sqrt(rand(i, 3)) * (0.8F + 0.2F * Mth.sin(t * 0.2F + i));
                // patch.on lays each cell on the sampled ground, bobbing 0.12 ± 0.08 above it.
                Vec3 p = patch.on(pos.x + Mth.cos(a) * rad, pos.z + Mth.sin(a) * rad,
                        0.12 + 0.08 * Mth.sin(t * 0.5F + i * 1.3F));
                ZelanusFx.cell(d, p, 0.14F + 0.06F * rand(i, 4), live * out);
            }

            // smoke rising off it
            Paint.stream(t - warn, 0.6F, 20, life - warn - 20, (i, u, age) -> {
                // Smoke rises 1.4 from evenly spread points within 80% of r, starting at warn.
                float a = rand(i, 5) * Mth.TWO_PI;
                float rad = r * 0.8F * Mth.sqrt(rand(i, 6));
                Vec3 p = patch.on(pos.x + Mth.cos(a) * rad, pos.z + Mth.sin(a) * rad, 0.2 + u * 1.4);
                Paint.sprite(d, Tex.SMOKE, false, p, 0.6F + 0.8F * u, a, (int) (u * 15),
                        i % 3 == 0 ? 0x4A2280 : 0x07040C, 0.4F * out * Draw.hump(u));
            });
        }
    }

    /**
     * Restoration around the body.
     * <p>
     * A {@code param} below zero means it was broken: a shatter burst instead of the restore. Otherwise
     * souls are drawn in from all around while threads wind up the body; a larger {@code param} streams
     * them in more often.
     */
    static final class ZelanusRestore extends Effect {
        /**
         * Set from a negative param, which selects the shatter path.
         */
        private final boolean broken;
        /**
         * Rebuilt each frame; supplies the centre, height and chest.
         */
        private final Lord L = new Lord();

        ZelanusRestore(Vfx.CueS2C c) {
            super(c);
            this.broken = param < 0;
            // The broken path gets a burst and a quake; the normal path gets a soft vignette.
            if (this.broken) {
                Screen.burst(0xE6F0A0).at(pos, 30).strength(0.4F).time(0, 1, 5).play();
                CharybdisFx.quake(pos, 24, 1.2F, 10);
            }
            else {
                Screen.vignette(0xC8E08A).at(pos, 40).strength(0.2F).time(6, 40, 14).play();
            }
        }

        @Override
        protected int tail() {
            return 12;
        }

        @Override
        protected void render(Draw d) {
            if (level == null) return;
            float t = time(d);
            Entity e = entity();
            // The fallback feet are 1.6 below pos.
            L.at(e, d.partialTick, pos.add(0, -1.6, 0));
            // With an entity the centre is its mid height, otherwise pos.
            Vec3 c = e != null ? L.mid : pos;

            if (broken) {
                shatter(d, t, c);
                return;
            }

            // souls drawn in from all around towards the body
            float ca = Draw.ramp(t, 0, 12) * (1 - Draw.ramp(t, life - 8, life + tail()));
            // param is floored at 1 as a soul count.
            float souls = Math.max(1, param);
            // interval shrinks as the soul count grows: 4 souls give 0.48 and 14 or more give the
            // 0.18 floor.
            float interval = Mth.clamp(0.6F - souls * 0.03F, 0.18F, 0.6F);
            // Souls stream until life-14 and ignore ca.
            Paint.stream(t, interval, 28, life - 14, (i, u, age) -> {
                float a = rand(i, 1) * Mth.TWO_PI;
                // Souls start 32 to 42 out, from 1 below to 9 above the centre, and curve in over
                // a bend 6 above the midpoint.
                float r = 32 + 10 * rand(i, 2);
                Vec3 start = c.add(Mth.cos(a) * r, -1 + 10 * rand(i, 3), Mth.sin(a) * r);
                Vec3 bend = start.lerp(c, 0.5).add(0, 6, 0);
                Vec3 p = Paint.curve(start, bend, c, Draw.easeIn(u));
                // q is the same path 0.04 earlier, so the trailing streak lengthens as the soul
                // speeds up.
                Vec3 q = Paint.curve(start, bend, c, Draw.easeIn(Math.max(0, u - 0.04F)));
                float al = Draw.hump(u);

                d.add(Tex.STREAK).line(q, p, 0.08F, Tex.FULL, true, Draw.argb(0, SOUL),
                        Draw.argb(0.6F * al, SOUL));
                Paint.sprite(d, Tex.SOUL, true, p, 0.55F, a, Paint.frame(Tex.SOUL, age, 16, true),
                        i % 3 == 0 ? 0xFFFFFF : SOUL, 0.85F * al);
            });

            // The soul stream draws before this early return, so souls keep flowing after the body
            // glow fades.
            if (ca <= 0.01F) return;

            // glow around the body
            float hh = L.h * 1.15F;
            // Helices and strands start 0.1 below the feet.
            Vec3 base = L.feet.add(0, -0.1, 0);
            float pulse = 0.85F + 0.15F * Mth.sin(t * 0.3F);
            // An elliptical glow, 1.6 wide by 2.6 tall, breathing with pulse.
            d.add(Tex.GLOW).sprite(c.x, c.y, c.z, 1.6F * pulse, 2.6F * pulse, 0, Tex.FULL,
                    Draw.argb(0.45F * ca, 0xE6F0A0));
            d.top(Tex.GLOW_CORE).sprite(L.chest, 0.6F * pulse, 0, Draw.argb(0.6F * ca, 0xFFFFFF));

            // two pairs of helices, gold and soul, winding up the body in opposite directions
            Volume.helix(d, d.add(Tex.BEAM), base, Draw.UP, hh * 0.5F, 0.35F, 1.15F, 1.2F,
                    t * 0.08F, 24, 0.09F, 0.12F, 0xFFC23A, 0.8F * ca, t * 0.1F);
            // The four calls pair lower and upper halves of the height. The soul pair turns the
            // other way from the gold pair through their negated arguments.
            Volume.helix(d, d.add(Tex.BEAM), base.add(0, hh * 0.5, 0), Draw.UP, hh * 0.5F, 1.15F, 0.3F,
                    1.2F, t * 0.08F + Mth.PI * 2.4F, 24, 0.12F, 0.09F, 0xFFC23A, 0.8F * ca, t * 0.1F);
            Volume.helix(d, d.add(Tex.BEAM), base, Draw.UP, hh * 0.5F, 0.35F, 1.15F, -1.2F,
                    -t * 0.06F, 24, 0.09F, 0.12F, SOUL, 0.7F * ca, t * 0.1F);
            Volume.helix(d, d.add(Tex.BEAM), base.add(0, hh * 0.5, 0), Draw.UP, hh * 0.5F, 1.15F, 0.3F,
                    -1.2F, -t * 0.06F - Mth.PI * 2.4F, 24, 0.12F, 0.09F, SOUL, 0.7F * ca, t * 0.1F);

            // strands bowing out from the feet to the head
            for (int i = 0; i < 6; i++) {
                // Six strands evenly spaced around the body, turning 0.02 rad per tick.
                float a = i * Mth.TWO_PI / 6 + t * 0.02F;
                Vec3 ah = base.add(Mth.cos(a) * 0.3, 0, Mth.sin(a) * 0.3);
                // Each strand bows out to 1.2 at half height, then another 0.3 through the control
                // point, and closes to 0.25 at the head.
                Vec3 sh = base.add(Mth.cos(a) * 1.2, hh * 0.5, Mth.sin(a) * 1.2);
                Vec3 ph = base.add(Mth.cos(a) * 0.25, hh, Mth.sin(a) * 0.25);

                Paint.strand(d, Tex.STREAK, true, ah, sh.add(Mth.cos(a) * 0.3, 0, Mth.sin(a) * 0.3),
                        ph, 10, 0.06F, 0xE6F0A0, 0.5F * ca, t * 0.2F, 0.2F, 0.2F);
            }
            d.add(Tex.GLOW).ground(L.feet.add(0, 0.05, 0), 2.6F, 0, Draw.argb(0.35F * ca, 0x9EC85A));

            // glints scattered up the body
            for (int i = 0; i < 18; i++) {
                // Glints are placed at random heights, widest at mid height: radius 0.3 at the
                // ends and 1.2 in the middle.
                float u = rand(i, 4);
                float a = rand(i, 5) * Mth.TWO_PI + t * 0.05F;
                float rad = 0.3F + 0.9F * Mth.sin(u * Mth.PI);
                Vec3 p = base.add(Mth.cos(a) * rad, hh * u, Mth.sin(a) * rad);
                ZelanusFx.glint(d, p, 0.25F, t * 0.1F + i, i % 2 == 0 ? 0xFFEAA8 : SOUL,
                        ca * CharybdisFx.twinkle(t, i, 0.6F));
            }
        }

        /**
         * c is the body's mid height or pos, chosen by render.
         */
        private void shatter(Draw d, float t, Vec3 c) {
            EpicB.peak(d, c, t, 2.2F, 0xE6F0A0, 1);
            // fragments in two pale hues
            Paint.burst(t, 40, 22F, 1, seed, (i, u, age) -> {
                Vec3 v = Draw.dir(seed, i);
                // Fragments fly out faster sideways (0.25 per tick) than vertically (0.2), over a
                // start offset 1.1 wide and 1.6 tall.
                Vec3 p = c.add(v.x * (1.1 + 0.25 * age), v.y * (1.6 + 0.2 * age) - 0.008 * age * age,
                        v.z * (1.1 + 0.25 * age));
                // Fragments alternate LIFE and GOLD_PALE.
                d.add(Tex.HOLY_FACET).sprite(p, 0.45F, age * 0.3F + i, Draw.argb(1 - u, i % 2 == 0 ? 0xE6F0A0 : 0xFFEAA8));
            });
            // souls scattering and rising
            Paint.burst(t, 20, 26F, 3, seed + 3, (i, u, age) -> {
                Vec3 v = Draw.dir(seed + 3, i);
                // Souls scatter outward 0.35 per tick from 0.5 out, rising 0.04 per tick.
                Vec3 p = c.add(v.scale(0.5 + 0.35 * age)).add(0, 0.04 * age, 0);
                Paint.sprite(d, Tex.SOUL, true, p, 0.5F, i, Paint.frame(Tex.SOUL, age, 16, true),
                        SOUL, 0.8F * (1 - u));
            });
            // dust puffs on the floor
            GroundBurst.puffs(d, seed + 5, ZelanusFx.onFloor(level, c, 0.05), t, 0, 14, 0.4F, 3.5F, 8, 0x8E806A, 0.5F);
        }
    }

    /**
     * A draining circle. After the tell, threads run from every living body in range to the caster's chest,
     * with souls travelling along them.
     * Size is the radius, param the tell.
     */
    static final class ZelanusDrain extends Effect {
        /**
         * R is the drain radius, default 12.
         */
        private final float R;
        /**
         * tell is the ticks before threads appear, default 30.
         */
        private final float tell;
        private final Lord L = new Lord();
        /**
         * Ids of drained bodies, rebuilt every 4 ticks once the tell is almost over.
         */
        private final List<Integer> bodies = new ArrayList<>();

        /**
         * A ground patch sampled on the first render with radius R+1.2.
         */
        private Ground.@Nullable Patch patch;

        ZelanusDrain(Vfx.CueS2C c) {
            super(c);
            this.R = size > 0 ? size : 12F;
            this.tell = param > 0 ? param : 30F;
        }

        @Override
        protected int tail() {
            return 10;
        }

        @Override
        protected void update() {
            // Refreshing starts a tick before tell.
            if (level == null || age < tell - 1) return;
            // After that it runs only on ages divisible by 4.
            if (age % 4 != 0) return;

            // living entities in range other than the caster, at most 12, refreshed every 4 ticks
            bodies.clear();
            // The box is R wide and 6 tall, and the caster is excluded by comparing ids with
            // entityId.
            for (LivingEntity b : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(pos, pos).inflate(R, 6, R), e -> e.isAlive() && e.getId() != entityId)) {
                // The box is trimmed to a horizontal circle of radius R.
                double dx = b.getX() - pos.x, dz = b.getZ() - pos.z;
                // At most 12 bodies are kept.
                if (dx * dx + dz * dz <= R * R && bodies.size() < 12) bodies.add(b.getId());
            }
        }

        @Override
        protected void render(Draw d) {
            if (level == null) return;
            if (patch == null) patch = Ground.sample(level, pos, R + 1.2F, 40);
            float t = time(d);
            float day = DisintegrationFx.daylight(level);
            Entity e = entity();
            // pos is the fallback feet.
            L.at(e, d.partialTick, pos);

            // ra fades the circle in over 6 ticks and out from 8 before life to the end of the
            // tail.
            float ra = Draw.ramp(t, 0, 6) * (1 - Draw.ramp(t, life - 8, life + tail()));
            // Before tell, charge rises over its second half. After, it hovers around 0.65 ± 0.1.
            float charge = t < tell ? Draw.ramp(t, tell * 0.5F, tell) : 0.65F + 0.10F * Mth.sin(t * 0.4F);
            // The circle's growth input reaches 1 at 60% of tell.
            SpellCircle.draw(d, SpellCircle.Look.DRAIN, pos.add(0, 0.01, 0), R, Draw.ramp(t, 0, tell * 0.6F),
                    charge, ra, t);

            // the threads, from each body to his chest, once the tell is over
            float da = Draw.ramp(t, tell, tell + 6) * (1 - Draw.ramp(t, life - 8, life + tail()));
            // No threads draw before tell or after they fade.
            if (da <= 0.01F) return;
            Vec3 to = L.chest;

            float pulse = 0.75F + 0.25F * Mth.sin(t * 0.35F);
            d.add(Tex.GLOW).sprite(to, 2.6F * pulse, 0, Draw.argb(0.4F * da, 0xE6F0A0));
            // Bodies are looked up by id each frame; any that died since the last refresh are
            // skipped.
            for (int i = 0; i < bodies.size(); i++) {
                Entity b = level.getEntity(bodies.get(i));
                if (b == null || !b.isAlive()) continue;
                // Each thread leaves its body at 55% of the hitbox height.
                Vec3 a = b.getPosition(d.partialTick).add(0, b.getBbHeight() * 0.55, 0);
                // The thread bows up 1.5 plus 8% of its length.
                Vec3 bend = a.lerp(to, 0.5).add(0, 1.5 + a.distanceTo(to) * 0.08, 0);

                // a dark underlay so the thread still reads in daylight
                if (day > 0.01F) Paint.strand(d, Tex.THREAD, false, a, bend, to, 16, 0.16F, 0x1A0828,
                        0.4F * day * da, t * 0.3F, 0.1F, 0.1F);
                // the thread itself, a pale and a violet strand
                Paint.strand(d, Tex.THREAD, true, a, bend, to, 16, 0.13F, 0xE6F0A0, 0.8F * da, t * 0.3F, 0.1F, 0.1F);
                // The violet strand hangs 0.5 lower and scrolls more slowly than the pale one.
                Paint.strand(d, Tex.THREAD, true, a, bend.add(0, -0.5, 0), to, 16, 0.07F, 0x8A2BE2, 0.5F * da, t * 0.22F, 0.1F, 0.1F);

                // a glow where the thread leaves the body
                d.add(Tex.GLOW).sprite(a, 1.6F, 0, Draw.argb(0.3F * da * pulse, 0xE6F0A0));

                // souls travelling along the curve towards him
                for (int m = 0; m < 3; m++) {
                    // Three souls per thread a third of a loop apart, each loop taking 25 ticks.
                    // Threads are offset by 0.17i so they are not in step.
                    float u = (t * 0.04F + m / 3F + i * 0.17F) % 1;
                    Vec3 p = Paint.curve(a, bend, to, u);

                    // The soul frame is offset by 5 ticks per soul.
                    Paint.sprite(d, Tex.SOUL, true, p, 0.45F, i + m, Paint.frame(Tex.SOUL, t + m * 5, 16, true),
                            SOUL, 0.85F * da * Draw.hump(u));
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // Jam: a rainbow hex seal flaring open, with rings and sparks
    // ------------------------------------------------------------------

    static final class ZelanusJam extends Effect {
        /**
         * s is the seal's scale: size (default 1), times 1.8 when param is at least 0.5.
         */
        private final float s = (size > 0 ? size : 1f) * (param >= 0.5f ? 1.8f : 1f);
        /**
         * A fixed per-effect hue, so the seal's colours differ from cast to cast.
         */
        private final float hue = rand(0, 1);
        /**
         * A faint burst flash, played once when the cue arrives.
         */
        ZelanusJam(Vfx.CueS2C c) { super(c); Screen.burst(0xF0E8FF).at(pos, 24).strength(0.12f).time(0, 1, 3).play(); }
        @Override protected int tail() { return 6; }
        @Override protected void render(Draw d) {
            if (level == null) return;
            float time = time(d);
            float day = DisintegrationFx.daylight(level);
            Entity e = entity();
            // The seal's normal points away from the entity's middle toward pos. With no entity it
            // faces the camera.
            Vec3 n = e != null ? pos.subtract(middle(e, d, pos)) : d.cam.subtract(pos);
            // A near-zero normal falls back to UP.
            n = n.lengthSqr() < 1e-4 ? Draw.UP : n.normalize();
            // a fades in over 1 tick and out from tick 5 to life+4.
            float a = Draw.ramp(time, 0, 1) * (1f - Draw.ramp(time, 5, life + 4));
            float spin = hue * 6 + time * 0.03f;
            // The seal opens over 10 ticks, easing out.
            float open = Draw.easeOut(Draw.ramp(time, 0, 10));
            // The radius grows from 0.5 to 2.9, times s.
            float rr = (0.5f + 2.4f * open) * s;
            // The daylight underlay is 2% larger and 0.05 closer to pos than the hex.
            if (day > 0.01f) d.alpha(Tex.HEX).flat(pos.add(n.scale(0.2)), n, rr * 1.02f, spin, Tex.FULL, Draw.argb(0.4f * day * a, 0x10081A));
            // The hex colour cycles through the rainbow at 0.05 per tick.
            d.add(Tex.HEX).flat(pos.add(n.scale(0.25)), n, rr, spin, Tex.FULL, Draw.argb(0.55f * a, rainbow(hue + time * 0.05f)));
            for (int k = 0; k < 3; k++) {                       // three sub-rings pass outward
                // Ring k starts at 2k and runs 10 ticks; outside that window it is skipped.
                float f = Draw.ramp(time, k * 2, k * 2 + 10);
                if (f <= 0 || f >= 1) continue;
                float r = (0.3f + 3.0f * Draw.easeOut(f)) * s;
                int col = rainbow(hue + k * 0.33f + time * 0.04f);
                d.add(Tex.RING_SOFT).flatRing(pos.add(n.scale(0.3)), n, r * 0.75f, r, 32, 0, 1,
                        0, Draw.argb(0, col), Draw.argb(0.85f * (1 - f), col));
            }
            // A white flash shrinks and fades over 5 ticks.
            Paint.flash(d, pos, 1.6f * s * (1f - Draw.ramp(time, 0, 5)), 0xFFFFFF, 0.8f * (1f - Draw.ramp(time, 0, 5)));
            // nn is a final copy for the lambda.
            Vec3 nn = n;
            Paint.burst(time, 20, 14, 2, seed, (i, f, ag) -> {
                Vec3 dv = Draw.dir(seed, i);
                // Directions pointing behind the seal are mirrored across its plane with v -
                // 2(v·n)n, so all sparks fly out the front.
                if (dv.dot(nn) < 0) dv = dv.subtract(nn.scale(2 * dv.dot(nn)));   // half-sphere
                // Sparks start 0.3s out and move 0.35s per tick, with 0.008 gravity.
                Vec3 p = pos.add(dv.scale((0.3 + ag * 0.35) * s)).add(0, -0.008 * ag * ag, 0);
                // Sparks halve in size as they fade; the hue steps 0.07 per spark.
                d.add(Tex.SPARK).sprite(p, 0.22f * (1f - 0.5f * f), 0, Draw.argb(1 - f, rainbow(hue + i * 0.07f)));
            });
        }
    }

    // ------------------------------------------------------------------
    // Sense: a flickering after-image of the caster, streaks along the cue
    // direction and a small burst of cells overhead
    // ------------------------------------------------------------------

    static final class ZelanusSense extends Effect {
        private final float yaw;                    // fallback yaw until the body is seen
        private boolean aimed;
        private float bodyYaw;                      // caster's body yaw
        ZelanusSense(Vfx.CueS2C c) {
            super(c);
            // The fallback yaw is 0.
            this.yaw = 0f;
        }
        @Override protected int tail() { return 6; }
        @Override protected void render(Draw d) {
            if (level == null) return;
            float time = time(d);
            Entity e = entity();
            // The body yaw is captured on the first frame the entity is present and then frozen,
            // so the after-image keeps that facing.
            if (!aimed && e != null) { bodyYaw = ZelanusFx.yaw(e, d.partialTick); aimed = true; }
            // Everything fades over life plus tail.
            float a = 1f - Draw.ramp(time, 0, life + tail());
            // on flips every half tick.
            boolean on = (int) (time * 2) % 2 == 0;
            //the after-image: the same pose flickering
            if (e != null) Afterimages.ghost(d, e, pos, aimed ? bodyYaw : yaw, 0x3A1A66,
                    (on ? 0.5f : 0.25f) * a);
            //short streaks along the cue direction
            Vec3 to = pos.add(dir);
            // The streaks fade between ticks 1 and 6.
            float sa = 1f - Draw.ramp(time, 1, 6);
            for (int s = 0; s < 2; s++) {
                // Two streaks at 0.9 and 2.1 up.
                Vec3 o = new Vec3(0, 0.9 + 1.2 * s, 0);
                d.add(Tex.STREAK).line(pos.add(o), to.add(o), 0.1f, Tex.FULL, true,
                        Draw.argb(0.2f * sa, 0xFFC23A), Draw.argb(0.9f * sa, 0xFFEAA8));
            }
            Paint.burst(time, 14, 12, 2, seed, (i, f, ag) -> {
                Vec3 v = Draw.dir(seed, i);
                // Cells burst around a point 1.6 up, spread 0.5 wide and 1.2 tall, drifting out
                // and up.
                Vec3 p = pos.add(v.x * 0.5, 1.6 + v.y * 1.2 + 0.04 * ag, v.z * 0.5).add(v.scale(0.04 * ag));
                cell(d, p, 0.12f, 1f - f);
            });
        }
    }

    // ------------------------------------------------------------------
    // Death: the body sheds cells from top to bottom, its ornaments fall to
    // the floor and fade, and dark smoke rises from it
    // ------------------------------------------------------------------

    static final class ZelanusDeath extends Effect {
        private static final float CRUMBLE = 46f;   // tick by which the crumbling wave reaches the feet
        private final Lord L = new Lord();
        private final Vec3[] orn = new Vec3[6];     // ornament positions captured on the first tick
        /**
         * seen marks the first update, which fixes the ornaments and floor; floorY is the floor
         * under the feet.
         */
        private boolean seen; private double floorY;

        ZelanusDeath(Vfx.CueS2C c) {
            super(c);
            // Erase.mark is called only for a followed entity (entityId ≥ 0), with CRUMBLE as its
            // tick count, the same span as the wave.
            if (entityId >= 0) Erase.mark(entityId, 2, (int) CRUMBLE, 0x241634);
            Screen.vignette(0).at(pos, 40).strength(0.3f).time(4, 30, 20).play();
            Screen.gloom(0x07040C).at(pos, 48).strength(0.35f).time(6, 40, 30).play();
        }

        @Override protected int tail() { return 30; }

        @Override protected void update() {
            Entity e = entity();
            if (!seen) {
                // On the first update the pose comes from a live body, or from the fallback 1.6
                // below pos when it is gone.
                L.at(e != null && !e.isRemoved() ? e : null, 1f, pos.add(0, -1.6, 0));
                // Ornament positions are fixed now and later fall from there.
                for (int k = 0; k < 6; k++) orn[k] = L.ornament(k);
                // The floor is probed from the feet.
                floorY = floor(level, L.feet.x, L.feet.y, L.feet.z);
                seen = true;
            } else if (e != null && !e.isRemoved()) {
                L.at(e, 1f, pos.add(0, -1.6, 0));   // follow the body while it exists
            }
            // An early quake at age 2, as the wave starts.
            if (age == 2) CharybdisFx.quake(pos, 40, 0.8f, 12);
            // The wave reaches the feet at CRUMBLE, marked by a burst and a quake.
            if (age == (int) CRUMBLE) {
                Screen.burst(0xCDB0FF).at(pos, 40).strength(0.25f).time(0, 1, 6).play();
                CharybdisFx.quake(pos, 40, 1.2f, 16);
            }
        }

        @Override protected void render(Draw d) {
            // render waits for the first update, since the ornaments and floor are only set there.
            if (level == null || !seen) return;
            float time = time(d);

            float front = 1f - Draw.ramp(time, 2, CRUMBLE);   // the downward wave
            //cells shed from the body at the wave's height, drifting outward and up
            Paint.stream(time, 0.16f, 30, 48, (i, f, ag) -> {
                // i*0.16 stands in for the particle's emission time in the same formula as front.
                // With the 0.16 spacing given to stream, the emission height follows the wave
                // front down.
                float hb = 1f - Draw.clamp01((i * 0.16f - 2f) / 44f);   // emission height along the body
                Vec3 axis = L.feet.add(0, L.h * hb, 0);
                Vec3 v = Draw.dir(seed, i);
                // Cells leave from a ring 0.45 around the axis, squashed vertically.
                Vec3 o = axis.add(v.x * 0.45, v.y * 0.15, v.z * 0.45);
                // The outward direction is biased upward by 0.4 plus |v.y|.
                Vec3 out = new Vec3(v.x, 0.4 + Math.abs(v.y), v.z).normalize();
                // Cells spiral outward by turning about UP at 0.03 rad per tick, moving 0.07 per
                // tick and rising 0.02 per tick.
                Vec3 p = o.add(EpicB.turn(out, Draw.UP, ag * 0.03f).scale(ag * 0.07))
                        .add(0, ag * 0.02, 0);
                // Cells shrink 40% and fade over the second half of their life.
                cell(d, p, 0.15f * (1f - 0.4f * f), 1f - Draw.ramp(f, 0.4f, 1f));
            });

            for (int k = 0; k < 6; k++) {
                Vec3 o = orn[k];
                // hk is the ornament's height fraction on the body, clamped to 0..1.
                float hk = (float) Mth.clamp((o.y - L.feet.y) / L.h, 0, 1);
                // The ornament colour dulls from GOLD to GOLD_DULL over 40 ticks.
                int col = Draw.lerpRgb(0xFFC23A, 0x5E5034, Draw.ramp(time, 0, 40));
                //once the wave passes this ornament's height it falls under gravity
                float passT = 2f + (1f - hk) * (CRUMBLE - 2f);
                // The ornament falls once the wave passes, at 2+(1-hk)*44: the top at tick 2, half
                // height at 24, the feet at 46.
                float fall = Math.max(0, time - passT);
                // Falls at 0.02 per tick², dropping 2 blocks 10 ticks after passing, and stops
                // 0.08 above the floor.
                double y = Math.max(floorY + 0.08, o.y - 0.02 * fall * fall);
                // Each ornament fades between 20 and 40 ticks after it falls.
                float a = 1f - Draw.ramp(time, passT + 20, passT + 40);
                // A sideways wobble of ±0.1 grows in over the first 5 ticks of the fall.
                Vec3 p = new Vec3(o.x + Mth.sin(fall * 0.3f + k) * 0.1 * Math.min(1f, fall / 5f), y, o.z);
                glint(d, p, 0.3f * (1f - 0.5f * Draw.ramp(time, 0, 40)),
                        time * 0.05f + k, col, a * (fall > 0 ? 0.6f : 0.9f));
                // Falling ornaments get an extra alpha-blended spark.
                if (fall > 0) d.alpha(Tex.SPARK).sprite(p, 0.14f, 0, Draw.argb(0.8f * a, col));
            }

            //dark smoke rising and spreading from the body
            float cl = Draw.ramp(time, 10, 30) * (1f - Draw.ramp(time, life, life + tail()));
            // Smoke shows from tick 10, full by 30, and fades over the tail.
            if (cl > 0.01f) {
                for (int i = 0; i < 10; i++) {
                    Vec3 v = Draw.dir(seed, i + 500);
                    float sp = 0.5f + 0.5f * rand(i, 2);
                    // Smoke drifts outward at 0.05 times a per-puff speed of 0.5 to 1, rising 0.03
                    // per tick and growing.
                    Vec3 p = L.mid.add(v.x * (0.6 + time * 0.05 * sp), 0.4 + v.y * 0.6 + time * 0.03,
                            v.z * (0.6 + time * 0.05 * sp));
                    Paint.sprite(d, Tex.SMOKE, false, p, 1.4f + time * 0.03f, time * 0.02f + i, 4 + i % 8,
                            i % 3 == 0 ? 0x4A2280 : 0x07040C, 0.4f * cl);
                }
            }

            //a ground glow at the feet while the wave runs
            if (front > 0) {
                // The ground glow follows front and is gone once the wave reaches the feet.
                d.add(Tex.GLOW).ground(new Vec3(L.feet.x, floorY + 0.05, L.feet.z), 2f,
                        0, Draw.argb(0.3f * front, 0x8A2BE2));
            }
        }
    }

    // ------------------------------------------------------------------
    // Scent: sparkles pour out from the eyes along the aim, with a wavering
    // thread laid along the same line
    // ------------------------------------------------------------------

    static final class BroodScent extends Effect {
        /**
         * The aim direction, normalised in the constructor.
         */
        private final Vec3 way;
        BroodScent(Vfx.CueS2C c) {
            super(c);
            // A near-zero dir falls back to -Z.
            way = dir.lengthSqr() < 1e-6 ? new Vec3(0, 0, -1) : dir.normalize();
        }
        @Override protected int tail() { return 30; }
        @Override protected void render(Draw d) {
            if (level == null) return;
            float time = time(d);
            Entity e = entity();
            //the sense leaves the eyes
            Vec3 eyes = e != null ? e.getEyePosition(d.partialTick) : pos;
            // The stream starts 1.4 ahead of the eyes and 0.35 below them.
            Vec3 start = eyes.add(way.scale(1.4)).add(0, -0.35, 0);
            // side is horizontal and perpendicular to the aim; an aim straight up or down falls
            // back to +X.
            Vec3 side = way.cross(Draw.UP);
            side = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();
            // a fades in over 6 ticks and out from 10 before life to the end of the tail.
            float a = Draw.ramp(time, 0, 6) * (1f - Draw.ramp(time, life - 10, life + tail()));
            if (a <= 0.004f) return;
            // sd is a final copy of side for the lambda.
            Vec3 sd = side;
            Paint.stream(time, 0.4f, 36, life, (i, f, ag) -> {
                float dist = 14f * f;                       // the sweep pours outward
                // The sideways and vertical wobble grows with distance, reaching ±0.4 and ±0.25 at
                // the far end.
                float wob = Mth.sin(ag * 0.22f + i) * 0.4f * f;
                Vec3 p = start.add(way.scale(dist)).add(sd.scale(wob))
                        .add(0, Mth.cos(ag * 0.17f + i) * 0.25 * f, 0);
                // Sparkles fade in over the first 8% of their path and out from 55% on.
                float al = a * Draw.ramp(f, 0, 0.08f) * (1f - Draw.ramp(f, 0.55f, 1f));
                d.add(Tex.GLOW).sprite(p, 0.5f, 0.0f, Draw.argb(0.3f * al, 0xFFA530));
                // Every third sparkle is AMBER_PALE, the rest AMBER.
                d.add(Tex.SPARKLE).sprite(p, 0.14f, ag * 0.15f, Draw.argb(al, i % 3 == 0 ? 0xFFDC96 : 0xFFA530));
            });
            //a wavering thread along the aim
            Vec3 mid = start.add(way.scale(4)).add(side.scale(0.3 * Mth.sin(time * 0.1f))).add(0, 0.2, 0);
            // The thread runs 8 along the aim through a bend 4 out that sways sideways.
            Paint.strand(d, Tex.THREAD, true, start, mid, start.add(way.scale(8)),
                    12, 0.05f, 0xFFA530, 0.35f * a, time * 0.2f, 0.6f, 0.15f);
        }
    }

    // ------------------------------------------------------------------
    // Peliod: a faceted prism (a subdivided icosahedron) whose facets fly in
    // and lock into place, top first, around the caster, then hold until the
    // effect ends or its owner dies
    // ------------------------------------------------------------------

    /** The prism: facets flying in and locking, with seams, glints and a ground glow */
    static final class PeliodPrism extends Effect {
        private final float raise;                      // ticks until the prism is complete
        /**
         * The shell's placement, rebuilt every frame from the followed entity.
         */
        private final Facets sh = new Facets();
        private final float[] lockAt;                   // per-facet lock moment (top first)
        PeliodPrism(Vfx.CueS2C c) {
            super(c);
            this.raise = param > 0 ? param : 20f;
            // One lock time per facet of Facets.TRI.
            this.lockAt = new float[Facets.TRI.length];
            //facets lock by height, top to bottom, with a little jitter
            for (int i = 0; i < Facets.TRI.length; i++) {
                Vec3[] t = Facets.TRI[i];
                // y is the facet's centroid height on the unit sphere, from about -1 at the bottom
                // to 1 at the top.
                double y = (t[0].y + t[1].y + t[2].y) / 3.0;
                // Top facets lock first. With raise 20, a facet at the top locks at 7, one at the
                // equator at 13 and one at the bottom near 19, plus up to 1.5 ticks of jitter.
                lockAt[i] = raise * (0.35f + 0.6f * (float) ((1 - y) / 2)) + 1.5f * rand(i, 1);
            }
        }
        @Override protected boolean fadesOnEnd() { return true; }
        /**
         * Eight ticks of fade after life.
         */
        @Override protected int tail() { return 8; }
        @Override protected void update() {
            Entity e = entity();
            //the followed owner is gone or dead: end at once. Skipped for the first
            //ticks, before the entity may be loaded, and for un-followed sources.
            if (age > 2 && entityId >= 0 && (e == null || !e.isAlive())) finished = true;
            //a downward kick and a flash the moment the prism completes
            if (age == (int) raise) {
                // A downward kick and a burst flash mark completion.
                Shake.kick(pos, new Vec3(0, -1, 0), 0.9f, 5);
                Screen.burst(0xEDE6FF).at(pos, 28).strength(0.35f).time(0, 1, 3).play();
            }
        }

        @Override protected void render(Draw d) {
            if (level == null) return;
            float time = time(d);
            float day = DisintegrationFx.daylight(level);
            // a follows window, which opens over 2 ticks and closes from 6 before life to the end
            // of the tail, and is multiplied by ending(d).
            float a = Draw.window(time, 0, 2, life - 6f, life + tail()) * ending(d);
            if (a <= 0.01f) return;
            // The scale is size relative to 6.2, so size 6.2 gives the base 6 by 3.3 by 3.3 shell.
            sh.at(entity(), d.partialTick, pos, size > 0 ? size / 6.2f : 1f, level);
            //the camera's direction from the prism: a facet square to the eye
            //shines, a facet in profile reads as a lit edge
            Vec3 view = d.cam.subtract(sh.centre);
            // vd is the camera distance from the shell centre.
            double vd = view.length();
            // A camera at the centre falls back to UP.
            Vec3 vn = vd < 1e-4 ? Draw.UP : view.scale(1.0 / vd);
            // The inside test uses az, the side semi-axis and the smaller radius, scaled by 0.95.
            boolean inside = vd < sh.az * 0.95;
            float sweep = Draw.ramp(time, raise, raise + 8);   // a bright band sweeping up once complete
            // Three meshes fetched once per frame and shared by all facets.
            Mesh fill = d.add(Tex.BEAM_CORE);
            Mesh under = d.alpha(Tex.BEAM_CORE);            // dark underlayer in daylight
            Mesh seam = d.add(Tex.BEAM);
            // Each facet is drawn as a fill, an optional underlay and three seams.
            for (int i = 0; i < Facets.TRI.length; i++) {
                Vec3[] t = Facets.TRI[i];
                // Facets wholly below the floor are skipped.
                if (sh.underFloor(t)) continue;             // wholly under the floor
                // fly eases each facet in over the 6 ticks before its lock.
                float fly = Draw.easeIn(Draw.ramp(time, lockAt[i] - 6, lockAt[i]));
                if (fly <= 0) continue;
                double out = 1.0 + 1.3 * (1f - fly);        // flying in from further out
                // Vertices start 2.3 times out and pull in to the shell as fly reaches 1.
                Vec3 p0 = sh.on(t[0], out), p1 = sh.on(t[1], out), p2 = sh.on(t[2], out);
                // uc is the facet's centre direction on the unit sphere.
                Vec3 uc = t[0].add(t[1]).add(t[2]).normalize();
                Vec3 n = sh.normal(uc);                     // the ellipsoid's outward normal here
                float facing = (float) Math.abs(n.dot(vn)); // 1 head-on, 0 at the rim
                // rim is 1 for a facet seen edge-on and 0 for one seen square.
                float rim = 1f - facing;
                float snap = 1f - Draw.ramp(time, lockAt[i], lockAt[i] + 4);   // locking flash
                // The band lights facets whose height fraction (uc.y+1)/2 is within 0.2 of sweep,
                // full at zero distance. It only runs while sweep is between 0 and 1.
                float band = sweep > 0 && sweep < 1
                        ? Math.max(0, 1f - Math.abs((float) (uc.y + 1) / 2f - sweep) * 5f) : 0;
                //dimmer when the camera is inside
                float fa = a * Math.min(1f, fly * 1.5f) * (inside ? 0.45f : 1f);
                // Each facet has its own hue that shifts with how squarely it faces the camera.
                int hue = rainbow(0.37f * i + 1.6f * facing + time * 0.006f);
                // The daylight underlay is faint, at 0.14 times day and the fade.
                if (day > 0.01f) Facets.tri(under, p0, p1, p2, Draw.argb(0.14f * day * fa, 0x101830));
                //translucent fill, brighter toward the rim, on locking and in the band
                Facets.tri(fill, p0, p1, p2, Draw.argb((0.08f + 0.22f * rim * rim
                        + 0.35f * snap + 0.3f * band) * fa, hue));
                //seams: brighter toward the rim, on locking and in the band
                float ew = 0.035f + 0.02f * snap;
                // The seam colour is the hue pushed 60% toward white, with alpha capped at 1.
                int ec = Draw.argb(Math.min(1f, (0.35f + 0.4f * rim + 0.5f * snap + 0.4f * band) * fa),
                        Draw.whiter(hue, 0.6f));
                // Each shared edge is drawn by both neighbouring facets.
                seam.line(p0, p1, ew, Tex.FULL, true, ec, ec);
                seam.line(p1, p2, ew, Tex.FULL, true, ec, ec);
                seam.line(p2, p0, ew, Tex.FULL, true, ec, ec);
                //a twinkling glint on facets nearly square to the eye, only from outside
                float shine = Math.max(0, (facing - 0.93f) / 0.07f) * (0.5f + 0.5f * Mth.sin(time * 0.2f + i));
                // The facet's centroid, used for the glint and the lock sparkle.
                Vec3 mid = p0.add(p1).add(p2).scale(1.0 / 3.0);
                // Glints show only on facets within about 0.07 of square to the eye, and only from
                // outside the shell.
                if (shine > 0.02f && !inside) glint(d, mid, 0.4f, time * 0.04f + i, 0xFFFFFF, shine * fa);
                // A sparkle flashes on each facet as it locks.
                if (snap > 0.05f) d.add(Tex.SPARKLE).sprite(mid, 0.5f * snap, time * 0.2f + i,
                        Draw.argb(snap * fa, 0xFFFFFF));
            }
            //a ground glow under the prism when a floor is near
            if (sh.floorY > -1e8) {
                // The ground glow sits under the shell centre, 0.05 above the floor.
                Vec3 g = new Vec3(sh.centre.x, sh.floorY + 0.05, sh.centre.z);
                // The glow is 90% of the forward semi-axis and fades in from 40% of raise.
                d.add(Tex.GLOW).ground(g, (float) (sh.ax * 0.9), 0,
                        Draw.argb(0.2f * a * Draw.ramp(time, raise * 0.4f, raise), 0xEDE6FF));
            }
        }
    }

    // ------------------------------------------------------------------
    // Shared machinery
    // ------------------------------------------------------------------

    /**
     * A faceted ellipsoid (subdivided icosahedron) placed behind and above an
     * entity, facing its yaw; points are clamped just above the floor below it.
     */
    static final class Facets {
        /** unit icosphere: each icosahedron face split into four, vertices on the unit sphere */
        static final Vec3[][] TRI;
        static {
            // The golden ratio, used for the twelve icosahedron vertices.
            double t = (1 + Math.sqrt(5)) / 2;
            // The twelve vertices are cyclic permutations of (±1, ±φ, 0), not yet unit length.
            Vec3[] v = {new Vec3(-1, t, 0), new Vec3(1, t, 0), new Vec3(-1, -t, 0), new Vec3(1, -t, 0),
                    new Vec3(0, -1, t), new Vec3(0, 1, t), new Vec3(0, -1, -t), new Vec3(0, 1, -t),
                    new Vec3(t, 0, -1), new Vec3(t, 0, 1), new Vec3(-t, 0, -1), new Vec3(-t, 0, 1)};
            // Twenty faces, each a triple of indices into v.
            int[][] f = {{0, 11, 5}, {0, 5, 1}, {0, 1, 7}, {0, 7, 10}, {0, 10, 11}, {1, 5, 9},
                    {5, 11, 4}, {11, 10, 2}, {10, 7, 6}, {7, 1, 8}, {3, 9, 4}, {3, 4, 2},
                    {3, 2, 6}, {3, 6, 8}, {3, 8, 9}, {4, 9, 5}, {2, 4, 11}, {6, 2, 10}, {8, 6, 7}, {9, 8, 1}};
            List<Vec3[]> out = new ArrayList<>();
            for (int[] tri : f) {
                // Corners are normalised onto the unit sphere.
                Vec3 a = v[tri[0]].normalize(), b = v[tri[1]].normalize(), c = v[tri[2]].normalize();
                // Edge midpoints are pushed back onto the sphere, so the subdivided mesh stays
                // round.
                Vec3 ab = a.add(b).normalize(), bc = b.add(c).normalize(), ca = c.add(a).normalize();
                // Four children per face: three corner triangles and the middle one.
                out.add(new Vec3[]{a, ab, ca});
                out.add(new Vec3[]{ab, b, bc});
                out.add(new Vec3[]{ca, bc, c});
                out.add(new Vec3[]{ab, bc, ca});
            }
            // 20 faces times 4 gives 80 triangles.
            TRI = out.toArray(new Vec3[0][]);
        }
        /**
         * Defaults before the first at().
         */
        Vec3 centre = Vec3.ZERO, fwd = new Vec3(0, 0, 1), left = new Vec3(1, 0, 0);
        /**
         * Semi-axes: ax along fwd, ay vertical, az along left. at() replaces the default 3.2
         * values with 3.3 times the scale.
         */
        double ax = 6, ay = 3.2, az = 3.2;
        /**
         * -1e9 means no floor. Callers test floorY > -1e8 to see whether the floor cut applies.
         */
        double floorY = -1e9;

        Facets at(@Nullable Entity e, float pt, Vec3 fallback, float scale, @Nullable ClientLevel level) {
            if (e != null) {
                Vec3 feet = e.getPosition(pt);
                // The shell faces the entity's body yaw.
                float yaw = yaw(e, pt);
                fwd = Vec3.directionFromRotation(0, yaw);
                left = Vec3.directionFromRotation(0, yaw - 90);
                // The centre is 0.6 behind the feet and 2.5 up, both times the scale.
                centre = feet.add(fwd.scale(-0.6 * scale)).add(0, 2.5 * scale, 0);
                // The floor is probed from 0.5 above the feet.
                floorY = floor(level, feet.x, feet.y + 0.5, feet.z);
                //the floor is far below the feet: no floor cut
                if (feet.y - floorY > 2.5) floorY = -1e9;
            } else {
                centre = fallback;
                // With no entity the floor cut is off.
                floorY = -1e9;
            }
            // ax is about 1.8 times ay and az, so the shell is longest front to back.
            ax = 6 * scale;
            ay = 3.3 * scale;
            az = 3.3 * scale;
            return this;
        }

        /** point at unit-coords u scaled about the live centre by out */
        Vec3 on(Vec3 u, double out) {
            // Unit coordinates map z onto fwd, x onto left and y onto up, scaled by the semi-axes
            // and by out around the centre.
            Vec3 p = centre.add(fwd.scale(u.z * ax * out)).add(left.scale(u.x * az * out))
                    .add(0, u.y * ay * out, 0);
            //clamp to just above the floor instead of burying the vertex
            return p.y < floorY + 0.05 ? new Vec3(p.x, floorY + 0.05, p.z) : p;
        }
        /** a facet entirely under the ground never draws */
        boolean underFloor(Vec3[] tri) {
            // True only when all three vertices are within 0.06 of the floor or below it, and only
            // if the floor cut is active.
            return floorY > -1e8 && on(tri[0], 1).y <= floorY + 0.06 && on(tri[1], 1).y <= floorY + 0.06
                    && on(tri[2], 1).y <= floorY + 0.06;
        }
        /** the ellipsoid's outward normal at unit-direction u (on a squashed radius this is
         *  (u.x/rx, u.y/ry, u.z/rz), not u: the gradient, not the direction from origin) */
        Vec3 normal(Vec3 u) {
            // The normal is built from u divided by the semi-axes, rotated into the entity's
            // frame.
            Vec3 n = fwd.scale(u.z / ax).add(left.scale(u.x / az)).add(0, u.y / ay, 0);
            return n.lengthSqr() < 1e-9 ? Draw.UP : n.normalize();
        }
        /** fills one facet as a single flat colour (three verts, degenerate quad) */
        static void tri(Mesh m, Vec3 a, Vec3 b, Vec3 c, int argb) {
            if ((argb >>> 24) == 0) return;         // a fully faded facet draws nothing
            // Four vertices with the last one repeated make a quad that renders as the triangle.
            // The UVs sit in a thin strip at u=0.5.
            m.vertex(a.x, a.y, a.z, 0.5f, 0.45f, argb).vertex(b.x, b.y, b.z, 0.5f, 0.50f, argb)
                    .vertex(c.x, c.y, c.z, 0.5f, 0.55f, argb).vertex(c.x, c.y, c.z, 0.5f, 0.55f, argb);
        }
    }

    /**
     * A hit on Peliod's prism shell.
     *
     * <pre>
     *   param  0      a crack on the struck face, with sparks thrown off it
     *          2      rings open on the face and sparks fan out along it
     *          other  rings open on the face and strands reach from the hit to the target
     *   size   what is left of the face; the lower, the larger the crack
     * </pre>
     */
    static final class PeliodPrismHit extends Effect {
        /**
         * param rounded: 0 crack, 2 sparks along the face, anything else strands to the target.
         */
        private final int kind = Math.round(param);
        /**
         * What is left of the face, clamped to 0..1.
         */
        private final float left = Draw.clamp01(size);
        /**
         * The face normal, computed once on the first render.
         */
        private @Nullable Vec3 n;

        PeliodPrismHit(Vfx.CueS2C c) {
            super(c);
            // Kind 0 gets a stronger burst and a small downward kick.
            Screen.burst(kind == 0 ? 0xFFFFFF : 0xEDE6FF).at(pos, 18).strength(kind == 0 ? 0.25f : 0.15f).time(0, 1, 2).play();
            if (kind == 0) Shake.kick(pos, new Vec3(0, -1, 0), 0.6f, 4);
        }

        @Override
        protected int tail() {
            return 6;
        }

        /**
         * Outward normal at the hit point, taken from the entity's middle (or from just below the point
         * when there is no entity); worked out once and kept.
         */
        private Vec3 normal(Draw d) {
            // Computed once, so the normal keeps its direction as the entity moves.
            if (n == null) {
                Entity e = entity();
                // Without an entity the reference point is 1 below pos, making the normal UP.
                Vec3 c = e != null ? middle(e, d, pos) : pos.subtract(0, 1, 0);
                Vec3 o = pos.subtract(c);
                // A near-zero offset falls back to UP.
                n = o.lengthSqr() < 1e-4 ? Draw.UP : o.normalize();
            }
            return n;
        }

        @Override
        protected void render(Draw d) {
            if (level == null) return;
            float time = time(d);
            float day = DisintegrationFx.daylight(level);
            Vec3 nn = normal(d);
            // a fades from 6 before life to the end of the tail.
            float a = 1 - Draw.ramp(time, life - 6, life + tail());
            // A fixed per-effect hue.
            float hue = rand(0, 1);

            if (kind == 0) {
                // The crack radius is 0.9 with the face whole and 3.5 with it gone.
                float rc = 0.9f + 2.6f * (1 - left);
                /* Lifted off the face along the normal. */
                Vec3 at = pos.add(nn.scale(0.06));
                /* The dark crack first (only in daylight), then the glow over it. */
                if (day > 0.01f) {
                    // The dark crack is drawn only in daylight.
                    d.alpha(Tex.CRACK).flat(at, nn, rc, hue * 6, Tex.FULL, Draw.argb(0.55f * day * a, 0x182040));
                }
                // The glow starts at full strength and settles to half over 8 ticks, tinted 40%
                // toward the hue.
                d.add(Tex.CRACK_GLOW).flat(at.add(nn.scale(0.01)), nn, rc, hue * 6, Tex.FULL,
                        Draw.argb((0.5f + 0.5f * (1 - Draw.ramp(time, 0, 8))) * a, Draw.lerpRgb(0xEDE6FF, rainbow(hue), 0.4f)));
                // A white flash shrinks and fades over 5 ticks.
                Paint.flash(d, at, 1.4f * (1 - Draw.ramp(time, 0, 5)), 0xFFFFFF, 0.9f * (1 - Draw.ramp(time, 0, 5)));
                /* Sparks, mirrored onto the outer side of the face. */
                Paint.burst(time, 16, 12, 1f, seed, (i, f, ag) -> {
                    Vec3 v = Draw.dir(seed, i);
                    // Sparks heading into the face are reflected outward.
                    if (v.dot(nn) < 0) v = v.subtract(nn.scale(2 * v.dot(nn)));
                    // Sparks move 0.25 per tick with 0.01 gravity.
                    Vec3 p = at.add(v.scale(0.25 * ag)).add(0, -0.01 * ag * ag, 0);
                    d.add(Tex.SPARK).sprite(p, 0.16f, 0, Draw.argb(1 - f, rainbow(hue + i * 0.06f)));
                });
                return;
            }

            /* Two rings opening on the face. */
            for (int k = 0; k < 2; k++) {
                // Ring k starts at 2k and runs 9 ticks.
                float f = Draw.ramp(time, k * 2, k * 2 + 9);
                if (f <= 0 || f >= 1) continue;
                // Ring radius grows from 0.4 to 3.0.
                float r = 0.4f + 2.6f * Draw.easeOut(f);
                int col = rainbow(hue + 0.3f * k + time * 0.04f);
                d.add(Tex.RING_SOFT).flatRing(pos.add(nn.scale(0.08)), nn, r * 0.7f, r, 32, 0, 1, 0, Draw.argb(0, col), Draw.argb(0.85f * (1 - f), col));
            }
            // A paler flash, over 4 ticks.
            Paint.flash(d, pos, 1.1f * (1 - Draw.ramp(time, 0, 4)), 0xEDE6FF, 0.8f * (1 - Draw.ramp(time, 0, 4)));

            if (kind == 2) {
                /* Sparks spread mostly along the face. */
                Paint.burst(time, 12, 10, 1f, seed, (i, f, ag) -> {
                    Vec3 v = Draw.dir(seed, i);
                    // 80% of the normal component is removed, so sparks spread mostly along the
                    // face with a little lift, plus 0.05 per tick outward.
                    v = v.subtract(nn.scale(v.dot(nn) * 0.8));
                    Vec3 p = pos.add(v.scale(0.3 * ag)).add(nn.scale(0.05 * ag));
                    d.add(Tex.SPARK).sprite(p, 0.14f, 0, Draw.argb(1 - f, Draw.whiter(rainbow(hue + i * 0.08f), 0.4f)));
                });
                return;
            }

            // The strands aim at the target entity.
            Entity caster = target();
            if (caster == null) return;
            // home is the target's middle.
            Vec3 home = middle(caster, d, pos);
            // The strand tip eases in from the hit to home over 6 ticks.
            float u = Draw.easeIn(Draw.ramp(time, 0, 6));
            Vec3 tip = pos.lerp(home, u);
            /* Three rainbow strands fanned sideways, plus a white core, reaching from the hit to the target. */
            Vec3 side = tip.subtract(pos).cross(Draw.UP);
            // A vertical reach has no cross product with UP, so +X stands in.
            side = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();
            // The strands fade between 8 and 12 ticks.
            float ra = a * (1 - Draw.ramp(time, 8, 12));
            for (int k = -1; k <= 1; k++) {
                // Three strands fan ±0.35 at the middle and close as the tip arrives.
                Vec3 bend = pos.lerp(tip, 0.5).add(side.scale(0.35 * k * (1 - u)));
                // The strands take hues a third of the cycle apart.
                Paint.strand(d, Tex.STREAK, true, pos, bend, tip, 10, 0.1f, rainbow(0.33f * (k + 1)), 0.9f * ra, 0, 0, 0);
            }
            Paint.strand(d, Tex.STREAK, true, pos, pos.lerp(tip, 0.5), tip, 8, 0.05f, 0xFFFFFF, ra, 0, 0, 0);
            // Once the tip reaches home, a flash and flare mark the arrival.
            if (u >= 1) {
                float since = time - 6;
                // since counts from arrival at tick 6.
                Paint.flash(d, home, 1 * (1 - Draw.ramp(since, 0, 5)), 0xFFFFFF, 0.9f * (1 - Draw.ramp(since, 0, 5)));
                d.add(Tex.FLARE).sprite(home, 1.4f, hue, Draw.argb(0.6f * (1 - Draw.ramp(since, 0, 6)), rainbow(hue)));
            }
        }
    }

    /**
     * Peliod's prism shell breaking: its facets fly apart, spinning and shrinking as they fade, with a burst
     * at the centre and dust where the shell meets the floor. size scales the shell; dir is the blow.
     */
    static final class PeliodPrismBreak extends Effect {
        /**
         * The shell's placement at the moment of breaking.
         */
        private final Facets sh = new Facets();
        /**
         * Guards the one-time snapshot of the shell.
         */
        private boolean laid;
        /**
         * The three world vertices of each facet when it broke.
         */
        private final Vec3[][] at = new Vec3[Facets.TRI.length][3];
        /**
         * Each facet's velocity per tick.
         */
        private final Vec3[] vel = new Vec3[Facets.TRI.length];
        /**
         * The axis each facet spins about.
         */
        private final Vec3[] spinAxis = new Vec3[Facets.TRI.length];
        /**
         * Facets that were under the floor and are never drawn.
         */
        private final boolean[] skip = new boolean[Facets.TRI.length];

        PeliodPrismBreak(Vfx.CueS2C c) {
            super(c);
            Screen.flash(0xEDE6FF).at(pos, 32).strength(0.55f).time(0, 1, 4).play();
            Screen.fov(-4).at(pos, 32).time(1, 0, 6).play();
            Shake.add(pos, 1, 10);
            // HitStop.freeze is applied to the effect's entity for 3 ticks.
            HitStop.freeze(entityId, 3);
        }

        @Override
        protected int tail() {
            return 6;
        }

        @Override
        protected void render(Draw d) {
            if (level == null) return;
            // The snapshot runs on the first render, since it needs the level for the floor.
            if (!laid) {
                laid = true;
                // The same scale as PeliodPrism, so the pieces start where the prism was.
                sh.at(entity(), d.partialTick, pos, size > 0 ? size / 6.2f : 1, level);
                // The blow direction, falling back to +Z.
                Vec3 blow = dir.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : dir.normalize();
                for (int i = 0; i < Facets.TRI.length; i++) {
                    Vec3[] t = Facets.TRI[i];
                    // Facets under the floor stay skipped throughout.
                    skip[i] = sh.underFloor(t);
                    // Vertices are captured at the shell with no fly-out (out=1).
                    for (int k = 0; k < 3; k++) at[i][k] = sh.on(t[k], 1);
                    /* Outward along the facet's normal, pushed harder on the side facing the blow, and a
                     * little upward. */
                    Vec3 uc = t[0].add(t[1]).add(t[2]).normalize();
                    Vec3 nrm = sh.normal(uc);
                    // Push 0.12 plus 0.1 random, plus 0.12 more for facets facing against the
                    // blow, so up to 0.34 per tick.
                    double push = 0.12 + 0.1 * rand(i, 2) + 0.12 * Math.max(0, -nrm.dot(blow));
                    // Each facet also gets an upward 0.06 to 0.12 per tick.
                    vel[i] = nrm.scale(push).add(0, 0.06 + 0.06 * rand(i, 3), 0);
                    // Each facet has its own fixed spin axis from the seed.
                    spinAxis[i] = Draw.dir(seed, i);
                }
            }
            float time = time(d);
            // Pieces fade from tick 16 to life.
            float a = 1 - Draw.ramp(time, 16, life);

            Mesh fill = d.add(Tex.BEAM_CORE);
            Mesh seam = d.add(Tex.BEAM);
            for (int i = 0; i < Facets.TRI.length; i++) {
                if (skip[i]) continue;
                Vec3 c = at[i][0].add(at[i][1]).add(at[i][2]).scale(1.0 / 3);
                Vec3 move = vel[i].scale(time).add(0, -0.006 * time * time, 0);
                float ang = time * (0.08f + 0.1f * rand(i, 4));
                float shrink = 1 - 0.5f * Draw.ramp(time, 6, life);
                Vec3[] p = new Vec3[3];
                for (int k = 0; k < 3; k++) {
                    p[k] = c.add(move).add(EpicC.turn(at[i][k].subtract(c), spinAxis[i], ang).scale(shrink));
                }
                int hue = rainbow(0.37f * i + time * 0.02f);
                Facets.tri(fill, p[0], p[1], p[2], Draw.argb(0.45f * a, hue));
                int ec = Draw.argb(0.8f * a, Draw.whiter(hue, 0.6f));
                seam.line(p[0], p[1], 0.04f, Tex.FULL, true, ec, ec);
                seam.line(p[1], p[2], 0.04f, Tex.FULL, true, ec, ec);
                seam.line(p[2], p[0], 0.04f, Tex.FULL, true, ec, ec);
            }

            /* Burst at the shell's centre, and dust on the floor when there is one. */
            EpicB.peak(d, sh.centre, time, 3.2f, 0xEDE6FF, 1);
            if (sh.floorY > -1e8) {
                GroundBurst.puffs(d, seed + 5, new Vec3(sh.centre.x, sh.floorY, sh.centre.z), time, 0, 16, 0.5f, (float) sh.ax, 10, 0x8E806A, 0.5f);
            }
        }
    }

    /**
     * Peliod's rift: lines radiating over the floor from the cue's position.
     *
     * <pre>
     *   param  ticks before the first cut (26 when not set)
     *   size   radius of the lines (18 when not above 2)
     *   color  waves * 100 + lines per wave; 1-2 waves and 2-16 lines, otherwise one wave of 6
     *   dir    direction of the first line
     * </pre>
     *
     * Each wave's lines grow out and flicker with bolts, then cut: a dark wall rises along them and
     * closes from both ends. Later waves start 18 ticks after the one before, turned half a step.
     */
    static final class PeliodRift extends Effect {
        private static final int K = 12;
        private final float tell = param > 0 ? param : 26;
        private final float R = size > 2 ? size : 18;
        /** Lines per wave, and the number of waves. */
        private final int planes, waves;
        private final double first;
        private Vec3[][] line;

        PeliodRift(Vfx.CueS2C c) {
            super(c);
            /* Wave and line counts are packed into the colour. */
            int w = color / 100, n = color % 100;
            boolean ok = w >= 1 && w <= 2 && n >= 2 && n <= 16;
            waves = ok ? w : 1;
            planes = ok ? n : 6;
            /* The first line follows the horizontal part of the direction. */
            Vec3 f = flat(dir);
            first = Math.atan2(f.x, f.z);
        }

        @Override
        protected int tail() {
            return 12;
        }

        private float cutAt(int w) {
            return tell + w * 18;
        }

        @Override
        protected void update() {
            /* A quake at each cut, and a flash and chroma for a viewer close by. */
            for (int w = 0; w < waves; w++) {
                if (age == (int) cutAt(w)) {
                    CharybdisFx.quake(pos, R + 6, 0.8f, 8);
                    Vec3 v = CharybdisFx.viewer();
                    if (v != null && v.distanceTo(pos) < R + 4) {
                        Screen.flash(0xEDE6FF).strength(0.3f).time(0, 1, 3).play();
                        Screen.chroma(0.6f).time(0, 2, 6).play();
                    }
                }
            }
        }

        @Override
        protected void render(Draw d) {
            if (level == null) return;
            if (line == null) {
                line = new Vec3[planes * waves][K];
                for (int w = 0; w < waves; w++) for (int i = 0; i < planes; i++) {
                    double ang = first + Math.PI * 2 * (i + 0.5 * w) / planes;
                    Vec3 u = new Vec3(Math.sin(ang), 0, Math.cos(ang));
                    for (int k = 0; k < K; k++) line[w * planes + i][k] = onFloor(level, pos.add(u.scale(1.2 + (R - 1.2) * k / (K - 1))), 0.08);
                }
            }
            float time = time(d);
            float day = DisintegrationFx.daylight(level);
            Entity e = entity();
            double tall = 6 + (e != null ? Math.max(0, e.getY() - pos.y) : 0);

            for (int w = 0; w < waves; w++) {
                float cut = cutAt(w);
                float from = w == 0 ? 0 : cutAt(w - 1) - 4;
                float since = time - cut;
                float ta = Draw.ramp(time, from, from + 3) * (1 - Draw.ramp(time, cut, cut + 2));
                float head = Draw.easeOut(Draw.ramp(time, from, from + (cut - from) * 0.5f));
                float urge = 0.6f + 0.4f * Draw.ramp(time, cut - 10, cut) * (0.5f + 0.5f * Mth.sin(time * 1.5f));
                for (int i = 0; i < planes; i++) {
                    Vec3[] pts = line[w * planes + i];
                    if (ta > 0.01f) {
                        for (int k = 0; k < K - 1 && k < head * (K - 1); k++) {
                            if (day > 0.01f) EpicB.flatStreak(d.alpha(Tex.BEAM_CORE), pts[k], pts[k + 1], Draw.UP, 0.42f, Draw.argb(0.5f * day * ta, 0x140A26), Draw.argb(0.5f * day * ta, 0x140A26));
                            EpicB.flatStreak(d.add(Tex.BEAM_CORE), pts[k], pts[k + 1], Draw.UP, 0.22f, Draw.argb(0.9f * ta * urge, 0xEDE6FF), Draw.argb(0.9f * ta * urge, 0xEDE6FF));
                        }
                        /* Bolts rise off the line while it builds up to the cut. */
                        float sa = ta * Draw.ramp(time, from + 6, cut - 4) * urge;
                        if (sa > 0.02f) {
                            /* The bolt shapes change every 3 ticks. */
                            long flick = seed + (long) (time / 3) * 31 + i * 7 + w * 101;
                            for (int s = 0; s < 3; s++) {
                                Vec3 base = pts[2 + s * 4];
                                Vec3[] bolt = Paint.bolt(flick + s, base.add(0, 0.3, 0), base.add(0, 1.5 + 2.5 * rand(i * 3 + s, 7 + w), 0), 3, 0.25f);
                                Paint.lightning(d, bolt, 0.03f, rainbow(0.2f * s + i * 0.13f), 0.7f * sa, false);
                            }
                        }
                    }
                    if (since < 0 || since > 12) continue;
                    float flash = 1 - Draw.ramp(since, 0, 3);
                    float heal = Draw.easeIn(Draw.ramp(since, 2, 11));
                    /* The wall closes from both ends toward the middle. */
                    float lo = 0.5f * heal, hi = 1 - 0.5f * heal;
                    for (int k = 0; k < K - 1; k++) {
                        float u0 = k / (float) (K - 1), u1 = (k + 1) / (float) (K - 1);
                        if (u1 < lo || u0 > hi) continue;
                        Vec3 p = pts[k], q = pts[k + 1];
                        double h = tall * (0.75 + 0.25 * Mth.sin(k * 1.3f + i));
                        float sa = 1 - heal;
                        d.dark(Tex.BEAM_CORE).quad(p.x, p.y, p.z, q.x, q.y, q.z, q.x, q.y + h, q.z, p.x, p.y + h, p.z, Tex.FULL, Draw.argb(0.85f * sa, 0x07040C));
                        d.add(Tex.BEAM_CORE).quad(p.x, p.y, p.z, q.x, q.y, q.z, q.x, q.y + h, q.z, p.x, p.y + h, p.z, Tex.FULL, Draw.argb(0.9f * flash, 0xFFFFFF));
                        int fr = rainbow(u0 + time * 0.03f);
                        d.add(Tex.BEAM_CORE).line(new Vec3(p.x, p.y + h, p.z), new Vec3(q.x, q.y + h, q.z), 0.12f, Tex.FULL, true, Draw.argb(0.85f * sa, fr), Draw.argb(0.85f * sa, fr));
                        EpicB.flatStreak(d.add(Tex.BEAM_CORE), p, q, Draw.UP, 0.3f, Draw.argb(0.5f * sa + 0.5f * flash, 0xEDE6FF), Draw.argb(0.5f * sa + 0.5f * flash, 0xEDE6FF));
                    }
                    long ps = seed + i * 13 + w * 211;
                    Paint.burst(since, 6, 10, 2, ps, (j, f, ag) -> {
                        Vec3 b = pts[1 + (int) (Draw.rand(ps, j, 1) * (K - 2))];
                        Vec3 p = b.add(Draw.signed(ps, j, 2) * 0.4 * ag * 0.1, 0.5 + tall * 0.6 * Draw.rand(ps, j, 3), Draw.signed(ps, j, 4) * 0.4 * ag * 0.1);
                        d.add(Tex.SPARKLE).sprite(p, 0.22f * (1 - f), ag * 0.2f + j, Draw.argb(1 - f, rainbow(Draw.rand(ps, j, 5))));
                    });
                }
            }
        }
    }

    /**
     * Peliod Domain: two tears open, then a rainbow wireframe dome swells and holds over the area,
     * and at the end of its life it collapses into a flash and a ground burst.
     */
    static final class PeliodDomain extends Effect {
        private static final int MER = 10;
        private static final int PAR = 3;
        private static final int SEG = 16;
        private final float step = param > 0 ? param : 16;
        private final float R = size > 1 ? size : 12;
        private final float held = step + 20;
        private @Nullable Vec3 leftAt; // the floor point in front of the cast, taken once

        PeliodDomain(Vfx.CueS2C c) { super(c); }

        @Override protected int tail() { return 16; }

        @Override protected void update() {
            if (leftAt == null && level != null) leftAt = onFloor(level, pos.add(dir), 0.05);
            var v = CharybdisFx.viewer();
            boolean in = v != null && Math.hypot(v.x - pos.x, v.z - pos.z) < R && v.y - pos.y < 10;
            if (age == (int) step) { // the flash as the dome starts to open
                Screen.flash(0xEDE6FF).at(pos, 28).strength(0.3f).time(0, 1, 3).play();
                Shake.kick(pos, new Vec3(0, -1, 0), 0.8f, 5);
            }
            if (age == (int) held) Shake.add(pos, 0.5f, 8);
            // a vignette every 20 ticks while the viewer stands inside the held dome, stronger near the end
            if (in && age > held && age < life - 4 && (age - (int) held) % 20 == 0)
                Screen.vignette(0x1A0A30).strength(age > life - 30 ? 0.35f : 0.22f).time(3, 12, 5).play();
            if (age == life) { // the collapse
                Screen.burst(0xFF6E9A).at(pos, R + 8).strength(0.45f).time(0, 1, 3).play();
                if (in) Shake.add(v, 1.4f, 12);
                CharybdisFx.quake(pos, R + 6, 0.9f, 10); // the dome comes down with weight
            }
        }

        /**
         * A small vertical tear drawn as layered billboarded sprites: a dark body, a pale rim and a
         * bright core, with a soft glow around it. {@code open} scales its size and opacity.
         */
        private void tear(Draw d, Vec3 c, float open) {
            if (open <= 0.01f) return;
            float hh = 2.6f * open;
            float hw = hh * 0.55f;

            d.alpha(Tex.RIFT).sprite(c.x, c.y, c.z, hw * 1.05f, hh * 1.05f, 0, Tex.FULL, Draw.argb(0.7f * open, 0x07040C));
            d.add(Tex.RIFT).sprite(c.x, c.y, c.z, hw * 1.1f, hh * 1.1f, 0, Tex.FULL, Draw.argb(0.35f * open, 0xCDB0FF));
            d.add(Tex.RIFT).sprite(c.x, c.y, c.z, hw, hh, 0, Tex.FULL, Draw.argb(0.95f * open, 0xEDE6FF));
            d.add(Tex.GLOW).sprite(c, hh * 2.2f, 0, Draw.argb(0.18f * open * EvolvedFxA.nearFade(d, c, 1f, 3f), 0xCDB0FF));
        }

        @Override protected void render(Draw d) {
            if (level == null) return;
            float time = time(d);
            float day = DisintegrationFx.daylight(level);
            Vec3 g = pos.add(0, 0.05, 0);
            Vec3 from = leftAt != null ? leftAt : pos.add(dir); // the first tear stays where it was cast
            float to = Draw.ramp(time, 0, step * 0.7f) * (1f - Draw.ramp(time, step, step + 6f)); // gone soon after the dome starts to open
            Entity e = entity();
            double lift = e != null ? Math.max(2.5, e.getY() - pos.y + 2.5) : 2.5;
            tear(d, from.add(0, 2.5, 0), to); // the tear at the cast point
            tear(d, pos.add(0, lift, 0), to * Draw.ramp(time, 3, step)); // the tear above the caster, a little later

            if (time < step + 2) {
                d.alpha(Tex.GLOW).ground(g, 2.4f * Draw.ramp(time, 0, step), 0, Draw.argb(0.4f * to, 0x140A26));
                GroundBurst.puffs(d, seed + 3, pos, time, 0, step, 0.3f, 2.4f, 6, 0x8E806A, 0.5f * to); // dust pools at the centre
            }
            float open = Draw.easeOut(Draw.ramp(time, step, held));
            float collapse = Draw.easeIn(Draw.ramp(time, life, life + 5));
            float gone = 1f - Draw.ramp(time, life + 3, life + tail());
            if (open <= 0.01f || gone <= 0.01f) return;
            float warn = Draw.ramp(time, life - 30, life); // the last 30 ticks before the collapse
            float pulse = 0.65f + 0.35f * Mth.sin(time * (0.15f + 0.6f * warn)); // beats faster as the end nears
            int rimC = Draw.lerpRgb(0xEDE6FF, 0xFF6E9A, warn); // the warning shifts the rim colour
            float r = R * open * (1f - collapse);

            // sparkles rising along the rim
            for (int i = 0; i < 40; i++) {
                float ang = (i + 0.6f * rand(i, 20)) * Mth.TWO_PI / 40f;
                float f = ((time * 0.03f) + rand(i, 21)) % 1f;
                Vec3 p = g.add(Mth.cos(ang) * r, 0.15 + 1.4 * f, Mth.sin(ang) * r);
                float near = EvolvedFxA.nearFade(d, p, 1f, 2.5f); // fade out close to the camera
                if (near <= 0f) continue;
                d.add(Tex.SPARKLE).sprite(p, 0.3f + 0.15f * pulse, time * 0.1f + i, Draw.argb((0.55f + 0.4f * pulse) * gone * Draw.hump(f) * near, rimC));
            }
            // hex pattern over the floor
            d.add(Tex.HEX).ground(g.add(0, 0.01, 0), r, time * 0.004f, Draw.argb(0.22f * gone * (0.7f + 0.3f * pulse), 0xCDB0FF));
            // a dark wash inside the dome in daylight
            if (day > 0.01f) d.alpha(Tex.GLOW).ground(g, r, 0, Draw.argb(0.25f * day * gone, 0x140A26));

            // smoke drawn inward toward the centre during the hold
            if (time >= held) {
                for (int i = 0; i < 18; i++) {
                    float f = ((time - held) / 30f + rand(i, 22)) % 1f;
                    float ang = rand(i, 23) * Mth.TWO_PI;
                    float rr = r * (1f - Draw.easeIn(f));
                    if (rr < 0.6f) continue;
                    Vec3 p = g.add(Mth.cos(ang) * rr, 0.15 + 0.3 * rand(i, 24), Mth.sin(ang) * rr);
                    Paint.sprite(d, Tex.SMOKE, false, p, 0.5f + 0.4f * (1f - f), ang + i, 3 + i % 6, Draw.lerpRgb(0x8E806A, rimC, 0.4f), 0.35f * Draw.hump(f) * gone);
                }
            }

            // the dome's wireframe: meridians and latitude rings over the hemisphere, reddening with the warning
            double h = R * 0.55 * open * (1f - collapse);
            Mesh wire = d.add(Tex.BEAM);
            for (int m = 0; m < 10; m++) {
                float ang = m * Mth.TWO_PI / 10f + time * 0.003f;
                Vec3 prev = null;
                for (int s = 0; s <= 16; s++) {
                    float u = s / 16f;
                    float th = u * Mth.HALF_PI;
                    double wob = 1 + 0.03 * Mth.sin(time * 0.2f + m + s * 0.7f);
                    Vec3 p = g.add(Mth.cos(ang) * Mth.cos(th) * r * wob, Mth.sin(th) * h, Mth.sin(ang) * Mth.cos(th) * r * wob);
                    if (prev != null) {
                        int cc = Draw.argb(0.3f * gone * (0.6f + 0.4f * pulse) * EvolvedFxA.nearFade(d, p, 1.2f, 3f),
                                Draw.lerpRgb(rainbow(m / 10f + time * 0.01f), rimC, 0.5f + 0.5f * warn));
                        wire.line(prev, p, 0.045f, Tex.FULL, true, cc, cc);
                    }
                    prev = p;
                }
            }
            for (int q = 1; q <= 3; q++) { // latitude rings
                float th = q / 4f * Mth.HALF_PI;
                Vec3 prev = null;
                for (int s = 0; s <= 40; s++) {
                    float ang = s * Mth.TWO_PI / 40f - time * 0.004f * q;
                    Vec3 p = g.add(Mth.cos(ang) * Mth.cos(th) * r, Mth.sin(th) * h, Mth.sin(ang) * Mth.cos(th) * r);
                    if (prev != null) {
                        int cc = Draw.argb(0.22f * gone * pulse * EvolvedFxA.nearFade(d, p, 1.2f, 3f), Draw.lerpRgb(0xCDB0FF, rimC, warn));
                        wire.line(prev, p, 0.035f, Tex.FULL, true, cc, cc);
                    }
                    prev = p;
                }
            }

            // the collapse: a dark core that shrinks, a flash and a ground burst
            float since = time - life;
            if (since >= 0) {
                d.dark(Tex.VOID_CORE).sprite(g.add(0, 1.2, 0), 3f * (1f - Draw.ramp(since, 3, 10)), 0, Draw.argb(0.9f * gone, 0x07040C));
                EpicB.peak(d, g.add(0, 1.2, 0), since - 3, 2.5f, 0xFF6E9A, 1f);
                if (since > 3) GroundBurst.burst(d, seed + 9, g, R * 0.6f, since - 3, 30, 0x8E806A, 0.8f, true);
            }
        }
    }

    /**
     * The sky portal the meteors fall from: a dark spinning disc with rainbow rings and rocks hanging
     * under it, opening over {@code call} ticks and closing after its life.
     */
    static final class PeliodMeteorSky extends Effect {
        private final float call = param > 0 ? param : 24;
        private final float R = size > 1 ? size : 10;

        PeliodMeteorSky(Vfx.CueS2C c) {
            super(c);
            Screen.gloom(0x120A1E).at(pos, 72).strength(0.15f).time((int) call, Math.max(1, life - (int) call), 20).play();
        }

        @Override protected int tail() { return 20; }

        @Override protected void update() {
            if (age == (int) call) CharybdisFx.quake(pos.subtract(0, 28, 0), 60f, 0.4f, 12); // felt on the ground below
        }

        @Override protected void render(Draw d) {
            if (level == null) return;
            float time = time(d);
            float open = Draw.easeOut(Draw.ramp(time, 0, call)) * (1f - Draw.ramp(time, life, life + tail()));
            if (open <= 0.01f) return;
            float r = R * open;
            float spin = time * 0.01f;
            // stacked discs turning at different speeds and directions
            d.alpha(Tex.VOID_DISC).flat(pos, Draw.UP, r * 1.1f, spin, Tex.FULL, Draw.argb(0.75f * open, 0x07040C));
            d.dark(Tex.VOID_CORE).flat(pos.add(0, -0.05, 0), Draw.UP, r * 0.8f, -spin, Tex.FULL, Draw.argb(0.9f * open, 0x07040C));
            d.add(Tex.VOID_SWIRL).flat(pos.add(0, -0.1, 0), Draw.UP, r, spin * 2, Tex.FULL, Draw.argb(0.45f * open, 0x4A2280));
            d.add(Tex.CRACK_GLOW).flat(pos.add(0, -0.12, 0), Draw.UP, r * 1.5f, rand(0, 1) * 6f, Tex.FULL, Draw.argb(0.5f * open, 0xFF7A2E));
            // two rings whose colours march through the rainbow
            for (int k = 0; k < 2; k++) {
                int col = rainbow(k * 0.5f + time * 0.01f);
                d.add(Tex.RING_SOFT).flatRing(pos.add(0, -0.15, 0), Draw.UP, r * (0.92f + 0.12f * k), r * (1.05f + 0.12f * k), 48, 0, 2, spin * 3, Draw.argb(0, col), Draw.argb(0.6f * open, col));
            }
            d.add(Tex.GLOW).sprite(pos, r * 2.2f, 0, Draw.argb(0.2f * open, 0xFF7A2E));
            // rocks hanging under the disc
            for (int i = 0; i < 8; i++) {
                float ang = i * Mth.TWO_PI / 8f + rand(i, 2) + spin;
                float rr = r * (0.3f + 0.5f * rand(i, 3));
                Vec3 p = pos.add(Mth.cos(ang) * rr, -0.6 - 1.2 * rand(i, 4), Mth.sin(ang) * rr);
                Paint.sprite(d, Tex.ROCKS, false, p, 0.6f + 0.5f * rand(i, 5), time * 0.02f + i, GiantFx.bareRock(i), 0x9A8A7A, open);
            }
        }
    }

    /**
     * A single falling meteor: a warning glow grows on the ground for {@code warn} ticks, the stone
     * falls over the last 14 of them, then it strikes with a crater, a flash and debris.
     */
    public static final class PeliodMeteor extends Effect {
        private static final int FALL = 14;
        private final float warn = param > 0 ? param : 30;
        private final float r = size > 0.5f ? size : 3;
        private @Nullable Debris debris;
        private boolean struck;

        PeliodMeteor(Vfx.CueS2C c) { super(c); }

        @Override protected int tail() { return 14; }

        /** the impact point */
        private Vec3 hitAt() {
            return pos;
        }

        // the highest falling Peliod meteor this tick, relative to its impact point
        private static long fallingTick = Long.MIN_VALUE;
        private static double fallingHeight = -1;
        private static Vec3 fallingAt = Vec3.ZERO;

        /** Height the stone is above the drop point this tick, or -1 if none is falling. */
        public static double fallingHeight(@Nullable ClientLevel level) {
            return (level != null && level.getGameTime() - fallingTick <= 1) ? fallingHeight : -1;
        }

        /** Where the highest falling stone was last seen mid-fall. */
        public static Vec3 fallingAt() {
            return fallingAt;
        }

        @Override protected void update() {
            // the stone falls in the last 14 ticks of the warning
            if (level != null && age >= warn - 14 && age < warn) {
                Vec3 start = pos.add(dir.lengthSqr() < 1 ? new Vec3(4, 22, 2) : dir);
                Vec3 c = start.lerp(pos.add(0, 1, 0), Draw.easeIn(Draw.ramp(age, warn - 14, warn)));
                long now = level.getGameTime();
                if (now != fallingTick) { fallingTick = now; fallingHeight = -1; }
                if (c.y - pos.y > fallingHeight) { fallingHeight = c.y - pos.y; fallingAt = c; } // the highest one wins
            }
            if (age >= warn && !struck) {
                struck = true;
                Vec3 h = hitAt();
                debris = new Debris(level, h, seed, 22, 0.3f, 0.6f, 0.26f);
                Impact.art(h.add(0, 0.6, 0), 0xFF7A2E);
                Shake.add(h, 0.9f, 8);
                Linger.at(h, r).cracks(0xFF7A2E).smoke(0x8E806A).seconds(4).seed(seed).play();
            }
        }

        @Override protected void render(Draw d) {
            if (level == null) return;
            float time = time(d);
            Vec3 h = hitAt();
            Vec3 g = h.add(0, 0.06, 0);
            float k = Draw.ramp(time, 0, warn); // the warning swells over the whole wait
            float wa = Draw.ramp(time, 0, 3) * (1 - Draw.ramp(time, warn, warn + 3)); // fades out as the stone lands
            if (wa > 0.01f) {
                // the growing glow marks where it will hit
                d.alpha(Tex.GLOW).ground(g, r * (0.3f + 0.7f * k), 0, Draw.argb((0.3f + 0.4f * k) * wa, 0x0A0604));
                GroundBurst.puffs(d, seed + 2, h, time, warn * 0.3f, warn * 0.7f, r * 0.2f, r, 8, 0x8E806A,
                        (0.25f + 0.35f * k) * wa);
            }
            // the falling stone
            Vec3 start = pos.add(dir.lengthSqr() < 1 ? new Vec3(4, 22, 2) : dir);
            float u = Draw.easeIn(Draw.ramp(time, warn - 14, warn));
            if (time >= warn - 14 && time < warn) {
                Vec3 c = start.lerp(g.add(0, 1, 0), u);
                // the stone tumbles as it heads for its mark
                Vec3 way = g.subtract(start).normalize();
                Vec3 ax = EpicC.turn(way.cross(Draw.UP).lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : way.cross(Draw.UP).normalize(), way, time * 0.3f);
                Vec3 ay = EpicC.turn(Draw.UP, ax, time * 0.4f);
                float s = 0.75f + 0.25f * rand(0, 2);
                // the stone's body, skipped when it is right at the camera
                if (c.distanceTo(d.cam) > 2) {
                    EpicC.slab(d.solid(Tex.ROCK_FACE), c, ax, ay, 1.0f * s, 0.8f * s, 0.9f * s, 0xFFFFFF, 1f);
                    EpicC.slab(d.solid(Tex.ROCK_FACE), c.add(ay.scale(0.45 * s)), ay, ax, 0.75f * s, 0.6f * s, 0.7f * s, 0xE8DCCC, 1f);
                    EpicC.slab(d.solid(Tex.ROCK_FACE), c.subtract(ax.scale(0.5 * s)), ax.add(ay), ay, 0.6f * s, 0.5f * s, 0.65f * s, 0xD8CCBC, 1f);
                }
                Vec3 face = c.add(way.scale(0.9 * s));
                d.add(Tex.GLOW).sprite(face, 2.2f * s, 0, Draw.argb(0.65f, 0xFF7A2E));
                d.add(Tex.BEAM_CORE).line(face, c.subtract(way.scale(5)), 0.9f * s, Tex.FULL, true, Draw.argb(0.55f, 0xFF7A2E), Draw.argb(0, 0x2A0C04));
                for (int j = 1; j < 8; j++) { // the smoke it leaves behind it
                    float uj = Math.max(0, u - j * 0.05f);
                    Vec3 p = start.lerp(g.add(0, 1, 0), uj);
                    Paint.sprite(d, Tex.SMOKE, false, p, 0.9f + 0.25f * j, j + time * 0.05f, Math.min(15, j * 2), 0x8E806A, 0.5f * (1 - j / 8f));
                }
            }
            // the impact: a crater, an orange flash and the debris settling
            float t = time - warn;
            if (t < 0) return;
            GroundBurst.burst(d, seed, h, r, t, life - (int) warn + tail(), 0x8E806A, 0.9f, false);
            d.add(Tex.CRACK_GLOW).ground(h.add(0, 0.05, 0), r * 0.95f, rand(0, 1) * 6f, Draw.argb(0.8f * (1 - Draw.ramp(t, 0, 16)), 0xFF7A2E));
            Paint.flash(d, h.add(0, 0.4, 0), r * 0.45f, 0xFF7A2E, 1 - Draw.ramp(t, 0, 5));
            EpicB.peak(d, h.add(0, 0.8, 0), t, 1.8f, 0xFFDC96, 1f);
            if (debris != null) debris.draw(d, t, 1f); // chunks settle where they fell
        }
    }

}
