/** Stand-in for Minecraft's ValueOutput: only what this mod uses; not the real library. */
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

/** Where an object writes its saved values by name. */
public interface ValueOutput {
    void putInt(String key, int value);

    void putLong(String key, long value);

    void putFloat(String key, float value);

    void putDouble(String key, double value);

    void putByte(String key, byte value);

    void putBoolean(String key, boolean value);

    void putString(String key, String value);

    void putIntArray(String key, int[] value);

    <T> void store(String key, Codec<T> codec, T value);

    ValueOutput child(String key);

    void discard(String key);
}
