package com.pelvanor.disintegration.species;

import com.mojang.serialization.Codec;
import com.pelvanor.disintegration.DisintegrationMod;
import com.pelvanor.disintegration.OverlayDefer;
import com.pelvanor.disintegration.skill.Mastery;
import com.pelvanor.disintegration.skill.Skill;
import com.pelvanor.disintegration.skill.Skills;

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
import net.minecraft.core.Holder;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * The evolution lines. Each species has a base form (tier 0) and further forms, each with
 * its own traits, perks, scale, flight speed and skills.
 *
 * <p>Evolution is <b>not automatic</b>: gaining Existence Points only announces readiness,
 * and the {@link EvolveC2S} packet performs the evolution.</p>
 */
public final class Evolution {

    /** The highest tier any line can reach. */
    public static final int MAX_TIER = 4;

    /** Existence Points required to reach each tier. */
    private static final int[] EP_REQUIRED = {0, 500, 3000, 8000, 20000};

    /**
     * The Magicule pool multiplier from the base form to the last form, interpolated over
     * the length of each line. On top of it every 50 EP adds one Magicule, up to 20000 EP.
     */
    private static final float[] MAGICULE_SCALE = {1.0F, 1.6F, 2.4F, 3.4F, 4.6F};

    /**
     * Bodies saved without a LINES stamp count as version 1. Only a version below 2 gets its tier
     * shifted by migrateTier; a version-2 body is just stamped and rebuilt.
     */
    private static final int LINES_VERSION = 3;

    /** The current tier. */
    public static final AttachmentType<Integer> TIER = AttachmentRegistry.create(DisintegrationMod.id("evolution"), builder -> builder
            .persistent(Codec.INT)
            .copyOnDeath()
            .syncWith(ByteBufCodecs.VAR_INT, AttachmentSyncPredicate.all()));

    /** Existence Points, synced only to the owning player. */
    public static final AttachmentType<Integer> EP = AttachmentRegistry.create(DisintegrationMod.id("existence_points"), builder -> builder
            .persistent(Codec.INT)
            .copyOnDeath()
            .syncWith(ByteBufCodecs.VAR_INT, AttachmentSyncPredicate.targetOnly()));

    /**
     * The version of the evolution lines this body's tier was counted in. When forms are
     * inserted into a line, saved tiers shift up; {@link #migrate} converts old saves using
     * {@link #INSERTED} and bumps this.
     */
    public static final AttachmentType<Integer> LINES = AttachmentRegistry.create(DisintegrationMod.id("evolution_lines"), builder -> builder
            .persistent(Codec.INT)
            .copyOnDeath());

    /**
     * One form of an evolution line.
     *
     * @param skills the skills taught on reaching this form.
     * @param scale  the body scale of this form; an evolved form that sets none keeps the
     *               previous form's scale.
     */
    public record Form(String id, String nameKey, float scale, float flySpeed,
                       Set<Species.Perk> gains, Set<Species.Perk> loses,
                       List<Species.Trait> traits, List<Skill> skills) {

        /** The translation key of the form's description. */
        public String descKey() {
            // The key is built from the form id, so two lines that share a form id (such as kijin
            // or true_dragonewt) also share its description key.
            return "species.disintegration.form." + id + ".desc";
        }

        /** {@link #nameKey} in the body's grammatical gender (falls back to the neutral form). */
        public String nameKey(@Nullable Gender gender) {
            return Evolution.gendered(nameKey, gender);
        }

        /** {@link #descKey} in the body's grammatical gender (falls back to the neutral form). */
        public String descKey(@Nullable Gender gender) {
            return Evolution.gendered(descKey(), gender);
        }
    }

    /** The gendered translation under {@code key}, or {@code key} itself when none exists. */
    private static String gendered(String key, @Nullable Gender gender) {
        // Without a gender the neutral key is used directly. With one, the gendered variant is
        // taken only if GenderedText lists it.
        if (gender == null) return key;
        String own = key + "." + gender.code;
        return GenderedText.KEYS.contains(own) ? own : key;
    }

    /**
     * Indexed by tier: slot 0 is the base form and the last slot is maxTier. The static block
     * below fails if a species has no entry, so lookups here never miss.
     */
    private static final Map<Species, Form[]> FORMS = new EnumMap<>(Species.class);

    /**
     * The base Magicule pool of each species before the tier multiplier and the EP bonus.
     */
    private static final Map<Species, Integer> MAGICULES = new EnumMap<>(Species.class);

    /**
     * Cumulative perk set per tier: a form inherits its predecessors', gains its own and
     * loses what it drops. Needed because losses can only be evaluated in order.
     */
    private static final Map<Species, Set<Species.Perk>[]> PERKS = new EnumMap<>(Species.class);

    /**
     * Collects one form's settings for line(). Only evolved forms use traits, scale, flight speed
     * and perks; for the base builder only the skills are read.
     */
    private static final class FormBuilder {
        final @Nullable String id; // null = the species' own name/id (the base form)
        float scale = -1;          // not positive = keep the previous form's scale
        float fly;                 // 0 = no flight speed of its own on this form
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

        FormBuilder hp(double v) {
            return add(Attributes.MAX_HEALTH, v, AttributeModifier.Operation.ADD_VALUE);
        }

        FormBuilder attack(double v) {
            return add(Attributes.ATTACK_DAMAGE, v, AttributeModifier.Operation.ADD_VALUE);
        }

        FormBuilder attackSpeed(double v) {
            return add(Attributes.ATTACK_SPEED, v, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        }

        FormBuilder armor(double v) {
            return add(Attributes.ARMOR, v, AttributeModifier.Operation.ADD_VALUE);
        }

        FormBuilder toughness(double v) {
            return add(Attributes.ARMOR_TOUGHNESS, v, AttributeModifier.Operation.ADD_VALUE);
        }

        FormBuilder speed(double v) {
            return add(Attributes.MOVEMENT_SPEED, v, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        }

        FormBuilder mining(double v) {
            return add(Attributes.BLOCK_BREAK_SPEED, v, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        }

        FormBuilder luck(double v) {
            return add(Attributes.LUCK, v, AttributeModifier.Operation.ADD_VALUE);
        }

        FormBuilder knockback(double v) {
            return add(Attributes.ATTACK_KNOCKBACK, v, AttributeModifier.Operation.ADD_VALUE);
        }

        FormBuilder burning(double v) {
            return add(Attributes.BURNING_TIME, v, AttributeModifier.Operation.ADD_VALUE);
        }

        FormBuilder fallImmune() {
            // ADD_MULTIPLIED_TOTAL multiplies the final value by (1 + amount), so -1 brings the
            // fall damage multiplier to zero.
            return add(Attributes.FALL_DAMAGE_MULTIPLIER, -1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        }

        FormBuilder scale(float v) {
            this.scale = v;
            return this;
        }

        FormBuilder fly(float v) {
            this.fly = v;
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

        FormBuilder skills(Skill... skills) {
            this.skills.addAll(List.of(skills));
            return this;
        }
    }

    /**
     * Base form named after the species itself.
     */
    private static FormBuilder first(Skill... skills) {
        return new FormBuilder(null).skills(skills);
    }

    /**
     * Base form with its own id, for lines whose first form is not the species (such as "ogre" for
     * KIJIN). Its name key is built from this id.
     */
    private static FormBuilder first(String id, Skill... skills) {
        return new FormBuilder(id).skills(skills);
    }

    private static FormBuilder form(String id) {
        return new FormBuilder(id);
    }

    /**
     * Builds the form array, the cumulative perk sets and the base pool of one species. Each call
     * replaces any earlier line registered for the same species.
     */
    private static void line(Species species, int magicules, FormBuilder base, FormBuilder... evolved) {
        Form[] forms = new Form[evolved.length + 1];
        String baseId = base.id == null ? species.id : base.id;
        String baseName = base.id == null ? species.nameKey()
                : "species.disintegration.form." + base.id;
        // The base form carries the species' own perks and scale; it adds no traits.
        forms[0] = new Form(baseId, baseName, species.scale, 0, Set.of(), Set.of(), List.of(), List.copyOf(base.skills));

        @SuppressWarnings("unchecked")
        Set<Species.Perk>[] perks = new Set[forms.length];
        EnumSet<Species.Perk> current = EnumSet.noneOf(Species.Perk.class);
        for (Species.Perk perk : Species.Perk.values()) {
            if (species.has(perk)) {
                current.add(perk);
            }
        }
        // Copied so the later changes to current do not leak into the tier-0 set.
        perks[0] = Collections.unmodifiableSet(current.isEmpty() ? EnumSet.noneOf(Species.Perk.class) : EnumSet.copyOf(current));
        for (int t = 1; t < forms.length; t++) {
            FormBuilder b = evolved[t - 1];
            float previous = forms[t - 1].scale();
            // A form that sets no scale inherits the previous one, so the scale carries forward
            // through any number of unset forms.
            float scale = b.scale > 0 ? b.scale : previous; // not set = previous scale
            List<Species.Trait> traits = new ArrayList<>(b.traits);
            // The trait holds only the change from the previous form. Every reached tier's traits
            // stay applied, so the deltas add up to (this scale - base scale). For example, in the
            // goblin line ogre adds +0.15 over hobgoblin's 1.00, and kijin adds -0.15, which
            // cancels it.
            if (scale != previous) {
                traits.add(new Species.Trait(Attributes.SCALE, scale - previous,
                        AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            }
            // Evolved forms always take their name key from their own id.
            forms[t] = new Form(b.id, "species.disintegration.form." + b.id, scale, b.fly,
                    Set.copyOf(b.gains), Set.copyOf(b.loses), List.copyOf(traits), List.copyOf(b.skills));
            // Gains are applied before losses, so a form that both gains and loses a perk ends up
            // without it.
            current.addAll(b.gains);
            current.removeAll(b.loses);
            perks[t] = Collections.unmodifiableSet(current.isEmpty() ? EnumSet.noneOf(Species.Perk.class) : EnumSet.copyOf(current));
        }
        FORMS.put(species, forms);
        PERKS.put(species, perks);
        MAGICULES.put(species, magicules);
    }

    static {
        line(Species.HUMAN, 120, first(Skill.HEAL),
                form("enlightened").hp(4).attack(1).luck(1).skills(Skill.HOLY_FIELD),
                form("saint").hp(6).attack(2).armor(2).speed(0.05).skills(Skill.DISINTEGRATION),
                form("divine_human").hp(8).attack(3).armor(2).speed(0.05).luck(1).skills(Skill.MELT_SLASH));

        line(Species.SLIME, 150, first(Skill.PREDATOR),
                form("demon_slime").hp(6).attack(2).gain(Species.Perk.FIRE_IMMUNE).skills(Skill.BEELZEBUB, Skill.UNIVERSAL_BARRIER),
                form("ultimate_slime").hp(8).attack(3).armor(4).gain(Species.Perk.FLIGHT).fly(0.06F).skills(Skill.STORM_DRAGON, Skill.BLACK_LIGHTNING));

        line(Species.GOBLIN, 80, first(Skill.STEALTH),
                form("hobgoblin").scale(1.00F).hp(4).attack(1).skills(Skill.GOBLIN_RIDER),
                form("ogre").scale(1.15F).hp(6).attack(3).knockback(0.4).skills(Skill.BERSERK),
                form("kijin").scale(1.00F).hp(4).attack(2).attackSpeed(0.1).speed(0.1).skills(Skill.BLACK_FLAME));

        line(Species.ORC, 80, first(Skill.IRON_WALL),
                form("high_orc").hp(4).attack(1).armor(2).skills(Skill.MEAT_CRUSHER),
                form("orc_lord").scale(1.25F).hp(8).attack(2).armor(2).gain(Species.Perk.SOUL_EATER).skills(Skill.STARVED),
                form("orc_disaster").scale(1.50F).hp(10).attack(3).armor(3).toughness(2).skills(Skill.CHAOS_EATER));

        line(Species.LIZARDMAN, 90, first(Skill.VORTEX_CRASH),
                form("dragonewt").hp(2).attack(1).armor(1).gain(Species.Perk.FLIGHT).fly(0.05F).skills(Skill.DRAGON_BREATH),
                form("true_dragonewt").hp(6).attack(2).armor(2).lose(Species.Perk.COLD_BLOODED).fly(0.06F).skills(Skill.TIDAL_WAVE),
                form("soul_dragon").scale(1.12F).hp(8).attack(3).armor(2).fly(0.07F).skills(Skill.DRAGON_BODY));

        line(Species.DRAGONEWT, 110, first(Skill.DRAGON_BREATH),
                form("dragon_majin").hp(4).attack(1).armor(2).fly(0.065F).skills(Skill.DRACONIC_BLAST),
                form("true_dragonewt").hp(6).attack(2).armor(1).fly(0.07F).skills(Skill.DRAGON_DIVE),
                form("divine_dragon").scale(1.15F).hp(8).attack(3).armor(2).gain(Species.Perk.FIRE_IMMUNE).fly(0.075F).skills(Skill.DRAGON_FEAR));

        // The base form id "ogre" differs from the species id, and the later "kijin" form reuses
        // the KIJIN species' id.
        line(Species.KIJIN, 110, first("ogre", Skill.BERSERK),
                form("kijin").scale(1.00F).hp(2).attack(1).attackSpeed(0.1).speed(0.1).skills(Skill.BLACK_FLAME),
                form("oni").hp(4).attack(2).gain(Species.Perk.DARKVISION).skills(Skill.OBORO),
                form("divine_oni").hp(6).attack(3).armor(2).gain(Species.Perk.FIRE_IMMUNE).skills(Skill.HELL_FLARE, Skill.BODY_DOUBLE));

        line(Species.TEMPEST_WOLF, 110, first("direwolf", Skill.COERCION),
                form("tempest_wolf").scale(1.00F).hp(2).attack(0.5).speed(0.05).gain(Species.Perk.NIGHT_HUNTER).skills(Skill.SHADOW_MOTION),
                form("tempest_star_wolf").scale(1.25F).hp(6).attack(2).skills(Skill.BLACK_LIGHTNING),
                form("divine_wolf").scale(1.50F).hp(8).attack(3).speed(0.1).skills(Skill.DEATH_STORM));

        line(Species.DWARF, 90, first(Skill.ORE_SENSE),
                form("enlightened_dwarf").hp(4).armor(2).mining(0.25).skills(Skill.MASTER_SMITH),
                form("dwarf_saint").scale(1.00F).hp(4).attack(2).armor(2).mining(0.15).skills(Skill.HERO_MAJESTY),
                form("high_dwarf").scale(1.05F).hp(6).attack(2).armor(3).toughness(2).mining(0.25).skills(Skill.THUNDER_HEAVEN_EARTH));

        line(Species.ELF, 140, first(Skill.SPIRIT_ARROW),
                form("enlightened_elf").hp(2).speed(0.05).skills(Skill.WIND_STEP),
                form("elf_saint").hp(4).attack(1).speed(0.05).skills(Skill.ARROW_STORM),
                form("high_elf").hp(6).attack(1).speed(0.05).luck(1).skills(Skill.WIND_CHAKRAM));

        line(Species.BEASTMAN, 90, first(Skill.BEASTIFICATION),
                form("beast_master").hp(2).attack(1).skills(Skill.ROARING_LION_PUNCH),
                form("soul_beast").hp(4).attack(1.5).speed(0.05).skills(Skill.BEAST_CLAW),
                form("divine_beast").hp(8).attack(2.5).armor(2).skills(Skill.LION_ROAR));

        line(Species.HARPY, 110, first(Skill.GALE),
                form("harpy_queen").hp(2).attack(0.5).fly(0.075F).skills(Skill.GARUDA_CLAW),
                form("soul_bird").hp(4).attack(0.5).fly(0.08F).skills(Skill.FEATHER_STORM),
                form("divine_bird").hp(6).attack(1.5).armor(2).fly(0.09F).skills(Skill.SKY_TEMPEST));

        line(Species.VAMPIRE, 130, first(Skill.BLOOD_DRAIN),
                form("surmounter").hp(4).attack(1).lose(Species.Perk.SUN_WEAKNESS).skills(Skill.MIST_FORM, Skill.BLOOD_RAY),
                form("high_blood").hp(6).attack(2).armor(2).gain(Species.Perk.FLIGHT).fly(0.055F).skills(Skill.BLOOD_MOON, Skill.ROSA_ESPADA));

        line(Species.WIGHT, 140, first("skeleton", Skill.CURSE_BIND),
                form("wight").hp(2).armor(1).skills(Skill.RAISE_DEAD),
                form("wight_king").hp(4).attack(1).armor(2).skills(Skill.MIASMA),
                form("soul_skeleton").hp(6).attack(2).armor(2).lose(Species.Perk.SUN_WEAKNESS).skills(Skill.DEATH_PALADIN, Skill.HEAL));

        line(Species.DRYAD, 140, first("pixie", Skill.ENTANGLE),
                form("dryad").scale(0.95F).hp(6).speed(0.05).skills(Skill.BLESSING),
                form("dryas_doll_dryad").hp(4).attack(1).armor(2).burning(-1).skills(Skill.AERIAL_BLADE),
                form("elemental_lord").hp(6).attack(2).speed(0.05).skills(Skill.INVISIBLE_BLADE));

        line(Species.FAIRY, 160, first("pixie", Skill.FAIRY_DUST),
                form("sylphide").scale(0.50F).hp(4).fly(0.055F).skills(Skill.LABYRINTH),
                form("wind_elemental_lord").scale(0.70F).hp(2).attack(1).fly(0.06F).skills(Skill.LABYRINTH_PRISON),
                form("elemental_queen").scale(0.95F).hp(4).attack(1).gain(Species.Perk.POISON_IMMUNE).fly(0.065F).skills(Skill.ELEMENTAL_BARRAGE));

        // The only five-form line, which reaches MAX_TIER. The EP thresholds are indexed by tier,
        // not by line length, so the last tier of a three-form line needs only 3000 EP.
        line(Species.DEMON, 170, first("lesser_demon", Skill.MENTAL_CRUSH),
                form("greater_demon").hp(4).attack(1).gain(Species.Perk.FLIGHT, Species.Perk.HELLFIRE).fly(0.055F).fallImmune().skills(Skill.TEMPTATION),
                form("arch_demon").hp(6).attack(1).fly(0.06F).skills(Skill.NUCLEAR_CANNON),
                form("demon_peer").hp(8).attack(2).armor(3).fly(0.07F).skills(Skill.GRAVITY_COLLAPSE),
                form("devil_lord").hp(8).attack(3).armor(3).toughness(2).fly(0.08F).skills(Skill.DEATH_STREAK));

        line(Species.GIANT, 130, first(Skill.EARTHSHAKER),
                form("titan").scale(1.70F).hp(6).attack(2).skills(Skill.HURL, Skill.HARDENING),
                form("true_giant").scale(1.85F).hp(8).attack(3).armor(2).gain(Species.Perk.MAGIC_NULLIFICATION).skills(Skill.TITAN_FORM, Skill.MAELSTROM_BUSTER));

        line(Species.TAILED_BEAST, 130, first("ninehead", Skill.FOX_FIRE),
                form("ninetail").hp(4).attack(1).speed(0.05).skills(Skill.MIRAGE),
                form("fox_soul_beast").hp(4).attack(1).speed(0.05).skills(Skill.NINE_TAIL_STRIKE),
                form("divine_fox").hp(6).attack(2).armor(2).gain(Species.Perk.FIRE_IMMUNE).skills(Skill.TAIL_BEASTS));

        line(Species.INSECTAR, 100, first(Skill.VENOM_STING),
                form("soul_insect").hp(4).attack(1).armor(2).skills(Skill.BODY_ARMOR),
                form("divine_insect").hp(6).attack(2).armor(2).toughness(2).gain(Species.Perk.POISON_IMMUNE, Species.Perk.FLIGHT).fly(0.06F).skills(Skill.WASP_SWARM, Skill.VOID_FIST));

        // Fail loud instead of NPE-ing at first use: a new Species entry with no line is
        // a real bug to fix here.
        for (Species s : Species.values()) {
            if (!FORMS.containsKey(s)) {
                throw new IllegalStateException("No evolution line for " + s);
            }
        }
    }

    /**
     * Insertion tiers per species, in ascending order. Species without an entry never shift.
     */
    private static final Map<Species, int[]> INSERTED = new EnumMap<>(Species.class);

    static {
        // Tiers at which forms were inserted into existing lines; saved tiers at or above them shift up.
        inserted(Species.KIJIN, 0);
        inserted(Species.TEMPEST_WOLF, 0);
        inserted(Species.DEMON, 0);
        inserted(Species.WIGHT, 0);
        inserted(Species.DRYAD, 0);
        inserted(Species.BEASTMAN, 1);
        inserted(Species.HARPY, 1);
        inserted(Species.DRAGONEWT, 1);
        inserted(Species.DWARF, 2);
        inserted(Species.ELF, 2);
        inserted(Species.FAIRY, 2);
        inserted(Species.TAILED_BEAST, 2);
    }

    /** Records the tiers at which forms were inserted into a species' line. */
    private static void inserted(Species species, int... tiers) {
        INSERTED.put(species, tiers);
    }

    private Evolution() {
    }

    /** Maps a tier saved before the inserted forms onto the current line. */
    static int migrateTier(Species species, int oldTier) {
        int tier = oldTier;
        // Each insertion tier is compared against the already shifted tier, so the tiers must be
        // listed in ascending order.
        for (int at : INSERTED.getOrDefault(species, new int[0])) {
            if (tier >= at) {
                tier++;
            }
        }
        // A shifted tier past the end of the line is pulled back to its last form.
        return Math.clamp(tier, 0, maxTier(species));
    }

    public static int maxTier(Species species) {
        return FORMS.get(species).length - 1;
    }

    public static Form form(Species species, int tier) {
        return FORMS.get(species)[Math.clamp(tier, 0, maxTier(species))];
    }

    public static Form[] forms(Species species) {
        // A copy, so callers cannot replace entries in the shared array.
        return FORMS.get(species).clone();
    }

    /** The form's name in the given gender, falling back to the neutral name. */
    public static MutableComponent formName(Form form, @Nullable Gender gender) {
        return Component.translatable(form.nameKey(gender));
    }

    /** The cumulative perks at this tier (after gains and losses). */
    public static Set<Species.Perk> perks(Species species, int tier) {
        // The returned set is unmodifiable and shared between calls.
        return PERKS.get(species)[Math.clamp(tier, 0, maxTier(species))];
    }

    /**
     * The flight speed of the highest form reached so far that defines one; the species'
     * own {@link Species#flySpeed} when no evolved form does.
     */
    public static float flySpeed(Species species, int tier) {
        // The loop stops before tier 0 because the base form's flight speed is always 0. For
        // example, SLIME at tier 1 (demon_slime, no speed) falls back to the species' speed.
        for (int t = Math.clamp(tier, 0, maxTier(species)); t > 0; t--) {
            float speed = form(species, t).flySpeed();
            if (speed > 0) return speed;
        }
        return species.flySpeed;
    }

    /** Whether this tier's body can fly: it needs the flight perk and a positive flight speed. */
    public static boolean flies(Species species, int tier) {
        // A flight speed alone is not enough. In the lizardman line the FLIGHT perk arrives at
        // tier 1 together with the first speed.
        return perks(species, tier).contains(Species.Perk.FLIGHT) && flySpeed(species, tier) > 0;
    }

    /** The body scale of the form at this tier. */
    public static float scale(Species species, int tier) {
        return form(species, tier).scale();
    }

    /** Every skill taught up to this tier, order-preserving, deduplicated. */
    public static List<Skill> skills(Species species, int tier) {
        List<Skill> out = new ArrayList<>();
        // Tier 0's skills come first, then MAGIC_SENSE is added after tier 1's own skills. A body
        // at tier 0 never has it from here.
        for (int t = 0; t <= Math.clamp(tier, 0, maxTier(species)); t++) {
            for (Skill skill : form(species, t).skills()) {
                if (!out.contains(skill)) {
                    out.add(skill);
                }
            }
            // Magic Sense comes with the first evolution.
            if (t == 1 && !out.contains(Skill.MAGIC_SENSE)) {
                out.add(Skill.MAGIC_SENSE);
            }
        }
        return out;
    }

    public static int epRequired(int tier) {
        // Clamped to the global maximum, not to any line's, so a request past a short line still
        // returns a threshold.
        return EP_REQUIRED[Math.clamp(tier, 0, MAX_TIER)];
    }

    /**
     * The top of the Magicule pool at this tier: the species' base pool scaled by the
     * tier, plus one Magicule per 50 Existence Points (counted up to 20000).
     */
    public static int maxMagicules(Species species, int tier, int ep) {
        // For example, HUMAN at tier 3 (its last form, multiplier 4.6) with 1000 EP: 120 * 4.6 +
        // 1000 / 50 = 552 + 20 = 572.
        return Math.round(MAGICULES.get(species) * magiculeScale(species, tier)
                + Math.min(ep, 20000) / 50.0F);
    }

    /** The Magicule-pool multiplier of this tier, spread over the length of the line. */
    public static float magiculeScale(Species species, int tier) {
        int last = maxTier(species);
        // A one-form line would divide by zero below. None of the lines defined here has a single
        // form.
        if (last <= 0) {
            return MAGICULE_SCALE[0]; // a line with no evolution stays at the base multiplier
        }
        // The tier's position along the line, stretched over the five multipliers. For HUMAN (last
        // = 3), tier 1 gives pos 1.333 and a multiplier of 1.6 + 0.8 * 0.333 ≈ 1.87.
        float pos = (float) Math.clamp(tier, 0, last) / last * (MAGICULE_SCALE.length - 1);
        // At the last tier pos equals 4. The min keeps lo at 3 so lo + 1 stays in range, and the
        // result is then exactly 4.6.
        int lo = Math.min((int) pos, MAGICULE_SCALE.length - 2);
        return MAGICULE_SCALE[lo] + (MAGICULE_SCALE[lo + 1] - MAGICULE_SCALE[lo]) * (pos - lo);
    }

    /**
     * Non-players and players without a saved tier are tier 0.
     */
    public static int tier(@Nullable Entity entity) {
        if (entity instanceof Player player) {
            Integer tier = player.getAttached(TIER);
            if (tier == null) return 0;
            // Without a species the tier is only clamped to the global maximum.
            Species species = Reincarnation.species(player);
            return Math.clamp(tier, 0, species == null ? MAX_TIER : maxTier(species));
        }
        return 0;
    }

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
        // False without a species and at the last form, and otherwise false until EP reaches the
        // next tier's threshold.
        return species != null && tier < maxTier(species) && ep(player) >= epRequired(tier + 1);
    }

    /** i-th trait of the {@code tier} form; keyed per species and tier. */
    private static Identifier modifierId(Species species, int tier, int i) {
        // The index is the trait's position in the form's list, so reordering or removing a form's
        // traits changes which ids that form uses.
        return DisintegrationMod.id("species/" + species.id + "/t" + tier + "/" + i);
    }

    /**
     * Keeps the traits of the forms the active species has reached and removes the form
     * traits of every other species and tier; returns whether anything changed.
     */
    static boolean applyTraits(ServerPlayer player, @Nullable Species species, int tier) {
        // Walks every species and tier, not only the active one, so a body that changed species or
        // dropped a tier loses the old form modifiers.
        boolean changed = false;
        for (Species other : Species.values()) {
            Form[] forms = FORMS.get(other);
            for (int t = 1; t < forms.length; t++) {
                // Every tier up to the current one stays active, because each form's traits are
                // deltas over the previous form.
                boolean active = other == species && tier >= t;
                List<Species.Trait> traits = forms[t].traits();
                for (int i = 0; i < traits.size(); i++) {
                    if (Reincarnation.keepModifier(player, traits.get(i), modifierId(other, t, i), active)) {
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Brings a body saved under an older {@link #LINES} version up to date: a version-1
     * tier is shifted by {@link #migrateTier}, then the version is stamped and the body
     * rebuilt. The stamp is written even without a species, so the migration runs once.
     */
    static void migrate(ServerPlayer player) {
        Integer saved = player.getAttached(LINES);
        // A missing stamp counts as the first line version.
        int version = saved == null ? 1 : saved;
        if (version >= LINES_VERSION) return;
        Species species = Reincarnation.species(player);
        // Without a species there is no line to shift against; the tier is left as it is but still
        // stamped below.
        if (version < 2 && species != null) {
            Integer tier = player.getAttached(TIER);
            player.setAttached(TIER, migrateTier(species, tier == null ? 0 : tier));
        }
        // The stamp is written before the rebuild, so the rebuild sees the body as current.
        player.setAttached(LINES, LINES_VERSION);
        Reincarnation.rebuildBody(player);
    }

    /** Stamps the body as counted in the current line version. */
    static void markCurrent(ServerPlayer player) {
        player.setAttached(LINES, LINES_VERSION);
    }

    static void register() {
        PayloadTypeRegistry.serverboundPlay().register(EvolveC2S.TYPE, EvolveC2S.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(EvolvedS2C.TYPE, EvolvedS2C.CODEC);
        // The payload carries no tier. The server computes the next tier itself, and the request
        // does nothing unless canEvolve holds at that moment.
        ServerPlayNetworking.registerGlobalReceiver(EvolveC2S.TYPE, (payload, ctx) -> {
            if (canEvolve(ctx.player())) {
                evolve(ctx.player(), tier(ctx.player()) + 1);
            }
        });
    }

    /**
     * Sets the tier and re-applies the body. On a rise it also heals, fills the pool,
     * plays the effect and announces the newly taught skills and grown masteries.
     */
    public static void evolve(ServerPlayer player, int tier) {
        Species species = Reincarnation.species(player);
        if (species == null) return;

        // Read before the new tier is written; it is the clamped, previously saved tier.
        int from = tier(player);
        // Any tier may be passed, including a lower one; an equal or lower tier takes the no-rise
        // path below.
        tier = Math.clamp(tier, 0, maxTier(species));
        player.setAttached(TIER, tier);
        // Stamped so that migrate never shifts a tier that was already counted in the current
        // lines.
        markCurrent(player);
        Reincarnation.applyBody(player);

        if (tier <= from) {
            // No rise: only the loadout is refreshed.
            Skills.refreshLoadout(player);
            return;
        }

        // A rise restores full health and a full pool.
        player.setHealth(player.getMaxHealth());
        Skills.fill(player);

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                DisintegrationMod.SOUND_EVOLVE, SoundSource.PLAYERS, 1.2F, 1.0F);

        // The effect goes to the player and to everyone tracking them.
        EvolvedS2C effect = new EvolvedS2C(player.getId(), tier);
        ServerPlayNetworking.send(player, effect);
        for (ServerPlayer other : PlayerLookup.tracking(player)) {
            if (other == player) continue;
            ServerPlayNetworking.send(other, effect);
        }

        player.sendSystemMessage(Component.translatable("evolution.disintegration.evolved",
                        player.getDisplayName(), formName(form(species, tier), Reincarnation.gender(player)).withColor(species.color))
                .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));

        // Announce and slot each newly taught skill, in the order taught.
        List<Skill> before = skills(species, from);
        for (Skill skill : skills(species, tier)) {
            if (before.contains(skill)) {
                continue;
            }
            Skills.announce(player, skill);
            Skills.autoSlot(player, skill);
        }

        // Report the known skills whose mastery rank rose with the new tier.
        List<Component> grown = new ArrayList<>();
        for (Skill skill : before) {
            int taught = Mastery.taughtAt(species, skill);
            // Rank is tiers held since the skill was taught, capped at 4. For example, a skill
            // taught at 0, rising from 1 to 2: rank 2 > 1, so it is reported. Skills that Mastery
            // does not place (taughtAt < 0) are never reported. Skills that are new this tier are
            // not in before, so they are announced above instead.
            int rank = taught < 0 ? 0 : Math.min(4, tier - taught);
            // Compared with the uncapped previous rank, so once a skill has been held four tiers
            // it is not reported again.
            if (rank > 0 && rank > from - taught) {
                grown.add(Component.translatable(skill.nameKey()).withColor(skill.color)
                        .append(Component.literal(" " + Mastery.numeral(rank))));
            }
        }
        if (!grown.isEmpty()) {
            player.sendSystemMessage(Component.translatable("skill.disintegration.mastery.grew",
                            ComponentUtils.formatList(grown, Component.literal(", ")))
                    .withStyle(ChatFormatting.AQUA));
        }

        // Hint at flight the first time the body can fly.
        if (flies(species, tier) && !flies(species, from)) {
            player.sendSystemMessage(Component.translatable("species.disintegration.hint.flight")
                    .withStyle(ChatFormatting.GRAY));
        }
        // Runs after autoSlot, so the newly slotted skills are part of the refreshed loadout.
        Skills.refreshLoadout(player);
    }

    /** EP awarded for a kill: proportional to the opponent's strength, bosses dominate. */
    public static int epFor(LivingEntity killed) {
        // For example, a 20-health player yields 40 EP and a 10-health animal yields 5. The result
        // is never below 1.
        float ep = killed.getMaxHealth();
        EntityType<?> type = killed.getType();
        if (type == EntityTypes.WITHER
                || type == EntityTypes.ENDER_DRAGON
                || type == EntityTypes.WARDEN
                || type == EntityTypes.ELDER_GUARDIAN) {
            ep *= 3;
        } else if (killed instanceof Player) {
            ep *= 2;
        } else if (killed instanceof Animal) {
            ep *= 0.5F;
        }
        return Math.max(1, Math.round(ep));
    }

    /** Awards EP, only to players with a species and only for positive amounts. */
    public static void gainEp(ServerPlayer player, int amount) {
        Species species = Reincarnation.species(player);
        if (species == null || amount <= 0) {
            return;
        }
        // Taken before the points are added, so readiness is announced only on the gain that
        // crosses the threshold.
        boolean ready = canEvolve(player);
        // The two perks stack, with a rounding after each step. For example, 10 becomes 15, then
        // 22.5 rounds to 23.
        if (Reincarnation.has(player, Species.Perk.FAST_LEARNER)) {
            amount = Math.round(amount * 1.5F);
        }
        if (Reincarnation.has(player, Species.Perk.SOUL_EATER)) {
            amount = Math.round(amount * 1.5F);
        }
        // EP keeps counting past the last tier, saturating instead of overflowing.
        int ep = (int) Math.min((long) Integer.MAX_VALUE, (long) ep(player) + amount);
        player.setAttached(EP, ep);

        int tier = tier(player);
        if (tier < maxTier(species)) {
            // Progress toward the next tier, only while one is left.
            OverlayDefer.send(player, Component.translatable("evolution.disintegration.ep_gain",
                    amount, ep, epRequired(tier + 1)).withStyle(ChatFormatting.AQUA));
        }
        // The tier has not changed here, so tier + 1 is the form that has just become reachable.
        if (!ready && canEvolve(player)) {
            // Readiness only announces; evolving is requested separately.
            player.sendSystemMessage(Component.translatable("evolution.disintegration.ready",
                            formName(form(species, tier + 1), Reincarnation.gender(player)).withColor(species.color),
                            Component.keybind("key.disintegration.species"))
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.8F, 0.6F);
        }
    }

    /** Sets the Existence Points, never below zero. */
    public static void setEp(ServerPlayer player, int ep) {
        // Negative input is stored as zero. Unlike gainEp, this needs no species and does not
        // announce readiness.
        player.setAttached(EP, Math.max(0, ep));
    }

    /** The evolution effect, sent to the evolving player and everyone tracking them. */
    public record EvolvedS2C(int entity, int tier) implements CustomPacketPayload {
        public static final Type<EvolvedS2C> TYPE = new Type<>(DisintegrationMod.id("evolved"));
        /**
         * Entity network id, then tier, both as VarInts, in this order on both sides.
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

    /** Client → server: "take the next evolution". */
    public record EvolveC2S() implements CustomPacketPayload {
        public static final EvolveC2S INSTANCE = new EvolveC2S();
        public static final Type<EvolveC2S> TYPE = new Type<>(DisintegrationMod.id("evolve"));
        /**
         * The payload writes no bytes; every decode yields the shared instance.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, EvolveC2S> CODEC = StreamCodec.unit(INSTANCE);

        @Override
        public Type<EvolveC2S> type() {
            return TYPE;
        }
    }
}
