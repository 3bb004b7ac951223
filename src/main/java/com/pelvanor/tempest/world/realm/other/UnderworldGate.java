package com.pelvanor.tempest.world.realm.other;

import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Places the Underworld gate from its structure template ({@code underworld_gate/gate}) and
 * builds the fixed arrival platform with its gate in the Otherworld.
 */
public final class UnderworldGate {

    private UnderworldGate() {}

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("pelvanor_tempest/underworld_gate");

    public static final net.minecraft.resources.Identifier TEMPLATE =
            com.pelvanor.tempest.PelvanorTempest.id("underworld_gate/gate");

    /** Fixed arrival point in the Otherworld. */
    public static final net.minecraft.core.BlockPos ARRIVAL = new net.minecraft.core.BlockPos(0, 120, 0);

    /** Base centre of the arrival-floor gate. */
    public static final net.minecraft.core.BlockPos ARRIVAL_GATE = ARRIVAL.offset(0, 0, -5);

    public static final int APRON_X = 9, APRON_Z = 6, HEIGHT = 20;

    // base point of the last template probed, so it is only computed once per template
    private static StructureTemplate cached;
    /**
     * Both cache fields are only touched inside the synchronized baseOf, so they always change
     * together.
     */
    private static net.minecraft.core.BlockPos cachedBase;

    /**
     * Places the gate template with its base point on {@code base}, rotated so the span runs along
     * {@code axis}. Returns false (nothing placed) when the template is missing.
     */
    public static boolean build(net.minecraft.world.level.ServerLevelAccessor level, net.minecraft.core.BlockPos base, net.minecraft.core.Direction.Axis axis) {
        // A missing server is treated the same as a missing template: a warning is logged and
        // nothing is placed.
        net.minecraft.server.MinecraftServer server = level.getServer();
        java.util.Optional<StructureTemplate> t = server == null ? java.util.Optional.empty() :
                server.getStructureTemplateManager().get(TEMPLATE);
        if (t.isEmpty()) {
            LOG.warn("No Underworld gate template {}", TEMPLATE);
            return false;
        }
        // X keeps the template's own orientation; Z turns it 90° clockwise, so the span follows
        // the requested axis.
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .setRotation(axis == net.minecraft.core.Direction.Axis.X ? net.minecraft.world.level.block.Rotation.NONE : net.minecraft.world.level.block.Rotation.CLOCKWISE_90)
                .setIgnoreEntities(true)
                .setKnownShape(true);
        // The base point is rotated with the same settings before subtracting, so it lands on base
        // for either axis. With pivot zero, clockwise 90 maps (3, 1, 0) to (0, 1, 3), giving
        // origin = base - (0, 1, 3).
        net.minecraft.core.BlockPos origin = base.subtract(
                StructureTemplate.calculateRelativePosition(settings, baseOf(t.get())));
        // Without UPDATE_KNOWN_SHAPE, shape updates during placement could make
        // UnderworldGateBlock.updateShape turn portal blocks into air before their gate neighbours
        // are placed.
        t.get().placeInWorld(level, origin, origin, settings, net.minecraft.util.RandomSource.create(base.asLong()),
                net.minecraft.world.level.block.Block.UPDATE_CLIENTS | net.minecraft.world.level.block.Block.UPDATE_KNOWN_SHAPE);
        return true;
    }

    /** Template-local base point: the middle of the lowest row of gate blocks. */
    private static synchronized net.minecraft.core.BlockPos baseOf(StructureTemplate t) {
        // The cache is keyed by instance identity, so it is recomputed only when a different
        // template object comes in.
        if (t != cached) {
            // Default settings at ZERO give template-local positions of the portal blocks only.
            java.util.List<StructureTemplate.StructureBlockInfo> mem = t.filterBlocks(
                    net.minecraft.core.BlockPos.ZERO, new StructurePlaceSettings(),
                    com.pelvanor.tempest.art.OtherworldBlocks.UNDERWORLD_GATE);
            // Takes the lowest row of portal blocks; y is 1 when the template has none.
            int y = mem.stream().mapToInt(i -> i.pos().getY()).min().orElse(1);
            int x0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, z = 0;
            for (StructureTemplate.StructureBlockInfo i : mem) {
                if (i.pos().getY() != y) continue;
                x0 = Math.min(x0, i.pos().getX());
                x1 = Math.max(x1, i.pos().getX());
                // Takes z from the last block in the row, so the lowest row is expected to lie in
                // a single z plane.
                z = i.pos().getZ();
            }
            // The midpoint uses integer division: x from 2 to 6 gives 4, and 2 to 5 gives 3. With
            // no portal blocks the result is (0, 1, 0).
            cachedBase = new net.minecraft.core.BlockPos(mem.isEmpty() ? 0 : (x0 + x1) / 2, y, z);
            cached = t;
        }
        return cachedBase;
    }

    private static void set(net.minecraft.world.level.LevelAccessor level, net.minecraft.core.BlockPos pos,
                            net.minecraft.world.level.block.state.BlockState state) {
        // Neighbours are not notified and shapes are not updated. This keeps portal blocks from
        // collapsing while the platform and gate are still being set.
        level.setBlock(pos, state, net.minecraft.world.level.block.Block.UPDATE_CLIENTS
                | net.minecraft.world.level.block.Block.UPDATE_KNOWN_SHAPE);
    }

    static boolean isGate(net.minecraft.world.level.block.state.BlockState s) {
        return s.is(com.pelvanor.tempest.art.OtherworldBlocks.UNDERWORLD_GATE)
                || s.is(com.pelvanor.tempest.art.OtherworldBlocks.UNDERWORLD_GATE_FRAME)
                || s.is(com.pelvanor.tempest.art.OtherworldBuildBlocks.UNDERWORLD_GATE_ARCH);
    }

    /** The portal block's span axis: along the neighbouring gate blocks. */
    static net.minecraft.core.Direction.Axis axisAt(net.minecraft.world.level.LevelAccessor level, net.minecraft.core.BlockPos pos) {
        // X when a gate block sits east or west, otherwise Z, which includes a lone block with no
        // gate neighbours.
        return isGate(level.getBlockState(pos.east())) || isGate(level.getBlockState(pos.west()))
                ? net.minecraft.core.Direction.Axis.X : net.minecraft.core.Direction.Axis.Z;
    }

    /** Exit point two blocks out from the gate's bottom on the side the traveller came in from, plus
     *  the facing yaw straight out of the gate on that side. */
    static double[] exit(net.minecraft.world.level.LevelAccessor level, net.minecraft.core.BlockPos pos,
                         net.minecraft.world.phys.Vec3 from) {
        // Walks down through stacked portal blocks to the lowest one, stopping at the level's
        // minimum Y.
        net.minecraft.core.BlockPos bottom = pos;
        while (level.getBlockState(bottom.below()).is(com.pelvanor.tempest.art.OtherworldBlocks.UNDERWORLD_GATE)
                && bottom.getY() > level.getMinY()) bottom = bottom.below();

        net.minecraft.core.Direction.Axis axis = axisAt(level, pos);
        // The side is picked against the block centre. An entity exactly on the centre line exits
        // SOUTH or EAST.
        net.minecraft.core.Direction out = axis == net.minecraft.core.Direction.Axis.X
                ? (from.z < pos.getZ() + 0.5 ? net.minecraft.core.Direction.NORTH : net.minecraft.core.Direction.SOUTH)
                : (from.x < pos.getX() + 0.5 ? net.minecraft.core.Direction.WEST : net.minecraft.core.Direction.EAST);
        net.minecraft.core.BlockPos stand = bottom.relative(out, 2);
        return new double[]{stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5, out.toYRot()};
    }

    /**
     * (Re)builds the fixed arrival platform unless its floor and gate are already there: an island
     * of magicule mass with a crust on top and scattered condensed-magicule cores, a brick landing
     * patch and the arrival gate.
     */
    public static void ensureArrival(net.minecraft.server.level.ServerLevel level) {
        net.minecraft.core.BlockPos floor = ARRIVAL.below();
        // Loads the 3x3 chunks around the arrival point. The island (dx -14..14, dz -16..11 around
        // x 0, z 0) lies inside chunks -1..0, so every edit hits a loaded chunk.
        for (int cx = -1; cx <= 1; cx++)
            for (int cz = -1; cz <= 1; cz++)
                level.getChunk((ARRIVAL.getX() >> 4) + cx, (ARRIVAL.getZ() >> 4) + cz);
        // Both the floor brick and the gate must be present; if either is missing, the whole
        // platform is rebuilt.
        if (level.getBlockState(floor).is(com.pelvanor.tempest.art.OtherworldBlocks.PHANTOM_STONE_BRICKS)
                && level.getBlockState(ARRIVAL_GATE).is(com.pelvanor.tempest.art.OtherworldBlocks.UNDERWORLD_GATE)) {
            return;
        }
        // The fixed seed gives the same island on every rebuild, but only while the order and
        // number of random draws stay unchanged.
        net.minecraft.util.RandomSource rnd = net.minecraft.util.RandomSource.create(4242L);
        net.minecraft.world.level.block.state.BlockState mass = com.pelvanor.tempest.art.OtherworldBlocks.MAGICULE_MASS.defaultBlockState();
        net.minecraft.world.level.block.state.BlockState crust = com.pelvanor.tempest.art.OtherworldBlocks.MAGICULE_MASS_CRUST.defaultBlockState();
        net.minecraft.world.level.block.state.BlockState core = com.pelvanor.tempest.art.OtherworldBlocks.CONDENSED_MAGICULE.defaultBlockState();

        // magicule island
        int top = floor.getY();
        for (int dx = -14; dx <= 14; dx++) {
            for (int dz = -16; dz <= 11; dz++) {
                // centre shifted north, toward the gate
                double r = Math.hypot(dx, (dz + 2.5) * 1.10) + rnd.nextDouble() * 1.4;
                if (r > 12.8) continue;                                   // ragged round boundary
                // Depth runs from 10 at r = 0 down to 2 at r = 12.8 (1 - 163.84 / 165 ≈ 0.007,
                // sqrt ≈ 0.084, times 9 rounds to 1, plus 1). Math.max keeps the square root
                // non-negative.
                int depth = (int) Math.round(Math.sqrt(Math.max(0, 1.0 - r * r / 165.0)) * 9) + 1;
                for (int d = 0; d < depth; d++) {
                    net.minecraft.core.BlockPos p = new net.minecraft.core.BlockPos(ARRIVAL.getX() + dx, top - d, ARRIVAL.getZ() + dz);
                    // The crust is always the top layer. Below it, about 1 block in 40 is a core;
                    // the ternary only draws a random number for d > 0.
                    net.minecraft.world.level.block.state.BlockState s = d == 0 ? crust
                            : rnd.nextInt(40) == 0 ? core : mass;
                    set(level, p, s);
                }
                // clear everything but gate blocks above the island
                for (int y = 1; y <= 22; y++) {
                    net.minecraft.core.BlockPos p = new net.minecraft.core.BlockPos(ARRIVAL.getX() + dx, top + y, ARRIVAL.getZ() + dz);
                    // Gate blocks are left in place, so an existing gate inside the clearing
                    // survives.
                    if (!level.getBlockState(p).isAir() && !isGate(level.getBlockState(p)))
                        set(level, p, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
                }
            }
        }

        net.minecraft.world.level.block.state.BlockState brickA = com.pelvanor.tempest.art.OtherworldBlocks.PHANTOM_STONE_BRICKS.defaultBlockState();
        net.minecraft.world.level.block.state.BlockState brickB = com.pelvanor.tempest.art.OtherworldBlocks.CRACKED_PHANTOM_STONE_BRICKS.defaultBlockState();
        // brick landing patch on the island's top layer
        for (int dx = -10; dx <= 10; dx++) {
            for (int dz = -13; dz <= 7; dz++) {
                // The patch is centred at dz = -3 with radius 9.8 plus up to 1 of noise. About 1
                // tile in 5 is cracked.
                double r = Math.hypot(dx, (dz + 3) * 1.10) + rnd.nextDouble();
                if (r > 9.8) continue;
                net.minecraft.world.level.block.state.BlockState b = rnd.nextInt(5) == 0 ? brickB : brickA;
                set(level, new net.minecraft.core.BlockPos(ARRIVAL.getX() + dx, top, ARRIVAL.getZ() + dz), b);
            }
        }
        // the floor block under the arrival point
        set(level, floor, brickA);
        // The gate stands 5 blocks north of the arrival point, spanning X. If the template is
        // missing, nothing is placed and the check above fails again, so the next call rebuilds
        // once more.
        build(level, ARRIVAL_GATE, net.minecraft.core.Direction.Axis.X);
        // set again in case the gate template overwrote it
        set(level, floor, brickA);
    }
}
