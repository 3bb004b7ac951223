package com.pelvanor.tempest.art;

import com.pelvanor.tempest.ModSounds;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.sound.Footsteps;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.SoundType;

import org.jspecify.annotations.Nullable;

/**
 * The mod's block sound families, plus a mapping from vanilla sound types to the mod's footstep
 * sounds. {@link #steps} gives a vanilla set with only its step sound swapped for ours; a vanilla
 * set missing from the mapping is returned unchanged.
 */
public final class TempestSoundTypes {
    public static final SoundType ROCK = new SoundType(1.0f, 1.0f, ModSounds.ROCK_BREAK, ModSounds.ROCK_STEP, ModSounds.ROCK_PLACE, ModSounds.ROCK_HIT, ModSounds.ROCK_FALL);

    public static final SoundType DENSE_ROCK = new SoundType(1.0f, 1.0f, ModSounds.DENSE_ROCK_BREAK, ModSounds.DENSE_ROCK_STEP, ModSounds.DENSE_ROCK_PLACE, ModSounds.DENSE_ROCK_HIT, ModSounds.DENSE_ROCK_FALL);

    /**
     * Each call registers new sound events under "block.<material>.*". A material name must
     * therefore appear only once, since a second registration of the same id fails.
     */
    public static final SoundType GRAVEL = family("gravel");
    public static final SoundType SAND = family("sand");
    public static final SoundType EARTH = family("earth");
    public static final SoundType MUD = family("mud");
    /** {@link #TURF}'s parent. */
    public static final SoundType PLANT = family("plant");
    public static final SoundType WET_PLANT = family("wet_plant");
    public static final SoundType CRYSTAL = family("crystal");
    public static final SoundType ICE = family("ice");
    public static final SoundType BONE = family("bone");
    public static final SoundType VOLCANIC = family("volcanic");
    public static final SoundType LIMESTONE = family("limestone");
    public static final SoundType DRIPSTONE = family("dripstone");
    public static final SoundType SILK = family("silk");
    public static final SoundType SLIME = family("slime");
    public static final SoundType WOOD = family("wood");
    public static final SoundType METAL = family("metal");
    /**
     * The withStep sets below read the sounds of PLANT, DENSE_ROCK, BONE and CRYSTAL. Static
     * fields initialize in textual order, so those bases must stay declared above them or withStep
     * would see null.
     */
    public static final SoundType SNOW = family("snow");

    /** {@link #PLANT} with its own step sound; every other sound stays the plant's. */
    public static final SoundType TURF = withStep(PLANT, "block.turf.step");
    /** {@link #DENSE_ROCK} with its own step sound. */
    public static final SoundType REGION_STONE = withStep(DENSE_ROCK, "block.region_stone.step");
    /** {@link #BONE} with its own step sound. */
    public static final SoundType CHITIN = withStep(BONE, "block.hive_chitin.step");
    /** {@link #DENSE_ROCK} with its own step sound. */
    public static final SoundType MASONRY = withStep(DENSE_ROCK, "block.masonry.step");

    /** {@link #CRYSTAL} with its own step sound. */
    public static final SoundType RESIN = withStep(CRYSTAL, "block.resin.step");

    /** The step sound of ours each mapped vanilla set gets. */
    private static final Map<SoundType, SoundEvent> STEP_OF = new IdentityHashMap<>();

    /** {@link #steps} results, one per vanilla set. */
    private static final Map<SoundType, SoundType> WITH_OUR_STEP = new IdentityHashMap<>();

    private TempestSoundTypes() {}

    private static SoundType withStep(SoundType base, String step) {
        // Volume, pitch and the break, place, hit and fall sounds all come from the base; only the
        // step sound is replaced.
        return new SoundType(base.getVolume(), base.getPitch(),
                base.getBreakSound(), sound(step), base.getPlaceSound(),
                base.getHitSound(), base.getFallSound());
    }

    /** Loads {@link Footsteps}. */
    public static void load() {
        // Calling this static method first runs this class's initializer. That registers every
        // sound event above and fills STEP_OF before Footsteps loads.
        Footsteps.load();
    }

    /** A family sharing one name: {@code break}/{@code step}/{@code place}/{@code hit}/{@code fall}. */
    private static SoundType family(String material) {
        String base = "block." + material + ".";
        return new SoundType(1.0f, 1.0f, sound(base + "break"), sound(base + "step"), sound(base + "place"), sound(base + "hit"), sound(base + "fall"));
    }

    private static SoundEvent sound(String path) {
        Identifier id = PelvanorTempest.id(path);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }

    /** Which vanilla sets take which of our step sounds. */
    static {
        // This block must stay below STEP_OF's declaration, or it would run against a null map. A
        // vanilla set listed twice keeps the later entry, because put overwrites.
        stepOf(ROCK,         SoundType.STONE, SoundType.TUFF, SoundType.GILDED_BLACKSTONE);
        stepOf(DENSE_ROCK,   SoundType.DEEPSLATE);
        stepOf(MASONRY,      SoundType.DEEPSLATE_BRICKS, SoundType.DEEPSLATE_TILES, SoundType.POLISHED_DEEPSLATE,
                SoundType.NETHER_BRICKS, SoundType.MUD_BRICKS, SoundType.TUFF_BRICKS, SoundType.POLISHED_TUFF,
                SoundType.RESIN_BRICKS);
        stepOf(VOLCANIC,     SoundType.BASALT, SoundType.NETHER_GOLD_ORE,
                SoundType.NETHERRACK, SoundType.NETHER_ORE);
        stepOf(LIMESTONE,    SoundType.CALCITE);
        stepOf(DRIPSTONE,    SoundType.DRIPSTONE_BLOCK, SoundType.POINTED_DRIPSTONE);
        stepOf(GRAVEL,       SoundType.GRAVEL, SoundType.SUSPICIOUS_GRAVEL);
        stepOf(SAND,         SoundType.SAND, SoundType.SUSPICIOUS_SAND);
        stepOf(EARTH,        SoundType.ROOTED_DIRT, SoundType.PACKED_MUD);
        stepOf(MUD,          SoundType.MUD);
        stepOf(TURF,         SoundType.GRASS);
        stepOf(PLANT,        SoundType.MOSS, SoundType.MOSS_CARPET, SoundType.FUNGUS, SoundType.ROOTS,
                SoundType.HANGING_ROOTS, SoundType.GLOW_LICHEN, SoundType.AZALEA_LEAVES, SoundType.CHERRY_LEAVES,
                SoundType.LEAF_LITTER, SoundType.PINK_PETALS);
        stepOf(WET_PLANT,    SoundType.WET_GRASS, SoundType.CAVE_VINES);
        stepOf(CRYSTAL,      SoundType.AMETHYST, SoundType.AMETHYST_CLUSTER,
                SoundType.SMALL_AMETHYST_BUD, SoundType.MEDIUM_AMETHYST_BUD, SoundType.LARGE_AMETHYST_BUD);
        stepOf(ICE,          SoundType.GLASS);
        stepOf(BONE,         SoundType.BONE_BLOCK);
        stepOf(RESIN,        SoundType.RESIN, SoundType.HONEY_BLOCK);
        stepOf(SILK,         SoundType.WOOL, SoundType.COBWEB);
        stepOf(SLIME,        SoundType.SLIME_BLOCK);
        stepOf(WOOD,         SoundType.WOOD, SoundType.NETHER_WOOD, SoundType.BAMBOO_WOOD, SoundType.CHERRY_WOOD);
        stepOf(METAL,        SoundType.METAL, SoundType.IRON, SoundType.NETHERITE_BLOCK,
                SoundType.CHAIN, SoundType.COPPER);
        stepOf(SNOW,         SoundType.SNOW, SoundType.POWDER_SNOW);
    }

    /**
     * {@code vanilla} with our step sound in place of its own, or {@code vanilla} itself when it
     * has no mapping. Only the step is swapped; one derived set is cached per vanilla set.
     */
    public static SoundType steps(SoundType vanilla) {
        // The lookup is by identity, so only the vanilla constant itself matches. An equal-valued
        // copy, or a set this method already returned, is not a key and comes back unchanged.
        SoundEvent step = STEP_OF.get(vanilla);
        if (step == null) {
            return vanilla;
        }
        // The cache makes repeated calls for one vanilla set return the same instance. Volume and
        // pitch stay the vanilla set's, not ours.
        return WITH_OUR_STEP.computeIfAbsent(vanilla, v -> new SoundType(v.getVolume(), v.getPitch(),
                v.getBreakSound(), step, v.getPlaceSound(), v.getHitSound(), v.getFallSound()));
    }

    private static void stepOf(SoundType ours, SoundType ... vanilla) {
        for (SoundType v : vanilla) {
            // Only our set's step sound is stored. For example, GRASS maps to TURF's
            // "block.turf.step", while the moss and leaf sets map to PLANT's "block.plant.step".
            STEP_OF.put(v, ours.getStepSound());
        }
    }

    /** Visits the mapping, vanilla set first. */
    public static void forEachStep(BiConsumer<SoundType, SoundEvent> each) {
        // IdentityHashMap has no insertion order, so the visit order is unspecified.
        STEP_OF.forEach(each);
    }

    /** Our step sound for {@code vanilla}, or {@code null} if it has none. */
    @Nullable
    public static SoundEvent stepFor(SoundType vanilla) {
        // Same identity lookup as steps: an unmapped or derived set gives null.
        return STEP_OF.get(vanilla);
    }
}
