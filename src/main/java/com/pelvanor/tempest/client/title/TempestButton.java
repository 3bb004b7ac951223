package com.pelvanor.tempest.client.title;

import com.pelvanor.tempest.PelvanorTempest;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * The Tempest button: a beveled glass panel with gold markings that ease in on hover.
 *
 * <p>Drawn by hand instead of using vanilla's button sprites. The hover eases in over ~0.12s and
 * out over ~0.2s rather than snapping.
 */
public class TempestButton extends Button {

    /** Hover and click sounds. */
    public static final SoundEvent HOVER = SoundEvent.createVariableRangeEvent(
            PelvanorTempest.id("ui.title_hover"));

    public static final SoundEvent CLICK = SoundEvent.createVariableRangeEvent(
            PelvanorTempest.id("ui.title_click"));

    private static final Identifier GLOW = PelvanorTempest.id("textures/gui/species_glow.png");

    /** Glass. */
    static final int PANEL = 0xE60B1322;
    static final int PANEL_HI = 0xE617223F;
    /** Blue edge. */
    static final int EDGE_BLUE = 0xFF3F7DBB;
    static final int SLOT_EDGE = 0xFF22405F;
    /** Text. */
    static final int TEXT = 0xFFE9EFF8;
    static final int MUTED = 0xFF93A9C6;
    /** The gold, for activity and hover. */
    static final int GOLD = 0xFFF3CB55;
    static final int GOLD_DEEP = 0xFFC8962C;
    static final int GOLD_HI = 0xFFFFE599;

    private static final Identifier ICONS = PelvanorTempest.id("textures/gui/title/icons.png");
    private static final int ICON_CELL = 48;

    /**
     * The icon drawn on a short button in place of its label. A {@code null} icon draws the
     * label instead.
     */
    public enum Icon {
        LANGUAGE,
        ACCESSIBILITY,
        FRIENDS
    }

    @Nullable
    private final Icon icon;

    /**
     * The number shown in the corner badge of an icon button. Zero draws nothing.
     */
    public int badge;

    private float hover;
    private boolean wasHovered;
    private long lastFrame;

    public TempestButton(int x, int y, int width, int height, Component message, OnPress onPress) {
        this(x, y, width, height, message, null, onPress);
    }

    public TempestButton(int x, int y, int width, int height, Component message, @Nullable Icon icon, OnPress onPress) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        this.icon = icon;
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        /* Frame time measured here, capped at 0.1s; zero on the first frame. */
        long now = System.nanoTime();
        boolean first = lastFrame == 0L;
        float dt = first ? 0.0F : Math.min(0.1F, (now - lastFrame) / 1.0E9F);
        lastFrame = now; // whether or not it is used - lastFrame==0 must not mean frame zero again
        // Seeding wasHovered on the first frame keeps a button that appears under the cursor from
        // playing the hover sound.
        if (first) {
            wasHovered = isHovered();
        }

        // Keyboard focus lights the button too, but the hover sound below follows the mouse alone.
        boolean hovered = active && isHoveredOrFocused();
        // A full ramp takes 0.12s in and 0.2s out. With dt capped at 0.1, one stalled frame moves
        // it at most about 0.83 in or 0.5 out.
        hover = Mth.clamp(hover + (hovered ? dt / 0.12F : -dt / 0.2F), 0.0F, 1.0F);

        /* Play the hover sound only on the frame the cursor arrives. */
        if (active && isHovered() && !wasHovered && this.alpha > 0.5F) {
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(HOVER, 1.0F, 0.55F));
        }
        wasHovered = isHovered();

        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        float a = this.alpha;

        /* Smoothstep of the hover ramp. */
        float e = hover * hover * (3.0F - 2.0F * hover);

        /* A soft glow behind the whole button while hovered. */
        if (e > 0.01F) {
            int ga = (int) (80 * e * a);
            graphics.blit(RenderPipelines.GUI_TEXTURED, GLOW, x - 14, y - 12, 0, 0,
                          w + 28, h + 24, 64, 64, 64, 64, ARGB.color(ga, 0xF3CB55));
        }

        /* Beveled panel: lighter at the top, darker at the bottom. */
        graphics.fillGradient(x, y, x + w, y + h, fade(PANEL_HI, a), fade(PANEL, a));

        if (e > 0.01F) {
            /* Blue wash over the panel on hover, strongest at the top. */
            graphics.fillGradient(x + 1, y + 1, x + w - 1, y + h - 1,
                                  ARGB.color((int) (90 * e * a), 0x3F7DBB), ARGB.color((int) (25 * e * a), 0x3F7DBB));
        }

        /* A one-pixel bright bevel across the top. */
        graphics.horizontalLine(x + 2, x + w - 3, y + 1, fade(0x26FFFFFF, a));

        /* Outline: dark when inactive, deep gold easing to gold on hover. */
        int outline = !active ? SLOT_EDGE : mix(fade(GOLD_DEEP, 0.8F), GOLD, e);
        graphics.outline(x, y, w, h, fade(outline, a));

        if (active) {
            /* Diamond ticks at both ends of the button. */
            int cy = y + h / 2;
            int tick = fade(mix(GOLD_DEEP, GOLD_HI, e), a);
            diamond(graphics, x + 4, cy, tick);
            diamond(graphics, x + w - 5, cy, tick);
        }

        if (icon != null) {
            // The icon is at most 15 px and shrinks with the height: h 20 gives 15, h 16 gives 12.
            int size = Math.min(15, h - 4);
            int tint = active ? mix(0xFFE6E0D0, 0xFFFFFFFF, e) : 0xFF8090A8;
            // The icon sheet is a single row of 48-px cells in Icon declaration order, and its
            // width comes from the enum size (3 icons give 144). Reordering or adding constants
            // needs a matching sheet.
            graphics.blit(RenderPipelines.GUI_TEXTURED, ICONS,
                          x + (w - size) / 2, y + (h - size) / 2,
                          icon.ordinal() * ICON_CELL, 0, size, size, ICON_CELL, ICON_CELL,
                          ICON_CELL * Icon.values().length, ICON_CELL,
                          fade(tint, a * (active ? 1.0F : 0.6F)));
            if (active && badge > 0) {
                badge(graphics, x + w - 4, y - 2, a);
            }
            // Icon buttons never draw their label text.
            return;
        }

        Font font = Minecraft.getInstance().font;
        int color = !active ? MUTED : mix(TEXT, GOLD_HI, e);
        Component label = this.getMessage();
        int textWidth = font.width(label);
        // This leaves an 8-px margin on each side, clear of the diamond ticks. Wider labels scroll
        // rather than being cut off.
        int maxWidth = w - 16;
        if (textWidth > maxWidth) {
            this.extractScrollingStringOverContents(graphics.textRendererForWidget(this, GuiGraphicsExtractor.HoveredTextEffects.NONE), label, 8);
        } else {
            /* Centred label, with shadow. */
            graphics.text(font, label, x + (w - textWidth) / 2, y + (h - 8) / 2 + 1,
                          fade(color, a), true);
        }
    }

    /** A number badge on the corner, capped at "5+". */
    private void badge(GuiGraphicsExtractor graphics, int cx, int cy, float a) {
        Font font = Minecraft.getInstance().font;
        // Counts above 5 show as "5+".
        String text = badge > 5 ? "5+" : Integer.toString(badge);
        int textWidth = font.width(text);
        // The badge is at least 9 px wide, so one digit still gets a full pill. Text 6 px wide
        // gives 10.
        int w = Math.max(9, textWidth + 4);
        int x = cx - w / 2;
        int y = cy - 4;
        // These two overlapping dark fills form a one-pixel border with clipped corners around the
        // gradient.
        graphics.fill(x - 1, y, x + w + 1, y + 9, fade(0xFF1A1204, a));
        graphics.fill(x, y - 1, x + w, y + 10, fade(0xFF1A1204, a));
        graphics.fillGradient(x, y, x + w, y + 9, fade(GOLD_HI, a), fade(GOLD_DEEP, a));
        graphics.text(font, text, x + (w - textWidth) / 2 + 1, y + 1, fade(0xFF0B1322, a), false);
    }

    /**
     * A 3x3 plus shape centred on (cx, cy).
     */
    private static void diamond(GuiGraphicsExtractor graphics, int cx, int cy, int color) {
        graphics.fill(cx, cy - 1, cx + 1, cy + 2, color);
        graphics.fill(cx - 1, cy, cx + 2, cy + 1, color);
    }

    @Override
    public void playDownSound(SoundManager sounds) {
        sounds.play(SimpleSoundInstance.forUI(CLICK, 1.0F, 0.8F));
    }

    /** Scales the alpha of an ARGB colour by {@code a}. */
    static int fade(int argb, float a) {
        // The clamp keeps a factor above 1 from overflowing the alpha byte. Alpha 0xE6 (230) at a
        // = 0.5 becomes 115.
        return ARGB.color(Mth.clamp((int) (ARGB.alpha(argb) * a), 0, 255), argb);
    }

    /**
     * Each channel, alpha included, is lerped separately and truncated; t 0 gives from, t 1 gives
     * to.
     */
    static int mix(int from, int to, float t) {
        return ARGB.color((int) Mth.lerp(t, ARGB.alpha(from), ARGB.alpha(to)),
                          (int) Mth.lerp(t, ARGB.red(from), ARGB.red(to)),
                          (int) Mth.lerp(t, ARGB.green(from), ARGB.green(to)),
                          (int) Mth.lerp(t, ARGB.blue(from), ARGB.blue(to)));
    }
}
