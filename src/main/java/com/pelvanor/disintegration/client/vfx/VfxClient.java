package com.pelvanor.disintegration.client.vfx;

import com.mojang.logging.LogUtils;
import com.pelvanor.disintegration.DisintegrationMod;
import com.pelvanor.disintegration.client.vfx.fx.Effects;
import com.pelvanor.disintegration.vfx.Vfx;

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

/**
 * Client conductor for the visual-effect system. Incoming {@link Vfx} cues are turned into
 * {@link Effect} objects via {@link Effects}; every effect is then ticked once a client tick and
 * handed a {@link Draw} builder each frame, which is flushed into the level's submit collector
 * in a single pass per frame.
 */
public final class VfxClient {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Only the client tick and frame callbacks touch this list, so removeIf in tick and the loop
     * in render never overlap.
     */
    private static final List<Effect> ACTIVE = new ArrayList<>();
    /** Server id -> instance, so END cues can reach a specific tracked effect. */
    private static final Map<Integer, Effect> BY_ID = new HashMap<>();

    private VfxClient() {}

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(Vfx.CueS2C.TYPE, (cue, ctx) -> play(cue));
        ClientTickEvents.END_CLIENT_TICK.register(VfxClient::tick);
        LevelRenderEvents.COLLECT_SUBMITS.register(VfxClient::render);
        // Drop leftover effects (and their tracked ids) on disconnect.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
        // Screen effects draw on the HUD, before the crosshair.
        HudElementRegistry.attachElementBefore(VanillaHudElements.CROSSHAIR,
                DisintegrationMod.id("epic_screen"), Screen::hud);
    }

    /** Plays an incoming cue. END ends a tracked effect; anything else
     *  becomes a new live effect, tracked by its id when it has one. */
    public static void play(Vfx.CueS2C cue) {
        Vfx.Kind kind = Vfx.Kind.byId(cue.kind());
        // Cue kinds this client does not know are dropped.
        if (kind == null) return;
        if (kind == Vfx.Kind.END) {
            // Removing from the map means a second END for the same id does nothing. The effect
            // stays in ACTIVE until its own tick reports done.
            Effect e = BY_ID.remove(cue.id());
            if (e != null) e.end(cue.pos());
            return;
        }
        // CAST creates no effect; it starts a cast pose on the entity (see CastPoses).
        if (kind == Vfx.Kind.CAST) {
            CastPoses.start(cue.entity(), cue.seed(), cue.life());
            return;
        }
        Effect e = Effects.create(kind, cue);
        if (e == null) return;
        e.level = Minecraft.getInstance().level;
        ACTIVE.add(e);
        // An id of 0 means the effect cannot be ended by a cue. A repeated id points the map at
        // the newer effect, and the older one runs to its own end.
        if (cue.id() != 0) BY_ID.put(cue.id(), e);
    }

    private static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        // With no level, everything is cleared so nothing carries into the next world.
        if (level == null) {
            clear();
            return;
        }
        // Effects hold still while the game is paused.
        if (mc.isPaused()) return;
        // Each effect is guarded separately, so one that throws is logged and dropped without
        // stopping the others.
        ACTIVE.removeIf(e -> {
            boolean done;
            try {
                // Set before tick so the effect sees this tick's hit-stop state.
                e.held = HitStop.holds(e);
                done = e.tick(level);
            } catch (RuntimeException ex) {
                LOGGER.error("Skill visual {} failed to tick", e.getClass().getSimpleName(), ex);
                done = true;
            }
            // Two-argument remove only drops the entry if it still maps to this effect, not to a
            // newer one reusing the id.
            if (done && e.id != 0) BY_ID.remove(e.id, e);
            if (done) e.finished = true;
            return done;
        });
        // These always run after the effects, and still run when ACTIVE is empty.
        CastPoses.tick();
        Shake.tick();
        Erase.tick();
        HitStop.tick();
        Screen.tick();
        Burns.tick();
    }

    private static void render(LevelRenderContext ctx) {
        Minecraft mc = Minecraft.getInstance();
        if (ACTIVE.isEmpty() || mc.level == null) return;
        CameraRenderState camera = ctx.levelState().cameraRenderState;
        Entity viewer = mc.getCameraEntity();
        Draw d = new Draw(camera.pos, camera.orientation, mc.getDeltaTracker().getGameTimeDeltaPartialTick(false),
                camera.isFirstPerson, viewer == null ? -1 : viewer.getId());
        for (Effect e : ACTIVE) {
            // Skips effects whose draw threw, and effects created while no level was loaded.
            if (e.finished || e.level == null) continue;
            try {
                e.render(d);
            } catch (RuntimeException ex) {
                LOGGER.error("Skill visual {} failed to draw", e.getClass().getSimpleName(), ex);
                e.finished = true;
            }
        }
        // One submit for every effect's geometry this frame.
        d.submit(ctx.submitNodeCollector(), ctx.poseStack(), camera);
    }

    // --- introspection ------------------------------------------------------------------------

    public static int active() {
        return ACTIVE.size();
    }

    public static String describe() {
        StringBuilder out = new StringBuilder();
        for (Effect e : ACTIVE) {
            // Produces entries like "Beam@12 Burst@40x", where x marks finished.
            out.append(e.getClass().getSimpleName()).append('@').append(e.age).append(e.finished ? "x " : " ");
        }
        // With no effects this gives an empty string.
        return out.toString().trim();
    }

    public static void clear() {
        ACTIVE.clear();
        BY_ID.clear();
        CastPoses.clear();
        Shake.clear();
        Erase.clear();
        HitStop.clear();
        Screen.clear();
        Burns.clear();
    }
}
