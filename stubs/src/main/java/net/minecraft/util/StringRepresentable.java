/** Stand-in for Minecraft's StringRepresentable: only what this mod uses; not the real library. */
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.function.Supplier;
import org.jspecify.annotations.Nullable;

public interface StringRepresentable {
    String getSerializedName();

    /** A codec writing each constant as its serialized name. */
    static <E extends Enum<E> & StringRepresentable> EnumCodec<E> fromEnum(Supplier<E[]> values) {
        return new EnumCodec<>(values.get());
    }

    /** Reads and writes the constants of an enum by their serialized names. */
    class EnumCodec<E extends Enum<E> & StringRepresentable> implements Codec<E> {
        private final E[] values;

        public EnumCodec(E[] values) {
            this.values = values;
        }

        public @Nullable E byName(@Nullable String name) {
            for (E v : values) if (v.getSerializedName().equals(name)) return v;
            return null;
        }

        public E byName(@Nullable String name, E fallback) {
            E v = byName(name);
            return v != null ? v : fallback;
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, E input) {
            return DataResult.success(ops.createString(input.getSerializedName()));
        }

        @Override
        public <T> DataResult<E> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input).flatMap(s -> {
                E v = byName(s);
                return v != null ? DataResult.success(v) : DataResult.error(() -> "Unknown element name: " + s);
            });
        }
    }
}
