/** Stand-in for Minecraft's EntitySelector: only what this mod uses; not the real library. A parsed @s / @p / @a / @r / @e or player name. */
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public final class EntitySelector {
    /** What the selector picks. */
    public enum Kind { SELF, NEAREST_PLAYER, ALL_PLAYERS, RANDOM_PLAYER, ALL_ENTITIES, NAME }

    private final Kind kind;
    private final @Nullable String name;
    private final int limit;
    private final @Nullable Double maxDistance;

    public EntitySelector(Kind kind, @Nullable String name, int limit, @Nullable Double maxDistance) {
        this.kind = kind;
        this.name = name;
        this.limit = limit;
        this.maxDistance = maxDistance;
    }

    public Kind kind() {
        return kind;
    }

    public int getMaxResults() {
        return limit;
    }

    public boolean includesEntities() {
        return kind == Kind.ALL_ENTITIES || kind == Kind.SELF;
    }

    private boolean inRange(CommandSourceStack source, Entity e) {
        if (maxDistance == null) return true;
        Vec3 at = source.getPosition();
        return e.position().distanceToSqr(at) <= maxDistance * maxDistance;
    }

    private boolean named(Entity e) {
        return name == null || (e instanceof ServerPlayer p ? p.getGameProfile().name().equalsIgnoreCase(name)
                : e.getName().getString().equals(name));
    }

    /**
     * Minecraft's selector first checks that a source using an @-selector has permission to use
     * one, and throws if it does not. This stub checks no permission, so neither this method nor
     * findPlayers ever throws, whatever the source.
     */
    public List<? extends Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        List<Entity> out = new ArrayList<>();
        switch (kind) {
            case SELF -> {
                Entity e = source.getEntity();
                if (e != null && named(e) && inRange(source, e)) out.add(e);
            }
            case ALL_ENTITIES -> {
                for (ServerLevel level : source.getServer().getAllLevels()) {
                    for (Entity e : level.getAllEntities()) if (named(e) && inRange(source, e)) out.add(e);
                }
            }
            default -> out.addAll(findPlayers(source));
        }
        return limit < out.size() ? out.subList(0, limit) : out;
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> all = new ArrayList<>();
        for (ServerPlayer p : source.getServer().getPlayerList().getPlayers()) {
            if (!p.isRemoved() && named(p) && inRange(source, p)) all.add(p);
        }
        List<ServerPlayer> out = new ArrayList<>();
        switch (kind) {
            case SELF -> {
                if (source.getEntity() instanceof ServerPlayer p && named(p) && inRange(source, p)) out.add(p);
            }
            case NAME -> {
                for (ServerPlayer p : all) if (p.getGameProfile().name().equalsIgnoreCase(name)) out.add(p);
            }
            case NEAREST_PLAYER -> {
                Vec3 at = source.getPosition();
                all.stream().filter(p -> p.level() == source.getLevel())
                        .sorted(Comparator.comparingDouble(p -> p.position().distanceToSqr(at))).forEach(out::add);
            }
            case RANDOM_PLAYER -> {
                java.util.Collections.shuffle(all);
                out.addAll(all);
            }
            default -> out.addAll(all);
        }
        int max = kind == Kind.NEAREST_PLAYER || kind == Kind.RANDOM_PLAYER ? Math.min(limit, 1 + (limit == Integer.MAX_VALUE ? 0 : limit - 1)) : limit;
        return max < out.size() ? new ArrayList<>(out.subList(0, max)) : out;
    }
}
