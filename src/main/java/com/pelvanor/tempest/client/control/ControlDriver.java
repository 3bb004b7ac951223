package com.pelvanor.tempest.client.control;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.blaze3d.platform.NativeImage;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.client.combat.CombatClient;
import com.pelvanor.tempest.client.cutscene.CutsceneClient;
import com.pelvanor.tempest.client.skill.SkillClient;
import com.pelvanor.tempest.client.species.SpeciesClient;
import com.pelvanor.tempest.client.vfx.CloseUp;
import com.pelvanor.tempest.client.vfx.VfxOptions;
import com.pelvanor.tempest.skill.Skill;
import com.pelvanor.tempest.skill.Skills;
import com.pelvanor.tempest.species.EpScale;
import com.pelvanor.tempest.species.Evolution;
import com.pelvanor.tempest.species.Reincarnation;
import com.pelvanor.tempest.species.Species;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Drives the player from commands. Commands never move the player from another thread —
 * they become an {@link Action} which the client tick (and, for the look, the frame render) advances,
 * so a script is a sequence of goals ("walk here", "aim that way", "roll backward") and not of presses.
 *
 * Key presses and aim moves get a little human noise of their own (see {@link Human}).
 */
final class ControlDriver {
    private ControlDriver() {}

    /** "No answer from the game within this many seconds → say so, don't hang." */
    private static final int ACCEPT_SECONDS = 10;

    /** The clock: one tick of it per client tick, so behavior doesn't depend on the framerate. */
    private static long clock;
    static long clock() { return clock; }

    /** Clock plus the current tick's position, read from the frame stage: the smooth timebase that eases the
     *  look without the 50 ms staircase a frame-timed tween on {@link #clock} would produce. */
    static double smoothClock() {
        return clock + Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }

    /** Running actions. Touched only on the client thread. */
    private static final List<Action> ACTIONS = new ArrayList<>();
    private static int nextId = 1;

    // === the tick ===============================================================================

    static void startTick(Minecraft mc) {
        clock++;
        boolean inWorld = mc.player != null && mc.level != null;
        for (Action a : List.copyOf(ACTIONS)) {
            if (a.finished) continue;
            if (!inWorld && !(a instanceof ShotAction)) { a.cancel("left the world"); continue; }
            try { a.tickAction(mc); } catch (RuntimeException e) { a.fail("crashed: " + e); }
        }
        ACTIONS.removeIf(a -> a.finished);
        if (!inWorld) { KEYS.releaseAll(); LOOK.stop(); return; }
        KEYS.apply();
        LOOK.apply(mc.player, clock);
    }

    /** Once a frame: keeps the head turning smoothly between game ticks. */
    static void frame() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.isPaused()) return; // a frozen world neither eases nor drifts
        LOOK.apply(mc.player, smoothClock());
    }

    /** Cancels every action and lets go of every key and of the look. */
    static void stopAll() {
        for (Action a : List.copyOf(ACTIONS)) a.cancel("stopped");
        ACTIONS.clear();
        KEYS.releaseAll();
        LOOK.stop();
    }

    // === calling commands =======================================================================

    /**
     * Run a command: by default it waits for the finished result (capped by timeout_ms). {@code
     * async: true} acknowledges immediately; then {@code status} and {@code stop} are their own
     * commands, and the action's id is in the acknowledgement.
     */
    static JsonObject call(String cmd, JsonObject args) {
        boolean async = bool(args, "async", false);
        long timeout = (long) num(args, "timeout_ms", 120_000);
        CompletableFuture<JsonObject> accepted = new CompletableFuture<>();
        CompletableFuture<JsonObject> done = new CompletableFuture<>();
        Minecraft.getInstance().execute(() -> {
            try {
                Action a = begin(cmd, args, done);
                JsonObject ack = ok();
                ack.addProperty("id", a.id);
                ack.addProperty("cmd", cmd);
                accepted.complete(ack);
            } catch (Bad bad) {
                JsonObject err = error(bad.getMessage());
                accepted.complete(err);
                done.complete(err);
            } catch (RuntimeException e) {
                JsonObject err = error(cmd + " failed: " + e);
                accepted.complete(err);
                done.complete(err);
            }
        });
        JsonObject ack;
        try {
            ack = accepted.get(ACCEPT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            // the game never took the command: loading, or frozen
            return error("the game didn't take the command within " + ACCEPT_SECONDS + " s (loading or frozen?)");
        } catch (Exception e) {
            return error(e.toString());
        }
        if (!ack.get("ok").getAsBoolean() || async) return ack;
        try {
            return done.get(Math.max(1, timeout), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            JsonObject still = error("still running after " + timeout + " ms (it goes on: see status, or stop it)");
            still.addProperty("id", ack.get("id").getAsInt());
            still.addProperty("running", true);
            return still;
        } catch (Exception e) {
            return error(e.toString());
        }
    }

    // === queue machinery ========================================================================

    /** Client thread: turn a command into an action (or answer at once). */
    static Action begin(String cmd, JsonObject a, CompletableFuture<JsonObject> done) {
        Minecraft mc = Minecraft.getInstance();
        switch (cmd = cmd.toLowerCase(Locale.ROOT)) {
            case "ping" -> { JsonObject r = ok(); r.addProperty("clock", clock); r.addProperty("in_world", mc.player != null); return instant(cmd, done, r); }
            case "human" -> { configureHuman(a); JsonObject r = ok(); r.add("human", HUMAN.json()); return instant(cmd, done, r); }
            case "status" -> {
                JsonObject r = ok();
                JsonArray list = new JsonArray();
                for (Action x : ACTIONS) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", x.id);
                    o.addProperty("cmd", x.cmd);
                    o.addProperty("ticks", x.age);
                    list.add(o);
                }
                r.add("running", list);
                r.addProperty("clock", clock);
                return instant(cmd, done, r);
            }
            case "stop" -> {
                int n = ACTIONS.size();
                stopAll();
                JsonObject r = ok();
                r.addProperty("stopped", n);
                return instant(cmd, done, r);
            }
            case "screenshot" -> { return add(new ShotAction(a, done)); }
            default -> { }
        }
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null) throw new Bad("not in a world");
        return switch (cmd) {
            case "state" -> instant(cmd, done, state(mc, a));

            // the heading, eased
            case "look_at", "look" -> add(new LookAction(mc, a, done));

            // autowalk
            case "walk_to", "walk" -> add(new WalkAction(mc, a, done));

            // buttons
            case "jump" -> add(tap(cmd, done, mc.options.keyJump, (int) num(a, "ticks", 3), true));
            case "sprint" -> {
                boolean on = bool(a, "on", true);
                if (on) KEYS.hold(mc.options.keySprint, "sprint"); else KEYS.release(mc.options.keySprint, "sprint");
                JsonObject r = ok(); r.addProperty("sprint", on); yield instant(cmd, done, r);
            }
            case "attack" -> add(attack(mc, a, done));
            case "use" -> add(press(cmd, a, done, mc.options.keyUse, "use"));

            // guard: held until released, by default
            case "block", "guard" -> add(press(cmd, a, done, CombatClient.GUARD_KEY, "block"));

            case "dodge", "roll" -> add(dodge(mc, a, done));
            case "cast" -> add(cast(mc, a, done));
            case "hotbar" -> {
                int slot = (int) num(a, "slot", 0);
                if (slot < 1 || slot > 9) throw new Bad("hotbar slot must be 1-9");
                var key = mc.options.keyHotbarSlots[slot - 1];
                var t = tap(cmd, done, key, 2, false);
                t.result = () -> { JsonObject r = ok(); r.addProperty("selected", mc.player == null ? -1 : mc.player.getInventory().getSelectedSlot() + 1); return r; };
                yield add(t);
            }

            // chat, commands and screens
            case "chat", "command" -> {
                String text = str(a, "text", str(a, "command", ""));
                if (text.isBlank()) throw new Bad("say what? (\"text\")");
                if (cmd.equals("command") && !text.startsWith("/")) text = "/" + text;
                if (text.startsWith("/")) p.connection.sendCommand(text.substring(1));
                else p.connection.sendChat(text);
                yield instant(cmd, done, ok());
            }
            case "race_menu" -> {
                if (bool(a, "close", false)) {
                    if (mc.gui.screen() != null) mc.gui.screen().onClose();
                    yield instant(cmd, done, ok());
                }
                if (ControlKeys.bound(SpeciesClient.MENU)) yield add(tap(cmd, done, SpeciesClient.MENU, 2, false));
                SpeciesClient.open(mc);
                yield instant(cmd, done, ok());
            }
            case "close_screen" -> { if (mc.gui.screen() != null) mc.gui.screen().onClose(); yield instant(cmd, done, ok()); }
            case "view" -> {
                String mode = str(a, "mode", "first");
                mc.options.setCameraType(switch (mode) {
                    case "back", "third", "third_back" -> CameraType.THIRD_PERSON_BACK;
                    case "front", "third_front" -> CameraType.THIRD_PERSON_FRONT;
                    default -> CameraType.FIRST_PERSON;
                });
                yield instant(cmd, done, ok());
            }
            case "hud" -> {
                boolean on = bool(a, "show", true);
                if (mc.gui.hud.isHidden() == on) mc.gui.hud.toggle();
                yield instant(cmd, done, ok());
            }

            // camera shots
            case "camera_shot", "camera" -> add(new CameraAction(mc, a, done));

            // time passing
            case "wait" -> add(new Timed(cmd, done, (int) Math.max(0, num(a, "ticks", 20))));
            case "sequence" -> add(new SequenceAction(a, done));

            default -> throw new Bad("unknown command '" + cmd + "' (see docs/CONTROL_LINK.md)");
        };
    }

    private static Action instant(String cmd, CompletableFuture<JsonObject> done, JsonObject result) {
        Action a = new Timed(cmd, done, 0);
        a.finish(result);
        return a;
    }

    /** Two actions on the same channel don't get to cooperate: the incoming one cancels its predecessor. */
    private static Action add(Action a) {
        if (a.channel != null) {
            for (Action other : List.copyOf(ACTIONS)) {
                if (a.channel.equals(other.channel)) other.cancel("replaced by #" + a.id);
            }
        }
        ACTIONS.add(a);
        a.started();
        return a;
    }

    private static void configureHuman(JsonObject a) {
        if (a.has("on")) HUMAN.on = bool(a, "on", true);
        if (a.has("react_min_ms")) HUMAN.reactMin = (int) Math.max(0, num(a, "react_min_ms", 90));
        if (a.has("react_max_ms")) HUMAN.reactMax = (int) Math.max(HUMAN.reactMin, num(a, "react_max_ms", 230));
        if (a.has("overshoot")) HUMAN.overshoot = Mth.clamp(num(a, "overshoot", 1.0), 0, 3);
        if (a.has("curve")) HUMAN.curve = Mth.clamp(num(a, "curve", 0.14), 0, 0.5);
        if (a.has("miss")) HUMAN.miss = Mth.clamp(num(a, "miss", 0.0), 0, 1);
        if (a.has("seed")) HUMAN.rnd = new Random((long) num(a, "seed", 0));
    }

    /** The human-noise settings ("human"): on by default. */
    static final class Human {
        boolean on = true;
        int reactMin = 90, reactMax = 230;
        double overshoot = 1.0, curve = 0.14, miss = 0.0;
        Random rnd = new Random();

        /** A random reaction delay, in ticks. */
        double react() { return !on ? 0 : (reactMin + rnd.nextDouble() * Math.max(0, reactMax - reactMin)) / 50.0; }

        JsonObject json() {
            JsonObject o = new JsonObject();
            o.addProperty("on", on); o.addProperty("react_min_ms", reactMin); o.addProperty("react_max_ms", reactMax);
            o.addProperty("overshoot", overshoot); o.addProperty("curve", curve); o.addProperty("miss", miss);
            return o;
        }
    }

    static final Human HUMAN = new Human();
    static final ControlKeys KEYS = new ControlKeys();
    static final LookMotion LOOK = new LookMotion();

    /** A command's error, raised on the client thread and answered there. */
    static final class Bad extends RuntimeException {
        Bad(String why) { super(why, null, false, false); }
    }

    /**
     * A unit of work toward driving the player. One of them runs at a time per channel, they advance
     * on the tick clock, and they finish once, completing {@link #done}.
     */
    abstract static class Action {
        final int id = nextId++;
        final String cmd;
        final CompletableFuture<JsonObject> done;
        /** "look", "camera": actions on the same channel cancel one another. */
        @Nullable String channel;
        int age;
        boolean finished;

        Action(String cmd, CompletableFuture<JsonObject> done) { this.cmd = cmd; this.done = done; }

        /** The key owner for press/hold actions: two actions on the keyboard don't inherit from each other. */
        String owner() { return "a" + id; }

        /** Runs on the client thread once, before the first tick. Needs `id` set. */
        void started() {}

        final void tickAction(Minecraft mc) { tick(mc); age++; }
        abstract void tick(Minecraft mc);

        void finish(JsonObject result) {
            if (finished) return;
            finished = true;
            KEYS.releaseOwner(owner());
            ended();
            result.addProperty("id", id);
            result.addProperty("cmd", cmd);
            result.addProperty("ticks", age);
            done.complete(result);
        }

        void fail(String why) { finish(error(why)); }
        void cancel(String why) { if (!finished) { JsonObject r = ok(); r.addProperty("cancelled", why); finish(r); } }
        /** Cleanup that must happen whether it finishes or is cancelled (the HUD, the look, the close-up). */
        void ended() {}
    }

    /**
     * A timeline of steps by tick; it finishes once every step has run and {@code end} ticks have passed.
     */
    static class Timed extends Action {
        final TreeMap<Integer, List<Runnable>> steps = new TreeMap<>();
        int end;
        Supplier<JsonObject> result = ControlDriver::ok;

        Timed(String cmd, CompletableFuture<JsonObject> done, int end) { super(cmd, done); this.end = end; }

        Timed at(int tick, Runnable step) {
            steps.computeIfAbsent(tick, t -> new ArrayList<>()).add(step);
            end = Math.max(end, tick + 1);
            return this;
        }

        /** Hold a key from one tick to another. {@code to < 0} waits for {@code finish()}. */
        Timed hold(int from, int to, KeyMapping key) {
            at(from, () -> KEYS.hold(key, owner()));
            if (to >= 0) at(to, () -> KEYS.release(key, owner()));
            return this;
        }

        @Override
        void tick(Minecraft mc) {
            while (!steps.isEmpty() && steps.firstKey() <= age) {
                for (Runnable r : steps.pollFirstEntry().getValue()) r.run();
            }
            if (steps.isEmpty() && age + 1 >= end) finish(result.get());
        }
    }

    // === synthetic primitives ===================================================================

    /** A key: react (if asked), hold for {@code ticks} (at least one), release. */
    private static Timed tap(String cmd, CompletableFuture<JsonObject> done, KeyMapping key, int ticks, boolean react) {
        int r = react ? (int) Math.round(HUMAN.react()) : 0;
        return new Timed(cmd, done, 0).hold(r, r + Math.max(1, ticks), key);
    }

    /** A button with a mode: {@code click} taps it, {@code hold} holds it for {@code ticks} (or until
     *  released when none are given), {@code release} lets go. Guard defaults to hold, the rest to click. */
    private static Action press(String cmd, JsonObject a, CompletableFuture<JsonObject> done, KeyMapping key, String sticky) {
        String mode = str(a, "mode", cmd.equals("block") || cmd.equals("guard") ? "hold" : "click");
        int ticks = (int) num(a, "ticks", 0);
        return switch (mode) {
            case "hold" -> {
                if (ticks > 0) yield tap(cmd, done, key, ticks, false);
                KEYS.hold(key, sticky);
                yield instant(cmd, done, ok());
            }
            case "release" -> { KEYS.release(key, sticky); yield instant(cmd, done, ok()); }
            default -> tap(cmd, done, key, Math.max(2, ticks), bool(a, "react", true));
        };
    }

    /**
     * One swing: react, note what's under the crosshair at that tick, hold the attack key (2 ticks at
     * least). With the human {@code miss} chance the aim first slips aside, so the swing goes into the air.
     */
    private static Action attack(Minecraft mc, JsonObject a, CompletableFuture<JsonObject> done) {
        String mode = str(a, "mode", "click");
        var key = mc.options.keyAttack;
        if (mode.equals("hold") || mode.equals("release")) return press("attack", a, done, key, "attack");

        int r = bool(a, "react", true) ? (int) Math.round(HUMAN.react()) : 0;
        boolean miss = HUMAN.on && HUMAN.miss > 0 && HUMAN.rnd.nextDouble() < HUMAN.miss;
        Timed t = new Timed("attack", done, 0);
        String[] aimed = {null};
        if (miss) {
            // Slip: glance to the side a little first, so the swing into the air looks like one
            float side = HUMAN.rnd.nextBoolean() ? 1 : -1;
            t.at(r, () -> LOOK.nudge(clock, side * (7 + HUMAN.rnd.nextFloat() * 5), -2 + HUMAN.rnd.nextFloat() * 4, 14));
            r += 2;
        }
        t.at(r, () -> aimed[0] = describeHit(mc));
        t.hold(r, r + Math.max(2, (int) num(a, "ticks", 2)), key);
        t.end = r + 6;
        t.result = () -> {
            JsonObject o = ok();
            o.addProperty("aimed_at", aimed[0]);
            o.addProperty("slipped", miss);
            return o;
        };
        return t;
    }

    /** One Combat Roll: react, hold the direction key and, a tick later, the roll key.
     *  {@code back} is the default direction. */
    private static Action dodge(Minecraft mc, JsonObject a, CompletableFuture<JsonObject> done) {
        var roll = KeyMapping.get("keybinds.combat_roll.roll");
        if (roll == null) throw new Bad("Combat Roll's key isn't there");
        var move = switch (str(a, "direction", "back")) {
            case "forward", "ahead" -> mc.options.keyUp;
            case "left" -> mc.options.keyLeft;
            case "right" -> mc.options.keyRight;
            case "back", "backward" -> mc.options.keyDown;
            default -> null;
        };
        int r = bool(a, "react", true) ? (int) Math.round(HUMAN.react()) : 0;
        Vec3 from = mc.player.position();
        Timed t = new Timed("dodge", done, 0);
        if (move != null) t.hold(r, r + 4, move);
        t.hold(r + 1, r + 3, roll);
        t.end = r + 12;
        t.result = () -> {
            JsonObject o = ok();
            o.addProperty("moved", mc.player == null ? 0 : round(mc.player.position().distanceTo(from)));
            return o;
        };
        return t;
    }

    /**
     * One cast: react, reach the slot's bar (tap the bar key when it toggles, otherwise hold it for the
     * second bar), hold the slot key, then go back. The result carries the cooldown the client knows.
     */
    private static Action cast(Minecraft mc, JsonObject a, CompletableFuture<JsonObject> done) {
        int slot = (int) num(a, "slot", 0);
        if (slot < 1 || slot > 8) throw new Bad("skill slot must be 1-8");
        int index = slot - 1;
        int bar = index / 4;
        var key = SkillClient.KEYS[index % 4];
        Skill skill = Skills.inSlot(mc.player, index);
        int hold = (int) num(a, "hold", skill != null && skill.channel ? 66 : 2);

        int r = bool(a, "react", true) ? (int) Math.round(HUMAN.react()) : 0;
        Timed t = new Timed("cast", done, 0);
        int at = r;
        boolean toggle = VfxOptions.barToggle && SkillClient.bar() != bar;
        if (toggle) { t.hold(at, at + 1, SkillClient.BAR_KEY); at += 2; }
        else if (!VfxOptions.barToggle && bar == 1) { t.at(at, () -> KEYS.hold(SkillClient.BAR_KEY, t.owner())); at++; }
        t.hold(at, at + Math.max(1, hold), key);
        int up = at + Math.max(1, hold);
        if (!VfxOptions.barToggle && bar == 1) t.at(up + 1, () -> KEYS.release(SkillClient.BAR_KEY, t.owner()));
        if (toggle) t.hold(up + 2, up + 3, SkillClient.BAR_KEY);
        t.end = up + (toggle ? 5 : 3);
        t.result = () -> {
            JsonObject o = ok();
            o.addProperty("slot", slot);
            o.addProperty("skill", skill == null ? null : skill.id);
            o.addProperty("cooldown", skill == null ? 0 : round(SkillClient.remaining(skill)));
            return o;
        };
        return t;
    }

    // === the look ===============================================================================

    /**
     * Eases the look to a target (a point, a creature, angles) and finishes once it has settled for
     * {@code track} ticks (at least one).
     */
    static final class LookAction extends Action {
        private final Supplier<float @Nullable []> target; // yaw, pitch
        private final int track;
        private final double react, ticks, overshoot; // react: ticks; ticks: the glide length, NaN when unset
        private long settledAt = -1;

        LookAction(Minecraft mc, JsonObject a, CompletableFuture<JsonObject> done) {
            super("look_at", done);
            channel = "look";
            // where to look; a creature is followed as it moves
            target = aim(mc, a);
            if (target.get() == null) throw new Bad("nothing to look at there");
            this.track = (int) num(a, "track", 0);
            this.react = bool(a, "react", true) ? HUMAN.react() : 0;
            // `ms` sets the glide length; `overshoot` scales the human setting (none when it's off)
            this.ticks = a.has("ms") ? num(a, "ms", 300) / 50.0 : Double.NaN;
            this.overshoot = HUMAN.on ? HUMAN.overshoot * num(a, "overshoot", 1.0) : 0;
        }

        @Override
        void started() {
            LOOK.ease(Minecraft.getInstance().player, target, smoothClock(), react, ticks, overshoot);
        }

        @Override
        void tick(Minecraft mc) {
            if (settledAt < 0 && LOOK.settled(clock)) settledAt = clock;
            if (settledAt >= 0 && clock - settledAt >= Math.max(1, track)) {
                JsonObject o = ok();
                o.addProperty("yaw", round(Mth.wrapDegrees(mc.player.getYRot())));
                o.addProperty("pitch", round(mc.player.getXRot()));
                o.addProperty("crosshair", describeHit(mc));
                finish(o);
            }
        }

        @Override
        void ended() { LOOK.cancelEase(); }
    }

    /** What to turn to. A creature is followed as it moves, which is what human tracking does too. */
    static Supplier<float @Nullable []> aim(Minecraft mc, JsonObject a) {
        LocalPlayer p = mc.player;
        if (a.has("point")) {
            Vec3 at = vec(a.get("point"));
            return () -> mc.player == null ? null : angles(mc.player.getEyePosition(), at);
        }
        if (a.has("entity")) {
            Entity e = findEntity(mc, a);
            if (e == null) throw new Bad("no such creature nearby");
            String part = str(a, "part", "body");
            int id = e.getId();
            return () -> {
                if (mc.player == null || mc.level == null) return null;
                Entity now = mc.level.getEntity(id);
                if (now == null || now.isRemoved()) return null;
                double y = switch (part) {
                    case "eyes" -> now.getEyeY();
                    case "head" -> now.getEyeY();
                    case "feet" -> now.getY() + 0.1;
                    default -> now.getY() + now.getBbHeight() * 0.6;
                };
                return angles(mc.player.getEyePosition(), new Vec3(now.getX(), y, now.getZ()));
            };
        }
        if (a.has("yaw") || a.has("pitch")) {
            float yaw = (float) num(a, "yaw", p.getYRot());
            float pitch = (float) num(a, "pitch", p.getXRot());
            return () -> new float[] { yaw, Mth.clamp(pitch, -90, 90) };
        }
        if (a.has("dyaw") || a.has("dpitch")) {
            float yaw = p.getYRot() + (float) num(a, "dyaw", 0);
            float pitch = p.getXRot() + (float) num(a, "dpitch", 0);
            return () -> new float[] { yaw, Mth.clamp(pitch, -90, 90) };
        }
        throw new Bad("look at what? (point, entity, yaw/pitch or dyaw/dpitch)");
    }

    static @Nullable Entity findEntity(Minecraft mc, JsonObject a) {
        JsonElement which = a.get("entity");
        if (which instanceof JsonPrimitive p && p.isNumber()) return mc.level.getEntity(p.getAsInt());
        // a numeric id may also come as a string
        if (which instanceof JsonPrimitive p && p.isString() && p.getAsString().matches("\\d+"))
            return mc.level.getEntity(Integer.parseInt(p.getAsString()));
        String type = str(a, "type", null);
        String name = str(a, "name", null);
        double radius = num(a, "radius", 32);
        Entity best = null;
        double bestD = radius * radius;
        for (Entity e : mc.level.getEntities(mc.player, mc.player.getBoundingBox().inflate(radius))) {
            if (type != null && !typeId(e).equals(type) && !typeId(e).endsWith(":" + type)) continue;
            if (name != null && !e.getName().getString().equalsIgnoreCase(name)) continue;
            double d = e.distanceToSqr(mc.player);
            if (d < bestD) { bestD = d; best = e; }
        }
        return best;
    }

    /** yaw/pitch that look from {@code eye} to {@code at} (vanilla's own convention). */
    static float[] angles(Vec3 eye, Vec3 at) {
        double dx = at.x - eye.x, dy = at.y - eye.y, dz = at.z - eye.z;
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        return new float[] { yaw, Mth.clamp(pitch, -90, 90) };
    }

    // === looking out ============================================================================

    /** A screenshot: hide the HUD if asked, wait two ticks for that to show, take it.
     *  Saved under {@code screenshots/control/}. */
    static final class ShotAction extends Action {
        private final String name;
        private final boolean hideHud;
        private boolean hid, taken;
        private final CompletableFuture<String> written = new CompletableFuture<>();

        ShotAction(JsonObject a, CompletableFuture<JsonObject> done) {
            super("screenshot", done);
            String n = str(a, "name", "");
            if (n.isBlank()) n = "shot_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS"));
            n = n.replaceAll("[^A-Za-z0-9_.-]", "_");
            if (!n.endsWith(".png")) n = n + ".png";
            this.name = n;
            this.hideHud = !bool(a, "hud", true);
        }

        @Override
        void tick(Minecraft mc) {
            if (age == 0 && hideHud && !mc.gui.hud.isHidden()) { mc.gui.hud.toggle(); hid = true; }
            if (!taken && age >= (hid ? 2 : 0)) {
                taken = true;
                Path file = shotDir().resolve(name);
                Screenshot.takeScreenshot(mc.gameRenderer.mainRenderTarget(), image -> {
                    // encode off the client thread: a full-screen PNG is real time
                    Thread writer = new Thread(() -> {
                        try (NativeImage img = image) {
                            Files.createDirectories(file.getParent());
                            img.writeToFile(file);
                            written.complete(file.toAbsolutePath().toString());
                        } catch (Exception e) { written.completeExceptionally(e); }
                    }, "pelvanor-control-shot");
                    writer.setDaemon(true);
                    writer.start();
                });
            }
            if (taken && hid) { mc.gui.hud.toggle(); hid = false; }
            if (written.isDone()) {
                try {
                    JsonObject o = ok();
                    o.addProperty("path", written.get());
                    o.addProperty("name", name);
                    finish(o);
                } catch (Exception e) {
                    fail("the screenshot wasn't saved: " + e.getCause());
                }
            } else if (age > 200) fail("the screenshot never came back");
        }

        @Override
        void ended() { if (hid) Minecraft.getInstance().gui.hud.toggle(); hid = false; }
    }

    static Path shotDir() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("screenshots").resolve("control");
    }

    // === the eye (camera_shot) ==================================================================

    /**
     * A camera shot: a skill's close-up, or a camera track played through the cutscene player —
     * an explicit script, or one built from the command's keys.
     */
    static final class CameraAction extends Action {
        private final boolean closeUp;
        /** The action whose close-up is the one on screen. */
        private static int closeUpOwner;

        CameraAction(Minecraft mc, JsonObject a, CompletableFuture<JsonObject> done) {
            super("camera_shot", done);
            channel = "camera";
            LocalPlayer p = mc.player;
            if (a.has("closeup")) {
                Skill s = Skill.byId(str(a, "closeup", ""));
                if (s == null || CloseUp.shot(s) == null) throw new Bad("no close-up shot for that skill");
                closeUp = true;
                boolean was = CloseUp.inTests;
                CloseUp.inTests = true; // a driven shot is a shot you watch
                CloseUp.start(s, a.has("at") ? vec(a.get("at")) : null);
                CloseUp.inTests = was;
                if (!CloseUp.active()) throw new Bad("the close-up didn't start (close-ups off in the options, or the camera isn't the player's)");
                closeUpOwner = id;
                return;
            }
            closeUp = false;
            // an explicit script, or a track of keys built from the command's own arguments
            JsonObject script;
            if (a.has("script") && a.get("script").isJsonObject()) {
                script = a.getAsJsonObject("script");
            } else if (a.has("keys") && a.get("keys").isJsonArray()) {
                script = new JsonObject();
                int length = (int) num(a, "length", 0);
                JsonArray timeline = new JsonArray();
                for (JsonElement e : a.getAsJsonArray("keys")) {
                    if (!e.isJsonObject()) throw new Bad("each key is an object");
                    JsonObject key = e.getAsJsonObject().deepCopy();
                    key.addProperty("type", "camera");
                    if (!key.has("at")) key.addProperty("at", 0);
                    length = Math.max(length, key.get("at").getAsInt() + 1);
                    timeline.add(key);
                }
                script.addProperty("length", length);
                // letterbox off unless asked, blends of 12 ticks unless given
                script.addProperty("letterbox", bool(a, "letterbox", false));
                script.addProperty("blend_in", (int) num(a, "blend_in", 12));
                script.addProperty("blend_out", (int) num(a, "blend_out", 12));
                script.addProperty("skippable", true);
                script.add("timeline", timeline);
            } else throw new Bad("camera_shot needs closeup, keys or script");
            Vec3 anchor = a.has("anchor") ? vec(a.get("anchor")) : p.position();
            float yaw = (float) num(a, "yaw", 0);
            CutsceneClient.playLocal(PelvanorTempest.id("control_shot"), script.toString(), anchor, yaw);
            if (!CutsceneClient.active()) throw new Bad("the shot didn't start (a bad script?)");
        }

        @Override
        void tick(Minecraft mc) {
            if (age > 0 && (closeUp ? !CloseUp.active() : !CutsceneClient.active())) finish(ok());
        }

        @Override
        void ended() {
            if (closeUp && closeUpOwner == id) CloseUp.stop();
        }
    }

    // === sequences ==============================================================================

    /**
     * Own actions at offsets. A step starts its action at its tick (cancelling whatever runs on its
     * channel) and the whole sequence finishes when every step's action has.
     */
    static final class SequenceAction extends Action {
        private record Step(int at, String cmd, JsonObject args) {}

        private final List<Step> steps = new ArrayList<>();
        private final List<CompletableFuture<JsonObject>> results = new ArrayList<>();
        private final List<Action> children = new ArrayList<>();
        private int next;

        SequenceAction(JsonObject a, CompletableFuture<JsonObject> done) {
            super("sequence", done);
            if (!(a.get("steps") instanceof JsonArray arr) || arr.isEmpty()) throw new Bad("a sequence needs steps");
            int last = 0;
            for (JsonElement e : arr) {
                if (!e.isJsonObject()) throw new Bad("each step is an object");
                JsonObject o = e.getAsJsonObject();
                int at = o.has("at") ? o.get("at").getAsInt() : last;
                String cmd = str(o, "cmd", "");
                if (cmd.equals("sequence")) throw new Bad("no sequence inside a sequence");
                steps.add(new Step(at, cmd, o));
                last = at;
            }
            steps.sort(Comparator.comparingInt(Step::at));
        }

        @Override
        void tick(Minecraft mc) {
            while (next < steps.size() && steps.get(next).at() <= age) {
                Step s = steps.get(next++);
                CompletableFuture<JsonObject> f = new CompletableFuture<>();
                results.add(f);
                try { children.add(ControlDriver.begin(s.cmd(), s.args(), f)); }
                catch (RuntimeException bad) { f.complete(error(s.cmd() + ": " + bad.getMessage())); }
            }
            if (next >= steps.size() && results.stream().allMatch(CompletableFuture::isDone)) {
                JsonObject o = ok();
                JsonArray list = new JsonArray();
                for (CompletableFuture<JsonObject> f : results) list.add(f.join());
                o.add("steps", list);
                finish(o);
            }
        }

        @Override
        void ended() { for (Action a : children) if (!a.finished) a.cancel("the sequence ended"); }
    }

    // === state ==================================================================================

    /**
     * The world as the player's client sees it. {@code radius} (blocks, 1-96, default 24) and {@code max}
     * (1-200, default 24) bound the list of nearby entities.
     */
    static JsonObject state(Minecraft mc, JsonObject a) {
        LocalPlayer p = mc.player;
        JsonObject o = ok();
        o.add("pos", arr(p.getX(), p.getY(), p.getZ()));
        o.addProperty("yaw", round(Mth.wrapDegrees(p.getYRot())));
        o.addProperty("pitch", round(p.getXRot()));
        o.addProperty("health", round(p.getHealth()));
        o.addProperty("max_health", round(p.getMaxHealth()));
        o.addProperty("food", p.getFoodData().getFoodLevel());
        o.addProperty("on_ground", p.onGround());
        o.addProperty("in_water", p.isInWater());
        o.addProperty("sprinting", p.isSprinting());
        o.addProperty("hotbar", p.getInventory().getSelectedSlot() + 1);
        o.addProperty("held", BuiltInRegistries.ITEM.getKey(p.getMainHandItem().getItem()).toString());
        o.addProperty("dimension", mc.level.dimension().identifier().toString());
        o.addProperty("game_time", mc.level.getGameTime());
        o.addProperty("view", mc.options.getCameraType().name().toLowerCase(Locale.ROOT));
        o.addProperty("screen", mc.gui.screen() == null ? null : mc.gui.screen().getClass().getSimpleName());
        o.addProperty("screen_title", mc.gui.screen() == null ? null : mc.gui.screen().getTitle().getString());
        o.addProperty("paused", mc.isPaused());
        o.addProperty("guard", CombatClient.localGuard());
        o.addProperty("cutscene", CutsceneClient.active());
        o.addProperty("closeup", CloseUp.active());
        o.add("crosshair", hitJson(mc));

        // the character: race, tier, EP and magicules
        Species species = Reincarnation.species(p);
        o.addProperty("race", species == null ? null : species.id);
        o.addProperty("tier", Evolution.tier(p));
        o.addProperty("ep", Evolution.ep(p));
        o.addProperty("ep_rank", EpScale.rank(Evolution.ep(p)).id());
        if (species != null) o.addProperty("ep_progress", round((float) EpScale.progress(species, Evolution.tier(p), Evolution.ep(p))));
        o.addProperty("magicules", round(Skills.magicules(p)));
        o.addProperty("max_magicules", Skills.maxMagicules(p));
        o.addProperty("bar", SkillClient.bar() + 1);

        // the skill slots and their cooldowns as the client knows them
        JsonArray slots = new JsonArray();
        for (int i = 0; i < 8; i++) {
            Skill s = Skills.inSlot(p, i);
            JsonObject so = new JsonObject();
            so.addProperty("slot", i + 1);
            so.addProperty("skill", s == null ? null : s.id);
            if (s != null) {
                so.addProperty("name", Skills.name(s).getString());
                so.addProperty("cooldown", round(SkillClient.remaining(s)));
                so.addProperty("channel", s.channel);
                so.addProperty("cost", s.cost);
            }
            slots.add(so);
        }
        o.add("skills", slots);

        // the nearest entities, closest first
        double radius = Mth.clamp(num(a, "radius", 24), 1, 96);
        int max = (int) Mth.clamp(num(a, "max", 24), 1, 200);
        List<Entity> near = new ArrayList<>(mc.level.getEntities(p, p.getBoundingBox().inflate(radius)));
        near.sort(Comparator.comparingDouble(e -> e.distanceToSqr(p)));
        JsonArray list = new JsonArray();
        for (Entity e : near) {
            if (list.size() >= max) break;
            list.add(entityJson(e, p));
        }
        o.add("entities", list);
        JsonArray running = new JsonArray();
        for (Action x : ACTIONS) running.add(x.cmd + "#" + x.id);
        o.add("running", running);
        return o;
    }

    static JsonObject entityJson(Entity e, LocalPlayer p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", e.getId());
        o.addProperty("type", typeId(e));
        o.addProperty("name", e.getName().getString());
        o.add("pos", arr(e.getX(), e.getY(), e.getZ()));
        o.addProperty("distance", round(e.distanceTo(p)));
        if (e instanceof LivingEntity le) {
            o.addProperty("health", round(le.getHealth()));
            o.addProperty("max_health", round(le.getMaxHealth()));
        }
        return o;
    }

    static JsonObject hitJson(Minecraft mc) {
        JsonObject o = new JsonObject();
        HitResult hit = mc.hitResult;
        if (hit instanceof EntityHitResult eh) {
            o.addProperty("type", "entity");
            o.add("entity", entityJson(eh.getEntity(), mc.player));
        } else if (hit instanceof BlockHitResult bh && hit.getType() == HitResult.Type.BLOCK) {
            o.addProperty("type", "block");
            o.add("pos", arr(bh.getBlockPos().getX(), bh.getBlockPos().getY(), bh.getBlockPos().getZ()));
            o.addProperty("block", BuiltInRegistries.BLOCK.getKey(mc.level.getBlockState(bh.getBlockPos()).getBlock()).toString());
            o.addProperty("face", bh.getDirection().getName());
        } else {
            o.addProperty("type", "miss");
        }
        return o;
    }

    static String describeHit(Minecraft mc) {
        HitResult hit = mc.hitResult;
        if (hit instanceof EntityHitResult eh) return "entity:" + eh.getEntity().getId() + ":" + typeId(eh.getEntity());
        if (hit instanceof BlockHitResult bh && hit.getType() == HitResult.Type.BLOCK)
            return "block:" + BuiltInRegistries.BLOCK.getKey(mc.level.getBlockState(bh.getBlockPos()).getBlock());
        return "miss";
    }

    static String typeId(Entity e) { return BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString(); }

    // === json helpers ===========================================================================

    static JsonObject ok() { JsonObject o = new JsonObject(); o.addProperty("ok", true); return o; }

    static JsonObject error(String why) { JsonObject o = new JsonObject(); o.addProperty("ok", false); o.addProperty("error", why); return o; }

    static double num(JsonObject o, String key, double fallback) {
        JsonElement e = o.get(key);
        if (!(e instanceof JsonPrimitive p)) return fallback;
        if (p.isNumber()) return p.getAsDouble();
        if (p.isString()) try { return Double.parseDouble(p.getAsString()); } catch (NumberFormatException bad) { throw new Bad(key + " must be a number"); }
        return fallback;
    }

    static boolean bool(JsonObject o, String key, boolean fallback) {
        JsonElement e = o.get(key);
        if (!(e instanceof JsonPrimitive p)) return fallback;
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isString()) return p.getAsString().equalsIgnoreCase("true") || p.getAsString().equals("1");
        if (p.isNumber()) return p.getAsDouble() != 0;
        return fallback;
    }

    static String str(JsonObject o, String key, String fallback) {
        JsonElement e = o.get(key);
        return e instanceof JsonPrimitive p ? p.getAsString() : fallback;
    }

    static Vec3 vec(JsonElement e) {
        if (e instanceof JsonArray a && a.size() == 3) return new Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
        throw new Bad("a point is [x, y, z]");
    }

    static JsonArray arr(double... v) {
        JsonArray a = new JsonArray();
        for (double d : v) a.add(round(d));
        return a;
    }

    /** Two decimals: enough to aim with. */
    static double round(double d) { return Math.round(d * 100) / 100.0; }
}
