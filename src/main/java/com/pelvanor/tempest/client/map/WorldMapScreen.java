package com.pelvanor.tempest.client.map;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.pelvanor.tempest.ModSounds;
import com.pelvanor.tempest.client.world.ColourFades;
import com.pelvanor.tempest.world.gen.CanonContinent;
import com.pelvanor.tempest.world.gen.RegionMapBiomeSource;
import com.pelvanor.tempest.world.map.MapMemory;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * The world map: a parchment sheet with the continent drawn on it and the
 * marks and places shown on top. It pans by dragging, zooms about the cursor,
 * and can centre on the player; a side panel holds the legend, the zoom
 * buttons and the waypoint list.
 *
 * <p>The continent comes from {@link MapLand} as several textures stepped
 * down by power-of-two factors, and the level for each frame is picked from
 * the zoom. Beneath it only the part of the sea the map field can show is
 * painted.
 */
public final class WorldMapScreen extends Screen {

    /** A frame tile, corner to corner. */
    static final int FRAME_SIZE = 16;
    /** Empty space between the frame and the edge of the screen. */
    static final int EDGE = 4;
    /** Width of the side panel. */
    static final int PANEL_WIDTH = 112;

    /** Closest zoom, in GUI pixels per block. */
    public static final double MAX_ZOOM = 4.0D;

    /** Zoom from which the block close-up is drawn over the continent. */
    public static final double DETAIL_ZOOM = 0.5D;

    /** Side of the block close-up, in blocks. */
    static final int DETAIL_SIZE = 512;

    /** Row height of the legend and the waypoint list, in pixels. */
    static final int ROW_HEIGHT = 16;

    /** Blocks per pixel above which lairs are not shown. */
    public static final double LAIR_ZOOM = 6.0;

    /** Centre of the view, in world blocks. */
    private double viewX;
    private double viewZ;

    /** Pixels to the block; the active zoom, easing towards {@link #target}. */
    private double zoom;

    private double target;

    /** The screen point a zoom turns about. */
    private double anchorSX;
    private double anchorSY;

    /** Bounds of the map field, in screen pixels. */
    private int mx0, my0, mx1, my1;

    /** Horizontal span of the side panel. */
    private int px0;
    private int px1;

    /** Whether the world uses the canon continent layout and this is the overworld. */
    private final boolean tempest;

    /** The block close-up under the view and the tick it was last centred. */
    private static @Nullable BlockWindow detail;
    /**
     * Starts 100 ticks back, so the tick test passes on the first frame of each screen even though
     * detail is static and may already be centred.
     */
    private int detailTick = -100;

    /** The tag boxes drawn this frame. */
    private final java.util.List<int[]> drawnTags = new java.util.ArrayList<>();

    /** Time of the last frame, for easing the zoom; zero until first opened. */
    private long lastNanos;
    private boolean dragging;

    public WorldMapScreen() {
        super(Component.translatable("map.pelvanor_tempest.title"));
        Minecraft mc = Minecraft.getInstance();
        RegionMapBiomeSource source = mc.level == null ? null : ColourFades.source(mc.level);
        // Only the continent's overworld gets the land textures, the clamp and the region readout.
        // mc.level is not null whenever source is not null.
        this.tempest = source != null
                && source.layout() instanceof CanonContinent
                && mc.level.dimension() == Level.OVERWORLD;
        LocalPlayer player = mc.player;
        this.viewX = player == null ? 0.0D : player.getX();
        this.viewZ = player == null ? 0.0D : player.getZ();
        // The starting target is clamped to minZoom and MAX_ZOOM once init has measured the field.
        this.zoom = this.target = this.tempest ? 0.125D : 1.0D;
    }

    @Override
    protected void init() {
        this.mx0 = EDGE + FRAME_SIZE;
        this.my0 = EDGE + FRAME_SIZE;
        this.mx1 = this.width - EDGE - FRAME_SIZE - PANEL_WIDTH - FRAME_SIZE;
        this.my1 = this.height - EDGE - FRAME_SIZE;
        this.px0 = this.mx1 + FRAME_SIZE;
        this.px1 = this.width - EDGE - FRAME_SIZE;
        // Re-clamped on every init, because minZoom depends on the map field's size, which changes
        // when the window is resized.
        this.zoom = this.target = Mth.clamp(this.target, this.minZoom(), MAX_ZOOM);
        this.clampView();
        // lastNanos is zero only before the first init, so the opening sound does not repeat when
        // init runs again after a resize.
        if (this.lastNanos == 0L) {
            play(ModSounds.UI_OPEN);
        }
        // Resets the easing clock, so the time spent before or during init is not counted as one
        // long frame.
        this.lastNanos = System.nanoTime();
    }

    /*
     * ---------------------------------------------------------------------
     * View
     * ---------------------------------------------------------------------
     */

    /**
     * How far out it goes. On the continent, just under the zoom that fits
     * its whole border into the map field; elsewhere a quarter scale.
     */
    public double minZoom() {
        if (!this.tempest) {
            return 0.25D;
        }
        double[] border = CanonContinent.INSTANCE.border();
        // At 98% the whole border fits with a little room to spare. For example, a 400-pixel field
        // and a border span of 4000 blocks give 400 / 4000 * 0.98, which is 0.098.
        return Math.min(this.mx1 - this.mx0, this.my1 - this.my0) / border[2] * 0.98D;
    }

    /** The current zoom, in GUI pixels per block. */
    public double zoom() {
        return this.zoom;
    }

    /** Blocks per GUI pixel at the current zoom. */
    public double blocksPerPixel() {
        return 1.0D / this.zoom;
    }

    public boolean tempest() {
        return this.tempest;
    }

    /** Set the view centre and zoom outright. */
    public void show(double x, double z, double guiPixelsPerBlock) {
        this.viewX = x;
        this.viewZ = z;
        this.zoom = this.target = Mth.clamp(guiPixelsPerBlock, this.minZoom(), MAX_ZOOM);
        this.clampView();
    }

    /** The view now: centre x, centre z, and guiPixelsPerBlock. */
    public double[] view() {
        return new double[] {this.viewX, this.viewZ, this.zoom};
    }

    /** The compass rose's box (x0, y0, x1, y1). */
    public int[] compass() {
        return new int[] {this.mx0 + 4, this.my1 - 68, this.mx0 + 68, this.my1 - 4};
    }

    /** The tags put up this frame, in the order they went up. */
    public java.util.List<int[]> tags() {
        // A copy, so callers see this frame's tags even after the next frame clears the list.
        return new java.util.ArrayList<>(this.drawnTags);
    }

    /** How much sea the view may show beyond the continent's border, in blocks. */
    public static double seaMargin(double zoom) {
        // For example, at zoom 1 the margin is 160 blocks; at zoom 0.125 it would be 1280, so it
        // is capped at 1024.
        return Math.min(1024.0D, 160.0D / zoom);
    }

    /**
     * Keep the continent and its sea margin in view. Where the view is wider
     * than that span on an axis, it is centred on that axis instead.
     */
    private void clampView() {
        if (!this.tempest) {
            return;
        }
        double[] border = CanonContinent.INSTANCE.border();
        double m = seaMargin(this.zoom);
        // Half the continent's span plus the sea margin, measured from the border's centre.
        double half = border[2] / 2.0D + m;
        this.viewX = clampAxis(this.viewX, border[0], half, (this.mx1 - this.mx0) / 2.0D / this.zoom);
        this.viewZ = clampAxis(this.viewZ, border[1], half, (this.my1 - this.my0) / 2.0D / this.zoom);
    }

    private static double clampAxis(double v, double centre, double half, double view) {
        // The upper bound is centre + half - view (the double minus adds half). For example, with
        // centre 0, half 3000 and a view half-width of 1000, the centre may move between -2000 and
        // 2000. When the view is at least as wide as the span, the view is pinned to the centre.
        return view >= half ? centre : Mth.clamp(v, centre - half + view, centre - -half - view);
    }

    /** Show as much as the map field allows, centred on the continent if there is one. */
    public void showAll() {
        if (this.tempest) {
            double[] border = CanonContinent.INSTANCE.border();
            this.show(border[0], border[1], this.minZoom());
        } else {
            this.show(this.viewX, this.viewZ, this.minZoom());
        }
    }

    /** The map field's bounds (x0, y0, x1, y1). */
    public int[] mapArea() {
        return new int[] {this.mx0, this.my0, this.mx1, this.my1};
    }

    /** Whether the land picture behind the map is ready, or not needed. */
    public boolean landReady() {
        return !this.tempest || MapLand.ready();
    }

    /*
     * ---------------------------------------------------------------------
     * Projection from world blocks to screen pixels.
     * ---------------------------------------------------------------------
     */

    private double cx() {
        return (this.mx0 + this.mx1) / 2.0D;
    }

    private double cy() {
        return (this.my0 + this.my1) / 2.0D;
    }

    private double sx(double x) {
        return this.cx() + (x - this.viewX) * this.zoom;
    }

    private double sy(double z) {
        return this.cy() + (z - this.viewZ) * this.zoom;
    }

    /**
     * Bring the zoom part of the way towards its target, in proportion to the
     * time since the last frame, snapping once it is close enough.
     */
    private void ease() {
        long now = System.nanoTime();
        // Capped at 0.1 s, so a long stall or the first frame after opening moves the zoom by at
        // most one large step instead of jumping straight to the target.
        double dt = Math.min(0.1D, (now - this.lastNanos) / 1.0E9D);
        this.lastNanos = now;
        if (this.zoom == this.target) {
            return;
        }
        // Eases geometrically, so zooming in and zooming out take equal time for equal ratios. For
        // example, at 60 fps (dt about 0.0167) the exponent is 1 - e^-0.233, about 0.208. Going
        // from 0.125 towards 0.25 (ratio 2) gives about 0.125 * 1.155, which is 0.144.
        double z1 = this.zoom * Math.pow(this.target / this.zoom, 1.0D - Math.exp(-dt * 14.0D));
        // Without this snap, zoom only approaches target and never equals it, so the early return
        // above would never fire.
        if (Math.abs(z1 / this.target - 1.0D) < 0.002D) {
            z1 = this.target;
        }
        /*
         * Keep the world point under the anchor fixed on screen, so the zoom
         * turns about it.
         */
        double wx = this.viewX + (this.anchorSX - this.cx()) / this.zoom;
        double wz = this.viewZ + (this.anchorSY - this.cy()) / this.zoom;
        // Solves for the new centre so that wx, wz stays under the anchor at the new zoom. This
        // assumes anchorSX/SY were set by zoomBy; before any zoom they are 0, 0, the screen
        // corner.
        this.zoom = z1;
        this.viewX = wx - (this.anchorSX - this.cx()) / this.zoom;
        this.viewZ = wz - (this.anchorSY - this.cy()) / this.zoom;
    }

    /*
     * ---------------------------------------------------------------------
     * Drawing
     * ---------------------------------------------------------------------
     */

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, this.width, this.height, 0xC0080604);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // Ease runs before clampView because the sea margin, and so the clamp, depends on the zoom
        // just eased.
        this.ease();
        this.clampView();
        Minecraft mc = Minecraft.getInstance();

        /* Nearest filtering, clamped so texels along an edge do not wrap. */
        GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);

        g.enableScissor(this.mx0, this.my0, this.mx1, this.my1);
        // Parchment is laid first, inside the scissor, so any area not covered by sea or land
        // shows it.
        tile(g, MapStyle.PARCHMENT, 0, 0, 64, 64, 64, 64, this.mx0, this.my0, this.mx1, this.my1);

        /*
         * The open sea, then the land at the texture level that suits the
         * current scale.
         */
        MapLand.Land land = this.tempest ? MapLand.get() : null;
        if (land != null) {
            // The level is picked from blocks per framebuffer pixel, not per GUI pixel, so at a
            // GUI scale of 2 the texture resolution matches the real pixels.
            int k = land.level(1.0D / (this.zoom * mc.getWindow().getGuiScale()));
            int step = MapLand.LEVELS[k];
            // The sea uses the same blocks per texel as the chosen land level, so its texels line
            // up with the land drawn over it.
            openSea(g, land, nearest, land.blocksPerTexel() * step);
            texture(g, land.levels()[k], nearest,
                    land.originX(), land.originZ(), land.blocksPerTexel() * step,
                    land.width() / step, land.height() / step);
        }

        /* The block close-up: always off the continent, on it once zoomed in. */
        if (!this.tempest || this.zoom >= DETAIL_ZOOM) {
            drawDetail(g, mc, nearest);
        }

        /*
         * Boxes already taken this frame, by place icons, the player and the
         * compass. Labels are only drawn where they stay clear of these.
         */
        java.util.List<int[]> taken = new java.util.ArrayList<>();
        // Icon and player boxes go into taken first, so neither region labels nor name tags are
        // drawn over them.
        java.util.List<MapClient.Shown> shown = this.visiblePlaces();
        for (MapClient.Shown p : shown) {
            int x = (int) Math.round(this.sx(p.x()));
            int y = (int) Math.round(this.sy(p.z()));
            taken.add(new int[] {x - 9, y - 9, x + 9, y + 9});
        }
        if (mc.player != null) {
            int x = (int) Math.round(this.sx(mc.player.getX()));
            int y = (int) Math.round(this.sy(mc.player.getZ()));
            taken.add(new int[] {x - 12, y - 12, x + 12, y + 12});
        }
        taken.add(this.compass());
        // drawnTags is rebuilt every frame from the labels and place tags actually drawn, in
        // drawing order.
        this.drawnTags.clear();
        if (land != null) {
            // Region labels run before places, so they claim space first; a place name tag that
            // would touch one is skipped.
            labels(g, land, taken);
        }

        Component hover = this.places(g, shown, mouseX, mouseY, taken);
        if (mc.player != null) {
            Minimap.arrow(g, (float) this.sx(mc.player.getX()), (float) this.sy(mc.player.getZ()),
                    mc.player.getYRot(), 1.0F);
        }
        if (this.tempest && land == null) {
            g.centeredText(this.font, Component.translatable("map.pelvanor_tempest.drawing"),
                    (int) this.cx(), (int) this.cy() - 4, 0xFF3A2812);
        }
        g.disableScissor();

        /* The compass rose, drawn after the scissor comes off. */
        g.blit(RenderPipelines.GUI_TEXTURED, MapStyle.COMPASS,
                this.mx0 + 4, this.my1 - 68, 0.0F, 0.0F, 64, 64, 64, 64);

        frame(g);
        this.title(g);
        this.panel(g, mouseX, mouseY);
        if (hover != null) {
            g.setTooltipForNextFrame(hover, mouseX, mouseY);
        }
    }

    /**
     * Draw the visible part of a texture whose texels are {@code bpt} blocks
     * across, with its corner at world ({@code ox}, {@code oz}).
     */
    private void texture(GuiGraphicsExtractor g, DynamicTexture tex, GpuSampler sampler,
                         double ox, double oz, double bpt, int w, int h) {
        double s = this.zoom * bpt;
        double tx = this.sx(ox);
        double ty = this.sy(oz);
        /* Only the texels the map field can show. */
        int i0 = Mth.clamp((int) Math.floor((this.mx0 - tx) / s), 0, w);
        int i1 = Mth.clamp((int) Math.ceil((this.mx1 - tx) / s), 0, w);
        int j0 = Mth.clamp((int) Math.floor((this.my0 - ty) / s), 0, h);
        int j1 = Mth.clamp((int) Math.ceil((this.my1 - ty) / s), 0, h);
        if (i1 <= i0 || j1 <= j0) {
            return;
        }
        g.pose().pushMatrix();
        g.pose().translate((float) tx, (float) ty);
        g.pose().scale((float) s, (float) s);
        // The pose is scaled to one unit per texel, so the vertex rectangle is in texel indices
        // and the UVs are the same range as fractions of the texture.
        g.blit(tex.getTextureView(), sampler, i0, j0, i1, j1,
                (float) i0 / w, (float) i1 / w, (float) j0 / h, (float) j1 / h);
        g.pose().popMatrix();
    }

    /**
     * Tile the 256-texel sea texture across the part of the world the map
     * field shows.
     */
    private void openSea(GuiGraphicsExtractor g, MapLand.Land land, GpuSampler sampler, double bpt) {
        double span = 256.0D * bpt;
        double ox = land.originX();
        double oz = land.originZ();
        // Tile indices are counted from the land origin and may be negative; a0..a1 and b0..b1 are
        // inclusive, so every tile touching the field is drawn, including partly visible ones.
        int a0 = (int) Math.floor((this.viewX - (this.cx() - this.mx0) / this.zoom - ox) / span);
        int a1 = (int) Math.floor((this.viewX + (this.mx1 - this.cx()) / this.zoom - ox) / span);
        int b0 = (int) Math.floor((this.viewZ - (this.cy() - this.my0) / this.zoom - oz) / span);
        int b1 = (int) Math.floor((this.viewZ + (this.my1 - this.cy()) / this.zoom - oz) / span);
        for (int b = b0; b <= b1; b++) {
            for (int a = a0; a <= a1; a++) {
                texture(g, land.sea(), sampler, ox + a * span, oz + b * span, bpt, 256, 256);
            }
        }
    }

    /**
     * Draw the block close-up around the view centre, re-centring it when it
     * is unset, when the view has moved far from it, or every ten ticks.
     */
    private void drawDetail(GuiGraphicsExtractor g, Minecraft mc, GpuSampler nearest) {
        if (detail == null) {
            detail = new BlockWindow("world map close-up", DETAIL_SIZE, false, 0);
        }
        int cx = Mth.floor(this.viewX);
        int cz = Mth.floor(this.viewZ);
        int tick = mc.player == null ? 0 : mc.player.tickCount;
        // The view counts as far once its centre drifts more than 64 blocks (DETAIL_SIZE / 8) from
        // the close-up's centre at x0 + 256.
        boolean far = Math.abs(cx - (detail.x0() + DETAIL_SIZE / 2)) > DETAIL_SIZE / 8
                || Math.abs(cz - (detail.z0() + DETAIL_SIZE / 2)) > DETAIL_SIZE / 8;
        // A close-up whose x0 is Integer.MIN_VALUE is treated as never centred. Otherwise it
        // re-centres on a move or every 10 player ticks.
        if (detail.x0() == Integer.MIN_VALUE || far || tick - this.detailTick >= 10) {
            /* Centred on the chunk grid. */
            detail.centre(cx & ~15, cz & ~15, false);
            this.detailTick = tick;
        }
        texture(g, detail.texture(), nearest,
                detail.x0(), detail.z0(), 1.0D, DETAIL_SIZE, DETAIL_SIZE);
    }

    /**
     * Put place names on the land at the scales they are meant for, trying a
     * few offsets around each and dropping any that would overlap something
     * already drawn or lies off the map field.
     */
    private void labels(GuiGraphicsExtractor g, MapLand.Land land, java.util.List<int[]> taken) {
        double bpp = this.blocksPerPixel();
        for (MapLand.Label l : land.labels()) {
            if (bpp > l.maxBlocksPerPixel()) {
                continue;
            }
            int x = (int) Math.round(this.sx(l.x()));
            int y = (int) Math.round(this.sy(l.z()));
            Component text = Component.translatable(l.key());
            // The 14 pixels of padding match the text being drawn 7 pixels in from the plate's
            // left edge.
            int tw = this.font.width(text) + 14;
            int th = 14;
            int[] r = null;
            for (int[] d : new int[][] {
                    /* centred, then above and below, then to either side */
                    {0, 0}, {0, -16}, {0, 16}, {0, -30}, {0, 30},
                    {tw / 2 + 12, 0}, {-tw / 2 - 12, 0},
                    {tw / 2 + 12, -16}, {-tw / 2 - 12, -16}}) {
                int dx = d[0];
                int dy = d[1];
                // The box is (x0, y0, x1, y1) with the label point at its centre, before the
                // candidate offset.
                int[] c = {x - tw / 2 + dx, y - th / 2 + dy, x - tw / 2 + tw + dx, y - th / 2 + th + dy};
                if (!overlaps(taken, c)) {
                    r = c;
                    break;
                }
            }
            // Labels are only dropped when wholly outside the field; a partly visible one is kept
            // and clipped by the scissor. The box is reserved in taken only once it is drawn.
            if (r == null || r[2] < this.mx0 || r[0] > this.mx1 || r[3] < this.my0 || r[1] > this.my1) {
                continue;
            }
            taken.add(r);
            this.drawnTags.add(r);
            tag(g, r[0], r[1], tw);
            g.text(this.font, text, r[0] + 7, r[1] + 3, 0xFF3A2812, false);
        }
    }

    /** Draw a label plate: fixed end caps with the middle repeated to width. */
    private void tag(GuiGraphicsExtractor g, int x, int y, int tw) {
        g.blit(RenderPipelines.GUI_TEXTURED, MapStyle.TAG, x, y, 0.0F, 0.0F, 5, 14, 32, 14);
        for (int dx = 5; dx < tw - 5; dx += 22) {
            int w = Math.min(22, tw - 5 - dx);
            g.blit(RenderPipelines.GUI_TEXTURED, MapStyle.TAG, x + dx, y, 5.0F, 0.0F, w, 14, 32, 14);
        }
        g.blit(RenderPipelines.GUI_TEXTURED, MapStyle.TAG, x + tw - 5, y, 27.0F, 0.0F, 5, 14, 32, 14);
    }

    /** Whether a label box comes too close to anything already there. */
    private static boolean overlaps(java.util.List<int[]> taken, int[] r) {
        for (int[] t : taken) {
            // Boxes within 2 pixels horizontally or 1 pixel vertically count as overlapping, so
            // tags are always kept at least that far apart.
            if (r[0] < t[2] + 2 && r[2] + 2 > t[0] && r[1] < t[3] + 1 && r[3] + 1 > t[1]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Everything that lands on or near the map field right now, marks first.
     * Lairs are left out when zoomed further out than {@link #LAIR_ZOOM}.
     */
    private java.util.List<MapClient.Shown> visiblePlaces() {
        java.util.List<MapClient.Shown> out = new java.util.ArrayList<>();
        double bpp = this.blocksPerPixel();
        for (MapClient.Shown p : MapClient.marks()) {
            addIfVisible(out, p);
        }
        for (MapClient.Shown p : MapClient.places()) {
            // 6.0 blocks per pixel is the value of LAIR_ZOOM, so lairs show only at zoom 1/6 or
            // closer.
            if (p.kind().equals("lair") && bpp > 6.0) {
                continue;
            }
            addIfVisible(out, p);
        }
        return out;
    }

    private void addIfVisible(java.util.List<MapClient.Shown> out, MapClient.Shown p) {
        int x = (int) Math.round(this.sx(p.x()));
        int y = (int) Math.round(this.sy(p.z()));
        // The 8-pixel slack is half an icon, so icons whose centre lies just outside the field are
        // still kept and drawn clipped.
        if (x < this.mx0 - 8 || x > this.mx1 + 8 || y < this.my0 - 8 || y > this.my1 + 8) {
            return;
        }
        out.add(p);
    }

    /**
     * Draw the place icons, with name tags where they fit when zoomed in, and
     * return the label of the one under the cursor.
     */
    private @Nullable Component places(GuiGraphicsExtractor g, java.util.List<MapClient.Shown> shown,
                                       int mouseX, int mouseY, java.util.List<int[]> taken) {
        Component hover = null;
        for (MapClient.Shown p : shown) {
            int x = (int) Math.round(this.sx(p.x()));
            int y = (int) Math.round(this.sy(p.z()));
            MapIcons.draw(g, p.kind(), x - 8, y - 8, 1);
            // When several icons are under the cursor, the last one drawn sets the tooltip.
            if (Math.abs(mouseX - x) <= 8 && Math.abs(mouseY - y) <= 8) {
                hover = p.label();
            }
            // Name tags appear only at 12 blocks per pixel or closer, i.e. zoom 1/12 and up.
            if (this.blocksPerPixel() <= 12.0D) {
                Component name = p.label();
                int tw = this.font.width(name) + 14;
                // The tag sits from 10 to 24 pixels below the icon centre, clear of the 18-pixel
                // icon box reserved above.
                int[] d = {x - tw / 2, y + 10, x - tw / 2 + tw, y + 24};
                if (!overlaps(taken, d)) {
                    taken.add(d);
                    this.drawnTags.add(d);
                    tag(g, d[0], d[1], tw);
                    g.text(this.font, name, d[0] + 7, d[1] + 3, 0xFF3A2812, false);
                }
            }
        }
        return hover;
    }

    /** Repeat a texture across a rectangle, clipped at its edges. */
    private static void tile(GuiGraphicsExtractor g, Identifier tex, int u, int v, int tw, int th,
                             int texW, int texH, int x0, int y0, int x1, int y1) {
        // The last tile in each row and column is trimmed to the rectangle, so the rectangle is
        // never overdrawn.
        for (int y = y0; y < y1; y += th) {
            for (int x = x0; x < x1; x += tw) {
                g.blit(RenderPipelines.GUI_TEXTURED, tex, x, y, u, v,
                        Math.min(tw, x1 - x), Math.min(th, y1 - y), texW, texH);
            }
        }
    }

    /**
     * Frame the screen: the edges and corners, then the band dividing the map
     * from the panel.
     */
    private void frame(GuiGraphicsExtractor g) {
        int x0 = EDGE;
        int y0 = EDGE;
        int x1 = this.width - EDGE;
        int y1 = this.height - EDGE;
        tile(g, MapStyle.FRAME, 32, 0, 16, FRAME_SIZE, 64, 48, x0, y0, x1, y0 + FRAME_SIZE);
        tile(g, MapStyle.FRAME, 48, 0, 16, FRAME_SIZE, 64, 48, x0, y1 - FRAME_SIZE, x1, y1);
        tile(g, MapStyle.FRAME, 32, 16, 16, FRAME_SIZE, 64, 48, x0, y0, x0 + FRAME_SIZE, y1);
        tile(g, MapStyle.FRAME, 48, 16, 16, FRAME_SIZE, 64, 48, x1 - FRAME_SIZE, y0, x1, y1);
        // The divider between map and panel reuses the right-edge tile, spanning mx1 to mx1 +
        // FRAME_SIZE.
        tile(g, MapStyle.FRAME, 48, 16, 16, FRAME_SIZE, 64, 48, this.mx1, y0, this.mx1 + FRAME_SIZE, y1);

        corner(g, 0, 0, x0, y0);
        corner(g, 16, 0, x1 - FRAME_SIZE, y0);
        corner(g, 0, 16, x0, y1 - FRAME_SIZE);
        corner(g, 16, 16, x1 - FRAME_SIZE, y1 - FRAME_SIZE);
        corner(g, 0, 0, this.mx1, y0);
        corner(g, 0, 16, this.mx1, y1 - FRAME_SIZE);
    }

    private static void corner(GuiGraphicsExtractor g, int u, int v, int x, int y) {
        g.blit(RenderPipelines.GUI_TEXTURED, MapStyle.FRAME, x, y, u, v,
                FRAME_SIZE, FRAME_SIZE, 64, 48);
    }

    /** The title plate on the top edge. */
    private void title(GuiGraphicsExtractor g) {
        int tw = this.font.width(this.title) + 20;
        int x = 26;
        int y = 6;
        g.fill(x - 1, y - 1, x + tw + 1, y + 13, 0xFF1A110A);
        tile(g, MapStyle.FRAME, 0, 32, 16, FRAME_SIZE, 64, 48, x, y, x + tw, y + 12);
        g.outline(x - 1, y - 1, tw + 2, 14, 0xFFC8962C);
        g.text(this.font, this.title, x + 10, y + 2, 0xFFF3CB55, true);
    }

    /** Where the zoom buttons sit: just under the legend keys. */
    private int buttonsY() {
        // This must match the legend loop in panel: a header 18 pixels tall plus one row per
        // legend entry. mouseClicked relies on the same figure.
        return this.my0 + 20 + MapIcons.LEGEND.size() * ROW_HEIGHT + 8;
    }

    /**
     * Where a zoom button goes, side by side under the legend.
     */
    private int buttonX(int k) {
        int w = 60;
        // 60 is the width of three 16-pixel buttons placed 22 apart (16 + 22 * 2), centred in the
        // panel.
        return this.px0 + (PANEL_WIDTH - w) / 2 + k * 22;
    }

    /** The side panel: legend, buttons, waypoint list and cursor readout. */
    private void panel(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        tile(g, MapStyle.FRAME, 0, 32, 16, FRAME_SIZE, 64, 48, this.px0, this.my0, this.px1, this.my1);

        int cx = (this.px0 + this.px1) / 2;
        int y = this.my0 + 6;
        g.centeredText(this.font, Component.translatable("map.pelvanor_tempest.legend"), cx, y, 0xFFF3CB55);
        divider(g, y + 11);

        y += 18;
        for (Map.Entry<String, String> e : MapIcons.LEGEND) {
            MapIcons.draw(g, e.getKey(), this.px0 + 6, y - 4, 1);
            g.text(this.font, Component.translatable(e.getValue()), this.px0 + 26, y, 0xFFE9EFF8, true);
            y += ROW_HEIGHT;
        }

        /* Zoom in, zoom out and centre on the player. */
        int by = this.buttonsY();
        divider(g, by - 6);
        String[] icons = {"zoom_in", "zoom_out", "centre"};
        for (int k = 0; k < 3; k++) {
            int bx = this.buttonX(k);
            boolean over = mouseX >= bx && mouseX < bx + FRAME_SIZE
                    && mouseY >= by && mouseY < by + FRAME_SIZE;
            String icon = icons[k];
            // Only the two zoom buttons have hover icons; the centre button is drawn the same
            // either way.
            if (k < 2 && over) {
                icon += "_hover";
            }
            MapIcons.draw(g, icon, bx, by, 1);
            if (over) {
                g.setTooltipForNextFrame(
                        Component.translatable("map.pelvanor_tempest.button." + icons[k]), mouseX, mouseY);
            }
        }

        /*
         * The waypoints in this world, one a row with an x to remove it, as
         * many as fit above the readout at the foot of the panel.
         */
        y = by + ROW_HEIGHT + 8;
        int ty = this.my1 - 30;
        // The list is shown only if a header and at least one row fit above the readout, which
        // starts at my1 - 30.
        if (y + 10 + ROW_HEIGHT <= ty) {
            divider(g, y - 4);
            g.centeredText(this.font, Component.translatable("map.pelvanor_tempest.waypoints"), cx, y + 2, 0xFFF3CB55);

            int limit = waypointLimit();
            java.util.List<Integer> rows = waypointRows(y);
            if (rows.isEmpty()) {
                g.centeredText(this.font,
                        Component.translatable("map.pelvanor_tempest.waypoints.none"),
                        cx, y + 15, 0xFF93A9C6);
            }
            java.util.List<MapMemory.Mark> all = MapMarks.waypoints();
            for (int r = 0; r < rows.size(); r++) {
                // Rows hold indices into the full waypoint list, not into this world's subset. The
                // name and the removal both take that full index.
                MapMemory.Mark wp = all.get(rows.get(r));
                int ry = y + 14 + r * ROW_HEIGHT;

                MapIcons.draw(g, "waypoint", this.px0 + 4, ry - 4, 1);
                String wname = MapClient.waypointName(wp, rows.get(r)).getString();
                String shown = this.font.plainSubstrByWidth(wname, PANEL_WIDTH - 40);
                boolean overName = mouseX >= this.px0 + 4 && mouseX < this.px1 - 14
                        && mouseY >= ry - 4 && mouseY < ry + 12;
                g.text(this.font, shown, this.px0 + 22, ry, overName ? 0xFFF3CB55 : 0xFFE9EFF8, true);

                boolean overX = mouseX >= this.px1 - 12 && mouseX < this.px1 - 2
                        && mouseY >= ry - 2 && mouseY < ry + 10;
                g.text(this.font, "\u00d7", this.px1 - 10, ry, overX ? 0xFFFF8A80 : 0xFF93A9C6, true);
                if (overX) {
                    g.setTooltipForNextFrame(
                            Component.translatable("map.pelvanor_tempest.waypoint.remove"), mouseX, mouseY);
                }
            }

            /* A hint line on how to add one, where there is room. */
            if (rows.isEmpty() || rows.size() < limit) {
                // With no rows, the hint goes one row down plus 2 pixels, below the placeholder
                // text.
                int hy = y + 14 + ROW_HEIGHT * Math.max(1, rows.size()) + (rows.isEmpty() ? 2 : 0);
                if (hy + 9 <= ty) {
                    g.centeredText(this.font,
                            Component.translatable("map.pelvanor_tempest.waypoint.hint"), cx, hy, 0xFF93A9C6);
                }
            }
        }

        /* The region and block coordinates under the cursor. */
        if (mouseX >= this.mx0 && mouseX < this.mx1 && mouseY >= this.my0 && mouseY < this.my1) {
            int wx = Mth.floor(this.viewX + (mouseX - this.cx()) / this.zoom);
            int wz = Mth.floor(this.viewZ + (mouseY - this.cy()) / this.zoom);
            Component where = this.regionAt(wx, wz);
            if (where != null) {
                g.centeredText(this.font, where, cx, ty, 0xFFE9EFF8);
            }
            g.centeredText(this.font, Component.literal(wx + ", " + wz), cx, ty + 10, 0xFF93A9C6);
        }
        /* The scale: blocks per pixel, or pixels per block when closer. */
        double bpp = this.blocksPerPixel();
        String scale = bpp >= 1.0D
                ? Component.translatable("map.pelvanor_tempest.scale", Math.round(bpp)).getString()
                : Component.translatable("map.pelvanor_tempest.scale_close", Math.round(this.zoom)).getString();
        g.centeredText(this.font, Component.literal(scale), cx, ty + 20, 0xFF93A9C6);
    }

    /** Row count from which the hint line is no longer shown. */
    private static int waypointLimit() {
        return 32;
    }

    /**
     * The rows the waypoint list has room for, as indices into all stored
     * waypoints, keeping only those in this world.
     */
    private java.util.List<Integer> waypointRows(int y) {
        java.util.List<Integer> out = new java.util.ArrayList<>();
        // Room for rows above the readout, less 10 pixels for the hint line. For example, with my1
        // = 300 and y = 150 it is (300 - 30 - 164 - 10) / 16, which is 6 rows.
        int room = (this.my1 - 30 - (y + 14) - 10) / ROW_HEIGHT;
        java.util.List<MapMemory.Mark> all = MapMarks.waypoints();
        for (int i = 0; i < all.size() && out.size() < room; i++) {
            if (MapMarks.here(all.get(i))) {
                out.add(i);
            }
        }
        return out;
    }

    /** Where the waypoint list starts, below the buttons. */
    private int waypointsY() {
        return this.buttonsY() + ROW_HEIGHT + 8;
    }

    /**
     * The name of the continent region under this block, or null off the
     * continent's raster or when this is not the continent.
     */
    private @Nullable Component regionAt(int x, int z) {
        if (!this.tempest) {
            return null;
        }
        var continent = CanonContinent.INSTANCE;
        double[] raster = continent.raster();
        // raster is read as width, height (both in pixels), origin x, origin z and blocks per
        // pixel. Blocks off that grid have no region.
        int i = (int) Math.floor((x - raster[2]) / raster[4]);
        int j = (int) Math.floor((z - raster[3]) / raster[4]);
        if (i < 0 || j < 0 || i >= raster[0] || j >= raster[1]) {
            return null;
        }
        String id = continent.regions().get(continent.regionAtPixel(i, j));
        return Component.translatable("map.pelvanor_tempest.region." + id);
    }

    /** The hairline between the panel's groups. */
    private void divider(GuiGraphicsExtractor g, int y) {
        int x0 = this.px0 + 8;
        int x1 = this.px1 - 8;
        int c = (this.px0 + this.px1) / 2;
        g.fill(x0, y, x1, y + 1, 0xFFC8962C);
        g.fill(c - 1, y - 1, c + 2, y + 2, 0xFFF3CB55);
        g.fill(c, y - 2, c + 1, y + 3, 0xFFF3CB55);
    }

    /*
     * ---------------------------------------------------------------------
     * Input
     * ---------------------------------------------------------------------
     */

    private boolean overMap(double x, double y) {
        return x >= this.mx0 && x < this.mx1 && y >= this.my0 && y < this.my1;
    }

    /**
     * Step the target zoom by a factor, turning the view about the screen
     * point ({@code sx}, {@code sy}).
     */
    public void zoomBy(double factor, double sx, double sy) {
        // Only the target is clamped here; zoom reaches it through ease over the following frames.
        this.target = Mth.clamp(this.target * factor, this.minZoom(), MAX_ZOOM);
        this.anchorSX = sx;
        this.anchorSY = sy;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY != 0.0D && this.overMap(mouseX, mouseY)) {
            // One scroll step multiplies the target by 1.25 in or 0.8 out, turning about the
            // cursor.
            this.zoomBy(Math.pow(1.25D, scrollY), mouseX, mouseY);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() == 0) {
            int by = this.buttonsY();
            for (int k = 0; k < 3; k++) {
                int bx = this.buttonX(k);
                if (event.x() >= bx && event.x() < bx + FRAME_SIZE
                        && event.y() >= by && event.y() < by + FRAME_SIZE) {
                    play(ModSounds.UI_OPEN);
                    if (k == 0) {
                        this.zoomBy(2.0D, this.cx(), this.cy());
                    } else if (k == 1) {
                        this.zoomBy(0.5D, this.cx(), this.cy());
                    } else {
                        this.centreOnPlayer();
                    }
                    return true;
                }
            }

            /*
             * Waypoint rows: the x removes one, the name centres the view on
             * it.
             */
            int y = this.waypointsY();
            // These bounds repeat the layout in panel, so clicks land on the rows as drawn.
            // waypointsY must stay equal to the y computed there.
            if (y + 10 + ROW_HEIGHT <= this.my1 - 30) {
                java.util.List<Integer> rows = this.waypointRows(y);
                for (int r = 0; r < rows.size(); r++) {
                    int ry = y + 14 + r * ROW_HEIGHT;
                    if (event.x() < this.px0 || event.x() >= this.px1
                            || event.y() < ry - 4 || event.y() >= ry + 12) {
                        continue;
                    }
                    MapMemory.Mark wp = MapMarks.waypoints().get(rows.get(r));
                    play(ModSounds.UI_OPEN);
                    if (event.x() >= this.px1 - 12 && event.x() < this.px1 - 2) {
                        MapClient.removeWaypoint(rows.get(r));
                    } else if (event.x() >= this.px0 + 4 && event.x() < this.px1 - 14) {
                        // The view is set without clamping here; extractRenderState clamps it on
                        // the next frame.
                        this.viewX = wp.x() + 0.5D;
                        this.viewZ = wp.z() + 0.5D;
                    }
                    return true;
                }
            }

            if (this.overMap(event.x(), event.y())) {
                this.dragging = true;
                return true;
            }
        }
        if (event.button() == 1 && this.overMap(event.x(), event.y())) {
            this.addWaypointAt(event.x(), event.y());
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Add a waypoint at the world position under a screen point, at the
     * player's height.
     */
    public void addWaypointAt(double sx, double sy) {
        int x = Mth.floor(this.viewX + (sx - this.cx()) / this.zoom);
        int z = Mth.floor(this.viewZ + (sy - this.cy()) / this.zoom);
        var p = Minecraft.getInstance().player;
        // With no player, the waypoint gets height 64.
        int y = p == null ? 64 : p.getBlockY();
        // The new waypoint's number is one more than the waypoints in this world, so numbering
        // follows the list shown in the panel.
        long here = MapMarks.waypoints().stream().filter(MapMarks::here).count();
        MapClient.addWaypoint(
                Component.translatable("map.pelvanor_tempest.waypoint.name", here + 1).getString(),
                x, y, z);
        play(ModSounds.UI_OPEN);
    }

    /** The screen point a block lands on under the current view. */
    public double[] screenOf(double x, double z) {
        return new double[] {this.sx(x), this.sy(z)};
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (this.dragging) {
            this.viewX -= dx / this.zoom;
            this.viewZ -= dy / this.zoom;
            this.clampView();
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any button release ends a drag.
        this.dragging = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        /* The key that opens the map also closes it. */
        if (MapClient.KEY.matches(event)) {
            this.onClose();
            return true;
        }
        int key = event.key();
        // Both period and W zoom in by a factor of 2 about the field's centre.
        if (key == InputConstants.KEY_PERIOD || key == InputConstants.KEY_W) {
            this.zoomBy(2.0D, this.cx(), this.cy());
            return true;
        }
        if (key == InputConstants.KEY_MINUS) {
            this.zoomBy(0.5D, this.cx(), this.cy());
            return true;
        }
        if (key == InputConstants.KEY_COMMA) {
            this.centreOnPlayer();
            return true;
        }
        return super.keyPressed(event);
    }

    private void centreOnPlayer() {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) {
            return;
        }
        this.viewX = p.getX();
        this.viewZ = p.getZ();
    }

    /* ---------------------------------------------------------------------
     * Session
     * ---------------------------------------------------------------------*/

    /** Play the closing sound and close. */
    @Override
    public void onClose() {
        play(ModSounds.UI_CLOSE);
        super.onClose();
    }

    /** The world keeps running while the map is open. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Play a UI sound at a low pitch. */
    private static void play(SoundEvent sound) {
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(sound, 1.0F, 0.6F));
    }
}
