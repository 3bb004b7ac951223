package com.pelvanor.tempest.client.skill;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.client.vfx.VfxClient;
import com.pelvanor.tempest.skill.Passives;
import com.pelvanor.tempest.skill.Skill;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The passives, drawn — client half of {@link com.pelvanor.tempest.skill.Passives}.
 *
 * <ul>
 *   <li>{@code MaliceS2C} marks an entity for 30 ticks; a marked entity is outlined red
 *       while Malice Perception is known. A dangerous one also sends a pulse along the
 *       screen edge facing it.</li>
 *   <li>Ultra Sense checks for hidden entities in range every few ticks and fires a
 *       one-shot ping when one is first found; Heat Source Perception (crouching)
 *       outlines the warm bodies in range.</li>
 *   <li>Ultra Smell records each nearby entity's positions into a trail of up to sixty
 *       points, shown while crouching.</li>
 * </ul>
 */
public final class PassiveClient {
    /**
     * Entry points are register() and the static queries; the class holds only static client
     * state.
     */
    private PassiveClient() {}

    private static final int MALICE = 0xFF3A3A;
    private static final int ULTRA = 0xBFE8FF;
    private static final int HEAT = 0xFF8A3A;
    private static final int TRAILS_ID = 0x7E5C0001;
    private static final int TRAIL_STEP = 10;
    private static final int TRAIL_POINTS = 60;

    /**
     * Entity id to the last game time it stays marked; an entry survives while that time is not
     * yet past.
     */
    private static final Map<Integer, Long> MARKED = new HashMap<>();
    private static final List<Pulse> PULSES = new ArrayList<>();
    private static final Set<Integer> FOUND = new HashSet<>();
    private static final Map<Integer, ArrayDeque<Vec3>> TRAILS = new HashMap<>();
    private static boolean malice, ultra, heat, smell, trailsShown;
    private static double ultraRange;
    private static long lastTrailTime = Long.MIN_VALUE;

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(Passives.MaliceS2C.TYPE, (msg, ctx) -> {
            if (ctx.client().level == null) return;
            long now = ctx.client().level.getGameTime();
            // Marked through tick now + 30 inclusive, since expiry removes only times below the
            // current one. A repeat message extends the mark.
            MARKED.put(msg.entity(), now + 30);
            Entity src = ctx.client().level.getEntity(msg.entity());
            // The pulse keeps the source's position at receipt and does not follow it; an entity
            // not loaded on the client gets a mark but no pulse.
            if (msg.danger() && src != null) PULSES.add(new Pulse(src.position(), now));
        });
        ClientTickEvents.END_CLIENT_TICK.register(PassiveClient::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> clear());
        HudElementRegistry.attachElementBefore(VanillaHudElements.CROSSHAIR,
                PelvanorTempest.id("malice_pulse"), PassiveClient::hud);
    }

    private static void clear() {
        MARKED.clear();
        PULSES.clear();
        FOUND.clear();
        TRAILS.clear();
        trailsShown = false;
        smell = heat = ultra = malice = false;
    }

    private static void tick(Minecraft mc) {
        LocalPlayer me = mc.player;
        if (me == null || mc.level == null) {
            clear();
            return;
        }
        long now = mc.level.getGameTime();
        malice = Passives.knows(me, Skill.MALICE_PERCEPTION);
        ultra = Passives.knows(me, Skill.ULTRA_SENSE);
        ultraRange = ultra ? Passives.ultraSenseRange(me) : 0;
        heat = Passives.knows(me, Skill.HEAT_SOURCE_PERCEPTION) && me.isShiftKeyDown();
        smell = Passives.knows(me, Skill.ULTRA_SMELL);

        MARKED.values().removeIf(t -> t < now);
        // Lifetime matches the HUD fade, which reaches zero at 24 ticks (6 + 18).
        PULSES.removeIf(p -> now - p.at > 24);

        // Scans only every fifth tick. FOUND is kept between scans, so an entity pings once per
        // stay in range.
        if (ultra && now % 5 == 0) {
            // Ultra Sense: ping each hidden body in range once, when it is first found.
            Set<Integer> seen = new HashSet<>();
            for (Entity e : mc.level.entitiesForRendering()) {
                if (!(e instanceof LivingEntity) || e == me || !e.isAlive()) continue;
                // Squared distances avoid a square root; the range is squared to match.
                if (!Passives.hidden(e) || e.distanceToSqr(me) > ultraRange * ultraRange) continue;
                seen.add(e.getId());
                // Set.add returns true only for a new id, which limits the ping to the first
                // sighting.
                if (FOUND.add(e.getId())) play(
                        5, e, e.position().add(0, e.getBbHeight() * 0.5, 0), Skill.ULTRA_SENSE.color, 20, 0);
            }
            // Ids no longer hidden or in range are dropped, so the same entity pings again if it
            // is found anew.
            FOUND.retainAll(seen);
        } else if (!ultra) {
            FOUND.clear();
        }

        if (smell) {
            if (now % TRAIL_STEP == 0 && now != lastTrailTime) {
                lastTrailTime = now;
                recordTrails(mc, me);
            }
            // Crouching shows the trails: a long-lived cue with TRAILS_ID starts them,
            // an END cue with the same id stops them.
            boolean shown = me.isShiftKeyDown() && !me.isSpectator();
            // The lifetime is large enough to act as unending; only the END cue below removes it.
            if (shown && !trailsShown) play(10, me,
                    me.position(), Skill.ULTRA_SMELL.color, 1_000_000, 0, TRAILS_ID);
            if (!shown && trailsShown) VfxClient.play(new com.pelvanor.tempest.vfx.Vfx.CueS2C(
                    Vfx.Kind.END.ordinal(), me.getX(), me.getY(), me.getZ(), 0, 0, 0, 1, 0, 1, 0, -1, -1, TRAILS_ID, 0));
            trailsShown = shown;
        } else {
            // Losing Ultra Smell drops all trails at once and stops the shown cue if it was
            // running.
            TRAILS.clear();
            if (trailsShown) VfxClient.play(new com.pelvanor.tempest.vfx.Vfx.CueS2C(
                    Vfx.Kind.END.ordinal(), me.getX(), me.getY(), me.getZ(), 0, 0, 0, 1, 0, 1, 0, -1, -1, TRAILS_ID, 0));
            trailsShown = false;
        }
    }

    private static void recordTrails(Minecraft mc, LocalPlayer me) {
        Set<Integer> alive = new HashSet<>();
        for (Entity e : mc.level.entitiesForRendering()) {
            if (!(e instanceof LivingEntity) || e == me || !e.isAlive()) continue;
            // Trails are recorded only within 32 blocks.
            if (e.distanceToSqr(me) > 32 * 32) continue;
            alive.add(e.getId());
            ArrayDeque<Vec3> trail = TRAILS.computeIfAbsent(e.getId(), k -> new ArrayDeque<>());
            Vec3 at = e.position();
            // A sample counts as new movement only past 0.6 blocks from the newest one.
            if (trail.isEmpty() || trail.peekLast().distanceToSqr(at) > 0.6 * 0.6) trail.addLast(at);
            // Barely moved: repeat the newest sample so the trail still advances.
            else trail.addLast(trail.peekLast());
            while (trail.size() > TRAIL_POINTS) trail.removeFirst();
        }
        // With one sample per TRAIL_STEP and at most TRAIL_POINTS kept, a trail covers up to 600
        // ticks and takes as long to vanish.
        for (var it = TRAILS.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            if (alive.contains(entry.getKey())) continue;
            // A body no longer seen loses its oldest point each step, so its trail
            // shrinks toward its last position and then goes.
            entry.getValue().pollFirst();
            if (entry.getValue().isEmpty()) it.remove();
        }
    }

    /** Trails for the renderer, including those of bodies no longer seen while they shrink away. */
    public static Iterable<ArrayDeque<Vec3>> trails() {
        // This is the live map view, changed each recording tick, not a copy.
        return TRAILS.values();
    }

    /** Ticks between recorded samples. */
    public static int trailStep() {
        return TRAIL_STEP;
    }

    /**
     * Returns an RGB outline colour or -1 for none. Malice wins over Ultra Sense, which wins over
     * heat; heat reaches 20 blocks.
     */
    public static int outline(@Nullable Entity e) {
        Minecraft mc = Minecraft.getInstance();
        if (!(e instanceof LivingEntity) || e == mc.player || mc.player == null) return -1;
        if (malice && MARKED.containsKey(e.getId())) return MALICE;
        if (ultra && Passives.hidden(e) && e.distanceToSqr(mc.player) < ultraRange * ultraRange) return ULTRA;
        if (heat && e.distanceToSqr(mc.player) < 20 * 20 && Passives.warm(e)) return HEAT;
        return -1;
    }

    private static void play(int fx, Entity center, Vec3 at, int color, int lifetime, double size) {
        play(fx, center, at, color, lifetime, size, 0);
    }

    private static void play(int fx, Entity center, Vec3 at, int color, int lifetime, double size, int id) {
        // The last value is center id * 31 plus the low 16 bits of game time. Example: id 7 at
        // time 70000 gives 217 + 4464 = 4681.
        VfxClient.play(new com.pelvanor.tempest.vfx.Vfx.CueS2C(Vfx.Kind.PASSIVE.ordinal(), at.x, at.y, at.z,
                0, 0, 0, (float) size, fx, lifetime, color, center.getId(), -1, id,
                center.getId() * 31 + (int) (center.level().getGameTime() & 0xFFFF)));
    }

    /** Malice Perception's directional warning: a red band along the screen edge facing the source. */
    private static void hud(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (PULSES.isEmpty() || mc.player == null || mc.level == null) return;
        int w = g.guiWidth(), h = g.guiHeight();
        float partial = delta.getGameTimeDeltaPartialTick(false);
        for (Pulse p : PULSES) {
            // Ticks since the pulse began, smoothed by the partial tick.
            float t = (mc.level.getGameTime() - p.at) + partial;
            // 3 ticks ramping in, then an 18-tick fade starting at tick 6.
            float strength = Mth.clamp(t / 3f, 0, 1) * Mth.clamp(1 - (t - 6) / 18f, 0, 1);
            // At t >= 24 the fade term is zero and nothing is drawn.
            if (strength <= 0) continue;
            Vec3 to = p.from.subtract(mc.player.position());
            // Converts the direction to the source from radians to degrees. The 90 offset aligns
            // it with the player's yaw, so diff is the source's angle relative to facing.
            float yaw = (float) (Mth.atan2(to.z, to.x) * 57.2957763671875) - 90;
            // diff from -35 to -145 uses the left edge and 35 to 145 the right. 145 or more either
            // way uses the bottom, and within 35 of ahead the top.
            float diff = Mth.wrapDegrees(yaw - mc.player.getYRot());
            // Band is a ninth of the shorter side, at least 8. Example: a 480x270 GUI gives 30.
            int band = Math.max(8, Math.min(w, h) / 9);
            // The warm side fades inward — the screen reddens from wherever the danger stands.
            int alpha = Math.round(150 * strength);
            if (diff < -35 && diff > -145) {
                edge(g, 0, 0, band, h, alpha, true, false);
            } else if (diff > 35 && diff < 145) {
                edge(g, w - band, 0, band, h, alpha, true, true);
            } else if (Math.abs(diff) >= 145) {
                edge(g, 0, h - band, w, band, alpha, false, true);
            } else {
                edge(g, 0, 0, w, band, alpha, false, false);
            }
        }
    }

    /**
     * The band is opaquest at the screen edge and clear toward the middle. far = true puts the
     * opaque end at the right or bottom.
     */
    private static void edge(GuiGraphicsExtractor g, int x, int y, int bw, int bh, int alpha, boolean vertical, boolean far) {
        if (!vertical) {
            int top = ARGB.color(far ? 0 : alpha, MALICE), bottom = ARGB.color(far ? alpha : 0, MALICE);
            g.fillGradient(x, y, x + bw, y + bh, top, bottom);
            return;
        }
        int strips = 12;
        for (int i = 0; i < strips; i++) {
            // k is each strip's centre across the band, 0 to 1. Squaring the fade makes it fall
            // off faster inward.
            float k = (i + 0.5f) / strips;
            float fade = far ? k : 1 - k;
            // Integer division spreads the width over 12 strips without gaps. Example: bw 30 gives
            // boundaries 0, 2, 5, 7, 10, ….
            int sx0 = x + bw * i / strips, sx1 = x + bw * (i + 1) / strips;
            g.fill(sx0, y, sx1, y + bh, ARGB.color(Math.round(alpha * fade * fade), MALICE));
        }
    }

    private record Pulse(Vec3 from, long at) {}
}
