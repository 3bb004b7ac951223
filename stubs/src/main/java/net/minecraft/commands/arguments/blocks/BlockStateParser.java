/** Stand-in for Minecraft's BlockStateParser: only what this mod uses; not the real library. Parses {@code id[prop=value,...]}. */
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import org.jspecify.annotations.Nullable;

public final class BlockStateParser {
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_BLOCK = new DynamicCommandExceptionType(id -> Component.translatable("argument.block.id.invalid", id));
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_PROPERTY = new DynamicCommandExceptionType(p -> Component.translatable("argument.block.property.unknown", p));
    public static final DynamicCommandExceptionType ERROR_INVALID_VALUE = new DynamicCommandExceptionType(v -> Component.translatable("argument.block.property.invalid", v));

    private BlockStateParser() {
    }

    public record BlockResult(BlockState blockState, Map<Property<?>, Comparable<?>> properties, @Nullable CompoundTag nbt) {
    }

    public static BlockResult parseForBlock(Registry<Block> blocks, String text, boolean allowNbt) throws CommandSyntaxException {
        return parseForBlock(blocks, new StringReader(text), allowNbt);
    }

    /**
     * allowNbt is ignored, so no {...} block data is ever read and the result's nbt is always
     * null. Block tags such as #name are not accepted either, unlike the game's parser.
     */
    public static BlockResult parseForBlock(Registry<Block> blocks, StringReader reader, boolean allowNbt) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && isIdChar(reader.peek())) reader.skip();
        String idText = reader.getString().substring(start, reader.getCursor());
        Identifier id = Identifier.tryParse(idText);
        Optional<Block> block = id == null ? Optional.empty() : blocks.getOptional(id);
        if (block.isEmpty()) {
            reader.setCursor(start);
            throw ERROR_UNKNOWN_BLOCK.createWithContext(reader, idText);
        }
        BlockState state = block.get().defaultBlockState();
        Map<Property<?>, Comparable<?>> props = new LinkedHashMap<>();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                int keyStart = reader.getCursor();
                String key = reader.readString();
                Property<?> property = block.get().getStateDefinition().getProperty(key);
                if (property == null) {
                    reader.setCursor(keyStart);
                    throw ERROR_UNKNOWN_PROPERTY.createWithContext(reader, key);
                }
                reader.skipWhitespace();
                reader.expect('=');
                reader.skipWhitespace();
                int valueStart = reader.getCursor();
                String value = reader.readString();
                // A property given twice simply takes the later value; the game's parser rejects a
                // duplicate property.
                state = set(state, property, value, props);
                if (state == null) {
                    reader.setCursor(valueStart);
                    throw ERROR_INVALID_VALUE.createWithContext(reader, value);
                }
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                    reader.skipWhitespace();
                }
            }
            reader.expect(']');
        }
        return new BlockResult(state, props, null);
    }

    private static <T extends Comparable<T>> @Nullable BlockState set(BlockState state, Property<?> property, String value,
            Map<Property<?>, Comparable<?>> props) {
        @SuppressWarnings("unchecked")
        Property<T> p = (Property<T>) property;
        Optional<T> v = p.getValue(value);
        if (v.isEmpty()) return null;
        props.put(p, v.get());
        return state.setValue(p, v.get());
    }

    private static boolean isIdChar(char c) {
        return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || c == ':' || c == '/';
    }
}
