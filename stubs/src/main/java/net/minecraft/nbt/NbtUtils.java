/** Stand-in for Minecraft's NbtUtils: only what this mod uses; not the real library. */
package net.minecraft.nbt;

import java.util.Optional;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private NbtUtils() {
    }

    /** A block state saved as {@code {Name: "id", Properties: {prop: "value"}}}; air for an unknown block. */
    public static BlockState readBlockState(Registry<Block> blocks, CompoundTag tag) {
        Identifier id = Identifier.tryParse(tag.getStringOr("Name", "minecraft:air"));
        Optional<Block> block = id == null ? Optional.empty() : blocks.getOptional(id);
        if (block.isEmpty()) return Blocks.AIR.defaultBlockState();
        BlockState state = block.get().defaultBlockState();
        CompoundTag props = tag.getCompoundOrEmpty("Properties");
        for (String key : props.keySet()) {
            Property<?> p = block.get().getStateDefinition().getProperty(key);
            if (p != null) state = set(state, p, props.getStringOr(key, ""));
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState set(BlockState state, Property<?> property, String value) {
        @SuppressWarnings("unchecked")
        Property<T> p = (Property<T>) property;
        return p.getValue(value).map(v -> state.setValue(p, v)).orElse(state);
    }
}
