/*
 * Draws a floating card above the creature the server reports the player is looking at, with an
 * optional identify panel under it, and a short toast when a key toggles the feature. Sight
 * packets go to receive, which swaps the shown creature and stamps the current tick. tick advances
 * a clock that stops while paused and fades alpha in or out, dropping the creature once alpha
 * reaches zero. Each frame, extract checks options, range and aim, projects a point above the head
 * onto the screen, and calls draw, which lays out and paints the card and records what it painted.
 * These callbacks share the static fields below.
 */
package com.pelvanor.tempest.client.skill;

import com.mojang.blaze3d.platform.InputConstants;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.client.SlimeClient;
import com.pelvanor.tempest.client.cutscene.CutsceneClient;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.VfxOptions;
import com.pelvanor.tempest.skill.EpSight;
import com.pelvanor.tempest.species.EpScale;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Creature tag over the targeted entity: name, threat word, rank badge, and the Identify panel. */
public final class EpSightHud {

    /**
     * Colours have no alpha byte; each use passes them through Draw.argb together with a fade
     * factor.
     */
    private static final int GOLD = 0xF3CB55;
    private static final int TEXT = 0xF4EEDC;
    private static final int MUTED = 0x9FB3CC;
    private static final int PANEL = 0x0B1322;
    private static final int EDGE = 0x3F7DBB;
    private static final int DEEP = 0x050912;
    /** Four threat bands, indexed by the server's threat level. */
    public static final int[] THREAT = {0x9FB3CC, 0x86E89A, 0xF3A24A, 0xE8344E};
    /**
     * Parallel to THREAT. Both are indexed by the threat after it is clamped to 0..3, so each
     * needs exactly four entries.
     */
    private static final String[] THREAT_IDS = {"much_weaker", "similar", "stronger", "run"};

    /** Ticks without an update before the tag starts fading out. */
    private static final int STALE = 16;

    /** Fade time in ticks. */
    private static final float FADE_IN = 4f;
    private static final float FADE_OUT = 6f;

    /**
     * Latest packet for the creature being tagged, or null when there is none; cleared on
     * disconnect or when a fade-out reaches zero.
     */
    private static EpSight.@Nullable SightS2C shown;
    /** Client tick at which the last update for the shown creature arrived. */
    private static long seen;
    /**
     * Fade factor between 0 and 1, raised by 1/FADE_IN or lowered by 1/FADE_OUT once per unpaused
     * tick.
     */
    private static float alpha;
    /**
     * Counts unpaused client ticks; seen is compared against it to detect stale tags.
     */
    private static long clock;
    /**
     * Set by an empty packet or by staleness, and cleared by any packet that names a creature.
     */
    private static boolean fadingOut;

    /** What the last frame drew, comma-joined; read through {@link #drawn()}. */
    private static volatile String drawn = "";

    public static final KeyMapping TOGGLE_KEY = new KeyMapping(
        "key.pelvanor_tempest.creature_info",
        InputConstants.Type.KEYSYM, InputConstants.KEY_PERIOD, SlimeClient.CATEGORY);

    /** How long the toggle toast stays, in ticks. */
    private static final int TOAST_TICKS = 40;

    /**
     * Ticks left for the toggle toast, set to TOAST_TICKS on each toggle and counted down in the
     * tick handler.
     */
    private static int toastLeft;

    private EpSightHud() {}

    /**
     * Wires the packet receiver, disconnect reset, join handshake, tick handler, key mapping and
     * HUD layer.
     */
    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(EpSight.SightS2C.TYPE, (payload, ctx) -> receive(payload));
        // Resets so a tag from the previous world cannot show after reconnecting.
        ClientPlayConnectionEvents.DISCONNECT.register((h, mc) -> { shown = null; alpha = 0f; });

        // Tell the server the hold-aura option on every join.
        ClientPlayConnectionEvents.JOIN.register((h, s, mc) -> sendAura());
        // Key clicks are drained even while paused.
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            while (TOGGLE_KEY.consumeClick()) toggle();
            // The countdown skips paused ticks, so the toast stays up while paused.
            if (toastLeft > 0 && !mc.isPaused()) toastLeft--;
            // Runs every tick; tick itself returns early while paused.
            tick();
        });

        KeyMappingHelper.registerKeyMapping(TOGGLE_KEY);

        // Attached after the crosshair, so the card is painted over it.
        HudElementRegistry.attachElementAfter(
            VanillaHudElements.CROSSHAIR, PelvanorTempest.id("ep_sight"), EpSightHud::extract);
    }

    /** Only when the server listens. */
    public static void sendAura() {
        // Without a connection there is nowhere to send. canSend is false when the server has not
        // declared the channel.
        if (Minecraft.getInstance().getConnection() == null) return;
        if (ClientPlayNetworking.canSend(EpSight.AuraC2S.TYPE)) {
            ClientPlayNetworking.send(new EpSight.AuraC2S(VfxOptions.holdAura));
        }
    }

    /**
     * A negative entity id means no target. It only starts the fade-out and keeps shown, so the
     * card fades instead of vanishing.
     */
    private static void receive(EpSight.SightS2C s) {
        if (EpSight.debug) {
            System.out.println("[EPSIGHT] client got " + (s.entity() < 0 ? "nothing" : "#" + s.entity() + " sight " + s.sight()));
        }
        if (s.entity() < 0) { fadingOut = true; return; }
        // A new creature at full strength would pop.
        if (shown == null || shown.entity() != s.entity()) alpha = 0f;
        shown = s;
        // Marks the tag fresh. With STALE 16, a packet at clock 100 keeps it until clock 117, when
        // 117 minus 100 is 17, which exceeds 16.
        seen = clock;
        fadingOut = false;
    }

    private static void tick() {
        // Frozen while paused.
        Minecraft mc = Minecraft.getInstance();
        if (mc.isPaused()) return;
        clock++;
        if (shown == null) return;
        // Staleness starts the fade-out even when no empty packet arrives.
        if (clock - seen > STALE) fadingOut = true;
        if (fadingOut) {
            // Each tick removes one sixth, so a full card takes about six ticks to fade out.
            alpha = Math.max(0f, alpha - 1f / FADE_OUT);
            // At zero the creature is dropped, so a later packet for the same id fades in from
            // zero again.
            if (alpha <= 0f) shown = null;
        } else {
            // Adds 0.25 per tick, so a new creature reaches full strength in four ticks.
            alpha = Math.min(1f, alpha + 1f / FADE_IN);
        }
    }

    /**
     * Treats a fading creature as gone even though its card is still being drawn.
     */
    public static EpSight.@Nullable SightS2C current() { return fadingOut ? null : shown; }
    public static float alpha() { return alpha; }

    private static void extract(GuiGraphicsExtractor g, DeltaTracker delta) {
        // Cleared first, so every early return below leaves it empty for this frame.
        drawn = "";
        // Drawn before the feature checks, so the toast still shows right after the feature is
        // toggled off.
        if (toastLeft > 0) toast(g, Minecraft.getInstance().font, delta);
        // Read once, so every later check uses the same packet.
        EpSight.SightS2C s = shown;
        if (s == null || alpha <= 0.01f) return;
        if (!VfxOptions.epSight || CutsceneClient.active()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        Entity e = mc.level.getEntity(s.entity());
        if (e == null) {
            // The id arrived but the entity isn't loaded on this client.
            if (EpSight.debug) System.out.println("[EPSIGHT] client: #" + s.entity() + " isn't in the client's world, no tag drawn");
            return;
        }

        float pt = delta.getGameTimeDeltaPartialTick(false);
        Vec3 eye = mc.player.getEyePosition(pt);
        // Uses the squared distance from the eye to the nearest point of the box, compared with
        // the squared range to avoid a square root.
        if (e.getBoundingBox().distanceToSqr(eye) > (double) VfxOptions.epRange * VfxOptions.epRange) return;
        // In aim-only mode a fading card is hidden at once instead of fading.
        if (VfxOptions.epAimOnly && (fadingOut || !aimed(mc, e, eye, pt))) return;

        // Just above the head.
        Vec3 head = e.getPosition(pt).add(0, e.getBbHeight() + 0.45, 0);

        int w = g.guiWidth();
        int h = g.guiHeight();

        // Out-parameter that project fills with screen x and y.
        float[] at = new float[2];
        // False when the point lies behind or almost on the camera plane.
        if (!project(head, w, h, at)) return;
        int sx = Math.round(at[0]);
        int sy = Math.round(at[1]);

        // Tick count plus partial tick gives a smooth time value for the threat pulse.
        drawn = draw(g, mc.font, s, sx, sy, w, h, alpha, mc.player.tickCount + pt);
    }

    /** Whether the view ray hits the entity's box with no block in between. */
    private static boolean aimed(Minecraft mc, Entity e, Vec3 eye, float pt) {
        // The ray is 16 blocks long, so a target beyond that never counts as aimed, even inside
        // epRange.
        Vec3 end = eye.add(mc.player.getViewVector(pt).scale(16));
        // The box is grown by 0.1 on each side. clip returns the point where the ray enters it, or
        // empty.
        var hit = e.getBoundingBox().inflate(0.1).clip(eye, end);
        if (hit.isEmpty()) return false;
        // Without this a wall between the two reads as aimed.
        var block = mc.level.clip(new ClipContext(
            eye, hit.get(), ClipContext.Block.VISUAL,
            ClipContext.Fluid.NONE, mc.player));
        // MISS means no block lies between the eye and that entry point.
        return block.getType() == HitResult.Type.MISS;
    }

    /** Returns what it actually drew, comma-joined in draw order. */
    static String draw(GuiGraphicsExtractor g, Font font, EpSight.SightS2C s, int cx, int bottom, int w, int h, float a, float time) {
        // Out-of-range threat levels are clamped so both arrays can be indexed without error.
        int threat = Mth.clamp(s.threat(), 0, 3);
        int tc = THREAT[threat];
        // The highest threat band pulses.
        float tA = threat == 3 ? 0.65f + 0.35f * Mth.sin(time * 0.35f) : 1f;

        boolean showName = VfxOptions.epName;
        boolean showThreat = VfxOptions.epThreat;
        String name = showName ? s.name().getString() : "";
        String word = showThreat
            ? "◆ " + Component.translatable("ep_sight.pelvanor_tempest.threat." + THREAT_IDS[threat]).getString()
            : "";
        String rank = VfxOptions.epRank ? rankText(s.rank()) : "";
        // Flag 1 adds the held-in line only when a second row exists, since that line sits under
        // the readouts.
        boolean noticed = s.has(1) && (showThreat || !rank.isEmpty());
        String hidden = noticed
            ? Component.translatable("ep_sight.pelvanor_tempest.held_in").getString() : "";

        // Identify panel lines and their colours, shown under the tag.
        List<String> lines = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        // Flag 2 yields a single failure line. Otherwise flag 4 yields EP, race, skills and the
        // overflow count. With neither flag the panel stays empty.
        if (VfxOptions.epPanel) {
            if (s.has(2)) {
                lines.add(Component.translatable("ep_sight.pelvanor_tempest.failed").getString());
                colors.add(0xE8344E);
            } else if (s.has(4)) {
                lines.add(Component.translatable("ep_sight.pelvanor_tempest.ep", EpScale.format(s.ep())).getString());
                colors.add(GOLD);
                // An empty race adds no line, so the colours list stays aligned with the lines.
                if (!s.race().getString().isEmpty()) {
                    lines.add(s.race().getString());
                    colors.add(TEXT);
                }
                for (Component c : s.skills()) {
                    lines.add("· " + c.getString());
                    // Skills keep their own colour if they have one.
                    var col = c.getStyle().getColor();
                    colors.add(col == null ? MUTED : col.getValue());
                }
                if (s.more() > 0) {
                    lines.add(Component.translatable("ep_sight.pelvanor_tempest.more", s.more()).getString());
                    colors.add(MUTED);
                }
            }
        }

        // Scale for the card's text; every width is multiplied by it and rounded.
        float sc = 0.75f;

        int nameW = showName ? Math.round(font.width(name) * sc) : 0;
        int wordW = showThreat ? Math.round(font.width(word) * sc) : 0;
        // Six extra pixels give the badge three pixels of padding on each side of its text.
        int rankW = rank.isEmpty() ? 0 : Math.round(font.width(rank) * sc) + 6;

        // Name on the first row; threat word and rank badge share the second.
        boolean row2 = showThreat || !rank.isEmpty();
        int rows = (showName ? 1 : 0) + (row2 ? 1 : 0);
        // The four-pixel gap is added only when both threat word and badge exist. Word 40 plus
        // badge 20 gives 64, which beats a name of 50.
        int innerW = Math.max(nameW, wordW + (rankW > 0 && wordW > 0 ? 4 : 0) + rankW);
        // The held-in line sits under the readouts, so the card has to hold it.
        if (noticed) innerW = Math.max(innerW, Math.round(font.width(hidden) * 0.65f));
        boolean tag = rows > 0;
        int tagW = tag ? innerW + 8 : 0;
        // Three pixels of padding plus eight per row, plus six for the held-in line. Two rows with
        // that line give 3 + 16 + 6 = 25.
        int tagH = tag ? 3 + rows * 8 + (noticed ? 6 : 0) : 0;

        // Identify's panel, below the tag.
        float ps = 0.65f;
        int panelW = 0;
        for (String l : lines) panelW = Math.max(panelW, Math.round(font.width(l) * ps));
        panelW = lines.isEmpty() ? 0 : panelW + 8;
        int lineH = 7;
        // Five pixels of padding plus seven per line; three lines give 26.
        int panelH = lines.isEmpty() ? 0 : 5 + lines.size() * lineH;
        // Nothing to draw, so no parts are recorded.
        if (!tag && lines.isEmpty()) return "";

        // Wide enough for both tag and panel, and kept on screen.
        int boxW = Math.max(tagW, panelW);
        // Centres on the head, then clamps to a two-pixel margin. With w 320, boxW 80 and cx 310,
        // 270 clamps to 238. The Math.max keeps the upper bound at least 2 when the box is wider
        // than the screen.
        int x = Mth.clamp(cx - boxW / 2, 2, Math.max(2, w - boxW - 2));
        // The card's bottom edge sits at the projected head point. The upper bound leaves room for
        // the panel, its two-pixel gap and a two-pixel margin.
        int y = Mth.clamp(bottom - tagH, 2, Math.max(2, h - tagH - panelH - 4));
        StringBuilder parts = new StringBuilder();

        if (tag) {
            g.fill(x, y, x + tagW, y + tagH, Draw.argb(0.78f * a, PANEL));
            g.outline(x, y, tagW, tagH, Draw.argb(0.95f * a, EDGE));
            // The threat colour as a stripe along the top of the card.
            g.fill(x + 1, y + 1, x + tagW - 1, y + 2,
                Draw.argb(0.9f * a * (showThreat ? tA : 1f), showThreat ? tc : EDGE));

            // Top of the first text row; the second row sits 7.5 pixels lower when a name is
            // shown.
            float ry = y + 3.5f;
            if (showName) {
                small(g, font, name, x + 4, ry, Draw.argb(a, TEXT), sc);
                parts.append("name,");
                ry += 7.5f;
            }
            if (showThreat) {
                small(g, font, word, x + 4, ry, Draw.argb(a * tA, tc), sc);
                parts.append("threat,");
            }
            if (!rank.isEmpty()) {
                // Rank badge at the right end of the second row.
                int rx = x + tagW - 4 - rankW;
                // The badge starts one pixel above its row and is eight pixels tall.
                int rTop = Math.round(ry) - 1;
                int rc = rankColor(s.rank());
                g.fill(rx, rTop, rx + rankW, rTop + 8, Draw.argb(0.9f * a, DEEP));
                g.outline(rx, rTop, rankW, 8, Draw.argb(a, rc));
                small(g, font, rank, rx + 3, rTop + 1.2f, Draw.argb(a, rc), sc);
                parts.append("rank,");
            }
            if (noticed) {
                // Under both readouts.
                small(g, font, hidden, x + 4, y + tagH - 6.5f, Draw.argb(0.9f * a, 0xC9A8FF), 0.65f);
            }
        }

        if (!lines.isEmpty()) {
            int px = x;
            // Sits two pixels under the card, or takes the card's place when there is no card.
            int py = tag ? y + tagH + 2 : y;
            g.fill(px, py, px + panelW, py + panelH, Draw.argb(0.78f * a, PANEL));
            g.outline(px, py, panelW, panelH, Draw.argb(0.95f * a, EDGE));
            g.fill(px + 1, py + 1, px + panelW - 1, py + 2, Draw.argb(0.8f * a, GOLD));
            for (int i = 0; i < lines.size(); i++) {
                small(g, font, lines.get(i), px + 4, py + 3.5f + i * lineH, Draw.argb(a, colors.get(i)), ps);
            }
            parts.append("panel,");
        }
        // Drops the trailing comma, so "name,threat,panel," becomes "name,threat,panel".
        return parts.isEmpty() ? "" : parts.substring(0, parts.length() - 1);
    }

    /**
     * Flips and saves the option, then restarts the toast countdown.
     */
    private static void toggle() {
        VfxOptions.epSight = !VfxOptions.epSight;
        VfxOptions.save();
        toastLeft = TOAST_TICKS;
    }

    private static void toast(GuiGraphicsExtractor g, Font font, DeltaTracker delta) {
        // Ticks since the toggle, counting the partial tick. Alpha combines a ramp over ticks 0 to
        // 4 with one minus a ramp over ticks 30 to 40.
        float t = TOAST_TICKS - toastLeft + delta.getGameTimeDeltaPartialTick(false);
        float a = Draw.ramp(t, 0f, 4f) * (1f - Draw.ramp(t, TOAST_TICKS - 10f, TOAST_TICKS));
        if (a <= 0.01f) return;
        String label = Component.translatable("ep_sight.pelvanor_tempest.toggle").getString();
        String state = Component.translatable(VfxOptions.epSight
            ? "ep_sight.pelvanor_tempest.toggle.on" : "ep_sight.pelvanor_tempest.toggle.off").getString();
        // Includes a trailing space so the state word starts after a gap.
        int lw = font.width(label + " ");
        int tw = lw + font.width(state) + 12;
        int th = 14;
        // Centred horizontally, a quarter of the way down the screen.
        int x = (g.guiWidth() - tw) / 2;
        int y = g.guiHeight() / 4;
        g.fill(x, y, x + tw, y + th, Draw.argb(0.8f * a, PANEL));
        g.outline(x, y, tw, th, Draw.argb(0.95f * a, EDGE));
        g.fill(x + 1, y + 1, x + tw - 1, y + 2, Draw.argb(0.85f * a, GOLD));
        g.text(font, label, x + 6, y + 4, Draw.argb(a, TEXT), true);
        // On in the "similar" threat colour, off muted.
        g.text(font, state, x + 6 + lw, y + 4, Draw.argb(a, VfxOptions.epSight ? THREAT[1] : MUTED), true);
    }

    /**
     * Volatile, so a reader on another thread sees the last frame's value.
     */
    public static String drawn() { return drawn; }
    /** Whether the toggle toast is showing; {@link #drawn} doesn't include it. */
    public static boolean toastUp() { return toastLeft > 0; }

    /**
     * An empty id yields no badge. "million" uses its own key instead of the rank namespace.
     */
    static String rankText(String id) {
        if (id.isEmpty()) return "";
        if (id.equals("million")) return Component.translatable("ep.pelvanor_tempest.million").getString();
        return Component.translatable("ep.pelvanor_tempest.rank." + id).getString();
    }

    /**
     * Any id not listed falls to the default colour.
     */
    static int rankColor(String id) {
        // Locale.ROOT so the lowercasing doesn't depend on the system locale.
        return switch (id.toLowerCase(Locale.ROOT)) {
            case "e", "d" -> 0x9FB3CC;
            case "c" -> 0x8FC8FF;
            case "b" -> 0x86E89A;
            case "b_plus" -> 0xC8E070;
            case "a_minus" -> 0xDDBB62;
            case "a" -> 0xF3A24A;
            case "special_a" -> 0xF26A4C;
            case "s" -> 0xE8344E;
            case "special_s" -> 0xC879FF;
            case "million" -> 0xFFE07A;
            default -> 0xA294EE;
        };
    }

    /** Draws text at the given scale. */
    private static void small(GuiGraphicsExtractor g, Font font, String text, float x, float y, int color, float scale) {
        // Push and pop keep the translate and scale from affecting later draws.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        g.text(font, text, 0, 0, color, true);
        g.pose().popMatrix();
    }

    /** Manual perspective projection from the camera's own vectors. */
    static boolean project(Vec3 p, float w, float h, float[] out) {
        // Projects into camera space with dot products against the forward, up and left vectors,
        // then applies the vertical field of view. Both axes scale by h/2, which keeps the aspect
        // ratio. With fov 70, t is about 0.700. A point at depth 10 and height 2 gives 2/10/0.7 ≈
        // 0.286, so with h 240 the screen y is 120 − 34.3 ≈ 85.7.
        Camera cam = Minecraft.getInstance().gameRenderer.mainCamera();
        Vec3 c = cam.position();
        var f = cam.forwardVector();
        var u = cam.upVector();
        var l = cam.leftVector();
        double dx = p.x - c.x, dy = p.y - c.y, dz = p.z - c.z;
        // Depth along the view direction. The 0.05 floor also keeps the later divisions by z away
        // from near-zero values.
        double z = dx * f.x() + dy * f.y() + dz * f.z();
        if (z < 0.05) return false; // behind the camera: projecting it still gives a point
        // Negated because the left vector points left while screen x grows to the right.
        double x = -(dx * l.x() + dy * l.y() + dz * l.z());
        double y = dx * u.x() + dy * u.y() + dz * u.z();
        double t = Math.tan(Math.toRadians(cam.getFov() * 0.5));
        out[0] = (float) (w * 0.5 + x / z / t * h * 0.5);
        out[1] = (float) (h * 0.5 - y / z / t * h * 0.5);
        return true;
    }
}
