package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Ending;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Base for effects that travel through the world: the head advances by its velocity, optionally
 * steering toward the target, and leaves a ribbon trail behind it.
 */
abstract class Flyer extends Effect {

    private static final int FADE = 6;

    /** Head position now / last tick. */
    protected Vec3 p;
    protected Vec3 prev;
    protected Vec3 v;
    protected final double speed;
    protected final float turn;
    /** Ribbon knots, newest first. */
    protected final List<Vec3> path = new ArrayList<>();
    private final int keep;
    protected boolean landed;
    protected int landedAge;

    private Ending landedAt;

    /**
     * Speed is the length of the cue's direction and stays fixed while steering. Turn comes from
     * param and is the per-tick blend toward the target.
     */
    Flyer(Vfx.CueS2C cue, int keep) {
        super(cue);
        this.p = pos;
        this.prev = pos;
        this.v = dir;
        this.speed = dir.length();
        this.turn = param;
        this.keep = keep;
    }

    @Override
    protected int tail() {
        return 8;
    }

    @Override
    protected void update() {
        // After landing the head holds still. The trail's allowed length shrinks by 2 per tick,
        // never below 1, so it collapses onto the landing point. With keep 12, three ticks leave 6
        // knots.
        if (landed) {
            landedAge++;
            path.add(0, p);
            while (path.size() > Math.max(1, keep - landedAge * 2)) path.remove(path.size() - 1);
            // This finishes after FADE + 1 landed ticks, once alive() has reached 0.
            if (landedAge > FADE) finished = true;
            return;
        }
        // Running out of life lands the flyer where it is, so the fade-out still plays.
        if (age > life) {
            land(p);
            return;
        }
        prev = p;
        Entity t = target();
        if (turn > 0 && t != null && t.isAlive()) {
            Vec3 to = t.getBoundingBox().getCenter().subtract(p);
            // Both checks keep normalize() off near-zero vectors: a target at the head, or no
            // velocity.
            if (to.lengthSqr() > 1e-4 && v.lengthSqr() > 1e-8) {
                // The result is renormalized and rescaled, so steering changes direction only,
                // never speed.
                v = v.normalize().lerp(to.normalize(), turn).normalize().scale(speed);
            }
        }
        p = p.add(v);
        // The path stores the previous head. The current head is interpolated per frame in head().
        path.add(0, prev);
        while (path.size() > keep) path.remove(path.size() - 1);
    }

    @Override
    protected void end(Vec3 at) {
        // Only the first end() sets the landing point.
        if (!landed) land(at);
    }

    private void land(Vec3 at) {
        landed = true;
        // Setting prev to the landing point stops head() from sliding between two positions after
        // landing.
        prev = at;
        p = at;
    }

    /** Where the flight ended, looked up once after landing; open air while still flying. */
    protected Ending landedAt() {
        if (!landed || level == null) return Ending.air(p);
        // This is computed once with the last velocity and cached.
        if (landedAt == null) landedAt = Ending.find(level, p, v);
        return landedAt;
    }

    /** Where the head is on this exact frame. */
    protected Vec3 head(Draw d) {
        return landed ? p : prev.lerp(p, d.partialTick);
    }

    /** 1 while alive, fading out once landed. */
    protected float alive(Draw d) {
        return landed ? Math.max(0, 1 - (landedAge + d.partialTick) / (float) FADE) : 1;
    }

    /** Head first, then the stored knots, newest first. */
    protected Vec3[] trail(Draw d, int max) {
        // The +1 makes room for the head, so an empty path yields a single point and no ribbon.
        int n = Math.min(max, path.size()) + 1;
        Vec3[] pts = new Vec3[n];
        pts[0] = head(d);
        for (int i = 1; i < n; i++) pts[i] = path.get(i - 1);
        return pts;
    }

    /** A ribbon trail: node 0 at the head, fading toward the tail. */
    protected void ribbon(Draw d, Tex tex, boolean additive, int max, float halfW, int rgb, float alpha) {
        ribbon(d, tex, additive, max, halfW, rgb, alpha, true, false);
    }

    protected void ribbon(Draw d, Tex tex, boolean additive, int max, float halfW, int rgb, float alpha,
                          boolean uAlong, boolean taperHead) {
        Vec3[] pts = trail(d, max);
        int n = pts.length;
        if (n < 2) return;
        float[] w = new float[n];
        float[] along = new float[n];
        int[] c = new int[n];
        float dist = 0;
        for (int i = 0; i < n; i++) {
            if (i > 0) dist += (float) pts[i].distanceTo(pts[i - 1]);
            // k runs from 1 at the head to 0 at the tail. Width falls to a quarter and alpha falls
            // to zero.
            float k = 1 - i / (float) (n - 1);
            w[i] = halfW * (0.25f + 0.75f * k);
            c[i] = Draw.argb(alpha * k, rgb);
            // Texture u advances 0.5 per block of trail length.
            along[i] = dist * 0.5f;
        }
        if (taperHead) {
            w[0] = 0.3f * halfW;
            c[0] = Draw.argb(0.0f, rgb);
        }
        (additive ? d.add(tex) : d.alpha(tex)).ribbon(pts, n, w, c, along, uAlong);
    }

}
