package com.pelvanor.tempest.client.vfx;

import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** One in-flight effect. Constructed from a cue, ticked on the client tick, rendered every frame while alive. */
public abstract class Effect {

    /** The cue this effect was built from. */
    protected final Vfx.CueS2C cue;
    protected final Vec3 pos;
    protected final Vec3 dir;
    protected final float size;
    /** Extra effect-specific parameter from the cue. */
    protected final float param;
    protected final int life;
    protected final int color;
    protected final int entityId;
    protected final int targetId;
    protected final int id;
    protected final long seed;
    protected int age;
    protected boolean finished;
    /** While set, {@link #tick} stops advancing the age. */
    boolean held;
    /** Age at which {@link #end} started the fade. Non-negative means it is fading. */
    protected int endedAt = -1;
    protected static final int FADE_OUT = 8;
    /** Set on every {@link #tick}. */
    protected @Nullable ClientLevel level;
    /** Cached by {@link #landing()}. */
    private @Nullable Ending landing;

    protected Effect(Vfx.CueS2C cue) {
        this.cue = cue;
        this.pos = cue.pos();
        this.dir = cue.dir();
        this.size = cue.size();
        this.param = cue.param();
        // life is at least 1, so t() never divides by zero.
        this.life = Math.max(1, cue.life());
        // The cue colour's alpha byte is dropped and only 24-bit RGB is kept.
        this.color = cue.color() & 0xFFFFFF;
        this.entityId = cue.entity();
        this.targetId = cue.target();
        this.id = cue.id();
        this.seed = cue.seed();
    }

    /** Where this effect comes to rest. Cached, and looked up again while unresolved or when its level is missing. */
    protected Ending landing() {
        // level is null before the first tick, and the lookup then runs with a null level.
        if (landing == null || (level != null && landing.levelMissing()))
            landing = Ending.find(level, pos, dir);
        return landing;
    }

    /** What is already resolved, without forcing it. */
    @Nullable Ending landingFound() { return landing; }

    final boolean tick(ClientLevel lvl) {
        this.level = lvl;
        // While held, neither age, update() nor the fade countdown advances, and only an existing
        // finished flag ends the effect.
        if (held) return finished;
        age++;
        update();
        // A fade ends the effect FADE_OUT ticks after end(), whatever life says. Example: ended at
        // age 20, it is gone at 28.
        if (endedAt >= 0 && age - endedAt >= FADE_OUT) return true;
        // True tells the caller this effect is done.
        return finished || age >= life + tail();
    }

    /** Extra ticks the effect stays alive past its declared life. */
    protected int tail() { return 0; }

    /** Per-tick simulation. Default: nothing. */
    protected void update() {}

    protected abstract void render(Draw out);

    /** The source went away: either start fading over {@link #FADE_OUT} ticks or finish at once, per {@link #fadesOnEnd}. */
    protected void end(Vec3 at) {
        // endedAt is set only once, so repeated end() calls do not restart the fade.
        if (fadesOnEnd()) { if (endedAt < 0) endedAt = age; } else finished = true;
    }

    /** Whether {@link #end} fades the effect out instead of finishing it immediately. */
    protected boolean fadesOnEnd() { return false; }

    /** Fade multiplier after {@link #end}; 1 while alive. */
    protected float ending(Draw d) {
        // Example: ended at age 20, now age 24 with partial 0.5, gives 1 - 4.5 / 8 = 0.4375.
        return endedAt < 0 ? 1f : Draw.clamp01(1f - (age - endedAt + d.partialTick) / (float) FADE_OUT);
    }

    /* ----- helpers every effect leans on ----- */

    /** Age in ticks plus the in-frame partial. The partial is pinned to 1 while held. */
    protected float time(Draw d) { return age + (held ? 1f : d.partialTick); }

    /** 0..1 across the declared life. */
    protected float t(Draw d) { return Draw.clamp01(time(d) / (float) life); }

    protected net.minecraft.world.entity.@Nullable Entity entity() {
        // A negative id means no entity.
        return level == null || entityId < 0 ? null : level.getEntity(entityId);
    }

    protected net.minecraft.world.entity.@Nullable Entity target() {
        return level == null || targetId < 0 ? null : level.getEntity(targetId);
    }

    /** True when the effect is anchored on the player the camera belongs to AND that view is first-person. */
    protected boolean viewedFromInside(Draw d, @Nullable Entity e) {
        // Callers use this to tell when the viewer's own body is the anchor in first person.
        return e != null && d.firstPerson && e.getId() == d.viewerId;
    }

    /** Feet of {@code e} interpolated to this frame, or {@code fallback} when the entity is gone. */
    protected static Vec3 feet(@Nullable Entity e, Draw d, Vec3 fallback) {
        return e == null ? fallback : e.getPosition(d.partialTick);
    }

    protected static Vec3 middle(@Nullable Entity e, Draw d, Vec3 fallback) {
        return e == null ? fallback : e.getPosition(d.partialTick).add(0, e.getBbHeight() * 0.5, 0);
    }

    /** Per-effect random draw, deterministic for (seed, i, salt). */
    protected float rand(int i, int salt) { return Draw.rand(seed, i, salt); }

    protected float signed(int i, int salt) { return Draw.signed(seed, i, salt); }
}
