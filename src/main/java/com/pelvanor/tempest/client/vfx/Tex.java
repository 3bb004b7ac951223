/*
 * Catalogs the textures used by skill visuals: each constant maps a file under textures/vfx/ to an
 * identifier, a sprite-sheet grid size and a repeat flag. Render types are built on demand through
 * VfxRender and cached per constant, per blend mode and per variant flag. frame() turns a frame
 * index into a UV rectangle inside the sheet, so an animated effect can step through the cells of
 * a grid-4 sheet by passing its own counter.
 */
package com.pelvanor.tempest.client.vfx;

import com.pelvanor.tempest.PelvanorTempest;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public enum Tex {
    GLOW("glow"),
    GLOW_CORE("glow_core"),
    FLARE("flare"),
    SPARKLE("sparkle"),
    RING_SOFT("ring_soft"),
    RING_SHARP("ring_sharp"),
    SHOCKWAVE("shockwave"),
    BEAM("beam_soft", 1, true),
    BEAM_ENERGY("beam_energy", 1, true),
    RAYS("rays", 1, true),
    ORB("orb"),
    ENERGY("energy_noise", 1, true),
    HEX("hex_shield", 1, true),
    HALO("halo"),
    LIGHT_ARROW("light_arrow"),
    BEAM_CORE("beam_core", 1, true),
    BEAM_GLOW("beam_glow", 1, true),
    HOLY_FACET("holy_facet", 1, true),
    IRON_PLATE("iron_plate", 1, true),
    CIRCLE_HOLY("circle_holy"),
    CIRCLE_ARCANE("circle_arcane"),
    CIRCLE_DEMON("circle_demon"),
    CIRCLE_DRAGON("circle_dragon"),
    CIRCLE_NATURE("circle_nature"),
    CIRCLE_NECRO("circle_necro"),
    CIRCLE_MAZE("circle_maze"),
    RUNE_BAND("rune_band", 1, true),
    CIRCLE_STORM("circle_storm"),
    CIRCLE_GLUTTONY("circle_gluttony"),
    CIRCLE_BLOOD("circle_blood"),
    CIRCLE_SPIRIT("circle_spirit"),
    EYE("eye_sigil"),
    DRAGON_EYE("dragon_eye"),
    CROWN("crown_sigil"),
    FLARE_CIRCLE("flare_circle"),
    FLARE_CIRCLE_GLOW("flare_circle_glow"),
    SPELL_NUCLEAR_OUTER("spell_nuclear_outer"),
    SPELL_NUCLEAR_OUTER_GLOW("spell_nuclear_outer_glow"),
    SPELL_NUCLEAR_INNER("spell_nuclear_inner"),
    SPELL_NUCLEAR_INNER_GLOW("spell_nuclear_inner_glow"),
    SPELL_DRAIN_OUTER("spell_drain_outer"),
    SPELL_DRAIN_OUTER_GLOW("spell_drain_outer_glow"),
    SPELL_DRAIN_INNER("spell_drain_inner"),
    SPELL_DRAIN_INNER_GLOW("spell_drain_inner_glow"),
    SPELL_BLIZZARD_OUTER("spell_blizzard_outer"),
    SPELL_BLIZZARD_OUTER_GLOW("spell_blizzard_outer_glow"),
    SPELL_BLIZZARD_INNER("spell_blizzard_inner"),
    SPELL_BLIZZARD_INNER_GLOW("spell_blizzard_inner_glow"),
    DRAGON_EYE_BODY("dragon_eye_body"),
    FIRE("fire_sheet", 4, false),
    FIRE_COLOR("fire_color_sheet", 4, false),
    WISP("wisp_sheet", 4, false),
    EXPLOSION("explosion_sheet", 4, false),
    SMOKE("smoke_sheet", 4, false),
    SPARK("spark"),
    STREAK("spark_streak"),
    VOID_SWIRL("void_swirl"),
    VOID_CORE("void_core"),
    STREAM("stream", 1, true),
    TENDRIL("tendril", 1, true),
    SCORCH("scorch"),
    SOUL("soul_wisp_sheet", 4, false),
    SKULL("skull"),
    BLACK_FLAME("black_flame_sheet", 4, false),
    BLACK_FLAME_GLOW("black_flame_glow_sheet", 4, false),
    BLACK_FLAME_BALL("black_flame_ball_sheet", 4, false),
    BLACK_FLAME_BALL_GLOW("black_flame_ball_glow_sheet", 4, false),
    FLAME_WALL("flame_wall", 1, true),
    FLAME_WALL_GLOW("flame_wall_glow", 1, true),
    FIREBALL("fireball_sheet", 4, false),
    SMOKE_PLUME("smoke_plume_sheet", 4, false),
    VOID_DISC("void_disc"),
    SPLASH("splash_sheet", 4, false),
    WAVE("wave", 1, true),
    WATER_CRESCENT("water_crescent"),
    DROPLET("droplet"),
    RIPPLE("ripple"),
    WIND("wind_streak", 1, true),
    GUST("gust"),
    TORNADO("tornado", 1, true),
    FEATHER("feather"),
    LEAF("leaf"),
    PETAL("petal"),
    VINE("vine", 1, true),
    ROCKS("rock_sheet", 4, false),
    CRACK("crack"),
    CRACK_GLOW("crack_glow"),
    BLOOD("blood_stream", 1, true),
    BLOOD_DROP("blood_drop"),
    MOON("moon"),
    BATS("bat_sheet", 2, false),
    WEB("web"),
    THREAD("thread", 1, true),
    CLAW("claw"),
    SLASH("slash"),
    RIFT("portal_rift"),
    KATANA_TRAIL("katana_trail"),
    KATANA_TRAIL_BODY("katana_trail_body"),
    CUT_MARK("cut_mark"),
    DISINTEGRATION_PILLAR("disintegration_pillar", 1, true),
    DISINTEGRATION_BEAM("disintegration_beam", 1, true),
    LION("lion_head"),
    ROSE("rose"),
    CHAKRAM("chakram"),
    DRAGON_HEAD("dragon_head"),
    MAZE_PANEL("maze_panel"),
    MAZE_PANEL_B("maze_panel_b"),
    MELT_CRESCENT("melt_crescent"),
    VELDORA_HEAD("veldora_head"),
    DRAGON_SCALES("dragon_scales", 1, true),
    DRAGON_WING("dragon_wing"),
    MEAT_CRUSHER("meat_crusher"),
    MEAT_CRUSHER_GLOW("meat_crusher_glow"),
    DRAGON_HEAD_BACK("dragon_head_back"),
    FLAME_STREAK("flame_streak", 1, true),
    LION_MANE_BACK("lion_mane_back"),
    BLADE_ARC("blade_arc"),
    DEAD_GRASP("dead_grasp"),
    FOX_TAIL("fox_tail"),
    GARUDA_WINGS("garuda_wings"),
    WATER_DRAGON_HEAD("water_dragon_head"),
    DRAGON_CLAW("dragon_claw"),
    ROSE_PETAL("rose_petal"),
    VELDORA_HEAD_BACK("veldora_head_back"),
    LION_HEAD_SIDE("lion_head_side"),
    WATER_DRAGON_HEAD_BACK("water_dragon_head_back"),
    WAIL_FACE("wail_face"),
    WAIL_FACE_GLOW("wail_face_glow"),
    WRAITH_HEAD("wraith_head"),
    WRAITH_HEAD_GLOW("wraith_head_glow"),
    QUAKE_CLEAVER("quake_cleaver"),
    QUAKE_CLEAVER_GLOW("quake_cleaver_glow"),
    ROCK_FACE("rock_face", 1, true),
    MAZE_BRICK("maze_brick", 1, true),
    HEART("heart"),
    CHAFF("chaff");

    /**
     * Built by PelvanorTempest.id from the file name, so "glow" becomes the path
     * textures/vfx/glow.png.
     */
    final Identifier id;
    /**
     * Cells per side of the sheet: 1 for a single image, 2 or 4 for sheets, giving 1, 4 or 16
     * frames.
     */
    final int grid;
    final boolean repeat;
    boolean loaded;

    /**
     * Each pair of cache slots is indexed 0 for variant false and 1 for variant true; a slot stays
     * null until its getter is first called.
     */
    private final @Nullable RenderType[] additive = new RenderType[2];
    private final @Nullable RenderType[] translucent = new RenderType[2];
    private final @Nullable RenderType[] over = new RenderType[2];
    private final @Nullable RenderType[] top = new RenderType[2];
    private @Nullable RenderType solid;
    private @Nullable RenderType solidBehind;

    /**
     * Defaults to a single-cell texture with the repeat flag off.
     */
    Tex(String file) {
        this(file, 1, false);
    }

    Tex(String file, int grid, boolean repeat) {
        this.id = PelvanorTempest.id("textures/vfx/" + file + ".png");
        this.grid = grid;
        this.repeat = repeat;
    }

    /**
     * Builds the render type through VfxRender.type with true and "add" on the first call for this
     * variant, then returns the same cached instance on every later call.
     */
    RenderType additive(boolean variant) {
        int i = variant ? 1 : 0;
        if (this.additive[i] == null) this.additive[i] = VfxRender.type(this, true, "add", variant);
        return this.additive[i];
    }

    /**
     * Same caching pattern as additive, but passes false and "under" to VfxRender.type.
     */
    RenderType translucent(boolean variant) {
        int i = variant ? 1 : 0;
        if (this.translucent[i] == null) this.translucent[i] = VfxRender.type(this, false, "under", variant);
        return this.translucent[i];
    }

    /**
     * Same caching pattern, passing false and "over".
     */
    RenderType over(boolean variant) {
        int i = variant ? 1 : 0;
        if (this.over[i] == null) this.over[i] = VfxRender.type(this, false, "over", variant);
        return this.over[i];
    }

    /**
     * Same caching pattern, passing true and "top".
     */
    RenderType top(boolean variant) {
        int i = variant ? 1 : 0;
        if (this.top[i] == null) this.top[i] = VfxRender.type(this, true, "top", variant);
        return this.top[i];
    }

    /**
     * Single cached instance with no variant, built by VfxRender.solid on first use.
     */
    RenderType solid() {
        if (this.solid == null) this.solid = VfxRender.solid(this);
        return this.solid;
    }

    RenderType solidBehind() {
        if (this.solidBehind == null) this.solidBehind = VfxRender.solidBehind(this);
        return this.solidBehind;
    }

    /**
     * Number of cells in the sheet, for example 16 for a grid of 4 and 1 for a plain texture.
     */
    public int frames() {
        return this.grid * this.grid;
    }

    /**
     * Whole-texture UV rectangle as {u0, v0, u1, v1}.
     */
    public static final float[] FULL = {0f, 0f, 1f, 1f};

    /**
     * Returns {u0, v0, u1, v1} for one cell, reading cells left to right and then top to bottom;
     * for single-cell textures the shared FULL array is returned on every call, so writing to it
     * would change it for every caller.
     */
    public float[] frame(int index) {
        if (this.grid == 1) return FULL;
        // floorMod wraps any index, negative ones included, into the valid range: on a grid of 4,
        // index 17 becomes 1 and index -1 becomes 15.
        int n = Math.floorMod(index, this.grid * this.grid);
        float cell = 1f / this.grid;
        // Column times cell width gives u and row times cell height gives v: cell 1 of a grid-4
        // sheet gives {0.25, 0, 0.5, 0.25}, and cell 15 gives {0.75, 0.75, 1, 1}.
        float u = (n % this.grid) * cell;
        float v = (n / this.grid) * cell;
        return new float[]{u, v, u + cell, v + cell};
    }
}
