package com.pelvanor.tempest.world;

import com.mojang.brigadier.CommandDispatcher;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.config.Settings;
import com.pelvanor.tempest.skill.Mastery;
import com.pelvanor.tempest.skill.Skill;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.gamerule.v1.GameRuleBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.PermissionCheck;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Terrain damage left by skills. A blast is planned into a list of block edits, carved over the
 * following ticks within a per-tick budget, and every changed block is remembered in
 * {@link ScarMemory} so it can be healed later, unless the level's mode makes scars permanent.
 *
 * <p>Before any block is changed, every registered {@link #addProtection protection} is asked;
 * a protected answer stops the edit, a war answer keeps the scar until that war ends.
 *
 * <p>{@link Style} names what kind of scar a move leaves, and {@link #carve} is the one door in.
 */
public final class WorldScars {

    /** Largest radius a single carve may have, in blocks. */
    public static final double MAX_RADIUS = 16.0;

    /** Game rule: whether scars are disabled, heal over time, or stay. */
    public static GameRule<Mode> MODE;
    /** Game rule: minutes before a scar starts healing, 0 to 1440. */
    public static GameRule<Integer> HEAL_DELAY;

    /** Block edits carved per level per tick. */
    static final int CARVE_BUDGET = 1024;

    /** Blocks restored per level per tick. */
    static final int HEAL_BUDGET = 24;

    /** Support checks done per level per tick. */
    static final int FIXUP_BUDGET = 512;

    /** setBlock flags for carving and healing. */
    static final int FLAGS = 562;

    /** Heal queue entries looked at per tick at most. */
    static final int HEAL_EXAMINE = 256;

    /** How scars behave in a level. */
    public enum Mode {
        OFF, TEMPORARY, PERMANENT
    }

    /**
     * The kind of scar a move leaves.
     * <ul>
     *   <li><b>{@code CRATER}</b> — a bowl dug into the ground, with a scorched floor and rim and
     *       the trees around it burnt.</li>
     *   <li><b>{@code ERASE}</b> — a column removed from below the surface up to 24 blocks above it.</li>
     *   <li><b>{@code MELT}</b> — a shallow bowl whose floor and rim fuse: glass where the sand was,
     *       magma, basalt and blackstone elsewhere.</li>
     *   <li><b>{@code BURN}</b> — no digging; the surface is scorched and plants and trees burn.</li>
     *   <li><b>{@code SCORCH}</b> — no digging; only the surface is scorched.</li>
     * </ul>
     */
    public enum Style {
        CRATER, ERASE, MELT, BURN, SCORCH
    }

    /**
     * Copy-on-write lists let protections be added or removed while verdict is iterating, once per
     * block, without a ConcurrentModificationException.
     */
    private static final List<Protection> PROTECTIONS = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Casters matching any of these carve regardless of mob griefing, and pass protections that do
     * not hold against bosses.
     */
    private static final List<Predicate<Entity>> UNSTOPPABLE = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Cleared when the server stops, so queued jobs do not keep levels from one server run into
     * the next.
     */
    private static final Map<ServerLevel, ArrayDeque<Job>> JOBS = new HashMap<>();

    private WorldScars() {}

    public static void register() {
        MODE = GameRuleBuilder.forEnum(Mode.TEMPORARY).codec(Settings.lowerCase(Mode.class))
                .category(GameRuleCategory.MISC).buildAndRegister(PelvanorTempest.id("world_destruction"));
        HEAL_DELAY = GameRuleBuilder.forInteger(5).range(0, 1440).category(GameRuleCategory.MISC)
                .buildAndRegister(PelvanorTempest.id("world_scars_heal_minutes"));
        // Players without build rights, or inside spawn protection, leave no scar
        addProtection((level, pos, caster) -> caster instanceof Player p
                && (!p.mayBuild() || level.getServer().isUnderSpawnProtection(level, pos, p))
                ? Protection.Verdict.PROTECTED : Protection.Verdict.OPEN);
        ServerTickEvents.END_LEVEL_TICK.register(WorldScars::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> JOBS.clear());
        PlayerBlockBreakEvents.BEFORE.register(WorldScars::mined);
        CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) -> registerCommand(dispatcher));
    }

    public static void addProtection(Protection protection) {
        PROTECTIONS.add(protection);
    }

    public static void removeProtection(Protection protection) {
        PROTECTIONS.remove(protection);
    }

    public static void unstoppableIf(Predicate<Entity> test) {
        UNSTOPPABLE.add(test);
    }

    static boolean unstoppable(@Nullable Entity caster) {
        if (caster == null) return false;
        for (Predicate<Entity> t : UNSTOPPABLE) if (t.test(caster)) return true;
        return false;
    }

    /** Radius multiplier: 10% per mastery rank of the skill for players, none for anyone else. */
    public static double power(@Nullable Entity caster, Skill skill) {
        // Example: rank 3 gives 1.3.
        return caster instanceof net.minecraft.server.level.ServerPlayer p ? 1.0 + 0.10 * Mastery.rank(p, skill) : 1.0;
    }

    public static void carve(ServerLevel level, Vec3 center, double baseRadius, Style style,
                             @Nullable Entity caster, Skill skill) {
        carve(level, center, baseRadius * power(caster, skill), style, caster);
    }

    /** The entrance. It never edits anything directly — the planned edits are queued and carved
     *  over the following ticks. */
    public static void carve(ServerLevel level, Vec3 center, double radius, Style style,
                             @Nullable Entity caster) {
        // A radius of 0.5 or less would cover at most the origin block, so it is ignored.
        if (level == null || radius <= 0.5) return;
        Mode mode = level.getGameRules().get(MODE);
        if (mode == Mode.OFF) return;
        // A player is not bound by mob griefing. A null caster passes both checks and is stopped
        // only by protections that answer for null.
        if (caster instanceof Player p) {
            // A player is bound by his own build rights.
            if (!p.mayBuild()) return;
        } else if (caster != null) {
            // Any other caster needs mob griefing, unless it is marked unstoppable.
            if (!unstoppable(caster) && !level.getGameRules().get(GameRules.MOB_GRIEFING)) return;
        }

        // The cap applies after the mastery multiplier. Example: base 10 at rank 3 becomes 13, and
        // at rank 8 becomes 18, cut to 16.
        List<Op> ops = Planner.plan(level, center, Math.min(radius, MAX_RADIUS), style);
        if (ops.isEmpty()) return;

        // HEAL_DELAY is in minutes at 1200 ticks each. The default of 5 gives 6000 ticks, and the
        // maximum of 1440 gives 1,728,000, far from overflow.
        long base = level.getGameTime() + level.getGameRules().get(HEAL_DELAY) * 1200L;
        JOBS.computeIfAbsent(level, l -> new ArrayDeque<>())
                .add(new Job(caster, ops, base, mode == Mode.PERMANENT));
    }

    // --- The work queue ------------------------------------------------------

    record Op(long pos, byte kind, float heat, int order) {}

    private static final class Job {
        final @Nullable Entity caster;
        final List<Op> ops;
        final long healBase;
        final boolean permanent;
        final ArrayDeque<BlockPos> support = new ArrayDeque<>();
        int next;

        Job(@Nullable Entity caster, List<Op> ops, long healBase, boolean permanent) {
            this.caster = caster;
            this.ops = ops;
            this.healBase = healBase;
            this.permanent = permanent;
        }
    }

    private static void tick(ServerLevel level) {
        ArrayDeque<Job> jobs = JOBS.get(level);
        if (jobs != null && !jobs.isEmpty()) {
            int budget = CARVE_BUDGET;
            int fix = FIXUP_BUDGET;
            while (budget > 0 && !jobs.isEmpty()) {
                Job job = jobs.peek();
                while (budget > 0 && job.next < job.ops.size()) {
                    // Budget counts only edits that happened, but next advances either way.
                    // Skipped ops (unloaded, air, uncarvable, unchanged, protected) are dropped
                    // for good and cost nothing.
                    if (apply(level, job, job.ops.get(job.next++))) budget--;
                }
                fix = fixups(level, job, fix);
                // A job leaves the queue only when all its ops are tried and its support queue is
                // drained. fixups returns with budget left only once support is empty, so an
                // unfinished job always stops the loop here and the loop cannot spin.
                if (job.next >= job.ops.size() && job.support.isEmpty()) jobs.poll();
                else if (budget <= 0 || fix <= 0) break; // Leave the rest for the next tick
            }
        }
        heal(level);
    }

    /** Whether a scar may change this block: not unbreakable blocks, block entities, wither-immune
     *  blocks, fluids, or two-block-tall blocks other than plants. */
    static boolean carvable(BlockState s) {
        if (s.isAir()) return true;
        if (s.getBlock().defaultDestroyTime() < 0f) return false; // Bedrock, end portal, barrier
        // The memory keeps only block states, so a block entity's data could not come back.
        if (s.hasBlockEntity()) return false;
        return !s.is(BlockTags.WITHER_IMMUNE) && !(s.getBlock() instanceof LiquidBlock) && s.getFluidState().isEmpty()
                && (!s.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF) || Planner.plant(s));
    }

    /** A protected answer wins outright; otherwise the first war answer; otherwise open. */
    private static Protection.Verdict verdict(ServerLevel level, BlockPos pos, @Nullable Entity caster) {
        Protection.Verdict war = null;
        boolean boss = unstoppable(caster); // Read once, not once per protection per block
        for (Protection p : PROTECTIONS) {
            // Protections that don't hold against bosses are not even asked when the caster is
            // unstoppable.
            if (boss && !p.holdsAgainstBosses()) continue;
            Protection.Verdict v = p.check(level, pos, caster);
            if (v == null) continue;
            // A protected answer wins even after a war answer was seen. For war answers,
            // registration order decides which war holds the scar.
            if (v.kind() == Protection.Kind.PROTECTED) return v;
            if (v.kind() == Protection.Kind.WAR && war == null) war = v;
        }
        return war != null ? war : Protection.Verdict.OPEN;
    }

    /** Whether breaking {@code pos} could cut something that may not be carved from its support —
     *  a door, a carpet, a torch. */
    private static boolean guarded(ServerLevel level, BlockPos pos) {
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            if (!level.isLoaded(n)) return true; // Can't see it — stand clear
            BlockState s = level.getBlockState(n);
            // Only a neighbour that can't be carved and isn't a full block blocks removal. Bedrock
            // or a full block with a block entity does not, since it stands on its own. A
            // neighbour holding fluid never blocks removal.
            if (!s.isAir() && !carvable(s) && s.getFluidState().isEmpty() && !s.isCollisionShapeFullBlock(level, n)) return true; // Water hugs, it does not hold up
        }
        return false;
    }

    private static boolean apply(ServerLevel level, Job job, Op op) {
        BlockPos pos = BlockPos.of(op.pos());
        // The op is dropped, not retried, and job.next has already moved past it.
        if (!level.isLoaded(pos)) return false; // Unloaded blocks are skipped, not retried
        BlockState cur = level.getBlockState(pos);
        // The state is read again at carve time, since the world may have changed since planning.
        if (cur.isAir() || !carvable(cur)) return false;

        // Salt 1 gives each position a fixed roll, so a replan of the same blast turns each block
        // the same way.
        BlockState next = Planner.transform(cur, op.kind(), op.heat(), Planner.rnd(op.pos(), 1));
        // BlockStates are shared instances, so identity means no change.
        if (next == null || next == cur) return false;
        return change(level, job, pos, cur, next, job.healBase + op.order());
    }

    /**
     * Remember, then edit. A block is remembered before it is changed, unless the scar is
     * permanent and the block was not remembered already.
     */
    private static boolean change(ServerLevel level, Job job, BlockPos pos,
                                  BlockState cur, BlockState next, long healAt) {
        Protection.Verdict v = verdict(level, pos, job.caster);
        if (v.kind() == Protection.Kind.PROTECTED) return false;
        // Only removals are checked. Turning a block into another solid block cuts nothing from
        // its support.
        if (next.isAir() && guarded(level, pos)) return false; // Something next to it needs it

        ScarMemory mem = ScarMemory.of(level);
        long key = pos.asLong();
        // A war answer outranks permanent mode: the block is remembered with a time that never
        // comes due, until reschedule sets a real one.
        if (v.kind() == Protection.Kind.WAR) {
            // Held until the war ends
            mem.remember(key, cur, next, Long.MAX_VALUE, v.war());
        } else if (!job.permanent) {
            // A permanent scar on a block not yet remembered is not recorded at all, so that edit
            // can never heal.
            mem.remember(key, cur, next, healAt, "");
        } else if (mem.has(key)) {
            // Permanent: an older scar here loses its heal time but keeps what it remembered.
            mem.remember(key, cur, next, 0L, "");
        }

        level.setBlock(pos, next, FLAGS);
        // Every block turned to air queues a support check. fixups also calls change, so a
        // collapse cascades outward until nothing else fails or the budget runs out.
        if (next.isAir()) job.support.add(pos.immutable());
        return true;
    }

    /** Knock over anything that needed what was just removed — falling blocks above go, and
     *  anything that can no longer survive where it is. */
    private static int fixups(ServerLevel level, Job job, int budget) {
        ArrayDeque<BlockPos> todo = job.support;
        while (!todo.isEmpty() && budget > 0) {
            BlockPos pos = todo.poll();
            budget--;
            // The check is only for blocks that are still air when their turn comes.
            if (!level.getBlockState(pos).isAir()) continue; // Something flowed back in
            for (Direction d : Direction.values()) {
                BlockPos n = pos.relative(d);
                if (!level.isLoaded(n)) continue;
                BlockState s = level.getBlockState(n);
                if (s.isAir() || !carvable(s)) continue;
                // Only a falling block directly above is knocked down. Any other neighbour goes
                // only if canSurvive says it can't stay.
                boolean falls = d == Direction.UP && s.getBlock() instanceof FallingBlock;
                if (falls || !s.canSurvive(level, n))
                    change(level, job, n, s, Blocks.AIR.defaultBlockState(), job.healBase + 400L);
            }
        }
        return budget;
    }

    /** Restores scars that are due, a limited number per tick. */
    private static void heal(ServerLevel level) {
        // get, not of, so a level that has no memory yet doesn't get one here.
        ScarMemory mem = level.getDataStorage().get(ScarMemory.TYPE);
        if (mem == null || mem.queue.isEmpty()) return;
        long now = level.getGameTime();
        int budget = HEAL_BUDGET;
        int examine = HEAL_EXAMINE;
        // Stale entries cost only examine, never budget, so at most 256 queue entries are looked
        // at per tick. The loop stops at the first entry not yet due, so this relies on the queue
        // head being the earliest time.
        while (budget > 0 && examine-- > 0 && !mem.queue.isEmpty() && mem.queue.peek().at() <= now) {
            ScarMemory.Due due = mem.queue.poll();
            ScarMemory.Mark m = mem.marks.get(due.pos());
            // A mark that was rescheduled or forgotten leaves its old queue entry behind. The heal
            // time must match exactly, or the entry is dropped.
            if (m == null || m.healAt != due.at()) continue; // Stale queue entry
            BlockPos pos = BlockPos.of(due.pos());
            if (!level.isLoaded(pos)) {
                // An unloaded block is retried in 200 ticks, and the attempt does not count
                // against the budget.
                mem.schedule(due.pos(), m, now + 200L); // Try again later
                continue;
            }
            BlockState cur = level.getBlockState(pos);
            // The block built there stays, and the scar is given up.
            if (!overwritable(cur, m.left)) { mem.forget(due.pos()); budget--; continue; } // Somebody built over it
            // Don't restore a solid block inside a living entity; try again shortly.
            if (!m.original.getCollisionShape(level, pos).isEmpty()
                    && !level.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class, new net.minecraft.world.phys.AABB(pos)).isEmpty()) {
                mem.schedule(due.pos(), m, now + 40L);
                continue;
            }
            level.setBlock(pos, m.original, FLAGS);
            mem.forget(due.pos());
            budget--;
        }
    }

    private static boolean mined(net.minecraft.world.level.Level world, Player player, BlockPos pos,
                                 BlockState state, net.minecraft.world.level.block.entity.@Nullable BlockEntity be) {
        // Creative players and non-server levels break blocks normally.
        if (!(world instanceof ServerLevel level) || player.isCreative()) return true;
        ScarMemory mem = level.getDataStorage().get(ScarMemory.TYPE);
        if (mem == null) return true;
        ScarMemory.Mark m = mem.marks.get(pos.asLong());
        // Only the exact state the scar left counts, so a block changed since then drops as usual.
        if (m == null || m.left != state || state.isAir()) return true;
        // A block the scar left drops nothing when mined; the mark stays, so the original still heals back.
        level.levelEvent(player, LevelEvent.PARTICLES_DESTROY_BLOCK, pos, Block.getId(state));
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        // The mark now expects air, so overwritable lets the heal put the original back.
        m.left = Blocks.AIR.defaultBlockState();
        mem.setDirty();
        // Returning false cancels the normal break, so nothing drops.
        return false;
    }

    /** Whether a healed block may replace what stands there now: the scar's own block, air, fire,
     *  or flowing liquid. */
    private static boolean overwritable(BlockState cur, BlockState left) {
        // Source fluids and anything else solid block a heal. Fire and flowing liquid are simply
        // replaced.
        return cur == left || cur.isAir() || cur.is(BlockTags.FIRE)
                || (!cur.getFluidState().isEmpty() && !cur.getFluidState().isSource()
                && cur.getBlock() instanceof LiquidBlock);
    }

    // --- State for /worldscars -----------------------------------------------

    public static int remembered(ServerLevel level) {
        ScarMemory mem = level.getDataStorage().get(ScarMemory.TYPE);
        return mem == null ? 0 : mem.size();
    }

    public static boolean carving(ServerLevel level) {
        ArrayDeque<Job> jobs = JOBS.get(level);
        return jobs != null && !jobs.isEmpty();
    }

    /** Brings forward every scar in the level that no war is holding. */
    public static int healSoon(ServerLevel level) { return reschedule(level, "", true); }

    /** Brings forward, in every level, the scars held by {@code war}. */
    public static void warEnded(net.minecraft.server.MinecraftServer server, String war) {
        // An empty war would match every unheld scar.
        if (war == null || war.isEmpty()) return; // "" holds nothing; those scars heal through healSoon
        for (ServerLevel level : server.getAllLevels()) reschedule(level, war, false);
    }

    private static int reschedule(ServerLevel level, String war, boolean wild) {
        ScarMemory mem = level.getDataStorage().get(ScarMemory.TYPE);
        if (mem == null) return 0;
        // Heal from the bottom up and spread over time, not all in one tick.
        it.unimi.dsi.fastutil.longs.LongArrayList chosen = new it.unimi.dsi.fastutil.longs.LongArrayList();
        int minY = Integer.MAX_VALUE;
        for (var e : mem.marks.long2ObjectEntrySet())
            if (wild ? !e.getValue().war.isEmpty() : !e.getValue().war.equals(war)) continue;
            else { chosen.add(e.getLongKey()); minY = Math.min(minY, BlockPos.getY(e.getLongKey())); }
        long now = level.getGameTime();
        for (int i = 0; i < chosen.size(); i++) {
            long pos = chosen.getLong(i);
            ScarMemory.Mark m = mem.marks.get(pos);
            // Clearing the war lets a later healSoon pick this scar up as well.
            m.war = "";
            // Example: a block 5 above the lowest chosen one heals at now + 10 + 30 + 0..29. Lower
            // blocks come back first, and the jitter spreads out a flat layer.
            mem.schedule(pos, m, now + 10 + (BlockPos.getY(pos) - minY) * 6L + (long) (Planner.rnd(pos, 7) * 30));
        }
        return chosen.size();
    }

    private static void registerCommand(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("worldscars")
                .requires(Commands.hasPermission(new PermissionCheck.Require(Permissions.COMMANDS_GAMEMASTER)))
                .then(Commands.literal("status").executes(c -> {
                    ServerLevel level = c.getSource().getLevel();
                    int n = remembered(level);
                    c.getSource().sendSuccess(() -> Component.translatable("commands.pelvanor_tempest.worldscars.status",
                            n, level.getGameRules().getAsString(MODE)), false);
                    return n;
                }))
                .then(Commands.literal("heal").executes(c -> {
                    int n = healSoon(c.getSource().getLevel());
                    c.getSource().sendSuccess(() -> Component.translatable("commands.pelvanor_tempest.worldscars.heal",
                            n), true);
                    return n;
                })));
    }

    // --- Planning ------------------------------------------------------------

    /**
     * Turns a blast into an ordered list of block edits.
     */
    static final class Planner {
        static final byte PERSIST = 1, TREE = 2, SURFACE = 3, MELT = 4, REMOVE = 5;

        private Planner() {}

        /** Plans one blast. Edits are merged by position, the stronger kind winning. */
        static List<Op> plan(ServerLevel level, Vec3 center, double radius, Style style) {
            BlockPos origin = BlockPos.containing(center);
            if (!level.isLoaded(origin)) return List.of();

            int gy = surface(level, origin.getX(), origin.getZ(), origin.getY() + 2, origin.getY() - 6);
            if (gy == Integer.MIN_VALUE) {
                // No ground found: crater and erase dig from just below the centre, the others
                // have nothing to work on.
                if (style != Style.CRATER && style != Style.ERASE) return List.of();
                // Just below the centre, so the bowl starts at the centre's own height.
                gy = origin.getY() - 1;
            }

            double depth, up, rim, trees;
            byte floor;
            // SCORCH leaves leaves alone, since it burns no trees.
            boolean pillar = false, persist = style != Style.SCORCH;
            switch (style) {
                case CRATER -> { depth = 0.55; up = 1.0; rim = 1.6; trees = 1.6; floor = SURFACE; }
                case ERASE  -> { depth = 0.70; up = 24.0; rim = 0.0; trees = 0.0; floor = 0; pillar = true; }
                case MELT   -> { depth = 0.30; up = 0.0; rim = 1.3; trees = 1.3; floor = MELT; }
                case BURN   -> { depth = 0.0; up = 0.0; rim = 1.0; trees = 1.0; floor = 0; }
                default     -> { depth = 0.0; up = 0.0; rim = 1.0; trees = 0.0; floor = 0; } // SCORCH
            }

            double R = radius;
            // Example at R = 10: CRATER scans out to 20, MELT to 17, and ERASE, BURN and SCORCH to
            // 14. The +4 leaves room for the rim wobble.
            double outer = R * Math.max(Math.max(rim, trees), 1.0) + 4;
            // Phases for the ragged rim, derived from the origin.
            long seed = origin.asLong();
            // 6.283 is about 2π, so each phase lies anywhere on the circle. Phases come from the
            // origin, so the same spot always gives the same outline.
            double s1 = rnd(seed, 0x0B) * 6.283, s2 = rnd(seed, 0x0C) * 6.283;
            Map<Long, Op> ops = new HashMap<>();

            int reach = (int) Math.ceil(outer);
            // Heal order counts up from just below the deepest point of the bowl.
            int bottom = gy - (int) Math.ceil(depth * R) - 2;
            BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
            for (int dx = -reach; dx <= reach; dx++)
            for (int dz = -reach; dz <= reach; dz++) {
                double r = Math.sqrt(dx * dx + dz * dz);
                if (r > outer) continue;
                int x = origin.getX() + dx, z = origin.getZ() + dz;
                if (!level.isLoaded(m.set(x, gy, z))) continue;

                // A ragged rim, so the scar is not a perfect circle.
                double theta = Math.atan2(dz, dx);
                // The rim radius wobbles by at most 0.08 + 0.05 + 0.03, so rn stays between 0.84R
                // and 1.16R. ERASE keeps an exact circle.
                double rn = pillar ? R
                        : R * (1 + 0.08 * Math.sin(3 * theta + s1) + 0.05 * Math.sin(5 * theta + s2)
                              + 0.06 * (rnd(BlockPos.asLong(x, 0, z), 0x0D) - 0.5));
                boolean bowl = (depth > 0 || up > 0) && r <= rn;

                int lowest = Integer.MAX_VALUE, top = Integer.MIN_VALUE;
                if (bowl) {
                    double heat = 1.0 - r / rn;
                    // A sphere's cap: full depth on the axis, feathering to nothing at the rim.
                    double d = depth * rn * Math.sqrt(Math.max(0, 1 - (r / rn) * (r / rn)));
                    lowest = gy + 1 - (int) Math.round(d);
                    // ERASE clears to gy + 24. CRATER clears a dome of height sqrt(rn² - r²), e.g.
                    // up to gy + 10 at the centre when rn = 10. MELT clears only down from gy.
                    top = pillar ? gy + (int) up : (up > 0 ? gy + (int) Math.floor(Math.sqrt(Math.max(0, rn * rn - r * r))) : gy);
                    for (int y = top; y >= lowest; y--) {
                        BlockState s = level.getBlockState(m.set(x, y, z));
                        if (s.isAir()) continue; // Air needs no edit
                        put(ops, x, y, z, REMOVE, (float) heat, order(y, bottom, heat, x, z));
                    }
                    if (floor != 0) {
                        // A crater floor melts where heat > 0.55, i.e. within 0.45 rn of the
                        // centre, and is scorched further out.
                        put(ops, x, lowest - 1, z, heat > 0.55 && style == Style.CRATER ? MELT : floor, (float) heat, order(lowest - 1, bottom, heat, x, z));
                        // Only MELT fuses a second layer, and only in the hotter middle where heat
                        // > 0.5.
                        if (floor == MELT && heat > 0.5) put(ops, x, lowest - 2, z, MELT, (float) (heat * 0.8), order(lowest - 2, bottom, heat, x, z));
                    }
                } else if (rim > 0 && r <= rim * R) {
                    double inner = bowl || depth > 0 || up > 0 ? rn : 0;
                    // Digging styles give the rim 0.6 heat at the bowl edge, fading to 0 at rim ×
                    // R. BURN and SCORCH go from 1 at the centre to 0 at the rim.
                    double heat = depth > 0 || up > 0 ? 0.6 * (1.0 - (r - inner) / Math.max(1, rim * R - inner))
                            : 1.0 - r / (rim * R);
                    if (style == Style.SCORCH) heat *= 0.8;
                    int sy = surface(level, x, z, gy + 4, gy - 5);
                    if (sy != Integer.MIN_VALUE) { // No solid ground, or water on top
                        put(ops, x, sy, z, style == Style.MELT ? MELT : SURFACE, (float) heat, order(sy, bottom, heat, x, z));
                        for (int y = sy + 1; y <= sy + 2; y++) {
                            if (plant(level.getBlockState(m.set(x, y, z))))
                                put(ops, x, y, z, REMOVE, (float) heat, order(y, bottom, heat, x, z));
                        }
                    }
                }

                // Trees and plants close enough burn; leaves farther out are made persistent so they
                // do not decay once their logs are gone.
                double treeR = trees * R;
                for (int y = gy - 3; y <= gy + 24; y++) {
                    // Blocks already cleared in this column are skipped. lowest and top start at
                    // MAX and MIN, so without a bowl nothing is skipped.
                    if (y >= lowest && y <= top) continue;
                    BlockState s = level.getBlockState(m.set(x, y, z));
                    boolean log = s.is(BlockTags.LOGS), leaf = s.is(BlockTags.LEAVES);
                    // Plants count only above the ground line, so roots or blocks below gy are not
                    // burned as plants.
                    if (treeR > 0 && r <= treeR && (log || leaf || (y > gy && plant(s)))) {
                        double inner = bowl || depth > 0 || up > 0 ? rn : 0;
                        double heat = r <= inner ? 1.0 : (inner > 0 ? 0.7 * (1.0 - (r - inner) / Math.max(1, treeR - inner)) : 1.0 - r / treeR);
                        // Burnt trees heal 200 ticks and persisted leaves 600 ticks after the
                        // ground at the same spot, so the ground is back first.
                        put(ops, x, y, z, TREE, (float) heat, 200 + order(y, bottom, heat, x, z));
                    }
                    else if (leaf && persist)
                        put(ops, x, y, z, PERSIST, 0, 600 + order(y, bottom, 0, x, z));
                }
            }

            // Outward from the centre, and top down within each distance.
            List<Op> list = new ArrayList<>(ops.values());
            // Carving proceeds outward from the centre, and top down at each distance, so upper
            // blocks go before what they stand on.
            list.sort(Comparator.comparingDouble((Op o) -> { int dx = BlockPos.getX(o.pos()) - origin.getX(), dz = BlockPos.getZ(o.pos()) - origin.getZ(); return Math.sqrt(dx * dx + dz * dz); }).thenComparingInt(o -> -BlockPos.getY(o.pos())));
            return list;
        }

        /** Heal delay in ticks after the base: higher and hotter blocks heal later, with some jitter. */
        private static int order(int y, int bottom, double heat, int x, int z) {
            // Example: 3 blocks above bottom with heat 0.5 gives 90 + 60 + 0..39, so it heals 150
            // to 189 ticks after the base. The max(0, ...) keeps blocks below bottom from healing
            // early.
            return Math.max(0, y - bottom) * 30 + (int) (heat * 120) + (int) (rnd(BlockPos.asLong(x, y, z), 5) * 40);
        }

        /**
         * Duplicate protection that keeps the STRONGER instruction rather than the first one written.
         */
        private static void put(Map<Long, Op> ops, int x, int y, int z, byte kind, float heat, int order) {
            long key = BlockPos.asLong(x, y, z);
            Op old = ops.get(key);
            // Kinds rank by value: REMOVE 5, MELT 4, SURFACE 3, TREE 2, PERSIST 1. A stronger kind
            // replaces the entry along with its heat and order. An equal kind keeps the first
            // entry, so a second PERSIST never overwrites a TREE and a later REMOVE always wins.
            if (old == null || old.kind() < kind) ops.put(key, new Op(key, kind, heat, order));
        }

        /**
         * The highest solid ground in the column from {@code from} down to {@code to}, or
         * {@code Integer.MIN_VALUE} if there is none or a fluid comes first.
         */
        static int surface(ServerLevel level, int x, int z, int from, int to) {
            BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
            for (int y = from; y >= to; y--) {
                BlockState s = level.getBlockState(m.set(x, y, z));
                // Plants, leaves and logs are looked through, so the surface found is the ground
                // under trees.
                if (s.isAir() || plant(s) || s.is(BlockTags.LEAVES) || s.is(BlockTags.LOGS)) continue;
                // A fluid above the ground means no surface, so water and lava are never scorched
                // through.
                if (!s.getFluidState().isEmpty()) return Integer.MIN_VALUE;
                if (!s.getCollisionShape(level, m).isEmpty()) return y;
            }
            return Integer.MIN_VALUE;
        }

        /** Ground cover: replaceable blocks, flowers, saplings and crops, but not fire or fluids. */
        static boolean plant(BlockState s) {
            return !s.isAir() && s.getFluidState().isEmpty() && !s.is(BlockTags.FIRE)
                    && (s.is(BlockTags.REPLACEABLE) || s.is(BlockTags.FLOWERS)
                    || s.is(BlockTags.SAPLINGS) || s.is(BlockTags.CROPS));
        }

        private static boolean dirt(BlockState s) {
            return s.is(BlockTags.DIRT) || s.is(Blocks.FARMLAND) || s.is(Blocks.DIRT_PATH) || s.is(Blocks.CLAY);
        }

        private static boolean stone(BlockState s) {
            return s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(Blocks.COBBLESTONE)
                    || s.is(Blocks.MOSSY_COBBLESTONE) || s.is(Blocks.GRAVEL);
        }

        /**
         * What an op makes of the state it finds: air, a scorched or melted block, or null to leave
         * it as it is.
         */
        static @Nullable BlockState transform(BlockState s, byte kind, float heat, float r) {
            if (kind == REMOVE) return Blocks.AIR.defaultBlockState();
            if (kind == PERSIST) return s.is(BlockTags.LEAVES) && s.hasProperty(LeavesBlock.PERSISTENT)
                    && !s.getValue(LeavesBlock.PERSISTENT) ? s.setValue(LeavesBlock.PERSISTENT, true) : null;
            // Every kind but REMOVE and PERSIST clears plants, leaves and snow it lands on.
            if (plant(s) || s.is(BlockTags.LEAVES) || s.is(BlockTags.SNOW)) return Blocks.AIR.defaultBlockState();
            if (kind == TREE) {
                if (!s.is(BlockTags.LOGS)) return null;
                // Hot logs vanish. Cooler ones char to basalt and keep their axis.
                if (heat > 0.55) return Blocks.AIR.defaultBlockState();
                BlockState charred = Blocks.BASALT.defaultBlockState();
                return s.hasProperty(BlockStateProperties.AXIS)
                        ? charred.setValue(BlockStateProperties.AXIS, s.getValue(BlockStateProperties.AXIS)) : charred;
            }

            boolean dirt = dirt(s), stone = stone(s), sand = s.is(BlockTags.SAND);
            if (kind == MELT) {
                // r is the per-position roll, so each threshold acts as a chance. Sand with heat
                // above 0.35 turns to glass 75% of the time.
                if (sand) return heat > 0.35 && r < 0.75 ? Blocks.GLASS.defaultBlockState() : null;
                if (!dirt && !stone) return null;
                if (heat > 0.55) return r < 0.55 ? Blocks.MAGMA_BLOCK.defaultBlockState() : Blocks.BASALT.defaultBlockState();
                if (heat > 0.30) return r < 0.5 ? Blocks.BASALT.defaultBlockState() : Blocks.BLACKSTONE.defaultBlockState();
                if (dirt) return r < 0.4 ? Blocks.SOUL_SOIL.defaultBlockState() : Blocks.COARSE_DIRT.defaultBlockState();
                return r < 0.6 ? Blocks.BLACKSTONE.defaultBlockState() : null;
            }

            if (dirt) {
                // Example: dirt at heat 0.3 is scorched when r < 0.55, about half the time.
                if (r > 0.25 + heat) return null;
                if (heat > 0.60) return r < 0.5 ? Blocks.SOUL_SOIL.defaultBlockState() : Blocks.COARSE_DIRT.defaultBlockState();
                return r < 0.15 ? Blocks.SOUL_SOIL.defaultBlockState() : Blocks.COARSE_DIRT.defaultBlockState();
            }
            // Example: stone at heat 0.8 turns to blackstone when r < 0.6.
            if (stone) return heat > 0.5 && r < heat - 0.2 ? Blocks.BLACKSTONE.defaultBlockState() : null;
            if (sand) return heat > 0.75 && r < 0.3 ? Blocks.GLASS.defaultBlockState() : null;
            return null;
        }

        /** A deterministic hash of a position and a salt, as a float in [0, 1). */
        static float rnd(long pos, long salt) {
            long h = pos * -7046029254386353131L + salt * -4417276706812531889L;
            h ^= h >>> 31; h *= -4658895280553007687L; h ^= h >>> 29;
            // The top 24 bits divided by 2^24 give a value in [0, 1) that a float holds exactly.
            // For example, h >>> 40 = 8388608 gives 0.5. The same position and salt always give
            // the same value, so replans, retries and heals see the same rolls.
            return (h >>> 40) / (float) (1 << 24);
        }
    }
}
