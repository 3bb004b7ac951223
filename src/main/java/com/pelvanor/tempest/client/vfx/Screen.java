package com.pelvanor.tempest.client.vfx;

import com.pelvanor.tempest.PelvanorTempest;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/*
 * The whole screen.
 *
 * A set of flat overlays and camera-space post effects describing what happened to the
 * player's eyes.
 *
 * Authors say what they want seen (flash here, tint there); this folds it into one
 * flat accumulator per frame, so any number of sources combine without asking who else
 * is playing on this tick. Every pulse fades with distance from ITS OWN origin.
 *
 * Positioned pulses tail off with distance from the eye alone - never with facing.
 *
 * Accessibility rulings live HERE, in exactly one place, so no caller can forget them.
 */
public final class Screen {
    /** One effect. The strength means something different per kind. */
    public enum Kind {
        /** Flat color over the whole screen. Clamped severely, hide-lightning-flash or not. */
        FLASH,
        /** The frame inverted, blended by strength. */
        INVERT,
        /** A flat wash over everything, alpha from the strength (see {@link Draw#argb}). */
        TINT,
        /** Color creeping in from the edges. */
        VIGNETTE,
        /** Speed lines converging on a focus. */
        LINES,
        /** Zoom, degrees. The fovEffectScale slider scales it live. */
        FOV,
        /** 0 colorful world to 1 pure grayscale. */
        DESATURATE,
        /** RGB split. */
        CHROMA,
        /** A radial effect aimed at a focus point. */
        RADIAL,
        /** Distance haze. */
        HAZE,
        /** A full color cast. */
        GRADE,
        /** A dimming, capped so the scene never vanishes. */
        DARKEN,
        /** Darkening toward a color that isn't black. */
        GLOOM,
        /** Light erupting from a point in the world, drawn as a sprite centered on its focus. */
        BURST
    }

    /** The sprites. */
    private static final Identifier VIGNETTE_TEX = PelvanorTempest.id("textures/vfx/screen_vignette.png");
    private static final Identifier LINES_TEX = PelvanorTempest.id("textures/vfx/screen_speedlines.png");
    private static final Identifier BURST_TEX = PelvanorTempest.id("textures/vfx/screen_burst.png");

    /** The severe clamp on flash and burst strength. */
    private static final float FLASH_CAP = 0.85F;

    /** Flashing off: renders must be legibly DIFFERENT, not blotted out. */
    private static final float FLASH_HINT = 0.15F;

    /** The clamp lives on the HOLD too, not just the peak: the longest hold a flash or burst may have. */
    private static final int FLASH_HOLD = 2;

    /** Runaway safety: pulses are cheap, but not unlimited. */
    private static final int MAX_PULSES = 96;

    /** One effect on the books. */
    public static final class Pulse {
        private final Kind kind;
        private final int rgb;
        private float strength;
        private final @Nullable Vec3 at;
        /**
         * Where the effect is AIMED, which is not always where it stands. Defaults to
         * {@link #at}, because most effects aim at what they are.
         */
        private final @Nullable Vec3 focus;
        private final float reach;
        private final long start;
        private final int in;
        private final int out;
        private int hold;

        private Pulse(final Kind kind, final int rgb, final float strength, final @Nullable Vec3 at, final float reach, final @Nullable Vec3 focus, final long start, final int in, final int hold, final int out) {
            this.kind = kind;
            this.rgb = rgb;
            this.strength = strength;
            this.at = at;
            this.reach = reach;
            this.focus = focus;
            this.start = start;
            this.in = in;
            this.hold = hold;
            this.out = out;
        }

        /**
         * Hold for at least this many more ticks; {@link #release()} ends it. Can only
         * extend. Flashes, bursts and inverts don't take it: a held flash IS the strobe.
         */
        public Pulse keep(final int ticks) {
            if(kind == Kind.FLASH || kind == Kind.INVERT || kind == Kind.BURST)
                return this;
            // The hold counts from the end of the fade-in, so (now - start) - in is how far into
            // the hold the pulse is. Example: start 100, in 3, now 110 puts it 7 ticks in; keep(5)
            // makes hold at least 12, so 5 more ticks. Math.max means a shorter request never cuts
            // an existing hold.
            this.hold = Math.max(this.hold, (int) (now - start) - in + ticks);
            return this;
        }

        /** Change the strength while the pulse plays. */
        public Pulse strength(final float strength) {
            this.strength = strength;
            return this;
        }

        /**
         * End the hold NOW, at any phase. The pulse still fades out afterwards rather
         * than vanishing.
         */
        public void release() {
            // Sets the hold to the time already spent in it, so the fade-out begins this tick.
            // During the fade-in that time is negative and clamps to 0, so the fade-out follows
            // the fade-in directly. Math.min never lengthens a hold that has already run out.
            hold = Math.max(0, Math.min(hold, (int) (now - start) - in));
        }
    }

    private static final List<Pulse> PULSES = new ArrayList<>();
    private static long now;

    private Screen() {
    }

    /** A flash: in instantly, a short hold, out over a few ticks. */
    public static Builder flash(final int rgb) {
        return new Builder(Kind.FLASH, rgb, 0.6F, 0, 1, 5);
    }

    /** A burst of light; holds briefly and has no fade-out unless {@link Builder#time} gives one. */
    public static Builder burst(final int rgb) {
        return new Builder(Kind.BURST, rgb, 0.6F, 0, 1, 0);
    }

    /** Invert the whole frame; {@link Builder#time} for hold length. */
    public static Builder invert() {
        return new Builder(Kind.INVERT, 0xFFFFFF, 1F, 0, 1, 0);
    }

    public static Builder tint(final int rgb) {
        return new Builder(Kind.TINT, rgb, 0.25F, 3, 6, 10);
    }

    public static Builder vignette(final int rgb) {
        return new Builder(Kind.VIGNETTE, rgb, 0.5F, 3, 6, 10);
    }

    public static Builder lines(final int rgb) {
        return new Builder(Kind.LINES, rgb, 0.8F, 0, 3, 5);
    }

    /** Zoom in degrees. */
    public static Builder fov(final float degrees) {
        return new Builder(Kind.FOV, 0, degrees, 1, 0, 6);
    }

    public static Builder desaturate(final float amount) {
        return new Builder(Kind.DESATURATE, 0, amount, 4, 10, 10);
    }

    public static Builder chroma(final float amount) {
        return new Builder(Kind.CHROMA, 0, amount, 0, 1, 4);
    }

    public static Builder radial(final float amount) {
        return new Builder(Kind.RADIAL, 0, amount, 0, 2, 6);
    }

    /** A distance haze, drawn by {@link ScreenPost}. */
    public static Builder haze(final float amount) {
        return new Builder(Kind.HAZE, 0, amount, 6, 20, 10);
    }

    /** {@link Builder#color} for what the cast wants to impose on the world. */
    public static Builder grade(final int rgb) {
        return new Builder(Kind.GRADE, rgb, 0.4F, 6, 20, 10);
    }

    public static Builder darken(final float amount) {
        return new Builder(Kind.DARKEN, 0, amount, 6, 20, 10);
    }

    /**
     * Something settles around her: dark in a color that ISN'T black. Read through
     * {@link #gloom(float)} and {@link #gloomColor()}.
     */
    public static Builder gloom(final int rgb) {
        return new Builder(Kind.GLOOM, rgb, 0.6F, 20, 40, 40);
    }

    public static final class Builder {
        private final Kind kind;
        private int rgb;
        private float strength;
        private @Nullable Vec3 at;
        private @Nullable Vec3 focus;
        private float reach;
        private int in;
        private int hold;
        private int out;
        private int after;

        private Builder(final Kind kind, final int rgb, final float strength, final int in, final int hold, final int out) {
            this.kind = kind;
            this.rgb = rgb & 0xFFFFFF;
            this.strength = strength;
            this.in = in;
            this.hold = hold;
            this.out = out;
        }

        /** An effect happening AT a place, fading out towards reach. */
        public Builder at(final Vec3 pos, final float reach) {
            this.at = pos;
            this.reach = reach;

            // Aimed at what it stands on unless the author says otherwise.
            if(focus == null)
                this.focus = pos;

            return this;
        }

        /** Aim in the same world space as {@link #at}. Lines converge here. */
        public Builder focus(final Vec3 pos) {
            this.focus = pos;
            return this;
        }

        /** Scales the effect. Accessibility still wins over the author on the way out. */
        public Builder strength(final float strength) {
            this.strength = strength;
            return this;
        }

        public Builder color(final int rgb) {
            this.rgb = rgb & 0xFFFFFF;
            return this;
        }

        /** Start this many ticks from NOW. */
        public Builder after(final int ticks) {
            this.after = Math.max(0, ticks);
            return this;
        }

        public Builder time(final int in, final int hold, final int out) {
            this.in = Math.max(0, in);
            this.hold = Math.max(0, hold);
            this.out = Math.max(0, out);
            return this;
        }

        public Pulse play() {
            // Flash and burst holds are capped at FLASH_HOLD whatever the author asked for, so
            // time(0, 10, 3) on a flash still holds 2. An invert always holds 1 or 2 ticks, and
            // its fade-out is forced to 0 below, so it cuts off instead of fading.
            final int h = kind == Kind.FLASH || kind == Kind.BURST ? Math.min(hold, FLASH_HOLD) : kind == Kind.INVERT ? Math.max(1, Math.min(hold, 2)) : hold;
            final Pulse p = new Pulse(kind, rgb, strength, at, reach, focus, now + after, in, h, kind == Kind.INVERT ? 0 : out);

            // Past MAX_PULSES the pulse is dropped, but it is still returned. keep, strength and
            // release on it then change an object that never plays.
            if(PULSES.size() < MAX_PULSES)
                PULSES.add(p);

            return p;
        }
    }

    /**
     * Flat effect totals for the frame being drawn, folded once per frame and read by
     * every layer that asks.
     */
    private static long frameNow = -1;
    private static float framePartial = -1;
    static float flashA, invert, tintA, vigA, linesA, fovDeg, desat, chroma, radial, haze, gradeA, darken, gloomA, burstA;
    static int flashRgb, tintRgb, vigRgb, linesRgb, gradeRgb, gloomRgb, burstRgb;
    static @Nullable Vec3 linesFocus, radialFocus, burstFocus;
    private static float linesBest, radialBest;
    private static float fr, fg, fb, tr, tg, tb, vr, vg, vb, gr, gg, gb, lr, lg, lb, lw;

    /**
     * First caller per frame computes; everyone after reads the totals. Keyed on the
     * partial tick too, not just the tick count.
     */
    static void frame(final float partialTick) {
        // Keyed on both values, so each new partial tick inside the same tick refolds. Every
        // reader after the first in a frame gets the stored totals.
        if(frameNow == now && framePartial == partialTick)
            return;

        frameNow = now;
        framePartial = partialTick;
        // Every total restarts at zero each fold. Nothing carries over from the previous frame.
        flashA = invert = tintA = vigA = linesA = fovDeg = desat = chroma = radial = haze = gradeA = darken = gloomA = burstA = 0;
        burstFocus = null;
        linesFocus = radialFocus = null;
        lr = lg = lb = lw = 0;
        linesBest = radialBest = 0;
        tr = tg = tb = vr = vg = vb = gr = gg = gb = fr = fg = fb = 0;

        // With no pulses, all totals stay at the zeros set above.
        if(PULSES.isEmpty())
            return;

        final Minecraft mc = Minecraft.getInstance();
        final Vec3 eye = mc.gameRenderer.mainCamera().position();

        for(final Pulse p : PULSES) {
            // Ticks since start, with the partial tick added for smooth frames. A pulse delayed
            // with after() gives a negative t here, which the envelope turns into 0.
            final float t = now - p.start + partialTick;
            final float k = envelope(p, t) * near(p, eye);

            // Pulses that are nearly invisible, or out of reach, contribute nothing, not even a
            // color.
            if(k <= 0.001F)
                continue;

            final float s = p.strength * k;

            switch(p.kind) {
                case FLASH -> {
                    // Flash, tint, vignette and grade add their strengths and weight their colors
                    // by strength. Red FF0000 at 0.6 plus blue 0000FF at 0.2 gives a total of 0.8
                    // and a mean color of about r 191, b 64.
                    flashA += s;
                    fr += s * (p.rgb >> 16 & 0xFF);
                    fg += s * (p.rgb >> 8 & 0xFF);
                    fb += s * (p.rgb & 0xFF);
                }
                case BURST -> {
                    // The strongest burst chooses the color and focus. The check runs before
                    // burstA is raised, so it compares against the best so far.
                    if(s > burstA) {
                        burstRgb = p.rgb;
                        burstFocus = p.focus;
                    }

                    burstA = Math.max(burstA, s);
                }
                case INVERT -> invert = Math.max(invert, s);
                case TINT -> {
                    tintA += s;
                    tr += s * (p.rgb >> 16 & 0xFF);
                    tg += s * (p.rgb >> 8 & 0xFF);
                    tb += s * (p.rgb & 0xFF);
                }
                case VIGNETTE -> {
                    vigA += s;
                    vr += s * (p.rgb >> 16 & 0xFF);
                    vg += s * (p.rgb >> 8 & 0xFF);
                    vb += s * (p.rgb & 0xFF);
                }
                case LINES -> {
                    // Line strength is the strongest pulse, while the color mixes all line pulses,
                    // weighted by lw.
                    linesA = Math.max(linesA, s);
                    lw += s;
                    lr += s * (p.rgb >> 16 & 0xFF);
                    lg += s * (p.rgb >> 8 & 0xFF);
                    lb += s * (p.rgb & 0xFF);

                    if(s > linesBest) {
                        linesBest = s;
                        linesFocus = p.focus;
                    }
                }
                // Signed, so a zoom in and a zoom out cancel each other.
                case FOV -> fovDeg += s;
                case DESATURATE -> desat = Math.max(desat, s);
                case CHROMA -> chroma += s;
                case RADIAL -> {
                    radial += s;

                    if(s > radialBest) {
                        radialBest = s;
                        radialFocus = p.focus;
                    }
                }
                case HAZE -> haze = Math.max(haze, s);
                case GRADE -> {
                    gradeA += s;
                    gr += s * (p.rgb >> 16 & 0xFF);
                    gg += s * (p.rgb >> 8 & 0xFF);
                    gb += s * (p.rgb & 0xFF);
                }
                case DARKEN -> darken = Math.max(darken, s);
                case GLOOM -> {
                    if(s > gloomA)
                        gloomRgb = p.rgb;

                    gloomA = Math.max(gloomA, s);
                }
            }
        }

        // Colors are averaged from the raw strengths, before any accessibility clamp.
        flashRgb = average(flashA, fr, fg, fb);
        tintRgb = average(tintA, tr, tg, tb);
        vigRgb = average(vigA, vr, vg, vb);
        gradeRgb = average(gradeA, gr, gg, gb);
        linesRgb = average(lw, lr, lg, lb);

        // Runs after the color averages because the vignette ruling reads vigRgb.
        accessibility(mc.options);
    }

    private static int average(final float weight, final float r, final float g, final float b) {
        // No weight gives black, and this guard also keeps the division away from zero.
        if(weight <= 0.0001F)
            return 0;
        // The alpha byte is thrown away by the mask; strength travels on its own.
        return ARGB.color(0, clampByte(r / weight), clampByte(g / weight), clampByte(b / weight)) & 0xFFFFFF;
    }

    private static int clampByte(final float v) {
        return Math.max(0, Math.min(255, Math.round(v)));
    }

    /**
     * The rulings, in one place, applied to the folded totals: flash and tint ADD by
     * design, so clamping each pulse alone would still let them stack.
     */
    private static void accessibility(final Options o) {
        final float distortion = o.screenEffectScale().get().floatValue();
        final float fovScale = o.fovEffectScale().get().floatValue();
        final float darkness = o.darknessEffectScale().get().floatValue();
        final boolean noFlash = o.hideLightningFlash().get();

        // FLASH_CAP even with the vanilla setting off; FLASH_HINT with it on, not zeroed.
        flashA = Math.min(flashA, noFlash ? FLASH_HINT : FLASH_CAP);
        burstA = Math.min(burstA, noFlash ? FLASH_HINT : FLASH_CAP);
        // With flashing hidden, an invert is removed entirely rather than reduced to a hint.
        invert = noFlash ? 0 : Math.min(1, invert);
        tintA = Math.min(tintA, 0.6F);

        // The darker the vignette's color, the more the darkness slider scales it down.
        final float vigDark = 1F - luma(vigRgb);
        // A black vignette, luma 0, is scaled fully by the darkness slider; a white one, luma 1,
        // not at all. With black and the slider at 0.5, a vignette at 0.8 becomes 0.4.
        vigA = Math.min(vigA, 0.9F) * (1F - vigDark * (1F - darkness));

        linesA = Math.min(linesA, 1F) * distortion;
        // Clamped to plus or minus 20 degrees before the slider scales it.
        fovDeg = Math.max(-20F, Math.min(20F, fovDeg)) * fovScale;
        chroma = Math.min(chroma, 1F) * distortion;
        radial = Math.min(radial, 1F) * distortion;
        haze = Math.min(haze, 1F) * distortion;

        desat = Math.min(desat, 1F);
        gradeA = Math.min(gradeA, 1F);
        darken = Math.min(darken, 0.9F) * darkness;

        gloomA = Math.min(gloomA, 1F) * darkness;
    }

    /** Perceived brightness 0..1. */
    private static float luma(final int rgb) {
        // The three weights add up to 1, so white gives exactly 1.
        return (0.299F * (rgb >> 16 & 0xFF) + 0.587F * (rgb >> 8 & 0xFF) + 0.114F * (rgb & 0xFF)) / 255F;
    }

    /**
     * Strength over one pulse's life: eased in, held, then out. The exit curve is the
     * KIND's business: flash, burst, chroma and radial fall off quadratically, the rest
     * ease out.
     */
    private static float envelope(final Pulse p, float t) {
        if(t < 0)
            return 0;

        // Reached only when in is above 0, so a zero fade-in never divides by zero.
        if(t < p.in)
            return Draw.easeInOut(t / p.in);

        t -= p.in;

        if(t < p.hold)
            return 1;

        t -= p.hold;

        // A zero fade-out ends the pulse as soon as the hold ends, and also avoids dividing by
        // zero.
        if(p.out <= 0 || t >= p.out)
            return 0;

        // x runs from 1 at the start of the fade-out to 0 at its end.
        final float x = 1F - t / p.out;

        return p.kind == Kind.FLASH || p.kind == Kind.BURST || p.kind == Kind.CHROMA || p.kind == Kind.RADIAL ? x * x : Draw.easeInOut(x);
    }

    /** WORLD-positioned effects attenuate with range; unpositioned (self) ones don't. */
    private static float near(final Pulse p, final Vec3 eye) {
        if(p.at == null || p.reach <= 0)
            return 1;

        final float d = (float) eye.distanceTo(p.at);

        // One minus the ramp between a quarter of reach and reach. With reach 40, that ramp runs
        // from 10 to 40 blocks.
        return 1F - Draw.ramp(d, p.reach * 0.25F, p.reach);
    }

    // --- Read side API. ---

    /** Degrees to ADD to the field of view. */
    public static float fovKick(final float partialTick) {
        // Skips the fold entirely when nothing is playing.
        if(PULSES.isEmpty())
            return 0;
        frame(partialTick);
        return fovDeg;
    }

    /** Gloom strength for this frame. */
    public static float gloom(final float partialTick) {
        if(PULSES.isEmpty())
            return 0;
        frame(partialTick);
        return gloomA;
    }

    /** The gloom's color. */
    public static int gloomColor() {
        // Reads the color left by the most recent fold, so call gloom(partialTick) first in the
        // same frame.
        return gloomRgb;
    }

    /** Whether the post chain should run at all - cheap exits before it costs anything. */
    static boolean postActive(final float partialTick) {
        if(PULSES.isEmpty())
            return false;
        frame(partialTick);
        // The same 0.004 floor that the HUD overlays use.
        return desat > 0.004F || chroma > 0.004F || radial > 0.004F || haze > 0.004F || gradeA > 0.004F || darken > 0.004F || invert > 0.004F;
    }

    /**
     * A world point in screen pixels, written to out; false behind the lens.
     * Hand-rolled off the camera axes and its FOV.
     */
    static boolean project(final Vec3 p, final float w, final float h, final float[] out) {
        final Camera cam = Minecraft.getInstance().gameRenderer.mainCamera();
        final Vec3 c = cam.position();
        final Vector3fc f = cam.forwardVector();
        final Vector3fc u = cam.upVector();
        final Vector3fc l = cam.leftVector();
        final double dx = p.x - c.x;
        final double dy = p.y - c.y;
        final double dz = p.z - c.z;
        // Depth along the view direction.
        final double z = dx * f.x() + dy * f.y() + dz * f.z();

        // Points behind the camera or nearly at it are rejected. This also keeps x / z and y / z
        // from blowing up.
        if(z < 0.05)
            return false;

        // The camera gives a left vector, so it is negated to make x grow to the right.
        final double x = -(dx * l.x() + dy * l.y() + dz * l.z());
        final double y = dx * u.x() + dy * u.y() + dz * u.z();
        // Half the vertical FOV. Both axes scale by h, so pixels stay square. A point straight
        // ahead lands at (w / 2, h / 2).
        final double t = Math.tan(Math.toRadians(cam.getFov() * 0.5));

        out[0] = (float) (w * 0.5 + (x / z) / t * h * 0.5);
        out[1] = (float) (h * 0.5 - (y / z) / t * h * 0.5);
        return true;
    }

    /**
     * Shared by burst and lines, which both run on the render thread within one hud call.
     */
    private static final float[] SCRATCH = new float[2];

    /** The GUI-side overlays: tint, vignette, lines, burst, then flash on top. */
    static void hud(final GuiGraphicsExtractor g, final DeltaTracker delta) {
        final Minecraft mc = Minecraft.getInstance();

        // No overlays without a world, for example in menus.
        if(PULSES.isEmpty() || mc.level == null)
            return;

        frame(delta.getGameTimeDeltaPartialTick(false));

        final int w = g.guiWidth();
        final int h = g.guiHeight();

        if(tintA > 0.004F)
            g.fill(0, 0, w, h, Draw.argb(tintA, tintRgb));

        // Image rect exactly screen-sized.
        if(vigA > 0.004F)
            g.blit(RenderPipelines.GUI_TEXTURED, VIGNETTE_TEX, 0, 0, 0F, 0F, w, h, 256, 256, 256, 256, Draw.argb(vigA, vigRgb));

        if(linesA > 0.004F)
            lines(g, w, h);

        if(burstA > 0.004F)
            burst(g, w, h);

        // Flash on top of everything else drawn here.
        if(flashA > 0.004F)
            g.fill(0, 0, w, h, Draw.argb(flashA, flashRgb));
    }

    private static void burst(final GuiGraphicsExtractor g, final int w, final int h) {
        float fx = w * 0.5F;
        float fy = h * 0.5F;

        // The epicenter rides its focus, kept on screen.
        if(burstFocus != null && project(burstFocus, w, h, SCRATCH)) {
            // A burst whose focus is off screen sits on the nearest edge instead of disappearing.
            fx = Math.max(0, Math.min(w, SCRATCH[0]));
            fy = Math.max(0, Math.min(h, SCRATCH[1]));
        }

        // Three quarters of the screen height as the half-size.
        final int half = Math.round(h * 0.75F);

        g.blit(RenderPipelines.GUI_TEXTURED, BURST_TEX, Math.round(fx) - half, Math.round(fy) - half, 0F, 0F, 2 * half, 2 * half, 256, 256, 256, 256, Draw.argb(burstA, burstRgb));
    }

    /** Speed lines converging on their focus, which may drift from the center but never to an edge. */
    private static void lines(final GuiGraphicsExtractor g, final int w, final int h) {
        float fx = w * 0.5F;
        float fy = h * 0.5F;

        // Kept within the middle 30%..70% of the screen.
        if(linesFocus != null && project(linesFocus, w, h, SCRATCH)) {
            fx = Math.max(w * 0.3F, Math.min(w * 0.7F, SCRATCH[0]));
            fy = Math.max(h * 0.3F, Math.min(h * 0.7F, SCRATCH[1]));
        }

        // Large enough from the aim outward to cover the whole view; the small factor
        // pushes the last line past the corner.
        final int half = (int) Math.ceil(Math.max(w * 0.5F + Math.abs(fx - w * 0.5F), h * 0.5F + Math.abs(fy - h * 0.5F)) * 1.02F);

        // 2x2 sheet of animation frames, one every two ticks.
        final int frame = (int) (now / 2 % 4);

        // Each frame is a 512-pixel cell of the 1024 sheet, stretched over the square.
        g.blit(RenderPipelines.GUI_TEXTURED, LINES_TEX, Math.round(fx) - half, Math.round(fy) - half, frame % 2 * 512F, frame / 2 * 512F, 2 * half, 2 * half, 512, 512, 1024, 1024, Draw.argb(linesA, linesRgb));
    }

    static void tick() {
        now += 1;

        // Removed one tick after the fade-out ends, so frames still inside the last tick can
        // finish it. A delayed pulse has now - start below zero and stays. A hold extended by
        // keep() is counted here.
        if(!PULSES.isEmpty())
            PULSES.removeIf(p -> now - p.start > p.in + p.hold + p.out + 1);
    }

    /** Disconnect: pulses are keyed to a world that no longer exists. */
    static void clear() {
        // frameNow -1 forces the next reader to fold afresh.
        PULSES.clear();
        frameNow = -1;
    }
}
