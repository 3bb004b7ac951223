/*
 * Defines each playable species as an enum constant carrying an id, display values, a body kind, a
 * fixed perk set and a list of attribute-modifier traits. The constructor freezes the perks and
 * the traits, and when scale differs from 1 it appends one SCALE trait so body size is handled
 * like any other modifier. modifierId(index) builds an id from the species id and a position, so
 * pairing it with a trait's index in traits ties each id to trait order. statValue previews an
 * attribute's value from the traits alone, and byId and nameKey map between the string id, the
 * constant and its translation key.
 */
package com.pelvanor.disintegration.species;

import com.pelvanor.disintegration.DisintegrationMod;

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

/**
 * The playable species.
 *
 * <p>A species grants a set of {@link Trait}s — vanilla attribute modifiers applied to the player
 * (body scale is a modifier too, via {@link Attributes#SCALE}) — plus {@link Perk}s for behavior
 * and a flyer flag.
 */
public enum Species {
    /**
     * Constructor arguments in order: id, color, body, scale, flySpeed, hunger, skinTint, perks,
     * then zero or more traits. The trait order sets each trait's index for modifierId.
     */
    HUMAN("human", 0xE8B04A, Body.HUMANOID, 1.0F, 0.0F, 1.0F, -1,
            EnumSet.of(Perk.FAST_LEARNER),
            t(Attributes.LUCK, 1.0, AttributeModifier.Operation.ADD_VALUE)),
    /**
     * No traits and scale 1.0, so traits is empty and statValue returns baseValue unchanged for
     * every attribute.
     */
    SLIME("slime", 0x5EC8FF, Body.SLIME, 1.0F, 0.0F, 1.0F, -1,
            EnumSet.of(Perk.MIMICRY)),
    /**
     * Scale 0.8 makes the constructor append a SCALE trait of 0.8F - 1.0F (about -0.2) with
     * ADD_MULTIPLIED_BASE, placed after the three listed traits at index 3.
     */
    GOBLIN("goblin", 0x8DC05A, Body.HUMANOID, 0.8F, 0.0F, 1.0F, 0xFFB4DC96,
            EnumSet.of(Perk.DARKVISION),
            t(Attributes.MAX_HEALTH, -4.0, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.MOVEMENT_SPEED, 0.15, AttributeModifier.Operation.ADD_MULTIPLIED_BASE),
            t(Attributes.SNEAKING_SPEED, 0.25, AttributeModifier.Operation.ADD_VALUE)),
    /**
     * Scale 1.15 appends SCALE +0.15 as a fifth trait at index 4. Hunger 1.3 is stored as-is for
     * other code to read.
     */
    ORC("orc", 0xC08A55, Body.HUMANOID, 1.15F, 0.0F, 1.3F, 0xFFE6CDB0,
            EnumSet.of(Perk.IRON_STOMACH),
            t(Attributes.MAX_HEALTH, 6.0, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.ATTACK_DAMAGE, 1.0, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.ATTACK_KNOCKBACK, 0.6, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.MOVEMENT_SPEED, -0.05, AttributeModifier.Operation.ADD_MULTIPLIED_BASE)),
    /**
     * has() is a set membership test, so the order of perks inside EnumSet.of does not matter.
     */
    LIZARDMAN("lizardman", 0x3FAE6E, Body.HUMANOID, 1.05F, 0.0F, 1.0F, 0xFFA6D6A0,
            EnumSet.of(Perk.AQUATIC, Perk.COLD_BLOODED),
            t(Attributes.OXYGEN_BONUS, 1000.0, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.WATER_MOVEMENT_EFFICIENCY, 1.0, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.SUBMERGED_MINING_SPEED, 0.8, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.ARMOR, 2.0, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.MAX_HEALTH, 2.0, AttributeModifier.Operation.ADD_VALUE)),
    /**
     * A non-zero flySpeed makes flies() true. The ADD_MULTIPLIED_TOTAL of -1.0 multiplies by 1 +
     * (-1) = 0, so statValue returns 0 for FALL_DAMAGE_MULTIPLIER whatever the base.
     */
    DRAGONEWT("dragonewt", 0x2FB9A8, Body.HUMANOID, 1.08F, 0.055F, 1.0F, 0xFFB4DCD2,
            EnumSet.of(Perk.FLIGHT),
            t(Attributes.ARMOR, 3.0, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.ATTACK_DAMAGE, 1.5, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.MAX_HEALTH, 2.0, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.WATER_MOVEMENT_EFFICIENCY, 0.5, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.BURNING_TIME, -0.5, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.FALL_DAMAGE_MULTIPLIER, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)),
    /**
     * EnumSet.noneOf gives an empty perk set, so has() is false for every perk.
     */
    KIJIN("kijin", 0xE0404A, Body.HUMANOID, 1.15F, 0.0F, 1.15F, -1,
            EnumSet.noneOf(Perk.class),
            t(Attributes.MAX_HEALTH, 4.0, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.ATTACK_DAMAGE, 2.0, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.ATTACK_KNOCKBACK, 0.4, AttributeModifier.Operation.ADD_VALUE)),
    TEMPEST_WOLF("tempest_wolf", 0x6A58C8, Body.WOLF, 0.85F, 0.0F, 1.0F, -1,
            EnumSet.of(Perk.DARKVISION),
            t(Attributes.MOVEMENT_SPEED, 0.35, AttributeModifier.Operation.ADD_MULTIPLIED_BASE),
            t(Attributes.ATTACK_DAMAGE, 1.5, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.MAX_HEALTH, 2.0, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.STEP_HEIGHT, 0.5, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.JUMP_STRENGTH, 0.1, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.SAFE_FALL_DISTANCE, 3.0, AttributeModifier.Operation.ADD_VALUE)),
    /**
     * Scale 0.82 adds SCALE of about -0.18 at index 5, after the five listed traits.
     */
    DWARF("dwarf", 0xD08A3A, Body.HUMANOID, 0.82F, 0.0F, 1.0F, -1,
            EnumSet.of(Perk.DARKVISION),
            t(Attributes.BLOCK_BREAK_SPEED, 0.35, AttributeModifier.Operation.ADD_MULTIPLIED_BASE),
            t(Attributes.ARMOR, 2.0, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.KNOCKBACK_RESISTANCE, 0.3, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.MAX_HEALTH, 2.0, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.MOVEMENT_SPEED, -0.08, AttributeModifier.Operation.ADD_MULTIPLIED_BASE)),
    /**
     * The -0.3 total multiplier gives a factor of 0.7, so a FALL_DAMAGE_MULTIPLIER base of 1.0
     * comes out as 0.7 in statValue.
     */
    ELF("elf", 0x9FE08A, Body.HUMANOID, 1.0F, 0.0F, 1.0F, -1,
            EnumSet.of(Perk.ARCHER),
            t(Attributes.MOVEMENT_SPEED, 0.1, AttributeModifier.Operation.ADD_MULTIPLIED_BASE),
            t(Attributes.JUMP_STRENGTH, 0.08, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.FALL_DAMAGE_MULTIPLIER, -0.3, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
            t(Attributes.LUCK, 1.0, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.MAX_HEALTH, -2.0, AttributeModifier.Operation.ADD_VALUE)),
    BEASTMAN("beastman", 0xE8A030, Body.HUMANOID, 1.05F, 0.0F, 1.15F, -1,
            EnumSet.of(Perk.DARKVISION, Perk.BEAST_RAGE),
            t(Attributes.MOVEMENT_SPEED, 0.1, AttributeModifier.Operation.ADD_MULTIPLIED_BASE),
            t(Attributes.JUMP_STRENGTH, 0.1, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.ATTACK_DAMAGE, 1.5, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.MAX_HEALTH, 2.0, AttributeModifier.Operation.ADD_VALUE)),
    HARPY("harpy", 0xC3A8F0, Body.HUMANOID, 0.95F, 0.07F, 1.0F, -1,
            EnumSet.of(Perk.FLIGHT),
            t(Attributes.MAX_HEALTH, -4.0, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.FALL_DAMAGE_MULTIPLIER, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
            t(Attributes.MOVEMENT_SPEED, 0.05, AttributeModifier.Operation.ADD_MULTIPLIED_BASE)),
    VAMPIRE("vampire", 0xC0203C, Body.HUMANOID, 1.0F, 0.0F, 1.0F, 0xFFF4E8F0,
            EnumSet.of(Perk.LIFESTEAL, Perk.DARKVISION, Perk.POISON_IMMUNE, Perk.SUN_WEAKNESS),
            t(Attributes.ATTACK_DAMAGE, 1.0, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.MAX_HEALTH, 2.0, AttributeModifier.Operation.ADD_VALUE)),
    WIGHT("wight", 0x8FA6D8, Body.HUMANOID, 1.0F, 0.0F, 1.0F, 0xFFB4BCD0,
            EnumSet.of(Perk.UNDEAD, Perk.UNDEAD_ALLY, Perk.SUN_WEAKNESS),
            t(Attributes.ARMOR, 1.0, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.OXYGEN_BONUS, 1000.0, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.MAX_HEALTH, -2.0, AttributeModifier.Operation.ADD_VALUE)),
    /**
     * Scale 0.45 appends SCALE of about -0.55. With a BURNING_TIME base of 1.0, statValue gives
     * 1.0 + 1.0 = 2.0.
     */
    DRYAD("dryad", 0x6CC85A, Body.HUMANOID, 0.45F, 0.045F, 1.0F, -1,
            EnumSet.of(Perk.PHOTOSYNTHESIS, Perk.POISON_IMMUNE, Perk.FLIGHT),
            t(Attributes.BURNING_TIME, 1.0, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.MAX_HEALTH, -6.0, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.FALL_DAMAGE_MULTIPLIER, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)),
    /**
     * With a MAX_HEALTH base of 20, statValue gives 20 - 8 = 12. Scale 0.4 appends SCALE of about
     * -0.6.
     */
    FAIRY("fairy", 0xFF8FD8, Body.HUMANOID, 0.4F, 0.045F, 1.0F, -1,
            EnumSet.of(Perk.FLIGHT),
            t(Attributes.MAX_HEALTH, -8.0, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.FALL_DAMAGE_MULTIPLIER, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)),
    DEMON("demon", 0x9A3CE0, Body.HUMANOID, 1.0F, 0.0F, 1.3F, -1,
            EnumSet.of(Perk.FIRE_IMMUNE, Perk.SOUL_EATER, Perk.DARKVISION),
            t(Attributes.ATTACK_DAMAGE, 1.0, AttributeModifier.Operation.ADD_VALUE)),
    /**
     * Scale 1.6 appends SCALE of about +0.6 as the eighth trait (index 7). A SCALE base of 1.0
     * then gives 1.0 × (1 + 0.6) ≈ 1.6 in statValue.
     */
    GIANT("giant", 0xA8794E, Body.HUMANOID, 1.6F, 0.0F, 1.4F, -1,
            EnumSet.noneOf(Perk.class),
            t(Attributes.MAX_HEALTH, 12.0, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.ATTACK_DAMAGE, 3.0, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.BLOCK_INTERACTION_RANGE, 1.5, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.ENTITY_INTERACTION_RANGE, 1.0, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.KNOCKBACK_RESISTANCE, 0.6, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.STEP_HEIGHT, 0.5, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.MOVEMENT_SPEED, 0.1, AttributeModifier.Operation.ADD_MULTIPLIED_BASE)),
    TAILED_BEAST("tailed_beast", 0xFF8A2E, Body.HUMANOID, 0.95F, 0.0F, 1.0F, -1,
            EnumSet.of(Perk.ILLUSION, Perk.DARKVISION),
            t(Attributes.MOVEMENT_SPEED, 0.15, AttributeModifier.Operation.ADD_MULTIPLIED_BASE),
            t(Attributes.JUMP_STRENGTH, 0.05, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.MAX_HEALTH, -2.0, AttributeModifier.Operation.ADD_VALUE)),
    INSECTAR("insectar", 0x3CC8B4, Body.HUMANOID, 1.0F, 0.0F, 1.0F, -1,
            EnumSet.of(Perk.VENOM),
            t(Attributes.ARMOR, 4.0, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.ARMOR_TOUGHNESS, 2.0, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.JUMP_STRENGTH, 0.2, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.SAFE_FALL_DISTANCE, 4.0, AttributeModifier.Operation.ADD_VALUE),
            t(Attributes.MAX_HEALTH, -2.0, AttributeModifier.Operation.ADD_VALUE));

    /**
     * Body kind stored per species; nothing in this enum branches on it.
     */
    public enum Body {
        HUMANOID, SLIME, WOLF
    }

    /** Discrete behavioral abilities granted while a species is active. */
    public enum Perk {
        DARKVISION, FLIGHT, FIRE_IMMUNE, UNDEAD, UNDEAD_ALLY, POISON_IMMUNE, IRON_STOMACH,
        LIFESTEAL, SUN_WEAKNESS, PHOTOSYNTHESIS, HELLFIRE, VENOM, ILLUSION, BEAST_RAGE,
        SOUL_EATER, FAST_LEARNER, ARCHER, NIGHT_HUNTER, AQUATIC, COLD_BLOODED, MIMICRY,
        MAGIC_NULLIFICATION
    }

    /** One attribute modifier a species grants. The modifier id is derived from the species. */
    public record Trait(Holder<Attribute> attribute, double amount, AttributeModifier.Operation op) {
    }

    /**
     * Short factory that keeps the constant declarations compact; the constructor also uses it for
     * the derived SCALE trait.
     */
    private static Trait t(Holder<Attribute> attribute, double amount, AttributeModifier.Operation op) {
        return new Trait(attribute, amount, op);
    }

    /**
     * Key for byId, nameKey and modifierId. byId returns the first match, so ids must be unique to
     * be reachable.
     */
    public final String id;
    public final int color;
    public final Body body;
    public final float scale;
    /**
     * Any value above zero makes flies() true; 0.0F marks a non-flyer.
     */
    public final float flySpeed;
    /** Hunger multiplier. */
    public final float hunger;
    public final int skinTint;
    /**
     * Private and wrapped read-only; callers reach it only through has().
     */
    private final Set<Perk> perks;
    /**
     * Holds the constructor-supplied traits followed by at most one derived SCALE trait; a trait's
     * position here is the index passed to modifierId.
     */
    public final List<Trait> traits;

    Species(String id, int color, Body body, float scale, float flySpeed, float hunger, int skinTint,
            EnumSet<Perk> perks, Trait... traitArray) {
        this.id = id;
        this.color = color;
        this.body = body;
        this.scale = scale;
        this.flySpeed = flySpeed;
        this.hunger = hunger;
        this.skinTint = skinTint;
        // The set is wrapped, not copied. Each constant passes a freshly built EnumSet, so no
        // other reference can change it.
        this.perks = Collections.unmodifiableSet(perks);

        // Copied into a mutable list because List.of is immutable and the SCALE trait may still
        // need to be appended.
        List<Trait> all = new ArrayList<>(List.of(traitArray));
        // Exact float comparison against the literal 1.0F, so only scales written as exactly 1.0F
        // skip the extra trait.
        if (scale != 1.0F) {
            // Body size as a Scale attribute modifier (ADD_MULTIPLIED_BASE).
            all.add(t(Attributes.SCALE, scale - 1.0F,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
        // List.copyOf returns an unmodifiable list, so traits cannot be changed after
        // construction.
        this.traits = List.copyOf(all);
    }

    public boolean has(Perk perk) {
        return perks.contains(perk);
    }

    public boolean flies() {
        // Strictly positive; zero or a negative speed reports false.
        return flySpeed > 0.0F;
    }

    /** Translation key of the species name. */
    public String nameKey() {
        return "species.disintegration." + id;
    }

    /** Stable, namespaced id for the attribute modifier of trait {@code index}. */
    public Identifier modifierId(int index) {
        // For example, GOBLIN with index 3 yields the id built from "species/goblin/3". The index
        // is not range-checked against traits.
        return DisintegrationMod.id("species/" + id + "/" + index);
    }

    /** Lookup by {@link #id}; null for unknown/absent. */
    public static @Nullable Species byId(@Nullable String id) {
        // A null id short-circuits to null before the scan.
        if (id == null) return null;
        // Linear scan over every constant with case-sensitive equals; an unknown id falls through
        // to null.
        for (Species s : values()) {
            if (s.id.equals(id)) return s;
        }
        return null;
    }

    /**
     * The value of attribute {@code a} given a {@code baseValue} of it, computed with the vanilla
     * formula — {@code (base + Σadds) × (1 + Σbases) × Πtotals} — over this species' {@link #traits}.
     */
    public double statValue(Holder<Attribute> a, double baseValue) {
        // Sum of ADD_VALUE amounts, added to the base before any multiplication.
        double add = 0.0;
        // Sum of ADD_MULTIPLIED_BASE amounts; several such traits add together, not compound.
        double multBase = 0.0;
        // Starts at 1 so that with no ADD_MULTIPLIED_TOTAL traits the product leaves the value
        // unchanged.
        double multTotal = 1.0;
        for (Trait tr : traits) {
            // Traits for other attributes are skipped by Holder equality.
            if (!tr.attribute().equals(a)) continue;
            switch (tr.op()) {
                case ADD_VALUE -> add += tr.amount();
                case ADD_MULTIPLIED_BASE -> multBase += tr.amount();
                // Each total multiplier compounds. Two traits of -0.3 would give 0.7 × 0.7 = 0.49.
                case ADD_MULTIPLIED_TOTAL -> multTotal *= (1.0 + tr.amount());
            }
        }
        double v = baseValue + add;
        // Equals v × (1 + multBase) × multTotal. TEMPEST_WOLF MOVEMENT_SPEED with base 0.1 gives
        // 0.1 × 1.35 = 0.135. The attribute's own min/max range is not applied here.
        return (v + v * multBase) * multTotal;
    }
}
