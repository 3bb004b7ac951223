/*
 * Runs skill visuals on the client: server cues arrive through play, which either ends an effect
 * by its cue id, starts cast poses, or creates a new effect and adds it to the active list. Each
 * client tick advances every active effect and drops finished ones, then ticks the helper systems
 * such as shake, hit stop and screen overlays. Each level render draws the active effects into one
 * Draw and submits it. Effects spawned while the active list is being walked are parked in a
 * pending list and merged in afterwards, and clear() resets everything when the player disconnects
 * or the level goes away.
 */
package com.pelvanor.tempest.client.vfx;

import com.mojang.logging.LogUtils;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.client.vfx.fx.Effects;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;

public final class VfxClient {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final List<Effect> ACTIVE = new ArrayList<>();
    /**
     * Maps nonzero cue ids to their effect so a later END cue can find it; a new cue with an id
     * already present replaces the older mapping.
     */
    private static final Map<Integer, Effect> BY_ID = new HashMap<>();
    private static final List<Effect> PENDING = new ArrayList<>();
    /**
     * True only while tick or render iterates ACTIVE, so spawns during that time go to PENDING and
     * never modify the list mid-iteration.
     */
    private static boolean walking;

    private VfxClient() {
    }

    public static void register() {
        // Cues from the server go straight to play.
        ClientPlayNetworking.registerGlobalReceiver(Vfx.CueS2C.TYPE, (payload, context) -> play(payload));
        ClientTickEvents.END_CLIENT_TICK.register(VfxClient::tick);
        LevelRenderEvents.COLLECT_SUBMITS.register(VfxClient::render);
        LevelRenderEvents.AFTER_TRANSLUCENT_TERRAIN.register(VfxComposite::afterTranslucent);
        // Disconnecting drops every effect and helper state so nothing carries over into the next
        // session.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
        HudElementRegistry.attachElementBefore(VanillaHudElements.CROSSHAIR,
                PelvanorTempest.id("epic_screen"), Screen::hud);
        VfxOptions.register();
        CloseUp.registerHud();
    }

    /**
     * Stamps the effect with the current client level, which render requires to be non-null before
     * it draws the effect.
     */
    public static void spawn(Effect effect) {
        effect.level = Minecraft.getInstance().level;
        if (walking) PENDING.add(effect); else ACTIVE.add(effect);
    }

    /**
     * Moves parked effects into ACTIVE in the order they were spawned.
     */
    private static void flushPending() {
        if (PENDING.isEmpty()) return;
        ACTIVE.addAll(PENDING);
        PENDING.clear();
    }

    /**
     * Unknown kind ids are ignored; CloseUp sees every known cue, END and CAST included, before
     * the switch handles those two without creating an effect.
     */
    public static void play(Vfx.CueS2C cue) {
        Vfx.Kind kind = Vfx.Kind.byId(cue.kind());
        if (kind == null) return;
        CloseUp.cue(kind, cue);
        switch (kind) {
            case END -> {
                // The entry is removed before end is called, so a repeated END for the same id
                // does nothing.
                Effect effect = BY_ID.remove(cue.id());
                if (effect != null) effect.end(cue.pos());
                return;
            }
            case CAST -> {
                CastPoses.start(cue.entity(), cue.seed(), cue.life());
                return;
            }
            default -> {
            }
        }
        Effect effect = Effects.create(kind, cue);
        if (effect == null) return;
        effect.level = Minecraft.getInstance().level;
        if (walking) PENDING.add(effect); else ACTIVE.add(effect);
        // An id of 0 means the effect cannot be ended by a cue and is left to finish on its own.
        if (cue.id() != 0) BY_ID.put(cue.id(), effect);
    }

    /**
     * Runs at the end of each client tick; with no level everything is cleared, and while paused
     * nothing advances at all.
     */
    private static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        if (level == null) {
            clear();
            return;
        }
        if (mc.isPaused()) return;
        // Flushing first lets effects spawned since the last tick receive their first tick now.
        flushPending();
        walking = true;
        try {
            ACTIVE.removeIf(effect -> {
                boolean done;
                try {
                    // The hit-stop hold flag is set before tick so the effect can read it during
                    // this tick.
                    effect.held = HitStop.holds(effect);
                    done = effect.tick(level);
                } catch (RuntimeException ex) {
                    LOGGER.error("Skill visual {} failed to tick", effect.getClass().getSimpleName(), ex);
                    done = true;
                }
                // The two-argument remove only drops the mapping if it still points at this
                // effect, so a newer effect reusing the id stays reachable.
                if (done && effect.id != 0) BY_ID.remove(effect.id, effect);
                if (done) effect.finished = true;
                return done;
            });
        } finally {
            walking = false;
        }
        // Picks up effects spawned by other effects during this tick so they are active for the
        // next render.
        flushPending();
        CastPoses.tick();
        CloseUp.tick();
        Shake.tick();
        Erase.tick();
        HitStop.tick();
        Screen.tick();
        Burns.tick();
    }

    /**
     * Flushes first so effects spawned between ticks draw this frame; when nothing is active, or
     * there is no level, it returns without building a Draw.
     */
    private static void render(LevelRenderContext event) {
        Minecraft mc = Minecraft.getInstance();
        flushPending();
        if (ACTIVE.isEmpty() || mc.level == null) return;
        VfxComposite.ensure();
        CameraRenderState camera = event.levelState().cameraRenderState;
        Entity viewer = mc.getCameraEntity();
        // The viewer id is -1 when there is no camera entity.
        Draw draw = new Draw(camera.pos, camera.orientation,
                mc.getDeltaTracker().getGameTimeDeltaPartialTick(false), camera.isFirstPerson,
                viewer == null ? -1 : viewer.getId());
        walking = true;
        try {
            for (Effect effect : ACTIVE) {
                if (effect.finished || effect.level == null) continue;
                try {
                    // Ending.drawing is set from the effect just before its draw and reset to null
                    // in the finally block, so it never holds a value outside this loop.
                    if (Ending.audit) Ending.current = effect.getClass().getSimpleName();
                    Ending.drawing = effect.landingFound();
                    effect.render(draw);
                } catch (RuntimeException ex) {
                    LOGGER.error("Skill visual {} failed to draw", effect.getClass().getSimpleName(), ex);
                    effect.finished = true;
                }
            }
        } finally {
            walking = false;
            Ending.drawing = null;
        }
        // All effects share one Draw, which is submitted once after the loop.
        draw.submit(event.submitNodeCollector(), event.poseStack(), camera);
    }

    public static int active() {
        return ACTIVE.size();
    }

    /**
     * Highest age among unfinished effects whose fully qualified class name ends with cls, or -1
     * when none match.
     */
    public static int age(String cls) {
        int age = -1;
        for (Effect effect : ACTIVE) {
            if (!effect.finished && effect.getClass().getName().endsWith(cls)) {
                age = Math.max(age, effect.age);
            }
        }
        return age;
    }

    /**
     * Same as age, but only counts effects whose entityId equals entityId.
     */
    public static int ageFor(String cls, int entityId) {
        int age = -1;
        for (Effect effect : ACTIVE) {
            if (!effect.finished && effect.entityId == entityId
                    && effect.getClass().getName().endsWith(cls)) {
                age = Math.max(age, effect.age);
            }
        }
        return age;
    }

    /**
     * Produces entries like "Name@12 " for each active effect, with "x" after the age for finished
     * ones, trimmed at the end.
     */
    public static String describe() {
        StringBuilder out = new StringBuilder();
        for (Effect effect : ACTIVE) {
            out.append(effect.getClass().getSimpleName()).append('@').append(effect.age)
                    .append(effect.finished ? "x " : " ");
        }
        return out.toString().trim();
    }

    public static void clear() {
        ACTIVE.clear();
        PENDING.clear();
        BY_ID.clear();
        CloseUp.clear();
        CastPoses.clear();
        Shake.clear();
        Erase.clear();
        HitStop.clear();
        Screen.clear();
        Burns.clear();
    }
}
