/*
 * Defines every skill as an enum constant holding its lang id, its kind, its own display colour
 * and flags for channelling and passivity, plus a cost and cooldown read from the balance table
 * while each constant is built. The constants are constructed during the enum's class
 * initialization, so the balance lookup and its missing-entry check run once, the first time Skill
 * is touched. Lang keys for skills and their kinds are built from the id and from the kind's name,
 * and byId turns an id string back into its constant.
 */
package com.pelvanor.tempest.skill;

import org.jspecify.annotations.Nullable;

/** The catalogue of skills. The id is the lang key and the key into the balance table; the kind
 *  carries a display colour. Every non-passive skill must have a cost and cooldown in the balance
 *  table; passive skills may have none and cannot be slotted. */
public enum Skill {
    /**
     * A three-argument constant is cast once and can be slotted, and its id must have a balance
     * entry or class initialization fails. The id string, not the constant name, is what nameKey,
     * descKey and byId use, so renaming the constant keeps "heal" resolving to it, while changing
     * the id string changes both its lang key and its balance lookup.
     */
    HEAL("heal", Kind.HOLY, 0xFFE9A0),
    HOLY_FIELD("holy_field", Kind.HOLY, 0xFFD65A),
    /**
     * The fourth argument true makes this the only channelled skill in the list: it is held rather
     * than cast once, yet it is not passive, so it still needs a balance entry and stays
     * slottable.
     */
    DISINTEGRATION("disintegration", Kind.HOLY, 0xFFF4C0, true),
    MELT_SLASH("melt_slash", Kind.ART, 0xF4F0FF),
    HOLY_CANNON("holy_cannon", Kind.HOLY, 0xFFF0B8),
    AURA_SLASH("aura_slash", Kind.ART, 0xE8E0D0),
    HOLY_BELL("holy_bell", Kind.HOLY, 0xFFD878),
    MAGIC_BARRIER("magic_barrier", Kind.MAGIC, 0xFFC870),
    RESURRECTION("resurrection", Kind.HOLY, 0xFFF6E0),
    HYDRAULIC_PROPULSION("hydraulic_propulsion", Kind.EXTRA, 0x7FD0FF),
    POISON_BREATH("poison_breath", Kind.INTRINSIC, 0x8AB43A),
    PARALYZING_BREATH("paralyzing_breath", Kind.INTRINSIC, 0xD8B040),
    INSTANTMOVE("instantmove", Kind.ART, 0xC8D0B0),
    FUSION("fusion", Kind.EXTRA, 0x3A5AC8),
    EARTH_MANIPULATION("earth_manipulation", Kind.EXTRA, 0xC89A4A),
    DEATH_MARCH("death_march", Kind.ART, 0xB8A040),
    THUNDER_BREATH("thunder_breath", Kind.INTRINSIC, 0x6A4AE0),
    MULTILAYER_BARRIER("multilayer_barrier", Kind.EXTRA, 0xD8A8FF),
    DRAGON_EYE("dragon_eye", Kind.INTRINSIC, 0xFFC23A),
    STONE_SHOT("stone_shot", Kind.MAGIC, 0xB8A890),
    EARTH_LOCK("earth_lock", Kind.MAGIC, 0x9A8A70),
    STARVEIN_COMMUNION("starvein_communion", Kind.ART, 0xC8E070),
    STARFANG_CANNON("starfang_cannon", Kind.ART, 0xF0C860),
    /**
     * The colour given here belongs to the skill and is independent of Kind.color; for example,
     * PREDATOR carries 0x3AB89A while its kind UNIQUE carries 0xD08AFF.
     */
    PREDATOR("predator", Kind.UNIQUE, 0x3AB89A),
    BLACK_LIGHTNING("black_lightning", Kind.EXTRA, 0x8A6CFF),
    BEELZEBUB("beelzebub", Kind.ULTIMATE, 0x2AE08A),
    UNIVERSAL_BARRIER("universal_barrier", Kind.ULTIMATE, 0xBFE8FF),
    STORM_DRAGON("storm_dragon", Kind.ULTIMATE, 0x7AA8C8),
    WATER_BLADE("water_blade", Kind.ART, 0x4FB8FF),
    STICKY_THREAD("sticky_thread", Kind.INTRINSIC, 0xE8E8F0),
    SPATIAL_MOTION("spatial_motion", Kind.EXTRA, 0xB06CFF),
    ULTRASOUND("ultrasound", Kind.INTRINSIC, 0x9FB4C8),
    STEALTH("stealth", Kind.EXTRA, 0x8DC05A),
    GOBLIN_RIDER("goblin_rider", Kind.INTRINSIC, 0x6A58C8),
    BERSERK("berserk", Kind.INTRINSIC, 0xE04030),
    IRON_WALL("iron_wall", Kind.EXTRA, 0xB0B8C8),
    MEAT_CRUSHER("meat_crusher", Kind.ART, 0xC87050),
    STARVED("starved", Kind.UNIQUE, 0xC08A55),
    CHAOS_EATER("chaos_eater", Kind.ART, 0x7A9A3A),
    VORTEX_CRASH("vortex_crash", Kind.ART, 0x3FAE9E),
    DRAGON_BREATH("dragon_breath", Kind.INTRINSIC, 0xFF8A2A),
    TIDAL_WAVE("tidal_wave", Kind.EXTRA, 0x3A8AFF),
    DRAGON_DIVE("dragon_dive", Kind.ART, 0x2FB9A8),
    DRAGON_FEAR("dragon_fear", Kind.INTRINSIC, 0xE0B040),
    DRAGON_BODY("dragon_body", Kind.INTRINSIC, 0x3FA8E0),
    DRACONIC_BLAST("draconic_blast", Kind.ART, 0xFFB43A),
    BLACK_FLAME("black_flame", Kind.EXTRA, 0xB02A40),
    OBORO("oboro", Kind.ART, 0xE8E4F0),
    HELL_FLARE("hell_flare", Kind.ART, 0xE0404A),
    BODY_DOUBLE("body_double", Kind.EXTRA, 0x5A4A8A),
    COERCION("coercion", Kind.INTRINSIC, 0x6A58C8),
    DEATH_STORM("death_storm", Kind.ART, 0x5A48E8),
    SHADOW_MOTION("shadow_motion", Kind.INTRINSIC, 0x4A3A8A),
    ORE_SENSE("ore_sense", Kind.INTRINSIC, 0x7FE0FF),
    MASTER_SMITH("master_smith", Kind.EXTRA, 0xD08A3A),
    HERO_MAJESTY("hero_majesty", Kind.EXTRA, 0xFFD24A),
    THUNDER_HEAVEN_EARTH("thunder_heaven_earth", Kind.ART, 0xFFE870),
    SPIRIT_ARROW("spirit_arrow", Kind.MAGIC, 0x9FE08A),
    WIND_STEP("wind_step", Kind.MAGIC, 0xC8F0E0),
    ARROW_STORM("arrow_storm", Kind.ART, 0x7FC870),
    WIND_CHAKRAM("wind_chakram", Kind.ART, 0xB8F0D0),
    BEASTIFICATION("beastification", Kind.INTRINSIC, 0xE8A030),
    LION_ROAR("lion_roar", Kind.ART, 0xF0C050),
    BEAST_CLAW("beast_claw", Kind.ART, 0xFF9A3A),
    ROARING_LION_PUNCH("roaring_lion_punch", Kind.ART, 0xFFC040),
    GALE("gale", Kind.INTRINSIC, 0xDCEBFF),
    FEATHER_STORM("feather_storm", Kind.INTRINSIC, 0xC3A8F0),
    SKY_TEMPEST("sky_tempest", Kind.MAGIC, 0x9AB8FF),
    GARUDA_CLAW("garuda_claw", Kind.ART, 0xD0B8FF),
    BLOOD_DRAIN("blood_drain", Kind.INTRINSIC, 0xC0203C),
    MIST_FORM("mist_form", Kind.INTRINSIC, 0xB04060),
    BLOOD_MOON("blood_moon", Kind.INTRINSIC, 0xFF3050),
    BLOOD_RAY("blood_ray", Kind.ART, 0xE01A3A),
    ROSA_ESPADA("rosa_espada", Kind.ART, 0xFF4A6A),
    FLOWING_WATER_SLASH("flowing_water_slash", Kind.ART, 0xB8D8F0),
    OGRE_FLAME("ogre_flame", Kind.ART, 0xFF5A20),
    AIRFLIGHT("airflight", Kind.ART, 0xFFC8A0),
    VOICE_CANNON("voice_cannon", Kind.INTRINSIC, 0xC8D0E0),
    FLIGHT_RUN("flight_run", Kind.ART, 0xD8F0FF),
    SMALL_FORM("small_form", Kind.INTRINSIC, 0x6A6080),
    WIND_CUTTER("wind_cutter", Kind.MAGIC, 0x9FE8B0),
    ESCAPE("escape", Kind.MAGIC, 0xD8FFE0),
    TORNADO_BLADE("tornado_blade", Kind.MAGIC, 0x7FD8A0),
    MANA_BULLET("mana_bullet", Kind.ART, 0xFFE8B0),
    LEOPARD_FANG_PALM("leopard_fang_palm", Kind.ART, 0xFF7A2A),
    SNAKE_EYE("snake_eye", Kind.EXTRA, 0x7AE05A),
    MANA_JAMMING("mana_jamming", Kind.INTRINSIC, 0xB8A8E0),
    CELESTIAL_EYE("celestial_eye", Kind.EXTRA, 0xFFE8A0),
    AIR_SHUT("air_shut", Kind.MAGIC, 0xC8F0FF),
    CHARM("charm", Kind.INTRINSIC, 0xE0305A),
    PARALYZE("paralyze", Kind.INTRINSIC, 0xC0203C),
    BLOOD_RAISE("blood_raise", Kind.INTRINSIC, 0x8A0A1A),
    THUNDERING_RUSH("thundering_rush", Kind.ART, 0xD8A050),
    MOONFALL_HOWL("moonfall_howl", Kind.ART, 0xC8D8FF),
    CLOUDSTEP("cloudstep", Kind.ART, 0xE8F4FF),
    PEGASUS_KNIGHT("pegasus_knight", Kind.ART, 0xF0E8D0),
    RAISE_DEAD("raise_dead", Kind.MAGIC, 0x8FE0C0),
    MIASMA("miasma", Kind.MAGIC, 0x5A6A4A),
    DEATH_PALADIN("death_paladin", Kind.MAGIC, 0x8FA6D8),
    CURSE_BIND("curse_bind", Kind.MAGIC, 0x6A8AA8),
    ENTANGLE("entangle", Kind.MAGIC, 0x4FA84A),
    BLESSING("blessing", Kind.MAGIC, 0x9AE070),
    AERIAL_BLADE("aerial_blade", Kind.MAGIC, 0xB8F0C8),
    INVISIBLE_BLADE("invisible_blade", Kind.MAGIC, 0xD8FFE8),
    FAIRY_DUST("fairy_dust", Kind.INTRINSIC, 0xFF8FD8),
    LABYRINTH("labyrinth", Kind.UNIQUE, 0xFFC0F0),
    ELEMENTAL_BARRAGE("elemental_barrage", Kind.MAGIC, 0x8FF0FF),
    LABYRINTH_PRISON("labyrinth_prison", Kind.UNIQUE, 0xFF9AE0),
    TEMPTATION("temptation", Kind.UNIQUE, 0x9A3CE0),
    GRAVITY_COLLAPSE("gravity_collapse", Kind.MAGIC, 0x6A2AB0),
    NUCLEAR_CANNON("nuclear_cannon", Kind.MAGIC, 0xFF5A2A),
    MENTAL_CRUSH("mental_crush", Kind.MAGIC, 0xB05AE0),
    DEATH_STREAK("death_streak", Kind.MAGIC, 0xE8E0FF),
    EARTHSHAKER("earthshaker", Kind.ART, 0xA8794E),
    HURL("hurl", Kind.INTRINSIC, 0xC89A6A),
    TITAN_FORM("titan_form", Kind.INTRINSIC, 0xD8A060),
    HARDENING("hardening", Kind.INTRINSIC, 0x8A7A6A),
    MAELSTROM_BUSTER("maelstrom_buster", Kind.ART, 0x7AA8C8),
    FOX_FIRE("fox_fire", Kind.INTRINSIC, 0xFF8A2E),
    MIRAGE("mirage", Kind.EXTRA, 0xFFB060),
    TAIL_BEASTS("tail_beasts", Kind.INTRINSIC, 0xFF6A1E),
    NINE_TAIL_STRIKE("nine_tail_strike", Kind.ART, 0xB8A8FF),
    VENOM_STING("venom_sting", Kind.INTRINSIC, 0x3CC8B4),
    BODY_ARMOR("body_armor", Kind.INTRINSIC, 0x5A9A8A),
    WASP_SWARM("wasp_swarm", Kind.INTRINSIC, 0xF0C020),
    VOID_FIST("void_fist", Kind.ART, 0x5A2A8A),
    SLEEPING_MAGIC("sleeping_magic", Kind.MAGIC, 0xC8A8FF),
    PLANT_WHISPER("plant_whisper", Kind.INTRINSIC, 0x6FCF5A),
    WIND_PROTECT("wind_protect", Kind.MAGIC, 0xB8F0C8),
    ARMY_MOVE("army_move", Kind.MAGIC, 0x9AE070),
    CONFUSION("confusion", Kind.MAGIC, 0xFFB0D8),
    SPIRITUAL_DOMINATION("spiritual_domination", Kind.EXTRA, 0x7FE8D8),
    FIREBALL("fireball", Kind.MAGIC, 0xC0302A),
    MATERIAL_CREATION("material_creation", Kind.INTRINSIC, 0x6A4A9A),
    EARTH_SOUL_MAGIC("earth_soul_magic", Kind.MAGIC, 0xC8B89A),
    BEAST_UNIFICATION("beast_unification", Kind.INTRINSIC, 0xE8E0FF),
    DISTORTION_FIELD("distortion_field", Kind.ART, 0x9AD8FF),
    GODSPEED("godspeed", Kind.ART, 0xE8F4FF),
    ACID_SHELL("acid_shell", Kind.MAGIC, 0xB8E04A),
    DAY_NIGHT_INVERSION("day_night_inversion", Kind.MAGIC, 0xF0E0A0),
    BOULDER_HURL("boulder_hurl", Kind.INTRINSIC, 0xA8794E),
    NINEFOLD_REND("ninefold_rend", Kind.ART, 0xB8A8FF),
    GLIMMER_BURST("glimmer_burst", Kind.MAGIC, 0xFFF0B0),
    SUMMON_SYLPHIDE("summon_sylphide", Kind.MAGIC, 0xB8F0D8),
    SUMMON_WAR_GNOME("summon_war_gnome", Kind.MAGIC, 0xC8A060),
    GRAVE_MUSTER("grave_muster", Kind.MAGIC, 0x8AE0B0),
    TWOFOLD_STING("twofold_sting", Kind.ART, 0xD04A8A),
    // ━━━ Passive skills ━━━
    THOUGHT_ACCELERATION("thought_acceleration", Kind.EXTRA, 0x8FC8FF, false, true),
    /**
     * Passing false, true marks the skill passive: the constructor accepts a missing balance
     * entry, cost and cooldown then fall back to 0, and slottable() returns false.
     */
    SELF_REGENERATION("self_regeneration", Kind.INTRINSIC, 0x5AE0A0, false, true),
    MALICE_PERCEPTION("malice_perception", Kind.EXTRA, 0xE04A4A, false, true),
    STRENGTHEN("strengthen", Kind.INTRINSIC, 0xE8904A, false, true),
    CORROSION("corrosion", Kind.INTRINSIC, 0xB8A040, false, true),
    ARMOR_FUSION("armor_fusion", Kind.EXTRA, 0xA87060, false, true),
    SCALE_ARMOR("scale_armor", Kind.INTRINSIC, 0x4FB88A, false, true),
    ULTRA_SENSE("ultra_sense", Kind.INTRINSIC, 0xA8E0FF, false, true),
    DRAGON_SCALES("dragon_scales", Kind.INTRINSIC, 0x3FC0B0, false, true),
    MAGIC_RESISTANCE("magic_resistance", Kind.INTRINSIC, 0xC8B8FF, false, true),
    HEAT_SOURCE_PERCEPTION("heat_source_perception", Kind.EXTRA, 0xFF7A3A, false, true),
    ULTRA_SMELL("ultra_smell", Kind.INTRINSIC, 0xC8A870, false, true),
    PACK_BOND("pack_bond", Kind.INTRINSIC, 0x7A68D8, false, true),
    TALON_HANDS("talon_hands", Kind.INTRINSIC, 0xD0A8F0, false, true),
    PARALLEL_THOUGHT("parallel_thought", Kind.EXTRA, 0xB070E0, false, true),
    BEAST_DOMINATION("beast_domination", Kind.INTRINSIC, 0xE8E0F0, false, true),
    EXOSKELETON("exoskeleton", Kind.INTRINSIC, 0x8AA0A8, false, true),
    /**
     * This constant and FLAME_TRANSFORMATION use the three-argument constructor even though they
     * come after the passive heading, so both are non-passive and slottable, and both need balance
     * entries.
     */
    MAGIC_SENSE("magic_sense", Kind.EXTRA, 0x7FE6FF),
    FLAME_TRANSFORMATION("flame_transformation", Kind.INTRINSIC, 0xFF7A2A);

    /** Skill kind, with its display colour. */
    public enum Kind {
        /**
         * Renaming a constant changes its lang key, because nameKey lowercases name(); for example
         * ULTIMATE gives skill.pelvanor_tempest.kind.ultimate.
         */
        INTRINSIC(0x8FC8FF), EXTRA(0x86E89A), UNIQUE(0xD08AFF), ULTIMATE(0xFF4A4A),
        HOLY(0xFFE08A),
        MAGIC(0xFF8FD0),
        ART(0xFFB060);

        /**
         * Colour of the kind as a whole; it is stored separately from each skill's own color
         * field, and this enum never combines the two.
         */
        public final int color;
        Kind(int color) { this.color = color; }
        /** {@code skill.pelvanor_tempest.kind.<name>} — lang key of the kind's name. */
        public String nameKey() { return "skill.pelvanor_tempest.kind." + name().toLowerCase(); }
    }

    /**
     * id is the key used by Balance.skill, nameKey and byId; kind gives the category and its
     * colour; color is the skill's own tint.
     */
    public final String id; public final Kind kind; public final int color;
    /**
     * Both values are copied once as ints when the constant is built, so later changes to the
     * balance table do not reach these fields.
     */
    public final int cost; public final int cooldown;   // from the balance table; 0 for passives without an entry
    /** Held (channeled) rather than cast once. */
    public final boolean channel;
    /**
     * When true, a missing balance entry is allowed and slottable() reports false.
     */
    public final boolean passive;

    /**
     * Defaults channel and passive to false, which the constructor treats as a skill that must
     * have a balance entry.
     */
    Skill(String id, Kind kind, int color) { this(id, kind, color, false); }

    /**
     * Defaults passive to false; only DISINTEGRATION uses this form directly.
     */
    Skill(String id, Kind kind, int color, boolean channel) { this(id, kind, color, channel, false); }

    /**
     * Runs once per constant, in declaration order, during Skill's static initialization.
     */
    Skill(String id, Kind kind, int color, boolean channel, boolean passive) {
        this.id = id; this.kind = kind; this.color = color;
        // Balance.skill returns null when the id has no entry, and the check below decides whether
        // that is fatal.
        Balance.Costs costs = Balance.skill(id);
        // Throwing from an enum constructor aborts Skill's class initialization: the first access
        // raises ExceptionInInitializerError and later accesses raise NoClassDefFoundError. A
        // single non-passive skill without an entry therefore makes the whole enum unusable.
        if (costs == null && !passive) throw new IllegalStateException("No cost and cooldown for skill " + id + " in the balance table");
        // A passive skill that does have an entry keeps its listed cost and cooldown; only a
        // missing entry gives 0.
        this.cost = costs == null ? 0 : costs.cost();
        this.cooldown = costs == null ? 0 : costs.cooldown();
        this.channel = channel;
        this.passive = passive;
    }

    /**
     * Depends only on passive, so a channelled skill such as DISINTEGRATION can still be slotted.
     */
    public boolean slottable() { return !passive; }

    /** {@code skill.pelvanor_tempest.<id>}. */
    public String nameKey() { return "skill.pelvanor_tempest." + id; }
    /**
     * For example, HEAL gives skill.pelvanor_tempest.heal.desc.
     */
    public String descKey() { return nameKey() + ".desc"; }

    /**
     * Searches values() linearly, and values() allocates a fresh array on every call. Matching is
     * exact and case-sensitive, so "heal" returns HEAL while "Heal" returns null.
     */
    public static @Nullable Skill byId(@Nullable String id) {
        // Null and empty input return null before the search starts.
        if (id == null || id.isEmpty()) return null;
        // If two constants ever shared an id, the one declared first would be returned.
        for (Skill s : values()) if (s.id.equals(id)) return s;
        // An unknown id also gives null, so callers must handle null for any string that did not
        // come from a constant's id.
        return null;
    }
}
