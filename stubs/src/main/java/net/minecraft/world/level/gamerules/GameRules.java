/** Stand-in for Minecraft's GameRules: only what this mod uses; not the real library. */
package net.minecraft.world.level.gamerules;

import com.mojang.serialization.Codec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.gamerule.v1.GameRuleEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

/** A world's game rule values; a rule not set holds its default. */
public class GameRules {
    /**
     * The game's GameRules declares many more rules than the seven this stub defines here.
     */
    public static final GameRule<Boolean> SPAWN_MOBS = bool("spawn_mobs", GameRuleCategory.SPAWNING);
    public static final GameRule<Boolean> SPAWN_MONSTERS = bool("spawn_monsters", GameRuleCategory.SPAWNING);
    public static final GameRule<Boolean> SPAWN_PHANTOMS = bool("spawn_phantoms", GameRuleCategory.SPAWNING);
    public static final GameRule<Boolean> SPAWN_WANDERING_TRADERS = bool("spawn_wandering_traders", GameRuleCategory.SPAWNING);
    public static final GameRule<Boolean> SPAWN_PATROLS = bool("spawn_patrols", GameRuleCategory.SPAWNING);
    public static final GameRule<Boolean> MOB_GRIEFING = bool("mob_griefing", GameRuleCategory.MOBS);
    public static final GameRule<Boolean> MOB_DROPS = bool("mob_drops", GameRuleCategory.DROPS);

    private final Map<GameRule<?>, Object> values = new ConcurrentHashMap<>();

    private static GameRule<Boolean> bool(String name, GameRuleCategory category) {
        return new GameRule<>(Identifier.withDefaultNamespace(name), category, Codec.BOOL, true);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        Object v = values.get(rule);
        return v == null ? rule.defaultValue() : (T) v;
    }

    /** Sets the rule and tells the rule's change listeners. */
    public <T> void set(GameRule<T> rule, T value, MinecraftServer server) {
        values.put(rule, value);
        GameRuleEvents.changed(rule, value, server);
    }

    public <T> String getAsString(GameRule<T> rule) {
        return rule.serialize(get(rule));
    }
}
