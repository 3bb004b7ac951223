/*
 * Builds a fixed catalogue of sound events. Every public constant comes from a static initializer
 * that registers a new SoundEvent in the game's sound-event registry, so all of them exist once
 * the class is first initialized, added in the order they are declared. Single cues go through
 * sound, which derives both the registry key and the event's own location from one path string.
 * Grouped cues go through takes, which calls sound three times with numbered paths. register
 * forces that initialization and then calls TempestSoundTypes.load, and playTo sends any of these
 * events to one player's connection.
 */
package com.pelvanor.tempest;

import com.pelvanor.tempest.art.TempestSoundTypes;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * Declarative sound catalogue. Every cue the mod plays is a named constant
 * here, registered under the mod's namespace.
 */
public final class ModSounds {

    /**
     * All members are static, so no instance is ever needed; class initialization alone performs
     * every registration.
     */
    private ModSounds() {}

    /**
     * Like every constant below, this field is assigned once during class initialization.
     * sound("music.menu") registers the event under the id built from "music.menu" and returns
     * that same registered instance, so reading the field gives the registry entry. A separately
     * created SoundEvent with the same id would not be that entry.
     */
    public static final SoundEvent MUSIC_MENU = sound("music.menu");

    /**
     * Path strings mostly match the lowercased field name but not always: INSTANTMOVE uses
     * "instantmove" and STARVEIN uses "starvein". The string literal, not the field name, is what
     * the registry and the client see.
     */
    public static final SoundEvent HOLY_CANNON = sound("holy_cannon");
    public static final SoundEvent AURA_SLASH = sound("aura_slash");
    public static final SoundEvent HOLY_BELL = sound("holy_bell");
    public static final SoundEvent RESURRECTION = sound("resurrection");
    public static final SoundEvent POISON_BREATH = sound("poison_breath");
    public static final SoundEvent INSTANTMOVE = sound("instantmove");
    public static final SoundEvent DEATH_MARCH = sound("death_march");
    public static final SoundEvent DRAGON_EYE = sound("dragon_eye");
    public static final SoundEvent STONE_SHOT = sound("stone_shot");
    public static final SoundEvent STARVEIN = sound("starvein");
    public static final SoundEvent STARFANG = sound("starfang");

    /**
     * Declaration order is registration order, because initializers run top to bottom.
     * WATER_FLOW_CUT therefore enters the registry right after STARFANG and before OGRE_FLAME, and
     * moving, inserting or deleting a line changes the sequence in which entries are added.
     */
    public static final SoundEvent WATER_FLOW_CUT = sound("water_flow_cut");
    public static final SoundEvent OGRE_FLAME = sound("ogre_flame");
    public static final SoundEvent AIRFLIGHT_LIFT = sound("airflight_lift");
    public static final SoundEvent VOICE_CANNON = sound("voice_cannon");
    public static final SoundEvent FLIGHT_RUN = sound("flight_run");
    public static final SoundEvent SMALL_FORM = sound("small_form");
    public static final SoundEvent WIND_CUTTER = sound("wind_cutter");
    public static final SoundEvent ESCAPE_FOLD = sound("escape_fold");
    public static final SoundEvent TORNADO_BLADE = sound("tornado_blade");
    public static final SoundEvent MANA_BULLET = sound("mana_bullet");
    public static final SoundEvent LEOPARD_PALM = sound("leopard_palm");
    public static final SoundEvent SNAKE_EYE = sound("snake_eye");
    public static final SoundEvent MANA_JAMMING = sound("mana_jamming");
    public static final SoundEvent CELESTIAL_EYE = sound("celestial_eye");
    public static final SoundEvent AIR_SHUT = sound("air_shut");
    public static final SoundEvent CHARM_GAZE = sound("charm_gaze");
    public static final SoundEvent PARALYZE = sound("paralyze");
    public static final SoundEvent BLOOD_RAISE = sound("blood_raise");
    public static final SoundEvent THUNDERING_RUSH = sound("thundering_rush");
    public static final SoundEvent MOONFALL_HOWL = sound("moonfall_howl");
    public static final SoundEvent CLOUDSTEP = sound("cloudstep");
    public static final SoundEvent PEGASUS_CALL = sound("pegasus_call");

    /**
     * Each path has to be unique across the whole class, including the three generated by each
     * takes call, because the registry keys entries on the id and a repeated path would collide
     * with an entry added earlier. If any registration throws, Java reports an
     * ExceptionInInitializerError and the whole class, every constant included, becomes unusable.
     */
    public static final SoundEvent HOLY_HEAL = sound("holy_heal");
    public static final SoundEvent HOLY_FIELD = sound("holy_field");
    public static final SoundEvent HOLY_SMITE = sound("holy_smite");
    public static final SoundEvent MELT_SLASH = sound("melt_slash");
    public static final SoundEvent DEVOUR = sound("devour");
    public static final SoundEvent GULP = sound("gulp");
    public static final SoundEvent SAGE_NOTICE = sound("sage_notice");

    /**
     * Paths may contain dot-separated segments, as in "cutscene.boss_reveal". PelvanorTempest.id
     * receives the full string unchanged, so the dots are part of the one identifier path.
     */
    public static final SoundEvent CUTSCENE_BOSS_REVEAL = sound("cutscene.boss_reveal");
    public static final SoundEvent CUTSCENE_VOICE = sound("cutscene.voice");
    public static final SoundEvent VOID_CHARGE = sound("void_charge");
    public static final SoundEvent BEELZEBUB = sound("beelzebub");
    public static final SoundEvent GRAVITY_CHARGE = sound("gravity_charge");
    public static final SoundEvent GRAVITY_COLLAPSE = sound("gravity_collapse");
    public static final SoundEvent VOID_BURST = sound("void_burst");
    public static final SoundEvent SPATIAL_WARP = sound("spatial_warp");
    public static final SoundEvent BLACK_LIGHTNING_CHARGE = sound("black_lightning_charge");
    public static final SoundEvent BLACK_LIGHTNING = sound("black_lightning");
    public static final SoundEvent LIGHTNING_STRIKE = sound("lightning_strike");
    public static final SoundEvent WIND_GUST = sound("wind_gust");
    public static final SoundEvent WIND_BLADE = sound("wind_blade");
    public static final SoundEvent TORNADO = sound("tornado");
    public static final SoundEvent DEATH_STORM = sound("death_storm");
    public static final SoundEvent WING_FLAP = sound("wing_flap");
    public static final SoundEvent WATER_SLASH = sound("water_slash");
    public static final SoundEvent WATER_SPLASH = sound("water_splash");
    public static final SoundEvent WATER_VORTEX = sound("water_vortex");
    public static final SoundEvent TIDAL_WAVE = sound("tidal_wave");
    public static final SoundEvent QUAKE_CHARGE = sound("quake_charge");
    public static final SoundEvent QUAKE_SLAM = sound("quake_slam");
    public static final SoundEvent STONE_GRIND = sound("stone_grind");
    public static final SoundEvent QUAKE_RUMBLE = sound("quake_rumble");
    public static final SoundEvent STONE_HARDEN = sound("stone_harden");
    public static final SoundEvent TITAN = sound("titan");
    public static final SoundEvent IRON_WALL = sound("iron_wall");
    public static final SoundEvent FORGE = sound("forge");
    public static final SoundEvent AURA_SURGE = sound("aura_surge");
    public static final SoundEvent BARRIER_UP = sound("barrier_up");
    public static final SoundEvent BARRIER_HIT = sound("barrier_hit");
    public static final SoundEvent CARAPACE = sound("carapace");
    public static final SoundEvent BEAST_GROWL = sound("beast_growl");
    public static final SoundEvent DRAGON_ROAR = sound("dragon_roar");
    public static final SoundEvent DRAGON_FEAR = sound("dragon_fear");
    public static final SoundEvent HEARTBEAT = sound("heartbeat");
    public static final SoundEvent BOW_DRAW = sound("bow_draw");
    public static final SoundEvent BEAST_ROAR = sound("beast_roar");
    public static final SoundEvent CLAW_RAKE = sound("claw_rake");
    public static final SoundEvent FANG_SNAP = sound("fang_snap");
    public static final SoundEvent WASP_STING = sound("wasp_sting");
    public static final SoundEvent PIERCE = sound("pierce");
    public static final SoundEvent SWARM = sound("swarm");
    public static final SoundEvent FLAME_CAST = sound("flame_cast");
    public static final SoundEvent BLACK_FLAME_BURST = sound("black_flame_burst");
    public static final SoundEvent HELL_FLARE_CHARGE = sound("hell_flare_charge");
    public static final SoundEvent HELL_FLARE = sound("hell_flare");
    public static final SoundEvent HELL_FLARE_END = sound("hell_flare_end");
    public static final SoundEvent DRAGON_BREATH = sound("dragon_breath");
    public static final SoundEvent FOX_FIRE = sound("fox_fire");
    public static final SoundEvent FOX_BURST = sound("fox_burst");
    public static final SoundEvent DEATH_CHARGE = sound("death_charge");
    public static final SoundEvent DEATH_STREAK = sound("death_streak");
    public static final SoundEvent GRAVE_RISE = sound("grave_rise");
    public static final SoundEvent SOUL_WAIL = sound("soul_wail");
    public static final SoundEvent MIASMA = sound("miasma");
    public static final SoundEvent SOUL_PILLAR = sound("soul_pillar");
    public static final SoundEvent CURSE = sound("curse");
    public static final SoundEvent MIND_CRACK = sound("mind_crack");
    public static final SoundEvent CHARM = sound("charm");
    public static final SoundEvent BLOOD_DRAIN = sound("blood_drain");
    public static final SoundEvent LIFE_DRAIN = sound("life_drain");
    public static final SoundEvent BAT_BURST = sound("bat_burst");
    public static final SoundEvent BLOOD_MOON = sound("blood_moon");
    public static final SoundEvent BLOOD_RAY = sound("blood_ray");
    public static final SoundEvent PETAL_STORM = sound("petal_storm");
    public static final SoundEvent ROSE_SHATTER = sound("rose_shatter");
    public static final SoundEvent VINES = sound("vines");
    public static final SoundEvent NATURE_BLOOM = sound("nature_bloom");
    public static final SoundEvent SPIRIT_ARROW = sound("spirit_arrow");
    public static final SoundEvent SPIRIT_HIT = sound("spirit_hit");
    public static final SoundEvent SPIRIT_RAIN = sound("spirit_rain");
    public static final SoundEvent SENSE_PULSE = sound("sense_pulse");
    public static final SoundEvent FAIRY_DUST = sound("fairy_dust");
    public static final SoundEvent LABYRINTH = sound("labyrinth");
    public static final SoundEvent LABYRINTH_WALLS = sound("labyrinth_walls");
    public static final SoundEvent ELEMENT_SHOT = sound("element_shot");
    public static final SoundEvent UNSEEN_CUT = sound("unseen_cut");
    public static final SoundEvent ILLUSION = sound("illusion");
    public static final SoundEvent SUMMON_RISE = sound("summon_rise");
    public static final SoundEvent SHADOW_SINK = sound("shadow_sink");
    public static final SoundEvent SHADOW_RISE = sound("shadow_rise");
    public static final SoundEvent SHOCKWAVE = sound("shockwave");
    public static final SoundEvent HEAVY_SWING = sound("heavy_swing");
    public static final SoundEvent HEAVY_PUNCH = sound("heavy_punch");
    public static final SoundEvent ULTIMATE_BOOM = sound("ultimate_boom");
    public static final SoundEvent HERO_MAJESTY = sound("hero_majesty");
    public static final SoundEvent STORM_DRAGON = sound("storm_dragon");
    public static final SoundEvent CANNON_CHARGE = sound("cannon_charge");
    public static final SoundEvent CANNON_FIRE = sound("cannon_fire");
    public static final SoundEvent CHAOS_EATER = sound("chaos_eater");
    public static final SoundEvent STARVED = sound("starved");
    public static final SoundEvent ULTRASOUND = sound("ultrasound");
    public static final SoundEvent THREAD_SHOT = sound("thread_shot");
    public static final SoundEvent STEP_SQUELCH = sound("step_squelch");
    public static final SoundEvent STEP_PAW = sound("step_paw");
    public static final SoundEvent STEP_HEAVY = sound("step_heavy");
    public static final SoundEvent STEP_PATTER = sound("step_patter");
    public static final SoundEvent STEP_CLAW = sound("step_claw");
    public static final SoundEvent STEP_TALON = sound("step_talon");
    public static final SoundEvent STEP_BONE = sound("step_bone");
    public static final SoundEvent STEP_CHITIN = sound("step_chitin");
    public static final SoundEvent STEP_HOOF = sound("step_hoof");
    public static final SoundEvent HOVER_AIR = sound("hover_air");
    public static final SoundEvent HOVER_LEAF = sound("hover_leaf");
    public static final SoundEvent HOVER_SOUL = sound("hover_soul");
    public static final SoundEvent HURT_SLIME = sound("hurt_slime");
    public static final SoundEvent DEATH_SLIME = sound("death_slime");
    public static final SoundEvent IDLE_SLIME = sound("idle_slime");
    public static final SoundEvent HURT_WOLF = sound("hurt_wolf");
    public static final SoundEvent DEATH_WOLF = sound("death_wolf");
    public static final SoundEvent IDLE_WOLF = sound("idle_wolf");
    public static final SoundEvent BARK_WOLF = sound("bark_wolf");
    public static final SoundEvent HURT_HEAVY = sound("hurt_heavy");
    public static final SoundEvent DEATH_HEAVY = sound("death_heavy");
    public static final SoundEvent IDLE_HEAVY = sound("idle_heavy");
    public static final SoundEvent HURT_LIZARD = sound("hurt_lizard");
    public static final SoundEvent DEATH_LIZARD = sound("death_lizard");
    public static final SoundEvent IDLE_LIZARD = sound("idle_lizard");
    public static final SoundEvent HURT_BEAST = sound("hurt_beast");
    public static final SoundEvent DEATH_BEAST = sound("death_beast");
    public static final SoundEvent IDLE_BEAST = sound("idle_beast");
    public static final SoundEvent HURT_FOX = sound("hurt_fox");
    public static final SoundEvent DEATH_FOX = sound("death_fox");
    public static final SoundEvent HURT_HARPY = sound("hurt_harpy");
    public static final SoundEvent DEATH_HARPY = sound("death_harpy");
    public static final SoundEvent HURT_BONE = sound("hurt_bone");
    public static final SoundEvent DEATH_BONE = sound("death_bone");
    public static final SoundEvent IDLE_BONE = sound("idle_bone");
    public static final SoundEvent HURT_INSECT = sound("hurt_insect");
    public static final SoundEvent DEATH_INSECT = sound("death_insect");
    public static final SoundEvent IDLE_INSECT = sound("idle_insect");
    public static final SoundEvent HURT_SPIRIT = sound("hurt_spirit");
    public static final SoundEvent DEATH_SPIRIT = sound("death_spirit");
    public static final SoundEvent HURT_DEMON = sound("hurt_demon");
    public static final SoundEvent DEATH_DEMON = sound("death_demon");
    public static final SoundEvent IDLE_DEMON = sound("idle_demon");
    public static final SoundEvent SLEEP_POLLEN = sound("sleep_pollen");
    public static final SoundEvent PLANT_STEP = sound("plant_step");
    public static final SoundEvent WIND_CURTAIN = sound("wind_curtain");
    public static final SoundEvent ARMY_MARCH = sound("army_march");
    public static final SoundEvent CONFUSION_SCENT = sound("confusion_scent");
    public static final SoundEvent CALM_WAVE = sound("calm_wave");
    public static final SoundEvent DARK_FIREBALL = sound("dark_fireball");
    public static final SoundEvent DARK_FIREBALL_BURST = sound("dark_fireball_burst");
    public static final SoundEvent CONJURE_BLADE = sound("conjure_blade");
    public static final SoundEvent STONE_SPEARS = sound("stone_spears");
    public static final SoundEvent BEAST_UNITY = sound("beast_unity");
    public static final SoundEvent DISTORTION_FIELD = sound("distortion_field");
    public static final SoundEvent SONIC_BOOM = sound("sonic_boom");
    public static final SoundEvent ACID_LOB = sound("acid_lob");
    public static final SoundEvent ACID_SIZZLE = sound("acid_sizzle");
    public static final SoundEvent DAY_NIGHT = sound("day_night");
    public static final SoundEvent SLIME_HOP = sound("slime_hop");
    public static final SoundEvent BLADE_HIT = sound("blade_hit");
    public static final SoundEvent SOUL_DRAWN = sound("soul_drawn");
    public static final SoundEvent ARMOUR_STEP = sound("armour_step");
    public static final SoundEvent STONE_HURT = sound("stone_hurt");
    public static final SoundEvent STONE_DEATH = sound("stone_death");
    public static final SoundEvent BEAST_LEAP = sound("beast_leap");
    public static final SoundEvent TIGER_SPARK = sound("tiger_spark");
    public static final SoundEvent PEGASUS_NICKER = sound("pegasus_nicker");
    public static final SoundEvent PEGASUS_SNORT = sound("pegasus_snort");
    public static final SoundEvent PEGASUS_HURT = sound("pegasus_hurt");
    public static final SoundEvent PEGASUS_DEATH = sound("pegasus_death");
    public static final SoundEvent HOOF_KICK = sound("hoof_kick");
    public static final SoundEvent GRAVITY_STOMP = sound("gravity_stomp");
    public static final SoundEvent MOON_FALL = sound("moon_fall");
    public static final SoundEvent SCALE_DEFLECT = sound("scale_deflect");
    public static final SoundEvent REGROW = sound("regrow");
    public static final SoundEvent EVOLVE_READY = sound("evolve_ready");

    // ── Interface ──────────────────────────────────────────────────────────
    public static final SoundEvent UI_TICK = sound("ui.tick");
    /**
     * UI_PAGE through UI_BACK share the "ui." prefix with UI_TICK above. That grouping exists only
     * in the path text, because sound treats every path alike and attaches no category at
     * registration.
     */
    public static final SoundEvent UI_PAGE = sound("ui.page");
    public static final SoundEvent UI_BLIP = sound("ui.blip");
    public static final SoundEvent UI_CONFIRM = sound("ui.confirm");
    public static final SoundEvent UI_BACK = sound("ui.back");

    /** Screen open. */
    public static final SoundEvent UI_OPEN = sound("ui.open");
    /** Screen close. */
    public static final SoundEvent UI_CLOSE = sound("ui.close");
    /**
     * Nothing here ties an event to a SoundSource, so the category is chosen each time an event is
     * played, as playTo does with SoundSource.PLAYERS.
     */
    public static final SoundEvent UI_SELECT = sound("ui.select");
    public static final SoundEvent UI_DENY = sound("ui.deny");
    public static final SoundEvent UI_SKIP = sound("ui.skip");
    public static final SoundEvent UI_QUEST_START = sound("ui.quest_start");
    public static final SoundEvent UI_QUEST_COMPLETE = sound("ui.quest_complete");

    // ── Family: goblin ─────────────────────────────────────────────────────
    // Multi-take: each cue is three numbered takes ("goblin.<cue>.1" to ".3").
    public static final SoundEvent[] GOBLIN_GREETING = takes("greeting");
    /**
     * Each array is a fresh length-three array from takes, filled during class initialization. For
     * example, GOBLIN_LAUGH[0] holds the event for "goblin.laugh.1" and GOBLIN_LAUGH[2] the one
     * for "goblin.laugh.3", so index i maps to take i + 1.
     */
    public static final SoundEvent[] GOBLIN_LAUGH = takes("laugh");
    public static final SoundEvent[] GOBLIN_GRUNT = takes("grunt");
    public static final SoundEvent[] GOBLIN_HURT = takes("hurt");
    public static final SoundEvent[] GOBLIN_DEATH = takes("death");
    public static final SoundEvent[] GOBLIN_CHATTER = takes("chatter");
    public static final SoundEvent[] GOBLIN_ELDER = takes("elder");

    // ── Environment ────────────────────────────────────────────────────────
    /** Cave ambience. */
    public static final SoundEvent AMBIENT_CAVE = sound("ambient.cave");

    /**
     * The five rock events are break, step, place, hit and fall, which are the same five sounds
     * the game's SoundType constructor takes, so one material gets one complete set.
     */
    public static final SoundEvent ROCK_BREAK = sound("block.rock.break");
    public static final SoundEvent ROCK_STEP = sound("block.rock.step");
    public static final SoundEvent ROCK_PLACE = sound("block.rock.place");
    public static final SoundEvent ROCK_HIT = sound("block.rock.hit");
    public static final SoundEvent ROCK_FALL = sound("block.rock.fall");

    /**
     * Same five-event layout under "block.dense_rock.", in the same break, step, place, hit, fall
     * order as the rock set.
     */
    public static final SoundEvent DENSE_ROCK_BREAK = sound("block.dense_rock.break");
    public static final SoundEvent DENSE_ROCK_STEP = sound("block.dense_rock.step");
    public static final SoundEvent DENSE_ROCK_PLACE = sound("block.dense_rock.place");
    public static final SoundEvent DENSE_ROCK_HIT = sound("block.dense_rock.hit");
    public static final SoundEvent DENSE_ROCK_FALL = sound("block.dense_rock.fall");

    /**
     * The underwater paths nest deeper than the field names show. UNDERWATER_ADDITIONS registers
     * "ambient.underwater.loop.additions", and the two rarer variants append ".rare" and
     * ".ultra_rare" to that path.
     */
    public static final SoundEvent UNDERWATER_ENTER = sound("ambient.underwater.enter");
    public static final SoundEvent UNDERWATER_EXIT = sound("ambient.underwater.exit");
    public static final SoundEvent UNDERWATER_LOOP = sound("ambient.underwater.loop");
    public static final SoundEvent UNDERWATER_ADDITIONS = sound("ambient.underwater.loop.additions");
    public static final SoundEvent UNDERWATER_ADDITIONS_RARE = sound("ambient.underwater.loop.additions.rare");
    public static final SoundEvent UNDERWATER_ADDITIONS_ULTRA_RARE = sound("ambient.underwater.loop.additions.ultra_rare");

    /**
     * The lava events use the same "block.<material>.<event>" path form as the block sets above
     * and register like every other single cue.
     */
    public static final SoundEvent LAVA_AMBIENT = sound("block.lava.ambient");
    public static final SoundEvent LAVA_POP = sound("block.lava.pop");
    public static final SoundEvent LAVA_EXTINGUISH = sound("block.lava.extinguish");

    /**
     * Field names here shorten the path: BUBBLE_POP is "block.bubble_column.bubble_pop" and
     * BUBBLE_WHIRLPOOL_INSIDE is "block.bubble_column.whirlpool_inside". Match a constant to its
     * sound by the string, not the name.
     */
    public static final SoundEvent WATER_AMBIENT = sound("block.water.ambient");
    public static final SoundEvent BUBBLE_POP = sound("block.bubble_column.bubble_pop");
    public static final SoundEvent BUBBLE_UPWARDS_AMBIENT = sound("block.bubble_column.upwards_ambient");
    public static final SoundEvent BUBBLE_UPWARDS_INSIDE = sound("block.bubble_column.upwards_inside");
    public static final SoundEvent BUBBLE_WHIRLPOOL_AMBIENT = sound("block.bubble_column.whirlpool_ambient");
    public static final SoundEvent BUBBLE_WHIRLPOOL_INSIDE = sound("block.bubble_column.whirlpool_inside");

    public static final SoundEvent FIRE_AMBIENT = sound("block.fire.ambient");

    /**
     * RAIN and RAIN_ABOVE differ only by the trailing ".above" segment; each is its own registry
     * entry, not a variant of the other.
     */
    public static final SoundEvent RAIN = sound("weather.rain");
    public static final SoundEvent RAIN_ABOVE = sound("weather.rain.above");

    public static final SoundEvent CRYSTAL_CHIME = sound("block.crystal.chime");
    public static final SoundEvent CRYSTAL_RESONATE = sound("block.crystal.resonate");

    // ── Unique: Ifrit ──────────────────────────────────────────────────────
    public static final SoundEvent IFRIT_BLOW_THROUGH = sound("ifrit.blow_through");
    /**
     * These are the last constants in the class, so they are the final entries added during
     * initialization, after every single cue and goblin take above them.
     */
    public static final SoundEvent IFRIT_FLARE_UP = sound("ifrit.flare_up");

    /**
     * The method fills the array by calling sound once per slot, so one call adds three registry
     * entries, in order. The path is "goblin." + cue + "." + (i + 1); for example, takes("grunt")
     * registers "goblin.grunt.1", then ".2", then ".3". The "goblin." prefix is fixed here, so the
     * method only produces goblin paths, and the array length is the one place the take count is
     * set.
     */
    private static SoundEvent[] takes(String cue) {
        SoundEvent[] takes = new SoundEvent[3];
        for (int i = 0; i < takes.length; i++) {
            takes[i] = sound("goblin." + cue + "." + (i + 1));
        }
        return takes;
    }

    /**
     * PelvanorTempest.id(path) is called twice, once for the registry key and once for the event's
     * location, so both always come from the same path. Registry.register returns the value it
     * adds, which is what each constant ends up holding. createVariableRangeEvent makes hearing
     * distance follow the volume the event is played at rather than a fixed range. The method
     * reads no static field of this class, so its result does not depend on how far initialization
     * has got.
     */
    private static SoundEvent sound(String path) {
        return Registry.register(BuiltInRegistries.SOUND_EVENT, PelvanorTempest.id(path),
                SoundEvent.createVariableRangeEvent(PelvanorTempest.id(path)));
    }

    /**
     * Calling this static method first triggers class initialization if it has not already
     * happened, and that runs every constant's registration. Only then does the body run, so
     * TempestSoundTypes.load always executes after every event here is in the registry. If a
     * constant was read earlier, registration has already happened and this call only runs load.
     */
    public static void register() {
        TempestSoundTypes.load();
    }

    /**
     * Play {@code sound} to {@code player} <b>alone</b>, at the player's own position —
     * the packet goes only to that player's connection, so other players don't hear it.
     */
    public static void playTo(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
        // The method builds the packet by hand and sends it on this player's connection only,
        // without going through the level. wrapAsHolder gives the registry holder the packet
        // encodes. The position is the player's coordinates at the moment of the call and stays
        // there if the player moves. SoundSource.PLAYERS puts the sound under the client's players
        // volume category, volume and pitch pass through unchanged, and the player's random
        // supplies the seed for the client's random sound choices.
        player.connection.send(new ClientboundSoundPacket(
                BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound), SoundSource.PLAYERS,
                player.getX(), player.getY(), player.getZ(),
                volume, pitch, player.getRandom().nextLong()));
    }
}
