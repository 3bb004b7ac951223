/*
 * Defines each playable species as one enum constant holding its id, accent colour, body kind,
 * scale, fly speed, hunger value, skin tint, perk set and attribute traits, all given positionally
 * in that order. The constructor adds a SCALE trait whenever scale differs from 1, so the traits
 * list holds the written traits followed by that derived one. statValue folds the traits for one
 * attribute into a final value in the order ADD_VALUE, ADD_MULTIPLIED_BASE, ADD_MULTIPLIED_TOTAL.
 * byId maps a stored id string back to its constant, and nameKey and modifierId build strings and
 * identifiers from the same id.
 */
package com.pelvanor.tempest.species;

import com.pelvanor.tempest.PelvanorTempest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.jspecify.annotations.Nullable;

import static net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_BASE;
import static net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL;
import static net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE;

/**
 * The playable races. Every species carries its perks and passive-trait modifiers here, and
 * the traits are what make reincarnating as a Goblin feel different from reincarnating as
 * a Giant.
 */
public enum Species {

    HUMAN("human", 0xE8B04A, Body.HUMANOID, 1.0f, 0f, 1.0f, -1,
            EnumSet.of(Perk.FAST_LEARNER),
            t(Attributes.LUCK, 1.0, ADD_VALUE)),

    /**
     * SLIME passes no traits, so its only trait is the derived SCALE one: 0.79 - 1 gives about
     * -0.21 on the base value.
     */
    SLIME("slime", 0x5EC8FF, Body.SLIME, 0.79f, 0f, 1.0f, -1,
            EnumSet.of(Perk.MIMICRY, Perk.PHYSICAL_RESISTANCE)),

    /**
     * The -1 tint on other species means no tint, while this ARGB value has full alpha; scale 0.66
     * appends SCALE about -0.34 after the three written traits.
     */
    GOBLIN("goblin", 0x8DC05A, Body.HUMANOID, 0.66f, 0f, 1.00f, 0xFFB4DC96,
            EnumSet.of(Perk.DARKVISION),
            t(Attributes.MAX_HEALTH, -4.0, ADD_VALUE),
            t(Attributes.MOVEMENT_SPEED, 0.15, ADD_MULTIPLIED_BASE),
            t(Attributes.SNEAKING_SPEED, 0.25, ADD_VALUE)),

    ORC("orc", 0xC08A55, Body.HUMANOID, 1.15f, 0f, 1.30f, 0xFFE6CDB0,
            EnumSet.of(Perk.IRON_STOMACH),
            t(Attributes.MAX_HEALTH, 6.0, ADD_VALUE),
            t(Attributes.ATTACK_DAMAGE, 1.0, ADD_VALUE),
            t(Attributes.ATTACK_KNOCKBACK, 0.6, ADD_VALUE),
            t(Attributes.MOVEMENT_SPEED, -0.05, ADD_MULTIPLIED_BASE)),

    LIZARDMAN("lizardman", 0x3FAE6E, Body.HUMANOID, 1.05f, 0f, 1.00f, 0xFFA6D6A0,
            EnumSet.of(Perk.AQUATIC, Perk.COLD_BLOODED),
            t(Attributes.OXYGEN_BONUS, 1000.0, ADD_VALUE),
            t(Attributes.WATER_MOVEMENT_EFFICIENCY, 1.0, ADD_VALUE),
            t(Attributes.SUBMERGED_MINING_SPEED, 0.8, ADD_VALUE),
            t(Attributes.ARMOR, 2.0, ADD_VALUE),
            t(Attributes.MAX_HEALTH, 2.0, ADD_VALUE)),

    /**
     * A positive fly speed makes flies() true, and the total multiplier of -1.0 on fall damage
     * gives a factor of 1 + (-1) = 0 in statValue, so any base fall damage multiplier becomes 0.
     */
    DRAGONEWT("dragonewt", 0x2FB9A8, Body.HUMANOID, 1.08f, 0.055f, 1.00f, 0xFFB4DCD2,
            EnumSet.of(Perk.FLIGHT),
            t(Attributes.ARMOR, 3.0, ADD_VALUE),
            t(Attributes.ATTACK_DAMAGE, 1.5, ADD_VALUE),
            t(Attributes.MAX_HEALTH, 2.0, ADD_VALUE),
            t(Attributes.WATER_MOVEMENT_EFFICIENCY, 0.5, ADD_VALUE),
            t(Attributes.BURNING_TIME, -0.5, ADD_VALUE),
            t(Attributes.FALL_DAMAGE_MULTIPLIER, -1.0, ADD_MULTIPLIED_TOTAL)),

    /**
     * EnumSet.noneOf gives an empty perk set, so has returns false for every perk.
     */
    KIJIN("kijin", 0xE0404A, Body.HUMANOID, 1.15f, 0f, 1.15f, -1,
            EnumSet.noneOf(Perk.class),
            t(Attributes.MAX_HEALTH, 4.0, ADD_VALUE),
            t(Attributes.ATTACK_DAMAGE, 2.0, ADD_VALUE),
            t(Attributes.ATTACK_KNOCKBACK, 0.4, ADD_VALUE)),

    TEMPEST_WOLF("tempest_wolf", 0x6A58C8, Body.WOLF, 1.23f, 0f, 1.00f, -1,
            EnumSet.of(Perk.DARKVISION),
            t(Attributes.MOVEMENT_SPEED, 0.35, ADD_MULTIPLIED_BASE),
            t(Attributes.ATTACK_DAMAGE, 1.5, ADD_VALUE),
            t(Attributes.MAX_HEALTH, 2.0, ADD_VALUE),
            t(Attributes.STEP_HEIGHT, 0.5, ADD_VALUE),
            t(Attributes.JUMP_STRENGTH, 0.1, ADD_VALUE),
            t(Attributes.SAFE_FALL_DISTANCE, 3.0, ADD_VALUE)),

    DWARF("dwarf", 0xD08A3A, Body.HUMANOID, 0.82f, 0f, 1.00f, -1,
            EnumSet.of(Perk.DARKVISION),
            t(Attributes.BLOCK_BREAK_SPEED, 0.35, ADD_MULTIPLIED_BASE),
            t(Attributes.ARMOR, 2.0, ADD_VALUE),
            t(Attributes.KNOCKBACK_RESISTANCE, 0.3, ADD_VALUE),
            t(Attributes.MAX_HEALTH, 2.0, ADD_VALUE),
            t(Attributes.MOVEMENT_SPEED, -0.08, ADD_MULTIPLIED_BASE)),

    /**
     * The -0.3 total multiplier turns a fall damage multiplier base of 1.0 into 1.0 * 0.7 = 0.7.
     */
    ELF("elf", 0x9FE08A, Body.HUMANOID, 1.00f, 0f, 1.00f, -1,
            EnumSet.of(Perk.ARCHER),
            t(Attributes.MOVEMENT_SPEED, 0.10, ADD_MULTIPLIED_BASE),
            t(Attributes.JUMP_STRENGTH, 0.08, ADD_VALUE),
            t(Attributes.FALL_DAMAGE_MULTIPLIER, -0.3, ADD_MULTIPLIED_TOTAL),
            t(Attributes.LUCK, 1.0, ADD_VALUE),
            t(Attributes.MAX_HEALTH, -2.0, ADD_VALUE)),

    BEASTMAN("beastman", 0xE8A030, Body.HUMANOID, 1.05f, 0f, 1.15f, -1,
            EnumSet.of(Perk.DARKVISION, Perk.BEAST_RAGE),
            t(Attributes.MOVEMENT_SPEED, 0.10, ADD_MULTIPLIED_BASE),
            t(Attributes.JUMP_STRENGTH, 0.1, ADD_VALUE),
            t(Attributes.ATTACK_DAMAGE, 1.5, ADD_VALUE),
            t(Attributes.MAX_HEALTH, 2.0, ADD_VALUE)),

    HARPY("harpy", 0xC3A8F0, Body.HUMANOID, 0.95f, 0.07f, 1.00f, -1,
            EnumSet.of(Perk.FLIGHT),
            t(Attributes.MAX_HEALTH, -4.0, ADD_VALUE),
            t(Attributes.FALL_DAMAGE_MULTIPLIER, -1.0, ADD_MULTIPLIED_TOTAL),
            t(Attributes.MOVEMENT_SPEED, 0.05, ADD_MULTIPLIED_BASE)),

    VAMPIRE("vampire", 0xC0203C, Body.HUMANOID, 1.00f, 0f, 1.00f, 0xFFF4E8F0,
            EnumSet.of(Perk.LIFESTEAL, Perk.DARKVISION, Perk.POISON_IMMUNE, Perk.SUN_WEAKNESS),
            t(Attributes.ATTACK_DAMAGE, 1.0, ADD_VALUE),
            t(Attributes.MAX_HEALTH, 2.0, ADD_VALUE)),

    WIGHT("wight", 0x8FA6D8, Body.HUMANOID, 1.00f, 0f, 1.00f, 0xFFB4BCD0,
            EnumSet.of(Perk.UNDEAD, Perk.UNDEAD_ALLY, Perk.SUN_WEAKNESS),
            t(Attributes.ARMOR, 1.0, ADD_VALUE),
            t(Attributes.OXYGEN_BONUS, 1000.0, ADD_VALUE),
            t(Attributes.MAX_HEALTH, -2.0, ADD_VALUE)),

    /**
     * A scale of 0.16 appends SCALE about -0.84, shrinking the base scale to roughly a sixth.
     */
    DRYAD("dryad", 0x6CC85A, Body.HUMANOID, 0.16f, 0.045f, 1.00f, -1,
            EnumSet.of(Perk.PHOTOSYNTHESIS, Perk.POISON_IMMUNE, Perk.FLIGHT),
            t(Attributes.BURNING_TIME, 1.0, ADD_VALUE),
            t(Attributes.MAX_HEALTH, -6.0, ADD_VALUE),
            t(Attributes.FALL_DAMAGE_MULTIPLIER, -1.0, ADD_MULTIPLIED_TOTAL)),

    FAIRY("fairy", 0xFF8FD8, Body.HUMANOID, 0.155f, 0.045f, 1.00f, -1,
            EnumSet.of(Perk.FLIGHT),
            t(Attributes.MAX_HEALTH, -8.0, ADD_VALUE),
            t(Attributes.FALL_DAMAGE_MULTIPLIER, -1.0, ADD_MULTIPLIED_TOTAL)),

    /**
     * A scale of 2.00 appends SCALE +1.0, which statValue turns into base 1 + 1 * 1.0 = 2.
     */
    DEMON("demon", 0x9A3CE0, Body.HUMANOID, 2.00f, 0f, 1.30f, -1,
            EnumSet.of(Perk.FIRE_IMMUNE, Perk.SOUL_EATER, Perk.DARKVISION),
            t(Attributes.ATTACK_DAMAGE, 1.0, ADD_VALUE)),

    /**
     * No perks; the largest max health bonus in the table, and a hunger value of 1.4.
     */
    GIANT("giant", 0xA8794E, Body.HUMANOID, 1.22f, 0f, 1.4f, -1,
            EnumSet.noneOf(Perk.class),
            t(Attributes.MAX_HEALTH, 12.0, ADD_VALUE),
            t(Attributes.ATTACK_DAMAGE, 3.0, ADD_VALUE),
            t(Attributes.BLOCK_INTERACTION_RANGE, 1.5, ADD_VALUE),
            t(Attributes.ENTITY_INTERACTION_RANGE, 1.0, ADD_VALUE),
            t(Attributes.KNOCKBACK_RESISTANCE, 0.6, ADD_VALUE),
            t(Attributes.STEP_HEIGHT, 0.5, ADD_VALUE),
            t(Attributes.MOVEMENT_SPEED, 0.1, ADD_MULTIPLIED_BASE)),

    TAILED_BEAST("tailed_beast", 0xFF8A2E, Body.HUMANOID, 0.95f, 0f, 1.00f, -1,
            EnumSet.of(Perk.ILLUSION, Perk.DARKVISION),
            t(Attributes.MOVEMENT_SPEED, 0.15, ADD_MULTIPLIED_BASE),
            t(Attributes.JUMP_STRENGTH, 0.05, ADD_VALUE),
            t(Attributes.MAX_HEALTH, -2.0, ADD_VALUE)),

    INSECTAR("insectar", 0x3CC8B4, Body.HUMANOID, 1.00f, 0f, 1.00f, -1,
            EnumSet.of(Perk.VENOM),
            t(Attributes.ARMOR, 4.0, ADD_VALUE),
            t(Attributes.ARMOR_TOUGHNESS, 2.0, ADD_VALUE),
            t(Attributes.JUMP_STRENGTH, 0.2, ADD_VALUE),
            t(Attributes.SAFE_FALL_DISTANCE, 4.0, ADD_VALUE),
            t(Attributes.MAX_HEALTH, -2.0, ADD_VALUE));

    public enum Body { HUMANOID, SLIME, WOLF }

    /**
     * Membership is tested only through has() on a species' own unmodifiable perk set.
     */
    public enum Perk {
        DARKVISION, FLIGHT, FIRE_IMMUNE, UNDEAD, UNDEAD_ALLY, POISON_IMMUNE, IRON_STOMACH,
        LIFESTEAL, SUN_WEAKNESS, PHOTOSYNTHESIS, HELLFIRE, VENOM, ILLUSION, BEAST_RAGE,
        SOUL_EATER, FAST_LEARNER, ARCHER, NIGHT_HUNTER, AQUATIC, COLD_BLOODED, MIMICRY,
        MAGIC_NULLIFICATION,
        PHYSICAL_RESISTANCE,
        PHYSICAL_NULLIFICATION
    }

    /** A permanent passive attribute modifier the race grants. */
    public record Trait(Holder<Attribute> attribute, double amount, AttributeModifier.Operation op) {}

    /**
     * Shorthand that keeps each constant's trait list on short lines.
     */
    private static Trait t(final Holder<Attribute> attribute, final double amount, final AttributeModifier.Operation op) {
        return new Trait(attribute, amount, op);
    }

    /**
     * byId returns the first constant whose id matches, so the ids need to stay distinct, and they
     * also form the nameKey and modifierId strings.
     */
    public final String id;
    /** The species' accent colour (RGB). */
    public final int color;
    public final Body body;
    /**
     * A value of 1.0 adds no SCALE trait; any other value adds one worth scale - 1.
     */
    public final float scale;
    /**
     * Only the sign matters to flies(). In this table the four constants with a positive value are
     * exactly the four that hold FLIGHT.
     */
    public final float flySpeed;
    public final float hunger;
    /** ARGB tint for the skin — {@code -1} leaves it as is. */
    public final int skinTint;
    /**
     * Read-only view over the EnumSet passed to the constructor. Each constant builds its own set,
     * so no set is shared between constants.
     */
    private final Set<Perk> perks;
    public final List<Trait> traits;

    Species(final String id, final int color, final Body body, final float scale, final float flySpeed, final float hunger,
            final int skinTint, final EnumSet<Perk> perks, final Trait... traits) {
        this.id = id;
        this.color = color;
        this.body = body;
        this.scale = scale;
        this.flySpeed = flySpeed;
        this.hunger = hunger;
        this.skinTint = skinTint;
        // Wrapping the set in a read-only view stops callers from adding or removing perks through
        // the species.
        this.perks = Collections.unmodifiableSet(perks);
        // A non-default scale becomes a SCALE modifier of (scale - 1) on the base value.
        final List<Trait> all = new ArrayList<>(List.of(traits));
        // The test is an exact float comparison, so only a literal 1.0f skips the SCALE trait. The
        // difference is computed in float and widened to double, so 0.79f gives about -0.21 with
        // float rounding.
        if (scale != 1.0f) {
            all.add(t(Attributes.SCALE, scale - 1.0f, ADD_MULTIPLIED_BASE));
        }
        // List.copyOf gives an immutable list, so the traits, the derived SCALE trait included,
        // cannot change after construction.
        this.traits = List.copyOf(all);
    }

    public boolean has(final Perk perk) {
        return this.perks.contains(perk);
    }

    /** Whether the race has a flight speed. */
    public boolean flies() {
        // This reads fly speed alone and does not check the FLIGHT perk.
        return this.flySpeed > 0f;
    }

    public String nameKey() {
        // For TEMPEST_WOLF this gives "species.pelvanor_tempest.tempest_wolf".
        return "species.pelvanor_tempest." + this.id;
    }

    /** A species modifier id, namespaced per species and index. */
    public Identifier modifierId(final int index) {
        // The path is the species id and the index, so GOBLIN with index 3 passes
        // "species/goblin/3". Distinct ids and indexes give distinct paths.
        return PelvanorTempest.id("species/" + this.id + "/" + index);
    }

    /** The species with the given id — {@code null} when the id is null or unknown. */
    public static @Nullable Species byId(final @Nullable String id) {
        // Without this guard, the equals call below would still return false for null, but the
        // guard returns before scanning at all.
        if (id == null) return null;
        // Linear scan with case-sensitive matching, so "Human" or an unknown id falls through to
        // null.
        for (final Species s : values()) if (s.id.equals(id)) return s;
        return null;
    }

    /** The value of {@code attribute} from {@code base} with this species' traits applied. */
    public double statValue(final Holder<Attribute> attribute, final double base) {
        // Additions start at 0, the base multiplier sum at 0, and the total multiplier at the
        // identity 1.
        double add = 0, multBase = 0, multTotal = 1;
        for (final Trait trait : this.traits) {
            // Traits for other attributes are skipped through Holder equality, so only this
            // attribute's modifiers count.
            if (!trait.attribute().equals(attribute)) continue;
            switch (trait.op()) {
                case ADD_VALUE -> add += trait.amount();
                case ADD_MULTIPLIED_BASE -> multBase += trait.amount();
                // Total multipliers compound: two of -0.5 would give 0.5 * 0.5 = 0.25, not 0.
                case ADD_MULTIPLIED_TOTAL -> multTotal *= 1 + trait.amount();
            }
        }
        final double v = base + add;
        // Traced for ORC movement speed from base 0.1: add is 0 and multBase is -0.05, so v = 0.1
        // and the result is 0.1 - 0.005 = 0.095. For GOBLIN max health from base 20, the result is
        // 20 - 4 = 16.
        return (v + v * multBase) * multTotal;
    }
}
