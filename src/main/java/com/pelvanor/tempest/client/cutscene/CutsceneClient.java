package com.pelvanor.tempest.client.cutscene;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.pelvanor.tempest.ModSounds;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.client.vfx.CloseUp;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Shake;
import com.pelvanor.tempest.cutscene.CutscenePayloads;
import com.pelvanor.tempest.cutscene.CutsceneScript;
import com.pelvanor.tempest.music.TempestMusic;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Client orchestration for cutscenes: start/stop, per-tick playback, path pose, and event fan-out. */
public final class CutsceneClient {
    private CutsceneClient() {
    }

    /** Hold this long to skip; releasing trickles the meter down. */
    static final int SKIP_TICKS = 20;

    /** Brief fade-out covering the tail of a skip, so the camera's snap back to gameplay melts in. */
    private static final int SKIP_FADE = 10;

    /** Ticks into the cutscene before the hint appears. */
    static final int HINT_AFTER = 20;

    static @Nullable Playing cur;

    /** Whether playback forced third-person, so it can be put back to first person afterwards. */
    private static boolean forcedThird;

    /** Countdown of the post-skip fade-out — lives outside {@link #cur} since it tails the skip. */
    static int afterFade;

    /**
     * Debug-only: preview this time instead of the live clock (-1 = normal). While set, playback does
     * not advance and cannot be skipped.
     */
    public static volatile float debugTime = -1f;

    /**
     * Register all cutscene plumbing — packets, the client tick, the disconnect reset, and the HUD hijack.
     */
    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(CutscenePayloads.PlayS2C.TYPE, (payload, ctx) -> start(payload));
        ClientPlayNetworking.registerGlobalReceiver(CutscenePayloads.StopS2C.TYPE, (payload, ctx) -> {
            // A stop for an older session is ignored, so it cannot end a cutscene that has since
            // replaced it.
            if (cur != null && cur.session == payload.session()) end(false, false);
        });
        // A held skip must not leak as a hotbar selection or chat open on the skip frame: consume keybind
        // clicks first, before anything ticks.
        ClientTickEvents.START_CLIENT_TICK.register(mc -> {
            // Runs at tick start, before vanilla handles key input for the tick.
            if (cur != null) drainClicks(mc);
        });
        ClientTickEvents.END_CLIENT_TICK.register(CutsceneClient::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Cleared directly rather than through end(), so no end packet is sent on a dead
            // connection.
            cur = null;
            restoreCamera();
            afterFade = 0;
        });
        registerHud();
    }

    public static boolean active() {
        return cur != null;
    }

    /** Elapsed time on the timeline, partial-tick smooth (frozen while paused), or {@code -1} if idle. */
    static float time(float partialTick) {
        Playing p = cur;
        if (p == null) return -1f;
        // A preview time past the end is clamped to the last frame.
        if (debugTime >= 0f) return Math.min(debugTime, p.script.length); // debug preview time
        // While paused no partial tick is added, so the pose holds still.
        return Math.min(p.script.length, p.ticks + (Minecraft.getInstance().isPaused() ? 0f : partialTick));
    }

    /** Preview a script locally, bypassing the server round trip — same pipeline as a real play. */
    public static void playLocal(Identifier id, String json, Vec3 anchor, float yaw) {
        start(new CutscenePayloads.PlayS2C(-1, id.toString(), json, anchor.x, anchor.y, anchor.z, yaw));
    }

    private static void start(CutscenePayloads.PlayS2C payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;

        JsonObject json;
        try {
            json = JsonParser.parseString(payload.json()).getAsJsonObject();
        } catch (RuntimeException bad) {
            // The catch also covers valid JSON that is not an object, since getAsJsonObject throws
            // then too.
            return; // a corrupt push is dropped, never half-played
        }
        CutsceneScript script = CutsceneScript.parse(json, CutsceneScript.Report.SILENT);
        // Skipping stays on unless "skippable" is a JSON boolean false; a string "false", a number
        // or a missing key all leave the cutscene skippable.
        boolean skippable = !(json.get("skippable") instanceof JsonPrimitive s && s.isBoolean() && !s.getAsBoolean());

        Identifier id = Identifier.tryParse(payload.id());
        if (id == null) id = PelvanorTempest.id("unknown");

        // A new play supersedes anything running, without telling the server.
        if (cur != null) end(false, false);
        CloseUp.stop(); // the cutscene owns the camera; a held shot would fight it

        CutsceneCamera camera = new CutsceneCamera(script, new Vec3(payload.x(), payload.y(), payload.z()), payload.yaw());
        cur = new Playing(payload.session(), id, script, camera, skippable, mc.player, mc.level);
        // Cancels any skip fade still running, so it does not darken the new cutscene.
        afterFade = 0;

        // A cutscene with a camera path plays in third person; remember that we forced it.
        if (camera.hasPath() && mc.options.getCameraType().isFirstPerson()) {
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            forcedThird = true;
        }
        // Release held keys and drain pending clicks, so held movement doesn't carry into the cutscene and a
        // queued click (hotbar pick, chat open) doesn't fire on the first frame.
        KeyMapping.releaseAll();
        drainClicks(mc);
        // The range (-1, 0] fires exactly the events at tick 0. Events with a negative tick never
        // fire.
        fire(cur, -1, 0); // tick-zero events fire right away
    }

    private static void tick(Minecraft mc) {
        // The skip fade counts down only while the game isn't paused.
        if (afterFade > 0 && !mc.isPaused()) afterFade--;
        Playing p = cur;
        if (p == null) return;
        // Drop on disconnect, player/dimension swap or death — the paths point at a world that no longer holds.
        LocalPlayer me = mc.player;
        // Compared by identity: a respawn or dimension change gives a new LocalPlayer or level
        // object, and the old paths no longer apply.
        if (me == null || me != p.player || mc.level != p.level || me.isDeadOrDying()) {
            end(false, true);
            return;
        }

        // Pre-increment, so the camera sees clock 1 on the first tick. The clock keeps counting
        // while paused and in debug preview, unlike ticks.
        p.camera.tick(++p.clock); // our own tick count, advancing even while paused or previewing
        if (debugTime >= 0) {
            pose(p, mc, time(0f)); // debug preview: pose the actors at the previewed time
            return; // no clock advance, no skip meter
        }
        // The early return freezes ticks and the skip meter together while paused.
        if (mc.isPaused()) return; // frozen under the menu exactly like gameplay — no skip meter burn

        // Skip: held past the threshold ends the cutscene. Releasing trickles the meter down (2/tick) rather
        // than zeroing.
        p.skipHeldPrev = p.skipHeld;
        // The first SKIP_TICKS / 2 = 10 timeline ticks ignore the jump key, so a jump already held
        // when the cutscene starts cannot skip it. The meter then needs 20 counted ticks, so the
        // earliest skip lands at timeline tick 29.
        if (p.skippable && p.ticks >= SKIP_TICKS / 2 && mc.options.keyJump.isDown()) { // won't instant-skip even if held in from before
            p.skipHeld++;
        } else {
            // Releasing drains the meter 2 per tick. Ten held ticks fall back to zero after five
            // released ticks, so brief taps never add up to a skip.
            p.skipHeld = Math.max(0, p.skipHeld - 2);
        }
        if (p.skipHeld >= SKIP_TICKS) {
            mc.getSoundManager().play(SimpleSoundInstance.forUI(ModSounds.UI_SKIP, 1f, 0.8f));
            end(true, true);
            // Set after end(), which leaves afterFade alone. With cur now null, tick() keeps
            // counting this down to zero.
            afterFade = SKIP_FADE; // brief fade on top of the hard cut back to gameplay
            return;
        }

        int before = p.ticks;
        p.ticks++;
        // Each tick advances by one, so the half-open range (before, ticks] fires every event
        // exactly once.
        fire(p, before, p.ticks);
        pose(p, mc, p.ticks);
        // End once the timeline's final tick is reached.
        if (p.ticks >= p.script.length) end(false, true);
    }

    /** Force-look the actors of the Faces active at time {@code t}. */
    private static void pose(Playing p, Minecraft mc, float t) {
        // Look targets: while a Face plays, its actor force-looks a point.
        for (CutsceneScript.Face f : p.script.faces) {
            // The window is inclusive at both ends. A Face with 0 ticks is active only at exactly
            // its start time.
            if (t < f.at() || t > f.at() + f.ticks()) continue;
            if (p.camera.entity(f.actor(), mc.level) instanceof LivingEntity e) {
                Vec3 target;
                if (f.toward() == null) { // no target given: look at the camera
                    double[] c = p.camera.at(t, 1f);
                    if (c == null) continue;
                    target = new Vec3(c[0], c[1], c[2]);
                } else {
                    target = p.camera.resolve(f.toward(), 1f);
                }
                float[] rot = CutsceneCamera.lookAt(e.getEyePosition(), target);
                // Yaw stays unclamped, so the actor can turn fully around.
                float yaw = rot[0], pitch = Mth.clamp(rot[1], -25f, 25f); // pitch is limited to ±25 degrees
                // The previous-frame (O) fields are set too, so render interpolation does not
                // sweep from the old rotation.
                e.setYRot(yaw); e.yRotO = yaw; e.setYBodyRot(yaw); e.yBodyRotO = yaw;
                e.setYHeadRot(yaw); e.yHeadRotO = yaw;
                e.setXRot(pitch); e.xRotO = pitch;
            }
        }
    }

    /** Fire every event whose tick lies in ({@code from}, {@code to}]. */
    private static void fire(Playing p, int from, int to) {
        Minecraft mc = Minecraft.getInstance();
        for (CutsceneScript.Event e : p.script.events) {
            if (e.at() <= from || e.at() > to) continue;
            switch (e.type()) {
                case "sound" -> sound(e.str("sound", ""), e.num("volume", 1f), e.num("pitch", 1f));
                case "voice" -> cue(e, ModSounds.CUTSCENE_VOICE, 0.8f, 1f);
                case "title" -> {
                    // Only a boss reveal (danger / ep keys) gets the boss sting; other titles use the voice cue.
                    boolean boss = e.json().has("danger") || e.json().has("ep");
                    cue(e, boss ? ModSounds.CUTSCENE_BOSS_REVEAL : ModSounds.CUTSCENE_VOICE,
                            boss ? 1f : 0.7f, boss ? 1f : 0.9f);
                }
                case "music" -> { // hand off to the emotion-event channel
                    if (mc.player != null) {
                        // Default length: the rest of the cutscene, at least one second.
                        int ticks = e.ticks("ticks", Math.max(20, p.script.length - e.at()));
                        TempestMusic.event(mc.player, e.str("cue", ""), ticks);
                    }
                }
                case "shake" -> // shake centred on the current camera position
                        Shake.add(mc.gameRenderer.mainCamera().position(), e.num("strength", 1f), e.ticks("ticks", 12));
                case "screen" -> screen(e);
            }
        }
    }

    /** Screen-space effects: same {@link Screen.Builder} recipes gameplay casts, event timing + color. */
    private static void screen(CutsceneScript.Event e) {
        int rgb = e.color("color", 0);
        // NaN marks "no strength given", so each effect can apply its own default below.
        float strength = e.num("strength", Float.NaN);
        Screen.Builder b = switch (e.str("effect", "")) {
            // A color of 0, which is also the default when the key is absent, gives a white flash.
            case "flash" -> Screen.flash(rgb == 0 ? 0xFFFFFF : rgb);
            case "vignette" -> Screen.vignette(rgb);
            case "tint" -> Screen.tint(rgb);
            case "fov" -> Screen.fov(Float.isNaN(strength) ? 10f : strength);
            case "desaturate" -> Screen.desaturate(Float.isNaN(strength) ? 0.6f : strength);
            case "chroma" -> Screen.chroma(Float.isNaN(strength) ? 0.5f : strength);
            case "haze" -> Screen.haze(Float.isNaN(strength) ? 0.5f : strength);
            case "grade" -> Screen.grade(rgb);
            case "darken" -> Screen.darken(Float.isNaN(strength) ? 0.4f : strength);
            default -> null;
        };
        if (b == null) return;
        // fov already took strength as its amount, so applying it again would double it.
        if (!Float.isNaN(strength) && !e.str("effect", "").equals("fov")) b.strength(strength); // fov already took it as its amount
        b.time(e.ticks("in", 6), e.ticks("hold", 20), e.ticks("out", 10)).play();
    }

    /** A title/voice cue's sound: the beat's own {@code sound:} key, else the fallback sound, unless the
     *  beat opted out with {@code sound:false} or {@code sound:"none"}. */
    private static void cue(CutsceneScript.Event e, SoundEvent fallback, float volume, float pitch) {
        // "sound": false disables the cue. A string value fails the flag check and falls through
        // to the id lookup below.
        if (!e.flag("sound", true)) return;
        String id = e.str("sound", "");
        if (id.equals("none")) return;
        float v = e.num("sound_volume", volume), pi = e.num("sound_pitch", pitch);
        if (id.isEmpty()) {
            // forUI takes pitch before volume, which is why pi comes first.
            Minecraft.getInstance().getSoundManager().play(
                    SimpleSoundInstance.forUI(fallback, pi, v));
        } else sound(id, v, pi);
    }

    /** Play an arbitrary sound by id as a UI sound. */
    private static void sound(String id, float volume, float pitch) {
        Identifier key = Identifier.tryParse(id);
        if (key == null) return;
        SoundEvent s = BuiltInRegistries.SOUND_EVENT.getOptional(key).orElse(null);
        // Ids not in the registry still play through an ad-hoc event, so sounds from resource
        // packs work.
        if (s == null) s = SoundEvent.createVariableRangeEvent(key);
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(s, pitch, volume));
    }

    private static void end(boolean skipped, boolean tell) {
        Playing p = cur;
        if (p == null) return;
        cur = null;
        Minecraft mc = Minecraft.getInstance();
        // A real (non-local) play tells the server that it ended and whether it was skipped.
        if (tell && p.session >= 0 && mc.getConnection() != null) {
            ClientPlayNetworking.send(new CutscenePayloads.EndC2S(p.session, skipped));
        }
        // Skips stop the emotion-event music too — the hard cut back to gameplay must not trail music.
        if (skipped && mc.player != null
                && p.script.events.stream().anyMatch(e -> e.type().equals("music"))) {
            TempestMusic.stopEvent(mc.player);
        }
        restoreCamera();
        KeyMapping.releaseAll();
        drainClicks(mc); // so a skip can't fire buffered hotbar/chat-open click
    }

    /** Go back to first person if a cutscene forced third person and the player hasn't changed it since. */
    private static void restoreCamera() {
        Minecraft mc = Minecraft.getInstance();
        // Only a camera still in THIRD_PERSON_BACK is reverted; if the player switched view
        // mid-cutscene, that choice is kept.
        if (forcedThird && mc.options.getCameraType() == CameraType.THIRD_PERSON_BACK) {
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        }
        // Cleared unconditionally, so a later cutscene starts with no stale claim on the camera.
        forcedThird = false;
    }

    private static void drainClicks(Minecraft mc) {
        for (KeyMapping k : mc.options.keyMappings) {
            // consumeClick returns true once per queued click, so this loop empties the queue.
            while (k.consumeClick()) {
            } // loop: consume every queued click
        }
    }

    /** Camera hook: the scripted pose {x, y, z, yaw, pitch}, or {@code null} for vanilla. */
    public static double @Nullable [] camera(Vec3 vanillaPos, float vanillaYaw, float vanillaPitch, float partialTick) {
        Playing p = cur;
        Minecraft mc = Minecraft.getInstance();
        if (p == null || mc.player == null) return null;
        float t = time(partialTick);
        double[] path = p.camera.at(t, partialTick);
        if (path == null) return null; // no path: vanilla camera
        int len = p.script.length;

        float w = 1f; // 1 = fully scripted; eased blend at the open and close
        // Both blend factors multiply, so on a script shorter than blendIn + blendOut the two
        // ramps overlap and the weight never reaches 1.
        if (p.script.blendIn > 0) w *= Draw.easeInOut(Draw.ramp(t, 0, p.script.blendIn));
        if (p.script.blendOut > 0) w *= 1f - Draw.easeInOut(Draw.ramp(t, len - p.script.blendOut, len));
        // Near 1 the scripted pose is returned as-is, skipping the blend math.
        if (w >= 0.999f) return path;

        // Blend against where we'd be: a forced-third first-person player's own eyes, else the real camera,
        // so the seam doesn't snap.
        Vec3 basePos = vanillaPos;
        float baseYaw = vanillaYaw, basePitch = vanillaPitch;
        if (forcedThird) {
            // Under forced third person the vanilla position sits behind the player. Blending from
            // the eyes instead makes the seam match the first-person view the player returns to.
            basePos = mc.player.getEyePosition(partialTick);
            baseYaw = mc.player.getViewYRot(partialTick);
            basePitch = mc.player.getViewXRot(partialTick);
        }
        Vec3 pos = basePos.lerp(new Vec3(path[0], path[1], path[2]), w);
        // wrapDegrees takes the short way round. Example: base 170 and path -170 give a 20-degree
        // turn, not 340.
        float yaw = baseYaw + Mth.wrapDegrees((float) path[3] - baseYaw) * w;
        return new double[]{pos.x, pos.y, pos.z, yaw, Mth.lerp(w, basePitch, (float) path[4])};
    }

    private static void registerHud() {
        // Cutscene-only HUD gating: replace each listed HUD layer (the vanilla ones plus skills) with a
        // wrapper that defers to what was there while no cutscene plays, then add the cutscene's own layer.
        for (Identifier id : new Identifier[]{
                VanillaHudElements.CROSSHAIR, VanillaHudElements.HOTBAR, VanillaHudElements.ARMOR_BAR,
                VanillaHudElements.HEALTH_BAR, VanillaHudElements.FOOD_BAR, VanillaHudElements.AIR_BAR,
                VanillaHudElements.MOUNT_HEALTH, VanillaHudElements.INFO_BAR,
                VanillaHudElements.EXPERIENCE_LEVEL, VanillaHudElements.HELD_ITEM_TOOLTIP,
                VanillaHudElements.MOB_EFFECTS, VanillaHudElements.OVERLAY_MESSAGE, VanillaHudElements.CHAT,
                VanillaHudElements.SCOREBOARD, VanillaHudElements.TITLE_AND_SUBTITLE, VanillaHudElements.BOSS_BAR,
                VanillaHudElements.PLAYER_LIST, PelvanorTempest.id("skills")}) {
            // An id that is not registered throws IllegalArgumentException; it is skipped and the
            // loop moves on.
            try { // tolerantly: an unregistered id must not abort the HUD setup
                HudElementRegistry.replaceElement(id, old -> (graphics, delta) -> {
                    // cur is read on every frame, so HUD layers hide and return the moment
                    // playback starts or ends.
                    if (cur == null) old.extractRenderState(graphics, delta);
                });
            } catch (IllegalArgumentException ignored) {
            }
        }
        HudElementRegistry.addLast(PelvanorTempest.id("cutscene"), CutsceneHud::extract);
    }

    /** One active cutscene's live state. */
    static final class Playing {
        final int session; // -1 for a local preview
        final Identifier id;
        final CutsceneScript script;
        final CutsceneCamera camera;
        final boolean skippable;
        /**
         * Stored as Object, so the only use is the identity check in tick().
         */
        final Object player; // held untyped, only compared by identity
        final Object level;

        int ticks;
        int skipHeld;
        int skipHeldPrev;
        /**
         * The skip meter reads skipHeldPrev together with skipHeld; the value is copied just
         * before each update.
         */
        int clock; // ticks since start, for the camera — advances under pause and previews, never rewinds

        Playing(int session, Identifier id, CutsceneScript script, CutsceneCamera camera, boolean skippable, Object player, Object level) {
            this.session = session;
            this.id = id;
            this.script = script;
            this.camera = camera;
            this.skippable = skippable;
            this.player = player;
            this.level = level;
        }
    }
}
