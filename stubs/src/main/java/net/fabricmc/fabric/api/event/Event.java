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
    /** Phases in the order first seen; the listener order sorts them by the orderings added. */
    private final List<Identifier> phases = new ArrayList<>(List.of(DEFAULT_PHASE));
    private final List<Identifier[]> orderings = new ArrayList<>();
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
        Identifier[] ordering = {first, second};
        orderings.add(ordering);
        try {
            sortedPhases();
        } catch (IllegalStateException e) {
            orderings.remove(ordering);
            throw new IllegalArgumentException(first + " before " + second + " would make a cycle", e);
        }
        rebuild();
    }

    /** The phases sorted so every ordering holds; phases not held back keep the order they were first seen in. */
    private List<Identifier> sortedPhases() {
        List<Identifier> left = new ArrayList<>(phases);
        List<Identifier> out = new ArrayList<>();
        while (!left.isEmpty()) {
            Identifier next = null;
            for (Identifier p : left) {
                boolean blocked = false;
                for (Identifier[] o : orderings) {
                    if (o[1].equals(p) && left.contains(o[0])) {
                        blocked = true;
                        break;
                    }
                }
                if (!blocked) {
                    next = p;
                    break;
                }
            }
            if (next == null) throw new IllegalStateException("event phase orderings form a cycle: " + left);
            left.remove(next);
            out.add(next);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private void rebuild() {
        List<T> all = new ArrayList<>();
        for (Identifier phase : sortedPhases()) {
            List<T> l = listeners.get(phase);
            if (l != null) all.addAll(l);
        }
        T[] array = (T[]) Array.newInstance(type, all.size());
        invoker = combiner.apply(all.toArray(array));
    }
}
