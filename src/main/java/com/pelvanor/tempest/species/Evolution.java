package com.pelvanor.tempest.species;

import com.mojang.serialization.Codec;
import com.pelvanor.tempest.ModSounds;
import com.pelvanor.tempest.OverlayDefer;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.config.ServerSettings;
import com.pelvanor.tempest.config.Settings;
import com.pelvanor.tempest.skill.MagiculeFlow;
import com.pelvanor.tempest.skill.Mastery;
import com.pelvanor.tempest.skill.Passives;
import com.pelvanor.tempest.skill.Skill;
import com.pelvanor.tempest.skill.Skills;
import com.pelvanor.tempest.world.magicule.MagiculeDensity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * The tiered species system. Each base species has a line of forms ({@link Form}s) that are walked
 * in order, and a player's place on the line is two numbers: a form {@link #tier} and an
 * {@link #EP} total that fills toward the next form's requirement.
 */
public final class Evolution {
    /** The highest form tier any line reaches. */
    public static final int MAX_TIER = 4;

    /**
     * The version of the lines a player's saved {@link #TIER} is counted against; {@link #migrate} brings
     * older saves up to it.
     */
    public static final int LINES_VERSION = 4;

    /** Saves below this version have their EP converted onto the current scale. */
    static final int EP_SCALE_VERSION = 4;

    /** The live evolution tier. Copied on death so a reached form follows you through the respawn. */
    public static final AttachmentType<Integer> TIER =
            AttachmentRegistry.create(PelvanorTempest.id("evolution"),
                    builder -> builder.persistent(Codec.INT).copyOnDeath()
                            .syncWith(ByteBufCodecs.VAR_INT, AttachmentSyncPredicate.all()));

    /** The live EP. Persistent, and synced to the player alone. */
    public static final AttachmentType<Integer> EP =
            AttachmentRegistry.create(PelvanorTempest.id("existence_points"),
                    builder -> builder.persistent(Codec.INT).copyOnDeath()
                            .syncWith(ByteBufCodecs.VAR_INT, AttachmentSyncPredicate.targetOnly()));

    /** Which revision of the lines this save's {@link #TIER} is counted against; see
     * {@link #LINES_VERSION}. */
    public static final AttachmentType<Integer> LINES =
            AttachmentRegistry.create(PelvanorTempest.id("evolution_lines"),
                    builder -> builder.persistent(Codec.INT).copyOnDeath());

    /**
     * Indexed by tier: entry 0 is the base form. passives() replaces entries in place while the
     * class loads.
     */
    private static final Map<Species, Form[]> FORMS = new EnumMap<>(Species.class);
    private static final Map<Species, Integer> MAGICULES = new EnumMap<>(Species.class);

    /** The perks each tier of a line holds. */
    private static final Map<Species, Set<Species.Perk>[]> PERKS = new EnumMap<>(Species.class);

    /**
     * The tiers at which forms were added to a line, used only to shift saved tiers in
     * migrateTier.
     */
    private static final Map<Species, int[]> INSERTED = new EnumMap<>(Species.class);

    /** The form tiers at which each passive upgrades, per species. */
    private static final Map<Species, Map<Skill, List<Integer>>> UPGRADES;

    static {
        line(Species.HUMAN, 120, first(Skill.HEAL, Skill.HOLY_CANNON),
                form("enlightened").luck(1).skills(Skill.HOLY_FIELD, Skill.AURA_SLASH),
                form("saint").speed(0.05).skills(Skill.DISINTEGRATION, Skill.HOLY_BELL, Skill.MAGIC_BARRIER),
                form("divine_human").speed(0.05).luck(1).skills(Skill.MELT_SLASH, Skill.RESURRECTION));

        // SLIME, VAMPIRE, GIANT and INSECTAR have two evolutions, so their maxTier is 2. DEMON is
        // the only line with four, reaching MAX_TIER.
        line(Species.SLIME, 150, first(Skill.PREDATOR),
                form("demon_slime").scale(0.8f).gain(Species.Perk.FIRE_IMMUNE, Species.Perk.PHYSICAL_NULLIFICATION)
                        .skills(Skill.BEELZEBUB, Skill.UNIVERSAL_BARRIER),
                form("ultimate_slime").scale(0.88f).gain(Species.Perk.FLIGHT).fly(0.06f)
                        .skills(Skill.STORM_DRAGON, Skill.BLACK_LIGHTNING));

        line(Species.GOBLIN, 80, first(Skill.STEALTH, Skill.INSTANTMOVE),
                form("hobgoblin").scale(1.0f).skills(Skill.GOBLIN_RIDER),
                form("ogre").scale(1.03f).skills(Skill.BERSERK, Skill.FUSION),
                form("kijin").scale(1.0f).attackSpeed(0.1).speed(0.1).gain(Species.Perk.PHYSICAL_RESISTANCE)
                        .skills(Skill.BLACK_FLAME));

        line(Species.ORC, 80, first(Skill.IRON_WALL),
                form("high_orc").skills(Skill.MEAT_CRUSHER, Skill.EARTH_MANIPULATION),
                form("orc_lord").scale(1.25f).gain(Species.Perk.SOUL_EATER, Species.Perk.PHYSICAL_RESISTANCE)
                        .skills(Skill.STARVED),
                form("orc_disaster").scale(2.53f).skills(Skill.CHAOS_EATER, Skill.DEATH_MARCH));

        line(Species.LIZARDMAN, 90, first(Skill.VORTEX_CRASH),
                form("dragonewt").gain(Species.Perk.FLIGHT).fly(0.05f)
                        .skills(Skill.DRAGON_BREATH, Skill.THUNDER_BREATH),
                form("true_dragonewt").lose(Species.Perk.COLD_BLOODED).fly(0.06f)
                        .gain(Species.Perk.PHYSICAL_RESISTANCE).skills(Skill.TIDAL_WAVE, Skill.MULTILAYER_BARRIER),
                form("soul_dragon").scale(1.12f).fly(0.07f).skills(Skill.DRAGON_BODY));

        line(Species.DRAGONEWT, 110, first(Skill.DRAGON_BREATH),
                form("dragon_majin").fly(0.065f).skills(Skill.DRACONIC_BLAST, Skill.DRAGON_EYE),
                form("true_dragonewt").fly(0.07f).gain(Species.Perk.PHYSICAL_RESISTANCE)
                        .skills(Skill.DRAGON_DIVE, Skill.STARVEIN_COMMUNION),
                form("divine_dragon").scale(1.15f).gain(Species.Perk.FIRE_IMMUNE).fly(0.075f)
                        .skills(Skill.DRAGON_FEAR, Skill.STARFANG_CANNON));

        // Form ids repeat across lines ("ogre", "kijin", "true_dragonewt"), so forms are always
        // looked up within one species.
        line(Species.KIJIN, 110, first("ogre", Skill.BERSERK),
                form("kijin").scale(1.0f).attackSpeed(0.1).speed(0.1).gain(Species.Perk.PHYSICAL_RESISTANCE)
                        .skills(Skill.BLACK_FLAME, Skill.FLOWING_WATER_SLASH, Skill.OGRE_FLAME),
                form("oni").gain(Species.Perk.DARKVISION).skills(Skill.OBORO, Skill.AIRFLIGHT),
                form("divine_oni").gain(Species.Perk.FIRE_IMMUNE, Species.Perk.PHYSICAL_NULLIFICATION)
                        .skills(Skill.HELL_FLARE, Skill.BODY_DOUBLE));

        line(Species.TEMPEST_WOLF, 110, first("direwolf", Skill.COERCION),
                form("tempest_wolf").scale(1.68f).speed(0.05).gain(Species.Perk.NIGHT_HUNTER)
                        .skills(Skill.SHADOW_MOTION, Skill.VOICE_CANNON, Skill.CLOUDSTEP),
                form("tempest_star_wolf").scale(2.0f).gain(Species.Perk.PHYSICAL_RESISTANCE)
                        .skills(Skill.BLACK_LIGHTNING, Skill.FLIGHT_RUN, Skill.SMALL_FORM),
                form("divine_wolf").scale(2.18f).speed(0.1).gain(Species.Perk.PHYSICAL_NULLIFICATION)
                        .skills(Skill.DEATH_STORM, Skill.BODY_DOUBLE, Skill.MOONFALL_HOWL));

        line(Species.DWARF, 90, first(Skill.ORE_SENSE, Skill.STONE_SHOT),
                form("enlightened_dwarf").mining(0.25).skills(Skill.MASTER_SMITH, Skill.EARTH_LOCK),
                form("dwarf_saint").scale(1.0f).mining(0.15).skills(Skill.HERO_MAJESTY),
                form("high_dwarf").scale(1.05f).mining(0.25)
                        .skills(Skill.THUNDER_HEAVEN_EARTH, Skill.PEGASUS_KNIGHT));

        line(Species.ELF, 140, first(Skill.SPIRIT_ARROW),
                form("enlightened_elf").speed(0.05).skills(Skill.WIND_STEP, Skill.WIND_CUTTER, Skill.ESCAPE),
                form("elf_saint").scale(0.9f).speed(0.05).skills(Skill.ARROW_STORM),
                form("high_elf").scale(0.95f).speed(0.05).luck(1)
                        .skills(Skill.WIND_CHAKRAM, Skill.TORNADO_BLADE));

        line(Species.BEASTMAN, 90, first(Skill.BEASTIFICATION, Skill.MANA_BULLET),
                form("beast_master").skills(Skill.ROARING_LION_PUNCH, Skill.THUNDERING_RUSH),
                form("soul_beast").speed(0.05).skills(Skill.BEAST_CLAW, Skill.LEOPARD_FANG_PALM, Skill.FLIGHT_RUN),
                form("divine_beast").skills(Skill.LION_ROAR, Skill.SNAKE_EYE));

        line(Species.HARPY, 110, first(Skill.GALE, Skill.MANA_JAMMING),
                form("harpy_queen").fly(0.075f).skills(Skill.GARUDA_CLAW),
                form("soul_bird").fly(0.08f).skills(Skill.FEATHER_STORM, Skill.CELESTIAL_EYE, Skill.AIR_SHUT),
                form("divine_bird").fly(0.09f).skills(Skill.SKY_TEMPEST));

        line(Species.VAMPIRE, 130, first(Skill.BLOOD_DRAIN, Skill.CHARM, Skill.PARALYZE),
                form("surmounter").lose(Species.Perk.SUN_WEAKNESS)
                        .skills(Skill.MIST_FORM, Skill.BLOOD_RAY, Skill.SHADOW_MOTION),
                form("high_blood").gain(Species.Perk.FLIGHT).fly(0.055f)
                        .skills(Skill.BLOOD_MOON, Skill.ROSA_ESPADA, Skill.BLOOD_RAISE));

        line(Species.WIGHT, 140, first("skeleton", Skill.CURSE_BIND),
                form("wight").skills(Skill.RAISE_DEAD, Skill.ACID_SHELL),
                form("wight_king").gain(Species.Perk.PHYSICAL_RESISTANCE)
                        .skills(Skill.MIASMA, Skill.DAY_NIGHT_INVERSION),
                form("soul_skeleton").lose(Species.Perk.SUN_WEAKNESS)
                        .gain(Species.Perk.PHYSICAL_NULLIFICATION)
                        .skills(Skill.DEATH_PALADIN, Skill.HEAL, Skill.GRAVE_MUSTER));

        line(Species.DRYAD, 140, first("pixie", Skill.ENTANGLE, Skill.SLEEPING_MAGIC),
                form("dryad").scale(0.86f).speed(0.05).skills(Skill.BLESSING, Skill.PLANT_WHISPER),
                form("dryas_doll_dryad").burning(-1)
                        .skills(Skill.AERIAL_BLADE, Skill.WIND_PROTECT),
                form("elemental_lord").speed(0.05).gain(Species.Perk.PHYSICAL_NULLIFICATION)
                        .skills(Skill.INVISIBLE_BLADE, Skill.ARMY_MOVE, Skill.SUMMON_SYLPHIDE));

        line(Species.FAIRY, 160, first("pixie", Skill.FAIRY_DUST, Skill.CONFUSION),
                form("sylphide").scale(0.5f).fly(0.055f)
                        .skills(Skill.LABYRINTH, Skill.GLIMMER_BURST),
                form("wind_elemental_lord").scale(0.7f).fly(0.06f)
                        .skills(Skill.LABYRINTH_PRISON, Skill.SPIRITUAL_DOMINATION),
                form("elemental_queen").scale(0.86f)
                        .gain(Species.Perk.POISON_IMMUNE, Species.Perk.PHYSICAL_NULLIFICATION).fly(0.065f)
                        .skills(Skill.ELEMENTAL_BARRAGE, Skill.SUMMON_WAR_GNOME));

        line(Species.DEMON, 170, first("lesser_demon", Skill.MENTAL_CRUSH, Skill.FIREBALL),
                form("greater_demon").scale(1.0f).gain(Species.Perk.FLIGHT, Species.Perk.HELLFIRE).fly(0.055f)
                        .fallImmune().skills(Skill.TEMPTATION, Skill.MATERIAL_CREATION),
                form("arch_demon").fly(0.06f).gain(Species.Perk.PHYSICAL_RESISTANCE)
                        .skills(Skill.NUCLEAR_CANNON),
                form("demon_peer").fly(0.07f).gain(Species.Perk.PHYSICAL_NULLIFICATION)
                        .skills(Skill.GRAVITY_COLLAPSE),
                form("devil_lord").fly(0.08f).skills(Skill.DEATH_STREAK));

        line(Species.GIANT, 130, first(Skill.EARTHSHAKER, Skill.BOULDER_HURL),
                form("titan").scale(1.24f).skills(Skill.HURL, Skill.HARDENING),
                form("true_giant").scale(1.19f).gain(Species.Perk.MAGIC_NULLIFICATION)
                        .skills(Skill.TITAN_FORM, Skill.MAELSTROM_BUSTER));

        line(Species.TAILED_BEAST, 130, first("ninehead", Skill.FOX_FIRE),
                form("ninetail").speed(0.05).skills(Skill.MIRAGE, Skill.NINEFOLD_REND),
                form("fox_soul_beast").speed(0.05).skills(Skill.NINE_TAIL_STRIKE, Skill.EARTH_SOUL_MAGIC),
                form("divine_fox").gain(Species.Perk.FIRE_IMMUNE)
                        .skills(Skill.TAIL_BEASTS, Skill.BEAST_UNIFICATION));

        line(Species.INSECTAR, 100, first(Skill.VENOM_STING),
                form("soul_insect").gain(Species.Perk.PHYSICAL_RESISTANCE)
                        .skills(Skill.BODY_ARMOR, Skill.DISTORTION_FIELD, Skill.TWOFOLD_STING),
                form("divine_insect").gain(Species.Perk.POISON_IMMUNE, Species.Perk.FLIGHT).fly(0.06f)
                        .skills(Skill.WASP_SWARM, Skill.VOID_FIST, Skill.GODSPEED));

        // A species with no line makes the class fail to load, so every maxTier, form and aptitude
        // lookup below can rely on an entry.
        for (var s : Species.values()) if (!FORMS.containsKey(s))
            throw new IllegalStateException("No evolution line for " + s);

        // Each inserted tier shifts a saved tier at or above it up by one in migrateTier. DWARF at
        // 2 maps an old tier 2 to 3 and leaves an old tier 1 at 1. Species not listed here keep
        // their saved tier.
        inserted(Species.KIJIN, 0);
        inserted(Species.TEMPEST_WOLF, 0);
        inserted(Species.DEMON, 0);
        inserted(Species.WIGHT, 0);
        inserted(Species.DRYAD, 0);
        inserted(Species.BEASTMAN, 1);
        inserted(Species.HARPY, 1);
        inserted(Species.DRAGONEWT, 1);
        inserted(Species.DWARF, 2); inserted(Species.ELF, 2); inserted(Species.FAIRY, 2); inserted(Species.TAILED_BEAST, 2);

        // The passives each form adds, and the forms at which they upgrade.
        UPGRADES = new EnumMap<>(Species.class);

        // A base form given no id by first() takes the species id, so names like "slime" must
        // match species.id or formIndex throws while the class loads. UPGRADES has to be assigned
        // above before any upgrade call.
        passives(Species.HUMAN, "enlightened", Skill.THOUGHT_ACCELERATION);
        passives(Species.SLIME, "slime", Skill.SELF_REGENERATION);
        upgrade(Species.SLIME, "demon_slime", Skill.SELF_REGENERATION);
        upgrade(Species.SLIME, "ultimate_slime", Skill.SELF_REGENERATION);
        passives(Species.GOBLIN, "goblin", Skill.MALICE_PERCEPTION);
        passives(Species.GOBLIN, "ogre", Skill.STRENGTHEN);
        upgrade(Species.GOBLIN, "kijin", Skill.STRENGTHEN);
        // KIJIN's base form is "ogre", so the same passive is taught at its base and upgraded at
        // tier 1.
        passives(Species.KIJIN, "ogre", Skill.STRENGTHEN); upgrade(Species.KIJIN, "kijin", Skill.STRENGTHEN);
        passives(Species.KIJIN, "oni", Skill.THOUGHT_ACCELERATION);
        passives(Species.ORC, "high_orc", Skill.SELF_REGENERATION);
        passives(Species.ORC, "orc_lord", Skill.CORROSION);
        passives(Species.ORC, "orc_disaster", Skill.ARMOR_FUSION);
        upgrade(Species.ORC, "orc_disaster", Skill.SELF_REGENERATION);
        passives(Species.LIZARDMAN, "lizardman", Skill.SCALE_ARMOR); upgrade(Species.LIZARDMAN, "dragonewt", Skill.SCALE_ARMOR); upgrade(Species.LIZARDMAN, "true_dragonewt", Skill.SCALE_ARMOR);
        passives(Species.LIZARDMAN, "true_dragonewt", Skill.ULTRA_SENSE);
        passives(Species.DRAGONEWT, "dragonewt", Skill.DRAGON_SCALES); upgrade(Species.DRAGONEWT, "true_dragonewt", Skill.DRAGON_SCALES);
        passives(Species.DRAGONEWT, "true_dragonewt", Skill.MAGIC_RESISTANCE, Skill.HEAT_SOURCE_PERCEPTION);
        passives(Species.TEMPEST_WOLF, "direwolf", Skill.ULTRA_SMELL);
        passives(Species.TEMPEST_WOLF, "tempest_wolf", Skill.PACK_BOND);
        passives(Species.BEASTMAN, "beastman", Skill.SELF_REGENERATION);
        passives(Species.HARPY, "harpy_queen", Skill.TALON_HANDS);
        passives(Species.VAMPIRE, "vampire", Skill.SELF_REGENERATION); upgrade(Species.VAMPIRE, "surmounter", Skill.SELF_REGENERATION);
        passives(Species.DEMON, "lesser_demon", Skill.MAGIC_RESISTANCE); passives(Species.DEMON, "demon_peer", Skill.PARALLEL_THOUGHT);
        // An upgrade at the form that teaches the passive already counts at that form, so titan's
        // regeneration starts at upgrade level 1.
        passives(Species.GIANT, "giant", Skill.MAGIC_RESISTANCE); upgrade(Species.GIANT, "true_giant", Skill.MAGIC_RESISTANCE); passives(Species.GIANT, "titan", Skill.SELF_REGENERATION); upgrade(Species.GIANT, "titan", Skill.SELF_REGENERATION);

        passives(Species.TAILED_BEAST, "ninetail", Skill.BEAST_DOMINATION);

        // The first member of the line starts with both of these.
        passives(Species.INSECTAR, "insectar", Skill.ULTRA_SENSE, Skill.EXOSKELETON);
    }

    /** The position of a form in its species' line. */
    private static int formIndex(Species species, String formId) {
        Form[] forms = FORMS.get(species);
        for (int t = 0; t < forms.length; t++) {
            // The first match wins. The class fails to load if a name given to passives or upgrade
            // is missing from the line.
            if (forms[t].id().equals(formId)) return t;
        }
        throw new IllegalStateException("No form " + formId + " in the " + species.id + " line");
    }
    private static void passives(Species species, String formId, Skill... skills) {
        int t = formIndex(species, formId);
        Form base = FORMS.get(species)[t];
        java.util.List<Skill> all = new ArrayList<>(base.skills());
        for (Skill skill : skills) {
            // A non-passive skill is rejected while the class loads.
            if (!skill.passive) {
                throw new IllegalStateException(skill + " is not a passive");
            }
            // A skill already taught at this form is the same passive, not a second one.
            if (!all.contains(skill)) {
                all.add(skill);
            }
        }
        // The form is rebuilt with the extra skills, so skills() reports the passives from this
        // tier on.
        FORMS.get(species)[t] = new Form(base.id(), base.nameKey(), base.scale(), base.flySpeed(), base.gains(), base.loses(), base.traits(), java.util.List.copyOf(all));
    }
    private static void upgrade(Species species, String formId, Skill skill) {
        // Duplicate tiers are kept, and each counts once in passiveTier.
        UPGRADES.computeIfAbsent(species, s -> new EnumMap<>(Skill.class)).computeIfAbsent(skill, k -> new ArrayList<>()).add(formIndex(species, formId));
    }
    public static int passiveTier(Species species, int tier, Skill skill) {
        java.util.Map<Skill, java.util.List<Integer>> bySkill = UPGRADES.get(species);
        java.util.List<Integer> at = bySkill == null ? null : bySkill.get(skill);
        if (at == null) return 0;
        int n = 0;
        // SLIME's regeneration upgrades at 1 and 2, so tier 0 counts 0, tier 1 counts 1 and tier 2
        // counts 2.
        for (int formIdx : at) if (formIdx <= tier) n++;
        return n;
    }
    public static java.util.List<Integer> passiveUpgrades(Species species, Skill skill) {
        java.util.Map<Skill, java.util.List<Integer>> bySkill = UPGRADES.get(species);
        java.util.List<Integer> at = bySkill == null ? null : bySkill.get(skill);
        // The copy is empty when the skill never upgrades for this species.
        return at == null ? java.util.List.of() : java.util.List.copyOf(at);
    }

    private Evolution() {
    }

    public static int maxTier(Species species) {
        return FORMS.get(species).length - 1;
    }

    public static Form form(Species species, int tier) {
        // An out-of-range tier gives the base or the final form, never an exception.
        return FORMS.get(species)[Math.clamp(tier, 0, maxTier(species))];
    }

    public static Form[] forms(Species species) {
        // The array is copied, so callers cannot replace the line's forms; the forms themselves
        // are shared.
        return FORMS.get(species).clone();
    }

    /** A form's name, in the gender's own variant where one exists. */
    public static MutableComponent formName(Form form, @Nullable Gender gender) {
        return Component.translatable(form.nameKey(gender));
    }

    public static boolean namedApart(Species species, Form form) {
        // The base forms of derived lines such as "ogre" or "direwolf" count as named apart, just
        // like any evolution.
        return !form.id().equals(species.id);
    }

    public static MutableComponent formWithLine(Species species, int tier, @Nullable Gender gender) {
        Form form = form(species, tier);
        MutableComponent name = formName(form, gender);
        return namedApart(species, form)
                ? Component.translatable("species.pelvanor_tempest.form_line", name, lineName(species))
                : name;
    }

    /** The name of a species' line. */
    public static MutableComponent lineName(Species species) {
        return Component.translatable("species.pelvanor_tempest.line",
                Component.translatable(species.nameKey()));
    }

    /** A name key with a gender's variant of it where one exists. */
    private static String gendered(String key, @Nullable Gender gender) {
        if (gender == null) return key;
        String own = key + "." + gender.code;
        // The plain key is used when no variant for that gender is listed.
        return GenderedText.KEYS.contains(own) ? own : key;
    }

    /** The perks a species has earned by this tier — its base traits, plus any a form gained,
     * minus any another took away. */
    public static Set<Species.Perk> perks(Species species, int tier) {
        return PERKS.get(species)[Math.clamp(tier, 0, maxTier(species))];
    }

    /** The top speed at this tier: that of the latest form up to it which sets one, or else the
     * species' own base. */
    public static float flySpeed(Species species, int tier) {
        // The loop stops above 0, so the base form's fly speed, always 0, is never read; tier 0
        // falls to species.flySpeed. LIZARDMAN at tier 3 gets 0.07, and DEMON at tier 0 gets its
        // species speed.
        for (int t = Math.clamp(tier, 0, maxTier(species)); t > 0; t--) {
            float speed = form(species, t).flySpeed();
            if (speed > 0) return speed;
        }
        return species.flySpeed;
    }

    /** Whether this form has wings. A form that took flight earlier keeps it through one that does not.
     * The base form qualifies only when it was born able to fly. */
    public static boolean flies(Species species, int tier) {
        // Both are needed: a line that loses FLIGHT is grounded even with a speed set, and a
        // FLIGHT perk with no positive speed does not fly.
        return perks(species, tier).contains(Species.Perk.FLIGHT) && flySpeed(species, tier) > 0;
    }

    public static float scale(Species species, int tier) {
        return form(species, tier).scale();
    }

    /** Every skill a body at this tier has — from each form up to it, in order and without duplicates,
     * with Magic Sense from the first evolution on. */
    public static java.util.List<Skill> skills(Species species, int tier) {
        java.util.List<Skill> out = new ArrayList<>();
        for (int t = 0; t <= Math.clamp(tier, 0, maxTier(species)); t++) {
            for (Skill skill : form(species, t).skills()) {
                if (!out.contains(skill)) out.add(skill);
            }
            // Magic Sense follows form 1's own skills and appears in no tier-0 list.
            if (t == 1 && !out.contains(Skill.MAGIC_SENSE)) out.add(Skill.MAGIC_SENSE);
        }
        return out;
    }

    /** The EP needed to evolve into {@code tier}. */
    public static int epRequired(Species species, int tier) {
        // Requirements are counted from the tier before: evolving into t needs ready EP of t - 1.
        // A tier past the line's end asks for the final form's requirement.
        return tier <= 0 ? 0 : EpScale.ready(species, Math.min(tier, maxTier(species)) - 1);
    }

    /** The magicule pool for this EP, never below that of the tier's entry EP. */
    public static int maxMagicules(Species species, int tier, int ep) {
        // An EP below the tier's entry yields the entry's pool, not a smaller one.
        return EpScale.pool(species, Math.max(ep, EpScale.enter(species, tier)));
    }

    /** The species' magicule aptitude, as set on its line. */
    public static int aptitude(Species species) {
        return MAGICULES.get(species);
    }

    /** The player's current form tier. Never above what their species' line reaches. */
    public static int tier(@Nullable Entity entity) {
        if (entity instanceof Player player) {
            Integer tier = player.getAttached(TIER);
            if (tier == null) return 0;
            Species species = Reincarnation.species(player);
            // With no species the saved tier is only held to MAX_TIER, since no line bounds it.
            return Math.clamp(tier, 0, species == null ? MAX_TIER : maxTier(species));
        }
        return 0;
    }

    /** The player's live EP total. */
    public static int ep(@Nullable Entity entity) {
        if (entity instanceof Player player) {
            Integer ep = player.getAttached(EP);
            return ep == null ? 0 : ep;
        }
        return 0;
    }

    public static boolean canEvolve(Player player) {
        Species species = Reincarnation.species(player);
        int tier = tier(player);
        // A player without a species, or already at the line's last form, never can.
        return species != null && tier < maxTier(species)
                && ep(player) >= epRequired(species, tier + 1);
    }

    /**
     * The id depends on the trait's position in its form, so reordering a form's traits moves its
     * modifiers to other ids. The species is part of the id, so a form id shared by two lines,
     * such as true_dragonewt, never shares modifiers.
     */
    private static Identifier modifierId(Species species, int tier, int index) {
        return PelvanorTempest.id("species/" + species.id + "/t" + tier + "/" + index);
    }

    /** A form in the making. Each setter returns this, so building a form reads as the form does. */
    private static final class FormBuilder {
        final @Nullable String id;
        /**
         * -1 means inherit the previous form's size; a fly of 0 means this form sets no speed and
         * flySpeed looks further back.
         */
        float scale = -1;
        float fly;
        final Set<Species.Perk> gains = EnumSet.noneOf(Species.Perk.class);
        final Set<Species.Perk> loses = EnumSet.noneOf(Species.Perk.class);
        final List<Species.Trait> traits = new ArrayList<>();
        final List<Skill> skills = new ArrayList<>();

        FormBuilder(@Nullable String id) {
            this.id = id;
        }

        FormBuilder add(Holder<Attribute> attribute, double amount, AttributeModifier.Operation op) {
            traits.add(new Species.Trait(attribute, amount, op));
            return this;
        }

        FormBuilder attackSpeed(double v) {
            return add(Attributes.ATTACK_SPEED, v, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        }

        FormBuilder speed(double v) {
            // ADD_MULTIPLIED_BASE adds the amount times the base value, so 0.05 is 5% of base
            // speed.
            return add(Attributes.MOVEMENT_SPEED, v, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        }

        FormBuilder mining(double v) {
            return add(Attributes.BLOCK_BREAK_SPEED, v, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        }

        FormBuilder luck(double v) {
            return add(Attributes.LUCK, v, AttributeModifier.Operation.ADD_VALUE);
        }

        FormBuilder burning(double v) {
            return add(Attributes.BURNING_TIME, v, AttributeModifier.Operation.ADD_VALUE);
        }

        FormBuilder fallImmune() {
            // ADD_MULTIPLIED_TOTAL scales the total by 1 + amount, so -1 brings fall damage to
            // zero.
            return add(Attributes.FALL_DAMAGE_MULTIPLIER, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        }

        FormBuilder scale(float v) {
            scale = v;
            return this;
        }

        FormBuilder fly(float v) {
            fly = v;
            return this;
        }

        FormBuilder gain(Species.Perk... perks) {
            gains.addAll(List.of(perks));
            return this;
        }

        FormBuilder lose(Species.Perk... perks) {
            loses.addAll(List.of(perks));
            return this;
        }

        FormBuilder skills(Skill... list) {
            skills.addAll(List.of(list));
            return this;
        }
    }

    private static FormBuilder first(Skill... skills) {
        return new FormBuilder(null).skills(skills);
    }

    private static FormBuilder first(String id, Skill... skills) {
        // A base form with an id of its own is named apart from its species.
        return new FormBuilder(id).skills(skills);
    }

    private static FormBuilder form(String id) {
        return new FormBuilder(id);
    }

    /** Register a whole line: the unevolved species first, then each evolution to completion. */
    @SuppressWarnings("unchecked")
    private static void line(Species species, int magicules, FormBuilder base, FormBuilder... evolved) {
        Form[] forms = new Form[evolved.length + 1];
        // A derived line's base carries a name of its own, where a main line's is its species'.
        String baseId = base.id == null ? species.id : base.id;
        String baseName = base.id == null ? species.nameKey()
                : "species.pelvanor_tempest.form." + base.id;
        // The base form never has traits, gains, losses or a fly speed of its own. Its perks come
        // from the species itself, and its flight from species.flySpeed.
        forms[0] = new Form(baseId, baseName,
                species.scale, 0f, Set.of(), Set.of(), List.of(), List.copyOf(base.skills));

        // The species' running perk set; each form adjusts it by its gains/losses and records the result.
        Set<Species.Perk>[] perks = new Set[forms.length];
        EnumSet<Species.Perk> current = EnumSet.noneOf(Species.Perk.class);
        for (Species.Perk perk : Species.Perk.values()) if (species.has(perk)) current.add(perk);
        // A copy is stored, so the later changes to current never reach the sets already recorded
        // for earlier tiers.
        perks[0] = Collections.unmodifiableSet(current.isEmpty() ? EnumSet.noneOf(Species.Perk.class) : EnumSet.copyOf(current));

        for (int i = 1; i < forms.length; i++) {
            FormBuilder f = evolved[i - 1];
            float prev = forms[i - 1].scale();
            // A builder scale of zero or below, the -1 default included, inherits the previous
            // form's size.
            float scale = f.scale > 0 ? f.scale : prev;

            // A size change becomes a SCALE modifier for the difference between the two forms.
            List<Species.Trait> traits = new ArrayList<>(f.traits);
            // Scale modifiers are deltas from the form before. The active ones up to a tier sum to
            // that form's scale minus the base's. For ORC, orc_disaster adds 2.53 - 1.25 = 1.28 on
            // top of orc_lord's delta.
            if (scale != prev) {
                traits.add(new Species.Trait(Attributes.SCALE, scale - prev,
                        AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            }

            forms[i] = new Form(f.id, "species.pelvanor_tempest.form." + f.id, scale, f.fly,
                    Set.copyOf(f.gains), Set.copyOf(f.loses), List.copyOf(traits), List.copyOf(f.skills));
            // Track the perks on by this form — gains join, losses leave — and record the live set.
            current.addAll(f.gains);
            current.removeAll(f.loses);
            // Gains are added before losses are removed, so a perk a form both gains and loses
            // ends up off.
            perks[i] = Collections.unmodifiableSet(current.isEmpty() ? EnumSet.noneOf(Species.Perk.class) : EnumSet.copyOf(current));
        }
        FORMS.put(species, forms);
        PERKS.put(species, perks);
        MAGICULES.put(species, magicules);
    }

    private static void inserted(Species species, int... tiers) {
        INSERTED.put(species, tiers);
    }

    static int migrateTier(Species species, int oldTier) {
        int tier = oldTier;
        // Each insertion is compared against the tier already shifted by the earlier ones, so a
        // species' inserted tiers are given in ascending order, counted on the current line.
        for (int at : INSERTED.getOrDefault(species, new int[0])) if (tier >= at) tier++;
        return Math.clamp(tier, 0, maxTier(species));
    }

    static void migrate(ServerPlayer player) {
        Integer saved = player.getAttached(LINES);
        // A save with no LINES attachment is treated as version 1 and gets both the tier shift and
        // the EP conversion.
        int version = saved == null ? 1 : saved;
        if (version >= LINES_VERSION) return;
        Species species = Reincarnation.species(player);
        // A saved tier from before version 2 is shifted past the forms inserted into its line since.
        if (version < 2 && species != null) {
            Integer tier = player.getAttached(TIER);
            player.setAttached(TIER, migrateTier(species, tier == null ? 0 : tier));
        }
        // The tier came before the EP here: the conversion is measured from the migrated tier.
        if (version < EP_SCALE_VERSION && species != null) {
            player.setAttached(EP, EpScale.convertOld(species, tier(player), ep(player)));
        }
        player.setAttached(LINES, LINES_VERSION);
        Reincarnation.rebuildBody(player);
    }

    /** Record a save against the current lines, so the migrations never reach a player who lived them. */
    static void markCurrent(ServerPlayer player) {
        player.setAttached(LINES, LINES_VERSION);
    }

    static void register() {
        PayloadTypeRegistry.clientboundPlay().register(EvolvedS2C.TYPE, EvolvedS2C.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(EvolveC2S.TYPE, EvolveC2S.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(EvolveC2S.TYPE, (payload, ctx) -> {
            // The client only asks; the server checks the requirement itself and always moves
            // exactly one tier up.
            if (canEvolve(ctx.player())) evolve(ctx.player(), tier(ctx.player()) + 1);
        });
    }

    /** Apply the traits of every form reached and remove all others; returns whether anything changed. */
    static boolean applyTraits(ServerPlayer player, @Nullable Species species, int tier) {
        // Toughness is not keyed to the form, so it turns with the EP and not the chain below.
        boolean changed = applyToughness(player, species);
        for (Species other : Species.values()) {
            Form[] forms = FORMS.get(other);
            // Tier 0 is skipped because base forms carry no traits. Every tier of every other
            // species is visited with active false, so a changed species sheds the old line's
            // modifiers.
            for (int t = 1; t < forms.length; t++) {
                boolean active = other == species && tier >= t;
                List<Species.Trait> traits = forms[t].traits();
                for (int i = 0; i < traits.size(); i++) {
                    if (Reincarnation.keepModifier(
                            player, traits.get(i), modifierId(other, t, i), active)) changed = true;
                }
            }
        }
        return changed;
    }

    /** Apply the EP-based toughness to health, attack and knockback resistance, each capped by
     * {@link EpScale#TOUGHNESS}, and only while the player has a species. */
    private static boolean applyToughness(ServerPlayer player, @Nullable Species species) {
        boolean active = species != null;
        double doublings = active ? EpScale.doublings(species, ep(player)) : 0.0;
        EpScale.Toughness cap = EpScale.TOUGHNESS;
        // Health in whole points, attack in halves, knockback resistance in hundredths.
        double health = Math.floor(Math.min(cap.healthMax(), cap.healthPerDoubling() * doublings));
        // Attack rounds down to halves, so 3.7 becomes 3.5. Knockback resistance rounds down to
        // hundredths, so 0.237 becomes 0.23.
        double attack = Math.floor(2.0 * Math.min(cap.attackMax(), cap.attackPerDoubling() * doublings)) / 2.0;
        double knock = Math.floor(100.0 * Math.min(cap.knockbackMax(), cap.knockbackPerDoubling() * doublings)) / 100.0;

        boolean changed = Reincarnation.keepModifier(player, new Species.Trait(
                Attributes.MAX_HEALTH, health, AttributeModifier.Operation.ADD_VALUE),
                EP_HEALTH, active && health > 0);
        changed |= Reincarnation.keepModifier(player, new Species.Trait(
                Attributes.ATTACK_DAMAGE, attack, AttributeModifier.Operation.ADD_VALUE),
                EP_ATTACK, active && attack > 0);
        changed |= Reincarnation.keepModifier(player, new Species.Trait(
                Attributes.KNOCKBACK_RESISTANCE, knock, AttributeModifier.Operation.ADD_VALUE),
                EP_KNOCKBACK, active && knock > 0);

        // A lowered maximum must not leave the current health above it.
        if (changed && player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
        return changed;
    }

    private static final Identifier EP_HEALTH = PelvanorTempest.id("species/ep/health");
    private static final Identifier EP_ATTACK = PelvanorTempest.id("species/ep/attack");
    private static final Identifier EP_KNOCKBACK = PelvanorTempest.id("species/ep/knockback");

    /** Set the player's form tier directly, clamped to what their species can reach. */
    public static void evolve(ServerPlayer player, int tier) {
        Species species = Reincarnation.species(player);
        if (species == null) return;
        int from = tier(player);
        tier = Math.clamp(tier, 0, maxTier(species));
        // EP carries over into the new tier's range rather than as the raw number.
        player.setAttached(EP, carriedEp(species, from, tier, ep(player)));
        player.setAttached(TIER, tier);
        markCurrent(player);
        // The body is rebuilt before the heal, so the heal fills the new form's maximum health.
        Reincarnation.applyBody(player);
        // A demotion or a same-tier call also lands here. EP was still clamped into the target
        // tier's range above.
        if (tier <= from) {
            // Not an evolution: no ceremony, only the loadout is refreshed.
            Skills.refreshLoadout(player);
            return;
        }
        // Evolving fully heals and refills the player's resources.
        player.setHealth(player.getMaxHealth());
        Skills.fill(player);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                PelvanorTempest.SOUND_EVOLVE, SoundSource.PLAYERS, 1.2f, 1f);

        // Everyone watching sees the effect too.
        EvolvedS2C effect = new EvolvedS2C(player.getId(), tier);
        ServerPlayNetworking.send(player, effect);
        // The evolving player was already sent the effect above, so they are skipped if they
        // appear among the trackers.
        for (ServerPlayer other : PlayerLookup.tracking(player)) {
            if (other != player) ServerPlayNetworking.send(other, effect);
        }

        player.sendSystemMessage(Component.translatable("evolution.pelvanor_tempest.evolved",
                player.getDisplayName(), formName(form(species, tier), Reincarnation.gender(player)).withColor(species.color))
                .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
        // Announce and slot the skills the new form brings.
        List<Skill> before = skills(species, from);
        for (Skill skill : skills(species, tier)) {
            if (before.contains(skill)) continue;
            Skills.announce(player, skill);
            Skills.autoSlot(player, skill);
        }
        // The passives the new form upgrades.
        Passives.announceUpgrades(player, species, from, tier);
        // Name the skills already held whose mastery rank rose with this evolution.
        List<net.minecraft.network.chat.Component> grown = new ArrayList<>();
        for (Skill skill : before) {
            int taught = Mastery.taughtAt(species, skill);
            // A negative taughtAt gives rank 0, so the skill is never listed. For a skill taught
            // at 0, going from 1 to 2 makes the rank 2, above the old 1, so it is listed. Rank
            // stops at 4.
            int rank = taught < 0 ? 0 : Math.min(4, tier - taught);
            if (rank > 0 && rank > from - taught) {
                grown.add(Component.translatable(skill.nameKey()).withColor(skill.color)
                        .append(Component.literal(" " + Mastery.numeral(rank))));
            }
        }
        if (!grown.isEmpty()) {
            player.sendSystemMessage(Component.translatable("skill.pelvanor_tempest.mastery.grew",
                    ComponentUtils.formatList(grown, Component.literal(", ")))
                    .withStyle(ChatFormatting.AQUA));
        }
        // A line can begin to fly mid-climb; say so once, the moment the wings arrive.
        if (flies(species, tier) && !flies(species, from)) {
            player.sendSystemMessage(Component.translatable("species.pelvanor_tempest.hint.flight")
                    .withStyle(ChatFormatting.GRAY));
        }
        Skills.refreshLoadout(player);
    }

    /** What a jump carries over, in EP: scaled up by each step's entry-to-ready ratio when climbing, then
     * clamped into the new tier's range. */
    static int carriedEp(Species species, int from, int to, int ep) {
        // Same tier returns the EP unclamped, even if it sits outside the tier's range.
        if (to == from) return ep;
        double moved = ep;
        // Descending applies no ratio; the EP is only clamped into the lower tier's range. For
        // instance, climbing from 0 to 1 with 1200 EP, ready 1000 and enter 2000 gives 2400, which
        // is then clamped to enter..ceiling of tier 1.
        if (to > from) {
            for (int t = from; t < to; t++) {
                moved *= (double) EpScale.enter(species, t + 1) / EpScale.ready(species, t);
            }
        }
        // Math.round gives a long, and the clamp to two int bounds brings it back to an int.
        return Math.clamp(Math.round(moved),
                EpScale.enter(species, to), EpScale.ceiling(species, to));
    }

    // --- EP --------------------

    /**
     * Earn EP from defeating {@code foe}: its EP weighed against the player's, times its kill weight and
     * the player's {@code share}, counted as fights.
     */
    public static void gainFrom(ServerPlayer player, LivingEntity foe, double share) {
        Species species = Reincarnation.species(player);
        if (species == null) return;
        // The same floor applies to the player's side of the weighing against the foe's EP.
        long mine = Math.max(ep(player), EpScale.enter(species, tier(player)));
        double fights = EpScale.weight(EpScale.epOf(foe), mine) * EpScale.killWeight(foe) * share;
        if (fights > 0) gainFights(player, fights);
    }

    /**
     * Add {@code fights} to the player's progress through their current tier, scaled by the server's EP
     * gain rate and the learning perks.
     */
    public static void gainFights(ServerPlayer player, double fights) {
        Species species = Reincarnation.species(player);
        if (species == null || fights <= 0) return;
        fights *= ServerSettings.current().scale(Settings.difficulty(player.level().getServer()), ServerSettings.Scale.EP_GAIN);
        // The perks multiply together, so a player with both earns 2.25 times as much.
        if (Reincarnation.has(player, Species.Perk.FAST_LEARNER)) fights *= 1.5;
        if (Reincarnation.has(player, Species.Perk.SOUL_EATER)) fights *= 1.5;
        int tier = tier(player);
        // An EP below the tier's entry counts as the entry, so progress never starts below the
        // tier's floor.
        int ep = Math.max(ep(player), EpScale.enter(species, tier));
        // Fights are measured against the tier's band: band(...).fights() fights move progress by
        // 1.
        double progress = EpScale.progress(species, tier, ep) + fights / EpScale.band(species, tier).fights();
        moveTo(player, species, tier, EpScale.epAt(species, tier, progress), false);
    }

    /**
     * Grant EP directly, capped at the current tier's ceiling.
     */
    public static void gainEp(ServerPlayer player, int amount) {
        Species species = Reincarnation.species(player);
        if (species == null || amount <= 0) return;
        int tier = tier(player);
        // The sum is taken in long, so a large amount cannot wrap before the ceiling cap. The cast
        // back is within int because the cap is an int.
        long target = Math.min(EpScale.ceiling(species, tier),
                (long) Math.max(ep(player), EpScale.enter(species, tier)) + amount);
        moveTo(player, species, tier, (int) target, false);
    }

    /**
     * Train passively while resting in Tempest: progress scaled by the local magicule density, up to the
     * training cap of the current tier.
     */
    static void train(ServerPlayer player) {
        Species species = Reincarnation.species(player);
        if (species == null || player.isSpectator()) return;
        // Only while resting.
        if (MagiculeFlow.state(player) != MagiculeFlow.State.RESTING) return;
        ServerLevel level = player.level();
        if (!MagiculeDensity.isTempest(level)) return;
        double density = MagiculeDensity.density(level, BlockPos.containing(player.getEyePosition()));
        EpScale.Training t = EpScale.TRAINING;
        if (density < t.minDensity()) return;
        int tier = tier(player);
        int ep = Math.max(ep(player), EpScale.enter(species, tier));
        double progress = EpScale.progress(species, tier, ep);
        // Once progress reaches the training cap, resting adds nothing more; other gains still
        // can.
        if (progress >= t.maxProgress()) return;
        double zone = density * t.perMinutePerDensity();
        // There are 1200 ticks in a minute, so this turns a per-minute rate into one interval's
        // worth. For instance, a zone rate of 0.02 per minute at 100 ticks gives 0.02 * 100 / 1200
        // ≈ 0.0017 progress.
        double step = zone * t.intervalTicks() / 1200.0;
        // The flag true selects the training message over the regular EP line.
        moveTo(player, species, tier, EpScale.epAt(species, tier, Math.min(t.maxProgress(), progress + step)), true);
    }

    /**
     * Raise the player's EP to {@code target}, report the gain while a next form exists, and announce once
     * that the next form is ready.
     */
    private static void moveTo(ServerPlayer player, Species species, int tier, int target, boolean training) {
        int before = ep(player);
        // EP only ever rises here; an equal or lower target does nothing and sends no message.
        if (target <= before) return;
        // This is read before EP is raised, so the ready message and sound fire only on the gain
        // that crosses the requirement.
        boolean ready = canEvolve(player);
        player.setAttached(EP, target);
        // At the top tier no gain message is shown, though the EP is still stored.
        if (tier < maxTier(species)) {
            var line = training
                    ? Component.translatable("ep.pelvanor_tempest.training", EpScale.format(target - before))
                    : Component.translatable("evolution.pelvanor_tempest.ep_gain",
                    EpScale.format(target - before), EpScale.format(target),
                    EpScale.format(epRequired(species, tier + 1)));
            OverlayDefer.send(player, line.withStyle(ChatFormatting.AQUA));
        }
        if (!ready && canEvolve(player)) {
            player.sendSystemMessage(Component.translatable("evolution.pelvanor_tempest.ready",
                    formName(form(species, tier + 1), Reincarnation.gender(player)).withColor(species.color),
                    Component.keybind("key.pelvanor_tempest.species"))
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    ModSounds.EVOLVE_READY, SoundSource.PLAYERS, 1.0f, 1.0f);
        }
    }

    /** The EP a fresh reincarnation starts with (their form's opening tier). */
    public static int startingEp(Species species) {
        return EpScale.enter(species, 0);
    }

    /** Set EP directly (new reincarnations, admin grant/reduce). Never below zero. */
    public static void setEp(ServerPlayer player, int ep) {
        // No upper cap and no messages here, unlike moveTo.
        player.setAttached(EP, Math.max(0, ep));
    }

    /** One form of a line. The first in a line is the unevolved base; the rest are its evolutions. */
    public record Form(String id, String nameKey, float scale, float flySpeed,
                       Set<Species.Perk> gains,
                       Set<Species.Perk> loses,
                       List<Species.Trait> traits,
                       List<Skill> skills) {
        public String descKey() {
            // Built from the form id, not from nameKey, so a main line's base description uses the
            // species id.
            return "species.pelvanor_tempest.form." + id + ".desc";
        }

        /** This form's name for {@code gender}. */
        public String nameKey(@Nullable Gender gender) {
            return gendered(nameKey, gender);
        }

        /** Its description, for {@code gender}. */
        public String descKey(@Nullable Gender gender) {
            return gendered(descKey(), gender);
        }
    }

    /** Sent by the client to ask for the next evolution. */
    public record EvolveC2S() implements CustomPacketPayload {
        public static final EvolveC2S INSTANCE = new EvolveC2S();
        public static final Type<EvolveC2S> TYPE = new Type<>(PelvanorTempest.id("evolve"));
        /**
         * The payload carries no data, so every request decodes to the same instance.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, EvolveC2S> CODEC = StreamCodec.unit(INSTANCE);

        @Override
        public Type<EvolveC2S> type() {
            return TYPE;
        }
    }

    /** Every nearby client holds its own copy of an entity, so all of them have to show it. */
    public record EvolvedS2C(int entity, int tier) implements CustomPacketPayload {
        public static final Type<EvolvedS2C> TYPE = new Type<>(PelvanorTempest.id("evolved"));
        /**
         * entity is the network id of the player who evolved, as sent in evolve.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, EvolvedS2C> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, EvolvedS2C::entity,
                ByteBufCodecs.VAR_INT, EvolvedS2C::tier,
                EvolvedS2C::new);

        @Override
        public Type<EvolvedS2C> type() {
            return TYPE;
        }
    }
}
