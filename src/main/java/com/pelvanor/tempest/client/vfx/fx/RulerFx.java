package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.client.vfx.VfxClient;
import com.pelvanor.tempest.entity.cave.LairRulers;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Crown auras on lair rulers. On every client, periodically find the loaded rulers near the
 * player and start ONE long-lived aura effect on each, ended when the ruler dies or stops
 * being a ruler.
 */
public final class RulerFx {
    private RulerFx() {}

    /** Sweep range around the player. */
    static final double RANGE = 96.0;

    /** Ruler entity id → the live crown, so a ruler gets ONE aura however long it stays loaded. */
    private static final Map<Integer, Crown> PLAYING = new HashMap<>();

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // With no world or player, every tracked crown is forgotten.
            if (mc.level == null || mc.player == null) {
                PLAYING.clear();
                return;
            }
            /* Reap finished crowns first so a ruler that died can be crowned again later. */
            PLAYING.values().removeIf(Crown::done);
            /* Sweep only every 10 ticks to stay cheap. */
            if (mc.level.getGameTime() % 10L != 0L) return;
            for (Entity e : mc.level.entitiesForRendering()) {
                if (!(e instanceof LivingEntity le) || !le.isAlive()) continue;
                // Rulers that already wear a crown are skipped. The distance is compared squared,
                // so the range is 96 blocks.
                if (PLAYING.containsKey(e.getId()) || e.distanceToSqr(mc.player) > 96D * 96D) continue;
                LairRulers.Spec spec = LairRulers.spec(e);
                if (spec == null) continue;
                /* The cue only carries position and entity; the look comes from the ruler spec. */
                Crown c = new Crown(new Vfx.CueS2C(Vfx.Kind.AURA.ordinal(), e.getX(), e.getY(), e.getZ(),
                        0, 0, 0, spec.crownPx(), 0, 0x1FFFFFFF, spec.crown(),
                        e.getId(), -1, 0, e.getId() * 31 + 7), spec.aura());
                // The crown is recorded before it spawns, so the next sweep sees it and does not
                // crown this entity twice.
                PLAYING.put(e.getId(), c);
                VfxClient.spawn(c);
            }
        });
        // Entity ids from the old connection must not match new entities.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> PLAYING.clear());
    }

    /** The ruler's crown's client age, or -1 if it is not currently worn. */
    public static int crownAge(int entityId) {
        Crown c = PLAYING.get(entityId);
        // A crown that has ended reads as -1 even before the next tick removes it.
        return c != null && !c.done() ? c.age() : -1;
    }

    /** An aura that plays until its ruler dies or stops being a ruler. */
    static final class Crown extends Effect {
        private final int aura;
        private boolean gone;

        Crown(Vfx.CueS2C c, int aura) {
            super(c);
            this.aura = aura;
        }

        /**
         * This also covers an effect that ended by itself, not only one ended in update.
         */
        boolean done() { return gone || finished; }
        int age() { return age; }

        @Override
        protected void update() {
            Entity e = entity();
            /* Stop when the ruler is gone, dead, or no longer a ruler. */
            if (e == null || e.isRemoved() || !(e instanceof LivingEntity le)
                    || le.isDeadOrDying() || !LairRulers.isRuler(e)) {
                // Both flags are set so that done() holds whichever one is checked.
                finished = true;
                gone = true;
            }
        }

        @Override
        protected void render(Draw d) {
            Entity e = entity();
            // Nothing is drawn while the viewer is the ruler itself.
            if (!(e instanceof LivingEntity le) || le.isDeadOrDying() || viewedFromInside(d, e)) return;
            float time = time(d);
            float a = Draw.ramp(time, 0F, 20F);
            if (a <= 0.004F) return;
            float sc = le.getScale();
            /* Slow pulse for the faint ground glow. */
            float pulse = 0.85F + 0.15F * Mth.sin(time * 0.08F);
            Vec3 feet = e.getPosition(d.partialTick);
            float w = e.getBbWidth() * 0.55F, h = e.getBbHeight();
            d.add(Tex.GLOW).ground(feet.add(0, 0.06, 0), w * 1.4F, time * 0.003F,
                    Draw.argb(0.07F * a * pulse, aura));
            /* Sparse motes rising around the upper body. */
            Paint.stream(time, 9F, 46F, life, (i, f, ag) -> {
                float ang = rand(i, 1) * 6.2831855F;
                float rr = w * (0.3F + 0.5F * rand(i, 2));
                // Motes rise from 0.55 to 1.15 of the body height over their lifetime.
                Vec3 p = feet.add(Mth.cos(ang) * rr, h * (0.55F + 0.6F * f), Mth.sin(ang) * rr);
                // Every fourth mote uses the cue color. The rest use the aura color.
                d.add(Tex.SPARK).sprite(p, (0.03F + 0.03F * sc) * (1F - 0.4F * f), 0F,
                        Draw.argb(0.28F * a * Draw.hump(f), i % 4 == 0 ? color : aura));
            });
        }
    }
}
