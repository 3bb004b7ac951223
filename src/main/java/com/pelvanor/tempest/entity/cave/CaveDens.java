/*
 * Keeps cave lairs and the sealed cave near players stocked with their creatures, from a server
 * tick hook that runs every 100 ticks in the overworld. For each non-spectator player, lairs
 * within NEAR blocks are matched by kind to a creature type, a target count and spawn spots, and
 * handed to keep(). keep() counts living members, waits out a per-den rest time held in REST, and
 * spawns the shortfall on free floor away from players. SEEN marks dens stocked before; both are
 * emptied when the server stops.
 */
package com.pelvanor.tempest.entity.cave;

import com.pelvanor.tempest.entity.beast.dragon.Dragons;
import com.pelvanor.tempest.world.build.DugIn;
import com.pelvanor.tempest.world.gen.caverns.Caverns;
import com.pelvanor.tempest.world.gen.caverns.Lair;
import com.pelvanor.tempest.world.gen.caverns.LairKind;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;

public final class CaveDens {
    private CaveDens() {}

    /**
     * Block radius for finding lairs around a player; keep() also grows each den box by this much
     * when counting members that wandered out.
     */
    static final int NEAR = 96;

    /**
     * Rest times in game ticks before a depleted den restocks; at 20 ticks per second BAT_REST is
     * 10 minutes and DRAGON_REST one hour.
     */
    static final int BAT_REST = 12000;
    static final int SERPENT_REST = 36000;
    static final int DRAGON_REST = 72000;
    static final int ARMORSAURUS_REST = 18000;
    static final int GRAVE_LIZARD_REST = 24000;
    static final int CAVE_ARMORSAURUSES = 2;

    static final int SPIDER_REST = 18000;
    static final int CENTIPEDE_REST = 24000;
    static final int ANT_REST = 12000;

    /**
     * Fixed head counts for the sealed cave, which has no lair id to derive a pack size from.
     */
    static final int CAVE_SPIDERS = 2;
    static final int CAVE_CENTIPEDES = 1;
    static final int CAVE_BATS = 4;

    /**
     * Half-width of the square around the world origin on X and Z that can hold the sealed cave;
     * it bounds both inSealedCave and the counting box in sealedCave.
     */
    static final int CAVE_REACH = 140;
    // Game time at which each den may next be restocked.
    private static final Map<String, Long> REST = new ConcurrentHashMap<>();

    static void register() {
        // Den state lives in static collections, so clearing it on stop keeps a later server in
        // the same process from inheriting timers and first-seen marks.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> { REST.clear(); SEEN.clear(); });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Runs once every 100 ticks.
            if (server.getTickCount() % 100 != 37) return;
            // Only the overworld's players and lairs are handled.
            ServerLevel level = server.overworld();
            // Honours peaceful difficulty and both mob spawning game rules.
            if (level.getDifficulty() == Difficulty.PEACEFUL
                    || !level.getGameRules().get(GameRules.SPAWN_MOBS)
                    || !level.getGameRules().get(GameRules.SPAWN_MONSTERS)) return;
            for (ServerPlayer p : level.players()) {
                if (p.isSpectator()) continue;
                for (Lair lair : Caverns.lairsNear(level, p.blockPosition(), NEAR)) {
                    if (lair.kind() == LairKind.BAT_ROOST) {
                        // Pack size comes from the lair id within the kind's range, the same
                        // formula as pack(): with packMin 2 and packMax 4, id 7 gives 2 + 7 mod 3
                        // = 3.
                        keep(level, p, "lair" + lair.id(), lair.bounds(), CaveBeasts.GIANT_BAT,
                                lair.kind().packMin() + Math.floorMod(lair.id(),
                                        lair.kind().packMax() - lair.kind().packMin() + 1),
                                lair.spawnSpots(16), BAT_REST);
                    } else if (lair.kind() == LairKind.SERPENT_DEN) {
                        // Serpent and dragon lairs are kept at one creature each.
                        keep(level, p, "lair" + lair.id(), lair.bounds(), CaveBeasts.TEMPEST_SERPENT, 1,
                                lair.spawnSpots(8), SERPENT_REST);
                    } else if (lair.kind() == LairKind.DRAGON_HOARD) {
                        keep(level, p, "lair" + lair.id(), lair.bounds(), Dragons.GROUND_DWELLING_DRAGON, 1,
                                lair.spawnSpots(12), DRAGON_REST);
                    } else if (lair.kind() == LairKind.ARMORSAURUS_HERD) {
                        keep(level, p, "lair" + lair.id(), lair.bounds(), CaveLizards.ARMORSAURUS,
                                lair.kind().packMin() + Math.floorMod(lair.id(),
                                        lair.kind().packMax() - lair.kind().packMin() + 1),
                                lair.spawnSpots(12), ARMORSAURUS_REST);
                    } else if (lair.kind() == LairKind.GRAVE_LIZARD_PASTURE) {
                        keep(level, p, "lair" + lair.id(), lair.bounds(), CaveLizards.GRAVE_LIZARD,
                                lair.kind().packMin() + Math.floorMod(lair.id(),
                                        lair.kind().packMax() - lair.kind().packMin() + 1),
                                lair.spawnSpots(10), GRAVE_LIZARD_REST);
                    } else {
                        // Spider, centipede and ant lairs go through residents(); other kinds get
                        // nothing in this loop.
                        residents(level, p, lair);
                    }
                }
                // Rulers are handled in a separate pass and spawn only at spots more than 16
                // blocks from every player; keep() excludes rulers when counting, so they never
                // fill a den's quota.
                for (Lair lair : Caverns.lairsNear(level, p.blockPosition(), NEAR)) {
                    LairRulers.keep(level, lair, lair.spawnSpots(12),
                            s -> !nearAnyPlayer(level, s));
                }
                // The sealed cave is restocked only while this player stands inside it.
                if (inSealedCave(level, p.blockPosition())) sealedCave(level, p);
            }
        });
    }

    public static boolean inSealedCave(ServerLevel level, BlockPos pos) {
        // The bounds are strict, so X = 140 is already outside; open sky rules a position out, and
        // the structure lookup succeeds only when a piece of a structure in the SEALED_CAVE tag
        // covers it.
        return Math.abs(pos.getX()) < CAVE_REACH && Math.abs(pos.getZ()) < CAVE_REACH
                && !level.canSeeSky(pos) && level.structureManager()
                .getStructureWithPieceAt(pos, h -> h.is(DugIn.SEALED_CAVE)).isValid();
    }

    private static void sealedCave(ServerLevel level, ServerPlayer p) {
        // The box spans the full build height over the whole square, so every keep() call below
        // counts across the entire cave rather than near the player.
        AABB box = new AABB(-CAVE_REACH, level.getMinY(), -CAVE_REACH,
                CAVE_REACH, level.getMaxY(), CAVE_REACH);
        java.util.List<BlockPos> spots = new java.util.ArrayList<>();
        // Up to 24 random tries collect at most 8 spots 16 to 40 blocks from the player
        // horizontally and within 4 vertically; with fewer spots keep() simply spawns fewer
        // creatures.
        for (int i = 0; i < 24 && spots.size() < 8; i++) {
            double ang = level.getRandom().nextDouble() * Math.PI * 2;
            double r = 16 + level.getRandom().nextDouble() * 24;
            // The casts truncate toward zero, so radius 16 at 45 degrees lands at offsets 11 and
            // 11, a squared distance of 242, which nearAnyPlayer treats as too close.
            BlockPos at = p.blockPosition().offset((int) (Math.cos(ang) * r),
                    level.getRandom().nextInt(9) - 4, (int) (Math.sin(ang) * r));
            // Scans down from that height through 8 levels for two air blocks over a solid one
            // still inside the sealed cave, keeping the highest match.
            for (int dy = 0; dy < 8; dy++) {
                BlockPos q = at.below(dy);
                if (level.getBlockState(q).isAir() && level.getBlockState(q.above()).isAir()
                        && level.getBlockState(q.below()).isSolidRender()
                        && inSealedCave(level, q)) { spots.add(q); break; }
            }
        }
        // All five calls share the spot list, but each key has its own rest timer.
        keep(level, p, "sealed_bats", box, CaveBeasts.GIANT_BAT, CAVE_BATS, spots, BAT_REST);
        keep(level, p, "sealed_serpent", box, CaveBeasts.TEMPEST_SERPENT, 1, spots, SERPENT_REST);
        keep(level, p, "sealed_armorsauruses", box, CaveLizards.ARMORSAURUS, CAVE_ARMORSAURUSES, spots, ARMORSAURUS_REST);
        keep(level, p, "sealed_spiders", box, LairBeasts.BLACK_SPIDER, CAVE_SPIDERS, spots, SPIDER_REST);
        keep(level, p, "sealed_centipede", box, LairBeasts.EVIL_CENTIPEDE, CAVE_CENTIPEDES, spots, CENTIPEDE_REST);
    }

    private static <T extends Mob> void keep(ServerLevel level, ServerPlayer p, String key, AABB box,
                                             EntityType<T> type, int n, java.util.List<BlockPos> spots, int rest) {
        long now = level.getGameTime();
        String tag = "pelvanor_den_" + key;
        // Members stand inside the den box or carry this den's tag within the box grown by NEAR,
        // so tagged creatures that strayed out still count; rulers never do.
        int have = level.getEntities(type, box.inflate(NEAR),
                other -> other.isAlive() && !LairRulers.isRuler(other)
                        && (box.contains(other.position())
                        || other.entityTags().contains(tag))).size();
        // A full den drops its timer, so the next shortfall starts a fresh rest period.
        if (have >= n) { REST.remove(key); return; }
        // A den seen for the first time is stocked at once; later ones wait out the rest period.
        if (!REST.containsKey(key)) REST.put(key, SEEN.add(key) ? now : now + rest);
        // Example: a bat roost seen first is stocked at once; once its bats die there is no timer
        // and SEEN holds the key, so restocking waits until now + 12000.
        if (now < REST.get(key)) return;
        // Spots are tried in order with one creature each, skipping those within 16 blocks of a
        // player or with no floor nearby.
        for (BlockPos s : spots) {
            if (have >= n) break;
            if (nearAnyPlayer(level, s)) continue;
            BlockPos at = floor(level, type, s);
            if (at == null) continue;
            T e = type.spawn(level, at, EntitySpawnReason.NATURAL);
            if (e == null) continue;
            // Den creatures lose the roamer tag and gain the den tag the count above looks for;
            // bats are set roosting.
            e.removeTag("pelvanor_tempest.roamer");
            e.addTag(tag);
            if (e instanceof GiantBat bat) bat.roost();
            have++;
        }
        // A partly stocked den stores now as its time, so the next pass retries without another
        // rest period.
        if (have >= n) REST.remove(key); else REST.put(key, now);
    }

    private static final Set<String> SEEN = ConcurrentHashMap.newKeySet();

    /**
     * Handles the insect lair kinds that register() does not match itself; any other kind is
     * ignored.
     */
    public static void residents(ServerLevel level, ServerPlayer p, Lair lair) {
        switch (lair.kind()) {
            case SPIDER_CHASM -> keep(level, p, "lair" + lair.id(), lair.bounds(),
                    LairBeasts.BLACK_SPIDER, pack(lair), lair.spawnSpots(12), SPIDER_REST);
            case CENTIPEDE_WARREN -> keep(level, p, "lair" + lair.id(), lair.bounds(),
                    LairBeasts.EVIL_CENTIPEDE, pack(lair), lair.spawnSpots(10), CENTIPEDE_REST);
            case ANT_HIVE -> keep(level, p, "lair" + lair.id(), lair.bounds(),
                    LairBeasts.GIANT_ANT, pack(lair), lair.spawnSpots(16), ANT_REST);
            default -> {}
        }
    }

    /**
     * floorMod keeps the result in range for negative ids: packMin 2, packMax 4 and id -5 give 2 +
     * 1 = 3.
     */
    static int pack(Lair lair) {
        return lair.kind().packMin() + Math.floorMod(lair.id(),
                lair.kind().packMax() - lair.kind().packMin() + 1);
    }

    /**
     * True when a non-spectator player is strictly within 16 blocks, since 16 squared is 256.
     */
    static boolean nearAnyPlayer(ServerLevel level, BlockPos s) {
        for (ServerPlayer q : level.players())
            if (!q.isSpectator() && s.distSqr(q.blockPosition()) < 256) return true;
        return false;
    }

    static BlockPos floor(ServerLevel level, EntityType<?> type, BlockPos s) {
        // Tries the spot itself, then 1 to 4 blocks above and below in turn, returning the first
        // height with a sturdy top face beneath and a spawn box centred on the block free of
        // collisions and liquid; null when all nine fail.
        for (int dy : new int[]{0, 1, -1, 2, -2, 3, -3, 4, -4}) {
            BlockPos q = s.above(dy);
            if (level.getBlockState(q.below()).isFaceSturdy(level, q.below(), Direction.UP)
                    && level.noCollision(type.getSpawnAABB(q.getX() + 0.5, q.getY(), q.getZ() + 0.5))
                    && !level.containsAnyLiquid(type.getSpawnAABB(q.getX() + 0.5, q.getY(), q.getZ() + 0.5)))
                return q;
        }
        return null;
    }

}
