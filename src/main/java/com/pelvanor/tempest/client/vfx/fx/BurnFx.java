package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Burns;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.skill.SkillBurn;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

final class BurnFx {
    private BurnFx() {
    }

    static final class Burn extends Effect {
        /**
         * Field initializers run after super(s), so param is already set here. The clamp keeps
         * style a valid index into the per-style colour arrays.
         */
        private final int style = Mth.clamp((int) this.param, 0, SkillBurn.Style.values().length - 1);

        // A burning entity: upright flame cards with hotter cores, rising embers and a soft glow,
        // coloured per SkillBurn style.
        private static final int[] GLOW = {0x6A3CFF, 0xFFB040, 0xFFF0B0, 0xFF7A20, 0xFF3A10};
        /**
         * GLOW, HOT and UNDER are indexed by style, so each needs one entry per SkillBurn.Style
         * value.
         */
        private static final int[] HOT = {0xEDE2FF, 0xFFE6A0, 0xFFFFFF, 0xFFD060, 0xFF8A40};
        private static final int[] UNDER = {0x07040C, 0x5A1A04, 0x6A4A10, 0x5A1E04, 0x3A0804};
        /**
         * t is in ticks, so frame = t × 18 / 20; at t = 20 the animation is on frame 18.
         */
        private static final float FPS = 18f;
        private static final int EMBERS = 8;

        Burn(Vfx.CueS2C s) {
            super(s);
            // render draws nothing unless Burns.current(entityId, this) holds.
            Burns.start(this.entityId, this);
        }

        @Override
        protected void update() {
            Entity e = entity();
            // && binds tighter than ||. A missing or removed entity ends the burn at once, while
            // "not on fire" only counts after 6 ticks.
            if (e == null || e.isRemoved() || this.age > 6 && !e.isOnFire()) {
                this.finished = true;
                // A lingering mark, at least 0.6 wide and lasting 70, is left only when the entity
                // still exists and the burn ran past 10 ticks.
                if (e != null && this.age > 10) {
                    boolean black = this.style == SkillBurn.Style.BLACK_FLAME.ordinal();
                    EpicC.linger(e.position(), black ? EpicC.Mark.DARK : EpicC.Mark.EMBERS,
                            Math.max(0.6f, e.getBbWidth()), 70, GLOW[this.style], this.seed);
                }
            }
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            if (e == null || !Burns.current(this.entityId, this)) {
                return;
            }
            float t = time(d);
            // Fades in over 3 ticks and out over the last 8 ticks of life.
            float fade = Draw.ramp(t, 0, 3) * (1 - Draw.ramp(t, this.life - 8, this.life));
            if (fade <= 0.01f) {
                return;
            }
            int frame = (int) (t * FPS / 20f);
            // Seen from inside, only the two first-person cards are drawn and the body cards are
            // skipped.
            if (viewedFromInside(d, e)) {
                view(d, frame, fade);
                return;
            }
            Vec3 feet = feet(e, d, this.pos);
            float w = e.getBbWidth(), h = e.getBbHeight();
            // A flash ring as the burn catches.
            EpicC.peak(d, feet.add(0, h * 0.5, 0), t, (w + h) * 0.25f,
                    this.style == SkillBurn.Style.BLACK_FLAME.ordinal() ? 0x8A2BE2 : GLOW[this.style], 0.8f);
            // Flame cards in front of and behind the body, plus two flanking cards. The flanks
            // follow the camera's right vector rather than the world axes, so they never collapse
            // onto the front card's line when viewed head-on.
            double rx = d.right.x(), rz = d.right.z();
            double rl = Math.sqrt(rx * rx + rz * rz);
            // A camera right vector with almost no horizontal part falls back to the world x axis,
            // which avoids dividing by zero.
            if (rl < 1e-4) {
                rx = 1;
                rz = 0;
                rl = 1;
            }
            Vec3 side = new Vec3(rx / rl, 0, rz / rl).scale(w * 0.42);
            double tx = d.camX - feet.x, tz = d.camZ - feet.z;
            double tl = Math.sqrt(tx * tx + tz * tz);
            // With the camera straight above the feet, toCam is zero and the front and back cards
            // both sit on the feet.
            Vec3 toCam = tl < 1e-4 ? Vec3.ZERO : new Vec3(tx / tl, 0, tz / tl);
            Vec3 front = feet.add(toCam.scale(w * 0.55));
            Vec3 back = feet.subtract(toCam.scale(w * 0.35)); // behind, taller
            // Frame offsets keep the four cards from animating in step.
            sheet(d, back, w * 0.95f + 0.15f, h * 1.45f, frame + 2, 0.9f * fade);
            sheet(d, front, w * 0.8f + 0.1f, h * 1.05f, frame, fade);
            sheet(d, front.add(side), w * 0.5f, h * 0.8f, frame + 5, 0.85f * fade);
            sheet(d, front.subtract(side), w * 0.5f, h * 0.68f, frame + 11, 0.85f * fade);
            // Black Flame also gets a dark aura.
            if (this.style == SkillBurn.Style.BLACK_FLAME.ordinal()) {
                d.alpha(Tex.GLOW).sprite(feet.add(0, h * 0.6, 0), (w + h) * 0.7f, 0f,
                        Draw.argb(0.3f * fade, 0x07040C));
                d.add(Tex.GLOW).sprite(feet.add(0, h * 0.6, 0), (w + h) * 0.85f, 0f,
                        Draw.argb(0.12f * fade, GLOW[this.style]));
            } else {
                // Soft glow around the body.
                d.add(Tex.GLOW).sprite(feet.add(0, h * 0.55, 0), (w + h) * 0.75f, 0f,
                        Draw.argb(0.25f * fade, GLOW[this.style]));
            }
            // Embers that rise off the body, flecks of the hot core.
            for (int i = 0; i < EMBERS; i++) {
                // The phase wraps every 1 / 0.045 ≈ 22 ticks, and the seeded offset staggers the
                // embers.
                float ph = (t * 0.045f + rand(i, 1)) % 1f;
                Vec3 p = feet.add(signed(i, 2) * w * 0.55, h * (0.35f + 0.95f * ph), signed(i, 3) * w * 0.55);
                float a = Draw.hump(ph) * fade;
                d.add(Tex.SPARK).sprite(p, 0.05f + 0.03f * rand(i, 4), 0f,
                        Draw.argb(0.9f * a, i % 2 == 0 ? HOT[this.style] : GLOW[this.style]));
            }
        }

        // An upright flame card at the given base. Black Flame draws a dark body with a glowing
        // outline; the other styles draw a daylight under-layer, a coloured body and two hotter
        // inner cores.
        private void sheet(Draw d, Vec3 base, float rw, float rh, int frame, float fade) {
            if (this.style == SkillBurn.Style.BLACK_FLAME.ordinal()) {
                d.dark(Tex.BLACK_FLAME).upright(base.x, base.y, base.z, rw, rh,
                        Tex.BLACK_FLAME.frame(frame), Draw.argb(0.95f * fade, 0xFFFFFF));
                d.top(Tex.BLACK_FLAME_GLOW).upright(base.x, base.y, base.z, rw, rh,
                        Tex.BLACK_FLAME_GLOW.frame(frame), Draw.argb(fade, 0xFFFFFF));
                // A small highlight over the dark body so it has depth.
                d.top(Tex.FIRE).upright(base.x, base.y, base.z, rw * 0.3f, rh * 0.4f,
                        Tex.FIRE.frame(frame + 3), Draw.argb(0.55f * fade, HOT[this.style]));
                // Black Flame returns early, so it never gets the daylight under-layer or the
                // inner cores.
                return;
            }
            float day = DisintegrationFx.daylight(this.level);
            // Alpha-blended under-layer in the style's dark colour, only while there is daylight.
            if (day > 0.01f) {
                d.alpha(Tex.FIRE).upright(base.x, base.y, base.z, rw, rh, Tex.FIRE.frame(frame),
                        Draw.argb(0.6f * day * fade, UNDER[this.style]));
            }
            // The colour body.
            if (this.style == SkillBurn.Style.DRAGON.ordinal()) {
                // Pre-coloured flame frames, drawn untinted.
                d.add(Tex.FIRE_COLOR).upright(base.x, base.y, base.z, rw, rh,
                        Tex.FIRE_COLOR.frame(frame), Draw.argb(fade, 0xFFFFFF));
            } else {
                // Neutral flame frames tinted with the style's outer colour.
            d.add(Tex.FIRE).upright(base.x, base.y, base.z, rw, rh, Tex.FIRE.frame(frame),
                        Draw.argb(fade, GLOW[this.style]));
            }
            // Inner core: a narrower card in the style's hot colour.
            d.add(Tex.FIRE).upright(base.x, base.y, base.z, rw * 0.55f, rh * 0.65f, Tex.FIRE.frame(frame + 3),
                    Draw.argb(0.85f * fade, HOT[this.style]));
            // The deepest core, whitened.
            d.add(Tex.FIRE).upright(base.x, base.y, base.z, rw * 0.28f, rh * 0.38f, Tex.FIRE.frame(frame + 7),
                    Draw.argb(0.6f * fade, Draw.whiter(HOT[this.style], 0.6f)));
        }

        // First person: two small flame cards low at either side of the view.
        private void view(Draw d, int frame, float fade) {
            for (int side = -1; side <= 1; side += 2) {
                // Each card sits 0.6 ahead of the camera, 0.32 to one side and 0.62 below centre,
                // along the camera's own axes.
                double x = d.cam.x + d.look.x() * 0.6 + d.right.x() * 0.32 * side - d.up.x() * 0.62;
                double y = d.cam.y + d.look.y() * 0.6 + d.right.y() * 0.32 * side - d.up.y() * 0.62;
                double z = d.cam.z + d.look.z() * 0.6 + d.right.z() * 0.32 * side - d.up.z() * 0.62;
                // The right-hand card is 7 frames ahead so the two cards do not flicker together.
                sheet(d, new Vec3(x, y, z), 0.20f, 0.45f, frame + (side > 0 ? 7 : 0), 0.7f * fade);
            }
        }
    }

}
