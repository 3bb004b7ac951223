/** Stand-in for Minecraft's PlayerAdvancements: only what this mod uses; not the real library. The criteria a player has met. */
package net.minecraft.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

public class PlayerAdvancements {
    private final Map<Identifier, Set<String>> done = new HashMap<>();

    public synchronized boolean award(AdvancementHolder advancement, String criterion) {
        return done.computeIfAbsent(advancement.id(), k -> new HashSet<>()).add(criterion);
    }

    public synchronized boolean isDone(AdvancementHolder advancement) {
        Set<String> met = done.get(advancement.id());
        return met != null && met.containsAll(advancement.value().criteria().keySet());
    }
}
