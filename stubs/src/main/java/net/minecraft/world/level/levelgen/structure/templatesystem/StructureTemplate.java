/** Stand-in for Minecraft's StructureTemplate: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import org.jspecify.annotations.Nullable;

/** A saved block arrangement: its size and its blocks at template-local positions. */
public class StructureTemplate {
    private final BlockPos size;
    private final List<StructureBlockInfo> blocks;

    public StructureTemplate(BlockPos size, List<StructureBlockInfo> blocks) {
        this.size = size;
        this.blocks = List.copyOf(blocks);
    }

    /** Reads the structure file format: size, palette, and blocks with a palette index each. */
    public static StructureTemplate load(CompoundTag tag) {
        ListTag sizeTag = listOf(tag.get("size"));
        BlockPos size = new BlockPos(sizeTag.getIntOr(0, 0), sizeTag.getIntOr(1, 0), sizeTag.getIntOr(2, 0));
        ListTag paletteTag = listOf(tag.get("palette"));
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) {
            palette.add(NbtUtils.readBlockState(BuiltInRegistries.BLOCK, paletteTag.getCompoundOrEmpty(i)));
        }
        ListTag blocksTag = listOf(tag.get("blocks"));
        List<StructureBlockInfo> blocks = new ArrayList<>();
        for (int i = 0; i < blocksTag.size(); i++) {
            CompoundTag b = blocksTag.getCompoundOrEmpty(i);
            ListTag pos = listOf(b.get("pos"));
            int idx = b.getIntOr("state", 0);
            BlockState state = idx >= 0 && idx < palette.size() ? palette.get(idx) : Blocks.AIR.defaultBlockState();
            blocks.add(new StructureBlockInfo(new BlockPos(pos.getIntOr(0, 0), pos.getIntOr(1, 0), pos.getIntOr(2, 0)),
                    state, b.getCompound("nbt").orElse(null)));
        }
        return new StructureTemplate(size, blocks);
    }

    private static ListTag listOf(@Nullable Tag t) {
        return t instanceof ListTag l ? l : new ListTag();
    }

    public BlockPos getSize() {
        return size;
    }

    /** The size after the settings' turn (x and z swap for quarter turns). */
    public BlockPos getSize(Rotation rotation) {
        return rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90
                ? new BlockPos(size.getZ(), size.getY(), size.getX()) : size;
    }

    /** Where a template-local position lands after mirror and turn about the pivot. */
    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        boolean mirrored = true;
        switch (mirror) {
            case LEFT_RIGHT -> z = -z;
            case FRONT_BACK -> x = -x;
            default -> mirrored = false;
        }
        int px = pivot.getX(), pz = pivot.getZ();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            case NONE -> mirrored ? new BlockPos(x, y, z) : pos;
        };
    }

    public static BlockPos calculateRelativePosition(StructurePlaceSettings settings, BlockPos pos) {
        return transform(pos, settings.getMirror(), settings.getRotation(), settings.getRotationPivot());
    }

    /** The blocks of a kind, at their world positions once placed at {@code at} with the settings. */
    public List<StructureBlockInfo> filterBlocks(BlockPos at, StructurePlaceSettings settings, Block block) {
        List<StructureBlockInfo> out = new ArrayList<>();
        for (StructureBlockInfo b : blocks) {
            if (!b.state().is(block)) continue;
            BlockPos world = calculateRelativePosition(settings, b.pos()).offset(at.getX(), at.getY(), at.getZ());
            out.add(new StructureBlockInfo(world, b.state().rotate(settings.getRotation()), b.nbt()));
        }
        return out;
    }

    /** The data markers (blocks saved with a "metadata" string), at their world positions once placed at {@code at}. */
    public List<StructureBlockInfo> dataMarkers(BlockPos at, StructurePlaceSettings settings) {
        List<StructureBlockInfo> out = new ArrayList<>();
        for (StructureBlockInfo b : blocks) {
            if (b.nbt() == null || !b.nbt().contains("metadata")) continue;
            BlockPos world = calculateRelativePosition(settings, b.pos()).offset(at.getX(), at.getY(), at.getZ());
            out.add(new StructureBlockInfo(world, b.state(), b.nbt()));
        }
        return out;
    }

    /** The box the template covers once placed at {@code at}. */
    public BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos at) {
        BlockPos far = transform(new BlockPos(size.getX() - 1, size.getY() - 1, size.getZ() - 1),
                settings.getMirror(), settings.getRotation(), settings.getRotationPivot());
        BlockPos near = transform(BlockPos.ZERO, settings.getMirror(), settings.getRotation(), settings.getRotationPivot());
        return new BoundingBox(near.getX() + at.getX(), near.getY() + at.getY(), near.getZ() + at.getZ(),
                far.getX() + at.getX(), far.getY() + at.getY(), far.getZ() + at.getZ());
    }

    /** Sets the template's blocks into the level (inside the settings' box, when one is given). */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos at, BlockPos pivot, StructurePlaceSettings settings,
            RandomSource random, int flags) {
        if (blocks.isEmpty()) return false;
        BoundingBox clip = settings.getBoundingBox();
        for (StructureBlockInfo b : blocks) {
            BlockPos world = calculateRelativePosition(settings, b.pos()).offset(at.getX(), at.getY(), at.getZ());
            if (clip != null && !clip.isInside(world)) continue;
            level.setBlock(world, b.state().mirror(settings.getMirror()).rotate(settings.getRotation()), flags);
        }
        return true;
    }

    /** One block of a template: position, state and its block entity data, if any. */
    public record StructureBlockInfo(BlockPos pos, BlockState state, @Nullable CompoundTag nbt) {
    }
}
