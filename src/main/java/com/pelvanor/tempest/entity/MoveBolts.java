package com.pelvanor.tempest.entity;

import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Server-side flight of a mob's projectiles. Each bolt has its own effect id, is stepped every
 * tick, and ends on a block, on a harmable entity, or at the end of its range.
 */
public final class MoveBolts {

    private final Mob owner;
    private final Predicate<LivingEntity> harmable;
    private final List<Bolt> bolts = new ArrayList<>();

    public MoveBolts(Mob owner, Predicate<LivingEntity> harmable) {
        this.owner = owner;
        this.harmable = harmable;
    }

    /**
     * Loose one bolt from {@code from} with velocity {@code vel}. {@code hit} receives the entity struck,
     * or null when a block or the end of the range stopped it, and the point where it ended.
     */
    public void loose(ServerLevel level, Vec3 from, Vec3 vel, double range, double radius,
                      Vfx.Kind look, double size, int color, BiConsumer<@Nullable LivingEntity, Vec3> hit) {
        var bolt = new Bolt(from, vel, range, radius, hit);
        // Effect life in ticks, with speed floored at 0.05 so a still bolt cannot divide by zero.
        // Range 20 at speed 1.5 gives ceil(13.33) + 4 = 18.
        int ticks = (int) Math.ceil(range / Math.max(0.05, vel.length())) + 4;
        // The effect carries the bolt's id so it can be ended at the exact point the bolt stops.
        Vfx.at(level, look, from).dir(vel).size(size).life(ticks).id(bolt.id).entity(owner).color(color).send();
        bolts.add(bolt);
    }

    public void tick(ServerLevel level) {
        // Hit callbacks run inside removeIf, so a callback must not loose or clear bolts on this
        // same MoveBolts.
        bolts.removeIf(b -> b.tick(level));
    }

    /** Ends every bolt where it is, without calling its hit. */
    public void clear(ServerLevel level) {
        for (Bolt b : bolts) Vfx.end(level, b.id, b.pos);
        bolts.clear();
    }

    /** True while any bolt is still in flight. */
    public boolean any() {
        return !bolts.isEmpty();
    }

    private final class Bolt {
        final int id = Vfx.nextId();
        Vec3 pos;
        final Vec3 vel;
        final double range, radius;
        final BiConsumer<@Nullable LivingEntity, Vec3> hit;
        double travelled;

        Bolt(Vec3 pos, Vec3 vel, double range, double radius, BiConsumer<@Nullable LivingEntity, Vec3> hit) {
            this.pos = pos;
            this.vel = vel;
            this.range = range;
            this.radius = radius;
            this.hit = hit;
        }

        /** @return true once the bolt is spent. Stepped ~0.4 blocks at a time so a body is crossed and never skipped. */
        boolean tick(ServerLevel level) {
            // Speed 1.0 gives 3 steps of about 0.33 blocks each.
            int steps = Math.max(1, (int) Math.ceil(vel.length() / 0.4));
            Vec3 step = vel.scale(1.0 / steps);
            for (int i = 0; i < steps; i++) {
                Vec3 next = pos.add(step);
                // Blocks are tested before bodies, so a body behind a wall on the same step is not
                // hit.
                BlockHitResult block = level.clip(new ClipContext(pos, next,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
                if (block.getType() != HitResult.Type.MISS) return land(level, null, block.getLocation());
                // A loose search box around the step; the exact test is below.
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(pos, next).inflate(radius + 0.5), harmable)) {
                    AABB box = e.getBoundingBox().inflate(radius);
                    // The first body in the list wins, not the nearest, and the reported point is
                    // the end of the step rather than the exact crossing.
                    if (box.contains(next) || box.clip(pos, next).isPresent()) return land(level, e, next);
                }
                pos = next;
                travelled += step.length();
                // Distance is counted after each full step, so the bolt can pass its range by up
                // to one step.
                if (travelled >= range) return land(level, null, pos);
            }
            return false;
        }

        private boolean land(ServerLevel level, @Nullable LivingEntity e, Vec3 at) {
            // The hit runs before the effect ends.
            hit.accept(e, at);
            Vfx.end(level, id, at);
            return true;
        }
    }
}
