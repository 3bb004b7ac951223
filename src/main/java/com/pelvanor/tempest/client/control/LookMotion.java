package com.pelvanor.tempest.client.control;

import java.util.function.Supplier;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * Smooth look motion for the controlled player.
 *
 * <p>Three sources add up: a timed ease toward a (possibly moving) target with a small
 * overshoot, an open-ended follow that turns toward a fixed angle at a limited rate, and
 * a short nudge that rises and falls back to zero.
 */
final class LookMotion {

    /** Fraction of the ease spent on the main approach; the rest settles the overshoot. */
    private static final double REACH = 0.78;

    // Eased target as {yaw, pitch}; a null sample means "nothing to track right now".
    private @Nullable Supplier<float @Nullable []> target;
    private double t0;     // start time of the ease
    private double delay;  // wait before the motion begins
    private double dur;    // motion duration after the delay
    private float y0;
    private float p0;
    private float over;    // overshoot fraction
    private boolean easing;
    private boolean following;
    private float fy;
    private float fp;
    private double lastT = Double.NaN;

    /** A brief look offset that rises and falls back to zero. */
    private double nudgeT0 = -1.0;
    private double nudgeLen;
    private float nudgeYaw;
    private float nudgePitch;
    private float nudgeDoneYaw;
    private float nudgeDonePitch;

    /** Tracks a target with a planned move that starts from the current view. */
    void ease(LocalPlayer player, Supplier<float @Nullable []> target, double now, double delayTicks, double ticks,
              double overshoot) {
        float[] want = target.get();
        this.target = target;
        t0 = now;
        // A negative delay counts as none.
        delay = Math.max(0.0, delayTicks);
        y0 = player.getYRot();
        p0 = player.getXRot();
        // The yaw difference is wrapped to -180..180 so the ease takes the short way round. Pitch
        // is not wrapped.
        float dy = want == null ? 0f : Mth.wrapDegrees(want[0] - y0);
        float dp = want == null ? 0f : want[1] - p0;
        // Without an explicit duration, larger turns take longer.
        double angle = Math.hypot(dy, dp);
        // The automatic duration is 2.6 plus 0.065 per degree, clamped to 3-18 ticks, so a
        // 40-degree turn takes 5.2. An explicit duration is at least 1.
        dur = Double.isNaN(ticks) ? Mth.clamp(2.6 + angle * 0.065, 3.0, 18.0) : Math.max(1.0, ticks);
        // over times the turn is the overshoot in degrees: min(4.5, 7% of the turn) times
        // overshoot. With overshoot 1, a 40-degree turn passes the target by 2.8 degrees and a
        // 100-degree turn by 4.5. Turns under 6 degrees never overshoot.
        over = angle < 6.0 ? 0f : (float) (Math.min(4.5, angle * 0.07) / angle * overshoot);
        easing = true;
    }

    boolean settled(double now) {
        return !easing || now >= t0 + delay + dur;
    }

    void cancelEase() {
        easing = false;
        target = null;
    }

    /** Open-ended tracking: turns toward yaw/pitch every frame until unfollow(). */
    void follow(float yaw, float pitch) {
        following = true;
        fy = yaw;
        fp = pitch;
    }

    void unfollow() {
        following = false;
    }

    void nudge(double now, float yaw, float pitch, double ticks) {
        if (nudgeT0 < 0.0) {
            nudgeDonePitch = 0f;
            nudgeDoneYaw = 0f;
        }
        nudgeT0 = now;
        nudgeLen = Math.max(2.0, ticks);
        nudgeYaw = yaw;
        nudgePitch = pitch;
    }

    /** Stops any motion with the camera exactly where it is. */
    void stop() {
        cancelEase();
        following = false;
        nudgeT0 = -1.0;
        lastT = Double.NaN;
    }

    /** Turns the player toward this moment's eased, followed and nudged angles. */
    void apply(LocalPlayer player, double now) {
        // The first apply after stop() has dt 0, so follow waits one frame. A clock going
        // backwards also gives 0.
        double dt = Double.isNaN(lastT) ? 0.0 : Math.max(0.0, now - lastT);
        lastT = now;
        float wantY = player.getYRot();
        float wantP = player.getXRot();
        boolean moved = false;
        if (easing && target != null) {
            float[] want = target.get();
            if (want != null) {
                // The target is sampled every frame and the offset is recomputed from y0/p0, so a
                // moving target is tracked. A null sample leaves the view unchanged for that
                // frame.
                double u = (now - t0 - delay) / dur;
                if (u >= 0.0) {
                    double frac;
                    if (u >= 1.0) {
                        frac = 1.0;
                    } else if (u < REACH) {
                        // Over the first 78% the curve runs from 0 to 1+over, and the remaining
                        // 22% settles it back to exactly 1.
                        frac = cubicInOut(u / REACH) * (1.0f + over);
                    } else {
                        frac = 1.0f + over - over * sineInOut((u - REACH) / (1.0 - REACH));
                    }
                    float dy = Mth.wrapDegrees(want[0] - y0);
                    float dp = want[1] - p0;
                    wantY = y0 + (float) (dy * frac);
                    wantP = p0 + (float) (dp * frac);
                    moved = true;
                }
            }
        } else if (following && dt > 0.0) {
            // At dt = 1 this closes about 34% of the remaining gap (1 - e^(-1/2.4)), capped by the
            // turn rate below.
            double k = 1.0 - Math.exp(-dt / 2.4);
            float dy = Mth.wrapDegrees(fy - player.getYRot());
            float dp = fp - player.getXRot();
            // Turn rate limit: 22 degrees per time unit.
            float max = (float) (22.0 * dt);
            wantY = player.getYRot() + Mth.clamp((float) (dy * k), -max, max);
            wantP = player.getXRot() + Mth.clamp((float) (dp * k), -max, max);
            moved = true;
        }
        float addY = 0f;
        float addP = 0f;
        if (nudgeT0 >= 0.0) {
            double u = (now - nudgeT0) / nudgeLen;
            // s rises from 0 to 1 over the first 30% of the nudge and falls back over the
            // remaining 70%.
            double s = u >= 1.0 ? 0.0 : u < 0.3 ? sineInOut(u / 0.3) : 1.0 - sineInOut((u - 0.3) / 0.7);
            float ny = (float) (nudgeYaw * s);
            float np = (float) (nudgePitch * s);
            // Only the change since the last frame is added, so the summed offset returns to zero
            // when s does.
            addY = ny - nudgeDoneYaw;
            addP = np - nudgeDonePitch;
            nudgeDoneYaw = ny;
            nudgeDonePitch = np;
            if (u >= 1.0) {
                nudgeT0 = -1.0;
            }
        }
        float dy = Mth.wrapDegrees(wantY - player.getYRot()) + addY;
        // Pitch stays put unless the ease or follow moved it. In that case yaw's difference is
        // zero as well.
        float dp = (moved ? wantP - player.getXRot() : 0f) + addP;
        if (Math.abs(dy) > 0.0001f || Math.abs(dp) > 0.0001f) {
            // turn() scales its input by 0.15.
            player.turn(dy / 0.15, dp / 0.15);
        }
    }

    static double cubicInOut(double x) {
        return x < 0.5 ? 4.0 * x * x * x : 1.0 - Math.pow(-2.0 * x + 2.0, 3.0) / 2.0;
    }

    static double sineInOut(double x) {
        return -(Math.cos(Math.PI * Mth.clamp(x, 0.0, 1.0)) - 1.0) / 2.0;
    }
}
