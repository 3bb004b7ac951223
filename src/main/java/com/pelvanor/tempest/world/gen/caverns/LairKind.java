package com.pelvanor.tempest.world.gen.caverns;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/**
 * A kind of lair: its id, the {@code species} kept there, its {@code rank}, its shape, the ranges of
 * its size and floor depth, the species' own size, its pack size, whether it has an ore ring, and
 * its dome.
 */
public enum LairKind implements StringRepresentable {
    /**
     * Arguments are, in order: id, species, rank, shape, radius min/max, height min/max, floor
     * min/max, monster length and height, pack min/max, ore ring, dome. For SERPENT_DEN this gives
     * radius 60–90, floor y −40 to −24, headroom 8 and reach 152. Clients receive ordinal(), so
     * reordering these constants changes what they are told.
     */
    SERPENT_DEN("serpent_den", "tempest_serpent", "A-", Shape.CAVERN,
            60, 90, 40, 60, -40, -24, 20, 6, 1, 1, true, 0.55),
    /**
     * A dome of 0 makes this chasm flat-topped.
     */
    SPIDER_CHASM("spider_chasm", "black_spider", "B", Shape.CHASM,
            60, 100, 60, 85, -36, -28, 4, 2, 2, 4, true, 0),
    CENTIPEDE_WARREN("centipede_warren", "evil_centipede", "B+", Shape.WARREN,
            40, 50, 26, 34, -36, -20, 10, 3, 1, 2, true, 0.55),
    ARMORSAURUS_HERD("armorsaurus_herd", "armorsaurus", "B-", Shape.CAVERN,
            50, 80, 30, 45, -30, -10, 5, 3, 3, 6, true, 0.55),
    /**
     * BAT_ROOST also has no ore ring.
     */
    BAT_ROOST("bat_roost", "giant_bat", "C+", Shape.CAVERN,
            40, 60, 55, 75, -40, -24, 3, 1, 6, 12, false, 0.3),
    ANT_HIVE("ant_hive", "giant_ant", "B", Shape.HIVE,
            40, 50, 26, 34, -14, 4, 4, 2, 6, 10, true, 0.55),
    // no ore ring
    GRAVE_LIZARD_PASTURE("grave_lizard_pasture", "grave_lizard", "", Shape.CAVERN,
            60, 100, 30, 45, -24, -6, 8, 4, 2, 4, false, 0.55),
    /**
     * The floor range is only −52 to −50. This kind has reach 162 and body 104.
     */
    DRAGON_HOARD("dragon_hoard", "ground_dwelling_dragon", "A", Shape.CAVERN,
            70, 100, 50, 70, -52, -50, 30, 8, 1, 1, true, 0.55);

    /**
     * Values are serialized by their id, so renaming an id stops saved values from decoding.
     */
    public static final Codec<LairKind> CODEC = StringRepresentable.fromEnum(LairKind::values);

    public enum Shape { CAVERN, CHASM, WARREN, HIVE }

    private final String id;
    private final String species;
    private final String rank;
    private final Shape shape;
    private final int minRadius;
    private final int maxRadius;
    private final int minHeight;
    private final int maxHeight;
    private final int minFloor;
    private final int maxFloor;
    /// the species' own length
    private final int monsterLength;
    /// the species' own height, the basis of headroom (+2)
    private final int monsterHeight;
    private final int packMin;
    private final int packMax;
    private final boolean oreRing;
    /// dome height as a fraction of the room's height; 0 = flat-topped
    private final double dome;

    LairKind(String id, String species, String rank, Shape shape, int minRadius, int maxRadius,
             int minHeight, int maxHeight, int minFloor, int maxFloor, int monsterLength, int monsterHeight,
             int packMin, int packMax, boolean oreRing, double dome) {
        this.id = id;
        this.species = species;
        this.rank = rank;
        this.shape = shape;
        this.minRadius = minRadius;
        this.maxRadius = maxRadius;
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
        this.minFloor = minFloor;
        this.maxFloor = maxFloor;
        this.monsterLength = monsterLength;
        this.monsterHeight = monsterHeight;
        this.packMin = packMin;
        this.packMax = packMax;
        this.oreRing = oreRing;
        this.dome = dome;
    }

    @Override
    public String getSerializedName() {
        return id;
    }

    public String species() {
        return species;
    }

    public String rank() {
        return rank;
    }

    public Shape shape() {
        return shape;
    }

    public int minRadius() {
        return minRadius;
    }

    public int maxRadius() {
        return maxRadius;
    }

    public int minHeight() {
        return minHeight;
    }

    public int maxHeight() {
        return maxHeight;
    }

    public int minFloor() {
        return minFloor;
    }

    public int maxFloor() {
        return maxFloor;
    }

    public int monsterLength() {
        return monsterLength;
    }

    public int monsterHeight() {
        return monsterHeight;
    }

    /// clearance needed above the floor: the species' height plus 2
    public int headroom() {
        // For DRAGON_HOARD this is 8 + 2 = 10.
        return monsterHeight + 2;
    }

    public int packMin() {
        return packMin;
    }

    public int packMax() {
        return packMax;
    }

    public boolean oreRing() {
        return oreRing;
    }

    double dome() {
        return dome;
    }

    /// worst-case lateral reach of the lair's footprint past its centre
    int reach() {
        // The switch has no default, so adding a Shape fails to compile until it is handled here
        // and in body().
        return switch (shape) {
            case CAVERN, CHASM, HIVE -> maxRadius + 62;
            case WARREN -> maxRadius + 66;
        };
    }

    /// outer bound of the lair's body past its centre
    public int body() {
        // For CAVERN and CHASM this is far inside reach(): 94 against 152 for SERPENT_DEN. For
        // WARREN the two are equal.
        return switch (shape) {
            case CAVERN, CHASM -> maxRadius + 4;
            case WARREN -> maxRadius + 66;
            case HIVE -> maxRadius + 46;
        };
    }
}
