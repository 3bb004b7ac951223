package com.pelvanor.tempest.combat.body;

import com.pelvanor.tempest.boss.BossPart;
import com.pelvanor.tempest.client.entity.cave.TrailSpine;
import com.pelvanor.tempest.entity.cave.Trail;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Splits a multi-part creature's body into {@link BossPart}s parked at the creature's limbs.
 *
 * <p>Each part's centre comes from the entity's own bone pose, so the part rides the limb the
 * player can see. One set of parts per loaded creature, cached.
 */
public final class BodyParts {

    private BodyParts() {
    }

    /** Per-mob state: the spawned parts, their bones and offsets, and the trail history. */
    private static final class Held {
        final CreatureBodies.Body body;
        final List<BossPart> parts = new ArrayList<>();
        final int[] bones;
        final double[][] at;
        final @Nullable Trail trail;
        /**
         * MIN_VALUE never equals a real tickCount, so the first centres() call always records a
         * trail point.
         */
        int recordedAt = Integer.MIN_VALUE;
        /**
         * NaN makes the scale check in keep() fail, so the first keep() always spawns the parts.
         */
        float scale = Float.NaN;

        Held(CreatureBodies.Body body) {
            this.body = body;
            int n = body.parts().size();
            this.bones = new int[n];
            this.at = new double[n][];
            for (int i = 0; i < n; i++) {
                bones[i] = body.parts().get(i).centre().index();
                at[i] = body.parts().get(i).centre().at();
            }
            this.trail = body.trail() != null ? new Trail() : null;
        }
    }

    /**
     * Keyed weakly by mob, so an entry also goes once its mob is collected, even if no unload
     * event fires.
     */
    private static final Map<Mob, Held> HELD = new WeakHashMap<>();

    public static void register() {
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            // Parts are never split into parts of their own.
            if (!(entity instanceof Mob mob) || entity instanceof BossPart) {
                return;
            }
            CreatureBodies.Body b = CreatureBodies.of(mob);
            // Only creatures with body parts or a trail get an entry.
            if (b != null && (!b.parts().isEmpty() || b.trail() != null)) {
                // A mob loaded again keeps its existing state and parts.
                HELD.computeIfAbsent(mob, m -> new Held(b));
            }
        });
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, level) -> {
            if (entity instanceof Mob mob) {
                Held h = HELD.remove(mob);
                if (h != null && !h.parts.isEmpty()) {
                    // The body is leaving the world; its parts are discarded on the next level tick.
                    GONE.add(h.parts);
                }
            }
        });
        ServerTickEvents.END_LEVEL_TICK.register(BodyParts::tick);
    }

    /** Parts of mobs that unloaded, waiting to be discarded. */
    private static final java.util.List<java.util.List<BossPart>> GONE = new java.util.ArrayList<>();

    private static void tick(ServerLevel level) {
        // Discard the parts left behind by mobs that unloaded since the last tick.
        if (!GONE.isEmpty()) {
            // Works on a copy, so anything appended to GONE while parts are discarded waits for
            // the next tick instead of breaking this loop.
            List<List<BossPart>> gone = new ArrayList<>(GONE);
            GONE.clear();
            for (List<BossPart> parts : gone) {
                for (BossPart p : parts) {
                    if (!p.isRemoved()) {
                        p.discard();
                    }
                }
            }
        }

        Iterator<Map.Entry<Mob, Held>> it = HELD.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            Mob mob = e.getKey();
            Held h = e.getValue();
            // END_LEVEL_TICK fires once per level, so each pass only handles mobs in the level
            // being ticked.
            if (mob.level() != level) {
                continue;
            }
            if (mob.isRemoved() || !mob.isAlive()) {
                for (BossPart p : h.parts) {
                    p.discard();
                }
                // A dead mob that is still loaded keeps its entry; only a removed one is dropped.
                if (mob.isRemoved()) {
                    it.remove();
                } else {
                    h.parts.clear();
                }
                continue;
            }
            keep(level, mob, h);
        }
    }

    private static void keep(ServerLevel level, Mob mob, Held h) {
        List<Vec3> centres = centres(mob, h);
        // Parts are respawned when the count differs, the scale has moved by 0.05 or more (1.0 to
        // 1.1 respawns, 1.0 to 1.02 does not), or any part was removed.
        boolean remake = h.parts.size() != centres.size()
            // Growing a creature must grow its parts, or the hitboxes stay at the spawn size.
            || !(Math.abs(mob.getScale() - h.scale) < 0.05f);
        for (BossPart p : h.parts) {
            // A removed part is spawned again.
            remake |= p.isRemoved();
        }

        if (remake) {
            List<String> names = names(h);
            List<float[]> sizes = sizes(mob, h);
            // The scale is stored here, so the next check compares against the scale these parts
            // were sized for.
            h.scale = mob.getScale();
            for (BossPart p : h.parts) {
                p.discard();
            }
            h.parts.clear();
            // Names, sizes and centres share one order, body parts first and then trail links, so
            // index i matches across all three lists.
            for (int i = 0; i < centres.size(); i++) {
                float[] s = sizes.get(i);
                BossPart p = BossPart.of(BossPart.CREATURE_TYPE, mob, names.get(i), s[0], s[1], s[2]);
                p.placeCentre(centres.get(i));
                level.addFreshEntity(p);
                h.parts.add(p);
            }
        }

        // Runs every tick, so the parts follow the pose between respawns.
        for (int i = 0; i < centres.size(); i++) {
            h.parts.get(i).placeCentre(centres.get(i));
        }
    }

    private static java.util.List<String> names(Held h) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (CreatureBodies.Part p : h.body.parts()) {
            out.add(p.name());
        }
        CreatureBodies.Trail t = h.body.trail();
        if (t != null) {
            // Integer division drops leftover links: 10 segments with per 3 give 3 parts, and the
            // tenth link gets none.
            for (int i = 0; i < t.segments() / t.per(); i++) {
                out.add("link" + (i + 1));
            }
        }
        return out;
    }

    private static java.util.List<float[]> sizes(LivingEntity mob, Held h) {
        float s = mob.getScale();
        java.util.List<float[]> out = new java.util.ArrayList<>();
        for (CreatureBodies.Part p : h.body.parts()) {
            // Width and height scale with the mob. The factor does not.
            out.add(new float[]{p.w() * s, p.h() * s, p.factor()});
        }
        CreatureBodies.Trail t = h.body.trail();
        if (t != null) {
            for (int i = 0; i < t.segments() / t.per(); i++) {
                out.add(new float[]{t.w() * s, t.h() * s, 1f});
            }
        }
        return out;
    }

    /** World centres of a mob's parts, from its current pose. */
    public static List<Vec3> centres(Mob mob) {
        CreatureBodies.Body b = CreatureBodies.of(mob);
        if (b == null) {
            return List.of();
        }
        Held h = HELD.get(mob);
        // A mob with no entry gets a fresh state, so its trail starts from a single point and has
        // no history.
        return centres(mob, h != null ? h : new Held(b));
    }

    private static List<Vec3> centres(Mob mob, Held h) {
        CreatureBodies.Body b = h.body;
        String clip = Reach.activeClip(mob, b);
        ModelPose.Layers layers = Reach.layers(mob, b, clip, Reach.activeTime(mob), false);
        List<Vec3> out = new ArrayList<>();
        if (h.bones.length > 0) {
            double[][] at = b.model().points(layers, h.bones, h.at);
            for (double[] p : at) {
                out.add(Reach.world(mob, b, p, mob.yBodyRot));
            }
        }
        CreatureBodies.Trail t = b.trail();
        if (t != null && h.trail != null) {
            // Records at most once per tick, however often centres() is called. The trail keeps
            // neckBack + segments * segment of path, e.g. 1.5 + 8 * 0.5 = 5.5.
            if (mob.tickCount != h.recordedAt) {
                h.trail.record(mob.position(), t.neckBack() + t.segments() * t.segment());
                h.recordedAt = mob.tickCount;
            }
            TrailSpine.Shape shape = new TrailSpine.Shape(
                t.neckBack(), t.segments(), t.segment(), t.sway(), t.wave(), t.swayIn());
            List<Vec3> spine = TrailSpine.spine(shape, mob.position(), mob.yBodyRot, h.trail.points, h.trail.odometer);
            double up = t.y() * mob.getScale();
            // One part per group of links, placed at the middle link of the group.
            int per = t.per();
            for (int i = 0; i < t.segments() / per; i++) {
                // The middle link of group i: with per 3, groups use indices 1, 4, 7. The index is
                // clamped when the spine is shorter.
                int c = Math.min(spine.size() - 1, i * per + per / 2);
                out.add(spine.get(c).add(0, up, 0));
            }
        }
        return out;
    }

    /** World centres of the body parts for the given pose layers. */
    public static List<Vec3> centres(Mob mob, ModelPose.Layers layers) {
        CreatureBodies.Body b = CreatureBodies.of(mob);
        List<Vec3> out = new ArrayList<>();
        if (b == null || b.parts().isEmpty()) {
            return out;
        }
        Held h = new Held(b);
        for (double[] p : b.model().points(layers, h.bones, h.at)) {
            out.add(Reach.world(mob, b, p, mob.yBodyRot));
        }
        return out;
    }

    /** The parts this creature carries right now; empty when it has none. */
    public static List<BossPart> parts(Mob mob) {
        Held h = HELD.get(mob);
        // Returns a copy, so callers cannot change the held list and later respawns do not show up
        // in it.
        return h == null ? List.of() : List.copyOf(h.parts);
    }

    /** Part name and bone pairs, trail links included. */
    public static List<String[]> partBones(CreatureBodies.Body b) {
        List<String[]> out = new ArrayList<>();
        for (CreatureBodies.Part p : b.parts()) {
            out.add(new String[]{p.name(), p.centre().bone()});
        }
        CreatureBodies.Trail t = b.trail();
        if (t != null) {
            for (int i = 0; i < t.segments() / t.per(); i++) {
                // Counts links from 1 and picks the same middle link as centres(). With per 3,
                // "{}" becomes 2, 5, 8.
                out.add(new String[]{"link" + (i + 1), t.bone().replace("{}", Integer.toString(i * t.per() + t.per() / 2 + 1))});
            }
        }
        return out;
    }
}
