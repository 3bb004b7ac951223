/*
 * Tracks boss bars received from the server in an insertion-ordered map keyed by entity id and
 * draws them as stacked panels after the vanilla boss bar. Each payload creates a bar or refreshes
 * one. The end-of-tick handler advances a local clock that only runs while the game is not paused,
 * drops bars whose last refresh is older than STALE, eases the displayed fill, decays the loss
 * trail and counts down the entry card. The HUD pass reads the same map and clock-driven fields,
 * draws from y = 6 downward and stops once the top third is used. Disconnect empties the map.
 */
package com.pelvanor.tempest.client.boss;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.boss.BossBars;
import com.pelvanor.tempest.client.cutscene.CutsceneClient;
import com.pelvanor.tempest.client.vfx.Draw;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Top-of-screen boss HP bars fed by {@link BossBars.BarS2C}: the boss name with a danger/EP plate,
 * an HP fill with a recent-loss trail, phase ticks, an adds gauge, the phase line, and a big-name
 * card on entry. Bars not refreshed for {@code STALE} ticks are dropped.
 */
public final class BossBarHud {
    /**
     * Plain RGB values with no alpha; each draw call adds its own alpha through Draw.argb.
     */
    private static final int GOLD = 0xF3CB55;
    private static final int TEXT = 0xF4EEDC;
    private static final int MUTED = 0x9FB3CC;
    private static final int PANEL = 0x0B1322;
    private static final int EDGE = 0x3F7DBB;
    private static final int HP = 0xE04848;
    private static final int HP_HI = 0xFF9A6A;
    private static final int HP_LOST = 0xF3CB55;
    private static final int ADDS = 0xF39A3C;

    /**
     * Measured in unpaused client ticks: 30 ticks is 1.5 seconds at 20 ticks per second.
     */
    private static final int STALE = 30;
    /**
     * The entry card lasts 90 ticks: it fades in over the first 10 and fades out over the last 16.
     */
    private static final int CARD_TICKS = 90;

    /** One tracked bar: the latest data plus the locally-animated trail/card state. */
    public static final class Bar {
        /**
         * Replaced wholesale by each refresh; health is read as a 0..1 fraction when drawn.
         */
        public BossBars.BarS2C data;
        /**
         * The clock value at the latest payload, which both the stale check and the trail decay
         * compare against.
         */
        long seen;
        float shown;  // eased fill
        float lost;   // trailing loss-flash level
        int cardLeft;

        /**
         * Fill and trail both start at the reported health, so a new bar appears at its level
         * without animating from empty.
         */
        Bar(BossBars.BarS2C data, long now) {
            this.data = data;
            this.seen = now;
            this.shown = data.health();
            this.lost = data.health();
            this.cardLeft = data.card() ? CARD_TICKS : 0;
        }
    }

    /**
     * Insertion order means bars stack in the order their bosses first arrived; refreshes modify
     * the existing entry and never re-insert it, so positions stay put.
     */
    private static final Map<Integer, Bar> BARS = new java.util.LinkedHashMap<>();
    /**
     * Advanced only in tick() and never reset; disconnect clears bars but not the clock, which is
     * fine because ages are differences.
     */
    private static long clock;

    private BossBarHud() {}

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(BossBars.BarS2C.TYPE,
                (payload, ctx) -> receive(payload));
        ClientPlayConnectionEvents.DISCONNECT.register((h, mc) -> BARS.clear());
        // Attached after the vanilla boss bar element, so these panels are drawn after it.
        HudElementRegistry.attachElementAfter(VanillaHudElements.BOSS_BAR,
                PelvanorTempest.id("boss_bar"), BossBarHud::extract);
        ClientTickEvents.END_CLIENT_TICK.register(mc -> tick());
    }

    /**
     * A refresh only swaps the data and the timestamp; fill and trail keep their values and move
     * toward the new health over the following ticks.
     */
    private static void receive(BossBars.BarS2C b) {
        Bar bar = BARS.get(b.entity());
        if (bar == null) {
            BARS.put(b.entity(), new Bar(b, clock));
            return;
        }
        // The card is restarted only when a payload sets card, so ordinary refreshes do not replay
        // it.
        if (b.card()) bar.cardLeft = CARD_TICKS;
        bar.data = b;
        bar.seen = clock;
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Returning before the clock advances freezes aging and animation while paused, so pausing
        // never makes bars stale.
        if (mc.isPaused()) return;
        clock++;
        // Bars that stopped receiving updates fall away on their own.
        BARS.values().removeIf(b -> clock - b.seen > STALE);
        for (Bar b : BARS.values()) {
            float h = b.data.health();
            // Closes 35% of the remaining gap per tick: dropping from 1.0 to health 0.5 shows
            // 0.825, then about 0.711, then about 0.637.
            b.shown += (h - b.shown) * 0.35f;
            // A heal lifts the trail at once. A loss lowers it by 0.012 per tick but never below
            // health, so 1.0 down to 0.5 takes about 42 ticks. This decay only happens while the
            // last refresh is fewer than STALE ticks old.
            if (h > b.lost) b.lost = h;
            else if (clock - b.seen < STALE) b.lost = Math.max(h, b.lost - 0.012f);
            if (b.cardLeft > 0) b.cardLeft--;
        }
    }

    /** A copy of the currently tracked bars. */
    public static List<Bar> bars() {
        // A copy, so callers can iterate it while receive and tick keep changing the map.
        return new ArrayList<>(BARS.values());
    }

    private static void extract(GuiGraphicsExtractor g, DeltaTracker delta) {
        if (BARS.isEmpty() || CutsceneClient.active()) return; // hidden during cutscenes
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        int w = g.guiWidth();
        int y = 6;
        for (Bar b : BARS.values()) {
            // draw returns the bottom edge of what it drew; 6 pixels separate panels.
            y = draw(g, font, b, w, y) + 6;
            // The check runs after drawing, so the panel that crosses one third of the height is
            // still drawn in full and only later ones are skipped.
            if (y > g.guiHeight() / 3) break; // stay within the top third of the screen
        }
    }

    private static int draw(GuiGraphicsExtractor g, Font font, Bar b, int w, int y) {
        BossBars.BarS2C d = b.data;
        // Capped at 260 pixels, with at least 20 pixels of margin per side on narrow screens: a
        // GUI width of 200 gives bw 160 and bx 20.
        int bw = Math.min(260, w - 40);
        int bx = (w - bw) / 2;
        int top = y;
        int headH = 30;

        // The name is used as both key and fallback, so untranslated names show as sent; ROOT
        // casing avoids locale-specific uppercase rules.
        String name = Component.translatableWithFallback(d.name(), d.name()).getString()
                .toUpperCase(Locale.ROOT);
        g.fill(bx - 4, top, bx + bw + 4, top + headH, Draw.argb(0.72f, PANEL));
        g.outline(bx - 4, top, bw + 8, headH, Draw.argb(0.95f, EDGE));
        g.fill(bx - 3, top + 1, bx + bw + 3, top + 2, Draw.argb(0.8f, GOLD));

        g.text(font, name, bx + 2, top + 4, Draw.argb(1f, TEXT), true);

        String plate = plate(d);
        // The plate is drawn only when there is a danger grade or an EP value, and it is
        // right-aligned inside the panel.
        if (!plate.isEmpty()) {
            int pw = font.width(plate) + 8;
            int px = bx + bw - pw + 2;
            int col = dangerColor(d.danger());
            g.fill(px, top + 3, px + pw, top + 13, Draw.argb(0.85f, 0x050912));
            g.outline(px, top + 3, pw, 10, Draw.argb(1f, col));
            g.text(font, plate, px + 4, top + 4, Draw.argb(1f, col), true);
        }

        // HP bar + recent-loss trail.
        int hy = top + 15;
        int hh = 6;
        g.fill(bx, hy, bx + bw, hy + hh, Draw.argb(0.9f, 0x05070D));
        // Both levels are clamped to 0..1 before scaling: with bw 260, trail 0.8 and fill 0.5, the
        // gold loss strip spans pixels 130 to 208.
        int lostW = Math.round(bw * Mth.clamp(b.lost, 0f, 1f));
        int nowW = Math.round(bw * Mth.clamp(b.shown, 0f, 1f));
        if (lostW > nowW) g.fill(bx + nowW, hy, bx + lostW, hy + hh, Draw.argb(0.85f, HP_LOST));
        if (nowW > 0) {
            // When state is 2 the fill is drawn grey instead of red; the one-pixel highlight on
            // top is drawn either way.
            g.fill(bx, hy, bx + nowW, hy + hh, Draw.argb(1f, d.state() == 2 ? 0x8A8F9C : HP));
            g.fill(bx, hy, bx + nowW, hy + 1, Draw.argb(0.9f, HP_HI));
        }
        g.outline(bx - 1, hy - 1, bw + 2, hh + 2, Draw.argb(1f, GOLD));

        // Phase ticks under the rail (current one lit).
        for (int i = 0; i < d.phases(); i++) {
            int px = bx + 2 + i * 7;
            int col = i < d.phase() ? 0x5A4A24 : (i == d.phase() ? GOLD : 0x2A3346);
            g.fill(px, hy + hh + 3, px + 4, hy + hh + 6, Draw.argb(1f, col));
        }

        // Adds gauge: a thin bar at the rail's right.
        if (d.adds() >= 0f) {
            int aw = bw / 3;
            int ax = bx + bw - aw;
            g.fill(ax, hy + hh + 3, ax + aw, hy + hh + 5, Draw.argb(0.9f, 0x05070D));
            g.fill(ax, hy + hh + 3, ax + Math.round(aw * Mth.clamp(d.adds(), 0f, 1f)),
                    hy + hh + 5, Draw.argb(1f, ADDS));
        }

        // The phase line right of the ticks, drawn at 0.75x and cut with an ellipsis to fit.
        if (d.phases() > 1 && !d.phaseKey().isEmpty()) {
            // An empty fallback makes a missing translation produce an empty line, which is then
            // not drawn.
            String ph = Component.translatableWithFallback(d.phaseKey(), "").getString();
            int x0 = bx + 2 + d.phases() * 7 + 3; // sit right of the phase ticks
            // The line stops 4 pixels short of the adds gauge when it is shown, otherwise at the
            // right edge of the bar.
            int x1 = d.adds() >= 0f ? bx + bw - bw / 3 - 4 : bx + bw;
            // Divided by the 0.75 draw scale: 90 screen pixels allow 120 pixels of unscaled text.
            int room = Math.round((x1 - x0) / 0.75f); // text space for the scaled draw
            String line = ph;
            if (font.width(line) > room) {
                String dots = "…"; // single-char ellipsis
                // Text is cut to the room minus the ellipsis width, trailing spaces are stripped
                // and the ellipsis is added; if even the ellipsis does not fit, the line becomes
                // empty.
                line = room > font.width(dots) ? font.plainSubstrByWidth(line, room - font.width(dots))
                        .stripTrailing() + dots : "";
            }
            if (!line.isEmpty()) {
                g.pose().pushMatrix();
                g.pose().translate(x0, hy + hh + 2);
                g.pose().scale(0.75f, 0.75f);
                g.text(font, line, 0, 0, Draw.argb(0.9f, MUTED), true);
                g.pose().popMatrix();
            }
        }

        int bottom = top + headH;

        // Entry card: the name at 2x plus the subtitle, faded in and out.
        if (b.cardLeft > 0) {
            // t counts up from 0 as cardLeft falls. Alpha is the fade-in ramp over ticks 0 to 10
            // times the inverse of the ramp over ticks 74 to 90.
            float t = CARD_TICKS - b.cardLeft;
            float a = Draw.ramp(t, 0, 10) * (1f - Draw.ramp(t, CARD_TICKS - 16, CARD_TICKS));
            String big = Component.translatableWithFallback(d.name(), d.name()).getString();
            g.pose().pushMatrix();
            float sc = 2f;
            // The translation uses half of the scaled width, so the 2x name is centred on the
            // screen.
            g.pose().translate(w / 2f - font.width(big) * sc / 2f, bottom + 6);
            g.pose().scale(sc, sc);
            g.text(font, big, 0, 0, Draw.argb(a, TEXT), true);
            g.pose().popMatrix();
            if (!d.subtitle().isEmpty()) {
                String sub = Component.translatableWithFallback(d.subtitle(), d.subtitle()).getString();
                g.text(font, sub, (w - font.width(sub)) / 2, bottom + 26, Draw.argb(a, MUTED), true);
            }
            // The card takes 38 extra pixels, and the caller places the next panel below it.
            return bottom + 38;
        }
        return bottom;
    }

    /** Plate text: the danger grade with its alias, then the EP. */
    static String plate(BossBars.BarS2C d) {
        StringBuilder s = new StringBuilder();
        if (!d.danger().isEmpty()) {
            String slug = d.danger().toLowerCase(Locale.ROOT)
                    .replace(' ', '_').replace("+", "_plus").replace("-", "_minus");
            s.append(Component.translatableWithFallback("cutscene.pelvanor_tempest.danger." + slug,
                    d.danger()).getString());
            String rest = !d.level().isEmpty() ? d.level() : switch (d.danger()) {
                case "S" -> "disaster";
                case "Special A" -> "calamity";
                case "A" -> "hazard";
                default -> "";
            };
            if (!rest.isEmpty()) {
                s.append(" · ").append(Component.translatable(
                        "cutscene.pelvanor_tempest.danger.alias." + rest.toLowerCase(Locale.ROOT))
                        .getString());
            }
        }
        if (!d.ep().isEmpty()) {
            // The separator is added only when something comes before it, so an EP-only plate
            // reads just EP and the value.
            if (!s.isEmpty()) s.append(" · ");
            s.append("EP ").append(d.ep());
        }
        return s.toString();
    }

    /** Accent colour per danger grade. */
    static int dangerColor(String cls) {
        // Matching is exact and case-sensitive; any other grade, including an empty one, gets the
        // default lilac.
        return switch (cls) {
            case "Special S" -> 0xC879FF;
            case "S" -> 0xE8344E;
            case "Special A" -> 0xF26A4C;
            case "A" -> 0xF3A24A;
            case "A-" -> 0xDDBB62;
            case "Million" -> 0xFFE07A;
            default -> 0xA294EE;
        };
    }
}
