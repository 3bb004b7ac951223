package com.pelvanor.tempest.client.control;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Walk to a point, or walk up to an entity and stop a stride away.
 *  Steers the real camera: forward is held while the look follower turns the yaw toward the current waypoint.
 *  The waypoint chain follows one bowed curve, its side picked at random, so the walker does not move in a
 *  straight line. Obstacle-aware: jumps when the player is held / blocked low / in water, and takes a detour
 *  when the direct line is blocked a body-height up: scans left/right for an open side and heads there.
 *  Stuck = no progress AND no way around either, so a caller can tell a blocked path from a stuck one. */
final class WalkAction extends ControlDriver.Action {
    private final Vec3 goal;
    /** The waypoints, in world space; only x and z are steered toward. */
    private final List<Vec3> path = new ArrayList<>();
    private final double arrive;
    private final boolean sprint;
    private final int timeout, react;
    private final float pitch;
    private int idx, detours, jumpWait, lastCheck;
    private Vec3 checkPos;
    private boolean blocked;

    WalkAction(Minecraft mc, JsonObject args, CompletableFuture<JsonObject> done) {
        super("walk_to", done);
        this.channel = "walk";
        LocalPlayer p = mc.player;
        if (args.has("point"))
            this.goal = ControlDriver.vec(args.get("point"));
        else if (args.has("entity")) {
            Entity e = ControlDriver.findEntity(mc, args);
            if (e == null) throw new ControlDriver.Bad("no such creature nearby");
            // Walk toward it and stop `keep` away (default 1.6).
            Vec3 to = e.position().subtract(p.position());
            double keep = ControlDriver.num(args, "keep", 1.6);
            // When the entity is farther than `keep`, the goal is `keep` short of it along the
            // flat line from the player, at the entity's height. For example, an entity 5 blocks
            // east with keep 1.6 gives a goal 3.4 blocks east. When the entity is already within
            // `keep`, the goal is the player's own spot, so the first moving tick reports
            // "arrived".
            this.goal = to.horizontalDistance() > keep
                    ? e.position().subtract(new Vec3(to.x, 0, to.z).normalize().scale(keep)) : p.position();
        } else throw new ControlDriver.Bad("walk to where? (point [x, y, z] or entity)");
        // The arrival radius is never below 0.3, and it is measured on the flat only.
        this.arrive = Math.max(0.3, ControlDriver.num(args, "arrive", 0.7));
        this.sprint = ControlDriver.bool(args, "sprint", false);
        this.pitch = (float) ControlDriver.num(args, "pitch", Mth.clamp(p.getXRot(), -8, 14));
        this.react = ControlDriver.bool(args, "react", true) ? (int) Math.round(ControlDriver.HUMAN.react()) : 0;
        // The default time budget grows with the distance to the goal.
        Vec3 from = p.position();
        double dist = flat(from, goal);
        // For example, 20 blocks on foot gives 80 + 20·14 = 360 ticks, and sprinting gives 280.
        // The budget is counted after the reaction delay (see tick).
        this.timeout = (int) ControlDriver.num(args, "timeout", 80 + dist * (sprint ? 10 : 14));
        // The bend: a quadratic bezier whose control point sits off the chord's midpoint,
        // perpendicular to it, on a coin-flipped side.
        double bow = (ControlDriver.HUMAN.on ? ControlDriver.HUMAN.curve : 0) * ControlDriver.num(args, "curve", 1.0)
                * dist * (0.6 + 0.4 * ControlDriver.HUMAN.rnd.nextDouble());
        Vec3 dir = new Vec3(goal.x - from.x, 0, goal.z - from.z);
        // A zero-length chord has no perpendicular, so there is no bow and the path is straight.
        Vec3 side = dist < 1e-3 ? Vec3.ZERO
                : new Vec3(-dir.z, 0, dir.x).normalize().scale(ControlDriver.HUMAN.rnd.nextBoolean() ? bow : -bow);
        Vec3 mid = from.add(goal).scale(0.5).add(side);
        // There is one waypoint per ~1.5 blocks, with at least 2; 10 blocks gives 7. t starts at
        // 1/n, so the start point is excluded and the last waypoint is exactly the goal (t = 1).
        final int n = Math.max(2, (int) Math.ceil(dist / 1.5));
        for (int i = 1; i <= n; i++) {
            double t = i / (double) n, u = 1 - t;
            // Bernstein: u·u·A + 2·u·t·ctrl + t·t·B.
            path.add(from.scale(u * u).add(mid.scale(2 * u * t)).add(goal.scale(t * t)));
        }
        this.checkPos = from;
    }

    @Override
    void tick(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (age < react) return; // reaction delay before moving
        Vec3 pos = p.position();
        double left = flat(pos, goal);
        if (left <= arrive) { done(p, true, "arrived"); return; }
        if (age > timeout + react) { done(p, false, "timeout"); return; }

        // Advance past waypoints already within reach; the last one is never skipped.
        while (idx < path.size() - 1 && flat(pos, path.get(idx)) < 1.4) idx++;
        Vec3 aim = path.get(idx);
        float yaw = ControlDriver.angles(pos, aim)[0];
        ControlDriver.LOOK.follow(yaw, pitch);
        float err = Math.abs(Mth.wrapDegrees(yaw - p.getYRot()));

        Options o = mc.options;
        set(o.keyUp, err < 75);
        set(o.keySprint, sprint && err < 25 && left > 3.5);

        if (jumpWait > 0) jumpWait--;
        boolean jump = false;
        ClientLevel level = mc.level;
        float r = p.getYRot() * Mth.DEG_TO_RAD;
        Vec3 ahead = new Vec3(-Mth.sin(r), 0, Mth.cos(r));
        // This probes the feet-level cell 0.75 ahead along the current facing, not toward the aim.
        BlockPos front = BlockPos.containing(pos.add(ahead.scale(0.75)).add(0, 0.2, 0));
        boolean low = solid(level, front), high = solid(level, front.above()), over = solid(level, front.above(2));
        if (p.isInWater()) jump = true;
        else if (low && !high && !over && p.onGround() && jumpWait == 0) { jump = true; jumpWait = 8; }
        else if (p.horizontalCollision && p.onGround() && jumpWait == 0 && !high) { jump = true; jumpWait = 8; }
        set(o.keyJump, jump || jumpWait > 5);

        // Walk into a body-high wall and even jumping fails: pick a side and go around it.
        if (high && err < 40 && !blocked) {
            blocked = true;
            if (!detour(level, pos, aim)) { done(p, false, "blocked"); return; }
        } else if (!high) blocked = false;

        // Stuck only when there is no progress while walking AND no detour can be found.
        if (age - lastCheck >= 20) {
            // This runs every 20 ticks. It counts only while forward is held, so turning in place
            // is not "stuck". The detour call here also uses up the detour budget.
            if (flat(pos, checkPos) < 0.3 && ControlDriver.KEYS.held(o.keyUp) && !detour(level, pos, aim)) {
                done(p, false, "stuck"); return;
            }
            lastCheck = age;
            checkPos = pos;
        }
    }

    /** Go around a wall: insert one waypoint off to the clear side before the current one.
     *  Tries a few side-offsets and keeps the open one closest to the goal; a way is open only when the
     *  offset cell is clear at body and head height and the point halfway there is clear at head height. */
    private boolean detour(ClientLevel level, Vec3 pos, Vec3 aim) {
        // At most 5 detours per walk, counting those tried by the stuck check.
        if (++detours > 5) return false;
        Vec3 dir = new Vec3(aim.x - pos.x, 0, aim.z - pos.z);
        if (dir.lengthSqr() < 1e-4) return false;
        dir = dir.normalize();
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        Vec3 best = null;
        double bestD = Double.MAX_VALUE;
        // Candidates lie 2, 3 and 4.5 blocks to each side and one block forward. The pick is the
        // one nearest the goal, not the nearest to the player; strict `<` keeps the earlier offset
        // on a tie.
        for (double off : new double[] { 2, -2, 3, -3, 4.5, -4.5 }) {
            Vec3 c = pos.add(side.scale(off)).add(dir.scale(1.0));
            BlockPos b = BlockPos.containing(c.x, pos.y + 0.2, c.z);
            if (solid(level, b) || solid(level, b.above())) continue;
            BlockPos mid = BlockPos.containing(pos.add(side.scale(off * 0.5)).add(0, 1.2, 0));
            if (solid(level, mid)) continue; // a pillar on the way over
            double d = c.distanceToSqr(goal);
            if (d < bestD) { bestD = d; best = c; }
        }
        if (best == null) return false;
        // Inserted at idx, it becomes the current aim and the old aim follows it. It keeps the
        // player's current height.
        path.add(idx, new Vec3(best.x, pos.y, best.z));
        return true;
    }

    private void done(LocalPlayer p, boolean arrived, String how) {
        JsonObject o = ControlDriver.ok();
        o.addProperty("arrived", arrived);
        o.addProperty("how", how);
        o.add("pos", ControlDriver.arr(p.getX(), p.getY(), p.getZ()));
        o.addProperty("left", ControlDriver.round(flat(p.position(), goal)));
        o.addProperty("detours", detours);
        finish(o);
    }

    @Override
    void ended() { ControlDriver.LOOK.unfollow(); }

    private void set(KeyMapping key, boolean down) {
        if (down) ControlDriver.KEYS.hold(key, owner());
        else ControlDriver.KEYS.release(key, owner());
    }

    private static boolean solid(ClientLevel level, BlockPos pos) {
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /**
     * Horizontal distance only, so a height difference never delays arrival or waypoint reach.
     */
    private static double flat(Vec3 a, Vec3 b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
