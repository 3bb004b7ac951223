package com.pelvanor.tempest.client.map;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.pelvanor.tempest.client.boss.BossBarHud;
import com.pelvanor.tempest.client.cutscene.CutsceneClient;
import com.pelvanor.tempest.client.vfx.CloseUp;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * The circle map HUD: a 96-pixel ring at the top-left corner, showing a
 * 128-block window centred on the player, with the player's arrow turned to
 * his yaw.
 *
 * <p>Places show only while inside the circle, markers are held at the edge
 * while off-map. The HUD is hidden during cutscenes, close-ups and the chat
 * screen.
 */
public final class Minimap {
    private Minimap() {}

    /** The minimap's block window, made on the first draw. */
    private static @Nullable BlockWindow window;

    /** The minimap's block window, or null before the first draw. */
    public static @Nullable BlockWindow window() {
        return window;
    }

    /** Whether the HUD draws. */
    public static boolean enabled = true;

    /** Size of the ring frame in GUI pixels. */
    public static final int RING = 96;
    /**
     * The map square is 64 pixels wide, so the 128-block window draws at two blocks per pixel.
     */
    public static final int CIRCLE = RING * 2 / 3;
    public static final int MARGIN = 2;

    /** The whole window the circle sees. */
    public static final int BLOCKS = 128;
    /** Client tick of the last refill. */
    private static long tickOfLastFill;
    private static int lastRevision = -1;
    private static @Nullable Object lastPlayer;
    private static @Nullable Object lastLevel;
    /** Rising counters (not current values), read as a delta between samples. */
    public static long frames, ownNanos;
    public static int left() { return MARGIN; }

    public static int top() {
        return MARGIN;
    }

    /** Gap kept between the ring and the boss bar row. */
    public static final int BAR_GAP = 8;

    static void extract(GuiGraphicsExtractor g, DeltaTracker delta) {
        frames++;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (!enabled || player == null || mc.level == null || player.isSpectator()
                || mc.gui.screen() instanceof ChatScreen
                // Hidden while a cutscene or close-up owns the screen.
                || CutsceneClient.active() || CloseUp.active()) return;
        long t0 = System.nanoTime();
        if (window == null) window = new BlockWindow("minimap", BLOCKS, true, MapStyle.ink(0xFF2A1F14));
        int bx = Mth.floor(player.getX()), bz = Mth.floor(player.getZ());
        // A new player or level refills at once, a move or new chunk colours
        // at most once every two ticks.
        boolean need = (bx - BLOCKS / 2 != window.x0() || bz - BLOCKS / 2 != window.z0());
        boolean fresh = player != lastPlayer || mc.level != lastLevel;
        long now = MapClient.ticks();
        // A window whose x0 is still Integer.MIN_VALUE also fills at once. The two-tick limit only
        // holds back moves and colour revisions.
        if (fresh || window.x0() == Integer.MIN_VALUE || (need || ChunkColours.revision != lastRevision) && now - tickOfLastFill >= 2) {
            // A fresh fill forces the full bake, so stale texture pixels never
            // stay on screen past a world, dimension or player change.
            window.centre(bx, bz, fresh);
            lastRevision = ChunkColours.revision;
            tickOfLastFill = now;
            lastPlayer = player;
            lastLevel = mc.level;
        }
        int x = left(), y = top();
        // A boss bar row reaching over the ring pushes it below the bars.
        if (!BossBarHud.bars().isEmpty()) {
            // The bar row is centred, at most 260 pixels wide, and keeps 20 pixels free on each
            // side. On a 320-pixel-wide GUI it starts at 30, left of the ring's right edge plus
            // gap (106), so the ring drops to a third of the screen height.
            int barLeft = (g.guiWidth() - Math.min(260, g.guiWidth() - 40)) / 2;
            if (barLeft < x + RING + BAR_GAP) y = g.guiHeight() / 3 + 8;
        }
        int cx = x + RING / 2, cy = y + RING / 2;
        int r = CIRCLE / 2;
        // The square behind the ring is the map.
        g.blit(window.texture().getTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST), cx - r, cy - r, cx + r, cy + r, 0f, 1f, 0f, 1f);
        // Places show only while inside the circle.
        for (MapClient.Shown p : MapClient.places()) {
            // Offsets use the exact position rather than the floored block, so icons glide.
            // Multiplying by 64/128 turns blocks into pixels, so 20 blocks is 10 pixels.
            float dx = ((float) p.x() - (float) player.getX()) * CIRCLE / BLOCKS;
            float dz = ((float) p.z() - (float) player.getZ()) * CIRCLE / BLOCKS;
            // With r at 32, places farther than 26 pixels (52 blocks) are skipped.
            if (dx * dx + dz * dz > (r - 6) * (r - 6)) {
                continue;
            }
            MapIcons.draw(g, p.kind(), Math.round(cx + dx) - 8, Math.round(cy + dz) - 8, 1);
        }
        // Markers ARE drawn when out of range, at the edge, held there.
        for (MapClient.Shown p : MapClient.marks()) {
            float dx = ((float) p.x() - (float) player.getX()) * CIRCLE / BLOCKS;
            float dz = ((float) p.z() - (float) player.getZ()) * CIRCLE / BLOCKS;
            float d = (float) Math.sqrt(dx * dx + dz * dz);
            float max = r - 6;
            // d is above max here, so it is never zero. Scaling both offsets by max/d keeps the
            // direction and puts the marker on the 26-pixel edge.
            if (d > max) { dx *= max / d; dz *= max / d; }
            MapIcons.draw(g, p.kind(), Math.round(cx + dx) - 8, Math.round(cy + dz) - 8, 1);
        }
        // The ring frame, drawn over the map.
        g.blit(RenderPipelines.GUI_TEXTURED, MapStyle.RING, x, y, 0, 0, RING, RING, RING, RING);
        arrow(g, cx, cy, player.getYRot(), 1f);
        // Only drawn frames add time, while frames also counts hidden calls.
        ownNanos += System.nanoTime() - t0;
    }

    /** The player's arrow with its glow, turned to the yaw. */
    static void arrow(GuiGraphicsExtractor g, float cx, float cy, float yaw, float scale) {
        // The glow goes first so the arrow lands on top. Its 64-pixel texture is shrunk to 24
        // pixels times the scale.
        g.blit(RenderPipelines.GUI_TEXTURED, MapStyle.GLOW, Math.round(cx - 12 * scale), Math.round(cy - 12 * scale), 0, 0, Math.round(24 * scale), Math.round(24 * scale), 64, 64, 64, 64, ARGB.color(150, 0x6FD8FF));
        var pose = g.pose();
        // Push and pop keep the arrow's translate, rotate and scale off later draws.
        pose.pushMatrix();
        pose.translate(cx, cy);
        // The icon points up, so the rotation is yaw + 180.
        pose.rotate((float) Math.toRadians(yaw + 180f));
        pose.scale(scale, scale);
        MapIcons.draw(g, "player", -8, -8, 1);
        pose.popMatrix();
    }
}
