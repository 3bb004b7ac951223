/** Stand-in for Fabric API's Event: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.resources.Identifier;

/**
 * Holds its listeners in phase order; {@link #invoker()} is built by the combiner over every
 * listener, so calling it really calls each one (or stops where the combiner says).
 */
public final class Event<T> {
    public static final Identifier DEFAULT_PHASE = Identifier.fromNamespaceAndPath("fabric", "default");

    private final Class<? super T> type;
    private final Function<T[], T> combiner;
    private final List<Identifier> phases = new ArrayList<>(List.of(DEFAULT_PHASE));
    private final Map<Identifier, List<T>> listeners = new LinkedHashMap<>();
    private volatile T invoker;

    private Event(Class<? super T> type, Function<T[], T> combiner) {
        this.type = type;
        this.combiner = combiner;
        rebuild();
    }

    /** Host side: an event of listener type {@code type} whose invoker is {@code combiner} over the listeners. */
    public static <T> Event<T> create(Class<? super T> type, Function<T[], T> combiner) {
        return new Event<>(type, combiner);
    }

    public T invoker() {
        return invoker;
    }

    public void register(T listener) {
        register(DEFAULT_PHASE, listener);
    }

    public synchronized void register(Identifier phase, T listener) {
        if (listener == null) throw new NullPointerException("listener");
        if (!phases.contains(phase)) phases.add(phase);
        listeners.computeIfAbsent(phase, p -> new ArrayList<>()).add(listener);
        rebuild();
    }

    /** Places phase {@code first} before phase {@code second}. */
    public synchronized void addPhaseOrdering(Identifier first, Identifier second) {
        if (first.equals(second)) throw new IllegalArgumentException("a phase cannot come before itself");
        if (!phases.contains(first)) phases.add(first);
        if (!phases.contains(second)) phases.add(second);
        if (phases.indexOf(first) > phases.indexOf(second)) {
            phases.remove(second);
            phases.add(phases.indexOf(first) + 1, second);
        }
        rebuild();
    }

    @SuppressWarnings("unchecked")
    private void rebuild() {
        List<T> all = new ArrayList<>();
        for (Identifier phase : phases) {
            List<T> l = listeners.get(phase);
            if (l != null) all.addAll(l);
        }
        T[] array = (T[]) Array.newInstance(type, all.size());
        invoker = combiner.apply(all.toArray(array));
    }
}
