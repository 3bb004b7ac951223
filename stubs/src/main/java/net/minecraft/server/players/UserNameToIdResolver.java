/** Stand-in for Minecraft's UserNameToIdResolver: only what this mod uses; not the real library. The names of players seen. */
package net.minecraft.server.players;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class UserNameToIdResolver {
    private final Map<UUID, NameAndId> byId = new ConcurrentHashMap<>();

    public void add(NameAndId entry) {
        byId.put(entry.id(), entry);
    }

    public Optional<NameAndId> get(UUID id) {
        return Optional.ofNullable(byId.get(id));
    }

    public Optional<NameAndId> get(String name) {
        return byId.values().stream().filter(e -> e.name().equalsIgnoreCase(name)).findFirst();
    }
}
