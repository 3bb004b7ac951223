/** Stand-in for Fabric API's GameRuleEvents: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.gamerule.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.gamerules.GameRule;

/** Per-rule change events; the host's game rules call {@link #changed} after a value is set. */
public final class GameRuleEvents {
    private static final Map<GameRule<?>, Event<?>> EVENTS = new ConcurrentHashMap<>();

    private GameRuleEvents() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> Event<ChangeCallback<T>> changeCallback(GameRule<T> rule) {
        return (Event<ChangeCallback<T>>) EVENTS.computeIfAbsent(rule, r -> Event.create((Class) ChangeCallback.class,
                ls -> (ChangeCallback<Object>) (value, server) -> {
                    for (Object l : (Object[]) ls) ((ChangeCallback<Object>) l).onChange(value, server);
                }));
    }

    /** Host side: {@code rule} was just set to {@code value} on {@code server}. */
    @SuppressWarnings("unchecked")
    public static <T> void changed(GameRule<T> rule, T value, MinecraftServer server) {
        Event<ChangeCallback<T>> event = (Event<ChangeCallback<T>>) EVENTS.get(rule);
        if (event != null) event.invoker().onChange(value, server);
    }

    @FunctionalInterface
    public interface ChangeCallback<T> {
        void onChange(T value, MinecraftServer server);
    }
}
