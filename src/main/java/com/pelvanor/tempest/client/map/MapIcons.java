package com.pelvanor.tempest.client.map;

import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;

/**
 * The glyphs on {@code map_icons.png} — eight columns by two rows of 16px cells.
 */
public final class MapIcons {

    private MapIcons() {
    }

    public static final int SIZE = 16;

    /** The whole {@code map_icons.png} atlas. */
    public static final int ATLAS_W = 128;
    public static final int ATLAS_H = 32;

    /** The cell an icon id lives in — the order {@code map_icons.png} is drawn in. */
    public static final List<String> CELLS = List.of(
            "sealed_cave", "dwarf_city", "goblin_village", "hell_gate",
            "lair", "player", "waypoint", "death_point",
            "zoom_in", "zoom_out", "zoom_in_hover", "zoom_out_hover",
            "unused", "cave", "other_player", "centre");

    /** Legend rows for the expanded panel: landmark id → title key, in display order. */
    public static final List<Map.Entry<String, String>> LEGEND = List.of(
            Map.entry("player", "map.pelvanor_tempest.legend.player"),
            Map.entry("sealed_cave", "map.pelvanor_tempest.legend.sealed_cave"),
            Map.entry("dwarf_city", "map.pelvanor_tempest.legend.dwarf_city"),
            Map.entry("goblin_village", "map.pelvanor_tempest.legend.goblin_village"),
            Map.entry("hell_gate", "map.pelvanor_tempest.legend.hell_gate"),
            Map.entry("lair", "map.pelvanor_tempest.legend.lair"),
            Map.entry("waypoint", "map.pelvanor_tempest.legend.waypoint"),
            Map.entry("death_point", "map.pelvanor_tempest.legend.death_point"));

    /** Whether {@code kind} has a cell in the atlas. */
    public static boolean has(String kind) {
        // UI glyphs such as zoom_in and unused also count.
        return CELLS.contains(kind);
    }

    /**
     * Draws one icon at (x, y); anything unknown falls back to the cave glyph.
     */
    public static void draw(GuiGraphicsExtractor g, String kind, int x, int y, int scale) {
        int i = CELLS.indexOf(kind);
        if (i < 0) {
            // "cave" is in CELLS, so i is never negative after this.
            i = CELLS.indexOf("cave");
        }
        // The source is always one 16px cell, drawn at 16 * scale. "cave" is index 13, giving u =
        // 80, v = 16.
        g.blit(RenderPipelines.GUI_TEXTURED, MapStyle.ICONS,
                x, y, (i % 8) * SIZE, (i / 8) * SIZE, SIZE * scale, SIZE * scale,
                SIZE, SIZE, ATLAS_W, ATLAS_H);
    }
}
