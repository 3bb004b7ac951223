/** Stand-in for Minecraft's EntityGetter: only what this mod uses; not the real library. */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import org.jspecify.annotations.Nullable;

/** Anything entities can be looked up in. */
public interface EntityGetter {
    /** Every live entity, in the order they were added. */
    List<? extends Entity> entitiesView();

    List<? extends Player> players();

    /** Entities other than {@code except} whose boxes meet the area and pass the test. */
    default List<Entity> getEntities(@Nullable Entity except, AABB area, Predicate<? super Entity> test) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entitiesView()) {
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(area) && test.test(e)) out.add(e);
        }
        return out;
    }

    default List<Entity> getEntities(@Nullable Entity except, AABB area) {
        return getEntities(except, area, e -> !e.isSpectator());
    }

    default <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> type, AABB area, Predicate<? super T> test) {
        List<T> out = new ArrayList<>();
        for (Entity e : entitiesView()) {
            if (e.isRemoved() || !e.getBoundingBox().intersects(area)) continue;
            T t = type.tryCast(e);
            if (t != null && test.test(t)) out.add(t);
        }
        return out;
    }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB area, Predicate<? super T> test) {
        return getEntities(EntityTypeTest.forClass(clazz), area, test);
    }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB area) {
        return getEntitiesOfClass(clazz, area, e -> !e.isSpectator());
    }

    default @Nullable Player getNearestPlayer(double x, double y, double z, double maxDistance,
            @Nullable Predicate<Entity> test) {
        Player best = null;
        double bestSq = Double.MAX_VALUE;
        for (Player p : players()) {
            if (p.isRemoved() || test != null && !test.test(p)) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((maxDistance < 0.0 || d < maxDistance * maxDistance) && d < bestSq) {
                best = p;
                bestSq = d;
            }
        }
        return best;
    }

    default @Nullable Player getNearestPlayer(double x, double y, double z, double maxDistance, boolean creativeToo) {
        // The creativeToo flag is ignored here: only spectators are left out either way, whereas
        // Minecraft also leaves out creative players when the flag is true.
        return getNearestPlayer(x, y, z, maxDistance, e -> !e.isSpectator());
    }

    default @Nullable Player getNearestPlayer(Entity from, double maxDistance) {
        return getNearestPlayer(from.getX(), from.getY(), from.getZ(), maxDistance, false);
    }

    default @Nullable Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) if (p.getUUID().equals(uuid)) return p;
        return null;
    }
}
