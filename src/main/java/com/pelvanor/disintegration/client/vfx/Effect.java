package com.pelvanor.disintegration.client.vfx;

import com.pelvanor.disintegration.vfx.Vfx;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * One client-side effect built from a cue. It is ticked until tick() returns true, then removed.
 */
public abstract class Effect {
    protected final Vfx.CueS2C cue;

    protected final Vec3 pos, dir;
    protected final float size, param;
    protected final int life, color, entityId, targetId, id;
    protected final long seed;

    protected int age;
    protected boolean finished;

    /** While set, tick() neither ages nor updates the effect. */
    boolean held;

    /** Age at which end() started the fade, or -1 while the effect runs. */
    protected int endedAt = -1;
    /** Ticks an effect spends dissolving once it has ended. */
    protected static final int FADE_OUT = 8;

    protected @Nullable ClientLevel level;

    protected Effect(Vfx.CueS2C cue) {
        this.cue = cue;
        this.pos = cue.pos();
        this.dir = cue.dir();
        this.size = cue.size();
        this.param = cue.param();
        // life is at least 1, so t() never divides by zero.
        this.life = Math.max(1, cue.life());
        // Only RGB is kept; alpha is chosen per draw.
        this.color = cue.color() & 0xFFFFFF;
        this.entityId = cue.entity();
        this.targetId = cue.target();
        this.id = cue.id();
        this.seed = cue.seed();
    }

    /** @return true once this effect is done and should be removed. */
    final boolean tick(ClientLevel level) {
        this.level = level;
        // Held effects still take the current level but neither age nor update.
        if (held) return finished;
        age++;
        update();
        // An ended effect is removed FADE_OUT ticks after end(), whatever its life or tail.
        if (endedAt >= 0 && age - endedAt >= FADE_OUT) return true;
        return finished || age >= life + tail();
    }

    /** Extra ticks beyond `life` an effect keeps running. */
    protected int tail() { return 0; }

    protected void update() { }

    protected abstract void render(Draw d);

    /** Stops the effect: fades it out over FADE_OUT ticks if fadesOnEnd(), otherwise finishes it at once. */
    protected void end(Vec3 at) { if (fadesOnEnd()) { if (endedAt < 0) endedAt = age; } else finished = true; }

    /** Whether end() withdraws the effect gradually rather than at once. Off by default. */
    protected boolean fadesOnEnd() { return false; }

    /** 1 while the effect runs, easing to 0 across FADE_OUT once it has ended. */
    protected float ending(Draw d) {
        // Example: ended at age 10, now age 14 with partial 0 gives 1 − 4/8 = 0.5.
        return endedAt < 0 ? 1f : Draw.clamp01(1f - (age - endedAt + d.partialTick) / (float) FADE_OUT);
    }

    /** Continuous time within the effect, for smooth motion between ticks. */
    protected float time(Draw d) { return age + (held ? 1f : d.partialTick); }

    /** 0..1 progress through the effect's life. */
    protected float t(Draw d) { return Draw.clamp01(time(d) / life); }

    protected @Nullable Entity entity() {
        // A negative id means no entity.
        return level != null && entityId >= 0 ? level.getEntity(entityId) : null;
    }

    protected @Nullable Entity target() {
        return level != null && targetId >= 0 ? level.getEntity(targetId) : null;
    }

    /** The entity is currently the viewer, in first person: the camera is inside it. */
    protected boolean viewedFromInside(Draw d, @Nullable Entity e) {
        // Ids are compared, so this matches even if the entity object is replaced.
        return e != null && d.firstPerson && e.getId() == d.viewerId;
    }

    protected static Vec3 feet(@Nullable Entity e, Draw d, Vec3 fallback) {
        return e == null ? fallback : e.getPosition(d.partialTick);
    }

    protected static Vec3 middle(@Nullable Entity e, Draw d, Vec3 fallback) {
        // Half the bounding-box height above the interpolated feet position.
        return e == null ? fallback : e.getPosition(d.partialTick).add(0, e.getBbHeight() * 0.5, 0);
    }

    protected float rand(int i, int salt) { return Draw.rand(seed, i, salt); }

    protected float signed(int i, int salt) { return Draw.signed(seed, i, salt); }
}
