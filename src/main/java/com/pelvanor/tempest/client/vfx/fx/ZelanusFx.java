package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Ground;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

// Effects of the Zelanus and Peliod visuals: the effect factory, colour and placement helpers,
// and the two pose frames for the bodies the effects attach to.
public final class ZelanusFx {

    private ZelanusFx() {}

    static final int CELL = 0x07040C, CELL_RIM = 0x8A2BE2, VIOLET = 0x4A2280, VIOLET_PALE = 0xCDB0FF;
    static final int GOLD = 0xFFC23A, GOLD_PALE = 0xFFEAA8, GOLD_DULL = 0x5E5034, AMBER = 0xFFA530;
    static final int AMBER_PALE = 0xFFDC96, BRONZE = 0xB06A24, AMBER_DEEP = 0x3E1E06, JELLY = 0xFFC860;
    static final int BROOD_V = 0x9A5AE0, SOUL = 0xDDF2A6, SOUL_DEEP = 0x9EC85A, LIFE = 0xE6F0A0;
    static final int GRIT = 0x9C8662, RESIN = 0xC07A26, DUST = 0x8E806A;
    static final int SHELL = 0x5A3A1E, WHITE = 0xFFFFFF;
    static final int SPACE = 0xEDE6FF, SPACE_DEEP = 0x140A26;
    static final int WARN = 0xFF6E9A, EMBER = 0xFF7A2E, EMBER_DEEP = 0x2A0C04;

    /**
     * Only the Peliod, Zelanus and Brood kinds listed here build an effect. Any other kind returns
     * null, so callers must handle a missing effect.
     */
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
        // Wraps any hue into [0, 1), so 1.25 and -0.75 both become 0.25.
        t -= (float) Mth.floor(t);
        float r = Draw.clamp01(Math.abs(t * 6f - 3f) - 1f);
        float gg = Draw.clamp01(2f - Math.abs(t * 6f - 2f));
        float b = Draw.clamp01(2f - Math.abs(t * 6f - 4f));
        // Lifts each channel into [0.3, 1]. For example, t = 0 gives (1, 0, 0), which becomes
        // 0xFF4C4C.
        r = 0.3f + 0.7f * r; gg = 0.3f + 0.7f * gg; b = 0.3f + 0.7f * b;
        return ((int)(r * 255f) << 16) | ((int)(gg * 255f) << 8) | (int)(b * 255f);
    }

    // A dark cell body with a violet glow around it.
    static void cell(Draw d, Vec3 at, float size, float a) {
        // Skips near-invisible or degenerate cells, so no sprites are queued for them.
        if (a <= 0.004f || size <= 0.001f) return;
        d.add(Tex.GLOW).sprite(at, size * 2.6f, 0f, Draw.argb(0.30f * a, CELL_RIM));
        // The glow is drawn first at 2.6 times the size. The dark body goes on top, with its alpha
        // capped at 1 for inputs above about 1.05.
        d.dark(Tex.ORB).sprite(at, size, 0f, Draw.argb(Math.min(1f, 0.95f * a), CELL));
    }

    /**
     * A soft halo at 2.2 times the radius, under a sparkle tinted 25% towards white.
     */
    static void glint(Draw d, Vec3 at, float r, float tw, int col, float a) {
        if (a <= 0.004f) return;
        d.add(Tex.GLOW).sprite(at, r * 2.2f, 0f, Draw.argb(0.30f * a, col));
        d.add(Tex.SPARKLE).sprite(at, r, tw, Draw.argb(a, Draw.whiter(col, 0.25f)));
    }

    // Probes downwards from above the given height for a floor, falling back to the ground height.
    static double floor(@Nullable ClientLevel level, double x, double near, double z) {
        if (level == null) return near;
        // Probes at near+5, +2.6, +0.2, -2.2, -4.6 and -7.0. A NaN result means no floor at that
        // probe.
        for (double y = near + 5.0; y >= near - 8.0; y -= 2.4) {
            double f = Ground.floorAt(level, x, y, z);
            if (!Double.isNaN(f)) return f;
        }
        return CharybdisFx.groundY(level, x, near, z, true);
    }

    static net.minecraft.world.phys.Vec3 onFloor(@Nullable ClientLevel level, net.minecraft.world.phys.Vec3 p, double lift) {
        return new net.minecraft.world.phys.Vec3(p.x, floor(level, p.x, p.y, p.z) + lift, p.z);
    }

    static net.minecraft.world.phys.Vec3 flat(net.minecraft.world.phys.Vec3 v) {
        net.minecraft.world.phys.Vec3 h = new net.minecraft.world.phys.Vec3(v.x, 0.0, v.z);
        // A horizontal length under 0.001 falls back to +Z, so callers always get a unit vector.
        return h.lengthSqr() < 1.0e-6 ? new net.minecraft.world.phys.Vec3(0.0, 0.0, 1.0) : h.normalize();
    }

    static float yaw(net.minecraft.world.entity.Entity e, float pt) {
        // Living entities use the interpolated body yaw, with rotLerp taking the short way across
        // ±180. Other entities use their current yaw without interpolation.
        return e instanceof net.minecraft.world.entity.LivingEntity l
                ? Mth.rotLerp(pt, l.yBodyRotO, l.yBodyRot) : e.getYRot();
    }

    // Dust drifting along a lane, growing towards its head.
    static void laneTell(Draw d, CharybdisFx.Lane lane, Vec3 way, float half, float head, float a, float urge,
            float time, int edge, int chevron, int under, float day) {
        if (a <= 0.01f) return;
        Vec3 side = new Vec3(-way.z, 0.0, way.x);
        int dust = Draw.lerpRgb(0xA89C8C, edge, 0.25f);
        for (int i = 0; i < 14; i++) {
            // Each of the 14 puffs loops along the lane once every 25 time units, scaled to the
            // head distance.
            float u = (i / 14f + time * 0.04f) % 1f * head;
            float off = (Draw.rand(i, 7, 3) - 0.5f) * 1.6f * half;
            Vec3 p = lane.at(u, 0.25 + 0.3 * Draw.rand(i, 7, 4)).add(side.scale(off));
            // The 0.05 floor keeps a zero head from dividing by zero.
            float grow = u / Math.max(0.05f, head);
            float near = EvolvedFxB.nearFade(d, p, 1f, 2.5f);
            if (near > 0f) {
                // The frame index runs from 0 to 14 as the puff grows.
                Paint.sprite(d, Tex.SMOKE, false, p, 0.5f + 0.9f * grow, time * 0.03f + i, (int) (grow * 14f), dust,
                        0.45f * a * urge * Draw.hump(grow) * near);
            }
        }
    }

    // Pose frame for an upright body, built from its bones with fallbacks scaled to its height.
    static final class Lord {
        net.minecraft.world.phys.Vec3 feet = net.minecraft.world.phys.Vec3.ZERO, fwd = new net.minecraft.world.phys.Vec3(0,0,1), left = new net.minecraft.world.phys.Vec3(1,0,0);
        net.minecraft.world.phys.Vec3 mid = net.minecraft.world.phys.Vec3.ZERO, chest = net.minecraft.world.phys.Vec3.ZERO, head = net.minecraft.world.phys.Vec3.ZERO;
        net.minecraft.world.phys.Vec3 handR = net.minecraft.world.phys.Vec3.ZERO, handL = net.minecraft.world.phys.Vec3.ZERO, tail = net.minecraft.world.phys.Vec3.ZERO;
        float h = 3.2f, yaw;

        Lord at(@Nullable net.minecraft.world.entity.Entity actor, float pt, net.minecraft.world.phys.Vec3 fallback) {
            if (actor != null) {
                // With no actor, only the feet move. Yaw, the axes and the height keep their
                // values from the previous call, or the defaults +Z and 3.2.
                feet = actor.getPosition(pt); yaw = ZelanusFx.yaw(actor, pt);
                fwd = net.minecraft.world.phys.Vec3.directionFromRotation(0f, yaw);
                left = net.minecraft.world.phys.Vec3.directionFromRotation(0f, yaw - 90f);
                // Clamped so that tiny or huge hitboxes still give usable fallback bone positions.
                h = Mth.clamp(actor.getBbHeight(), 1.5f, 4.5f);
            } else feet = fallback;
            mid = feet.add(0, h * 0.5, 0);
            chest = CharybdisFx.bone(actor, "fx_chest", pt, feet.add(0, h * 0.68, 0).add(fwd.scale(0.15)));
            head  = CharybdisFx.bone(actor, "fx_head", pt, feet.add(0, h * 0.92, 0).add(fwd.scale(0.10)));
            handR = CharybdisFx.bone(actor, "fx_hand_r", pt, feet.add(0, h * 0.45, 0).add(fwd.scale(0.45)).add(left.scale(-0.65)));
            handL = CharybdisFx.bone(actor, "fx_hand_l", pt, feet.add(0, h * 0.45, 0).add(fwd.scale(0.45)).add(left.scale(0.65)));
            // The tail fallback uses fixed offsets rather than offsets scaled to the height.
            tail  = CharybdisFx.bone(actor, "fx_tail", pt, feet.add(0, 0.5, 0).add(fwd.scale(-1.6)));
            return this;
        }

        // A random point around the body's vertical axis, widest at mid height.
        net.minecraft.world.phys.Vec3 point(long seed, int i, float sway) {
            // Heights cover 8% to 96% of the body.
            float t = 0.08f + 0.88f * Draw.rand(seed, i, 401);
            float ang = Draw.rand(seed, i, 402) * Mth.TWO_PI + sway * Draw.signed(seed, i, 403);
            // The radius peaks at 40% of the height (0.50 when h is 3.2) and stays at 0.28 from
            // 80% upward.
            float r = (0.28f + 0.22f * Mth.sin(Mth.PI * Mth.clamp(t * 1.25f, 0f, 1f))) * h / 3.2f;
            net.minecraft.world.phys.Vec3 axis = feet.add(0, h * t, 0);
            // The forward extent is 0.7 of the side extent, so the cross-section is an ellipse.
            return axis.add(fwd.scale(Mth.cos(ang) * r * 0.7)).add(left.scale(Mth.sin(ang) * r));
        }

        // Above the head, front of the chest, both shoulders, then between each hand and the chest.
        net.minecraft.world.phys.Vec3 ornament(int i) {
            float s = h / 3.2f;
            // A negative i leaves a negative remainder, which lands in the default case.
            return switch (i % 6) {
                case 0 -> head.add(0, 0.25 * s, 0);
                case 1 -> chest.add(fwd.scale(0.25 * s));
                case 2 -> chest.add(left.scale(0.5 * s)).add(0, 0.30 * s, 0);
                case 3 -> chest.add(left.scale(-0.5 * s)).add(0, 0.30 * s, 0);
                case 4 -> handL.lerp(chest, 0.3);
                default -> handR.lerp(chest, 0.3);
            };
        }
    }

    static final class Queen {
        net.minecraft.world.phys.Vec3 feet = net.minecraft.world.phys.Vec3.ZERO, fwd = new net.minecraft.world.phys.Vec3(0,0,1), left = new net.minecraft.world.phys.Vec3(1,0,0);
        net.minecraft.world.phys.Vec3 mid = net.minecraft.world.phys.Vec3.ZERO, mouth = net.minecraft.world.phys.Vec3.ZERO, tip = net.minecraft.world.phys.Vec3.ZERO;
        net.minecraft.world.phys.Vec3 wingL = net.minecraft.world.phys.Vec3.ZERO, wingR = net.minecraft.world.phys.Vec3.ZERO, top = net.minecraft.world.phys.Vec3.ZERO;
        float yaw;

        Queen at(@Nullable net.minecraft.world.entity.Entity actor, float pt, net.minecraft.world.phys.Vec3 fallback) {
            if (actor != null) {
                feet = actor.getPosition(pt); yaw = ZelanusFx.yaw(actor, pt);
                fwd = net.minecraft.world.phys.Vec3.directionFromRotation(0f, yaw);
                left = net.minecraft.world.phys.Vec3.directionFromRotation(0f, yaw - 90f);
            } else feet = fallback;
            // The queen's fallbacks use fixed offsets, because nothing scales them to a hitbox.
            mid   = feet.add(0, 1.6, 0);
            mouth = CharybdisFx.bone(actor, "fx_mouth", pt, feet.add(fwd.scale(4.0)).add(0, 1.6, 0));
            tip   = CharybdisFx.bone(actor, "fx_abdomen", pt, feet.add(fwd.scale(-5.0)).add(0, 0.8, 0));
            top   = CharybdisFx.bone(actor, "fx_top", pt, feet.add(0, 3.3, 0));
            wingL = CharybdisFx.bone(actor, "fx_wing_l", pt, feet.add(left.scale(4.0)).add(fwd.scale(-0.8)).add(0, 3.2, 0));
            wingR = CharybdisFx.bone(actor, "fx_wing_r", pt, feet.add(left.scale(-4.0)).add(fwd.scale(-0.8)).add(0, 3.2, 0));
            return this;
        }

        net.minecraft.world.phys.Vec3 spine(float t) {
            // The rear 55% of t runs from the abdomen tip to mid, and the rest runs on to the
            // mouth. For example, t = 0.775 is halfway from mid to the mouth.
            return t < 0.55f ? tip.lerp(mid, t / 0.55f) : mid.lerp(mouth, (t - 0.55f) / 0.45f);
        }

        // Fills the body's volume, not its outline.
        net.minecraft.world.phys.Vec3 point(long seed, int i) {
            float t = Draw.rand(seed, i, 501);
            // Half-width 0.4 at the ends and 1.5 at t = 0.5. The vertical spread is 0.7 of that.
            float r = 0.4f + 1.1f * Mth.sin(Mth.PI * t);            // widest in the middle, tapering at both ends
            return spine(t).add(left.scale(Draw.signed(seed, i, 502) * r))
                    .add(0, Draw.signed(seed, i, 503) * r * 0.7, 0);
        }

        net.minecraft.world.phys.Vec3 wing(boolean left, float t, float s) {
            // Sweeps back by 1.6·s at the root and 0.8·s at the wing tip.
            return top.lerp(left ? wingL : wingR, t).add(fwd.scale(-s * (1.6f - 0.8f * t)));
        }
    }

}
