/** Stand-in for Minecraft's TagValueInput: only what this mod uses; not the real library. */
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

/** A {@link ValueInput} that reads from a compound tag. */
public class TagValueInput implements ValueInput {
    private final CompoundTag tag;

    public TagValueInput(CompoundTag tag) {
        this.tag = tag;
    }

    @Override public int getIntOr(String key, int fallback) { return tag.getIntOr(key, fallback); }
    @Override public long getLongOr(String key, long fallback) { return tag.getLongOr(key, fallback); }
    @Override public float getFloatOr(String key, float fallback) { return tag.getFloatOr(key, fallback); }
    @Override public double getDoubleOr(String key, double fallback) { return tag.getDoubleOr(key, fallback); }
    @Override public byte getByteOr(String key, byte fallback) { return tag.getByteOr(key, fallback); }
    @Override public boolean getBooleanOr(String key, boolean fallback) { return tag.getBooleanOr(key, fallback); }
    @Override public String getStringOr(String key, String fallback) { return tag.getStringOr(key, fallback); }
    @Override public Optional<String> getString(String key) { return tag.getString(key); }
    @Override public Optional<int[]> getIntArray(String key) { return tag.getIntArray(key); }

    /**
     * A codec that fails gives empty with nothing reported, under plain NBT ops; Minecraft's
     * TagValueInput parses with registry-aware ops and reports the error to its problem reporter.
     */
    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag t = tag.get(key);
        return t == null ? Optional.empty() : codec.parse(NbtOps.INSTANCE, t).result();
    }

    @Override
    public Optional<ValueInput> child(String key) {
        return tag.getCompound(key).map(TagValueInput::new);
    }

    @Override
    public ValueInput childOrEmpty(String key) {
        return new TagValueInput(tag.getCompoundOrEmpty(key));
    }
}
