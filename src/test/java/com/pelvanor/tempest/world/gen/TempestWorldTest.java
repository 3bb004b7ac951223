/*
 * Runs against a world made with the Tempest preset, which is chosen through a system property set
 * when the class loads. Most tests find generated features through the mod's lookups: gate sites,
 * nearby lairs and race start points. They then act as the player with teleports, simulated keys
 * and commands, and check where the player ends up, what the client shows, or which blocks now
 * stand. The tree test instead grows trees on cleared plots and checks their leaves.
 */
package com.pelvanor.tempest.world.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvanor.tempest.Game;
import com.pelvanor.tempest.Hands;
import com.pelvanor.tempest.art.CanaatPine;
import com.pelvanor.tempest.art.CaveBlocksMagicule;
import com.pelvanor.tempest.art.DaemonRealmBlocks;
import com.pelvanor.tempest.art.treesa.WildTree;
import com.pelvanor.tempest.art.treesb.TreeBuilderB;
import com.pelvanor.tempest.art.treesb.TreeShapesB;
import com.pelvanor.tempest.art.treesc.AmberPalm;
import com.pelvanor.tempest.client.Client;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.world.gen.caverns.Caverns;
import com.pelvanor.tempest.world.gen.caverns.Lair;
import com.pelvanor.tempest.world.realm.daemon.DaemonRealm;
import com.pelvanor.tempest.world.realm.daemon.HellGatePortalBlock;
import com.pelvanor.tempest.world.realm.daemon.HellGateShape;
import com.pelvanor.tempest.world.realm.daemon.HellGates;
import com.pelvanor.tempest.world.spawn.WildSpawns;
import com.pelvanor.tempest.world.start.StartPoint;
import com.pelvanor.tempest.world.start.StartPointSearch;
import com.pelvanor.tempest.world.start.StartPoints;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * The world made with the Tempest preset: its Hell Gate stands where gates.json puts it, on both sides, its
 * lairs are carved and felt, choosing a species sends the player to its race's start there, magicules follow
 * its biomes, at night the monsters of its spawn lists appear around the player, and the trees it grows
 * keep their leaves.
 */
class TempestWorldTest {
    static {
        // Set in a static initializer, so it is in place before any test in the class runs.
        System.setProperty(MinecraftServer.PRESET_PROPERTY, "pelvanor_tempest:tempest");
    }

    @Test
    void theCrystalOpensTheGateThatTheDataPlacesAndItLeadsIntoTheDaemonRealm() {
        MinecraftServer server = Game.get().server();
        HellGates.Site site = HellGates.sites(server).getFirst();
        // Gate-local offset (-2, 3, 0), turned along the site's axis, names one frame block.
        BlockPos frame = HellGateShape.world(site.overworld(), site.axis(), -2, 3, 0);
        assertSame(DaemonRealmBlocks.HELL_GATE_FRAME, Hands.level().getBlockState(frame).getBlock(), "the gate stands");

        // Showing the crystal cluster at that frame block must open the gate of the site's colour
        // and put a portal block at PROBE_IN.
        Hands.shown(frame, new ItemStack(CaveBlocksMagicule.MAGICULE_CRYSTAL_CLUSTER));
        assertTrue(HellGates.isOpen(site.colour()));
        BlockPos in = HellGateShape.world(site.overworld(), site.axis(), HellGateShape.PROBE_IN);
        assertSame(DaemonRealmBlocks.HELL_GATE_PORTAL, Hands.level().getBlockState(in).getBlock());

        ServerPlayer player = Hands.player();
        player.teleportTo(Hands.level(), in.getX() + 0.5, in.getY(), in.getZ() + 0.5, Set.of(), 0, 0, true);
        // CROSS_TICKS + 2: the time a player must stand in the portal, plus a margin.
        Game.tick(HellGatePortalBlock.CROSS_TICKS + 2);
        assertSame(server.getLevel(DaemonRealm.LEVEL), player.level());
        // Arrival must match the realm-side exit in x and z; y is not compared.
        BlockPos exit = HellGateShape.exit(site.realm(), site.axis());
        assertEquals(exit.getX(), player.getBlockX());
        assertEquals(exit.getZ(), player.getBlockZ());

        Game.tick(10);
        assertTrue(HellGateShape.isFrame(player.level().getBlockState(player.blockPosition().below())), "the rider lands on the frame");
        // The exit yaw plus 180 degrees turns the player back toward the portal they came out of.
        player.setYRot(HellGateShape.exitYaw(site.axis()) + 180); // back to the portal
        Client.closeScreen(); // the species picker of a new player
        Game.type("hold key.forward", 1);
        // Walks forward for at most 40 ticks until the player's block is a portal, then releases
        // the key and waits out the crossing.
        for (int i = 0; i < 40 && !player.level().getBlockState(player.blockPosition()).is(DaemonRealmBlocks.HELL_GATE_PORTAL); i++) Game.tick(1);
        Game.type("release key.forward", HellGatePortalBlock.CROSS_TICKS + 2);
        assertSame(Hands.level(), player.level(), "and walking back through it leads home");
    }

    @Test
    void walkingIntoALairUnderTheJuraForestBringsItsGloom() {
        // The first lair within 400 blocks of the origin. After 40 ticks at its heart, the heart
        // must be air and the client's gloom must be above zero.
        Lair lair = Caverns.lairsNear(Hands.level(), BlockPos.ZERO, 400).getFirst();
        BlockPos heart = lair.heart();
        Hands.player().teleportTo(Hands.level(), heart.getX() + 0.5, heart.getY(), heart.getZ() + 0.5, Set.of(), 0, 0, true);
        Game.tick(40);
        assertTrue(Hands.level().getBlockState(heart).isAir(), "the lair is carved");
        assertTrue(Screen.gloom(0f) > 0f, () -> "gloom " + Screen.gloom(0f));
    }

    @Test
    void sneakHeldWhileUsingTheFrameClosesTheOpenGate() {
        HellGates.Site site = HellGates.sites(Game.get().server()).getFirst();
        // The gate is opened directly, so only the closing path is tested. The player stands two
        // blocks from the frame along the gate's third coordinate and looks at the frame block's
        // centre.
        HellGates.setOpen(Hands.level(), site, true);
        BlockPos frame = HellGateShape.world(site.overworld(), site.axis(), -2, 3, 0);
        BlockPos stand = HellGateShape.world(site.overworld(), site.axis(), -2, 3, 2);
        ServerPlayer player = Hands.player();
        player.teleportTo(Hands.level(), stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5, Set.of(), 0, 0, true);
        player.lookAt(Vec3.atCenterOf(frame));
        Client.closeScreen(); // the species picker of a new player
        // Sneak is held before the use key and released after it, so the use arrives as a sneaking
        // use.
        Game.type("hold key.sneak", 1);
        Game.type("key key.use", 2);
        Game.type("release key.sneak", 1);
        assertFalse(HellGates.isOpen(site.colour()));
    }

    @Test
    void atNightMonstersOfTheForestsSpawnListAppearAroundAPlayerOnTheSurface() {
        ServerPlayer player = Hands.player();
        player.teleportTo(Hands.level(), 8.5, 65, 8.5, Set.of(), 0, 0, true);
        // Existing monsters are removed and the spawn stats reset, so what follows comes only from
        // this night.
        for (Entity e : Hands.level().getAllEntities()) if (e.getType().getCategory() == MobCategory.MONSTER) e.discard();
        WildSpawns.resetStats();
        Game.type("/time set night", 41);
        assertTrue(WildSpawns.RUNS[0] > 0, "the top-up looked at the surface");
        var listed = Hands.level().getBiome(player.blockPosition()).value().getMobSettings().getMobs(MobCategory.MONSTER);
        // More of them than the top-up made (RUNS[3]): natural spawning brought the rest.
        BooleanSupplier seen = () -> Hands.level().getEntities(player, player.getBoundingBox().inflate(48, 16, 48),
                e -> listed.stream().anyMatch(d -> d.type() == e.getType())).size() > WildSpawns.RUNS[3];
        // Polls for up to 1200 ticks until more listed monsters stand within 48 blocks across and
        // 16 up or down than the top-up made.
        for (int i = 0; i < 1200 && !seen.getAsBoolean(); i++) Game.tick(1);
        assertTrue(seen.getAsBoolean(), () -> "none of " + listed + " near the player but the top-up's");
    }

    @Test
    void choosingASpeciesSendsThePlayerToItsStartOnTheContinent() {
        ServerPlayer player = Hands.player();
        player.teleportTo(Hands.level(), 0.5, 65, 0.5, Set.of(), 0, 0, true);
        StartPoint goblin = StartPoint.load(Game.get().server().getResourceManager(), "goblin", null).orElseThrow();
        // The target comes from the same start-point data, and the where report must quote its
        // block coordinates at scale 1:150.
        BlockPos target = StartPointSearch.target(goblin, CanonContinent.INSTANCE, 0);
        List<String> where = Game.type("/tempest startpoint goblin where", 1);
        assertTrue(where.getFirst().contains("km -> blocks " + target.getX() + ", " + target.getZ() + " (1:150)"), where::toString);

        Game.type("/species set Player goblin", 1);
        // A ten-second wall-clock limit, not a tick count, bounds the wait for the START
        // attachment.
        long end = System.nanoTime() + 10_000_000_000L;
        while (player.getAttached(StartPoints.START) == null && System.nanoTime() < end) Game.tick(1);
        assertEquals(player.blockPosition(), player.getAttached(StartPoints.START));
        // The attachment must hold the player's own block, and that block must lie within 8 ×
        // radius of the target, by Manhattan distance at the player's y.
        assertTrue(player.blockPosition().distManhattan(target.atY(player.getBlockY())) <= 8 * goblin.radius(), player::toString);
    }

    @Test
    void magiculesFollowTheBiomeOfTheContinent() {
        Hands.player().teleportTo(Hands.level(), 0.5, 65, 0.5, Set.of(), 0, 0, true);
        // At the origin, the breakdown must show the Jura forest biome giving its full design
        // value, with no depth or hotspot part.
        List<String> sent = Game.type("/tempest magicules 0 65 0", 1);
        assertTrue(sent.contains("biome blend 0.600 + depth 0.000 + hotspot 0.000 (biome pelvanor_tempest:jura_forest, design value 0.600)"),
                sent::toString);
    }

    @Test
    void grownTreesPlaceNoLeafAtTheDecayingDistanceSeven() {
        ServerLevel level = Hands.level();
        List<Predicate<BlockPos>> trees = List.of(
                p -> CanaatPine.grow(level, p, RandomSource.create(0), 0.9F, false),
                p -> WildTree.grow(level, p, RandomSource.create(0), WildTree.Kind.LINDEN, 1.0F, false),
                p -> TreeBuilderB.grow(level, p, RandomSource.create(0), TreeShapesB.Kind.MOSSBARK, 1.0F),
                p -> AmberPalm.grow(level, p, RandomSource.create(0), 1.0F));
        // Each grower gets its own plot, 40 blocks apart in x at y 200, with a RandomSource seeded
        // 0, so every run grows the same tree.
        for (int i = 0; i < trees.size(); i++) {
            BlockPos o = new BlockPos(600 + 40 * i, 200, 600);
            for (BlockPos p : BlockPos.betweenClosed(o.offset(-16, -2, -16), o.offset(16, 50, 16))) {
                // Clears a 33 × 53 × 33 box: grass below y 200 and air from y 200 up. Flags 18
                // send the change to clients without neighbour updates.
                level.setBlock(p, (p.getY() < o.getY() ? Blocks.GRASS_BLOCK : Blocks.AIR).defaultBlockState(), 18);
            }
            assertTrue(trees.get(i).test(o), "tree " + i + " grows");
            int leaves = 0;
            for (BlockPos p : BlockPos.betweenClosed(o.offset(-16, 0, -16), o.offset(16, 50, 16))) {
                BlockState s = level.getBlockState(p);
                if (!(s.getBlock() instanceof LeavesBlock)) continue;
                leaves++;
                // Leaves at DISTANCE 7 are the ones the game lets decay, so every placed leaf must
                // be within 6 of a log.
                assertTrue(s.getValue(LeavesBlock.DISTANCE) < 7, () -> "a leaf that decays at " + p.immutable());
            }
            assertTrue(leaves > 0, "tree " + i + " has leaves");
        }
    }
}
