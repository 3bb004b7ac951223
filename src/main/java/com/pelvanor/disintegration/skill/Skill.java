/*
 * Lists every grantable skill as an enum constant. Each constant carries its own id, category,
 * colour, activation cost, base cooldown and whether it is channelled. The id is the link to the
 * outside: it builds the translation keys, is what byId looks up, and Buffs embeds it in modifier
 * ids. Kind gives each category a colour and name key of its own, separate from the skill's
 * colour.
 */
package com.pelvanor.disintegration.skill;

import org.jspecify.annotations.Nullable;

/**
 * Every skill the power system can grant, with its kind, colour, cost and
 * cooldown. Descriptions are translations under {@link #descKey()}.
 */
public enum Skill {
    /**
     * Arguments are id, kind, RGB colour, cost and base cooldown; HEAL costs 25 with a base
     * cooldown of 200, which at mastery rank 4 shrinks by Mastery.cooldown to 200 × 0.52 = 104.
     */
    HEAL("heal", Kind.HOLY, 0xFFE9A0, 25, 200),
    HOLY_FIELD("holy_field", Kind.HOLY, 0xFFD65A, 60, 600),
    /**
     * The only constant that passes the sixth argument, making it the single channelled skill.
     */
    DISINTEGRATION("disintegration", Kind.HOLY, 0xFFF4C0, 150, 300, true),

    MELT_SLASH("melt_slash", Kind.ART, 0xF4F0FF, 80, 240),
    PREDATOR("predator", Kind.UNIQUE, 0x5EC8FF, 15, 40),
    BLACK_LIGHTNING("black_lightning", Kind.EXTRA, 0x8A6CFF, 45, 140),
    BEELZEBUB("beelzebub", Kind.ULTIMATE, 0x4A5CFF, 120, 400),
    UNIVERSAL_BARRIER("universal_barrier", Kind.ULTIMATE, 0x7FD8FF, 70, 600),
    STORM_DRAGON("storm_dragon", Kind.ULTIMATE, 0x3A4AFF, 150, 1200),
    /**
     * Cheapest and quickest of all skills: cost 10, base cooldown 16.
     */
    WATER_BLADE("water_blade", Kind.ART, 0x4FB8FF, 10, 16),
    STICKY_THREAD("sticky_thread", Kind.INTRINSIC, 0xE8E8F0, 15, 100),
    SPATIAL_MOTION("spatial_motion", Kind.EXTRA, 0xB06CFF, 25, 60),
    ULTRASOUND("ultrasound", Kind.INTRINSIC, 0x9FB4C8, 20, 120),
    STEALTH("stealth", Kind.EXTRA, 0x8DC05A, 25, 400),
    GOBLIN_RIDER("goblin_rider", Kind.INTRINSIC, 0x6A58C8, 60, 1200),
    BERSERK("berserk", Kind.INTRINSIC, 0xE04030, 50, 600),
    IRON_WALL("iron_wall", Kind.EXTRA, 0xB0B8C8, 30, 400),
    MEAT_CRUSHER("meat_crusher", Kind.ART, 0xC87050, 30, 120),
    STARVED("starved", Kind.UNIQUE, 0xC08A55, 50, 400),
    CHAOS_EATER("chaos_eater", Kind.ART, 0x7A9A3A, 80, 500),
    VORTEX_CRASH("vortex_crash", Kind.ART, 0x3FAE9E, 30, 120),

    DRAGON_BREATH("dragon_breath", Kind.INTRINSIC, 0xFF8A2A, 40, 200),
    TIDAL_WAVE("tidal_wave", Kind.EXTRA, 0x3A8AFF, 70, 300),
    DRAGON_DIVE("dragon_dive", Kind.ART, 0x2FB9A8, 50, 200),
    DRAGON_FEAR("dragon_fear", Kind.INTRINSIC, 0xE0B040, 80, 600),
    DRAGON_BODY("dragon_body", Kind.INTRINSIC, 0x3FA8E0, 90, 900),

    DRACONIC_BLAST("draconic_blast", Kind.ART, 0xFFB43A, 50, 160),
    BLACK_FLAME("black_flame", Kind.EXTRA, 0xB02A40, 30, 60),
    OBORO("oboro", Kind.ART, 0xE8E4F0, 45, 160),
    HELL_FLARE("hell_flare", Kind.ART, 0xE0404A, 120, 400),
    BODY_DOUBLE("body_double", Kind.EXTRA, 0x5A4A8A, 60, 600),

    COERCION("coercion", Kind.INTRINSIC, 0x6A58C8, 30, 300),
    DEATH_STORM("death_storm", Kind.ART, 0x5A48E8, 130, 500),
    SHADOW_MOTION("shadow_motion", Kind.INTRINSIC, 0x4A3A8A, 20, 80),
    ORE_SENSE("ore_sense", Kind.INTRINSIC, 0x7FE0FF, 25, 300),
    MASTER_SMITH("master_smith", Kind.EXTRA, 0xD08A3A, 40, 600),
    HERO_MAJESTY("hero_majesty", Kind.EXTRA, 0xFFD24A, 90, 700),
    THUNDER_HEAVEN_EARTH("thunder_heaven_earth", Kind.ART, 0xFFE870, 70, 240),

    SPIRIT_ARROW("spirit_arrow", Kind.MAGIC, 0x9FE08A, 20, 40),
    WIND_STEP("wind_step", Kind.MAGIC, 0xC8F0E0, 20, 80),
    ARROW_STORM("arrow_storm", Kind.ART, 0x7FC870, 90, 400),
    WIND_CHAKRAM("wind_chakram", Kind.ART, 0xB8F0D0, 30, 80),

    BEASTIFICATION("beastification", Kind.INTRINSIC, 0xE8A030, 40, 600),
    LION_ROAR("lion_roar", Kind.ART, 0xF0C050, 110, 500),
    BEAST_CLAW("beast_claw", Kind.ART, 0xFF9A3A, 60, 200),
    ROARING_LION_PUNCH("roaring_lion_punch", Kind.ART, 0xFFC040, 40, 160),

    GALE("gale", Kind.INTRINSIC, 0xDCEBFF, 20, 100),
    FEATHER_STORM("feather_storm", Kind.INTRINSIC, 0xC3A8F0, 35, 120),
    SKY_TEMPEST("sky_tempest", Kind.MAGIC, 0x9AB8FF, 110, 500),
    GARUDA_CLAW("garuda_claw", Kind.ART, 0xD0B8FF, 35, 140),

    BLOOD_DRAIN("blood_drain", Kind.INTRINSIC, 0xC0203C, 20, 100),
    MIST_FORM("mist_form", Kind.INTRINSIC, 0xB04060, 40, 400),
    BLOOD_MOON("blood_moon", Kind.INTRINSIC, 0xFF3050, 110, 600),
    BLOOD_RAY("blood_ray", Kind.ART, 0xE01A3A, 35, 120),
    ROSA_ESPADA("rosa_espada", Kind.ART, 0xFF4A6A, 70, 300),

    RAISE_DEAD("raise_dead", Kind.MAGIC, 0x8FE0C0, 50, 600),
    MIASMA("miasma", Kind.MAGIC, 0x5A6A4A, 50, 300),
    DEATH_PALADIN("death_paladin", Kind.MAGIC, 0x8FA6D8, 120, 1200),
    CURSE_BIND("curse_bind", Kind.MAGIC, 0x6A8AA8, 25, 160),
    ENTANGLE("entangle", Kind.MAGIC, 0x4FA84A, 30, 200),
    BLESSING("blessing", Kind.MAGIC, 0x9AE070, 40, 400),
    AERIAL_BLADE("aerial_blade", Kind.MAGIC, 0xB8F0C8, 70, 160),

    INVISIBLE_BLADE("invisible_blade", Kind.MAGIC, 0xD8FFE8, 60, 200),
    FAIRY_DUST("fairy_dust", Kind.INTRINSIC, 0xFF8FD8, 20, 160),
    /**
     * Longest base cooldown of all skills, 2400.
     */
    LABYRINTH("labyrinth", Kind.UNIQUE, 0xFFC0F0, 60, 2400),
    ELEMENTAL_BARRAGE("elemental_barrage", Kind.MAGIC, 0x8FF0FF, 110, 600),
    LABYRINTH_PRISON("labyrinth_prison", Kind.UNIQUE, 0xFF9AE0, 70, 500),
    TEMPTATION("temptation", Kind.UNIQUE, 0x9A3CE0, 50, 400),
    GRAVITY_COLLAPSE("gravity_collapse", Kind.MAGIC, 0x6A2AB0, 150, 500),
    NUCLEAR_CANNON("nuclear_cannon", Kind.MAGIC, 0xFF5A2A, 80, 300),

    MENTAL_CRUSH("mental_crush", Kind.MAGIC, 0xB05AE0, 25, 120),
    /**
     * Highest cost of all skills, 160.
     */
    DEATH_STREAK("death_streak", Kind.MAGIC, 0xE8E0FF, 160, 900),

    EARTHSHAKER("earthshaker", Kind.ART, 0xA8794E, 35, 160),
    HURL("hurl", Kind.INTRINSIC, 0xC89A6A, 25, 100),
    TITAN_FORM("titan_form", Kind.INTRINSIC, 0xD8A060, 100, 1000),
    HARDENING("hardening", Kind.INTRINSIC, 0x8A7A6A, 50, 800),
    MAELSTROM_BUSTER("maelstrom_buster", Kind.ART, 0x8A6AC8, 110, 500),

    FOX_FIRE("fox_fire", Kind.INTRINSIC, 0xFF8A2E, 25, 60),
    MIRAGE("mirage", Kind.EXTRA, 0xFFB060, 50, 500),
    TAIL_BEASTS("tail_beasts", Kind.INTRINSIC, 0xFF6A1E, 120, 1200),
    NINE_TAIL_STRIKE("nine_tail_strike", Kind.ART, 0xFFA040, 60, 200),

    VENOM_STING("venom_sting", Kind.INTRINSIC, 0x3CC8B4, 20, 60),
    BODY_ARMOR("body_armor", Kind.INTRINSIC, 0x5A9A8A, 35, 500),
    WASP_SWARM("wasp_swarm", Kind.INTRINSIC, 0xF0C020, 90, 600),
    VOID_FIST("void_fist", Kind.ART, 0x5A2A8A, 90, 400),

    MAGIC_SENSE("magic_sense", Kind.EXTRA, 0x7FE6FF, 20, 400);

    /**
     * Each category has its own display colour, distinct from the colours of the skills within it.
     */
    public enum Kind {
        INTRINSIC(0x8FC8FF),EXTRA(0x86E89A),UNIQUE(0xD08AFF),ULTIMATE(0xFF4A4A),HOLY(0xFFE08A),
        MAGIC(0xFF8FD0),ART(0xFFB060);
        public final int color;
        Kind(int color) { this.color = color; }
        /**
         * Built from the constant's name, so ULTIMATE yields "skill.disintegration.kind.ultimate";
         * renaming a constant changes its key.
         */
        public String nameKey() { return "skill.disintegration.kind." + name().toLowerCase(); }
    }

    /**
     * Must stay unique and unchanged: byId resolves skills by it and Buffs builds modifier ids
     * from it.
     */
    public final String id;
    public final Kind kind;
    /** RGB colour. */
    public final int color;
    /** Activation cost. */
    public final int cost;
    /** Base cooldown, before mastery shortens it. */
    public final int cooldown;
    /** Whether the skill is channelled rather than cast once. */
    public final boolean channel;

    /**
     * Every constant except DISINTEGRATION comes through here with channel false.
     */
    Skill(String id, Kind kind, int color, int cost, int cooldown) {
        this(id, kind, color, cost, cooldown, false);
    }

    Skill(String id, Kind kind, int color, int cost, int cooldown, boolean channel) {
        this.id = id;
        this.kind = kind;
        this.color = color;
        this.cost = cost;
        this.cooldown = cooldown;
        this.channel = channel;
    }

    public String nameKey() {
        // For HEAL this gives "skill.disintegration.heal", and descKey adds ".desc".
        return "skill.disintegration." + id;
    }

    public String descKey() {
        return nameKey() + ".desc";
    }

    /**
     * Null or empty input, or an id no constant has, returns null; the match is an exact,
     * case-sensitive scan over all constants.
     */
    public static @Nullable Skill byId(@Nullable String id) {
        if (id == null || id.isEmpty()) return null;
        for (Skill s : values()) if (s.id.equals(id)) return s;
        return null;
    }
}
