package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Debris;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Ground;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.vfx.BoneAnchors;
import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Lair Beast move effects.
 */
public final class LairBeastFx {
    private static final int STEEL     = 0xE8EEF6;   // steel-thread silver
    private static final int GLINT     = 0xFFFFFF;   // flash / glint white
    private static final int COLD      = 0x9EB8D8;   // cool tint for afterimages and webbing
    
    public static final int SCREEN  = 0;
    public static final int LINE    = 1;
    public static final int WAKE    = 2;
    public static final int MOUND   = 3;
    public static final int BURST   = 4;
    public static final int SPRAY   = 5;
    public static final int SQUEEZE = 6;
    public static final int SNARE   = 7;
    public static final int SHED    = 8;
    public static final int STONE   = 9;
    public static final int FOG     = 10;
    
    // dusty brown of thrown earth
    private static final int DUST = 0x8A8070;         
    // dark tint of ground cracks
    private static final int CRACK_DARK = 0x231D18;   
    // grit thrown with the rocks
    private static final int ROCK_DUST = 0x9A8E7A;    
    // silk webbing
    private static final int SILK = 0xDCD8E8;         

    private LairBeastFx() {}

    /**
     * Kinds not handled here yield null.
     */
    public static @Nullable Effect create(Vfx.Kind kind, Vfx.CueS2C c) {
        return switch (kind) {
            case LAIR_STEEL_THREAD -> new SteelThread(c);
            case LAIR_MOVE -> new Move(c);
            default -> null;
        };
    }

    /** A thin {@link Tex#THREAD} wire lashes out in a sweeping arc, with glints running along it,
     * fading afterimage strands behind it and a flash at its end.
     * Payload: {@code pos}=origin, {@code dir}=lash direction, {@code size}=reach. */
    static final class SteelThread extends Effect {
        SteelThread(Vfx.CueS2C c) { super(c); }

        @Override protected int tail() { return 6; }

        @Override public void update() {
            // Fired once, on age 3.
            if (age == 3) Shake.kick(pos, flat(dir), 0.5f, 4);
        }

        private static Vec3 flat(final Vec3 v) {
            Vec3 f = new Vec3(v.x, 0, v.z);
            // A vertical or zero dir has no horizontal heading, so +Z stands in for it.
            return f.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : f.normalize();
        }

        /** End of the strand after it sweeps {@code a} off forward (+left = +a). */
        private Vec3 end(final Vec3 from, final Vec3 f, final Vec3 left, final float reach, final float a) {
            return from.add(f.scale(Math.cos(a) * reach)).add(left.scale(Math.sin(a) * reach)).add(0, -0.25, 0);
        }

        @Override protected void render(final Draw d) {
            final float time = time(d);
            final Vec3 f = flat(dir);
            // This is f turned a quarter turn in the horizontal plane. For f = (0,0,1), left =
            // (1,0,0). In end(), positive angles swing toward it.
            final Vec3 left = new Vec3(f.z, 0, -f.x);
            // The reach never drops below 2 blocks, whatever size says.
            final float reach = Math.max(2.0f, size);
            // Start at the entity's lash bone anchor; fall back to a point beside the origin.
            final Entity e = entity();
            final BoneAnchors.Anchor tip = e == null ? null : BoneAnchors.get(e, "fx_lash");
            final Vec3 from = tip != null ? tip.pos(d.partialTick)
                    : pos.add(f.scale(1.0)).add(left.scale(0.6));

            // The lash finishes its sweep 5 ticks in.
            final float sweep = Draw.easeOut(Draw.clamp01(time / 5f));        // lash progress
            // sweep 0 gives +75°, 0.5 gives 0° (straight along f) and 1 gives -75°.
            final float a = (float) Math.toRadians(75.0f - 150.0f * sweep);    // sweep +75° down to -75°
            final float fade = 1.0f - Draw.ramp(time, 7f, 12f);
            if (fade <= 0f) return;

            // the strand itself, with a slight upward bend at its middle
            Vec3 to = end(from, f, left, reach, a);
            Vec3 bend = from.lerp(to, 0.5).add(0, 0.05, 0);
            Paint.strand(d, Tex.THREAD, true, from, bend, to, 16, 0.020f, STEEL, 0.55f * fade, 0, 0, 0);

            // glints racing along the thread
            for (int k = 0; k < 3; k++) {
                // The three glints are a third of the length apart and loop every 2.5 ticks (1 /
                // 0.4).
                final float q = (time * 0.4f + k / 3f) % 1.0f;
                final Vec3 g = from.lerp(to, q);
                d.add(Tex.SPARKLE).sprite(g, 0.10f + 0.06f * Draw.hump(q), time * 0.4f + k,
                        Draw.argb(0.9f * fade * Draw.hump(q), GLINT));
            }
            // fading afterimages of earlier sweep positions
            for (int k = 1; k <= 4; k++) {
                // Each afterimage lags the live sweep by k * 0.8 ticks.
                final float past = Draw.easeOut(Draw.clamp01((time - k * 0.8f) / 5f));
                // Skipped before it starts, and also once it has caught up, which happens when
                // both reach 1 after the sweep ends.
                if (past <= 0f || past >= sweep) continue;
                final float ap = (float) Math.toRadians(75.0f - 150.0f * past);
                final Vec3 tp = end(from, f, left, reach, ap);
                Paint.strand(d, Tex.THREAD, true, from, from.lerp(tp, 0.5), tp, 10, 0.012f, COLD,
                        0.18f * fade / k, 0, 0, 0);
            }

            // a flash where the thread ends
            Paint.flash(d, to, 0.22f, GLINT, 0.8f * fade * (1.0f - Draw.ramp(time, 4f, 9f)));
        }
    }

    /** {@link #look} (= {@code param}) picks the shape and {@code color} tints the wake and fog;
     *  {@code trail} records the entity's positions for the wake. */
    static final class Move extends Effect {
        private final int look = Math.round(param);
        /**
         * Field initialisers run after super(c) returns and in declaration order, so look and
         * trail see param and life as the superclass left them, and trail can read look because
         * look is declared first. Only WAKE gets slots: one per tick over life + 1 ticks, capped
         * at 80. Every other look gets an empty array, so update() never records for it.
         */
        private final Vec3[] trail = new Vec3[look == WAKE ? Math.min(80, life + 1) : 0];
        private int recorded;
        private Ground.@Nullable Patch ground;
        private @Nullable Debris chips;

        Move(final Vfx.CueS2C c) { super(c); }

        @Override protected int tail() {
            return switch (look) {
                case STONE -> 8;    case SNARE -> 16; case FOG -> 30;
                case MOUND -> 16;   case SPRAY -> 16; case BURST, SHED -> 40;
                case WAKE -> 16;
                default -> 8;
            };
        }

        @Override protected boolean fadesOnEnd() {
            // these shapes fade out through ending(d) when the cue ends
            return look == SCREEN || look == SNARE || look == LINE;
        }

        @Override public void update() {
            if (look == WAKE && recorded < trail.length) {
                final Entity e = entity();
                if (e != null) trail[recorded++] = e.position();
            }
            // Fired once, on age 1.
            if (look == BURST && age == 1) Shake.kick(pos, new Vec3(0, -1, 0), 1.2f, 6);
        }

        private static Vec3 flat(final Vec3 v) {
            final Vec3 f = new Vec3(v.x, 0, v.z);
            // Same fallback as SteelThread.flat(): a vertical or zero vector yields +Z.
            return f.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : f.normalize();
        }

        @Override protected void render(final Draw d) {
            // burst() needs level for the ground sample and the debris.
            if (level == null) return;
            final float time = time(d);
            // A look outside 0..10 draws nothing.
            switch (look) {
                case SCREEN  -> screen(d, time);
                case LINE    -> line(d, time);
                case WAKE    -> wake(d, time);
                case MOUND   -> mound(d, time);
                case BURST   -> burst(d, time);
                case SPRAY   -> spray(d, time);
                case SQUEEZE -> squeeze(d, time);
                case SNARE   -> snare(d, time);
                case SHED    -> shed(d, time);
                case STONE   -> stone(d, time);
                case FOG     -> fog(d, time);
            }
        }

        /** A curtain of steel threads strung across the facing at {@code pos}: four horizontals,
         *  three verticals and two diagonals, with glints running along them and a faint web panel
         *  behind. {@code size} = half-width. */
        private void screen(final Draw d, final float time) {
            // The fade is the product of the post-life fade and ending(d), because fadesOnEnd() is
            // true for SCREEN.
            final float fade = (1.0f - Draw.ramp(time, life, life + tail())) * ending(d);
            if (fade <= 0f) return;
            final Vec3 n = flat(dir);
            final Vec3 side = new Vec3(-n.z, 0, n.x);
            final float w = Math.max(1.2f, size);
            final float h = 3.0f;
            final Vec3 base = pos;
            final int strands = 9;
            for (int i = 0; i < strands; i++) {
                // Strand i starts at i * 0.9 ticks and takes 2 ticks to reach across, so the last
                // one is done at 9.2.
                final float strung = Draw.ramp(time, i * 0.9f, i * 0.9f + 2.0f);
                if (strung <= 0f) continue;
                final Vec3 a;
                final Vec3 b;
                // 4 horizontal at shin/knee/waist/chest, 3 verticals, 2 diagonals X
                if (i < 4) {
                    // The heights come out as 0.35, 1.15, 1.95 and 2.75.
                    final double y = 0.35 + i * 0.8;
                    a = base.add(side.scale(-w)).add(0, y, 0);
                    b = base.add(side.scale(w)).add(0, y + 0.15 * signed(i, 1), 0);
                } else if (i < 7) {
                    // For i = 4, 5 and 6 the verticals sit at -0.6w, 0 and +0.6w.
                    final double x = (i - 5) * w * 0.6;
                    a = base.add(side.scale(x + 0.2 * signed(i, 2)));
                    b = base.add(side.scale(x - 0.25 * signed(i, 3))).add(0, h, 0);
                } else {
                    // Strand 7 runs from -w at the bottom to +w at the top and strand 8 mirrors
                    // it, forming the X.
                    final float s = (i == 7) ? 1.0f : -1.0f;
                    a = base.add(side.scale(-w * s)).add(0, 0.1, 0);
                    b = base.add(side.scale(w * s)).add(0, h - 0.2, 0);
                }
                final Vec3 to = a.lerp(b, strung);
                Paint.strand(d, Tex.THREAD, true, a, a.lerp(to, 0.5).add(0, -0.04, 0), to, 10, 0.016f,
                        STEEL, 0.40f * fade, 0, 0, 0);
                // running glints
                for (int k = 0; k < 2; k++) {
                    final float q = (time * 0.05f + rand(i, 4 + k)) % 1.0f;
                    // q is measured along the whole strand, so the test keeps glints on the part
                    // drawn so far.
                    if (q > strung) continue;
                    final Vec3 g = a.lerp(b, q);
                    d.add(Tex.SPARKLE).sprite(g, 0.07f + 0.05f * Draw.hump(q), time * 0.3f + i,
                            Draw.argb(0.85f * fade * Draw.hump(q), GLINT));
                }
            }
            // the webbing hung behind, translucent
            final float web = 0.12f * fade * Draw.ramp(time, 4f, 10f);
            // A panel this faint is skipped.
            if (web > 0.004f) {
                final Vec3 c = base.add(0, h * 0.5, 0);
                d.add(Tex.WEB).panel(c.x, c.y, c.z,
                        (float) (side.x * w), 0, (float) (side.z * w),
                        0, h * 0.5f, 0, Tex.FULL, Draw.argb(web, COLD));
            }
        }
        
        /** A silk line shot from the entity to {@code pos}, with a web and a flash where it sticks. */
        private void line(final Draw d, final float time) {
            final float fade = Draw.ramp(time, 0, 1.5f) * (1.0f - Draw.ramp(time, life, life + tail()))
                    * ending(d);
            if (fade <= 0f) return;
            // from the entity's midsection if known, else from below the target point
            final Entity e = entity();
            // With no entity, the line starts 4 blocks below pos.
            final Vec3 from = e == null ? pos.add(0, -4, 0)
                    : e.getPosition(d.partialTick).add(0, e.getBbHeight() * 0.45, 0);
            // The line reaches pos at tick 3.
            final float shot = Draw.easeOut(Draw.ramp(time, 0, 3));     // line extends out
            final Vec3 to = from.lerp(pos, shot);
            // an opaque silk core inside a wider translucent cool-tinted sheath
            Paint.strand(d, Tex.THREAD, false, from, from.lerp(to, 0.5).add(0, -0.10 * (1.0f - shot), 0),
                    to, 14, 0.035f, SILK, 0.9f * fade, 0, 0, 0);
            Paint.strand(d, Tex.THREAD, true, from, from.lerp(to, 0.5), to, 14, 0.060f, COLD,
                    0.25f * fade, time * 0.2f, 0, 0);
            // The web and flash appear only once the line has arrived.
            if (shot >= 1.0f) {
                d.alpha(Tex.WEB).sprite(pos, 0.5f, seed, Draw.argb(0.7f * fade, SILK));
                Paint.flash(d, pos, 0.25f, GLINT, 0.6f * fade * (1.0f - Draw.ramp(time, 3, 7)));
            }
        }
        
        private void wake(final Draw d, final float time) {
            // A color of 0 means the default, so pure black cannot be asked for.
            final int rgb = color == 0 ? DUST : color;
            final float s = Math.max(0.8f, size);
            for (int i = 0; i < recorded; i++) {
                // wake() treats index i as the tick that position was recorded. Each pair of puffs
                // lives 16 ticks after that. A tick where entity() was null shifts later samples
                // one slot earlier.
                final float age = time - i;
                if (age < 0 || age > 16) continue;
                final float f = age / 16.0f;
                final Vec3 p = trail[i];
                // The heading comes from the step since the previous sample, and the first sample
                // uses dir. If the entity did not move, the step is zero and flat() falls back to
                // +Z.
                final Vec3 sd = i > 0 ? flat(p.subtract(trail[i - 1])) : flat(dir);
                final Vec3 side = new Vec3(-sd.z, 0, sd.x);
                // k = -1 and k = +1 put one puff on each side of the path.
                for (int k = -1; k <= 1; k += 2) {
                    final Vec3 q = p.add(side.scale(k * s * 0.45))
                            .add(sd.scale(-0.4 * s * f))
                            .add(0, 0.2 + 0.6 * f * s, 0);
                    final float near = EvolvedFxB.nearFade(d, q, 1.0f, 2.5f);
                    if (near <= 0f) continue;
                    Paint.sprite(d, Tex.SMOKE, false, q, (0.35f + 0.70f * f) * s, i + k,
                            (int) (f * 15), rgb, 0.5f * Draw.hump(f) * near);
                }
                // Rocks come only from even samples, each over its first 9 ticks.
                if ((i & 1) != 0 || age >= 9) continue;
                final float g = age / 9.0f;
                final Vec3 r = p.add(sd.scale(-1.2 * s * g))
                        .add(side.scale(signed(i, 5) * 0.5 * s))
                        .add(0, 0.7 * s * g - 0.9 * s * g * g + 0.1, 0);
                Paint.sprite(d, Tex.ROCKS, false, r, 0.07f * s, age * 0.5f + i,
                        EpicC.BARE_ROCK[i % EpicC.BARE_ROCK.length], 0xFFFFFF,
                        1.0f - Draw.ramp(g, 0.7f, 1.0f));
            }
        }
        
        private void mound(final Draw d, final float time) {
            final float t = Draw.clamp01(time / life);
            final float fade = 1.0f - Draw.ramp(time, life, life + tail());
            if (fade <= 0f) return;
            // a head of lifting earth moving out along the heading
            final Vec3 head = pos.add(dir.scale(Draw.easeInOut(t)));
            final Vec3 f = flat(dir);
            // The rift it opens on the way out: cracks staggered by advance progress so it reads
            // as the head tunnelling under the ground. At most 14 marks.
            final int marks = Math.min(14, (int) Math.ceil(dir.length() / 1.3));
            for (int k = 0; k <= marks; k++) {
                // max(1, marks) avoids 0/0 when dir has zero length. Then only k = 0 runs, with a
                // crack at pos.
                final float at = (float) k / Math.max(1, marks);
                // Crack k appears only once the head has reached it, at time at * life.
                final float passed = time - at * life;
                if (passed < 0) continue;
                final Vec3 m = pos.add(dir.scale(at));
                EpicB.scar(d, Tex.CRACK, false, m, 1.0f + 0.3f * rand(k, 1), rand(k, 2) * 6f,
                        passed, 0f, 3f, life + tail() - at * life + 10f, CRACK_DARK, 0.75f * fade);
            }
            if (time > life) return;  // head gone - only the cracks remain
            for (int i = 0; i < 6; i++) {
                final float ph = (time * 0.35f + rand(i, 3)) % 1.0f;
                final Vec3 r = head.add(Draw.dir(seed, i).multiply(0.7, 0, 0.7))
                        .add(0, 0.15 + 0.5 * Draw.hump(ph), 0);
                Paint.sprite(d, Tex.ROCKS, false, r, 0.12f + 0.08f * rand(i, 4), time * 0.2f + i,
                        EpicC.BARE_ROCK[i % EpicC.BARE_ROCK.length], 0xFFFFFF, 1.0f);
            }
            // dust streaming backward off the head
            for (int i = 0; i < 3; i++) {
                final float ph = (time / 10.0f + i / 3f) % 1.0f;
                final Vec3 q = head.add(f.scale(-0.8 * ph)).add(0, 0.3 + 0.6 * ph, 0);
                final float near = EvolvedFxB.nearFade(d, q, 1.0f, 2.5f);
                if (near <= 0f) continue;
                Paint.sprite(d, Tex.SMOKE, false, q, 0.6f + 0.8f * ph, i, (int) (ph * 15), DUST,
                        0.55f * Draw.hump(ph) * near);
            }
        }
        
        private void burst(final Draw d, final float time) {
            final float r = Math.max(1.5f, size);
            // Sampled once on first render and reused. render() has already returned if level is
            // null.
            if (ground == null) ground = Ground.sample(level, pos, r + 1.0f, 10);
            EpicB.scar(d, ground, Tex.CRACK, false, pos, r * 1.1f, seed % 7, time,
                    0f, 2f, life + tail(), CRACK_DARK, 0.9f);
            GroundBurst.puffs(d, seed, pos, time, 0f, 22f, r * 0.3f, r * 1.4f, 12, DUST, 0.65f);
            // Created once and kept, so the chips persist across frames.
            if (chips == null) chips = new Debris(level, pos, seed, 22, 0.28f, 0.55f, 0.24f);
            chips.draw(d, time, 1.0f);
            for (int i = 0; i < 10; i++) {
                // each stone starts after a random delay of up to 2 ticks and flies for 18 ticks
                final float age = time - rand(i, 1) * 2.0f;
                if (age < 0 || age > 18) continue;
                final float g = age / 18.0f;
                final Vec3 v = Draw.dir(seed + 3, i).multiply(1, 0, 1).normalize();
                final Vec3 p = pos.add(v.scale(r * 0.9 * g))
                        .add(0, 3.2 * g - 3.6 * g * g + 0.2, 0);
                Paint.sprite(d, Tex.ROCKS, false, p, 0.16f + 0.1f * rand(i, 2), age * 0.4f + i,
                        EpicC.BARE_ROCK[i % EpicC.BARE_ROCK.length], 0xFFFFFF, 1.0f - Draw.ramp(g, 0.8f, 1.0f));
            }
        }
        
        private void spray(Draw d, float time) {
            final float reach = (float) dir.length();
            // A dir shorter than 0.5 draws nothing, which also avoids normalising a zero vector.
            if (reach < 0.5f) return;
            final Vec3 f = dir.normalize();
            final Vec3 side = flat(f);
            final Vec3 s2 = new Vec3(-side.z, 0, side.x);
            final float spread = Math.max(0.3f, size);
            // stones arcing out along dir, fanning sideways
            for (int i = 0; i < 16; i++) {
                // Stone i launches at 0.4i ticks and flies for 6 ticks, so the last lands at tick
                // 12.
                final float age = time - i * 0.4f;
                final float k = age / 6.0f;
                if (k < 0 || k > 1) continue;
                final Vec3 off = s2.scale(signed(i, 1) * spread * k)
                        .add(0, signed(i, 2) * spread * 0.4 * k - 0.6 * k * k, 0);
                final Vec3 p = pos.add(f.scale(reach * k)).add(off);
                Paint.sprite(d, Tex.ROCKS, false, p, 0.06f + 0.05f * rand(i, 3), age * 0.6f + i,
                        EpicC.BARE_ROCK[i % EpicC.BARE_ROCK.length], 0xFFFFFF, 1.0f);
                final float near = EvolvedFxB.nearFade(d, p, 1.0f, 2.5f);
                // Only even stones trail dust.
                if (near > 0f && (i & 1) == 0) Paint.sprite(d, Tex.SMOKE, false, p.subtract(f.scale(0.4)),
                        0.25f + 0.3f * k, i, (int) (k * 10), ROCK_DUST, 0.35f * (1.0f - k) * near);
            }
            // dust clouds settling at the far end
            for (int i = 0; i < 4; i++) {
                // Clouds start at ticks 5, 6, 7 and 8 and each lasts 16 ticks.
                final float age = time - 5.0f - i;
                if (age < 0 || age > 16) continue;
                final float g = age / 16.0f;
                final Vec3 p = pos.add(f.scale(reach)).add(s2.scale(signed(i, 6) * spread))
                        .add(0, 0.2 + 0.7 * g, 0);
                final float near = EvolvedFxB.nearFade(d, p, 1.0f, 2.5f);
                if (near <= 0f) continue;
                Paint.sprite(d, Tex.SMOKE, false, p, 0.5f + 0.8f * g, i, (int) (g * 15), ROCK_DUST,
                        0.5f * Draw.hump(g) * near);
            }
        }

        /** Dust puffs and falling rocks at the entity's feet, repeated every 10 ticks while the
         *  effect lasts. */
        private void squeeze(Draw d, final float time) {
            final Entity e = entity();
            // This needs the entity and stops after life.
            if (e == null || time > life) return;
            final Vec3 feet = e.getPosition(d.partialTick);
            final float w = Math.max(0.6f, e.getBbWidth());
            // a new beat every 10 ticks, each with its own seed
            final int beat = (int) (time / 10f);
            final float since = time - beat * 10f;
            GroundBurst.puffs(d, seed + beat, feet, since, 0f, 10f, w * 0.4f, w * 1.3f + 0.4f, 8, DUST, 0.45f);
            for (int i = 0; i < 5; i++) {
                final float g = Draw.clamp01(since / 8f);
                final Vec3 p = feet.add(Draw.dir(seed + beat, i).multiply(w * 0.6, 0, w * 0.6))
                        .add(0, e.getBbHeight() * (0.8 - 0.8 * g * g), 0);
                Paint.sprite(d, Tex.ROCKS, false, p, 0.05f, since * 0.5f + i,
                        EpicC.BARE_ROCK[i % EpicC.BARE_ROCK.length], 0xFFFFFF, 1.0f - Draw.ramp(g, 0.8f, 1.0f));
            }
        }

        /** Steel threads strung across a radius-{@code size} circle at ankle height; over the last
         *  3 ticks before {@code life} they draw in to the centre, with glints riding the strands
         *  and a flash at the hub. */
        private void snare(final Draw d, final float time) {
            // The fade starts 2 ticks after life, so the taut snare holds briefly before fading.
            final float fade = (1 - Draw.ramp(time, life + 2, life + tail())) * ending(d);
            if (fade <= 0f) return;
            final float r = Math.max(1.5f, size);
            // snap rises from 0 to 1 over the 3 ticks ending at life.
            final float snap = Draw.easeIn(Draw.ramp(time, life - 3, life));   // slack -> taut
            for (int i = 0; i < 8; i++) {
                final float strung = Draw.ramp(time, i * 1.2f, i * 1.2f + 3f);
                if (strung <= 0f) continue;
                // Edge points offset off the exact diameter so the web crosses the hub.
                final float a0 = 6.2831855f * (i / 8f + 0.05f * signed(i, 1));
                final float a1 = a0 + (float) Math.PI * (0.70f + 0.25f * rand(i, 2));
                final Vec3 p0 = pos.add(Mth.cos(a0) * r, 0.12, Mth.sin(a0) * r);
                final Vec3 p1 = pos.add(Mth.cos(a1) * r, 0.12, Mth.sin(a1) * r);
                final Vec3 c = pos.add(0, 0.25f, 0);
                // Ends move only 90% of the way to the hub at full snap, so strands shrink but
                // never collapse to a point.
                final Vec3 a = p0.lerp(c, snap * 0.9);
                // The free end first extends along the chord by strung, then is pulled in by the
                // same snap as the fixed end.
                final Vec3 b = p0.lerp(p1, strung).lerp(c, snap * 0.9);
                Paint.strand(d, Tex.THREAD, true, a, a.lerp(b, 0.5).add(0, 0.03, 0), b, 10,
                        0.02f + 0.02f * snap, STEEL, (0.45f + 0.50f * snap) * fade, 0, 0, 0);
                final float q = (time * 0.06f + rand(i, 3)) % 1.0f;
                // Glints are drawn only on the part of the strand already strung.
                if (q < strung) d.add(Tex.SPARKLE).sprite(a.lerp(b, q), 0.09f, time * 0.3f + i,
                        Draw.argb(0.9f * fade * Draw.hump(q), GLINT));
            }
            if (snap > 0f) Paint.flash(d, pos.add(0, 0.4, 0), 0.6f * snap, GLINT,
                    0.7f * fade * (1 - Draw.ramp(time, life, life + 6f)));
        }

        /** Nine rock slabs drop around {@code pos} and roll outward toward radius {@code size},
         *  trailing dust, with dust puffs where they land. */
        private void shed(Draw d, final float time) {
            final float r = Math.max(2.0f, size);
            final float fade = 1.0f - Draw.ramp(time, life, life + tail());
            if (fade <= 0f) return;
            for (int i = 0; i < 9; i++) {
                final float ang = 6.2831855f * i / 9f + 0.3f * signed(i, 1);
                final Vec3 v = new Vec3(Mth.cos(ang), 0, Mth.sin(ang));
                // drop over the first 8 ticks, then roll outward until life
                final float fall = Draw.clamp01(time / 8f);
                final float roll = Draw.easeOut(Draw.ramp(time, 8f, life));
                // The slab sits 0.6 out at time 0 and 1.2 out after the drop. Rolling adds up to
                // (r - 1.2) more. For example, r = 3 with rand 1 ends at 1.2 + 1.8 = 3.0.
                final double out = 0.6 + 0.6 * fall + (r - 1.2) * roll * (0.75 + 0.25 * rand(i, 2));
                // The slab falls from 2.5 to 0.3. The bounce term dies out as roll nears 1.
                final double y = 2.2 * (1 - fall * fall) + 0.3 + 0.2 * Math.abs(Math.sin(roll * 9 + i)) * (1 - roll);
                final Vec3 p = pos.add(v.scale(out)).add(0, y, 0);
                final float sz = 0.30f + 0.15f * rand(i, 3);
                // tumble about the tangent axis; skip slabs too close to the camera
                final Vec3 axis = new Vec3(-v.z, 0, v.x);
                // The tumble angle follows the distance out, at 1.6 radians per block, so the slab
                // turns as it rolls.
                final Vec3 up = EpicC.turn(Draw.UP, axis, (float) out * 1.6f);
                if (p.distanceTo(d.cam) > 1.2)
                    EpicC.slab(d.solid(Tex.ROCK_FACE), p, v, up,
                            sz, sz * 0.8f, sz * 0.9f, 0xFFFFFF, fade);
                if (roll > 0f && roll < 1f) {
                    final Vec3 q = p.subtract(v.scale(0.5)).add(0, -0.1, 0);
                    final float near = EvolvedFxB.nearFade(d, q, 1.0f, 2.5f);
                    if (near > 0) Paint.sprite(d, Tex.SMOKE, false, q, 0.4f + 0.4f * roll, i,
                            (int) (roll * 15), DUST, 0.4f * (1 - roll) * near * fade);
                }
            }
            // the impact dust where the slabs land
            GroundBurst.puffs(d, seed, pos, time, 6f, 14f, 0.8f, 2.4f, 10, DUST, 0.5f * fade);
        }

        /** Low fog over a radius-{@code size} area, spreading out and drifting slowly, with glowing
         *  motes rising through it. {@code color} tints it. */
        private void fog(final Draw d, final float time) {
            // A color of 0 means the default tint.
            final int rgb = color == 0 ? 0xC8D87A : color;
            final float r = Math.max(1.5f, size);
            final float a = Draw.ramp(time, 0f, 10f) * (1.0f - Draw.ramp(time, life, life + tail()));
            if (a <= 0.004f) return;
            // smoke puffs kept low, spread over the disc
            for (int i = 0; i < 18; i++) {
                final float ang = 6.2831855f * rand(i, 1);
                // The square root of the random fraction spreads puffs by area rather than
                // bunching them at the centre.
                final float rr = r * (float) Math.sqrt(rand(i, 2))
                        * (0.4f + 0.6f * Draw.easeOut(Draw.ramp(time, 0f, 14f)));   // rolls out, then settles
                // slow circular drift
                final float drift = time * 0.010f * (0.5f + rand(i, 3));
                final Vec3 p = pos.add(Mth.cos(ang + drift) * rr, 0.25 + 0.35 * rand(i, 4) + 0.1 * Mth.sin(time * 0.08f + i),
                        Mth.sin(ang + drift) * rr);
                final float near = EvolvedFxB.nearFade(d, p, 1.0f, 2.5f);
                if (near <= 0f) continue;
                Paint.sprite(d, Tex.SMOKE, false, p, 0.9f + 0.6f * rand(i, 5), time * 0.010f + i,
                        (i + (int) (time / 4f)) % 16, Draw.lerpRgb(rgb, 0x404830, 0.25f), 0.32f * a * near);
            }
            for (int i = 0; i < 8; i++) {
                // Each mote rises 1.6 blocks over a 30 tick cycle.
                final float ph = (time / 30f + rand(i, 6)) % 1.0f;
                final Vec3 p = pos.add(signed(i, 7) * r * 0.8, 0.2 + 1.6 * ph, signed(i, 8) * r * 0.8);
                d.add(Tex.GLOW).sprite(p, 0.08f, 0, Draw.argb(0.6f * a * Draw.hump(ph), Draw.whiter(rgb, 0.3f)));
            }
        }
        
        private void stone(Draw d, float time) {
            final float t = Draw.clamp01(time / life);
            // Drawing stops one tick after life.
            if (time > life + 1.0f) return;
            final double len = dir.length();
            // a lofted arc from pos out along dir
            final Vec3 at = pos.add(dir.scale(t)).add(0, 0.18 * len * 4.0 * t * (1.0f - t), 0);
            // A zero dir has no heading, so +Z stands in for it.
            final Vec3 f = dir.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : dir.normalize();
            // spin the slab about its side axis as it flies
            Vec3 side = f.cross(Draw.UP);
            // A vertical f is parallel to UP, the cross product is zero, and +X is used instead.
            side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
            final Vec3 up = EpicC.turn(Draw.UP, side, time * 0.6f);
            final float s = Math.max(0.3f, size);
            if (at.distanceTo(d.cam) > 1.2) {
                EpicC.slab(d.solid(Tex.ROCK_FACE), at, f, up,
                        s, s * 0.8f, s * 0.85f, 0xFFFFFF, 1.0f);
            }
            for (int i = 1; i <= 5; i++) {
                // Each trailing puff follows the same arc, i * 0.8 ticks behind the slab.
                final float tk = Draw.clamp01((time - i * 0.8f) / life);
                final Vec3 p = pos.add(dir.scale(tk)).add(0, 0.18 * len * 4.0 * tk * (1.0f - tk), 0);
                final float near = EvolvedFxB.nearFade(d, p, 1.0f, 2.5f);
                if (near > 0) Paint.sprite(d, Tex.SMOKE, false, p, 0.3f + 0.12f * i, i, i * 2, ROCK_DUST,
                        0.4f * (1f - i / 6f) * near);
                Paint.sprite(d, Tex.ROCKS, false, p.add(side.scale(signed(i, 1) * 0.3)),
                        0.06f, time + i, EpicC.BARE_ROCK[i], 0xFFFFFF, 0.9f);
            }
        }
    }
}
