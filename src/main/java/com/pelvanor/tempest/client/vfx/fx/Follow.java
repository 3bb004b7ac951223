package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Base for effects that never travel by themselves but follow the live position of their origin
 * entity, keeping a trail of its recent positions.
 */
abstract class Follow extends Effect {

    private static final int FADE = 6;

    protected final List<Vec3> path = new ArrayList<>();
    private final int keep;
    protected boolean ended;
    protected int endedAge;

    Follow(Vfx.CueS2C cue, int keep) {
        super(cue);
        this.keep = keep;
    }

    @Override
    protected int tail() {
        return 8;
    }

    @Override
    protected void update() {
        Entity e = entity();
        // Once ended, the trail loses one tail knot per tick and finishes after FADE + 1 ticks.
        if (ended) {
            endedAge++;
            if (!path.isEmpty()) path.remove(path.size() - 1);
            if (endedAge > FADE) finished = true;
            return;
        }
        // A missing or dead entity ends the effect, but the stored trail stays and fades out.
        if (e == null || !e.isAlive()) {
            ended = true;
            return;
        }
        // Knots sit at the entity's mid-height.
        path.add(0, e.position().add(0, e.getBbHeight() * 0.5, 0));
        while (path.size() > keep) path.remove(path.size() - 1);
        // Reaching life ends the effect the same way a dead entity does.
        if (age >= life) ended = true;
    }

    @Override
    protected void end(Vec3 at) {
        ended = true;
    }

    /** Ramp in over the first ticks, out on end. */
    protected float alive(Draw d) {
        // This ramps in over the first 2 ticks.
        return ended ? Math.max(0, 1 - (endedAge + d.partialTick) / (float) FADE)
                : Draw.ramp(time(d), 0, 2);
    }

    /** Live head first while not ended, then the stored trail, all lifted by {@code lift}. */
    protected Vec3[] trail(Draw d, float lift) {
        Entity e = entity();
        List<Vec3> pts = new ArrayList<>();
        // The live head is added only before the end, so afterwards the strip starts at the newest
        // stored knot.
        if (e != null && !ended) pts.add(e.getPosition(d.partialTick).add(0, e.getBbHeight() * 0.5 + lift, 0));
        for (Vec3 v : path) pts.add(v.add(0, lift, 0));
        return pts.toArray(new Vec3[0]);
    }

    /** One soft streak along a strip: dim at the tail, bright at the head. */
    protected static void streak(Draw d, Vec3[] pts, Tex tex, float halfW, int rgb, float alpha) {
        int n = pts.length;
        if (n < 2) return;
        float[] w = new float[n];
        float[] along = new float[n];
        int[] c = new int[n];
        float dist = 0;
        for (int i = 0; i < n; i++) {
            if (i > 0) dist += (float) pts[i].distanceTo(pts[i - 1]);
            float k = 1 - i / (float) (n - 1);
            w[i] = halfW * (0.3f + 0.7f * k);
            // Alpha falls with k squared, so the midpoint of the strip has a quarter of the alpha.
            c[i] = Draw.argb(alpha * k * k, rgb);
            along[i] = dist * 0.35f;
        }
        d.add(tex).ribbon(pts, n, w, c, along, true);
    }
}
