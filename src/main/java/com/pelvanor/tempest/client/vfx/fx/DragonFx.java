package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Afterimages;
import com.pelvanor.tempest.client.vfx.Debris;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Ending;
import com.pelvanor.tempest.client.vfx.Ground;
import com.pelvanor.tempest.client.vfx.HitStop;
import com.pelvanor.tempest.client.vfx.Mesh;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.client.vfx.Volume;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client visuals for the water and dragon skills: Vortex Crash, Dragon's Breath, Tidal Wave, the
 * dive and its impact, and Dragon Fear. They share one palette: water teal and foam, dragon gold,
 * dark flame.
 */
final class DragonFx {
  private DragonFx() {}

  static final int TEAL = 0x2FB9A8;
  static final int SEA = 0x3FAEDE;
  static final int FOAM = 0xE8FAFF;
  static final int DRAGON_GOLD = 0xFFB040;

  // ---------------------------------------------------------------------------------------------
  // Vortex Crash.
  //
  // Water gathers at the spear tip, then the thrust drives a water vortex along the aim and ends
  // in a splash where the user stops.
  // ---------------------------------------------------------------------------------------------

  static final class VortexCrash extends Effect {
    static final int WATER_LIGHT = 0xD8F8FF;
    static final int SPEAR_GOLD = 0xFFD070;
    static final float GATHER = 3f;        // ticks of gathering before the thrust
    private final List<Vec3> trail = new ArrayList<>(); // user position history since the thrust
    private final Afterimages ghosts = new Afterimages(10);
    private boolean struck;
    private @Nullable Ending finish;

    VortexCrash(Vfx.CueS2C c) { super(c); }

    @Override protected int tail() { return 62; }

    @Override protected void update() {
      Entity e = entity();
      // Positions are recorded from the thrust up to and including the last tick of the effect.
      // The end splash uses the last one as the place where the user stopped.
      if (e != null && age >= GATHER && age <= life) trail.add(e.position());
      if (e != null) ghosts.record(e);
      // The thrust fires: a screen punch and a kick back along the aim.
      if (age == GATHER) {
        Screen.fov(6f).at(pos, 24f).time(1, 4, 6).play();
        Screen.lines(0xFFFFFF).at(pos, 24f).strength(0.75f).time(0, 4, 4).play();
        Screen.burst(WATER_LIGHT).at(pos, 20f).strength(0.35f).time(0, 1, 2).play();
        Shake.kick(pos, dir.scale(-1), 1.4f, 6);
      }
      // Hurts what is in front of the user; the first hit gets a strike flash.
      if (e != null && age >= GATHER && age <= life + 1) {
        // A zero-length dir would give no forward offset, so +Z is used instead. render() uses the
        // same fallback.
        Vec3 f = dir.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : dir.normalize();
        int hit = EpicB.whiteHurt(level, e.position().add(f.scale(1.2)).add(0, 0.9, 0), 1.8, 1.6,
            entityId, 2);
        // Only the first tick that hurts anything gets the strike flash. Later hits get none.
        if (hit > 0 && !struck) {
          struck = true;
          EpicB.strike(e.position().add(f.scale(1.5)), 1, WATER_LIGHT, f);
        }
      }
    }

    @Override protected void render(Draw d) {
      Entity e = entity();
      if (e == null) return;
      float time = time(d);
      // t is negative during the gather and reaches 0 at the thrust.
      float t = time - GATHER;
      boolean inside = viewedFromInside(d, e);
      Vec3 f = dir.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : dir.normalize();
      Vec3 c = middle(e, d, pos);
      Vec3 look = e.getViewVector(d.partialTick);
      Vec3 tip = e.getEyePosition(d.partialTick).add(look.scale(inside ? 1.9 : 1.6))
          .add(0, -0.3, 0);

      // -- GATHER: water drawn into the spear tip before the thrust --
      if (t < 1f) {
        gather(d, tip, look, time, inside);
      }
      // -- TRAIL: ripples along the user's path --
      // Each step fades in as it is reached and all fade out together after the effect ends.
      for (int i = 0; i < trail.size(); i += 2) {
        // Entry i was recorded at age GATHER + i, so it fades in over the tick it was reached. For
        // example, entry 4 appears between time 7 and 8. Every second entry is drawn.
        float k = Draw.ramp(time, GATHER + i, GATHER + i + 1)
            * (1 - Draw.ramp(time, life + 2, life + 14));
        if (k > 0.01f) {
          d.add(Tex.RIPPLE)
              .ground(trail.get(i).add(0, 0.05, 0), 0.9f + 0.3f * rand(i, 9), rand(i, 10) * 6f,
                  Draw.argb(0.45f * k, SEA));
        }
      }
      // Everything below belongs to the thrust and after.
      if (t < 0f) return;
      // -- THRUST: afterimages, the water helix body and a wave sleeve around it --
      float a = Draw.window(t, 0, 1, life - GATHER - 2, life - GATHER + 6);
      if (!inside) ghosts.draw(d, e, 3, 2, SEA, 0.4f * a);
      for (int k = 0; k < 3; k++)
        EpicA.helix(d.add(Tex.STREAM), c.add(f.scale(1.6)), f.scale(-1), 3.4f, 0.45f,
            inside ? 1.4f : 1.1f, 2.2f, k * (float) (Math.PI * 2) / 3 + time * 1.1f, 20,
            0.16f, 0.05f, k == 0 ? FOAM : SEA, 0.85f * a, time * 0.3f);
      Vec3 front = c.add(f.scale(inside ? 2.4 : 1.4));
      d.alpha(Tex.WAVE).tube(front, f.scale(-1), 3.2f, 0.25f, inside ? 1.6f : 1.15f, 16, 3,
          time * 0.2f, 2f, time * 0.1f, 1f,
          Draw.argb((inside ? 0.20f : 0.4f) * a, WATER_LIGHT), Draw.argb(0, WATER_LIGHT), 1.5f);
      // The vortex head: two cones with a helix, a core, and rings travelling back along it.
      float burst = Draw.easeOutBack(Draw.ramp(t, 0, 2));
      float s = (inside ? 0.85f : 1.35f) * burst;
      Vec3 hc = c.add(f.scale(inside ? 3.8 : 1.9)).add(0, 0.2, 0);
      float fa = a * (inside ? EvolvedFxA.nearFade(d, hc, 2.5f, 4.5f) : 1f);
      if (fa > 0.01f && s > 0.05f) {
        Vec3 apex = hc.add(f.scale(1.3 * s));
        float len = 2.4f * s;
        float rr = 0.85f * s;
        Volume.cone(d.alpha(Tex.WAVE), apex, f.scale(-1), len, rr, 20, time * 0.25f, 2f,
            Draw.argb(0.85f * fa, 0xFFFFFF), Draw.argb(0.15f * fa, SEA));
        Volume.cone(d.add(Tex.STREAM), apex, f.scale(-1), len * 0.95f, rr * 0.9f, 20, -time * 0.4f,
            3f, Draw.argb(0.7f * fa, WATER_LIGHT), Draw.argb(0, SEA));
        for (int k = 0; k < 3; k++)
          Volume.helix(d, d.add(Tex.STREAM), apex, f.scale(-1), len, 0.02f, rr, 1.6f,
              k * (float) (Math.PI * 2) / 3 - time * 1.2f, 18, 0.03f, 0.1f, FOAM, 0.9f * fa,
              time * 0.4f);
        EpicB.core(d, apex, 0.3f * s, SEA, fa);
        d.add(Tex.GLOW).sprite(apex, 1f * s, 0, Draw.argb(0.35f * fa, SEA));
        for (int k = 0; k < 3; k++) {
          // Each ring loops every 4 ticks, and the k / 3 offset spaces the three rings evenly.
          // Each one moves 3 blocks back along the body, widening from 0.5 to 1.4 times s while
          // fading.
          float q = ((t * 0.25f + k / 3f) % 1f);
          Vec3 qc = hc.subtract(f.scale(q * 3));
          EpicA.torus(d, d.add(Tex.STREAM), qc, f, (0.5f + 0.9f * q) * s, 0.05f, 20, 4,
              time * 0.3f, 3f, Draw.argb(0.55f * fa * (1 - q), WATER_LIGHT), 0.6f);
        }
      }
      // Droplets thrown off the body, and a splash as the thrust starts.
      Paint.burst(t, 16, 12f, life - GATHER, seed, (n, fr, age) -> {
        Vec3 out = Draw.dir(seed, n);
        Vec3 p = c.add(out.scale(0.6 + fr * 1.6)).add(0, -fr * fr * 0.7, 0);
        d.alpha(Tex.DROPLET).sprite(p, 0.08f, 0,
            Draw.argb(a * (1 - fr) * (inside ? EvolvedFxA.nearFade(d, p, 0.8f, 1.8f) : 1f),
                0xFFFFFF));
      });
      if (t < 4 && !inside) Paint.sprite(d, Tex.SPLASH, false, c.add(f.scale(1.2)), 1.2f, 0,
          Paint.frame(Tex.SPLASH, t, 30, false), 0xFFFFFF, 0.8f);

      // -- END: a splash where the user stopped --
      float end = time - life;
      // The end splash runs from one tick before the end to ten after. The landing is found once
      // and reused, so the splash keeps the same surface while the user moves on.
      if (end >= -1 && end < 10 && !trail.isEmpty()) {
        Vec3 last = trail.get(trail.size() - 1);
        if (finish == null) finish = Ending.find(level, last.add(0, 1, 0), f);
        Vec3 crown = finish.clear(last.add(0, 1, 0), 1.1f);
        Paint.sprite(d, Tex.SPLASH, false, crown, 2.2f, 0,
            Paint.frame(Tex.SPLASH, end + 1, 24, false), 0xFFFFFF,
            0.9f * (1 - Draw.ramp(end, 6, 10)));
        finish.spray(d, Tex.DROPLET, false, seed + 8L, end + 1, 14f, 18, 2.2f, 0.07f, 0xFFFFFF,
            0.9f);
        EpicA.dustRing(d, seed + 4L, last, end + 1, 14, 3.4f, 10f, 0xD8F0FF, 0.55f);
      }
      if (end >= 0 && !trail.isEmpty()) {
        // Wet ground lingers: two expanding ripples and a little mist.
        Vec3 last = trail.get(trail.size() - 1);
        // Wet ground fades from 30 to 60 ticks after the end. Each ripple loops every 20 ticks,
        // and the two are half a loop apart.
        float wet = 1 - Draw.ramp(end, 30, 60);
        for (int k = 0; k < 2 && wet > 0f; k++) {
          float q = ((end * 0.05f + k * 0.5f) % 1f);
          d.add(Tex.RIPPLE).ground(last.add(0, 0.05, 0), 0.6f + 1.8f * q, 0,
              Draw.argb(0.35f * wet * (1 - q), SEA));
        }
        EpicB.smoke(d, seed + 6L, last, end, 2f, 40f, 1.2f, 1.6f, 0xD8F0FF, 0.3f);
      }
    }

    /** Droplets converge on the spear tip around a small water helix, with a flash and a gold
     * flare that grow as the charge builds. */
    private void gather(Draw d, Vec3 tip, Vec3 look, float time, boolean inside) {
      // The gather fades in over the first tick and out between ticks 3 and 4, one tick into the
      // thrust.
      float g = Draw.window(time, 0, 1, 3, 4);
      if (g <= 0.01f) return;
      Paint.stream(time, 0.1f, GATHER, GATHER, (i, f, age) -> {
        Vec3 from = tip.add(Draw.dir(seed + 3L, i).scale(1.6 + 1.2 * rand(i, 11)));
        Vec3 p = from.lerp(tip, Draw.easeIn(f));
        float near = inside ? EvolvedFxA.nearFade(d, p, 0.6f, 1.5f) : 1f;
        d.alpha(Tex.DROPLET).sprite(p, 0.07f, 0,
            Draw.argb(0.9f * Draw.hump(f) * near * g, 0xFFFFFF));
        d.add(Tex.SPARK).sprite(p, 0.05f, 0,
            Draw.argb(0.7f * Draw.hump(f) * near * g, WATER_LIGHT));
      });
      EpicA.helix(d.add(Tex.STREAM), tip.subtract(look.scale(1.4)), look, 1.5f, 0.28f, 0.12f, 2.5f,
          time * 0.9f, 18, 0.07f, 0.04f, WATER_LIGHT, 0.8f * g, time * 0.4f);
      // swell goes from 0 to 1 over the gather, so the flash radius grows from 0.25 to 0.6 and the
      // flare pulls back from 0.6 to 1.2 behind the tip.
      float swell = Draw.ramp(time, 0, GATHER);
      Paint.flash(d, tip, 0.25f + 0.35f * swell, SEA, 0.8f * g * (inside ? 0.6f : 1f));
      Paint.flare(d, tip.subtract(look.scale(0.6 + 0.6 * swell)), 0.5f, time * 0.3f, SPEAR_GOLD,
          0.7f * g);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Dragon's Breath.
  //
  // Sparks are drawn into the mouth, then a dark flame beam fires along the look direction, with
  // flame balls and sparks travelling down it, and scorch marks remain where it reached the ground.
  // ---------------------------------------------------------------------------------------------

  static final class DragonBreath extends Effect {
    static final int FIRE_DARK = 0x100B20;
    static final int FIRE = 0x6550A0;
    static final int FIRE_CORE = 0xDCEAFF;
    private static final float RELEASE = 4f;       // the beam fires this many ticks in
    private static final float REACH = 7.5f;       // length of the scorch ray

    // Mouth position and look direction per tick, so particles stay on the path they were
    // emitted along.
    private final List<Vec3> mouths = new ArrayList<>();
    /**
     * mouths, looks and scars each get exactly one entry per update() call that gets past the
     * early return, so they stay the same length. render() reads an index in them as the tick it
     * was recorded.
     */
    private final List<Vec3> looks = new ArrayList<>();
    private final List<@Nullable Ending> scars = new ArrayList<>();

    DragonBreath(Vfx.CueS2C c) { super(c); }

    @Override protected int tail() { return 100; }

    @Override protected void update() {
      Entity e = entity();
      // Recording stops two ticks after the end, so later ticks add nothing to the lists.
      if (e == null || age > life + 2) return;
      if (age == 1) Screen.haze(0.3f).at(pos, 10.0f).time(2, 2, 4).play();
      Vec3 look = e.getLookAngle();
      Vec3 mouth = e.getEyePosition().add(look.scale(0.6)).add(0, -0.15, 0);
      mouths.add(mouth);
      looks.add(look);
      // Where the beam meets a block or the floor this tick, a scorch is remembered.
      Ending scar = null;
      if (age >= RELEASE && age < life && level != null) {
        BlockHitResult hit = level.clip(new ClipContext(mouth, mouth.add(look.scale(REACH)),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e));
        // Fluids are ignored, so the beam passes through water to the block below.
        if (hit.getType() != HitResult.Type.MISS) {
          scar = Ending.find(level, hit.getLocation(), look);
        } else if (look.y < -0.05) {
          // Aimed down and open: the burn lands on the floor where the beam ends.
          double reach = (mouth.y - e.getY()) / -look.y;
          if (reach < REACH) {
            Ending under = Ending.find(level, mouth.add(look.scale(reach)), look);
            // A floor point with no block under it leaves no scar.
            if (!under.air()) scar = under;
          }
        }
      }
      // A null is added on ticks with no scorch so that scars stays aligned with mouths and looks.
      scars.add(scar);
      // The release: screen punch, tint and kick.
      if (age == RELEASE) {
        Screen.fov(4.5f).at(pos, 20f).time(1, 12, 6).play();
        Screen.burst(0xA890E0).at(pos.add(look.scale(2)), 24f).strength(0.4f).time(0, 1, 3).play();
        Screen.vignette(0x07040C).at(pos, 16f).strength(0.3f).time(2, 16, 8).play();
        Screen.haze(0.35f).at(pos, 16f).time(2, 16, 8).play();
        Shake.kick(pos, look.scale(-1), 1.6f, 6);
        // A longer, softer shake while the beam holds.
        Shake.add(pos, 0.6f, 20);
      }
      // The held beam hurts along its length; the hit flash is rate-limited.
      if (age >= RELEASE && age < life) {
        Vec3 mid = e.getEyePosition().add(look.scale(REACH * 0.5f));
        // The beam hurts on every held tick, but the flash plays at most once every 8 ticks.
        // lastStrike starts at -100, so the first hit always flashes.
        if (EpicB.whiteHurt(level, mid, REACH * 0.55, 2.5, entityId, 1) > 0 && age - lastStrike > 8) {
          lastStrike = age;
          Screen.burst(FIRE_CORE).at(mid, 20f).strength(0.35f).time(0, 1, 2).play();
        }
      }
    }
    private int lastStrike = -100;

    @Override protected void render(Draw d) {
      Entity e = entity();
      if (e == null || mouths.isEmpty()) return;
      float time = time(d);
      boolean inside = viewedFromInside(d, e);
      Vec3 lookNow = e.getViewVector(d.partialTick);
      Vec3 mouthNow = e.getEyePosition(d.partialTick).add(lookNow.scale(0.6)).add(0, -0.15, 0);

      // -- DRAW IN: sparks converge on the (current) mouth --
      float inhale = Draw.window(time, 0, 1, 3.5f, 5f);
      if (inhale > 0.01f) {
        // The mouth flash grows from 0.25 to 0.5 over the ticks up to the release.
        if (!inside) Paint.flash(d, mouthNow, 0.25f + 0.25f * Draw.ramp(time, 0, RELEASE),
            FIRE, 0.9f * inhale);
        Paint.stream(time, 0.07f, RELEASE, RELEASE, (n, f, age) -> {
          Vec3 from = mouthNow.add(lookNow.scale(1 + 2 * rand(n, 21)))
              .add(signed(n, 22) * 2, signed(n, 23) * 1.2, signed(n, 24) * 2);
          Vec3 p = from.lerp(mouthNow, Draw.easeIn(f));
          float near = inside ? EvolvedFxA.nearFade(d, p, 0.8f, 2.0f) : 1f;
          d.add(Tex.SPARK).sprite(p, 0.07f, 0,
              Draw.argb(0.9f * Draw.hump(f) * near, n % 2 == 0 ? FIRE : FIRE_CORE));
        });
      }
      if (time < RELEASE) return;

      // -- BEAM: layered tubes from the mouth --
      float on = Draw.ramp(time, RELEASE, RELEASE + 1) * (1 - Draw.ramp(time, life - 2, life + 3));
      if (on > 0.01f) {
        // Seen from inside, the tubes start ahead of the camera and are dimmed.
        Vec3 apex = inside ? mouthNow.add(lookNow.scale(2.5)) : mouthNow;
        float dim = inside ? 0.65f : 1f;
        // Dark shell, flame stream, then the bright core.
        d.alpha(Tex.TENDRIL).tube(apex, lookNow, 7.8f, 0.16f, 2.6f, 16, 3,
            -time * 0.12f, 2f, time * 0.05f, 1f, Draw.argb(0.55f * on * dim, FIRE_DARK),
            Draw.argb(0, FIRE_DARK), 0.6f);
        d.add(Tex.STREAM).tube(apex, lookNow, 7.4f, 0.1f, 2.1f, 16, 3, time * 0.15f, 2f,
            time * 0.08f, 1f, Draw.argb(0.45f * on * dim, FIRE), Draw.argb(0, FIRE), -0.6f);
        d.add(Tex.BEAM_CORE).tube(apex, lookNow, 2.8f, 0.06f, 0.45f, 12, 2, time * 0.2f, 1f, 0,
            1f, Draw.argb(0.6f * on * dim, FIRE_CORE), Draw.argb(0, FIRE_CORE), 0f);
        // Mouth glow and a short bright line, third-person only.
        if (!inside) {
          EpicB.core(d, mouthNow, 0.2f, FIRE, on);
          d.add(Tex.BEAM).line(mouthNow, mouthNow.add(lookNow.scale(2.2)), 0.24f, Tex.FULL,
              false, Draw.argb(0.85f * on, FIRE_CORE), Draw.argb(0, FIRE_CORE));
        }
      }

      // -- FLAME BALLS: spreading out along the beam from where they were emitted --
      Paint.stream(time - RELEASE, 0.33f, 11, life - RELEASE - 1, (n, f, age) -> {
        // Ball n was emitted RELEASE + n * 0.33 ticks in, and that tick's entry in mouths and
        // looks is used, so each ball keeps the mouth and aim it left with while the beam tubes
        // follow the current aim. For example, n = 9 gives 4 + 2.97, so index 6. The clamp keeps
        // indices inside what update() has recorded, so a ball that starts before its tick is
        // stored uses the nearest entry.
        int born = Mth.clamp((int) (RELEASE + n * 0.33f), 0, mouths.size() - 1);
        Vec3 mouth = mouths.get(born);
        Vec3 look = looks.get(born);
        // Looking straight up or down makes the cross product with UP vanish, so a fixed x axis is
        // used instead.
        Vec3 side = look.cross(Draw.UP);
        side = side.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 up = side.cross(look).normalize();
        float spread = age * 0.09f;
        // Balls travel 0.75 per tick and spread 0.09 per tick. They also rise age² * 0.004, which
        // is 0.4 at age 10.
        Vec3 p = mouth.add(look.scale(age * 0.75)).add(side.scale(signed(n, 1) * spread * 1.3))
            .add(up.scale(signed(n, 2) * spread * 0.9 + age * age * 0.004));
        // Size grows from 0.3 at birth to 2.2 at age 10.
        float s = 0.3f + age * 0.19f;
        if (inside) {
          // From inside, keep each ball ahead of the camera and pushed clear of the view axis.
          Vec3 v = p.subtract(d.cam);
          double ahead = v.dot(lookNow);
          if (ahead < 2.5) return;
          Vec3 perp = v.subtract(lookNow.scale(ahead));
          double want = s * 0.9 + 0.12 * ahead;
          if (perp.length() < want) {
            // A ball sitting exactly on the axis has no perpendicular direction, so it is pushed
            // out along side instead, to the left or right per ball.
            Vec3 out = perp.lengthSqr() < 1e-6
                ? side.scale(signed(n, 7) < 0 ? -1 : 1) : perp.normalize();
            p = d.cam.add(lookNow.scale(ahead)).add(out.scale(want));
          }
        }
        float fade = Draw.ramp(f, 0, 0.1f) * (1 - Draw.ramp(f, 0.6f, 1)) * (inside ? 0.65f : 1f);
        float rot = rand(n, 3) * 6f + age * 0.1f;
        // The animation frame runs 0 to 15 over the ball's life.
        int fr = (int) (f * 15);
        d.dark(Tex.BLACK_FLAME_BALL).sprite(p.x, p.y, p.z, s, s, rot,
            Tex.BLACK_FLAME_BALL.frame(fr), Draw.argb(0.9f * fade, 0xFFFFFF));
        d.top(Tex.BLACK_FLAME_BALL_GLOW).sprite(p.x, p.y, p.z, s, s, rot,
            Tex.BLACK_FLAME_BALL_GLOW.frame(fr), Draw.argb(0.85f * fade, 0xFFFFFF));
        if (f < 0.3f)
          d.top(Tex.GLOW_CORE).sprite(p, s * 0.35f, 0,
              Draw.argb(0.6f * fade * (1 - f / 0.3f), FIRE_CORE));
        if (f > 0.5f)
          Paint.sprite(d, Tex.SMOKE, false, p.add(0, 0.3, 0), s * 1.1f, rand(n, 4) * 6f, fr,
              0x1A1424, 0.4f * (1 - f));
      });

      // -- SPARKS riding along the beam --
      Paint.stream(time - RELEASE, 0.5f, 16, life - RELEASE - 1, (n, f, age) -> {
        int born = Mth.clamp((int) (RELEASE + n * 0.5f), 0, mouths.size() - 1);
        Vec3 p = mouths.get(born).add(looks.get(born).scale(age * 0.75))
            .add(signed(n, 5) * age * 0.12, age * 0.06, signed(n, 6) * age * 0.12);
        if (inside && p.distanceTo(d.cam) < 1.4) return;
        d.add(Tex.SPARK).sprite(p, 0.06f, 0, Draw.argb(1 - f, n % 2 == 0 ? FIRE : FIRE_CORE));
      });

      // -- SCORCH: marks where the beam landed, with embers while fresh --
      for (int i = (int) RELEASE; i < scars.size(); i += 2) {
        Ending s = scars.get(i);
        if (s == null) continue;
        float k = Draw.ramp(time, i + 1, i + 3) * (1 - Draw.ramp(time, life + 80, life + 100));
        if (k <= 0.01f) continue;
        s.decal(d.alpha(Tex.SCORCH), 1.1f + 0.4f * rand(i, 7), rand(i, 8) * 6f,
            Draw.argb(0.7f * k, 0x1A0A04));
        // Embers flicker over a fresh scorch.
        if (time < i + 30f) {
          // The ember glow fades between 4 and 30 ticks after the scar's tick.
          float glow = 1 - Draw.ramp(time, i + 4, i + 30);
          for (int m = 0; m < 3; m++) {
            Vec3 em = s.point().add(s.along(seed + i, m).scale(0.7 * rand(i * 3 + m, 41)))
                .add(s.normal().scale(0.06 + 0.05 * Mth.sin(time * 0.4f + m)));
            d.add(Tex.SPARK).sprite(em, 0.06f, 0,
                Draw.argb(0.8f * k * glow, m % 2 == 0 ? FIRE : FIRE_CORE));
          }
        }
        s.decal(d.add(Tex.GLOW), 0.8f, 0, Draw.argb(0.3f * k * (1 - Draw.ramp(time, i + 3, i + 12)),
            FIRE));
      }
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Tidal Wave.
  //
  // A curling wall of water, lofted from a grid, rolls forward from the caster. It catches the
  // living entities at its front, leaves wet ground behind in three lanes that stop at walls, and
  // caught entities drip for a while afterwards.
  // ---------------------------------------------------------------------------------------------

  static final class TidalWave extends Effect {
    static final int DEEP = 0x1A5AAA;
    static final int BRIGHT = 0x3A8AFF;
    /**
     * The body samples only the u band 0.46 to 0.54 of the texture, with v running the full
     * height.
     */
    private static final float[] FLAT = {0.46f, 0f, 0.54f, 1f};
    // Entities caught by the wave: entity id and the tick they were caught.
    private final int[] caught = new int[16];
    private final int[] caughtAt = new int[16];
    private int caughtN;
    // Distance to the first wall per lane, computed once.
    private float @Nullable [] reach;

    TidalWave(Vfx.CueS2C c) { super(c); }

    @Override protected int tail() { return 60; }

    @Override protected void update() {
      // One screen beat as the wave rises.
      if (age == 4) {
        Screen.fov(-5f).at(pos, 24f).time(2, 4, 6).play();
        Screen.burst(FOAM).at(pos, 24f).strength(0.35f).time(0, 1, 3).play();
        Shake.add(pos, 0.9f, 14);
      }
      // There are no catches before tick 2, after the end, or once the caught array is full.
      if (level == null || age < 2 || age > life || caughtN >= caught.length) return;
      // Catch living entities at the wave front, once each.
      Vec3 fwd = EvolvedFxA.horizontal(dir);
      Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
      // This uses the same 1 + 0.6 per tick as render() so catches line up with the drawn front.
      // At age 10 the front is 7 blocks out.
      double front = 1.0 + age * 0.6;
      Vec3 mid = pos.add(fwd.scale(front));
      // The box is axis-aligned, so it is padded by size + 1.5 on both x and z to cover a wave
      // facing any way. The exact test below works in the wave's own frame: within 1.6 of the
      // front and within size + 0.4 to the side.
      AABB box = new AABB(mid.x - size - 1.5, mid.y - 1, mid.z - size - 1.5,
          mid.x + size + 1.5, mid.y + 4, mid.z + size + 1.5);
      for (LivingEntity s : level.getEntitiesOfClass(LivingEntity.class, box)) {
        Vec3 rel = s.position().subtract(pos);
        if (Math.abs(rel.dot(fwd) - front) <= 1.6 && Math.abs(rel.dot(right)) <= size + 0.4) {
          boolean seen = false;
          for (int i = 0; i < caughtN; i++) seen |= caught[i] == s.getId();
          // The caught array can fill partway through this loop, so the capacity is checked again
          // here. Once all 16 slots are used, update() stops catching.
          if (!seen && caughtN < caught.length) {
            caughtAt[caughtN] = age;
            caught[caughtN++] = s.getId();
            EpicB.whiteOne(s.getId(), 2);
            // Only the first catch gets a strike flash; the rest get a kick.
            if (caughtN == 1) EpicB.strike(s.position().add(0, 1, 0), 1, FOAM, fwd);
            else Shake.kick(s.position(), fwd, 1.0f, 5);
          }
        }
      }
    }

    @Override protected void render(Draw d) {
      float time = time(d);
      float a = Draw.window(time, 0, 3, life - 5, life + 5);
      Vec3 flat = new Vec3(dir.x, 0, dir.z);
      // A vertical or zero dir falls back to +Z so the wave still has a heading.
      Vec3 fwd = flat.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : flat.normalize();
      Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
      float front = 1f + time * 0.6f;
      // Rises over five ticks, then sinks a little towards the end.
      float height = 1.5f + 4.3f * Mth.sin(Math.min(1f, time / 5f) * (float) (Math.PI / 2))
          * (1 - 0.35f * Draw.ramp(time, life - 8f, life));
      float half = size + 1f;

      // After the wave itself, only the wet ground and drips remain.
      if (time > life + 5f) {
        aftermath(d, fwd, right, half, time);
        return;
      }

      // -- MAGIC CIRCLE in front of the caster --
      float[] oc = Paint.openClose(time, 9f, 3f, 5f);
      float circleSpin = time * 0.2f + 1.5f * Draw.easeIn(Draw.ramp(time, 0, 4));
      Vec3 circleAt = pos.add(0, 1.4, 0).add(fwd.scale(1.6));
      Paint.circle(d, Tex.CIRCLE_DRAGON, circleAt, fwd,
          1.15f * oc[0] * (1f + 0.25f * Draw.hump(Draw.ramp(time, 3f, 7f))), circleSpin,
          SEA, 0.4f * oc[1]);
      Paint.flash(d, circleAt, 1f,
          FOAM, 0.8f * Draw.hump(Draw.ramp(time, 3f, 6f)));

      // Splashes along the base before the wall rises.
      if (time < 6f) {
        float well = Draw.window(time, 0, 1.5f, 4f, 6f);
        for (int k = 0; k < 7; k++) {
          Vec3 p = pos.add(fwd.scale(1.4 + 0.3 * rand(k, 31)))
              .add(right.scale(-half + 2f * half * (k + 0.5f) / 7f));
          Paint.sprite(d, Tex.SPLASH, false, p.add(0, 0.5, 0), 0.8f, 0,
              Paint.frame(Tex.SPLASH, time * 1.5f + k, 24f, false), 0xFFFFFF, 0.8f * well);
        }
      }

      // Wet ground behind the wave.
      aftermath(d, fwd, right, half, time);

      // -- WALL: a grid lofted from the base up to a curled lip. The middle stands taller than
      // the ends, the base leans back and the lip pitches forward.
      int cols = 28;
      int rows = 12;
      Vec3[][] grid = new Vec3[cols + 1][rows + 1];
      for (int i = 0; i <= cols; i++) {
        float w = -half + 2 * half * i / cols;
        // The middle column stands at full height and the two ends at 78%: cos(0) = 1 at w = 0 and
        // cos(pi/2) = 0 at w = ±half. A slow sine adds up to 8% of ripple.
        float h = height * (0.78f + 0.22f * Mth.cos((float) Math.PI * w / half * 0.5f))
            * (1 + 0.08f * Mth.sin(w * 1.1f + time * 0.5f));
        float wobble = Mth.sin(w * 1.3f + time * 0.7f) * 0.15f
            + Draw.noise(seed, w * 0.6f + time * 0.1f) * 0.1f;
        for (int j = 0; j <= rows; j++) {
          float r = (float) j / rows;
          float lip = Draw.ramp(r, 0.72f, 1f);
          // The base leans back by up to 0.22h and the top is thrown forward by 0.5h. The lip then
          // drops the top row by 0.28h. For example, with h = 5.8 the top row sits 4.18 up and 2.9
          // ahead of the front.
          float forward = -0.22f * h * (1 - r) * (1 - r) + 0.5f * h * r * r * r * r;
          float y = h * r - 0.28f * h * lip * lip;
          grid[i][j] = pos
              .add(fwd.scale(front + wobble + forward))
              .add(right.scale(w)).add(0, y, 0);
        }
      }
      // Back sheet, deep body, then the bright face.
      sheet(d.alpha(Tex.WAVE), grid, cols, rows, fwd.scale(-0.35).add(0, -0.15, 0), time,
          0.5f * a, 0xA8B8D8);
      body(d.alpha(Tex.BEAM_CORE), grid, cols, rows, fwd.scale(-0.08), 0.75f * a);
      sheet(d.alpha(Tex.WAVE), grid, cols, rows, Vec3.ZERO, time, 0.95f * a, 0xFFFFFF);

      // -- FOAM off the lip --
      Paint.stream(time, 0.3f, 14, life - 4, (n, f, age) -> {
        // The clamp keeps rand(n, 2) * cols inside 0 to cols even when the product reaches cols.
        int col = Mth.clamp((int) (rand(n, 2) * cols), 0, cols);
        Vec3 lip = grid[col][rows];
        Vec3 p = lip.add(fwd.scale(0.3 + f * 0.8)).add(0, f * 0.6, 0);
        Paint.sprite(d, Tex.SMOKE, false, p, 0.5f + 0.7f * f, rand(n, 3) * 6f, (int) (f * 15),
            0xE8F4FF, 0.45f * (1 - f) * a * edge((float) col / cols));
      });
      // Crest ribbon along the lip.
      Vec3[] crest = new Vec3[cols + 1];
      float[] w = new float[cols + 1];
      float[] along = new float[cols + 1];
      int[] col = new int[cols + 1];
      for (int i = 0; i <= cols; i++) {
        crest[i] = grid[i][rows];
        w[i] = 0.5f;
        col[i] = Draw.argb(0.9f * a * edge((float) i / cols), FOAM);
        along[i] = i * 0.25f - time * 0.1f;
      }
      d.add(Tex.WIND).ribbon(crest, cols + 1, w, col, along, true);
      // Droplets falling off the crest.
      Paint.stream(time, 0.15f, 12, life - 4, (n, f, age) -> {
        float s = rand(n, 1);
        // time - age is the tick the droplet was emitted, so it starts at where the front was then
        // and does not travel with the wave afterwards.
        Vec3 base = pos.add(fwd.scale(1f + (time - age) * 0.6f)).add(right.scale(-half + 2 * half * s));
        Vec3 p = base.add(fwd.scale(0.4 + f * 1.3)).add(0, height * (0.9 + f * 0.6) - f * f * 1.5, 0);
        d.alpha(Tex.DROPLET).sprite(p, 0.09f, 0, Draw.argb(a * (1 - f) * edge(s), 0xFFFFFF));
      });
      // Splashes along the foot of the wall.
      for (int k = 0; k < 6; k++) {
        float s = (k + 0.5f) / 6f;
        Vec3 foot = pos.add(fwd.scale(front + 0.2)).add(right.scale(-half + 2 * half * s));
        Paint.sprite(d, Tex.SPLASH, false, foot.add(0, 0.62, 0), 0.9f, 0,
            Paint.frame(Tex.SPLASH, time * 1.3f + k * 2.3f, 20f, true), 0xFFFFFF,
            0.75f * a * edge(s));
      }
    }

    /** Wet patches with sparkles in three lanes behind the wave front, each lane stopping at its
     * first wall, and drips off the caught entities. */
    private void aftermath(Draw d, Vec3 fwd, Vec3 right, float half, float time) {
      // Lanes are sampled once and cached, so the walls are not probed again every frame.
      if (reach == null) reach = lanes(fwd, right, half);
      float wetFade = 1 - Draw.ramp(time, life, life + 60f);
      for (int s = 0; s < 14; s++) {
        // Patches sit every block from 1.5 to 14.5. Each one fills in as the front, 1 + 0.6 per
        // tick, passes from along to along + 1.5. For example, the patch at 5.5 starts at time 7.5
        // and is full by 10.
        float along = 1.5f + s * 1f;
        float k = Draw.ramp(1 + time * 0.6f, along, along + 1.5f) * wetFade;
        if (k <= 0.01f) continue;
        for (int j = -1; j <= 1; j++) {
          if (along >= reach[j + 1]) continue;
          // The three lanes sit at -0.62, 0 and +0.62 of the half-width.
          Vec3 p = pos.add(fwd.scale(along)).add(right.scale(j * half * 0.62f));
          d.alpha(Tex.GLOW).ground(p, half * 0.55f, 0, Draw.argb(0.5f * k, 0x1A3A5A));
          float tw = Draw.hump((time * 0.06f + rand(s * 3 + j + 1, 51)) % 1f);
          double gx = p.x + signed(s * 3 + j + 1, 52) * half * 0.4;
          double gz = p.z + signed(s * 3 + j + 1, 53) * 0.4;
          double gy = Ground.floorAt(level, gx, p.y, gz);
          // A NaN floor height skips the sparkle for that spot.
          if (!Double.isNaN(gy))
            d.add(Tex.SPARKLE).sprite(new Vec3(gx, gy + 0.06, gz), 0.12f, time * 0.05f,
                Draw.argb(0.7f * k * tw, 0xE8F8FF));
        }
      }
      if (level == null) return;
      // Caught entities drip for two seconds after being caught.
      for (int i = 0; i < caughtN; i++) {
        Entity e = level.getEntity(caught[i]);
        if (e == null) continue;
        float since = time - caughtAt[i];
        if (since < 0 || since > 40) continue;
        Vec3 at = e.getPosition(d.partialTick);
        float ww = e.getBbWidth() * 0.5f;
        float h = e.getBbHeight();
        for (int m = 0; m < 4; m++) {
          // Each drip loops from 80% of the entity's height down to its feet about every 11 ticks,
          // with a per-drip offset.
          float q = (since * 0.09f + rand(i * 4 + m, 61)) % 1f;
          Vec3 p = at.add(signed(i * 4 + m, 62) * ww, h * (0.8f - q * 0.8f),
              signed(i * 4 + m, 63) * ww);
          d.alpha(Tex.DROPLET).sprite(p, 0.06f, 0, Draw.argb(0.9f * (1 - since / 40f)
              * EvolvedFxA.nearFade(d, p, 0.6f, 1.5f), 0xFFFFFF));
        }
      }
    }

    /** Distance along each of the three lanes to the first colliding block at head height. */
    private float[] lanes(Vec3 fwd, Vec3 right, float half) {
      // MAX_VALUE means no wall was found, so the lane draws all its patches. This is also the
      // result when there is no level.
      float[] out = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
      if (level == null) return out;
      for (int j = -1; j <= 1; j++) {
        // The probe goes every half block from 1.5 to 16, at 1.6 above the caster's height rather
        // than above each point, so sloping ground is not followed.
        for (float along = 1.5f; along < 16f; along += 0.5f) {
          Vec3 p = pos.add(fwd.scale(along)).add(right.scale(j * half * 0.62f));
          BlockPos bp = BlockPos.containing(p.x, pos.y + 1.6, p.z);
          if (!level.getBlockState(bp).getCollisionShape(level, bp).isEmpty()) {
            out[j + 1] = along;
            break;
          }
        }
      }
      return out;
    }

    /**
     * Each grid cell becomes one quad of four vertices. u tiles the texture 2.5 times across the
     * wall and scrolls slowly; v runs from 0.95 at the base to 0.13 at the lip.
     */
    private static void sheet(Mesh water, Vec3[][] grid, int cols, int rows, Vec3 shift, float time,
        float alpha, int rgb) {
      for (int i = 0; i < cols; i++) {
        float e0 = edge((float) i / cols);
        float e1 = edge((float) (i + 1) / cols);
        float u0 = (float) i / cols * 2.5f + time * 0.03f;
        float u1 = (float) (i + 1) / cols * 2.5f + time * 0.03f;
        for (int j = 0; j < rows; j++) {
          float v0 = 0.95f - 0.82f * j / rows;
          float v1 = 0.95f - 0.82f * (j + 1) / rows;
          int c0 = Draw.argb(alpha * e0, rgb);
          int c1 = Draw.argb(alpha * e1, rgb);
          Vec3 a = grid[i][j].add(shift);
          Vec3 b = grid[i + 1][j].add(shift);
          Vec3 c = grid[i + 1][j + 1].add(shift);
          Vec3 e = grid[i][j + 1].add(shift);
          water.vertex(a.x, a.y, a.z, u0, v0, c0);
          water.vertex(b.x, b.y, b.z, u1, v0, c1);
          water.vertex(c.x, c.y, c.z, u1, v1, c1);
          water.vertex(e.x, e.y, e.z, u0, v1, c0);
        }
      }
    }

    private static void body(Mesh water, Vec3[][] grid, int cols, int rows, Vec3 shift, float alpha) {
      // Only the lower 85% of the rows get the body, 10 of 12, so the curled lip is drawn by the
      // sheets alone. Alpha halves towards the top as the colour goes from DEEP to BRIGHT.
      int top = (int) (rows * 0.85f);
      for (int i = 0; i < cols; i++) {
        float e0 = edge((float) i / cols);
        float e1 = edge((float) (i + 1) / cols);
        for (int j = 0; j < top; j++) {
          float h0 = (float) j / top;
          float h1 = (float) (j + 1) / top;
          int c00 = Draw.argb(alpha * e0 * (1 - 0.5f * h0), Draw.lerpRgb(DEEP, BRIGHT, h0));
          int c10 = Draw.argb(alpha * e1 * (1 - 0.5f * h0), Draw.lerpRgb(DEEP, BRIGHT, h0));
          int c11 = Draw.argb(alpha * e1 * (1 - 0.5f * h1), Draw.lerpRgb(DEEP, BRIGHT, h1));
          int c01 = Draw.argb(alpha * e0 * (1 - 0.5f * h1), Draw.lerpRgb(DEEP, BRIGHT, h1));
          Vec3 a = grid[i][j].add(shift);
          Vec3 b = grid[i + 1][j].add(shift);
          Vec3 c = grid[i + 1][j + 1].add(shift);
          Vec3 e = grid[i][j + 1].add(shift);
          water.vertex(a.x, a.y, a.z, FLAT[0], 1f, c00);
          water.vertex(b.x, b.y, b.z, FLAT[2], 1f, c10);
          water.vertex(c.x, c.y, c.z, FLAT[2], 0f, c11);
          water.vertex(e.x, e.y, e.z, FLAT[0], 0f, c01);
        }
      }
    }

    /** Fades the wall out towards both of its ends. */
    private static float edge(float s) {
      // The wall fades in over the first 12% of its width and out over the last 12%.
      return Draw.ramp(s, 0f, 0.12f) * (1f - Draw.ramp(s, 0.88f, 1f));
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Dive: a teal glow and afterimages follow the diver; once the path turns downward a water tail
  // streams behind it, and sparks fall along the path.
  // ---------------------------------------------------------------------------------------------

  static final class DiveTrail extends Follow {
    private int diveAt = -1;
    private final Afterimages ghosts = new Afterimages(10);

    DiveTrail(Vfx.CueS2C c) { super(c, 16); }

    @Override protected void update() {
      super.update();
      Entity e = entity();
      if (e != null && !ended) ghosts.record(e);
      // The dive itself: when the path turns downward.
      if (diveAt < 0 && !ended && path.size() >= 2) {
        Vec3 a = path.get(0);
        Vec3 b = path.get(1);
        // The dive is taken once, when the first path point is over 0.3 lower than the second and
        // they are more than 0.8 apart. A small step down does not count.
        if (a.y < b.y - 0.3 && a.distanceTo(b) > 0.8) {
          diveAt = age;
          LocalPlayer me = Minecraft.getInstance().player;
          // These screen cues play only when the local player is the diver.
          if (me != null && me.getId() == entityId) {
            // Speed lines, an FOV push and radial blur for the diver only.
            Screen.lines(0xFFFFFF).strength(0.5f).time(1, 8, 4).play();
            Screen.fov(6f).time(2, 8, 6).play();
            Screen.radial(0.3f).time(1, 8, 4).play();
          }
        }
      }
    }

    @Override protected void render(Draw d) {
      Entity e = entity();
      float a = alive(d);
      float time = time(d);
      Vec3[] pts = trail(d, 0);       // newest → oldest
      // -- TAKEOFF: a shockwave and dust ring at the start --
      if (time < 14) {
        float k = Draw.ramp(time, 0, 8);
        if (k < 1) Paint.shockwave(d, pos, 0.6f + 4.2f * Draw.easeOut(k), 0, TEAL, 0.8f * (1 - k));
        EpicA.dustRing(d, seed + 1, pos, time, 14, 3.6f, 12f, 0x9A8A70, 0.55f);
      }
      // From inside, the glow and tail would fill the view, so they are third-person only.
      boolean inside = viewedFromInside(d, e);
      if (e != null && !ended && !inside) {
        Vec3 c = middle(e, d, pos);
        d.add(Tex.GLOW).sprite(c, 1.4f, 0, Draw.argb(0.45f * a, TEAL));
        ghosts.draw(d, e, 4, 2, TEAL, 0.45f * a);
        if (diveAt >= 0 && pts.length >= 2) {
          // The heading comes from the two newest trail points. If those coincide it falls back to
          // straight down.
          Vec3 v = pts[0].subtract(pts[1]);
          Vec3 n = v.lengthSqr() < 1e-6 ? new Vec3(0, -1, 0) : v.normalize();
          float k = Draw.ramp(time, diveAt, diveAt + 2) * a;
          // The tail trails behind the heading.
          d.add(Tex.STREAM).tube(c.add(n.scale(1.0)), n.scale(-1), 5f, 0.25f, 1.8f, 16, 3,
              time * 0.2f, 2f, time * 0.1f, 1f, Draw.argb(0.6f * k, TEAL), Draw.argb(0, TEAL), 1.2f);
          d.alpha(Tex.WAVE).tube(c.add(n.scale(1.1)), n.scale(-1), 4.2f, 0.2f, 1.4f, 16, 3,
              -time * 0.15f, 2f, time * 0.1f, 1f, Draw.argb(0.35f * k, 0xD8F8FF),
              Draw.argb(0, 0xD8F8FF), -1f);
          EpicA.helix(d.add(Tex.STREAM), c.add(n.scale(0.9)), n.scale(-1), 4.5f, 0.7f, 1.5f, 1.6f,
              time * 0.8f, 18, 0.16f, 0.06f, FOAM, 0.75f * k, time * 0.3f);
          // A core at the head of the tail.
          EpicB.core(d, c.add(n.scale(1.0)), 0.3f, TEAL, k);
        }
      }
      // -- STREAM: sparks falling along the path --
      Paint.stream(time, 0.5f, 10, life, (i, f, age) -> {
        // Sparks sample the path at 0.8 points per tick of age. An empty path gives -1 and the
        // spark is skipped.
        int idx = Math.min(path.size() - 1, (int) (age * 0.8f));
        if (idx < 0) return;
        Vec3 p = path.get(idx).add(signed(i, 1) * 0.5, signed(i, 2) * 0.5 - f * 0.4,
            signed(i, 3) * 0.5);
        d.add(Tex.SPARK).sprite(p, 0.08f, 0, Draw.argb(a * (1 - f), TEAL));
      });
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Dive impact: cracked ground sampled to follow the floor, debris, a shockwave, a crown of water
  // thrown up with splashes round its lip, and wet ground with mist that lingers.
  // ---------------------------------------------------------------------------------------------

  static final class DiveImpact extends Effect {
    private Ground.@Nullable Patch ground;
    private @Nullable Debris debris;

    /**
     * The strike and shake play once, when the effect is created.
     */
    DiveImpact(Vfx.CueS2C c) {
      super(c);
      EpicB.strike(pos, 2, 0xC8FFF4, EpicA.DOWN);
      Shake.add(pos, 1.5f, 14);
    }

    @Override protected int tail() { return 80; }

    @Override protected void update() {
      Vec3 c = landing().clear(pos, 1);
      // Freeze nearby entities once; hurt for the first three ticks.
      if (age == 1) EpicA.freezeNear(level, c, size, 3, -1);
      if (age <= 3) EpicB.whiteHurt(level, c.add(0, 1, 0), size + 0.5, 2.5, entityId, 0);
    }

    @Override protected void render(Draw d) {
      Vec3 c = landing().clear(pos, 1);
      float time = time(d);
      float fade = 1 - Draw.ramp(time, life - 12, life);
      float scar = 1 - Draw.ramp(time, life + 40, life + 80);
      // The arguments are the same every frame, and both crack decals share the rotation.
      float rz = rand(0, 1) * 6f;
      // Ground and debris are built on the first frame and kept, so the cracks and fragments stay
      // fixed.
      if (ground == null) ground = Ground.sample(level, c, size * 1.6f, 16);
      if (debris == null) debris = new Debris(level, c, seed, 28, 0.32f, 0.6f, 0.24f);
      // The cracks outlast their glow.
      ground.decal(d.alpha(Tex.CRACK), c, 4.3f, rz, Tex.FULL,
          Draw.argb(0.95f * scar, 0xFFFFFF));
      ground.decal(d.add(Tex.CRACK_GLOW), c, 4.3f, rz, Tex.FULL,
          Draw.argb(0.85f * (1 - Draw.ramp(time, 0, 40)), TEAL));
      ground.decal(d.alpha(Tex.GLOW), c, 3.4f, 0, Tex.FULL,
          Draw.argb(0.4f * scar, 0x1A3A5A));
      debris.draw(d, time, fade);
      Paint.flash(d, c.add(0, 0.4, 0), 2.3f, 0xC8FFF4, 1 - Draw.ramp(time, 0, 5));
      EpicB.peak(d, c.add(0, 0.6, 0), time, 1f, TEAL, 1f);
      // Aftershock, mist and ripples over the wet ground.
      EpicB.aftershock(d, ground, seed, c, time, size * 1.6f, TEAL, 0.75f);
      EpicB.smoke(d, seed + 8L, c, time, 6f, life + 60f, 1.8f, 2.0f, 0xD8F0FF, 0.3f * scar);
      for (int k = 0; k < 2; k++) {
        float q = ((time * 0.04f + k * 0.5f) % 1f);
        d.add(Tex.RIPPLE).ground(c.add(0, 0.06, 0), 0.8f + 2.2f * q, 0,
            Draw.argb(0.3f * scar * (1 - q) * Draw.ramp(time, 8, 14), SEA));
      }
      float w = Draw.ramp(time, 0, 9);
      if (w < 1) Paint.shockwave(d, c, size * 1.3f * Draw.easeOut(w), 0, TEAL, 0.85f * (1 - w));
      // THE CROWN: a wall of water thrown up and outward, collapsing as it widens.
      float crown = Draw.ramp(time, 0, 12);
      if (crown < 1) {
        // The crown widens from 0.8 to 5.4 over 12 ticks. Its height holds at 2.6 until 30% of the
        // way through, then drops to 0.
        float rr = 0.8f + 4.6f * Draw.easeOut(crown);
        float hh = 2.6f * (1 - Draw.ramp(crown, 0.3f, 1f));
        d.alpha(Tex.WAVE).tube(c, Draw.UP, hh, rr, rr * 1.08f, 32, 2, time * 0.05f, 4f, 0, 1f,
            Draw.argb(0.7f * (1 - crown), 0xFFFFFF), Draw.argb(0.15f * (1 - crown), 0xD8F8FF),
            0.3f);
        // Splashes round the crown's lip.
        for (int k = 0; k < 10; k++) {
          float ang = k * (float) (Math.PI * 2) / 10 + rand(k, 3) * 0.4f;
          Vec3 p = c.add(Mth.cos(ang) * rr * 0.9, 0.7, Mth.sin(ang) * rr * 0.9);
          Paint.sprite(d, Tex.SPLASH, false, p, 1.4f, 0,
              Paint.frame(Tex.SPLASH, time * 1.2f + k, 24f, false), 0xFFFFFF,
              0.85f * (1 - Draw.ramp(time, 8, 14)));
        }
      }
      EpicA.dustRing(d, seed + 2, c, time, 18, size * 1.3f, 18.0f, 0x9A8A70, 0.6f);
      // Droplets thrown up that fall back, dropped once below the impact height.
      Paint.burst(time, 18, 16f, 1, seed + 4, (n, f, age) -> {
        Vec3 v = Draw.dir(seed + 4, n);
        // Horizontal speed is cut to 0.18 and upward speed is at least 0.15. The age² term pulls
        // drops back down.
        v = new Vec3(v.x * 0.18, Math.abs(v.y) * 0.35 + 0.15, v.z * 0.18);
        Vec3 p = c.add(0, 0.4, 0).add(v.scale(age)).add(0, -0.025 * age * age, 0);
        if (p.y < c.y) return;
        d.alpha(Tex.DROPLET).sprite(p, 0.09f, 0, Draw.argb(1 - f, 0xFFFFFF));
      });
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Dragon Fear: gold flames lick up around the user while a dark dragon head looms over it. At
  // the roar the screen darkens and flashes, nearby entities freeze, and grey streaks race outward.
  // ---------------------------------------------------------------------------------------------

  static final class DragonFear extends Effect {
    static final int EYE = 0xFFC23A;
    static final int DREAD = 0x0A0806;
    static final int AURA_GOLD = 0xFFB040;
    static final int STREAK_GREY = 0xD0CCC4;
    /**
     * update() fires the roar at the literal age 6, and the eye opening starts at the literal 6f.
     * Both must move with ROAR.
     */
    private static final float ROAR = 6f;     // the roar lands here

    /**
     * The opening shake and the darkening play once, when the effect is created.
     */
    DragonFear(Vfx.CueS2C c) {
      super(c);
      Shake.add(pos, 0.4f, 8);
      // The screen darkens for the whole effect.
      Screen.vignette(0).at(pos, 40f).strength(0.45f).time(6, 20, 16).play();
      Screen.gloom(0x07040C).at(pos, 40f).strength(0.4f).time(6, 20, 20).play();
    }

    @Override protected void update() {
      // Two small pulls before the roar.
      if (age == 2 || age == 4) Screen.fov(-3f).at(pos, 32f).time(1, 0, 2).play();
      if (age == 6) {
        // The roar: shake, hit stop and freezing nearby entities.
        Shake.add(pos, 1.2f, 16);
        Shake.kick(pos, new Vec3(0, -1, 0), 2f, 8);
        HitStop.freeze(entityId, 2);
        EpicA.freezeNear(level, pos, size, 2, entityId);
        Screen.lines(0x000000).at(pos, 40f).strength(0.85f).time(0, 3, 6).play();
        Screen.fov(-6f).at(pos, 40f).time(1, 0, 8).play();
        Screen.flash(EYE).at(pos, 32f).strength(0.45f).time(0, 1, 3).play();
        // A bright burst, then the colour drains for a while.
        Screen.burst(0xFFE8A0).at(pos, 32f).strength(0.5f).time(0, 1, 3).play();
        Screen.desaturate(0.4f).at(pos, 32f).time(2, 16, 16).play();
        Screen.haze(0.4f).at(pos, 16f).time(0, 4, 10).play();
        Screen.radial(0.3f).at(pos, 32f).time(0, 2, 6).play();
      }
    }

    @Override protected void render(Draw d) {
      Entity e = entity();
      float time = time(d);
      float t = time - ROAR;        // time since the roar
      Vec3 at = feet(e, d, pos);
      // Without the entity, a standard body size of 1.8 by 0.6 is used.
      float h = e == null ? 1.8f : e.getBbHeight();
      float w = e == null ? 0.6f : e.getBbWidth();
      float a = Draw.window(time, 0, 4, life - 12, life);
      boolean inside = viewedFromInside(d, e);
      // -- AURA: gold flames licking up around the user, third-person only --
      float flare = Draw.window(time, 0, 6, ROAR + 10, life - 8);
      if (flare > 0.01f && !inside) {
        for (int i = 0; i < 9; i++) {
          float ang = i * (float) (Math.PI * 2) / 9 + rand(i, 1) + time * 0.03f;
          Vec3 base = at.add(Mth.cos(ang) * (w * 0.5 + 0.15), -0.05,
              Mth.sin(ang) * (w * 0.5 + 0.15));
          int fr = Paint.frame(Tex.WISP, time + i * 2.7f, 24f, true);
          float tall = h * (0.9f + 0.5f * rand(i, 2)) * (1 + 0.4f * Draw.hump(Draw.ramp(t, 0, 8)));
          Paint.flame(d, Tex.WISP, false, base, 0.4f, tall * 0.9f, fr + 3, 0x3A1A04, 0.4f * flare);
          Paint.flame(d, Tex.WISP, true, base, 0.36f, tall, fr, AURA_GOLD, 0.65f * flare);
        }
        d.add(Tex.GLOW).ground(at.add(0, 0.05, 0), w + 1.6f, 0, Draw.argb(0.4f * flare, AURA_GOLD));
      }
      // -- HEAD: the dragon looming over the user --
      silhouette(d, e, at, h, time, a);
      if (t < 0) return;
      // -- ROAR: dust ring, smoke and streaks racing outward --
      EpicA.dustRing(d, seed + 3, at, t, 24, Math.max(12f, size), 18.0f, 0x8A7A60, 0.6f);
      EpicB.smoke(d, seed + 9, at, t, 8f, life - ROAR, Math.max(12f, size) * 0.55f,
          1.2f, 0x8A7A60, 0.3f * (1 - Draw.ramp(time, life - 14, life)));
      Paint.burst(t, 24, 10f, 1, seed + 5, (n, f, age) -> {
        float ang1 = rand(n, 6) * (float) (Math.PI * 2);
        Vec3 out = new Vec3(Mth.cos(ang1), 0, Mth.sin(ang1));
        Vec3 p = at.add(out.scale(1.5 + size * Draw.easeOut(f)))
            .add(0, 0.3 + 1.4 * rand(n, 7), 0);
        Paint.along(d, Tex.STREAK, false, p, out, 0.6f + 0.6f * (1 - f), 0.05f,
            STREAK_GREY, 0.7f * (1 - f) * EvolvedFxA.nearFade(d, p, 1.0f, 2.5f));
      });
    }

    /** The dragon head rising over the user: smoke behind it, a side card or a back card with
     * horns depending on the view angle, and glowing eyes that open with the roar. It sinks away
     * again at the end. */
    private void silhouette(Draw d, @Nullable Entity e, Vec3 at, float h, float time, float a) {
      float rise = Draw.easeOut(Draw.ramp(time, 0, 8));
      float sink = Draw.easeIn(Draw.ramp(time, life - 16, life));
      float sil = a * rise * (1 - sink);
      if (sil <= 0.01f) return;
      // The head sits ahead of the user along its horizontal look.
      Vec3 look = e != null
          ? EvolvedFxA.horizontal(e.getViewVector(d.partialTick))
          : (dir.lengthSqr() > 1e-6 ? EvolvedFxA.horizontal(dir) : new Vec3(0, 0, 1));
      // The head sits 4.5 ahead and 5.3 up. It starts 1.5 lower and rises into place, then sinks
      // 1.5 at the end.
      Vec3 head = at.add(look.scale(4.5)).add(0, 5.3 - 1.5 * (1 - rise) - 1.5 * sink, 0);
      float r = 3.4f;
      // The camera's right and up vectors are copied into Vec3 so the cards face the camera.
      Vec3 right = new Vec3(d.right.x(), d.right.y(), d.right.z());
      Vec3 up = new Vec3(d.up.x(), d.up.y(), d.up.z());
      Vec3 toCam = d.cam.subtract(head).normalize();
      // Dark smoke behind the head.
      for (int i = 0; i < 3; i++) {
        Vec3 p = head.add(right.scale(signed(i, 11) * r * 0.6))
            .add(up.scale(-0.4 * r + signed(i, 12) * r * 0.3)).add(toCam.scale(-0.8));
        Paint.sprite(d, Tex.SMOKE, false, p, r * (1.1f + 0.3f * rand(i, 13)),
            time * 0.01f + i, 6 + i, DREAD, 0.3f * sil);
      }
      // Eye openness follows the roar and closes before the head sinks.
      float open = Draw.easeOutBack(Draw.ramp(time, 6f, 8.5f))
          * (1 - Draw.easeIn(Draw.ramp(time, life - 18, life - 10)));
      // The view moves from the side card to the back card as axial goes from 0.80 to 0.92. sideK
      // and backK always add up to 1, so the two never both show at full strength.
      float backK = Draw.ramp(EvolvedFxA.axial(d, head, look), 0.80f, 0.92f);
      float sideK = 1 - backK;
      Vec3[] fr = EvolvedFxA.sideFrame(d, head, look);
      // With no side frame, only the back view can draw.
      if (fr != null && sideK > 0.01f) {
        // The card normal is flipped to point away from the camera, so the dark backing card
        // always sits 0.5 behind the head whichever side it is seen from.
        Vec3 deep = fr[0].cross(fr[1]);
        deep = deep.lengthSqr() < 1e-8 ? Vec3.ZERO : deep.normalize();
        if (deep.dot(head.subtract(d.cam)) < 0) deep = deep.scale(-1);
        // Side view: a dark backing card, the head itself, and a faint gold sheen.
        EvolvedFxA.panel(d.alpha(Tex.DRAGON_HEAD), head.add(deep.scale(0.5)),
            fr[0].scale(r * 0.97f), fr[1].scale(r * 0.97f),
            Draw.argb(0.9f * sil * sideK, DREAD));
        EvolvedFxA.panel(d.alpha(Tex.DRAGON_HEAD), head, fr[0].scale(r), fr[1].scale(r),
            Draw.argb(0.95f * sil * sideK, 0x3A2A1C));
        EvolvedFxA.panel(d.add(Tex.DRAGON_HEAD), head, fr[0].scale(r), fr[1].scale(r),
            Draw.argb(0.22f * sil * sideK, AURA_GOLD));
        if (open > 0.01f) {
          // The eye's position in the head texture.
          Vec3 eye = EvolvedFxA.imagePoint(head, fr, r, r, 0.6816406f, 0.39453125f);
          d.add(Tex.GLOW).sprite(eye, 0.9f, 0, Draw.argb(0.45f * a * open * sideK, EYE));
          d.top(Tex.GLOW_CORE).sprite(eye.x, eye.y, eye.z, 0.3f, 0.12f * open, 0,
              Tex.FULL, Draw.argb(a * sideK, 0xFFE8A0));
        }
      }

      // Back view: the back card with two horns and a pair of eyes either side.
      if (backK > 0.01f) {
        d.alpha(Tex.DRAGON_HEAD_BACK).sprite(head, r * 1.15f, 0, Draw.argb(sil * backK, DREAD));
        d.add(Tex.DRAGON_HEAD_BACK).sprite(head, r * 1.15f, 0, Draw.argb(0.18f * sil * backK,
            AURA_GOLD));
        for (int side = -1; side <= 1; side += 2) {
          Vec3 root = head.add(right.scale(side * r * 0.3)).add(up.scale(r * 0.25))
              .add(toCam.scale(0.5));
          Vec3 tip = root.add(right.scale(side * r * 0.35)).add(up.scale(r * 0.6))
              .add(toCam.scale(-1.2));
          EpicA.fang(d.alpha(Tex.BEAM_CORE), root, tip, r * 0.1f,
              Draw.argb(0.95f * sil * backK, DREAD), Draw.argb(0.9f * sil * backK, 0x1A140C));
          EpicA.fang(d.add(Tex.BEAM), root, tip, r * 0.13f, Draw.argb(0f, AURA_GOLD),
              Draw.argb(0.3f * sil * backK, AURA_GOLD));
          if (open > 0.01f) {
            Vec3 p = head.add(right.scale(side * r * 0.62)).add(up.scale(-r * 0.05));
            d.add(Tex.GLOW).sprite(p, 0.8f, 0, Draw.argb(0.4f * a * open * backK, EYE));
            d.top(Tex.GLOW_CORE).sprite(p.x, p.y, p.z, 0.22f, 0.1f * open, side * -0.3f,
                Tex.FULL, Draw.argb(a * open * backK, 0xFFE8A0));
          }
        }
      }
    }
  }

}
