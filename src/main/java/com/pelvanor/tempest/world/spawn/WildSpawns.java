package com.pelvanor.tempest.world.spawn;

import com.pelvanor.tempest.entity.beast.BeastsA;
import com.pelvanor.tempest.entity.beast.JuraBeasts;
import com.pelvanor.tempest.entity.cave.CaveBeasts;
import com.pelvanor.tempest.entity.cave.CaveLizards;
import com.pelvanor.tempest.entity.cave.LairBeasts;
import com.pelvanor.tempest.entity.undead.Undead;
import com.pelvanor.tempest.world.build.SettlementZones;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.AABB;

/** Gates natural spawn candidates for Tempest's wild kinds: settlement
 * exclusion, altitude placement and per-cell soft caps, plus a periodic
 * monster top-up around players. */
public final class WildSpawns {
    public static final String ROAMER = "pelvanor_tempest.roamer";

    private WildSpawns() {}

    /** Placement intent per kind: an altitude gate plus a soft cap inside a
     *  sampler cell. shift = cell size as a power of two; column = the cell
     *  spans the whole world height instead of a 32-block band. Kinds without
     *  a rule only get the settlement check. */
    public enum Place { ANY, SURFACE, UNDERGROUND }
    /**
     * shift sets the cell side as 1<<shift. For example, shift 7 is 128 blocks and shift 8 is 256.
     */
    public record Rule(Place place, int max, int shift, boolean column) {
        /**
         * Uses a 32-block height band (column false).
         */
        Rule(Place place, int max, int shift) { this(place, max, shift, false); }
    }

    /** Monster count the top-up aims for near a player: night = on the
     *  surface after dark, cave = underground. */
    public record Target(int night, int cave) {}
    static final net.minecraft.tags.TagKey<net.minecraft.world.level.biome.Biome> JURA =
            net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BIOME,
                    com.pelvanor.tempest.PelvanorTempest.id("region/jura"));

    /** Switch for the periodic top-up. */
    public static volatile boolean enabled = true;

    public static Map<EntityType<?>, Rule> rules() {
        if (rules == null) {
            Map<EntityType<?>, Rule> m = new LinkedHashMap<>();
            m.put(JuraBeasts.HELL_MOTH, new Rule(Place.SURFACE, 2, 6));
            m.put(JuraBeasts.KNIGHT_SPIDER, new Rule(Place.SURFACE, 1, 7));
            m.put(JuraBeasts.GIANT_BEAR, new Rule(Place.SURFACE, 1, 7));
            m.put(JuraBeasts.OGRE_BEAR, new Rule(Place.SURFACE, 1, 8));
            m.put(JuraBeasts.SWORD_GRIZZLY, new Rule(Place.SURFACE, 1, 8));
            m.put(BeastsA.BLADE_TIGER, new Rule(Place.SURFACE, 1, 8));
            m.put(CaveBeasts.GIANT_BAT, new Rule(Place.UNDERGROUND, 2, 7, true));
            m.put(BeastsA.DIREWOLF, new Rule(Place.SURFACE, 6, 7, true)); // pack, whole-column cap
            m.put(LairBeasts.BLACK_SPIDER, new Rule(Place.UNDERGROUND, 1, 8, true));
            m.put(LairBeasts.EVIL_CENTIPEDE, new Rule(Place.UNDERGROUND, 1, 9, true));
            m.put(LairBeasts.GIANT_ANT, new Rule(Place.UNDERGROUND, 2, 8, true));
            m.put(CaveLizards.ARMORSAURUS, new Rule(Place.SURFACE, 1, 7, true));
            m.put(CaveLizards.GRAVE_LIZARD, new Rule(Place.SURFACE, 1, 8, true));
            m.put(Undead.ZOMBIE, new Rule(Place.ANY, 1, 7, true));
            m.put(Undead.SKELETON, new Rule(Place.ANY, 1, 7, true));
            m.put(Undead.GHOST, new Rule(Place.ANY, 1, 8, true));
            rules = m;
            townShy = java.util.Set.of(BeastsA.DIREWOLF);
            undead = java.util.Set.of(Undead.ZOMBIE, Undead.SKELETON, Undead.GHOST);
            juraKinds = java.util.Set.of(JuraBeasts.HELL_MOTH, JuraBeasts.KNIGHT_SPIDER,
                    JuraBeasts.GIANT_BEAR, JuraBeasts.OGRE_BEAR, JuraBeasts.SWORD_GRIZZLY, BeastsA.BLADE_TIGER);
        }
        return rules;
    }
    private static Map<EntityType<?>, Rule> rules;
    /** Kinds kept out of settlements regardless of their category. */
    private static Set<EntityType<?>> townShy;
    /** Undead kinds: in cursed biomes they skip the placement and cap checks. */
    private static Set<EntityType<?>> undead;
    /** Jura kinds: outside the Jura region their cell is one size larger and
     *  capped at one. */
    private static Set<EntityType<?>> juraKinds;

    /** Top-up targets by pelvanor_tempest biome path; unlisted biomes use
     *  UNDER_ANY_LAND. */
    public static final Map<String, Target> TARGETS = new java.util.HashMap<>();
    static {
        for (String b : new String[]{"jura_forest", "jura_deep_forest", "jura_magicule_glade"}) {
            TARGETS.put(b, new Target(4, 3));
        }
        for (String b : new String[]{"jura_clearing", "jura_river_valley", "jura_root_caves"}) {
            TARGETS.put(b, new Target(3, 3));
        }
        for (String b : new String[]{"frontier_forest", "frontier_taiga", "empire_forest",
                "sarion_forest", "eurazania_rainforest"}) {
            TARGETS.put(b, new Target(3, 2));
        }
        TARGETS.put("amrita_cursed_grounds", new Target(6, 5));
        // A night target of 0 means there is never a surface top-up here.
        TARGETS.put("cursed_caves", new Target(0, 5));
        for (String b : new String[]{"damargania_wastes", "orbic_barrens"}) {
            TARGETS.put(b, new Target(2, 2));
        }
        for (String b : new String[]{"desert_of_death_caves", "dragon_bone_caverns"}) {
            TARGETS.put(b, new Target(0, 3));
        }
        for (String b : new String[]{"eastern_plains", "frontier_plains", "empire_plains",
                "eurazania_wilds", "dragon_lands_plains", "coleus_desert", "frontier_desert",
                "frontier_scrubland", "damargania_green_belt", "frontier_snowfields",
                "frontier_highlands", "khusha_ridges", "fulbrosia_highlands", "fulbrosia_crags"}) {
            TARGETS.put(b, new Target(2, 2));
        }
    }
    /**
     * Unlisted pelvanor_tempest biomes get no night top-up and a cave target of 2.
     */
    public static final Target UNDER_ANY_LAND = new Target(0, 2);

    private static boolean topping; // set while the top-up spawns; lets giant bats past their cell cap

    /** Spawns admitted by a rule, per kind. */
    public static final java.util.Map<EntityType<?>, Integer> PASSED = new java.util.LinkedHashMap<>();
    /** Mobs actually spawned by the top-up, per kind. */
    public static final java.util.Map<EntityType<?>, Integer> TOPPED = new java.util.LinkedHashMap<>();
    /**
     * Index 0 counts scans, 1 counts scans below target, 2 counts spawn tries, and 3 counts mobs
     * spawned.
     */
    public static final long[] RUNS = new long[4]; // scans, armed, attempts, spawned

    /**
     * This shares the class lock with the PASSED and TOPPED merges.
     */
    public static synchronized void resetStats() {
        TOPPED.clear();
        PASSED.clear();
        java.util.Arrays.fill(RUNS, 0L);
    }
    public static boolean allowed(EntityType<?> type, ServerLevelAccessor accessor, BlockPos pos) {
        ServerLevel level = accessor.getLevel();
        // rules() must run before check, which reads townShy, undead and juraKinds that only
        // rules() fills.
        Rule rule = rules().get(type);
        boolean ok = check(type, level, pos, rule);
        if (ok && rule != null) {
            synchronized (WildSpawns.class) {
                PASSED.merge(type, 1, Integer::sum);
            }
        }
        return ok;
    }

    /** Admission during chunk generation: roaming kinds are thinned by a
     *  per-chunk hash, everything else passes. */
    public static boolean allowedAtGeneration(EntityType<?> type, BlockPos pos) {
        rules(); // ensure the sets exist
        int every = type == BeastsA.DIREWOLF ? 3
                : type == CaveLizards.GRAVE_LIZARD ? 8 : 1; // hash-admit the roamers
        if (every == 1) return true;
        int cx = pos.getX() >> 4, cz = pos.getZ() >> 4;
        // The int arithmetic wraps on overflow. floorMod keeps the result in 0..every-1 for
        // negative hashes, so a given chunk always gets the same answer: direwolves in about one
        // chunk in 3, grave lizards in one in 8.
        int h = cx * 734287 + cz * 912931;
        h ^= h >>> 13; h *= 1540483477; h ^= h >>> 15;
        return Math.floorMod(h, every) == 0;
    }

    private static boolean check(EntityType<?> type, ServerLevel level, BlockPos pos, Rule rule) {
        // Kinds that are neither ruled, monsters nor town-shy skip every gate.
        boolean shy = rule != null || type.getCategory() == MobCategory.MONSTER
                || townShy.contains(type);
        if (!shy) return true;
        // monsters and ruled kinds stay out of overworld settlements
        if (level.dimension() == Level.OVERWORLD && SettlementZones.inside(level, pos, 8)) return false;
        if (rule == null) return true;
        // Undead in cursed biomes return before the cap, so they neither count against it nor
        // raise it. They still count in PASSED.
        if (undead.contains(type) && level.getBiome(pos).is(Undead.SPAWNS_CURSED)) return true;
        if (rule.place() != Place.ANY) {
            int h = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    pos.getX(), pos.getZ());
            // The heightmap value is one above the top solid block, so Y of h-1 and up passes. For
            // example, h=64 admits 63 and up.
            if (rule.place() == Place.SURFACE && pos.getY() < h - 1) return false; // must stand at the surface
            // underground: well below the surface and out of sight of the sky
            if (rule.place() == Place.UNDERGROUND && (pos.getY() >= h - 6 || level.canSeeSky(pos))) return false;
        }
        // Soft cap per sampler cell; the live count is cached for 20 ticks and
        // raised with every admitted spawn.
        int shiftBits = rule.shift();
        int max = rule.max();
        if (juraKinds.contains(type) && !level.getBiome(pos).is(JURA)) {
            // For example, a hell moth's cell grows from shift 6 (64 blocks) to shift 7 (128
            // blocks), with a cap of one.
            shiftBits++; // outside the Jura region: larger cell
            max = 1;     // and a single mob
        }
        // The key includes dimension and kind, so each kind is capped on its own. For example,
        // with shift 7, x=300 gives 300>>7=2, a cell covering x 256..383. For a banded rule, y=70
        // gives 70>>5=2, the band 64..95.
        Cell cell = new Cell(level.dimension(), type, shiftBits, pos.getX() >> shiftBits,
                rule.column() ? 0 : pos.getY() >> 5, pos.getZ() >> shiftBits);
        long now = level.getGameTime();
        long[] e = COUNTS.get(cell);
        // e[0] is the game time of the sample and e[1] is the live count. An entry more than 20
        // ticks old is counted again from the world.
        if (e == null || now - e[0] > 20) {
            // Dropping the whole map keeps it bounded at about 8192 cells. Every cell is then
            // re-counted on its next check.
            if (COUNTS.size() > 8192) COUNTS.clear();
            int x0 = cell.x() << shiftBits, z0 = cell.z() << shiftBits, w = 1 << shiftBits;
            // getMaxY is the top block row, so +1 makes the box reach its upper face.
            int y0 = rule.column() ? level.getMinY() : cell.y() << 5,
                    y1 = rule.column() ? level.getMaxY() + 1 : y0 + 32;
            AABB box = new AABB(x0, y0, z0, x0 + w, y1, z0 + w);
            e = new long[]{now, level.getEntities((Entity) null, box,
                    en -> en.getType() == type && en.isAlive()).size()};
            COUNTS.put(cell, e);
        }
        // at cap, except giant bats during a top-up
        if (e[1] >= max && (!topping || type != CaveBeasts.GIANT_BAT)) {
            return false;
        }
        // Raising the cached count on each admission lets spawns in the same 20-tick window see
        // each other before the world count catches up. This also happens for giant bats over the
        // cap during a top-up.
        e[1]++;
        return true;
    }
    /** Sampler cell of one kind; y is 0 for column rules. */
    private record Cell(net.minecraft.resources.ResourceKey<Level> dim, EntityType<?> type, int shift, int x, int y, int z) {
    }
    static final int COUNT_RADIUS = 48;
    static final int COUNT_HEIGHT = 16;
    static final int NEAR = 26;
    static final int FAR = 42;
    static final int PERIOD = 40;
    static final int TOWN_MARGIN = 8;

    private static final Map<Cell, long[]> COUNTS = new java.util.HashMap<>();

    public static void register() {
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STOPPED
                .register(s -> COUNTS.clear()); // drop cached cell counts
        // Every PERIOD ticks, top up monsters around overworld players while
        // mob and monster spawning are on in a Tempest world.
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.END_SERVER_TICK.register(server -> {
            // This fires once every 40 ticks, on ticks where the count mod 40 equals 23.
            if (!enabled || server.getTickCount() % PERIOD != PERIOD - 17) return;
            ServerLevel level = server.overworld();
            if (level.getDifficulty() == net.minecraft.world.Difficulty.PEACEFUL) return;
            if (!level.getGameRules().get(net.minecraft.world.level.gamerules.GameRules.SPAWN_MOBS)
                    || !level.getGameRules().get(net.minecraft.world.level.gamerules.GameRules.SPAWN_MONSTERS)) return;
            if (!com.pelvanor.tempest.world.start.StartPoints.isTempestWorld(server)) return;
            for (ServerPlayer player : level.players()) {
                if (!player.isSpectator() && player.isAlive()) topUp(level, player);
            }
        });
    }

    /** Top-up target for a biome: pelvanor_tempest biomes only; tempest_*,
     *  daemon_*, otherworld_* biomes, siss_lake and ameld_river get none. */
    public static Target target(net.minecraft.core.Holder<Biome> biome) {
        java.util.Optional<net.minecraft.resources.ResourceKey<Biome>> key = biome.unwrapKey();
        if (key.isEmpty() || !key.get().identifier().getNamespace().equals("pelvanor_tempest")) {
            // Only pelvanor_tempest biomes get a target. Zero targets make topUp return before
            // counting.
            return new Target(0, 0);
        }
        String name = key.get().identifier().getPath();
        if (name.startsWith("tempest_") || name.startsWith("daemon_") || name.startsWith("otherworld_")
                || name.equals("siss_lake") || name.equals("ameld_river")) return new Target(0, 0);
        return TARGETS.getOrDefault(name, UNDER_ANY_LAND);
    }

    /** Live monsters within 48 blocks horizontally and 16 vertically. */
    public static int monstersNear(ServerLevel level, BlockPos at) {
        // AABB(at) is the single block, so the box is 97 wide, 33 tall and 97 deep.
        AABB box = new AABB(at).inflate(48, 16, 48);
        return level.getEntitiesOfClass(Mob.class, box,
                m -> m.isAlive() && m.getType().getCategory() == MobCategory.MONSTER).size();
    }

    static void topUp(ServerLevel level, ServerPlayer p) {
        BlockPos at = p.blockPosition();
        // no top-up near settlements
        if (SettlementZones.inside(level, at, 32)) return;
        int h = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                at.getX(), at.getZ());
        // The cave test is stricter than the underground rule (h-8 against h-6). A player between
        // the two is treated as on the surface.
        boolean under = at.getY() < h - 8 && !level.canSeeSky(at);
        // on the surface only at night; underground always
        if (!under && level.isBrightOutside()) return;
        Target t = target(level.getBiome(at));
        int want = under ? t.cave() : t.night();
        if (want <= 0) return;
        RUNS[0]++;
        // RUNS[0] counts scans with a positive target. RUNS[1] counts only those still below it.
        if (monstersNear(level, at) >= want) return;
        RUNS[1]++;
        // up to 6 tries at 26-42 blocks from the player
        net.minecraft.util.RandomSource r = level.getRandom();
        for (int i = 0; i < 6; i++) {
            double ang = r.nextDouble() * Math.PI * 2;
            // Distance falls in [26, 42), outside the near ring.
            double dist = 26 + r.nextDouble() * 16;
            int x = at.getX() + (int) Math.round(Math.cos(ang) * dist);
            int z = at.getZ() + (int) Math.round(Math.sin(ang) * dist);
            // Tries landing in chunks that can't spawn entities are skipped and still use up one
            // of the 6.
            if (!level.canSpawnEntitiesInChunk(new net.minecraft.world.level.ChunkPos(x >> 4, z >> 4))) continue;
            // surface: the top of the column; underground: a floor near the player's height
            BlockPos spot = under ? caveFloor(level, x, at.getY(), z, r)
                    : new BlockPos(x, level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            if (spot == null || SettlementZones.inside(level, spot, 8)) continue;
            // vanilla's monster roll at the spot, still passing through our gates
            int[] spawned = {0};
            RUNS[2]++;
            // finally clears the flag even if the spawner throws, so later natural spawns never
            // inherit the bat exemption.
            topping = true;
            try {
                NaturalSpawner.spawnCategoryForPosition(MobCategory.MONSTER, level,
                        level.getChunkAt(spot), spot,
                        (type, lvl, pos, chunk) -> true,
                        (mob, chunk) -> {
                    spawned[0]++;
                    RUNS[3]++;
                    synchronized (WildSpawns.class) {
                        TOPPED.merge(mob.getType(), 1, Integer::sum);
                    }
                });
            } finally {
                topping = false;
            }
            // Stopping at the first try that spawned anything means a call adds at most one group,
            // however far below target.
            if (spawned[0] > 0) return;
        }
    }

    /** An air block with air above and a sturdy floor below, searched
     *  downward from near the given height and at least 8 below the surface,
     *  or null. */
    static BlockPos caveFloor(ServerLevel level, int x, int y, int z,
                              net.minecraft.util.RandomSource r) {
        int h = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // The start is the player's Y plus a random -6..+6, capped at h-8. For example, y=40 and
        // h=70 starts at 34..46. The loop then scans down at most 12 rows and stops above getMinY.
        int start = Math.min(y + r.nextInt(13) - 6, h - 8);
        for (int cy = start; cy > start - 12 && cy > level.getMinY(); cy--) {
            BlockPos s = new BlockPos(x, cy, z);
            if (level.getBlockState(s).isAir() && level.getBlockState(s.above()).isAir()
                    && level.getBlockState(s.below()).isFaceSturdy(level, s.below(), net.minecraft.core.Direction.UP)) return s;
        }
        return null;
    }
}
