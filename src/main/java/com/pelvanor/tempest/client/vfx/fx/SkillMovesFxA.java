/*
 * Builds the client-side visuals for the P1A cue kinds: create turns a cue into one Effect
 * subclass, and each subclass reads the cue-derived fields it inherits from Effect or Flyer (pos,
 * dir, size, param, color, seed, life, age) to draw its shapes. One-shot screen, shake and ground
 * effects are started either in a constructor, as soon as the effect exists, or in update when age
 * reaches a chosen tick. The shapes themselves are redrawn each frame in render. Most parts fade
 * near the camera with EvolvedFxA.nearFade, and many are dimmed or skipped when viewedFromInside
 * reports the camera inside the entity. The only state shared between effects is the POPPED map:
 * MultiBarrier clears an entity's bits when it is created, LayerPop sets one bit per popped layer,
 * and MultiBarrier reads those bits each frame to leave popped layers out.
 */
package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Afterimages;
import com.pelvanor.tempest.client.vfx.Bolt;
import com.pelvanor.tempest.client.vfx.Debris;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Ending;
import com.pelvanor.tempest.client.vfx.Glyphs;
import com.pelvanor.tempest.client.vfx.Ground;
import com.pelvanor.tempest.client.vfx.HitStop;
import com.pelvanor.tempest.client.vfx.Mesh;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.client.vfx.Volume;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Visuals for the P1A cue kinds.
 *
 * <p>Randomness seeds from the cue's seed so every client draws the same
 * shapes.
 */
final class SkillMovesFxA {

    /**
     * Static holder only: every member is static or a nested class, so no instance is ever made.
     */
    private SkillMovesFxA() {
    }

    /**
     * Maps each P1A kind to its effect. Any other kind throws, so only P1A kinds may be routed
     * here.
     */
    static Effect create(Vfx.Kind kind, Vfx.CueS2C cue) {
        // Each case hands the cue through unchanged. Several constructors start screen effects,
        // shakes or ground marks at once, so building the effect is enough to fire them.
        return switch (kind) {
            case P1A_HOLY_CANNON -> new HolyCannon(cue);
            case P1A_AURA_SLASH -> new AuraSlash(cue);
            case P1A_DEATH_BULLET -> new DeathBullet(cue);
            case P1A_STONE_SHOT -> new StoneShot(cue);
            case P1A_HIT -> new Hit(cue);
            case P1A_HOLY_BELL -> new HolyBell(cue);
            case P1A_MAGIC_BARRIER -> new MagicBarrier(cue);
            case P1A_BARRIER_PATCH -> new BarrierPatch(cue);
            case P1A_RESURRECT -> new Resurrect(cue);
            case P1A_HYDRO_JET -> new HydroJet(cue);
            case P1A_BREATH -> new Breath(cue);
            case P1A_PARALYZED -> new Paralyzed(cue);
            case P1A_INSTANTMOVE -> new Instantmove(cue);
            case P1A_FUSION -> new Fusion(cue);
            case P1A_EARTH -> new Earth(cue);
            case P1A_DEATH_ORB -> new DeathOrb(cue);
            case P1A_THUNDER_BREATH -> new ThunderBreath(cue);
            case P1A_MULTI_BARRIER -> new MultiBarrier(cue);
            case P1A_LAYER_POP -> new LayerPop(cue);
            case P1A_DRAGON_EYE -> new DragonEye(cue);
            case P1A_STONE_RISE -> new StoneRise(cue);
            case P1A_STARVEIN -> new Starvein(cue);
            case P1A_STARFANG -> new Starfang(cue);
            default -> throw new IllegalArgumentException("not a P1A visual: " + kind);
        };
    }

    /** Whether the entity is the local player. */
    private static boolean mine(int entityId) {
        // With no local player, for example before a world is joined, no entity counts as mine.
        LocalPlayer player = Minecraft.getInstance().player;
        // A negative id never matches, so cues that carry no entity are never treated as the local
        // player's own.
        return player != null && entityId >= 0 && player.getId() == entityId;
    }

    // ---- shared colours ---------------------------------------------------

    static final int HOLY = 0xFFF0CC;
    /**
     * Colours here are plain 0xRRGGBB values without alpha; the alpha is supplied at draw time
     * through Draw.argb.
     */
    static final int HOLY_WHITE = 0xFFFBEA;
    static final int HOLY_GOLD = 0xDDBB66;
    static final int AURA = 0xCADDE8;
    static final int AMBER = 0xFFC870;
    static final int MUSTARD = 0xA89538;
    static final int MUSTARD_DARK = 0x4A3A10;
    static final int STONE_AMBER = 0xFFB050;
    static final int THUNDER = 0x9863D8;
    static final int FUSION = 0x314B78;
    static final int FUSION_LIGHT = 0x8AA8FF;
    static final int EYE_GOLD = 0xDDB65B;

    /** Colour of barrier layers 1 through 3. */
    static final int[] LAYER = {0xD98855, 0xA5C4D0, 0xAD8ADE};

    /** Bit mask of popped barrier layers, per entity id. */
    private static final Map<Integer, Integer> POPPED = new HashMap<>();

    /**
     * VEIN and VEIN_DARK are Starvein's colours. FANG is the fallback for Hit's default style and
     * for Starfang whenever the cue colour is 0.
     */
    static final int VEIN = 0xC8E070;
    static final int VEIN_DARK = 0x2A3A10;
    static final int FANG = 0xF0C860;

    /**
     * The holy cannon. While it has no speed it gathers in the caster's hand;
     * once it flies it draws a beam from the palm to the head.
     */
    static final class HolyCannon extends Flyer {
        HolyCannon(Vfx.CueS2C cue) {
            super(cue, 12);
        }

        /**
         * Two phases: with no speed the cannon is still gathering in the hand (windUp), otherwise
         * it is in flight.
         */
        @Override
        protected void render(Draw d) {
            float a = alive(d);
            float time = time(d);
            // The 1.0e-6 threshold treats a float speed that is nearly zero as zero, so a cue sent
            // with no velocity always takes the wind-up branch.
            if (speed < 1.0e-6) {
                windUp(d, time);
                return;
            }
            Vec3 h = head(d);
            // A velocity too short to normalize falls back to +Z, which keeps n a unit vector for
            // the offsets below.
            Vec3 n = v.lengthSqr() < 1.0e-8 ? new Vec3(0, 0, 1) : v.normalize();
            // near dims the head parts when the camera is close to them; the beam's far end uses
            // it, and the near end uses nearO instead.
            float near = EvolvedFxA.nearFade(d, h, 1.0f, 2.4f);
            // The beam stays at full strength until tick 8 and is gone by tick 12. At tick 10, for
            // example, it is half strength times a.
            float beam = a * (1.0f - Draw.ramp(time, 8.0f, 12.0f));

            if (beam > 0.01f) {
                // Start it at the palm, not inside the caster.
                Vec3 from = pos.add(n.scale(0.4));
                // The palm end fades separately, so a camera standing at the caster is not filled
                // by the thick start of the beam while the far end stays bright.
                float nearO = EvolvedFxA.nearFade(d, from, 0.8f, 2.0f);
                // A dark underlay by day, so the beam still reads against a
                // bright sky.
                float day = DisintegrationFx.daylight(level);
                // At night daylight is near zero and this underlay is skipped entirely.
                if (day > 0.01f) {
                    d.alpha(Tex.BEAM_GLOW).line(from, h, 0.40f * beam, Tex.FULL, false,
                            Draw.argb(0.35f * day * beam * nearO, 0x3A2604), Draw.argb(0.45f * day * beam, 0x3A2604));
                }
                // Layers from wide and soft to thin and sharp: glow 0.47, beam 0.30, core 0.15,
                // all scaled by beam. Each line gets a start colour (palm, times nearO) and an end
                // colour (head).
                d.add(Tex.BEAM_GLOW).line(from, h, 0.47f * beam, Tex.FULL, false,
                        Draw.argb(0.60f * beam * nearO, 0xFFD879), Draw.argb(0.85f * beam, 0xFFD879));
                d.add(Tex.BEAM).line(from, h, 0.30f * beam, Tex.FULL, false,
                        Draw.argb(0.50f * beam * nearO, HOLY), Draw.argb(0.70f * beam, HOLY));
                // The core goes through the top pass so it stays over the additive layers drawn
                // before it.
                d.top(Tex.BEAM_CORE).line(from, h, 0.15f * beam, Tex.FULL, false,
                        Draw.argb(0.90f * beam * nearO, 0xFFFDF2), Draw.argb(beam, 0xFFFDF2));
            }
            // Muzzle flash at the hand, faded near the camera.
            float muzzle = 1.0f - Draw.ramp(time, 0, 5);
            // The muzzle flash only lasts the first 5 ticks after launch, placed half a block
            // ahead of the palm along the flight direction.
            if (muzzle > 0) {
                float nm = EvolvedFxA.nearFade(d, pos, 0.8f, 1.8f);
                EpicA.bloom(d, pos.add(n.scale(0.5)), 0.55f, 0xFFD879, muzzle * nm);
                Paint.flare(d, pos.add(n.scale(0.5)), 2.2f * muzzle + 0.4f, time * 0.1f, 0xFFF4D0, muzzle * nm);
            }

            // Three nested trails through Flyer.ribbon: widest and dimmest gold, then holy, then a
            // thin white core.
            ribbon(d, Tex.BEAM, true, 12, 0.48f, HOLY_GOLD, 0.65f * a, false, true);
            ribbon(d, Tex.BEAM, true, 10, 0.21f, HOLY, a, false, true);
            ribbon(d, Tex.BEAM_CORE, true, 8, 0.06f, 0xFFFFFF, 0.9f * a, false, true);

            // The head dressing is drawn only while the cannon is still flying; after landing only
            // the trails and timed flashes remain.
            if (!landed) {
                // Two strands wrapping the head.
                for (int k = 0; k < 2; k++) {
                    // The two strands start π apart so they wrap opposite sides, and they run
                    // along -n so they trail behind the head.
                    Volume.helix(d, d.add(Tex.STREAM), h, n.scale(-1), 5.2f, 0.10f, 0.58f, 2.5f,
                            k * (float) Math.PI + time * 0.9f, 24, 0.16f, 0.05f,
                            k == 0 ? HOLY_WHITE : HOLY_GOLD, 0.9f * a * near, time * 0.3f);
                }
                EpicA.bloom(d, h, 0.65f, 0xFFD879, a * near);
                d.top(Tex.GLOW_CORE).sprite(h, 0.6f, 0, Draw.argb(a * near, 0xFFFDF2));
                // This ring sits 0.4 behind the head and faces along the flight direction.
                EpicA.torus(d, d.add(Tex.ENERGY), h.subtract(n.scale(0.4)), n,
                        0.45f, 0.055f, 20, 4, time * 0.2f, 3.0f, Draw.argb(0.7f * a * near, HOLY_GOLD), 0.6f);
            }

            // Launch ring: it widens from 0.55 at tick 0 toward 0.9 as flare falls to 0 at tick 4,
            // then is no longer drawn.
            float flare = 1.0f - Draw.ramp(time, 0, 4);
            if (flare > 0) {
                EpicA.torus(d, d.add(Tex.ENERGY), pos.add(n.scale(0.2)), n,
                        0.55f + 0.35f * (1.0f - flare), 0.09f, 20, 4, 0, 3.0f,
                        Draw.argb(0.7f * flare * EvolvedFxA.nearFade(d, pos, 0.8f, 1.8f), HOLY), 0.6f);
            }
        }

        /** Gathers the cannon in the hand before it flies. */
        private void windUp(Draw d, float time) {
            // With no caster entity there is no hand to gather at, so nothing is drawn.
            Entity e = entity();
            if (e == null) {
                return;
            }
            boolean inside = viewedFromInside(d, e);
            // g fades in over the first tick and out between life and life + 1.5, so the gather
            // lingers briefly after its planned end.
            float g = Draw.window(time, 0, 1, life, life + 1.5f);
            if (g <= 0.01f) {
                return;
            }
            Vec3 look = e.getViewVector(d.partialTick);
            // fistAt takes the inside flag so the hand point is placed for the view in use; k dims
            // everything to 0.6 in that case.
            Vec3 hand = EvolvedFxA.fistAt(e, d.partialTick, inside);
            float k = inside ? 0.6f : 1.0f;
            // The hand ring grows from 0.15 to 0.4 across the wind-up.
            EpicA.torus(d, d.add(Tex.ENERGY), hand, look, 0.15f + 0.25f * Draw.ramp(time, 0, life),
                    0.03f, 20, 4, time * 0.3f, 3.0f, Draw.argb(0.8f * g * k, HOLY_GOLD), 0.6f);
            d.add(Tex.GLOW).sprite(hand, 0.5f, 0, Draw.argb(0.4f * g * k, HOLY_GOLD));
            // Each mote starts 1 block out along a seeded direction and is pulled in, easing in,
            // until it reaches the hand at f = 1. seed + 1 keeps these directions apart from other
            // streams seeded with seed.
            Paint.stream(time, 0.1f, 3.0f, life, (i, f, age) -> {
                Vec3 p = hand.add(Draw.dir(seed + 1, i).scale(1.0 * (1.0f - Draw.easeIn(f))));
                d.add(Tex.SPARKLE).sprite(p, 0.08f, 0,
                        Draw.argb(0.9f * Draw.hump(f) * g * EvolvedFxA.nearFade(d, p, 0.5f, 1.2f), HOLY_WHITE));
            });
        }
    }

    /** The aura slash: a curved blade of light flying forward. */
    static final class AuraSlash extends Flyer {
        /**
         * The constructor hands 5 to Flyer unchanged.
         */
        AuraSlash(Vfx.CueS2C cue) {
            super(cue, 5);
        }

        @Override
        protected void render(Draw d) {
            float a = alive(d);
            float time = time(d);
            Vec3 h = head(d);
            // The trail is drawn even after landing, so it fades through alive rather than
            // vanishing with the blade.
            ribbon(d, Tex.WIND, true, 5, 0.55f, AURA, 0.50f * a, true, true);
            // The blade and its side glows exist only in flight.
            if (landed) {
                return;
            }

            float near = EvolvedFxA.nearFade(d, h, 1.0f, 2.4f);
            // The blade swells from 1.05 to 1.30 times its size over the first 3 ticks.
            float grow = 1.05f + 0.25f * Draw.ramp(time, 0, 3);
            Vec3 fwd = v.normalize();
            // across is horizontal and at right angles to the flight. When the flight is straight
            // up or down the cross product vanishes and X is used instead.
            Vec3 across = fwd.cross(Draw.UP);
            across = across.lengthSqr() < 1.0e-8 ? new Vec3(1, 0, 0) : across.normalize();
            // up is at right angles to both fwd and across, so the blade stands in the plane that
            // contains the flight direction.
            Vec3 up = across.cross(fwd).normalize();

            // A strip bowed around the head, thickest in the middle.
            int n = 13;
            // Parallel per-point arrays for Draw.ribbon: positions, widths for three passes,
            // texture coordinates and colours.
            var arc = new Vec3[n];
            var wOut = new float[n];
            var wIn = new float[n];
            var wDark = new float[n];
            var al = new float[n];
            var cOut = new int[n];
            var cIn = new int[n];
            var cDark = new int[n];
            for (int i = 0; i < n; i++) {
                // q runs 0 to 1 along the blade, and th from -1.25 to 1.25 rad.
                float q = (float) i / (n - 1);
                float th = (q * 2 - 1) * 1.25f;
                // The middle point (th = 0) sits 0.38 - 0.25 = 0.13 ahead of the head. The tips
                // (cos 1.25 ≈ 0.32) sit about 0.13 behind it and sin 1.25 × 0.78 ≈ 0.74 above or
                // below, so the blade bows forward.
                arc[i] = h.add(up.scale(Mth.sin(th) * 0.78 * grow))
                        .add(fwd.scale((Mth.cos(th) * 0.38 - 0.25) * grow));
                // mid is 0 at both tips and 1 at the centre, which is what tapers the widths
                // below.
                float mid = Mth.sin(q * (float) Math.PI);
                // The outer width runs from 0.03 at the tips to 0.18 at the centre, times grow.
                // The dark edge is 1.3 times wider so it shows around the glow.
                wOut[i] = (0.03f + 0.15f * mid) * grow;
                wIn[i] = (0.01f + 0.05f * mid) * grow;
                wDark[i] = wOut[i] * 1.3f;
                // The texture coordinate runs 0 to 1 along the strip.
                al[i] = q;
                // The colours are the same at every point; only the widths vary along the blade.
                cOut[i] = Draw.argb(0.9f * a * near, AURA);
                cIn[i] = Draw.argb(a * near, 0xFFFFFF);
                cDark[i] = Draw.argb(0.3f * a * near, 0x3A3428);
            }
            // A dark edge under, the glow over, and a white core on top.
            d.alpha(Tex.BEAM).ribbon(arc, n, wDark, cDark, al, false);
            // Draw order matters: alpha underlay first, additive glow over it, top-pass white core
            // last.
            d.add(Tex.BEAM).ribbon(arc, n, wOut, cOut, al, false);
            d.top(Tex.BEAM).ribbon(arc, n, wIn, cIn, al, false);

            // n / 2 is index 6, the centre point, where the blade is thickest.
            EpicA.bloom(d, arc[n / 2], 0.22f * grow, AURA, 0.6f * a * near);
            // flick pulses between 0 and 1 at 3.1 rad per tick.
            float flick = 0.5f + 0.5f * Mth.sin(time * 3.1f);
            // side is rebuilt from v rather than reusing across, with the same fallback when
            // flying vertically.
            Vec3 side = v.cross(Draw.UP);
            side = side.lengthSqr() < 1.0e-8 ? new Vec3(1, 0, 0) : side.normalize();
            for (int s = -1; s <= 1; s += 2) {
                // One glow on each side of the head, 0.9 × grow out.
                d.add(Tex.GLOW).sprite(h.add(side.scale(s * 0.9 * grow)),
                        0.35f, 0, Draw.argb(0.3f * a * near * flick, 0xFFE8C8));
            }
        }
    }

    /** An impact, drawn in one of six styles picked by {@code param}. */
    static final class Hit extends Effect {
        /** Throttles the screen strike so a burst of hits does not stack it. */
        private static long lastScreen;

        Hit(Vfx.CueS2C cue) {
            super(cue);
        }

        /**
         * A cue colour of 0 means none was given, so the default fang colour is used.
         */
        private int fang() {
            return color == 0 ? FANG : color;
        }

        @Override
        protected void update() {
            // hitAt is worked out the same way here and in render, so the ground marks and the
            // drawing meet at one point.
            Vec3 hitAt = landing().clear(pos, 0.6f);
            // Everything below runs once, on tick 1.
            if (age != 1) {
                return;
            }
            // param is truncated to pick the style. Any value outside 0 to 4 reaches the default
            // branches, and style 5 alone gets the heavier smite and strike.
            int style = (int) param;
            // smite gets scale 1.6 and level 3 for style 5, level 2 for style 4, and level 1 for
            // every other style.
            EpicA.smite(level, hitAt, style == 5 ? 1.6 : 1.0, style == 5 ? 3 : style == 4 ? 2 : 1, -1);

            // A zero dir makes the strike point straight down.
            Vec3 n = dir.lengthSqr() < 1.0e-6 ? EpicA.DOWN : dir.normalize();
            // lastScreen is static, so the 150 ms gap is measured across every Hit, not per
            // effect.
            long now = System.nanoTime();
            // At most one strike every 150 ms, except for style 5.
            if (style == 5 || now - lastScreen > 150_000_000L) {
                // 150_000_000 ns is 150 ms. Two style-1 hits 100 ms apart: the second skips the
                // strike and gloom but still leaves its ground marks below.
                lastScreen = now;
                // The strike colour follows the style; the default covers 5 and any other value.
                EpicA.strike(hitAt, style == 5 ? 2 : 1, switch (style) {
                    case 0 -> HOLY_GOLD;
                    case 1 -> AURA;
                    case 2 -> STONE_AMBER;
                    case 3 -> MUSTARD;
                    case 4 -> THUNDER;
                    default -> fang();
                }, n);
                // Style 4's gloom comes with the strike, so it is throttled the same way.
                if (style == 4) {
                    Screen.gloom(0x07040C).at(hitAt, 24).strength(0.20f).time(0, 4, 10).play();
                }
            }

            // Ground marks below the hit point.
            Vec3 foot = hitAt.add(0, -0.9, 0);
            // Ground marks are not throttled: every hit leaves them.
            switch (style) {
                case 0 -> {
                    EpicA.linger(foot, 1.5f, 3.0f, seed).cracks(Tex.GLOW, 0xFFD879, 0.45f)
                            .motes(Tex.SPARKLE, true, 0xFFFDF2, 18, 0.16f, 0.07f, 1.0f).play();
                    // The second holy linger uses seed + 1 so its motes scatter differently from
                    // the first.
                    EpicA.linger(foot, 1.2f, 2.5f, seed + 1).motes(Tex.GLOW, true, 0xFFD879, 12, 0.14f, 0.05f, 0.8f).play();
                }
                case 1 -> {
                    EpicA.linger(foot, 0.8f, 3.0f, seed).motes(Tex.SPARK, true, 0xFFF4E0, 5, 0.07f, 0.03f, 0.8f)
                            .crackle().play();
                }
                case 2 -> {
                    EpicA.linger(foot, 0.9f, 4.0f, seed).decal(Tex.CRACK, 0x2A2418, 0.5f, 4)
                            .smoke(0x8A7A60, 4, 0.35f).debris(6, 0.1f, 0.3f, 0.12f).play();
                }
                case 3 -> {
                    EpicA.linger(foot, 0.9f, 5.0f, seed).decal(Tex.SCORCH, 0x3A3010, 0.55f, 6)
                            .smoke(0x5A4A20, 4, 0.35f).motes(Tex.SPARK, true, MUSTARD, 4, 0.06f, 0.025f, 0.6f).play();
                }
                case 4 -> {
                    EpicA.scorch(foot, 1.0f, 4.0f, seed, THUNDER).motes(Tex.SPARK, true, 0xD8C8FF, 8, 0.07f, 0.03f, 0.9f)
                            .crackle().play();
                }
                default -> {
                    EpicA.linger(foot, 1.8f, 6.0f, seed).decal(Tex.CRACK, 0x201808, 0.6f, 4)
                            .cracks(Tex.CRACK_GLOW, fang(), 0.8f).aftershock(fang(), 0.7f)
                            .debris(16, 0.22f, 0.45f, 0.18f).motes(Tex.SPARK, true, fang(), 8, 0.08f, 0.05f, 0.85f)
                            .smoke(0x8A7A60, 4, 0.3f).play();
                }
            }
        }

        /**
         * Drawn every frame from the same style switch as update, using param as the style.
         */
        @Override
        protected void render(Draw d) {
            Vec3 hitAt = landing().clear(pos, 0.6f);
            float time = time(d);
            // t is the fraction of life used, from 0 to 1.
            float t = Draw.ramp(time, 0, life);
            // In render a zero dir falls back to +Z rather than down; n only orients rings and
            // sprays here.
            Vec3 n = dir.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : dir.normalize();
            float near = EvolvedFxA.nearFade(d, hitAt, 0.8f, 2.0f);
            // peak is 1 at impact and 0 from tick 4 on, and scales each style's brightest parts.
            float peak = 1.0f - Draw.ramp(time, 0, 4);

            switch ((int) param) {
                case 0 -> {
                    // Holy: flash, crossed flares, an expanding ring and rising sparkles.
                    Paint.flash(d, hitAt, 1.1f, 0xFFD879, (1.0f - Draw.ramp(time, 0, 6)) * near);
                    d.add(Tex.GLOW).sprite(hitAt, 2.0f * (0.8f + 0.2f * Draw.ramp(time, 0, 3)),
                            0, Draw.argb(0.5f * peak * near, 0xFFD879));
                    Paint.flare(d, hitAt, 2.0f, time * 0.05f, 0xFFF4D0, peak * near);
                    Paint.flare(d, hitAt, 1.5f, 1.5707964f + time * 0.05f, 0xFFFDF2, 0.8f * peak * near);
                    d.add(Tex.GLOW_CORE).sprite(hitAt, 0.35f, 0, Draw.argb(peak * near, 0xFFFDF2));
                    // The holy ring grows from 0.4 to 2.4 over 9 ticks, easing out, and fades as
                    // it goes.
                    float r = Draw.ramp(time, 0, 9);
                    if (r < 1.0f) {
                        EpicA.torus(d, d.add(Tex.ENERGY), hitAt, n, 0.4f + 2.0f * Draw.easeOut(r), 0.07f, 24,
                                4, 0, 3.0f, Draw.argb(0.7f * (1.0f - r) * near, HOLY), 0.6f);
                    }
                    // Each sparkle moves out from 0.4 to 1.5 blocks along its seeded direction and
                    // rises 1 block as f goes from 0 to 1.
                    Paint.burst(time, 14, 14, 1.0f, seed, (i, f, age) -> {
                        Vec3 p = hitAt.add(Draw.dir(seed, i).scale(0.4 + 1.1 * f)).add(0, f * 1.0, 0);
                        d.add(Tex.SPARKLE).sprite(p, 0.13f, age * 0.2f,
                                Draw.argb(0.95f * (1.0f - f) * EvolvedFxA.nearFade(d, p, 0.6f, 1.5f), HOLY_WHITE));
                    });
                }
                case 1 -> {
                    // Aura: a short flash and a spray of streaks.
                    Paint.flash(d, hitAt, 1.0f, AURA, (1.0f - Draw.ramp(time, 0, 5)) * near);
                    EpicA.bloom(d, hitAt, 0.4f, AURA, peak * near);
                    Paint.burst(time, 11, 8, 0.4f, seed, (i, f, age) -> {
                        // Streak directions are random but pushed toward n by 0.6, then given a
                        // speed of 0.28 per tick; the position is hitAt + vel × age.
                        Vec3 vel = Draw.dir(seed, i).add(n.scale(0.6)).normalize().scale(0.28);
                        Paint.along(d, Tex.STREAK, true, hitAt.add(vel.scale(age)), vel, 0.28f, 0.05f,
                                0xFFF4E0, (1.0f - f) * near);
                    });
                }
                case 2 -> {
                    // Stone: falling rock chips and a dust puff.
                    Paint.burst(time, 14, 12, 0.5f, seed, (i, f, age) -> {
                        // Stone chips are pushed against n instead.
                        Vec3 vel = Draw.dir(seed, i).add(n.scale(-0.4)).normalize().scale(0.2);
                        // The -0.012 × age² term makes the chips fall; at age 10 a chip has
                        // dropped 1.2 blocks.
                        Vec3 p = hitAt.add(vel.scale(age)).add(0, -0.012 * age * age, 0);
                        Paint.sprite(d, Tex.ROCKS, false, p, 0.1f, age * 0.4f + i, GiantFx.bareRock(i), 0xFFFFFF,
                                (1.0f - Draw.ramp(f, 0.7f, 1.0f)) * near);
                    });
                    // The smoke puff grows from 0.7 to 1.5 while its frame steps through 0 to 15
                    // with t.
                    Paint.sprite(d, Tex.SMOKE, false, hitAt, 0.7f + 0.8f * t, 0,
                            (int) (t * 15), 0x8A7A60, 0.6f * (1.0f - t) * near);
                    EpicA.bloom(d, hitAt, 0.35f, STONE_AMBER, peak * near);
                }
                case 3 -> {
                    // Mustard: a glow and rising smoke.
                    d.add(Tex.GLOW).sprite(hitAt, 1.3f, 0, Draw.argb(0.55f * (1.0f - Draw.ramp(time, 0, 5)) * near, MUSTARD));
                    EpicA.bloom(d, hitAt, 0.3f, MUSTARD, 0.8f * peak * near);
                    // Smoke puffs rise 0.9 blocks over their lives while growing from 0.35 to
                    // 0.85.
                    Paint.burst(time, 10, 14, 2.0f, seed, (i, f, age) -> {
                        Vec3 p = hitAt.add(signed(i, 3) * 0.4, f * 0.9, signed(i, 4) * 0.4);
                        Paint.sprite(d, Tex.SMOKE, false, p, 0.35f + 0.5f * f, i, (int) (f * 15),
                                0x5A4A20, 0.6f * (1.0f - f) * near);
                    });
                }
                case 4 -> {
                    // Thunder: a dark core, a violet flash and short bolts.
                    d.dark(Tex.GLOW).sprite(hitAt, 1.4f, 0, Draw.argb(0.75f * (1.0f - Draw.ramp(time, 0, 7)) * near, 0x07040C));
                    // The flash goes over the dark core drawn just before it, so the violet reads
                    // against it.
                    Paint.flash(d, hitAt, 0.85f, THUNDER, (1.0f - Draw.ramp(time, 0, 5)) * near);
                    d.add(Tex.GLOW_CORE).sprite(hitAt, 0.3f, 0, Draw.argb(peak * near, 0xF0E8FF));
                    // Bolts only show for the first 7 ticks.
                    if (time < 7) {
                        for (int k = 0; k < 4; k++) {
                            // The end points reseed with (int) time, so each bolt jumps to a new
                            // direction every whole tick.
                            Vec3 end = hitAt.add(Draw.dir(seed + (int) time, k).scale(1.0));
                            Bolt.strike(d, seed + k * 31L, (int) time, hitAt, end, 1, 0.04f, THUNDER, 0.85f * near, true);
                        }
                    }
                }
                default -> {
                    // Physical: flash, two shockwave rings, shards and streaks.
                    int col = fang();
                    // The physical style's flash reaches 2.2, the widest of the styles.
                    Paint.flash(d, hitAt, 2.2f, col, (1.0f - Draw.ramp(time, 0, 6)) * near);
                    EpicA.bloom(d, hitAt, 0.9f, col, peak * near);
                    // Two rings over 10 ticks: the outer one widens from 0.5 to 3.1, the inner one
                    // from 0.3 to 1.9.
                    float r = Draw.ramp(time, 0, 10);
                    if (r < 1.0f) {
                        EpicA.torus(d, d.add(Tex.ENERGY), hitAt, n, 0.5f + 2.6f * Draw.easeOut(r),
                                0.1f, 28, 4, 0, 3.0f, Draw.argb(0.75f * (1.0f - r) * near, col), 0.6f);
                        EpicA.torus(d, d.add(Tex.ENERGY), hitAt, n, 0.3f + 1.6f * Draw.easeOut(r),
                                0.05f, 28, 4, 0, 3.0f, Draw.argb(0.8f * (1.0f - r) * near, 0xFFF6D8), 0.6f);
                    }
                    // Fang shards spiking out in the impact plane.
                    Vec3[] b = EpicA.basis(n);
                    // Three shards 120° apart in the plane at right angles to n, each given a
                    // fixed seeded twist by rand(k, 9).
                    for (int k = 0; k < 3; k++) {
                        float ang = k * 6.2831855f / 3.0f + rand(k, 9);
                        Vec3 out = b[0].scale(Mth.cos(ang)).add(b[1].scale(Mth.sin(ang)));
                        // Over 6 ticks each shard's root slides out from 0.3 to 1.7.
                        float q = Draw.easeOut(Draw.ramp(time, 0, 6));
                        // The shards fade between ticks 3 and 9.
                        float fa = (1.0f - Draw.ramp(time, 3, 9)) * near;
                        Vec3 root = hitAt.add(out.scale(0.3 + 1.4 * q));
                        // The tip sits 0.9 further out and 0.4 along n, so each shard leans off
                        // the surface.
                        Vec3 tip = root.add(out.scale(0.9)).add(n.scale(0.4));
                        EpicA.fang(d.add(Tex.BEAM), root, tip, 0.22f,
                                Draw.argb(0.5f * fa, col), Draw.argb(0.9f * fa, 0xFFF6D8));
                    }
                    // Every third streak is white, the rest use the fang colour.
                    Paint.burst(time, 16, 10, 0.4f, seed, (i, f, age) -> {
                        Vec3 vel = Draw.dir(seed, i).add(n.scale(0.5)).normalize().scale(0.32);
                        Paint.along(d, Tex.STREAK, true, hitAt.add(vel.scale(age)), vel, 0.3f, 0.05f,
                                i % 3 == 0 ? 0xFFFFFF : col, (1.0f - f) * near);
                    });
                }
            }
        }
    }

    /**
     * A holy bell over the caster's head. It forms while motes gather, then
     * strikes and sends rings across the ground.
     */
    static final class HolyBell extends Effect {
        /**
         * Sampled the first frame after the strike and then kept, so the rings stay on that ground
         * patch.
         */
        private Ground.@Nullable Patch ground;

        HolyBell(Vfx.CueS2C cue) {
            super(cue);
        }

        /** How long the bell gathers before it strikes. */
        private float charge() {
            // param is the gather time in ticks, with at least 1: param 0 or below still charges
            // for one tick.
            return Math.max(1, param);
        }

        @Override
        protected void update() {
            // update compares against the truncated charge. With param 12.7 the screen effects
            // fire at age 12, while render's t only crosses zero at 12.7.
            if (age == (int) charge()) {
                Screen.burst(0xFFF4D0).at(pos, 28).strength(0.45f).time(0, 1, 0).play();
                Screen.flash(0xFFF4D0).at(pos, 28).strength(0.30f).time(0, 1, 4).play();
                Screen.fov(-3).at(pos, 28).time(0, 1, 6).play();
                Shake.add(pos, 0.9f, 12);
                Shake.kick(pos, EpicA.DOWN, 1.5f, 6);
                // smite is scaled by size and given the caster's id.
                EpicA.smite(level, pos, size, 2, entityId);
                // The lingering cracks cover at least radius 2, even for a small bell.
                EpicA.linger(pos, Math.max(2, size * 0.55f), 6, seed).cracks(Tex.GLOW, HOLY_GOLD, 0.3f)
                        .motes(Tex.SPARKLE, true, HOLY_GOLD, 16, 0.1f, 0.06f, 0.75f).play();
            }
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            // t is negative while the bell gathers and counts ticks after the strike.
            float t = time - charge();
            Entity e = entity();
            Vec3 feet = feet(e, d, pos);
            // With no entity a 1.8 high body is assumed, to place the bell.
            float h = e == null ? 1.8f : e.getBbHeight();
            boolean inside = viewedFromInside(d, e);
            // Fades in over 3 ticks and out over the last 10.
            float a = Draw.window(time, 0, 3, life - 10, life);

            // The bell itself, swelling over the charge and swinging after the strike.
            float form = Draw.easeOut(Draw.ramp(time, 0, charge()));
            // The swing only starts after the strike: 0.35 rad at most, a period of about 9 ticks
            // (2π / 0.7), dying out over 14 ticks.
            float swing = t > 0 ? 0.35f * Mth.sin(t * 0.7f) * (1.0f - Draw.ramp(t, 0, 14)) : 0;
            // At rest the axis points straight down; the swing tilts it in the X-Y plane.
            Vec3 axis = new Vec3(Mth.sin(swing), -Mth.cos(swing), 0).normalize();
            // The bell hangs 3.2 blocks above head height.
            Vec3 top = feet.add(0, h + 3.2, 0);
            // The scale grows from 0.81 to 1.35 as form goes from 0 to 1.
            float s = (0.6f + 0.4f * form) * 1.35f;
            float k = a * (inside ? 0.6f : 1.0f);
            // Nothing is drawn until the bell has faded in and begun to form.
            if (k > 0.01f && form > 0.02f) {
                // Stacked tubes widening down the axis, the last one with a bright rim.
                int col = Draw.argb(0.35f * k * form, HOLY_GOLD);
                // rim goes only on the last tube and the halo, making the bell's mouth the
                // brightest edge.
                int rim = Draw.argb(0.7f * k * form, HOLY_WHITE);
                // The three tube sections are stacked down the axis at offsets 0, 0.5 s and 1.2 s.
                d.add(Tex.HOLY_FACET).tube(top, axis, 0.5f * s, 0.25f * s, 0.55f * s, 20, 2,
                        time * 0.01f, 2, 0, 1, col, col, 0);
                d.add(Tex.HOLY_FACET).tube(top.add(axis.scale(0.5 * s)), axis, 0.7f * s, 0.55f * s,
                        0.75f * s, 20, 2, time * 0.01f, 2, 0, 1, col, col, 0);
                d.add(Tex.HOLY_FACET).tube(top.add(axis.scale(1.2 * s)), axis, 0.3f * s, 0.75f * s,
                        1.1f * s, 20, 1, time * 0.01f, 2, 0, 1, col, rim, 0);
                // Rim halo and the clapper inside.
                EpicA.torus(d, d.add(Tex.ENERGY), top.add(axis.scale(1.5 * s)), axis,
                        1.1f * s, 0.05f, 28, 4, 0, 3, rim, 0.5f);
                // (-axis.y, axis.x, 0) is at right angles to the axis within the swing plane, so
                // the clapper shifts sideways with the swing and rests at the centre when still.
                Vec3 clapper = top.add(axis.scale(1.25 * s))
                        .add(new Vec3(-axis.y, axis.x, 0).scale(0.3 * swing));
                d.top(Tex.GLOW_CORE).sprite(clapper, 0.3f * s, 0, Draw.argb(0.9f * k * form, 0xFFFFFF));
                d.add(Tex.GLOW).sprite(top.add(axis.scale(0.8 * s)), 1.6f * s, 0,
                        Draw.argb(0.25f * k * form, HOLY_GOLD));
            }

            // Until the strike only the gathering motes are drawn after the bell; the return keeps
            // rings and flashes out of the charge.
            if (t < 0) {
                // Gathering: motes converge onto the bell.
                Paint.stream(time, 0.2f, 6.0f, charge(), (i, f, age) -> {
                    // Motes start at radius 2.5 around the feet and converge on a point 0.5 below
                    // the top, easing in.
                    Vec3 from = feet.add(Draw.dir(seed, i).scale(2.5)).add(0, 0.2, 0);
                    Vec3 p = from.lerp(top.add(0, -0.5, 0), Draw.easeIn(f));
                    d.add(Tex.SPARKLE).sprite(p, 0.1f, 0,
                            Draw.argb(0.8f * Draw.hump(f) * EvolvedFxA.nearFade(d, p, 0.6f, 1.5f), HOLY_WHITE));
                });
                return;
            }

            // The strike: a flash and three rings rolling out.
            Paint.flash(d, top.add(axis.scale(0.8 * s)), 2.8f, HOLY_GOLD, 1.0f - Draw.ramp(t, 0, 6));
            EpicA.bloom(d, top.add(axis.scale(0.8 * s)), 0.9f, HOLY_GOLD, 1.0f - Draw.ramp(t, 0, 4));
            // The patch comes from the feet on the first post-strike frame and is not resampled.
            if (ground == null) {
                ground = Ground.sample(level, feet, size + 1, 24);
            }
            // Three rings start 4 ticks apart and each lasts 16: ring 0 from t 0 to 16, ring 1
            // from 4 to 20, ring 2 from 8 to 24.
            for (int r = 0; r < 3; r++) {
                float q = Draw.ramp(t, r * 4, r * 4 + 16);
                // Outside its own window a ring is skipped, so the loop draws nothing once t
                // passes 24.
                if (q <= 0 || q >= 1) {
                    continue;
                }
                // Ring radius grows from 1 to 1 + size, easing out.
                float rr = 1 + size * Draw.easeOut(q);
                // A soft band 1.4 wide and a sharp edge 0.2 wide. Both are clamped at 0 on the
                // inside, and both are transparent inside and coloured at the outer edge.
                ground.ring(d.add(Tex.RING_SOFT), feet, Math.max(0, rr - 1.4f), rr, 64, 0, 1,
                        Draw.argb(0, HOLY_GOLD), Draw.argb(0.85f * (1.0f - q), HOLY_GOLD));
                ground.ring(d.add(Tex.RING_SHARP), feet, Math.max(0, rr - 0.2f), rr, 64, 0, 1,
                        Draw.argb(0, 0xFFFFFF), Draw.argb(0.6f * (1.0f - q), HOLY_WHITE));
                // A floating ring per wave at heights 1.0, 1.4 and 1.8, slightly inside the ground
                // ring.
                EpicA.torus(d, d.add(Tex.ENERGY), feet.add(0, 1.0 + r * 0.4, 0), Draw.UP,
                        rr * 0.9f, 0.06f, 48, 4, 0, 6,
                        Draw.argb(0.35f * (1.0f - q) * EvolvedFxA.nearFade(d, feet, 1.2f, 3.0f), HOLY_WHITE), 0.6f);
            }
            // Sparkles rising across the whole field.
            Paint.stream(t, 0.4f, 20.0f, 20.0f, (i, f, age) -> {
                // The square root of the random distance spreads the sparkles evenly over the
                // disc's area rather than bunching them at the centre.
                float ang = rand(i, 7) * 6.2831855f;
                float dist = size * Mth.sqrt(rand(i, 8));
                // Each sparkle rises from 0.2 to 2.2 blocks over its life.
                Vec3 p = feet.add(Mth.cos(ang) * dist, 0.2 + f * 2.0, Mth.sin(ang) * dist);
                d.add(Tex.SPARKLE).sprite(p, 0.1f, age * 0.1f,
                        Draw.argb(0.7f * Draw.hump(f) * EvolvedFxA.nearFade(d, p, 0.6f, 1.5f), HOLY_GOLD));
            });
        }
    }

    /**
     * A dome barrier of radius {@code size}: a wire grid of meridians and
     * parallels rising from the ground, a faint shell and glyph bands.
     */
    static final class MagicBarrier extends Effect {
        MagicBarrier(Vfx.CueS2C cue) {
            super(cue);
        }

        @Override
        protected boolean fadesOnEnd() {
            // Opts into the Effect end fade; render multiplies its alpha by ending(d).
            return true;
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            // Below 0.01 nothing is drawn, which also ends the barrier once the end fade
            // completes.
            float a = Draw.window(time, 0, 4, life - 12, life) * ending(d);
            if (a <= 0.01f) {
                return;
            }
            float r = size;
            // The dome rises over 8 ticks.
            float rise = Draw.easeOut(Draw.ramp(time, 0, 8));
            Vec3 c = pos;
            int amber = AMBER;
            float day = DisintegrationFx.daylight(level);
            // The ground circle widens from 0.6 r to r as the dome rises.
            Paint.groundCircle(d, Tex.CIRCLE_ARCANE, c.add(0, 0.04, 0),
                    r * (0.6f + 0.4f * rise), time * 0.01f, amber, 0.35f * a);

            // Meridians, each with a dark underlay by day.
            Mesh lines = d.add(Tex.BEAM);
            // lit is the meridian colour, under the daytime shadow behind it.
            int lit = Draw.argb(0.5f * a, amber);
            int under = Draw.argb(0.35f * a * day, 0x3A2A10);
            // top is the highest elevation reached so far; at rise 0.5 the meridians stop at 45°.
            float top = 1.5707964f * rise;
            float spin = time * 0.004f;
            for (int m = 0; m < 12; m++) {
                // Twelve meridians 30° apart, spinning slowly at 0.004 rad per tick.
                float az = m * 6.2831855f / 12 + spin;
                Vec3 prev = null;
                // Nine points, eight segments per meridian, from the ground (el = 0) up to top.
                for (int j = 0; j <= 8; j++) {
                    float el = top * j / 8;
                    // Spherical coordinates around c: cos(el) × r out horizontally and sin(el) × r
                    // up.
                    Vec3 p = c.add(Mth.cos(az) * Mth.cos(el) * r, Mth.sin(el) * r, Mth.sin(az) * Mth.cos(el) * r);
                    if (prev != null) {
                        // The underlay is drawn only by day and is twice as wide as the lit line.
                        if (day > 0.01f) {
                            d.alpha(Tex.BEAM).line(prev, p, 0.05f, Tex.FULL, false, under, under);
                        }
                        // The lit line is drawn right after its underlay, segment by segment.
                        lines.line(prev, p, 0.025f, Tex.FULL, false, lit, lit);
                    }
                    // The first point of each meridian only sets prev, so a meridian never joins
                    // the previous one.
                    prev = p;
                }
            }
            // Parallels, only up to the height the dome has risen to.
            for (int pl = 1; pl <= 4; pl++) {
                // Parallels sit at 18°, 36°, 54° and 72°. The break drops those above the risen
                // height; at rise 0.5 (45°) only the first two show.
                float el = 1.5707964f * pl / 5;
                if (el > top) {
                    break;
                }
                // A parallel at elevation el has radius cos(el) × r at height sin(el) × r, so it
                // lies on the sphere.
                float rr = Mth.cos(el) * r;
                float y = Mth.sin(el) * r;
                EpicA.torus(d, d.add(Tex.BEAM), c.add(0, y, 0), Draw.UP, rr, 0.02f, 48, 3, 0, 1, lit, 0);
            }
            // The shell itself, nearly invisible.
            d.add(Tex.ENERGY).sphere(c, r * Math.max(0.05f, rise), 10, 28, true, spin,
                    2f, 0f, 1f, Draw.argb(0.12f * a, amber), 0.97f, true);
            // At height 0.25 r the sphere's radius is √(1 − 0.0625) r ≈ 0.97 r, and at 0.55 r it
            // is ≈ 0.83 r. Once fully risen, both counter-rotating bands sit on the shell.
            Glyphs.band(d, c.add(0, r * 0.25 * rise, 0), Draw.UP, r * 0.97f, 0.25f,
                    time * 0.01f, amber, 0.45f * a, day);
            Glyphs.band(d, c.add(0, r * 0.55 * rise, 0), Draw.UP, r * 0.83f, 0.20f,
                    -time * 0.013f, amber, 0.35f * a, day);
        }
    }

    /** A barrier being mended at a point: a ripple, a flash and streaks. */
    static final class BarrierPatch extends Effect {
        BarrierPatch(Vfx.CueS2C cue) {
            super(cue);
            // These fire as soon as the effect is created, not at a chosen tick.
            Screen.burst(0xFFE8B0).at(pos, 16).strength(0.3f).time(0, 1, 0).play();
            // The kick pushes against dir, or straight down when dir is zero.
            Shake.kick(pos, dir.lengthSqr() < 1.0e-6 ? EpicA.DOWN : dir.normalize().scale(-1), 0.8f, 5);
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            float t = Draw.ramp(time, 0, life);
            // With no dir the ripple lies flat, facing up.
            Vec3 n = dir.lengthSqr() < 1.0e-6 ? Draw.UP : dir.normalize();
            // The ripple grows from 0.7 to 2.2 over the life and fades as it goes.
            d.add(Tex.RIPPLE).disc(pos, n, 0.7f + 1.5f * Draw.easeOut(t), time * 0.05f,
                    Tex.FULL, Draw.argb(0.85f * (1.0f - t), AMBER));
            Paint.flash(d, pos, 0.75f, AMBER, 1.0f - Draw.ramp(time, 0, 4));
            EpicA.bloom(d, pos, 0.3f, AMBER, 1.0f - Draw.ramp(time, 0, 3));
            Paint.burst(time, 11, 8, 0.3f, seed, (i, f, age) -> {
                // Streaks lean along n with a speed of 0.15 per tick.
                Vec3 vel = Draw.dir(seed, i).add(n.scale(0.8)).normalize().scale(0.15);
                Paint.along(d, Tex.STREAK, true, pos.add(vel.scale(age)), vel, 0.14f, 0.03f,
                        0xFFE8B0, 0.9f * (1.0f - f));
            });
        }
    }

    /**
     * Resurrection. {@code param > 0.5} marks a real return and adds the
     * screen effects, a pillar of light and a rising after-image; otherwise
     * only a smaller ring and a few feathers are drawn.
     */
    static final class Resurrect extends Effect {
        Resurrect(Vfx.CueS2C cue) {
            super(cue);
            // The full-screen flash is only for the local player returning themselves.
            if (param > 0.5f && mine(cue.entity())) {
                Screen.flash(0xFFF6E0).strength(0.45f).time(0, 2, 8).play();
            }
            if (param > 0.5f) {
                // The vignette, burst and ground linger are positioned at the cue point, so they
                // are started for any real return, whoever it is.
                Screen.vignette(0xFCE39A).at(cue.pos(), 16).strength(0.30f).time(2, 10, 14).play();
                Screen.burst(0xFFF6E0).at(cue.pos(), 24).strength(0.45f).time(0, 1, 0).play();
                EpicA.linger(cue.pos(), 1.4f, 5.0f, cue.seed()).cracks(Tex.GLOW, HOLY_GOLD, 0.35f)
                        .motes(Tex.SPARKLE, true, HOLY_WHITE, 10, 0.1f, 0.05f, 0.8f).play();
            }
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            float t = Draw.ramp(time, 0, life);
            Entity e = entity();
            Vec3 at = feet(e, d, pos);
            float h = e == null ? 1.8f : e.getBbHeight();
            boolean inside = viewedFromInside(d, e);
            // rise picks the large variant throughout render.
            boolean rise = param > 0.5f;

            // The ring closes over 10 ticks for a real return and 8 otherwise, and everything
            // fades over the last 10 ticks.
            float close = Draw.easeOut(Draw.ramp(time, 0, rise ? 10 : 8));
            float ra = 1.0f - Draw.ramp(time, life - 10, life);
            // Ground ring closing inward.
            float rr = Mth.lerp(close, rise ? 2.6f : 1.8f, 0.7f);
            // The ring shrinks from 2.6 (1.8 for the small variant) down to 0.7, sitting just
            // above the feet.
            d.add(Tex.RING_SHARP).ground(at.add(0, 0.05, 0), rr, time * 0.03f, Draw.argb(0.8f * ra, HOLY_GOLD));
            d.add(Tex.GLOW).ground(at.add(0, 0.05, 0), rr * 0.8f, 0, Draw.argb(0.3f * ra, HOLY));
            // Feathers falling around the body.
            int count = rise ? 28 : 8;
            // 28 feathers or 8. Their birth ticks are spread over 14 or 10 ticks, and each falls
            // for 22 ticks.
            for (int i = 0; i < count; i++) {
                float born = rand(i, 1) * (rise ? 14 : 10);
                float q = Draw.ramp(time, born, born + 22);
                if (q <= 0 || q >= 1) {
                    continue;
                }
                // Each feather turns 2 rad around the body while it falls; the square-root
                // distance spreads them evenly within 0.9.
                float ang = rand(i, 2) * 6.2831855f + q * 2.0f;
                float dist = 0.9f * Mth.sqrt(rand(i, 3));
                // Feathers drop from 6.2 (or 3.2) blocks down to 0.2 above the feet.
                Vec3 p = at.add(Mth.cos(ang) * dist, (rise ? 6.0 : 3.0) * (1 - q) + 0.2,
                        Mth.sin(ang) * dist);
                // nearFade applies only in the inside view, where feathers pass close to the
                // camera.
                float fa = Draw.hump(q) * (inside ? EvolvedFxA.nearFade(d, p, 0.8f, 1.8f) : 1.0f);
                EpicA.flutter(d, Tex.FEATHER, true, p, 0.16f, time + i, i, HOLY_WHITE, 0.8f * fa);
            }
            // The small variant stops here: no pillar and no after-image.
            if (!rise) {
                return;
            }

            // The pillar of light.
            float pillar = Draw.window(time, 0, 3, 14, 26);
            // The pillar fades in by tick 3, holds until tick 14 and is gone by 26; it is hidden
            // in the inside view.
            if (pillar > 0.01f && !inside) {
                Vec3 sky = at.add(0, 8.0, 0);
                // Both beams run from 8 blocks up down to the feet and are brighter at the feet
                // end: a wide soft one and a narrow core.
                d.add(Tex.BEAM).line(sky, at, 1.25f * pillar, Tex.FULL, false,
                        Draw.argb(0.12f * pillar, HOLY_WHITE), Draw.argb(0.55f * pillar, HOLY_WHITE));
                d.add(Tex.BEAM).line(sky, at, 0.35f * pillar, Tex.FULL, false,
                        Draw.argb(0.35f * pillar, 0xFFFFFF), Draw.argb(0.95f * pillar, 0xFFFFFF));
            }
            // A fading after-image settling down onto the body.
            if (e != null && !inside && time < 12) {
                // Living entities use their body yaw, so the after-image faces the way the body
                // faces.
                float yaw = e instanceof LivingEntity le ? le.yBodyRot : e.getYRot();
                // The after-image starts 0.3 h above the body and settles onto it over 12 ticks,
                // fading between ticks 4 and 12.
                Afterimages.ghost(d, e, at.add(0, h * 0.3 * (1 - Draw.ramp(time, 0, 12)), 0),
                        yaw, HOLY_WHITE, 0.5f * (1 - Draw.ramp(time, 4, 12)));
            }
        }
    }

    /** A water jet: a spray cone behind the caster and a trail where it went. */
    static final class HydroJet extends Effect {
        /** Positions of the caster, one per tick. */
        private final List<Vec3> trail = new ArrayList<>();

        /**
         * The constructor leaves ripples, mist and droplets at the start point straight away.
         */
        HydroJet(Vfx.CueS2C cue) {
            super(cue);
            EpicA.linger(pos, 1.2f, 3.5f, seed).decal(Tex.RIPPLE, 0x5A8AA8, 0.35f, 4)
                    .smoke(0xD8F0FF, 5, 0.3f).motes(Tex.DROPLET, false, 0xFFFFFF, 6, 0.06f, 0.01f, 0.7f).play();
        }

        @Override
        protected void update() {
            Entity e = entity();
            // One sample per tick at mid-body height until age reaches life. The list is never
            // trimmed, so it holds at most life points.
            if (e != null && age < life) {
                trail.add(e.position().add(0, e.getBbHeight() * 0.5, 0));
            }
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            float time = time(d);
            // a fades the trail over the last 6 ticks.
            float a = 1.0f - Draw.ramp(time, life - 6, life);
            Vec3 n = dir.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : dir.normalize();
            // e may be null here; the cone below checks for it separately.
            boolean inside = viewedFromInside(d, e);

            // The spray cone behind the caster, halved in first person.
            if (e != null && time < life - 3) {
                // middle falls back to pos.
                Vec3 c = middle(e, d, pos);
                // The nozzle is half a block behind the body's centre, against the jet direction.
                Vec3 nozzle = c.subtract(n.scale(0.5));
                // The jet holds until tick 3 and then shrinks to 0 by life − 3; it is halved in
                // the inside view.
                float jet = (1.0f - Draw.ramp(time, 3, life - 3)) * (inside ? 0.5f : 1.0f);
                // The cone opens backward along −n with a length of 0.3 to 4.6, white at the
                // nozzle and almost clear at the far end.
                Volume.cone(d.alpha(Tex.WAVE), nozzle, n.scale(-1),
                        4.3f * jet + 0.3f, 1.0f, 18, time * 0.3f, 2.0f,
                        Draw.argb(0.85f * jet, 0xFFFFFF), Draw.argb(0.05f, 0xA8E6FF));
                // Two spiral streams inside the cone.
                for (int k = 0; k < 2; k++) {
                    // Two spirals π apart turning against the cone's own rotation.
                    Volume.helix(d, d.add(Tex.STREAM), nozzle, n.scale(-1), 4.0f * jet, 0.12f, 0.88f,
                            1.5f, k * (float) Math.PI - time * 1.1f, 16, 0.08f, 0.16f, 0xD8F8FF, 0.7f * jet, time * 0.4f);
                }
                // Ring puff as the spray leaves.
                float ring = Draw.ramp(time, 0, 5);
                // The nozzle bloom is left out in the inside view, where it would sit in front of
                // the camera.
                if (!inside) {
                    EpicA.bloom(d, nozzle, 0.3f * jet, 0xD8F8FF, 0.8f * jet);
                }
                // The ring puff widens from 0.4 to 2.4 over the first 5 ticks.
                if (ring < 1) {
                    EpicA.torus(d, d.add(Tex.STREAM), nozzle, n, 0.4f + 2.0f * Draw.easeOut(ring),
                            0.1f, 20, 4, 0, 3.0f, Draw.argb(0.6f * (1.0f - ring) * EvolvedFxA.nearFade(d, nozzle, 0.8f, 2.0f), 0xE8FAFF), 0.6f);
                }
            }

            // Streaks and falling droplets along the trail.
            for (int i = 1; i < trail.size(); i += 2) {
                // Index 0 is the oldest sample. Every second segment joins sample i − 1 to i.
                Vec3 p = trail.get(i);
                Vec3 q = trail.get(i - 1);
                // k falls with the index, so the oldest samples are the brightest. With 20
                // samples, i = 19 gets 0.05 of a.
                float k = a * (1.0f - (float) i / Math.max(1, trail.size())) * EvolvedFxA.nearFade(d, p, 1.0f, 2.4f);
                d.add(Tex.WIND).line(q, p, 0.12f, Tex.FULL, true, Draw.argb(0.5f * k, 0xE8FAFF), Draw.argb(0.2f * k, 0xA8E6FF));
                // Index i is treated as the tick its sample was recorded, so its droplet has
                // fallen 0.04 × (time − i).
                d.alpha(Tex.DROPLET).sprite(p.add(signed(i, 1) * 0.3, -0.04 * (time - i), signed(i, 2) * 0.3),
                        0.06f, 0, Draw.argb(0.8f * k, 0xFFFFFF));
            }
        }
    }

    /**
     * A breath of gas. It builds at the mouth for {@link #RELEASE} ticks, then
     * rolls forward and sags to the ground. {@code param > 0.5} is the
     * paralyzing variant, which leaves no scorch marks.
     */
    static final class Breath extends Effect {
        /**
         * The gas builds for 5 ticks. update compares age with (int) RELEASE, and render offsets t
         * by the same value.
         */
        private static final float RELEASE = 5.0f;
        /**
         * Sampled once, half a size ahead, the first time render reaches the scorch part.
         */
        private Ground.@Nullable Patch ground;

        Breath(Vfx.CueS2C cue) {
            super(cue);
        }

        @Override
        protected void update() {
            // Both the full direction and its flattened horizontal form fall back to +Z when they
            // are too short to normalize.
            Vec3 n = dir.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : dir.normalize();
            Vec3 flat = new Vec3(n.x, 0, n.z);
            flat = flat.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : flat.normalize();
            boolean paralyze = param > 0.5f;
            // Tick 5: a shake and an FOV push at the moment of release.
            if (age == (int) RELEASE) {
                Shake.add(pos, 0.7f, 10);
                Screen.fov(3f).at(pos, 16).time(1, 4, 8).play();
            }
            // Tick 9: only the non-paralyzing breath smites, half a size ahead and one block down.
            if (age == (int) RELEASE + 4 && !paralyze) {
                EpicA.smite(level, pos.add(flat.scale(size * 0.5)).add(0, -1, 0), size * 0.5, 1, entityId);
            }
            // Tick 19: ground linger at 0.55 size ahead and 1.5 down, as sparkling smoke for the
            // paralyzing variant or as scorch, cracks and smoke otherwise.
            if (age == (int) RELEASE + 14) {
                Vec3 mid = pos.add(flat.scale(size * 0.55)).add(0, -1.5, 0);
                if (paralyze) {
                    EpicA.linger(mid, size * 0.4f, 5, seed).smoke(0xC8A34F, 8, 0.3f)
                            .motes(Tex.SPARK, true, 0xFFE2A0, 8, 0.06f, 0.02f, 0.9f).crackle().play();
                } else {
                    EpicA.linger(mid, size * 0.4f, 7, seed).decal(Tex.SCORCH, 0x3A4A10, 0.5f, 20)
                            .cracks(Tex.CRACK_GLOW, 0x9AC040, 0.3f).smoke(0x759C43, 8, 0.32f)
                            .motes(Tex.SPARK, true, 0x9AC040, 6, 0.05f, 0.02f, 0.6f).play();
                }
            }
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            // t counts ticks since release and is negative during the build-up.
            float t = time - RELEASE;
            boolean paralyze = param > 0.5f;
            Entity e = entity();
            boolean inside = viewedFromInside(d, e);
            Vec3 n = dir.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : dir.normalize();
            Vec3 flat0 = new Vec3(n.x, 0, n.z);
            Vec3 flat = flat0.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : flat0.normalize();
            // side is the horizontal right angle to flat.
            Vec3 side = new Vec3(-flat.z, 0, flat.x);
            // gas colours the build-up puffs; gas2 is not read in render.
            int gas = paralyze ? 0xB8902A : 0x5A7A2A;
            int gas2 = paralyze ? 0xD8B850 : 0x7A3A8A;

            // Before release only puffs at the mouth are drawn.
            if (t < 0) {
                // Building up at the mouth.
                Paint.stream(time, 0.5f, 6, RELEASE, (i, f, age) -> {
                    // The puffs drift from 0.4 to 1.0 ahead of the mouth and sink 0.3.
                    Vec3 p = pos.add(n.scale(0.4 + f * 0.6)).add(0, -f * 0.3, 0);
                    // In the inside view, puffs within 1.2 of the camera are skipped so they do
                    // not fill the screen.
                    if (inside && p.distanceTo(d.cam) < 1.2) {
                        return;
                    }
                    Paint.sprite(d, Tex.SMOKE, false, p, 0.15f + 0.25f * f, i, (int) (f * 15), gas, 0.5f * Draw.hump(f));
                });
                return;
            }

            // reachK is how far along the breath the cloud front has reached, over 6 ticks; hold
            // fades the cloud between t 12 and 22.
            float reachK = Draw.easeOut(Draw.ramp(t, 0, 6));
            float hold = 1.0f - Draw.ramp(t, 12, 22);
            // floorY is the assumed floor height, 1.45 below the mouth.
            double floorY = pos.y - 1.45;

            // The cloud: rows of smoke puffs along the breath, widening with
            // distance and sagging toward the floor.
            if (hold > 0.01f) {
                int body = paralyze ? 0xC8A34F : 0x759C43;
                int wisp = paralyze ? 0xFFE2A0 : 0x80539C;
                // Row centres sit at q = 1/16, 3/16 … 15/16. The break stops at the first row
                // beyond reachK + 0.05: with reachK 0.3, rows at 0.0625, 0.1875 and 0.3125 are
                // drawn.
                for (int j = 0; j < 8; j++) {
                    float q = (j + 0.5f) / 8;
                    if (q > reachK + 0.05f) {
                        break;
                    }
                    float dist = size * q;
                    // Rows sink from 0.15 below the mouth to 0.45 above the floor, reaching it by
                    // q ≈ 0.45 (1 / 2.2).
                    double y = Mth.lerp(Draw.easeOut(Math.min(1, q * 2.2f)), (float) pos.y - 0.15f, (float) floorY + 0.45f);
                    // The cloud widens with distance. With size 8 the last row is 7.5 out,
                    // half-width 5.875, and 1 + min(4, 6) = 5 lobes; the first row, 0.5 out, gets
                    // one central lobe.
                    float halfWide = 0.25f + dist * 0.75f;
                    int lobes = 1 + Math.min(4, (int) (halfWide / 0.9f));
                    for (int k = 0; k < lobes; k++) {
                        // Lobes are spread evenly from −halfWide to +halfWide; a single lobe sits
                        // on the centre line.
                        float across = lobes == 1 ? 0 : ((k / (float) (lobes - 1)) * 2 - 1) * halfWide;
                        // roll sways each puff along and across the breath, each with its own
                        // phase.
                        float roll = Mth.sin(time * 0.25f + j * 1.3f + k * 2.1f);
                        Vec3 p = new Vec3(pos.x, y, pos.z)
                                .add(flat.scale(dist + 0.25f * roll))
                                .add(side.scale(across + 0.2f * roll));
                        // The same near-camera skip as the build-up, with a larger 1.6 radius for
                        // the bigger puffs.
                        if (inside && p.distanceTo(d.cam) < 1.6) {
                            continue;
                        }
                        // Puffs grow with distance, each with a fixed seeded variation of ±10%.
                        float sz = (0.40f + dist * 0.28f) * (0.9f + 0.2f * rand(j * 5 + k, 7));
                        // The frame steps through the 16 smoke frames at 0.35 per tick, staggered
                        // by row and lobe.
                        int fr = (int) ((time * 0.35f + j * 2 + k * 5) % 16);
                        // Puffs at the front of the cloud fade in: fa is 0 when q is 0.05 past the
                        // front and full when 0.15 behind it.
                        float fa = hold * Draw.ramp(reachK - q, -0.05f, 0.15f);
                        Paint.sprite(d, Tex.SMOKE, false, p, sz, time * 0.03f + j + k, fr, body, 0.55f * fa);
                        d.add(Tex.GLOW).sprite(p, sz * 0.9f, 0, Draw.argb(0.2f * fa, body));
                        // Every other puff gets a smaller wisp on top in the second colour.
                        if ((j + k) % 2 == 0) {
                            Paint.sprite(d, Tex.SMOKE, false, p.add(0, sz * 0.25, 0), sz * 0.6f,
                                    -time * 0.04f + k, fr + 7, wisp, 0.35f * fa);
                        }
                        // Paralyzing sparks blink: a puff shows one on every third whole tick,
                        // offset by its row and lobe.
                        if (paralyze && (j + k + (int) time) % 3 == 0) {
                            d.add(Tex.SPARK).sprite(p.add(signed(j * 5 + k, 8) * sz * 0.4, 0,
                                    signed(j * 5 + k, 9) * sz * 0.4), 0.06f, 0,
                                    Draw.argb(0.95f * fa, wisp));
                        }
                    }
                }
                // Two faint streaks along the sides showing the direction.
                for (int sp = -1; sp <= 1; sp += 2) {
                    // Each side streak is a 10-point ribbon ending at the cloud front.
                    int nP = 10;
                    var pts = new Vec3[nP];
                    var hw = new float[nP];
                    var al = new float[nP];
                    var col = new int[nP];
                    for (int i = 0; i < nP; i++) {
                        // q spans 0 to reachK, so the streak grows with the cloud.
                        float q = (float) i / (nP - 1) * reachK;
                        float dist = size * q;
                        double y = Mth.lerp(Draw.easeOut(Math.min(1, q * 2.2f)), (float) pos.y - 0.15f, (float) floorY + 0.6f);
                        pts[i] = new Vec3(pos.x, y, pos.z).add(flat.scale(dist))
                                .add(side.scale(sp * (0.2f + dist * 0.6f) + 0.2f * Mth.sin(q * 9 + time * 0.4f)));
                        hw[i] = 0.06f + 0.10f * q;
                        al[i] = q * 3 - time * 0.15f;
                        // The first 5% of each streak is clear, fading in up to 20%.
                        col[i] = Draw.argb(0.5f * hold * Draw.ramp(q, 0.05f, 0.2f), wisp);
                    }
                    d.add(Tex.WIND).ribbon(pts, nP, hw, col, al, true);
                }
            }

            // The paralyzing breath leaves no ground marks.
            if (paralyze) {
                // The paralyzing variant returns before sampling the ground, so it never makes a
                // patch.
                return;
            }
            if (ground == null) {
                // The patch is centred half a size ahead at mouth height − 1.5 and reused
                // afterwards.
                ground = Ground.sample(level, pos.add(flat.scale(size * 0.5)).add(0, -1.5, 0), size, 16);
            }
            // Scorch patches appearing as the cloud reaches them.
            for (int k = 0; k < 7; k++) {
                // Seven seeded patches between 0.3 and 0.95 of size ahead, each pushed sideways by
                // up to 0.7 times its own distance.
                float along = size * (0.3f + 0.65f * rand(k, 11));
                Vec3 p = pos.add(flat.scale(along)).add(side.scale(signed(k, 12) * along * 0.7));
                // A patch appears as the cloud front passes it: one 5 blocks out fades in between
                // t 4 and 8. All patches fade over the last 6 ticks of life.
                float q = Draw.ramp(t, along * 0.8f, along * 0.8f + 4) * (1.0f - Draw.ramp(time, life - 6, life));
                if (q <= 0.01f) {
                    continue;
                }
                // The decal and its rotation come from the patch's own seeded values, so each
                // patch keeps its look from frame to frame.
                ground.decal(d.alpha(Tex.SCORCH), p, 0.8f + 0.4f * rand(k, 13), rand(k, 14) * 6, Tex.FULL,
                        Draw.argb(0.55f * q, 0x3A4A10));
                // The crack glow pulses with sin(time + k), between 0.2 and 1.0 of its strength.
                ground.decal(d.add(Tex.CRACK_GLOW), p, 0.6f, rand(k, 15) * 6, Tex.FULL,
                        Draw.argb(0.25f * q * (0.6f + 0.4f * Mth.sin(time + k)), 0x9AC040));
            }
        }
    }

    /** Paralysis: small bolts crackling over the body, hidden in first person. */
    static final class Paralyzed extends Effect {
        Paralyzed(Vfx.CueS2C cue) {
            super(cue);
            // Called once, at creation, with the entity's id.
            EpicA.smite(entityId, 2);
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            // Nothing is drawn without the entity or from inside it.
            if (e == null || viewedFromInside(d, e)) {
                return;
            }
            float time = time(d);
            // Fades over the last 6 ticks.
            float a = 1.0f - Draw.ramp(time, life - 6, life);
            Vec3 at = feet(e, d, pos);
            // The bolts run over a cylinder 0.55 body widths around the feet.
            float w = e.getBbWidth() * 0.55f;
            float h = e.getBbHeight();
            int tick = (int) time;
            // New bolt positions every tick.
            for (int k = 0; k < 2; k++) {
                // Seeds change with each whole tick and with k, so both bolts jump to new places
                // every tick.
                long s = seed + tick * 7L + k;
                // The start point is a seeded angle and height on the cylinder.
                float a0 = Draw.rand(s, 1, 1) * 6.2831855f;
                float y0 = h * Draw.rand(s, 2, 1);
                // The end point is 1.2 rad further around, within ±h/4 of the start height.
                float y1 = y0 + (Draw.rand(s, 3, 1) - 0.5f) * h * 0.5f;
                Vec3 p0 = at.add(Mth.cos(a0) * w, y0, Mth.sin(a0) * w);
                Vec3 p1 = at.add(Mth.cos(a0 + 1.2f) * w, y1, Mth.sin(a0 + 1.2f) * w);
                Bolt.strike(d, s, tick, p0, p1, 1.0f, 0.02f, 0xE8C860, 0.55f * a, false);
            }
            // A faint body-wide glow sits at mid height behind the bolts.
            d.add(Tex.GLOW).sprite(at.add(0, h * 0.5, 0), h * 0.6f, 0, Draw.argb(0.06f * a, 0xD8B040));
        }
    }

    /** An instant move from {@code pos} to {@code pos + dir}: smoke at both ends and after-images between. */
    static final class Instantmove extends Effect {
        /** The yaw the entity had at the start, for the after-images. */
        private float yaw = Float.NaN;

        /**
         * Dust goes up at both ends at once; the end point is pos + dir.
         */
        Instantmove(Vfx.CueS2C cue) {
            super(cue);
            EpicA.linger(pos, 0.9f, 3.0f, seed).smoke(0x8A7A60, 4, 0.3f).play();
            EpicA.linger(pos.add(dir), 1.0f, 3.5f, seed + 1).smoke(0x8A7A60, 5, 0.32f).play();
        }

        @Override
        protected void update() {
            Entity e = entity();
            // The yaw is taken on the first update that finds the entity and never changes after,
            // so the after-images face the starting direction.
            if (Float.isNaN(yaw) && e != null) {
                yaw = e instanceof LivingEntity le ? le.yBodyRot : e.getYRot();
            }
            // Screen lines and FOV kick go only to the local player, on tick 1.
            if (age == 1 && mine(entityId)) {
                Screen.lines(0xFFFFFF).strength(0.4f).time(0, 2, 3).play();
                Screen.fov(5).time(0, 1, 4).play();
            }
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            Entity e = entity();
            Vec3 end = pos.add(dir);
            // smear is full until tick 0.5 and gone by tick 5.
            float smear = 1.0f - Draw.ramp(time, 0.5f, 5);
            // No after-images until the yaw has been latched.
            if (e != null && !Float.isNaN(yaw) && smear > 0 && !viewedFromInside(d, e)) {
                // Seven after-images at 1/14, 3/14 … 13/14 of the way. Alpha rises from about 0.2
                // near the start to about 0.46 near the end, times smear.
                for (int k = 0; k < 7; k++) {
                    float q = (k + 0.5f) / 7;
                    Afterimages.ghost(d, e, pos.lerp(end, q), yaw, 0xC8D0B0, 0.48f * smear * (0.4f + 0.6f * q));
                }
            }
            // The dust ring at the end starts half a tick later and spreads a little wider.
            EpicA.dustRing(d, seed, pos, time, 10, 2.0f, 14, 0x8A7A60, 0.6f);
            EpicA.dustRing(d, seed + 3, end, time - 0.5f, 10, 2.2f, 14, 0x8A7A60, 0.65f);
        }
    }

    /**
     * Fusion with the target wolf: the wolf is pulled into the caster, then
     * bands spiral around the body with wisps and glowing eyes.
     */
    static final class Fusion extends Effect {
        /** Where the wolf was at the start. */
        private @Nullable Vec3 wolfAt;

        /**
         * The constructor only stores the cue; all timed effects run in update.
         */
        Fusion(Vfx.CueS2C cue) {
            super(cue);
        }

        @Override
        protected boolean fadesOnEnd() {
            // render multiplies its alpha by ending(d).
            return true;
        }

        @Override
        protected void update() {
            Entity w = target();
            // The wolf's position is taken on ages up to 2. If no target is found then, wolfAt
            // stays null and the pull-in is never drawn.
            if (age <= 2 && w != null) {
                wolfAt = w.position();
            }
            // Tick 6: a shake and a burst for everyone near, and a vignette for the local player
            // only.
            if (age == 6) {
                Shake.add(pos, 0.7f, 10);
                Screen.burst(FUSION_LIGHT).at(pos, 20).strength(0.35f).time(0, 1, 0).play();
                if (mine(entityId)) {
                    Screen.vignette(FUSION).strength(0.28f).time(2, 6, 10).play();
                }
            }
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            // Without the caster nothing is drawn.
            if (e == null) {
                return;
            }
            float time = time(d);
            // Fades in over 2 ticks and out over the last 10.
            float a = Draw.window(time, 0, 2, life - 10, life) * ending(d);
            Vec3 at = feet(e, d, pos);
            float w = e.getBbWidth();
            float h = e.getBbHeight();
            boolean inside = viewedFromInside(d, e);
            Vec3 mid = at.add(0, h * 0.5, 0);

            // The wolf being pulled in: a ghost drifting toward the caster and
            // strands reeling it in.
            if (time < 8 && wolfAt != null) {
                // q eases in over 6 ticks; the whole pull-in is gone after tick 8.
                float q = Draw.easeIn(Draw.ramp(time, 0, 6));
                Entity wolf = target();
                Vec3 from = wolfAt.add(0, 0.6, 0);
                // The ghost needs a live target to copy; the strands below only need wolfAt.
                if (wolf != null && q < 1) {
                    float yaw = wolf instanceof LivingEntity le ? le.yBodyRot : wolf.getYRot();
                    // The ghost moves only 60% of the way to the caster while it fades.
                    Afterimages.ghost(d, wolf, wolfAt.lerp(at, q * 0.6), yaw, FUSION_LIGHT, 0.5f * (1 - q));
                }
                // axis runs from 0.6 above the wolf's starting spot to the caster's middle.
                Vec3 axis = mid.subtract(from);
                float len = (float) axis.length();
                // Shorter than 0.1 and no strands are drawn.
                if (len > 0.1f) {
                    for (int k = 0; k < 3; k++) {
                        // Three strands 120° apart. Their length starts at 0.2 of the gap and
                        // reaches all of it once q reaches about 0.53; they fade between ticks 5
                        // and 8.
                        Volume.helix(d, d.add(Tex.WIND), from, axis, len * Math.min(1, q * 1.5f + 0.2f),
                                0.6f, 0.2f, 1.5f, k * 6.2831855f / 3 + time * 0.6f, 18, 0.14f, 0.06f,
                                FUSION_LIGHT, 0.7f * (1 - Draw.ramp(time, 5, 8)), time * 0.3f);
                    }
                }
            }

            // The body bands fade in between ticks 4 and 8, overlapping the end of the pull-in.
            float on = a * Draw.ramp(time, 4, 8);
            if (on <= 0.01f) {
                // Below 0.01 the return skips the bands, wisps and eyes.
                return;
            }
            // A dark and a light band spiralling up the body.
            for (int k = 0; k < 2; k++) {
                // The dark band goes under the light one, with slightly smaller radii.
                Volume.helix(d, d.alpha(Tex.TENDRIL), at.add(0, 0.05, 0), Draw.UP,
                        h * 0.8f, w * 0.75f, w * 0.55f, 1.4f, k * (float) Math.PI + time * 0.35f,
                        20, 0.16f, 0.08f, 0x0A1430, 0.55f * on, time * 0.2f);
                Volume.helix(d, d.add(Tex.WIND), at.add(0, 0.05, 0), Draw.UP,
                        h * 0.8f, w * 0.78f, w * 0.58f, 1.4f, k * (float) Math.PI + time * 0.35f,
                        20, 0.12f, 0.05f, FUSION_LIGHT, 0.5f * on, time * 0.3f);
            }
            // In the inside view the wisps and eyes would sit at the camera, so only the bands are
            // drawn.
            if (inside) {
                return;
            }
            // Wisps rising from the shoulders.
            Vec3 look = EvolvedFxA.horizontal(e.getViewVector(d.partialTick));
            for (int i = 0; i < 5; i++) {
                // Five wisps across the shoulders at −2 to +2 times 0.18 w, set 0.2 w behind the
                // body.
                Vec3 base = at.add(0, h * 0.78, 0).add(new Vec3(-look.z, 0, look.x).scale((i - 2) * w * 0.18))
                        .subtract(look.scale(w * 0.2));
                // The second flame uses the frame offset by 5, so light and dark wisps do not move
                // in step.
                int fr = Paint.frame(Tex.WISP, time + i * 3.1f, 22, true);
                Paint.flame(d, Tex.WISP, true, base, 0.18f, h * 0.35f, fr, FUSION_LIGHT, 0.45f * on);
                Paint.flame(d, Tex.WISP, false, base, 0.2f, h * 0.3f, fr + 5, 0x0A1430, 0.35f * on);
            }
            // Glowing eyes.
            Vec3 eye = e.getEyePosition(d.partialTick).add(look.scale(w * 0.4)).add(0, 0.18, 0);
            // side is the horizontal right angle to look; the eyes sit ±0.18 w along it.
            Vec3 side = new Vec3(-look.z, 0, look.x);
            for (int s = -1; s <= 1; s += 2) {
                Vec3 p = eye.add(side.scale(s * w * 0.18));
                d.add(Tex.GLOW).sprite(p, 0.16f, 0, Draw.argb(0.6f * on, 0x9FE8FF));
                d.top(Tex.GLOW_CORE).sprite(p.x, p.y, p.z, 0.07f, 0.035f, 0, Tex.FULL, Draw.argb(0.95f * on, 0xE8FFFF));
            }
        }
    }

    /**
     * Earth moves, picked by {@code param}: 0 a wall, 1 a pillar, 2 stone
     * cuffs around the entity, anything else a ground ring.
     */
    static final class Earth extends Effect {
        /**
         * ground and debris are created on the first wall or pillar frame and reused. rubble is
         * only created when the wall collapses.
         */
        private Ground.@Nullable Patch ground;
        private @Nullable Debris debris;
        private @Nullable Debris rubble;
        /** The landing for the pillar, looked up once. */
        private @Nullable Ending under;

        /**
         * Only the wall shakes on creation.
         */
        Earth(Vfx.CueS2C cue) {
            super(cue);
            int style = (int) param;
            if (style == 0) {
                Shake.add(pos, 1.0f, 12);
            }
            if (style == 0) {
                Shake.kick(pos, new Vec3(0, 1, 0), 1.2f, 6);
            }
        }

        /** The hit point, moved clear of the surface. */
        private Vec3 hitAt() {
            // Effect.landing is replaced by end() here, so the pillar can use its own search.
            return end().clear(pos, 0.4f);
        }

        /** The landing; the pillar searches below the position itself. */
        private Ending end() {
            // Every style except the pillar uses the shared landing.
            if ((int) param != 1) {
                return landing();
            }
            // The search runs until it returns a result. Until then, and whenever level is null, a
            // plain air ending at pos is used.
            if (under == null && level != null) {
                under = Ending.find(level, pos, null);
            }
            return under != null ? under : Ending.air(pos);
        }

        @Override
        protected void update() {
            int style = (int) param;
            // Pillar on tick 1: a shake, a strike upward from a point 1 block above the hit,
            // cracks and smoke, and a smite there.
            if (age == 1 && style == 1) {
                Vec3 hitAt = hitAt();
                Shake.add(hitAt, 1.2f, 12);
                EpicA.strike(hitAt.add(0, 1.0, 0), 1, STONE_AMBER, new Vec3(0, 1, 0));
                EpicA.linger(hitAt, 1.4f, 6, seed).decal(Tex.CRACK, 0x2A2418, 0.7f, 2)
                        .cracks(Tex.CRACK_GLOW, 0xE0A040, 0.6f).smoke(0x8A7A60, 5, 0.32f)
                        .aftershock(0xC8B890, 0.5f).play();
                EpicA.smite(level, hitAt.add(0, 1.0, 0), 1.2, 2, -1);
            }
            // The ground-ring effects fire only for style 3 exactly. Any other style above 2 still
            // renders the ring, but without these tick-1 effects.
            if (age == 1 && style == 3) {
                Vec3 hitAt = hitAt();
                Shake.add(hitAt, 0.6f, 10);
                EpicA.linger(hitAt, size * 0.6f, 4, seed).smoke(0x8A7A60, 6, 0.3f).aftershock(0xC8B890, 0.45f).play();
            }
            // The cuffs only smite the entity on tick 1.
            if (age == 1 && style == 2) {
                EpicA.smite(entityId, 1);
            }
            // The wall crumbles at the end.
            if (style == 0 && age == life - 4) {
                // At life − 4 the wall leaves smoke and cracks where it stood.
                EpicA.linger(pos, size * 0.5f, 4, seed + 3).smoke(0x8A7A60, 8, 0.33f)
                        .decal(Tex.CRACK, 0x2A2418, 0.45f, 6).play();
            }
        }

        @Override
        protected void render(Draw d) {
            // A negative param truncates to a negative style and renders as the ring.
            switch ((int) param) {
                case 0 -> wall(d);
                case 1 -> pillar(d);
                case 2 -> cuffs(d);
                default -> ring(d);
            }
        }

        /**
         * A wall of five rock spikes across the facing, rising from the
         * middle outward with glowing cracks in front, crumbling at the end.
         */
        private void wall(Draw d) {
            float time = time(d);
            // The wall faces the horizontal part of dir, or +Z without one.
            Vec3 fwd = dir.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : EvolvedFxA.horizontal(dir);
            Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
            if (ground == null) {
                // Both the patch and the debris are made once at pos, on the first wall frame.
                ground = Ground.sample(level, pos, size + 1, 16);
            }
            if (debris == null) {
                debris = new Debris(level, pos, seed, 24, 0.2f, 0.42f, 0.2f);
            }
            debris.draw(d, time, 1.0f);
            // Five spikes one block apart across the facing. Each is pulled back by 0.18 k², so
            // the outer ones (k = ±2) sit 0.72 back and the wall curves.
            for (int k = -2; k <= 2; k++) {
                Vec3 col = pos.add(side.scale(k)).subtract(fwd.scale(0.18 * k * k));
                Vec3 base = ground.on(col.x, col.z, 0.02);
                // Rise starts 0.7 ticks later per step out: the centre spike over ticks 0 to 3,
                // the outer ones over 1.4 to 4.4. easeOutBack overshoots before settling, and
                // every spike sinks between ticks 6 and 9.
                float rise = Draw.easeOutBack(Draw.ramp(time, Math.abs(k) * 0.7f, Math.abs(k) * 0.7f + 3))
                        * (1.0f - Draw.ramp(time, 6, 9));
                if (rise > 0.01f) {
                    // The height is capped at 3, so the overshoot cannot push a spike above that.
                    d.solid(Tex.ROCK_FACE).pyramid(base.add(fwd.scale(-0.55)), 0.85f, Math.min(3.0f, 2.3f * rise), 4,
                            k * 0.4f + 0.78f, 1.0f, rand(k + 3, 1), 0, Draw.argb(0.95f, 0x9A8A70), 0);
                }
                // The cracks in front show between ticks 1 and 3, fade from 12 to 30, and shift
                // from pale to amber between ticks 1 and 6.
                float crack = Draw.ramp(time, 1, 3) * (1.0f - Draw.ramp(time, 12, 30));
                if (crack > 0) {
                    ground.decal(d.add(Tex.CRACK_GLOW), base.subtract(fwd.scale(0.9)), 1.2f,
                            rand(k + 3, 2) * 6, Tex.FULL, Draw.argb(0.85f * crack,
                                    Draw.lerpRgb(0xFFE0A0, 0xE0A040, Draw.ramp(time, 1, 6))));
                }
                // Each spike's dust ring starts with that spike's delay.
                EpicA.dustRing(d, seed + k * 5L, base.subtract(fwd.scale(0.8)), time - Math.abs(k) * 0.7f,
                        6, 2, 14, 0x8A7A60, 0.55f);
            }
            // Collapse: rubble and dust over the last ticks.
            float since = time - (life - 4);
            // The rubble burst only starts at life − 4, and its Debris is created on that frame.
            if (since >= 0) {
                if (rubble == null) {
                    rubble = new Debris(level, pos.add(0, 1.2, 0), seed + 7, 20, 0.12f, 0.2f, 0.22f);
                }
                rubble.draw(d, since, 1.0f);
                EpicA.dustRing(d, seed + 11, pos, since, 12, size * 0.7f, 16, 0x8A7A60, 0.6f);
            }
        }

        /**
         * A rock spike erupting from the ground. Without a floor to grow from
         * only cracks, sparks and a dust shell are drawn.
         */
        private void pillar(Draw d) {
            float time = time(d);
            Ending e = end();
            Vec3 hitAt = hitAt();
            if (ground == null) {
                ground = Ground.sample(level, hitAt, 3, 10);
            }
            if (debris == null) {
                debris = new Debris(level, hitAt, seed, 20, 0.22f, 0.55f, 0.2f);
            }
            // A rock is only grown when the patch has ground and the ending is a floor. Otherwise
            // base comes from the ending itself.
            boolean rock = ground.grounded() && e.floor();
            Vec3 base = rock ? ground.on(hitAt.x, hitAt.z, -0.2) : e.out(0.3f);
            // The spike springs up over 3 ticks, overshooting, and sinks back between ticks 10 and
            // 26.
            float up = Draw.easeOutBack(Draw.ramp(time, 0, 3)) * (1.0f - Draw.easeIn(Draw.ramp(time, 10, 26)));
            if (rock && up > 0.01f) {
                d.solid(Tex.ROCK_FACE).pyramid(base, 1.05f, 3.2f * up, 5, rand(0, 1) * 3, 1.0f, 0, 0,
                        Draw.argb(0.97f, 0x9A8A70), 0);
            }
            // Both crack decals share one seeded rotation. The plain crack fades between 16 and
            // 30, the glowing one between 2 and 14.
            e.decal(d.alpha(Tex.CRACK), 2.1f, rand(0, 2) * 6,
                    Draw.argb(0.85f * (1.0f - Draw.ramp(time, 16, 30)), 0xFFFFFF));
            e.decal(d.add(Tex.CRACK_GLOW), 1.9f, rand(0, 2) * 6,
                    Draw.argb(0.8f * (1.0f - Draw.ramp(time, 2, 14)), 0xE0A040));
            if (time < 4) {
                // The bloom fades from 1 to 0 over the first 4 ticks.
                EpicA.bloom(d, base.add(0, 0.3, 0), 0.5f, 0xE0A040, 1.0f - time / 4);
            }
            e.spray(d, Tex.SPARK, true, seed + 5, time, 12, 14, 2.2f, 0.06f, 0xE0A040, 0.8f);
            // Without a rock the dust shell stands in for the eruption.
            if (!rock) {
                e.shell(d, seed + 6, time, 10, 12, 1.4f, 0xC8B890, 0.8f);
            }
            debris.draw(d, time, 1.0f);
            EpicA.dustRing(d, seed + 2, hitAt, time, 12, 3, 16, 0x8A7A60, 0.65f);
        }

        /** Stone spikes around the entity's feet, crumbling at the end. */
        private void cuffs(Draw d) {
            // The cuffs follow the entity and draw nothing without it.
            Entity e = entity();
            if (e == null) {
                return;
            }
            float time = time(d);
            Vec3 at = feet(e, d, pos);
            // The spikes stand 0.15 beyond half the body width.
            float w = e.getBbWidth() * 0.5f + 0.15f;
            // They spring up over 3 ticks and sink over the last 5.
            float up = Draw.easeOutBack(Draw.ramp(time, 0, 3)) * (1.0f - Draw.easeIn(Draw.ramp(time, life - 5, life)));
            boolean inside = viewedFromInside(d, e);
            for (int i = 0; i < 6; i++) {
                // Six spikes 60° apart, each twisted by up to 0.4 rad.
                float ang = i * 6.2831855f / 6 + rand(i, 1) * 0.4f;
                Vec3 base = at.add(Mth.cos(ang) * w, -0.15, Mth.sin(ang) * w);
                // Spikes right at the camera are skipped in first person.
                if (up > 0.01f && (!inside || base.distanceTo(d.cam) > 0.9)) {
                    // Heights run from 0.55 to 0.8, times up.
                    d.solid(Tex.ROCK_FACE).pyramid(base, 0.22f, (0.55f + 0.25f * rand(i, 2)) * up, 4,
                            ang, 1.0f, rand(i, 3), 0, Draw.argb(0.97f, 0x8A8278), 0);
                }
            }
            // The ground crack reaches full strength once up reaches 0.5 and fades as up falls.
            d.add(Tex.GLOW).ground(at.add(0, 0.05, 0), w + 0.5f, 0, Draw.argb(0.3f * up, 0x9A8A70));
            d.alpha(Tex.CRACK).ground(at.add(0, 0.04, 0), w + 0.6f, rand(0, 4) * 6,
                    Draw.argb(0.8f * Math.min(1, up * 2), 0xFFFFFF));
            // Falling gravel as the cuffs break.
            float since = time - (life - 5);
            // Gravel falls only over the last 5 ticks.
            if (since >= 0) {
                Paint.burst(since, 8, 10, 0.5f, seed, (i, f, age) -> {
                    // Each chip starts 0.5 up and falls, faster with age.
                    Vec3 p = at.add(signed(i, 5) * w, 0.4 * (1 - f) - 0.01 * age * age + 0.1, signed(i, 6) * w);
                    Paint.sprite(d, Tex.ROCKS, false, p, 0.07f, age * 0.3f + i, GiantFx.bareRock(i), 0xFFFFFF, 1.0f - Draw.ramp(f, 0.7f, 1.0f));
                });
            }
        }

        /** A spreading crack, a ground ring, sparks and dust. */
        private void ring(Draw d) {
            float time = time(d);
            float t = Draw.ramp(time, 0, life);
            Ending e = landing();
            // The crack decal grows from half to full size over 4 ticks and fades over the last
            // 40% of life.
            e.decal(d.alpha(Tex.CRACK), size * (0.5f + 0.5f * Draw.easeOut(Draw.ramp(time, 0, 4))),
                    rand(0, 1) * 6, Draw.argb(0.8f * (1.0f - Draw.ramp(t, 0.6f, 1)), 0xFFFFFF));
            // The ring widens from 0.5 to 0.5 + size over 8 ticks, with a soft band 0.8 wide.
            float r = 0.5f + size * Draw.easeOut(Draw.ramp(time, 0, 8));
            e.ring(d.add(Tex.RING_SOFT), Math.max(0, r - 0.8f), r, 48, Draw.argb(0, 0x9A8A70),
                    Draw.argb(0.5f * (1.0f - t), 0xC8B890));
            e.spray(d, Tex.SPARK, true, seed + 3, time, 14, 12, size * 0.6f, 0.05f, 0xC8B890, 0.6f);
            // The dust ring is centred on hitAt, while the crack, ring and sparks come from the
            // landing.
            EpicA.dustRing(d, seed, hitAt(), time, 12, size, 14, 0x8A7A60, 0.5f);
        }
    }

    /**
     * A death orb gathering above the caster's head, then bursting.
     */
    static final class DeathOrb extends Effect {
        DeathOrb(Vfx.CueS2C cue) {
            super(cue);
        }

        /** How long it gathers before it bursts. */
        private float gather() {
            // param is the gather time in ticks, with at least 1.
            return Math.max(1, param);
        }

        @Override
        protected void update() {
            // The burst fires when age equals the truncated gather time; render uses the unrounded
            // value.
            if (age == (int) gather()) {
                Shake.add(pos, 1.2f, 12);
                Screen.burst(0xE8D890).at(pos, 24).strength(0.4f).time(0, 1, 0).play();
                Screen.fov(5).at(pos, 24).time(0, 1, 7).play();
            }
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            // The orb follows the caster and draws nothing without it.
            if (e == null) {
                return;
            }
            float time = time(d);
            // t is negative while gathering and counts ticks after the burst.
            float t = time - gather();
            boolean inside = viewedFromInside(d, e);
            // The orb sits above the eyes by 0.9 × (height / 1.8), 0.9 for a 1.8-high body, and
            // 0.3 forward along the horizontal view.
            Vec3 c = e.getEyePosition(d.partialTick).add(0, 0.9 * e.getBbHeight() / 1.8, 0)
                    .add(EvolvedFxA.horizontal(e.getViewVector(d.partialTick)).scale(0.3));
            // Grows over the gather, then shrinks away right after the burst.
            float r = 0.9f * Draw.easeOut(Draw.ramp(time, 0, gather()))
                    * (1.0f - Draw.easeIn(Draw.ramp(t, 0, 2)));
            // In the inside view every part is dimmed to 0.6.
            float k = inside ? 0.6f : 1.0f;
            // The orb grows to 0.9 over the gather and collapses within 2 ticks of the burst. Once
            // it is that small, the smoke and sparks stop with it.
            if (r > 0.02f) {
                Volume.layered(d, c, r, 0xE8D890, MUSTARD, MUSTARD_DARK, 0.9f * k);
                // Smoke rising off the orb.
                Paint.stream(time, 0.35f, 10, gather(), (i, f, age) -> {
                    // Smoke rises 0.9 above the orb within a ±0.3 square.
                    Vec3 p = c.add(signed(i, 1) * 0.3, f * 0.9, signed(i, 2) * 0.3);
                    Paint.sprite(d, Tex.SMOKE, false, p, 0.2f + 0.3f * f, i,
                            (int) (f * 15), 0x4A3A20, 0.5f * Draw.hump(f) * k);
                });
                // Sparks drawn in toward it.
                Paint.stream(time, 0.15f, 4, gather(), (i, f, age) -> {
                    // Sparks start 1.6 out along seeded directions and are drawn in, easing in,
                    // until they reach the centre.
                    Vec3 p = c.add(Draw.dir(seed, i).scale(1.6 * (1.0f - Draw.easeIn(f))));
                    d.add(Tex.SPARK).sprite(p, 0.07f, 0,
                            Draw.argb(0.9f * Draw.hump(f) * EvolvedFxA.nearFade(d, p, 0.6f, 1.5f), MUSTARD));
                });
            }
            // The burst: a flash and a bloom.
            if (t >= 0 && t < 6) {
                // The flash lasts 6 ticks after the burst. The bloom's strength reaches 0 at tick
                // 4.
                Paint.flash(d, c, 2.0f, MUSTARD, (1.0f - t / 6) * k);
                EpicA.bloom(d, c, 0.6f, MUSTARD, (1.0f - t / 4) * k);
            }
        }
    }

    /** The death bullet: a dark core with a short smoky trail. */
    static final class DeathBullet extends Flyer {
        DeathBullet(Vfx.CueS2C cue) {
            // The constructor hands 10 to Flyer unchanged.
            super(cue, 10);
        }

        @Override
        protected void render(Draw d) {
            float a = alive(d);
            float time = time(d);
            Vec3 h = head(d);
            float near = EvolvedFxA.nearFade(d, h, 0.8f, 2.0f);
            // A dark smoky trail with a thinner mustard one over it.
            ribbon(d, Tex.STREAM, false, 3, 0.1f, 0x665037, 0.75f * a);
            ribbon(d, Tex.STREAM, true, 3, 0.07f, MUSTARD, 0.5f * a);
            // At most the first three path points get a puff, each larger, fainter and on a later
            // frame than the one before.
            for (int i = 0; i < Math.min(3, path.size()); i++) {
                Vec3 p = path.get(i);
                float k = 1.0f - i / 3.0f;
                Paint.sprite(d, Tex.SMOKE, false, p, 0.16f + 0.12f * (1 - k), i + time * 0.02f,
                        (int) ((1 - k) * 15), 0x665037, 0.7f * k * a);
            }
            // After landing only the trail and puffs remain.
            if (landed) {
                return;
            }
            // The core: a dark disc under a glow, with a bright centre.
            d.alpha(Tex.GLOW_CORE).sprite(h, 0.32f, 0, Draw.argb(0.95f * a * near, MUSTARD));
            d.add(Tex.GLOW).sprite(h, 0.7f, 0, Draw.argb(0.5f * a * near, MUSTARD));
            // The bright centre goes through the top pass over the dark disc and the glow.
            d.top(Tex.GLOW_CORE).sprite(h, 0.13f, 0, Draw.argb(0.9f * a * near, 0xF4ECC0));
        }
    }

    /** A thrown stone with a trail of dust. */
    static final class StoneShot extends Flyer {
        StoneShot(Vfx.CueS2C cue) {
            super(cue, 6);
        }

        @Override
        protected void render(Draw d) {
            float a = alive(d);
            float time = time(d);
            Vec3 h = head(d);
            // Dust puffs at every path point after the first, growing and fading with the index.
            for (int i = 1; i < path.size(); i++) {
                float k = 1.0f - (float) i / path.size();
                Paint.sprite(d, Tex.SMOKE, false, path.get(i), 0.12f + 0.12f * (1 - k), i,
                        (int) ((1 - k) * 15), 0x8A7A60, 0.35f * k * a);
            }
            if (landed) {
                return;
            }
            float near = EvolvedFxA.nearFade(d, h, 0.6f, 1.6f);
            // seed & 7 picks one of eight rock frames per shot, so one shot keeps the same rock
            // for its whole flight.
            Paint.sprite(d, Tex.ROCKS, false, h, 0.32f, time * 0.7f,
                    GiantFx.bareRock((int) (seed & 7)), 0xFFFFFF, a * near);
            // The amber glow pulses between 0.7 and 1.0 of its strength.
            d.add(Tex.GLOW).sprite(h, 0.5f, 0, Draw.argb(0.5f * a * near * (0.7f + 0.3f * Mth.sin(time * 2)), STONE_AMBER));
        }
    }

    /** Three stones rising from the ground in front of the caster to the fist. */
    static final class StoneRise extends Effect {
        StoneRise(Vfx.CueS2C cue) {
            super(cue);
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            // The stones follow the caster and draw nothing without it.
            if (e == null) {
                return;
            }
            float time = time(d);
            boolean inside = viewedFromInside(d, e);
            Vec3 at = feet(e, d, pos);
            Vec3 look = EvolvedFxA.horizontal(e.getViewVector(d.partialTick));
            Vec3 side = new Vec3(-look.z, 0, look.x);
            // The stones travel in 1.5 ticks and fade out over the last tick of life.
            float q = Draw.easeOut(Draw.ramp(time, 0, 1.5f));
            float fade = 1.0f - Draw.ramp(time, life - 1, life);
            Vec3 hand = EvolvedFxA.fistAt(e, d.partialTick, inside);
            // Each stone arcs up from the ground to a spot beside the hand.
            for (int k = -1; k <= 1; k++) {
                // They start 0.6 ahead of the feet, 0.6 apart across the view.
                Vec3 from = at.add(side.scale(k * 0.6)).add(look.scale(0.6));
                // They end beside the fist, 0.2 apart, with the outer two 0.12 higher, and bob
                // slightly once there.
                Vec3 to = hand.add(side.scale(0.2 * k)).add(0, 0.12 * Math.abs(k), 0)
                        .add(0, 0.02 * Mth.sin(time * 2 + k), 0);
                // The hump lifts each stone 0.3 at mid-flight, so the path arcs.
                Vec3 p = from.lerp(to, q).add(0, 0.3 * Draw.hump(q), 0);
                // In the inside view stones within 0.6 of the camera are skipped.
                if (inside && p.distanceTo(d.cam) < 0.6) {
                    continue;
                }
                Paint.sprite(d, Tex.ROCKS, false, p, 0.18f, time * (0.8f + 0.2f * k),
                        GiantFx.bareRock(k + 4), 0xFFFFFF, fade);
                d.add(Tex.GLOW).sprite(p, 0.3f, 0, Draw.argb(0.5f * fade, STONE_AMBER));
            }
            // The dust ring marks the spot 0.6 ahead of the feet where the stones come from.
            EpicA.dustRing(d, seed, at.add(look.scale(0.6)), time, 6, 1.0f, 10, 0x8A7A60, 0.45f);
        }
    }

    /**
     * Thunder breath, by {@code param}: 0 charges at the mouth, 1 is the bolt,
     * 2 is the heavy bolt with screen effects.
     */
    static final class ThunderBreath extends Effect {
        ThunderBreath(Vfx.CueS2C cue) {
            super(cue);
            // Only style 2 shakes, kicks and changes the screen, all at creation.
            if ((int) param == 2) {
                Shake.add(pos, 1.2f, 10);
                // The kick pushes back against dir, or down when dir is zero.
                Shake.kick(pos, dir.lengthSqr() < 1.0e-6 ? EpicA.DOWN : dir.normalize().scale(-1), 1.6f, 6);
                Screen.burst(0xE8E0FF).at(pos, 24).strength(0.45f).time(0, 1, 0).play();
                Screen.flash(0xE8E0FF).at(pos.add(dir), 24).strength(0.30f).time(0, 1, 3).play();
                Screen.gloom(0x07040C).at(pos, 28).strength(0.25f).time(0, 6, 12).play();
            }
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            int style = (int) param;
            // Style 0 is the charge; any other style falls through to the bolt.
            if (style == 0) {
                // Charging: a growing glow with short bolts at the mouth.
                Entity e = entity();
                if (e == null) {
                    return;
                }
                boolean inside = viewedFromInside(d, e);
                // In the inside view the mouth point moves a full block ahead so it sits in front
                // of the camera.
                Vec3 mouth = e.getEyePosition(d.partialTick)
                        .add(e.getViewVector(d.partialTick).scale(inside ? 1.0 : 0.45)).subtract(0, 0.15, 0);
                // The charge grows over the whole life and is halved in the inside view.
                float g = Draw.ramp(time, 0, life) * (inside ? 0.5f : 1);
                // The dark backing scales with daylight and is gone at night.
                d.dark(Tex.GLOW).sprite(mouth, 1.0f + 0.8f * g, 0,
                        Draw.argb(0.5f * g * DisintegrationFx.daylight(level), 0x07040C));
                d.add(Tex.GLOW).sprite(mouth, 0.9f + 0.8f * g, 0,
                        Draw.argb(0.85f * g, THUNDER));
                d.top(Tex.GLOW_CORE).sprite(mouth, 0.2f + 0.2f * g, 0,
                        Draw.argb(0.9f * g, 0xE8D8FF));
                int tick = (int) time;
                for (int k = 0; k < 3; k++) {
                    // Bolts reseed every whole tick and reach from 0.5 to 0.9 as the charge grows.
                    Vec3 end = mouth.add(Draw.dir(seed + tick, k).scale(0.5 + 0.4 * g));
                    Bolt.strike(d, seed + k * 13L + tick, tick, mouth, end, 1, 0.03f,
                            THUNDER, 0.8f * g, true);
                }
                return;
            }
            Vec3 to = pos.add(dir);
            // The bolt fades over the second half of life and flickers fast, between 0.5 and 1.0
            // of its strength.
            float a = (1.0f - Draw.ramp(time, life * 0.5f, life)) * (0.75f + 0.25f * Mth.sin(time * 9));
            // Style 2 gets a bolt twice as wide; any other non-zero style is drawn like style 1.
            Bolt.strike(d, seed, (int) time, pos, to, 1, style == 2 ? 0.3f : 0.15f, THUNDER, a, true);
            if (style == 2) {
                // Only the heavy bolt adds a thinner pale bolt with its own seed over the main
                // one.
                Bolt.strike(d, seed + 77, (int) time, pos, to, 1, 0.1f, 0xD8C8FF, 0.6f * a, false);
            }
            if (style == 2 && time < 4) {
                // A bloom at the start for the first 4 ticks, heavy style only.
                EpicA.bloom(d, pos, 0.5f, THUNDER, 1.0f - time / 4);
            }
        }
    }

    /**
     * Three concentric barrier layers growing one after another. Layers that
     * have popped (see {@link LayerPop}) are no longer drawn.
     */
    static final class MultiBarrier extends Effect {
        MultiBarrier(Vfx.CueS2C cue) {
            // The constructor clears this entity's popped bits, so a new barrier starts with all
            // three layers.
            super(cue);
            // A fresh barrier: no layer has popped yet.
            POPPED.remove(cue.entity());
        }

        @Override
        protected boolean fadesOnEnd() {
            // render multiplies its alpha by ending(d).
            return true;
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            // The barrier follows the entity and draws nothing without it.
            if (e == null) {
                return;
            }
            float time = time(d);
            // Fades in over 4 ticks and out over the last 10.
            float a = Draw.window(time, 0, 4, life - 10, life) * ending(d);
            Vec3 c = middle(e, d, pos);
            // Base radius: for a 1.8 × 0.6 body, max(1.08, 0.6) + 0.15 = 1.23.
            float base = Math.max(e.getBbHeight() * 0.6f, e.getBbWidth()) + 0.15f;
            // The camera counts as inside when it is within 0.6 of the innermost shell, not by
            // viewedFromInside.
            boolean inside = d.dist(c) < base + 0.6f;
            // Bit k set means layer k has popped (set by LayerPop); with no entry all layers are
            // drawn.
            int popped = POPPED.getOrDefault(entityId, 0);
            for (int k = 0; k < 3; k++) {
                // Popped layers are skipped, but their growth and timing are left alone, so the
                // other layers stay in place.
                if ((popped & (1 << k)) != 0) {
                    continue;
                }
                // Layers start 2 ticks apart and grow over 5 ticks each; easeOutBack overshoots
                // briefly before settling.
                float grow = Draw.easeOutBack(Draw.ramp(time, k * 2, k * 2 + 5));
                if (grow <= 0) {
                    continue;
                }
                // Each layer is 0.15 wider than the one inside it.
                float r = (base + 0.15f * k) * grow;
                // Brighter while the layer forms.
                float form = 1.0f + 2.0f * (1.0f - Draw.ramp(time, k * 2 + 3, k * 2 + 10));
                // While a layer forms it is drawn up to 3 times brighter, falling back to normal
                // between k × 2 + 3 and k × 2 + 10. In the inside view the shell is dimmed to 0.4
                // and gets the opposite final flag.
                d.add(Tex.ENERGY).sphere(c, r, 10, 24, false,
                        time * 0.005f * (k + 1), 2, 0.2f * k, 1.0f,
                        Draw.argb(0.22f * a * form * (inside ? 0.4f : 1.0f), LAYER[k]), 0.97f, !inside);
                // Each layer's rings get their own tilt: (−0.3, 1, 0), (0, 1, 0.2) and (0.3, 1,
                // 0.4) before normalizing.
                Vec3 tilt = new Vec3(0.3 * (k - 1), 1, 0.2 * k).normalize();
                // A dark ring under a bright one, the dark one only by day.
                EpicA.torus(d, d.alpha(Tex.BEAM), c, tilt, r, 0.05f, 32, 3, 0.5f, 0,
                        Draw.argb(0.35f * a * DisintegrationFx.daylight(level), 0x1A1A22), 0);
                // Neighbouring layers' rings turn in opposite directions.
                EpicA.torus(d, d.add(Tex.ENERGY), c, tilt, r, 0.04f, 32, 3,
                        time * 0.02f * (k % 2 == 0 ? 1 : -1), 4, Draw.argb(0.85f * a, LAYER[k]), 0.4f);
            }
        }
    }

    /** One barrier layer popping: a flash of the shell and spikes flying off. */
    static final class LayerPop extends Effect {
        LayerPop(Vfx.CueS2C cue) {
            super(cue);
            // The layer index is param clamped to 0..2 and its bit is ORed into the entity's
            // entry. param 1 adds bit value 2, and param 7 is clamped to layer 2, bit value 4.
            POPPED.merge(cue.entity(), 1 << Mth.clamp((int) cue.param(), 0, 2), (a, b) -> a | b);
            // Both hit-stop calls, the burst and the kick run once, at creation.
            HitStop.freeze(cue.entity(), 1);
            HitStop.white(cue.entity(), 1);
            // The burst takes the colour of the layer that popped.
            Screen.burst(LAYER[Mth.clamp((int) cue.param(), 0, 2)]).at(cue.pos(), 16).strength(0.3f).time(0, 1, 0).play();
            Shake.kick(cue.pos(), EpicA.DOWN, 0.8f, 5);
        }

        @Override
        protected void render(Draw d) {
            // hitAt only serves as the fallback centre for middle.
            Vec3 hitAt = landing().clear(pos, 0.5f);
            Entity e = entity();
            // No entity, no drawing; the bit set in the constructor stays regardless.
            if (e == null) {
                return;
            }
            float time = time(d);
            // The same clamp as the constructor, so the drawn layer matches the bit that was set.
            int k = Mth.clamp((int) param, 0, 2);
            Vec3 c = middle(e, d, hitAt);
            // The same radius MultiBarrier gives layer k at full growth, so the flash covers the
            // layer that vanished.
            float r = Math.max(e.getBbHeight() * 0.6f, e.getBbWidth()) + 0.15f + 0.15f * k;
            boolean inside = d.dist(c) < r + 0.6f;
            // The shell flashes for 4 ticks.
            float flash = 1.0f - Draw.ramp(time, 0, 4);
            if (flash > 0) {
                d.add(Tex.ENERGY).sphere(c, r, 10, 24, false, 0, 2, 0, 1,
                        Draw.argb(0.6f * flash * (inside ? 0.4f : 1.0f), LAYER[k]), 0.97f, !inside);
            }
            // Spikes flying out from the shell and dropping.
            Paint.burst(time, 18, 14, 0.5f, seed, (i, f, age) -> {
                Vec3 dv = Draw.dir(seed, i);
                // Spikes fly 0.9 past the shell and drop 0.3 f², so they curve down as they go.
                Vec3 root = c.add(dv.scale(r + 0.9 * f)).add(0, -0.3 * f * f, 0);
                Vec3 tip = root.add(dv.scale(0.24));
                float fa = (1.0f - f) * EvolvedFxA.nearFade(d, root, 0.8f, 1.8f);
                // The spikes run from the layer colour at the root to faint white at the tip.
                EpicA.fang(d.add(Tex.BEAM), root, tip, 0.07f,
                        Draw.argb(0.85f * fa, LAYER[k]), Draw.argb(0.3f * fa, 0xFFFFFF));
            });
        }
    }

    /**
     * The dragon eye: a ring with orbiting eye glyphs around the target, and
     * glowing eyes on the reader's face.
     */
    static final class DragonEye extends Effect {
        DragonEye(Vfx.CueS2C cue) {
            super(cue);
            // Only the reader gets the vignette. Its hold is life − 12 ticks, with at least 4.
            if (mine(cue.entity())) {
                Screen.vignette(EYE_GOLD).strength(0.22f).time(3, Math.max(4, cue.life() - 12), 8).play();
            }
        }

        @Override
        protected void render(Draw d) {
            float time = time(d);
            // Fades in over 4 ticks and out over the last 8.
            float a = Draw.window(time, 0, 4, life - 8, life);
            Entity reader = entity();
            Entity read = target();
            if (read != null) {
                Vec3 mid = middle(read, d, pos);
                // The ring radius is half the target's width plus 0.25, held between 0.45 and 0.6.
                float w = Mth.clamp(read.getBbWidth() * 0.5f + 0.25f, 0.45f, 0.6f);
                // Full strength for the reader, half for everyone else.
                boolean mineToo = d.viewerId == entityId;
                // viewerId is compared with the reader's id, not the target's.
                float k = a * (mineToo ? 1.0f : 0.5f);
                // The ring's tilt wobbles slowly around the vertical.
                Vec3 tilt = new Vec3(0.2 * Mth.sin(time * 0.05f), 1, 0.2 * Mth.cos(time * 0.05f)).normalize();
                EpicA.torus(d, d.add(Tex.ENERGY), mid, tilt, w, 0.03f, 40, 3, time * 0.03f, 4,
                        Draw.argb(0.8f * k, EYE_GOLD), 0.4f);
                // Four eye glyphs orbit on the ring.
                Glyphs.orbit(d, Tex.EYE, mid, tilt, w, 4, time * 0.04f, 0.28f, EYE_GOLD, 0.7f * k);
                // A ring closing in on the target at the start.
                float lock = 1.0f - Draw.ramp(time, 0, 6);
                // For the first 6 ticks a second ring closes from 2.5 w down to w.
                if (lock > 0) {
                    EpicA.torus(d, d.add(Tex.ENERGY), mid, tilt, w * (1.0f + 1.5f * lock),
                            0.05f, 40, 3, 0, 4, Draw.argb(0.6f * lock * k, EYE_GOLD), 0.4f);
                }
            }
            // Glowing eyes on the reader, hidden in first person.
            if (reader != null && !viewedFromInside(d, reader) && time < 24) {
                // The reader's eyes sit ahead of the eye position by 0.45 of the body width.
                Vec3 look = reader.getViewVector(d.partialTick);
                Vec3 eye = reader.getEyePosition(d.partialTick).add(look.scale(reader.getBbWidth() * 0.45));
                Vec3 side = new Vec3(-look.z, 0, look.x);
                // Looking straight up or down leaves side too short, and X is used instead.
                side = side.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : side.normalize();
                // The eyes fade between ticks 12 and 24, and the check above stops them at 24.
                float g = 1.0f - Draw.ramp(time, 12, 24);
                for (int s = -1; s <= 1; s += 2) {
                    Vec3 p = eye.add(side.scale(s * reader.getBbWidth() * 0.16));
                    d.add(Tex.GLOW).sprite(p, 0.14f, 0, Draw.argb(0.7f * g, EYE_GOLD));
                    // The two eyes sit ±0.16 body widths apart.
                    d.top(Tex.GLOW_CORE).sprite(p.x, p.y, p.z, 0.025f, 0.06f, 0,
                            Tex.FULL, Draw.argb(0.95f * g, 0xFFF0B0));
                }
            }
        }
    }

    /**
     * Star veins: six glowing veins crawl along the ground toward the caster,
     * light streams into the chest, and after the draw a spiral climbs the
     * body and bursts.
     */
    static final class Starvein extends Effect {
        private Ground.@Nullable Patch ground;

        Starvein(Vfx.CueS2C cue) {
            super(cue);
        }

        @Override
        protected boolean fadesOnEnd() {
            // render multiplies its alpha by ending(d).
            return true;
        }

        /** How long the veins draw in before the burst. */
        private float draw() {
            // param is the draw time in ticks, with at least 1.
            return Math.max(1, param);
        }

        @Override
        protected void update() {
            // The burst fires once when age reaches the truncated draw time. Everyone near gets
            // the burst and flash, the local player alone the vignette.
            if (age == (int) draw()) {
                Shake.add(pos, 0.9f, 10);
                Screen.burst(0xE8F0B0).at(pos, 24).strength(0.42f).time(0, 1, 0).play();
                Screen.flash(0xE8F0B0).at(pos, 20).strength(0.25f).time(0, 1, 4).play();
                if (mine(entityId)) {
                    Screen.vignette(VEIN).strength(0.25f).time(2, 6, 12).play();
                }
                EpicA.linger(pos, 2.4f, 5, seed).aftershock(VEIN, 0.6f)
                        .cracks(Tex.CRACK_GLOW, VEIN, 0.5f).play();
            }
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            // The veins follow the caster and draw nothing without it.
            if (e == null) {
                return;
            }
            float time = time(d);
            // t is negative while the veins draw in.
            float t = time - draw();
            float a = Draw.window(time, 0, 2, life - 10, life) * ending(d);
            Vec3 at = feet(e, d, pos);
            float w = e.getBbWidth();
            float h = e.getBbHeight();
            boolean inside = viewedFromInside(d, e);
            // The veins follow the ground surface.
            if (ground == null) {
                // Sampled once around the starting pos; the veins span 8 blocks, inside the
                // sampled area.
                ground = Ground.sample(level, pos, 9, 18);
            }
            // During the draw reach grows from 0 to 1, easing in; afterwards it stays 1.
            float reach = t < 0 ? Draw.easeIn(Draw.ramp(time, 0, draw())) : 1;
            // During the draw glow is 1. Afterwards it pulses between 0.1 and 0.6.
            float glow = t < 0 ? 1 : 0.35f + 0.25f * Mth.sin(time * 0.3f);
            // Six veins 60° apart, each turned by up to 0.5 rad.
            for (int k = 0; k < 6; k++) {
                float ang = k * 6.2831855f / 6 + rand(k, 1) * 0.5f;
                int n = 14;
                var pts = new Vec3[n];
                var hw = new float[n];
                var al = new float[n];
                var col = new int[n];
                var dark = new int[n];
                for (int i = 0; i < n; i++) {
                    // q = 0 is the rim, 8 blocks out, and q = 1 is at the feet.
                    float q = (float) i / (n - 1);
                    float dist = 8 * (1 - q);
                    // The wobble swings up to 0.5 sideways at the rim and shrinks to nothing at
                    // the feet.
                    float wob = 0.5f * Mth.sin(q * 7 + k * 2) * (1 - q);
                    double x = at.x + Mth.cos(ang) * dist + Mth.cos(ang + 1.5707964f) * wob;
                    double z = at.z + Mth.sin(ang) * dist + Mth.sin(ang + 1.5707964f) * wob;
                    // Each point is placed on the sampled ground 0.06 above it.
                    pts[i] = ground.on(x, z, 0.06);
                    // Lit from the rim inward as far as the vein has reached.
                    float lit = Draw.ramp(q, 0, 0.1f) * (q <= reach ? 1 : 0)
                            * (t < 0 ? Draw.ramp(reach - q, 0, 0.3f) * 0.6f + 0.4f : 1);
                    // Veins thicken from 0.07 at the rim to 0.12 at the feet.
                    hw[i] = 0.07f + 0.05f * q;
                    // The texture coordinate scrolls at 0.2 per tick.
                    al[i] = q * 3 - time * 0.2f;
                    col[i] = Draw.argb(0.85f * a * glow * lit, VEIN);
                    dark[i] = Draw.argb(0.5f * a * lit, VEIN_DARK);
                }
                // The dark underlay is drawn under the glowing ribbon.
                d.alpha(Tex.STREAM).ribbon(pts, n, hw, dark, al, true);
                d.add(Tex.STREAM).ribbon(pts, n, hw, col, al, true);
            }
            // The ground glow at the feet pulses with the veins.
            d.add(Tex.GLOW).ground(at.add(0, 0.05, 0), w + 0.9f, 0, Draw.argb(0.45f * a * glow, VEIN));
            // Streaks flowing into the chest.
            float inflow = a * (1.0f - Draw.ramp(t, 4, 12));
            // Inflow runs through the draw and ends between t 4 and 12.
            if (inflow > 0.01f) {
                Vec3 sternum = at.add(0, h * 0.68, 0);
                for (int k = 0; k < 7; k++) {
                    // Each streak cycles once every 1 / 0.11 ≈ 9 ticks, and the seven are
                    // staggered by a seventh of a cycle.
                    float q = (time * 0.11f + k / 7f) % 1.0f;
                    float ang = k * 6.2831855f / 7 + rand(k, 21) * 0.6f;
                    // Streaks start 2 to 3 blocks from the chest, within ±0.3 of its height.
                    float far = 2.0f + rand(k, 22);
                    Vec3 from = sternum.add(Mth.cos(ang) * far, (rand(k, 23) - 0.5f) * 0.6,
                            Mth.sin(ang) * far);
                    // They ease in toward the sternum while their direction stays fixed, pointing
                    // at it.
                    Vec3 p = from.lerp(sternum, Draw.easeIn(q));
                    Vec3 vel = sternum.subtract(from).normalize();
                    float fa = inflow * Draw.hump(q) * (inside ? EvolvedFxA.nearFade(d, p, 0.8f, 1.8f) : 1);
                    // A wide teal streak with a thinner pale one over it.
                    Paint.along(d, Tex.STREAK, true, p, vel, 0.45f, 0.09f, 0x60DACC, 0.7f * fa);
                    Paint.along(d, Tex.STREAK, true, p, vel, 0.35f, 0.04f, 0xDDFBFF, fa);
                }
                if (!inside) {
                    d.add(Tex.GLOW).sprite(sternum, 0.5f, 0, Draw.argb(0.5f * inflow, 0xDDFBFF));
                }
            }
            // Nothing past this point is drawn during the draw.
            if (t < 0) {
                return;
            }
            // After the draw: a spiral climbing the body and a burst at the chest.
            float climb = Draw.easeOut(Draw.ramp(t, 0, 6));
            // The burst peaks between t 4 and 6 and fades by 12.
            float burst = Draw.window(t, 4, 6, 6, 12);
            // In the inside view the spiral and burst would surround the camera, so they are
            // skipped.
            if (!inside) {
                for (int k = 0; k < 2; k++) {
                    // The spiral climbs to 0.75 of the body height over 6 ticks, never shorter
                    // than 5% of it, and fades between t 10 and 20.
                    Volume.helix(d, d.add(Tex.STREAM), at, Draw.UP, h * 0.75f * Math.max(0.05f, climb),
                            w * 0.6f, w * 0.45f, 1.5f, k * (float) Math.PI + time * 0.4f, 18, 0.06f, 0.04f,
                            VEIN, 0.8f * a * (1.0f - Draw.ramp(t, 10, 20)), time * 0.3f);
                }
                if (burst > 0) {
                    Paint.flash(d, at.add(0, h * 0.7, 0), 1.8f, VEIN, burst);
                    EpicA.bloom(d, at.add(0, h * 0.7, 0), 0.5f, VEIN, burst);
                }
            }
            // The sparks keep coming until life − 10.
            Paint.stream(time, 1.2f, 18, life - 10, (i, f, age) -> {
                Vec3 p = at.add(signed(i, 3) * w * 0.6, h * rand(i, 4) + f * 1.1, signed(i, 5) * w * 0.6);
                // In the inside view sparks within 1.0 of the camera are skipped.
                if (inside && p.distanceTo(d.cam) < 1.0) {
                    return;
                }
                d.add(Tex.SPARK).sprite(p, 0.07f, 0, Draw.argb(0.8f * Draw.hump(f) * a, VEIN));
            });
        }
    }

    /**
     * The star fang. While it has no speed it charges at the fist with
     * after-images of the body; once it flies it draws a short beam, rings
     * along its path and three fangs around the head.
     */
    static final class Starfang extends Flyer {
        /** After-images of the caster while charging. */
        private final Afterimages trailBody = new Afterimages(8);

        Starfang(Vfx.CueS2C cue) {
            // The constructor hands 10 to Flyer unchanged.
            super(cue, 10);
        }

        @Override
        protected void update() {
            // Flyer's own update runs before the charge and launch steps.
            super.update();
            Entity e = entity();
            // Body after-images are recorded only while charging and the entity exists.
            if (speed < 1.0e-6 && e != null) {
                trailBody.record(e);
            }
            // Launch effects fire once, on tick 1, and only when the fang is moving.
            if (speed > 1.0e-6 && age == 1) {
                Shake.add(pos, 1.3f, 12);
                // The kick pushes against the flight direction.
                Shake.kick(pos, v.normalize().scale(-1), 1.8f, 7);
                Screen.burst(0xFFF5D6).at(pos, 28).strength(0.45f).time(0, 1, 0).play();
                Screen.fov(-5).at(pos, 32).time(0, 1, 6).play();
                Screen.lines(0x000000).at(pos, 32).strength(0.7f).time(0, 2, 4).play();
                // The aftershock uses the cue colour, or FANG when none was given.
                EpicA.linger(pos.add(0, -1.3, 0), 1.2f, 3, seed).smoke(0x8A7A60, 5, 0.32f)
                        .aftershock(color == 0 ? FANG : color, 0.4f).play();
            }
        }

        @Override
        protected void render(Draw d) {
            float a = alive(d);
            float time = time(d);
            // A colour of 0 means none was given.
            int col = color == 0 ? FANG : color;
            // Charge phase: everything gathers at the fist, and the return keeps the flight parts
            // out.
            if (speed < 1.0e-6) {
                Entity e = entity();
                if (e == null) {
                    return;
                }
                boolean inside = viewedFromInside(d, e);
                Vec3 fist = EvolvedFxA.fistAt(e, d.partialTick, inside);
                // The fist glow grows over the whole life.
                float g = Draw.ramp(time, 0, life);
                // In the inside view both the glow and the core are dimmed to 0.6.
                d.add(Tex.GLOW).sprite(fist, 0.4f + 0.5f * g, 0, Draw.argb(0.6f * (inside ? 0.6f : 1), col));
                d.top(Tex.GLOW_CORE).sprite(fist, 0.15f + 0.15f * g, 0, Draw.argb(0.9f * (inside ? 0.6f : 1), 0xFFF6D8));
                // Sparks start 1.2 out along seeded directions and are drawn into the fist, easing
                // in.
                Paint.stream(time, 0.15f, 3, life, (i, f, age) -> {
                    Vec3 p = fist.add(Draw.dir(seed, i).scale(1.2 * (1.0f - Draw.easeIn(f))));
                    d.add(Tex.SPARK).sprite(p, 0.06f, 0,
                            Draw.argb(0.9f * Draw.hump(f) * EvolvedFxA.nearFade(d, p, 0.5f, 1.2f), col));
                });
                if (!inside) {
                    // The body after-images are left out in the inside view.
                    trailBody.draw(d, e, 3, 1, col, 0.4f);
                }
                // The dust ring at the feet starts 3 ticks later.
                EpicA.dustRing(d, seed, feet(e, d, pos), time - 3, 8, 1.6f, 10, 0x8A7A60, 0.5f);
                return;
            }
            // A short beam from the start to the head.
            Vec3 h = head(d);
            // A velocity too short to normalize falls back to +Z for the rings and fangs.
            Vec3 n = v.lengthSqr() < 1.0e-8 ? new Vec3(0, 0, 1) : v.normalize();
            // The beam is full until tick 6 and gone by 9.
            float beam = 1.0f - Draw.ramp(time, 6, 9);
            if (beam > 0.01f) {
                // Only the start end fades near the camera.
                float nearO = EvolvedFxA.nearFade(d, pos, 0.8f, 2.0f);
                d.add(Tex.BEAM).line(pos, h, 0.42f * beam, Tex.FULL, false,
                        Draw.argb(0.6f * beam * nearO, 0xFFC15A), Draw.argb(0.75f * beam, 0xFFC15A));
                d.top(Tex.BEAM).line(pos, h, 0.14f * beam, Tex.FULL, false,
                        Draw.argb(0.95f * beam * nearO, 0xFFF5D6), Draw.argb(beam, 0xFFF5D6));
            }
            ribbon(d, Tex.STREAM, true, 10, 0.55f, col, 0.45f * a);
            // Rings along the path, wider the further back they are.
            for (int i = 2; i < path.size(); i += 3) {
                // Rings sit at every third path point from index 2, widening from about 0.8 toward
                // 1.6 and fading as the index grows.
                float k = 1.0f - (float) i / path.size();
                EpicA.torus(d, d.add(Tex.ENERGY), path.get(i), n, 0.8f + 0.8f * (1.0f - k),
                        0.055f, 24, 3, 0, 3, Draw.argb(0.45f * k * a * EvolvedFxA.nearFade(d, path.get(i), 1.0f, 2.4f), col), 0.6f);
            }
            // After landing the fangs and head glow are left out.
            if (landed) {
                return;
            }
            // Three fangs turning around the head.
            float near = EvolvedFxA.nearFade(d, h, 1.2f, 2.8f);
            // The fangs turn in the plane at right angles to the flight.
            Vec3[] b = EpicA.basis(n);
            for (int k = 0; k < 3; k++) {
                // Three fangs 120° apart, turning at 0.6 rad per tick.
                float ang = time * 0.6f + k * 6.2831855f / 3;
                Vec3 out = b[0].scale(Mth.cos(ang)).add(b[1].scale(Mth.sin(ang)));
                // Each root sits 1.2 behind the head and 0.68 out. The tips sit 0.68 ahead and
                // only 0.1 out, so the fangs close to a point in front.
                Vec3 root = h.subtract(n.scale(1.2)).add(out.scale(0.68));
                Vec3 tip = h.add(n.scale(0.68)).add(out.scale(0.1));
                // A dark fang under a bright one.
                EpicA.fang(d.alpha(Tex.BEAM_CORE), root, tip, 0.24f,
                        Draw.argb(0.8f * a * near, 0x5A3A10), Draw.argb(0.8f * a * near, 0x3A2A08));
                // A wider bright fang goes over the dark one, from the fang colour at the root to
                // pale at the tip.
                EpicA.fang(d.add(Tex.BEAM), root, tip, 0.32f,
                        Draw.argb(0.45f * a * near, col), Draw.argb(0.95f * a * near, 0xFFF6D8));
            }
            // The bloom and core mark the head over the fangs.
            EpicA.bloom(d, h, 0.45f, col, a * near);
            d.top(Tex.GLOW_CORE).sprite(h, 0.4f, 0, Draw.argb(0.95f * a * near, 0xFFF5D6));
        }
    }
}
