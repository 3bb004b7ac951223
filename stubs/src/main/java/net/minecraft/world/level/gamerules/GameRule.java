/** Stand-in for Minecraft's GameRule: only what this mod uses; not the real library. */
package net.minecraft.world.level.gamerules;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.resources.Identifier;

/** A named world setting with a codec, a default value and a category. */
public final class GameRule<T> {
    private static final List<GameRule<?>> ALL = new CopyOnWriteArrayList<>();

    private final Identifier id;
    private final GameRuleCategory category;
    private final Codec<T> codec;
    private final T defaultValue;

    public GameRule(Identifier id, GameRuleCategory category, Codec<T> codec, T defaultValue) {
        this.id = id;
        this.category = category;
        this.codec = codec;
        this.defaultValue = defaultValue;
        ALL.add(this);
    }

    /** Every game rule made so far. */
    public static List<GameRule<?>> all() {
        return ALL;
    }

    public Identifier id() {
        return id;
    }

    public GameRuleCategory category() {
        return category;
    }

    public Codec<T> codec() {
        return codec;
    }

    public T defaultValue() {
        return defaultValue;
    }

    /** Reads a value as typed (a command argument): as a string, else as a number or true/false. */
    public DataResult<T> deserialize(String input) {
        DataResult<T> asString = codec.parse(JsonOps.INSTANCE, new JsonPrimitive(input));
        if (asString.result().isPresent()) return asString;
        JsonElement other = null;
        if (input.equals("true") || input.equals("false")) {
            other = new JsonPrimitive(Boolean.parseBoolean(input));
        } else {
            try {
                other = new JsonPrimitive(Integer.parseInt(input));
            } catch (NumberFormatException notInt) {
                try {
                    other = new JsonPrimitive(Double.parseDouble(input));
                } catch (NumberFormatException notNumber) {
                    return asString;
                }
            }
        }
        return codec.parse(JsonOps.INSTANCE, other);
    }

    /** The value as text, as its codec writes it. */
    public String serialize(T value) {
        return codec.encodeStart(JsonOps.INSTANCE, value).result().map(JsonElement::getAsString).orElse(String.valueOf(value));
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
