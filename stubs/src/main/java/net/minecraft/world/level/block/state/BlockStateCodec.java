/** Stand-in helper for Minecraft's block-state codec: only what this mod uses; not the real library. */
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/** Reads and writes a state as {@code {"Name": id, "Properties": {name: value}}}. */
final class BlockStateCodec {
    private record Raw(String name, Map<String, String> properties) {
    }

    private static final Codec<Raw> RAW = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("Name").forGetter(Raw::name),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("Properties", Map.of()).forGetter(Raw::properties)
    ).apply(i, Raw::new));

    static final Codec<BlockState> CODEC = RAW.flatXmap(BlockStateCodec::decode, s -> DataResult.success(encode(s)));

    private BlockStateCodec() {
    }

    private static DataResult<BlockState> decode(Raw raw) {
        Identifier id = Identifier.tryParse(raw.name());
        Block block = id == null ? null : BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
        if (block == null) return DataResult.error(() -> "Unknown block: " + raw.name());
        BlockState state = block.defaultBlockState();
        for (Map.Entry<String, String> e : raw.properties().entrySet()) {
            Property<?> p = block.getStateDefinition().getProperty(e.getKey());
            // An unknown property name or a bad value fails the whole decode in this stub, whereas
            // Minecraft's codec ignores names the block lacks and falls back to the default
            // state's value for a bad one.
            if (p == null) return DataResult.error(() -> "Block " + raw.name() + " has no property " + e.getKey());
            BlockState next = with(state, p, e.getValue());
            if (next == null) return DataResult.error(() -> "Bad value " + e.getValue() + " for " + e.getKey());
            state = next;
        }
        return DataResult.success(state);
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> p, String value) {
        return p.getValue(value).map(v -> state.setValue(p, v)).orElse(null);
    }

    private static Raw encode(BlockState state) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        Map<String, String> props = new LinkedHashMap<>();
        for (Property<?> p : state.getProperties()) props.put(p.getName(), name(state, p));
        return new Raw(id == null ? "minecraft:air" : id.toString(), props);
    }

    private static <T extends Comparable<T>> String name(BlockState state, Property<T> p) {
        return p.getName(state.getValue(p));
    }
}
