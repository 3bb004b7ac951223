/** Stand-in for Fabric API's GameRuleBuilder: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.gamerule.v1;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;

/** Builds a game rule: its default, its codec (how it is stored and typed), its category, then its id. */
public final class GameRuleBuilder<T> {
    private final T defaultValue;
    private Codec<T> codec;
    private GameRuleCategory category = GameRuleCategory.MISC;

    private GameRuleBuilder(T defaultValue, Codec<T> codec) {
        this.defaultValue = defaultValue;
        this.codec = codec;
    }

    public static GameRuleBuilder<Boolean> forBoolean(boolean defaultValue) {
        return new GameRuleBuilder<>(defaultValue, Codec.BOOL);
    }

    public static GameRuleBuilder<Integer> forInteger(int defaultValue) {
        return new GameRuleBuilder<>(defaultValue, Codec.INT);
    }

    /** An enum rule, stored by constant name unless another codec is given. */
    public static <E extends Enum<E>> GameRuleBuilder<E> forEnum(E defaultValue) {
        Class<E> type = defaultValue.getDeclaringClass();
        Codec<E> byName = Codec.STRING.comapFlatMap(s -> {
            for (E e : type.getEnumConstants()) if (e.name().equals(s)) return DataResult.success(e);
            return DataResult.error(() -> "unknown " + type.getSimpleName() + ": " + s);
        }, Enum::name);
        return new GameRuleBuilder<>(defaultValue, byName);
    }

    public GameRuleBuilder<T> codec(Codec<T> codec) {
        this.codec = codec;
        return this;
    }

    public GameRuleBuilder<T> category(GameRuleCategory category) {
        this.category = category;
        return this;
    }

    /** Limits a whole-number rule to {@code min}..{@code max}. */
    @SuppressWarnings("unchecked")
    public GameRuleBuilder<T> range(int min, int max) {
        if (!(defaultValue instanceof Integer)) throw new IllegalStateException("range is for whole-number rules");
        this.codec = (Codec<T>) (Codec<?>) Codec.intRange(min, max);
        return this;
    }

    /** Makes the rule {@code id}. */
    public GameRule<T> buildAndRegister(Identifier id) {
        return new GameRule<>(id, category, codec, defaultValue);
    }
}
