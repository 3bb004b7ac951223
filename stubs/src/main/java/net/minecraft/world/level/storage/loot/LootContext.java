/** Stand-in for Minecraft's LootContext: only what this mod uses; not the real library. */
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import org.jspecify.annotations.Nullable;

/** What a loot roll happens in: the level, the random and the given values. */
public class LootContext {
    private final ServerLevel level;
    private final RandomSource random;
    private final Map<LootContextParam<?>, Object> params;

    public LootContext(ServerLevel level, RandomSource random, Map<LootContextParam<?>, Object> params) {
        this.level = level;
        this.random = random;
        this.params = Map.copyOf(params);
    }

    public ServerLevel getLevel() {
        return level;
    }

    public RandomSource getRandom() {
        return random;
    }

    public boolean hasParameter(LootContextParam<?> param) {
        return params.containsKey(param);
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T getOptional(LootContextParam<T> param) {
        return (T) params.get(param);
    }

    /** Collects the values of a roll. */
    public static class Builder {
        private final ServerLevel level;
        private RandomSource random;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();

        public Builder(ServerLevel level) {
            this.level = level;
            this.random = level.getRandom();
        }

        public <T> Builder withParameter(LootContextParam<T> param, T value) {
            params.put(param, value);
            return this;
        }

        public Builder withRandom(RandomSource random) {
            this.random = random;
            return this;
        }

        /**
         * No parameter set is checked here, so any parameter may be given or left out; Minecraft's
         * LootParams builder throws when a required parameter of its context set is missing.
         */
        public LootContext create() {
            return new LootContext(level, random, params);
        }
    }
}
