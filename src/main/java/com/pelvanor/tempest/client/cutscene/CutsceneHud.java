/*
 * Draws the cutscene's flat 2D overlay each frame from the playback state held in CutsceneClient.
 * extract takes the interpolated script time and draws, in order, a full-screen fade, the
 * letterbox bars, every event that has already started (sent to the title, line and voice
 * painters), and finally a skip hint with a hold-progress bar. When nothing is playing, it only
 * draws the leftover black fade counted by afterFade. Each element's alpha comes from ramps over
 * that event's local time. Tracked text is measured and drawn with the same per-character spacing,
 * so centring lines up.
 */
package com.pelvanor.tempest.client.cutscene;

import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.cutscene.CutsceneScript;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Mth;

/** Flat 2D overlay for every cutscene event: fades, letterbox bars, titles, lines, voice, skip hint. */
final class CutsceneHud {
    /**
     * RGB values with no alpha byte; the alpha is supplied at each draw through Draw.argb.
     */
    private static final int GOLD = 0xF3CB55, TEXT = 0xF4EEDC, MUTED = 0x9FB3CC;
    private static final int PANEL = 0x0B1322, PANEL_EDGE = 0x3F7DBB, VOICE = 0xCFF3FF, VOICE_EDGE = 0x6FD3F0;
    /**
     * Fraction of the GUI height that each bar takes at full extension; for example, h = 270 gives
     * round(31.05) = 31 pixels.
     */
    private static final float BAR = 0.115F;
    /**
     * Ticks over which the bars slide in from the start of the script.
     */
    private static final int BAR_IN = 15;

    private CutsceneHud() {}

    static void extract(GuiGraphicsExtractor g, DeltaTracker delta) {
        float pt = delta.getGameTimeDeltaPartialTick(false);
        int w = g.guiWidth(), h = g.guiHeight();
        CutsceneClient.Playing p = CutsceneClient.cur;
        if (p == null) {
            // afterFade keeps the screen dark after playback ends; alpha is (afterFade - pt) / 10
            // clamped to 0..1, so afterFade 5 at pt 0.5 gives 0.45, and any value of 10 or more
            // gives solid black.
            if (CutsceneClient.afterFade > 0) {
                float a = Mth.clamp((CutsceneClient.afterFade - pt) / 10f, 0f, 1f);
                g.fill(0, 0, w, h, Draw.argb(a, 0));
            }
            return;
        }
        float t = CutsceneClient.time(pt);
        CutsceneScript s = p.script;
        Font font = Minecraft.getInstance().font;

        float[] fade = fade(s, t);
        // The colour comes back as a float, but a 24-bit RGB value fits exactly in a float
        // mantissa, so the int cast restores it unchanged; near-zero alpha skips the fill.
        if (fade[0] > 0.003F) g.fill(0, 0, w, h, Draw.argb(Math.min(1f, fade[0]), (int) fade[1]));

        int bar = 0;
        if (s.letterbox) {
            // At least 12 ticks of retraction, even when the script's blendOut is shorter.
            int out = Math.max(12, s.blendOut);
            // k rises over the first BAR_IN ticks and falls over the last out ticks, so the bars
            // slide in and back out.
            float k = Draw.easeInOut(Draw.ramp(t, 0f, BAR_IN))
                * (1f - Draw.easeInOut(Draw.ramp(t, s.length - out, s.length)));
            // bar stays 0 without letterbox; line, voice and the skip hint all position themselves
            // from this height.
            bar = Math.round(h * BAR * k);
            if (bar > 0) {
                g.fill(0, 0, w, bar, 0xFF000000);
                g.fill(0, h - bar, w, h, 0xFF000000);
            }
        }

        // Events draw in script order, so later ones paint over earlier ones; each painter gets
        // time since its own start and returns early once its life alpha reaches zero.
        for (CutsceneScript.Event e : s.events) {
            if (t < e.at()) continue;
            switch (e.type()) {
                case "title" -> title(g, font, e, t - e.at(), w, h);
                case "line" -> line(g, font, e, t - e.at(), w, h, bar);
                case "voice" -> voice(g, font, e, t - e.at(), w, bar);
                default -> {}
            }
        }

        // The hint is hidden for the first 20 ticks and the last 10.
        if (p.skippable && t > 20 && t < s.length - 10) {
            // Held ticks are interpolated and divided by 20, so holding for 20 ticks fills the
            // progress bar.
            float held = Mth.lerp(pt, p.skipHeldPrev, p.skipHeld) / 20f;
            float a = Draw.ramp(t, 20, 35) * (held > 0 ? 1f : 0.55f);
            Component hint = Component.translatable("cutscene.pelvanor_tempest.skip",
                Minecraft.getInstance().options.keyJump.getTranslatedKeyMessage());
            int tw = Math.round(font.width(hint) * 0.75f);
            int x = w - 10 - tw;
            // Sits inside the bottom bar, centred for 8-pixel text, when the bar is taller than 14
            // pixels; otherwise it sits 16 pixels above the bottom edge.
            int y = bar > 14 ? h - bar / 2 - 4 : h - 16;
            g.pose().pushMatrix();
            g.pose().translate(x, y);
            g.pose().scale(0.75f, 0.75f);
            g.text(font, hint, 0, 0, Draw.argb(a, held > 0 ? TEXT : MUTED), false);
            g.pose().popMatrix();
            if (held > 0) {
                g.fill(x, y + 8, x + tw, y + 9, Draw.argb(0.35f, PANEL_EDGE));
                // The gold fill is capped at the track width tw.
                g.fill(x, y + 8, x + Math.round(tw * Math.min(1f, held)), y + 9, Draw.argb(1f, GOLD));
            }
        }
    }

    // ---- fade -------------------------------------------------------------------

    /** [alpha, rgb] of the current fade state: eased toward the latest started fade. */
    private static float[] fade(CutsceneScript s, float t) {
        // a and rgb carry across fade events in order, so a fade without "from" starts where the
        // previous one stands at time t. For example, 0→1 over 20 ticks, then a fade at tick 40 to
        // 0: at t = 50 the second fade starts from 1.
        float a = 0f;
        int rgb = 0;
        for (CutsceneScript.Event e : s.events) {
            if (!e.type().equals("fade") || e.at() > t) continue;
            float from = e.num("from", a);
            float to = e.num("to", 0f);
            // Negative ticks clamp to 0, which is treated as an instant jump to "to".
            int ticks = Math.max(0, e.ticks("ticks", 20));
            float u = ticks == 0 ? 1f : Draw.easeInOut(Draw.ramp(t, e.at(), e.at() + ticks));
            a = Mth.lerp(u, from, to);
            rgb = e.color("color", rgb);
        }
        return new float[]{a, rgb};
    }

    /** Life-cycle alpha: eased in over {@code in}, out over {@code out}. */
    private static float life(float local, int dur, int in, int out) {
        // With title defaults (dur 110, in 14, out 18), alpha climbs over ticks 0–14, holds, falls
        // over 92–110, then is 0.
        if (local > dur) return 0f;
        return Draw.easeInOut(Draw.ramp(local, 0, in))
            * (1f - Draw.easeInOut(Draw.ramp(local, dur - out, dur)));
    }

    // ---- title / line / voice ---------------------------------------------------

    private static void title(GuiGraphicsExtractor g, Font font, CutsceneScript.Event e, float local, int w, int h) {
        int dur = e.ticks("ticks", 110);
        float a = life(local, dur, 14, 18);
        if (a <= 0.01f) return;
        // rise goes from 1 to 0 over 24 ticks, so the title eases up by 6 pixels into place.
        float rise = 1f - easeOut(Draw.ramp(local, 0, 24));
        int cx = w / 2;
        float cy = h * 0.40f + rise * 6;
        int band = 44;
        // Two gradients form a dark band: transparent at the edges, darkest just below cy.
        g.fillGradient(0, Math.round(cy - band), w, Math.round(cy + 6), 0, Draw.argb(0.42f * a, 0));
        g.fillGradient(0, Math.round(cy + 6), w, Math.round(cy + band + 18), Draw.argb(0.42f * a, 0), 0);

        String name = text(e.str("title", "")).getString();
        // Letter spacing tightens from 5 to 1.2 over the first 30 ticks.
        float track = Mth.lerp(easeOut(Draw.ramp(local, 0, 30)), 5f, 1.2f);
        float raw = tracked(font, name, track);
        // Fits the name to 82% of the width, capped at 3x; Math.max guards an empty name. For
        // example, raw 100 at w 400 gives 3.28, capped to 3.
        float scale = Math.min(3f, (w * 0.82f) / Math.max(1f, raw));
        float nameW = raw * scale;
        g.pose().pushMatrix();
        g.pose().translate(cx - nameW / 2f, cy - 9f * scale);
        g.pose().scale(scale, scale);
        drawTracked(g, font, name, track, Draw.argb(a, TEXT));
        g.pose().popMatrix();

        // Divider with a small gold diamond at the centre.
        int ly = Math.round(cy + 3);
        // The divider opens between ticks 6 and 26, out to half the name width plus 24.
        float open = easeOut(Draw.ramp(local, 6, 26));
        int half = Math.round(open * (nameW * 0.5f + 24));
        int ga = Draw.argb(a, GOLD);
        // Side rules are skipped until they clear the 5-pixel gap around the diamond.
        if (half > 8) {
            g.fill(cx - half, ly, cx - 5, ly + 1, ga);
            g.fill(cx + 5, ly, cx + half, ly + 1, ga);
            g.fill(cx - half + 10, ly + 2, cx - 7, ly + 3, Draw.argb(0.45f * a, GOLD));
            g.fill(cx + 7, ly + 2, cx + half - 10, ly + 3, Draw.argb(0.45f * a, GOLD));
        }
        // Two overlapping rectangles form the small diamond.
        g.fill(cx - 1, ly - 2, cx + 2, ly + 3, ga);
        g.fill(cx - 2, ly - 1, cx + 3, ly + 2, ga);

        // y advances past each optional row so that the subtitle, danger and episode rows stack.
        float y = ly + 8;
        String sub = e.str("subtitle", "");
        if (!sub.isEmpty()) {
            // Subtitle, danger and EP fade in one after another, starting at ticks 10, 18 and 24.
            float sa = a * Draw.ramp(local, 10, 24);
            Component c = text(sub);
            float sc = 1.1f;
            g.pose().pushMatrix();
            g.pose().translate(cx - font.width(c) * sc / 2f, y);
            g.pose().scale(sc, sc);
            g.text(font, c, 0, 0, Draw.argb(sa, MUTED), true);
            g.pose().popMatrix();
            y += 14;
        }
        String danger = e.str("danger", "");
        if (!danger.isEmpty()) {
            danger(g, font, danger, e.str("level", ""), a * Draw.ramp(local, 18, 32), cx, Math.round(y + 2));
            y += 16;
        }
        String ep = e.str("ep", "");
        if (!ep.isEmpty()) {
            float ea = a * Draw.ramp(local, 24, 38);
            String line = "EP " + ep;
            g.pose().pushMatrix();
            g.pose().translate(cx - tracked(font, line, 1.5f) * 0.85f / 2f, y + 3);
            g.pose().scale(0.85f, 0.85f);
            drawTracked(g, font, line, 1.5f, Draw.argb(ea, GOLD));
            g.pose().popMatrix();
        }
    }

    /** Danger label followed by an outlined class badge with an optional alias. */
    private static void danger(GuiGraphicsExtractor g, Font font, String cls, String level,
                               float a, int cx, int y) {
        if (a <= 0.01f) return;
        // Builds a lang-key suffix, e.g. "Special A" to "special_a", "B+" to "b_plus", "A-" to
        // "a_minus"; the translation falls back to the raw class.
        String slug = cls.toLowerCase(Locale.ROOT).replace(' ', '_').replace("+", "_plus").replace("-", "_minus");
        Component label = Component.translatable("cutscene.pelvanor_tempest.danger");
        Component value = Component.translatableWithFallback(
            "cutscene.pelvanor_tempest.danger." + slug, cls);
        // A non-empty level overrides the alias; only S, Special A and A have built-in aliases.
        String alias = level.isEmpty() ? switch (cls) {
            case "S" -> "disaster";
            case "Special A" -> "calamity";
            case "A" -> "hazard";
            default -> "";
        } : level;
        if (!alias.isEmpty()) {
            value = value.copy().append(" \u00b7 ")
                .append(Component.translatable("cutscene.pelvanor_tempest.danger.alias."
                    + alias.toLowerCase(Locale.ROOT)));
        }
        int col = dangerColor(cls);
        String lab = label.getString().toUpperCase(Locale.ROOT);
        float ls = 0.7f;
        // The label is tracked at 0.7 scale, and the label, gap and badge are centred as one width
        // on cx.
        float labW = tracked(font, lab, 1.0f) * ls;
        int valW = font.width(value);
        int gap = 6, padX = 5;
        float total = labW + gap + valW + padX * 2;
        float x0 = cx - total / 2f;
        g.pose().pushMatrix();
        g.pose().translate(x0, y + 2.5f);
        g.pose().scale(ls, ls);
        drawTracked(g, font, lab, 1.0f, Draw.argb(a, MUTED));
        g.pose().popMatrix();
        int bx = Math.round(x0 + labW + gap);
        int bw = valW + padX * 2;
        // A 12-pixel-tall badge box spans y-2 to y+10 around the 8-pixel text.
        g.fill(bx, y - 2, bx + bw, y + 10, Draw.argb(0.75f * a, PANEL));
        g.outline(bx, y - 2, bw, 12, Draw.argb(a, col));
        g.text(font, value, bx + padX, y, Draw.argb(a, col), true);
    }

    /** Danger-class color; unknown classes use the plain text color. */
    static int dangerColor(String cls) {
        // Exact, case-sensitive match on the class string.
        return switch (cls) {
            case "E" -> 0xA9C29F;
            case "D" -> 0x93CFA6;
            case "C" -> 0x86C9DC;
            case "B" -> 0x86A9EC;
            case "B+" -> 0xA294EE;
            case "A-" -> 0xDDBB62;
            case "A" -> 0xF3A24A;
            case "Special A" -> 0xF26A4C;
            case "S" -> 0xE8344E;
            case "Special S" -> 0xC879FF;
            case "Million" -> 0xFFE07A;
            default -> TEXT;
        };
    }

    /** Panel near the top, below the letterbox bar, with a typewriter reveal. */
    private static void voice(GuiGraphicsExtractor g, Font font, CutsceneScript.Event e,
                              float local, int w, int bar) {
        String text = text(e.str("text", "")).getString();
        // Default duration grows with text length, e.g. 50 characters gives max(60, 80) = 80
        // ticks.
        int dur = e.ticks("ticks", Math.max(60, 30 + text.length()));
        float a = life(local, dur, 6, 12);
        if (a <= 0.01f) return;
        int maxW = Math.min(w - 40, 300);
        List<String> lines = wrap(font, text, maxW);
        int shown = Math.round(local * 1.6f); // characters revealed (1.6 per tick)
        int lw = 0;
        for (String l : lines) lw = Math.max(lw, font.width(l));
        int pw = lw + 20, ph = lines.size() * 10 + 10;
        int x = (w - pw) / 2;
        // The panel sits just below the top letterbox bar.
        int y = bar + 10;
        g.fill(x, y, x + pw, y + ph, Draw.argb(0.72f * a, PANEL));
        g.fill(x, y, x + pw, y + 1, Draw.argb(0.9f * a, VOICE_EDGE));
        g.fill(x, y + ph - 1, x + pw, y + ph, Draw.argb(0.5f * a, PANEL_EDGE));
        // Revealed characters run across the wrapped lines in order. Each line is centred by its
        // full width, so it stays put while typing out.
        int left = shown;
        for (int i = 0; i < lines.size() && left > 0; i++) {
            String l = lines.get(i);
            String part = left >= l.length() ? l : l.substring(0, left);
            left -= l.length();
            g.text(font, part, x + 10 + (lw - font.width(l)) / 2, y + 6 + i * 10, Draw.argb(a, VOICE), true);
        }
    }

    /** Captions bottom-centre: inside the bottom bar when it fits, otherwise on a panel above. */
    private static void line(GuiGraphicsExtractor g, Font font, CutsceneScript.Event e,
                             float local, int w, int h, int bar) {
        String text = text(e.str("text", "")).getString();
        // Default duration is max(50, 25 + 2 × length), e.g. 20 characters gives 65 ticks.
        int dur = e.ticks("ticks", Math.max(50, 25 + text.length() * 2));
        float a = life(local, dur, 5, 8);
        if (a <= 0.01f) return;
        String speaker = e.str("speaker", "");
        List<String> lines = wrap(font, text, Math.min(w - 60, 340));
        int rows = lines.size() + (speaker.isEmpty() ? 0 : 1);
        int blockH = rows * 10;
        // With bar 31 and two rows (blockH 20), 31 > 26, so the caption centres in the bar with no
        // panel; otherwise it sits 30 pixels above the bottom on a 360-wide panel.
        int y = bar > blockH + 6 ? h - bar / 2 - blockH / 2 : h - 30 - blockH;
        if (bar <= blockH + 6) {
            g.fill(w / 2 - 180, y - 4, w / 2 + 180, y + blockH + 3, Draw.argb(0.55f * a, PANEL));
        }
        if (!speaker.isEmpty()) {
            Component name = text(speaker);
            g.text(font, name, (w - font.width(name)) / 2, y, Draw.argb(a, GOLD), true);
            y += 10;
        }
        for (String l : lines) {
            g.text(font, l, (w - font.width(l)) / 2, y, Draw.argb(a, TEXT), true);
            y += 10;
        }
    }

    // ---- helpers ----------------------------------------------------------------

    /** Translates the string as a lang key, falling back to the literal text. */
    private static Component text(String keyOrText) {
        // The fallback is the input itself, so plain text that is not a key shows as written.
        return Component.translatableWithFallback(keyOrText, keyOrText);
    }

    /**
     * Splits into lines no wider than width pixels, dropping styling.
     */
    private static List<String> wrap(Font font, String text, int width) {
        List<String> out = new ArrayList<>();
        for (FormattedText part : font.getSplitter().splitLines(text, width, Style.EMPTY)) {
            out.add(part.getString());
        }
        return out;
    }

    /**
     * Sums each character's width plus track between characters, not after the last, which matches
     * where drawTracked places the glyphs.
     */
    private static float tracked(Font font, String s, float track) {
        float wsum = 0;
        for (int i = 0; i < s.length(); i++) {
            wsum += font.width(String.valueOf(s.charAt(i))) + (i > 0 ? track : 0);
        }
        return wsum;
    }

    private static void drawTracked(GuiGraphicsExtractor g, Font font, String s, float track, int argb) {
        float x = 0;
        for (int i = 0; i < s.length(); i++) {
            String c = String.valueOf(s.charAt(i));
            g.pose().pushMatrix();
            g.pose().translate(x, 0);
            g.text(font, c, 0, 0, argb, true);
            g.pose().popMatrix();
            x += font.width(c) + track;
        }
    }

    /**
     * Cubic ease-out on a clamped input, e.g. 0.5 gives 0.875.
     */
    private static float easeOut(float u) {
        u = Mth.clamp(u, 0f, 1f);
        return 1f - (1f - u) * (1f - u) * (1f - u);
    }
}
