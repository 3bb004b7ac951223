/** Stand-in for Jade's IWailaClientRegistration: only what this mod uses; not the real library. */
package snownee.jade.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.world.phys.HitResult;
import org.jspecify.annotations.Nullable;

/** What a Jade plugin registers on the client. */
public interface IWailaClientRegistration {
    /** Adds a callback that may replace what Jade is looking at; lower priorities run first. */
    void addRayTraceCallback(int priority, RayTraceCallback callback);

    BlockAccessor.Builder emptyAccessor();

    /** Replaces (or keeps) the accessor for a ray trace. */
    @FunctionalInterface
    interface RayTraceCallback {
        @Nullable Accessor<?> onRayTrace(HitResult hitResult, @Nullable Accessor<?> accessor, @Nullable Accessor<?> originalAccessor);
    }

    /** A registration that keeps the callbacks, for the host to run in priority order. */
    final class Holder implements IWailaClientRegistration {
        private record Entry(int priority, RayTraceCallback callback) {
        }

        private final List<Entry> callbacks = new ArrayList<>();

        @Override
        public void addRayTraceCallback(int priority, RayTraceCallback callback) {
            callbacks.add(new Entry(priority, callback));
            callbacks.sort(Comparator.comparingInt(Entry::priority));
        }

        @Override
        public BlockAccessor.Builder emptyAccessor() {
            return new BlockAccessor.Builder();
        }

        /** Runs every callback in priority order over {@code accessor}. */
        public @Nullable Accessor<?> rayTrace(HitResult hitResult, @Nullable Accessor<?> accessor) {
            Accessor<?> current = accessor;
            for (Entry e : callbacks) current = e.callback().onRayTrace(hitResult, current, accessor);
            return current;
        }
    }
}
