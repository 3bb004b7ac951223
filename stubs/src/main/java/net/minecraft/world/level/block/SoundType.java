/** Stand-in for Minecraft's SoundType: only what this mod uses; not the real library. */
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/** The volume, pitch and five sounds of a block. */
public class SoundType {
    public static final SoundType AMETHYST = named("amethyst");
    public static final SoundType AMETHYST_CLUSTER = named("amethyst_cluster");
    public static final SoundType AZALEA_LEAVES = named("azalea_leaves");
    public static final SoundType BAMBOO_WOOD = named("bamboo_wood");
    public static final SoundType BASALT = named("basalt");
    public static final SoundType BONE_BLOCK = named("bone_block");
    public static final SoundType CALCITE = named("calcite");
    public static final SoundType CAVE_VINES = named("cave_vines");
    public static final SoundType CHAIN = named("chain");
    public static final SoundType CHERRY_LEAVES = named("cherry_leaves");
    public static final SoundType CHERRY_WOOD = named("cherry_wood");
    public static final SoundType COBWEB = named("cobweb");
    public static final SoundType COPPER = named("copper");
    public static final SoundType DECORATED_POT = named("decorated_pot");
    public static final SoundType DEEPSLATE = named("deepslate");
    public static final SoundType DEEPSLATE_BRICKS = named("deepslate_bricks");
    public static final SoundType DEEPSLATE_TILES = named("deepslate_tiles");
    public static final SoundType DRIPSTONE_BLOCK = named("dripstone_block");
    public static final SoundType FLOWERING_AZALEA = named("flowering_azalea");
    public static final SoundType FROGLIGHT = named("froglight");
    public static final SoundType FUNGUS = named("fungus");
    public static final SoundType GILDED_BLACKSTONE = named("gilded_blackstone");
    public static final SoundType GLASS = named("glass");
    public static final SoundType GLOW_LICHEN = named("glow_lichen");
    public static final SoundType GRASS = named("grass");
    public static final SoundType GRAVEL = named("gravel");
    public static final SoundType HANGING_ROOTS = named("hanging_roots");
    public static final SoundType HONEY_BLOCK = named("honey_block");
    public static final SoundType IRON = named("iron");
    public static final SoundType LARGE_AMETHYST_BUD = named("large_amethyst_bud");
    public static final SoundType LEAF_LITTER = named("leaf_litter");
    public static final SoundType LILY_PAD = named("lily_pad");
    public static final SoundType MEDIUM_AMETHYST_BUD = named("medium_amethyst_bud");
    public static final SoundType METAL = named("metal");
    public static final SoundType MOSS = named("moss");
    public static final SoundType MOSS_CARPET = named("moss_carpet");
    public static final SoundType MUD = named("mud");
    public static final SoundType MUD_BRICKS = named("mud_bricks");
    public static final SoundType NETHERITE_BLOCK = named("netherite_block");
    public static final SoundType NETHERRACK = named("netherrack");
    public static final SoundType NETHER_BRICKS = named("nether_bricks");
    public static final SoundType NETHER_GOLD_ORE = named("nether_gold_ore");
    public static final SoundType NETHER_ORE = named("nether_ore");
    public static final SoundType NETHER_WOOD = named("nether_wood");
    public static final SoundType PACKED_MUD = named("packed_mud");
    public static final SoundType PINK_PETALS = named("pink_petals");
    public static final SoundType POINTED_DRIPSTONE = named("pointed_dripstone");
    public static final SoundType POLISHED_DEEPSLATE = named("polished_deepslate");
    public static final SoundType POLISHED_TUFF = named("polished_tuff");
    public static final SoundType POWDER_SNOW = named("powder_snow");
    public static final SoundType RESIN = named("resin");
    public static final SoundType RESIN_BRICKS = named("resin_bricks");
    public static final SoundType ROOTED_DIRT = named("rooted_dirt");
    public static final SoundType ROOTS = named("roots");
    public static final SoundType SAND = named("sand");
    public static final SoundType SLIME_BLOCK = named("slime_block");
    public static final SoundType SMALL_AMETHYST_BUD = named("small_amethyst_bud");
    public static final SoundType SNOW = named("snow");
    public static final SoundType SOUL_SOIL = named("soul_soil");
    public static final SoundType STONE = named("stone");
    public static final SoundType SUSPICIOUS_GRAVEL = named("suspicious_gravel");
    public static final SoundType SUSPICIOUS_SAND = named("suspicious_sand");
    public static final SoundType SWEET_BERRY_BUSH = named("sweet_berry_bush");
    public static final SoundType TUFF = named("tuff");
    public static final SoundType TUFF_BRICKS = named("tuff_bricks");
    public static final SoundType WET_GRASS = named("wet_grass");
    public static final SoundType WOOD = named("wood");
    public static final SoundType WOOL = named("wool");

    private final float volume;
    private final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent stepSound;
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;
    private final SoundEvent fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound,
            SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    /** A sound type whose events are block.NAME.break, .step, .place, .hit and .fall. */
    private static SoundType named(String name) {
        // Every constant in this stub gets volume 1.0, pitch 1.0 and five events made from its
        // name, so named("stone") gives block.stone.break through block.stone.fall. Minecraft
        // instead sets each type's events one by one, and some types borrow another block's
        // sounds: the lily pad's break and step sounds are big dripleaf ones.
        return new SoundType(1.0F, 1.0F, event(name, "break"), event(name, "step"), event(name, "place"),
                event(name, "hit"), event(name, "fall"));
    }

    private static SoundEvent event(String name, String what) {
        return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("block." + name + "." + what));
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    public SoundEvent getBreakSound() {
        return breakSound;
    }

    public SoundEvent getStepSound() {
        return stepSound;
    }

    public SoundEvent getPlaceSound() {
        return placeSound;
    }

    public SoundEvent getHitSound() {
        return hitSound;
    }

    public SoundEvent getFallSound() {
        return fallSound;
    }
}
