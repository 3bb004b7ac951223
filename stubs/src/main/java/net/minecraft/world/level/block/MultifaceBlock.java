/** Stand-in for Minecraft's MultifaceBlock: only what this mod uses; not the real library. */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block that can cover any of its six faces (lichen-like). */
public class MultifaceBlock extends Block {
    private static final java.util.Map<Direction, BooleanProperty> FACES = new java.util.EnumMap<>(java.util.Map.of(
            Direction.NORTH, BlockStateProperties.NORTH, Direction.EAST, BlockStateProperties.EAST,
            Direction.SOUTH, BlockStateProperties.SOUTH, Direction.WEST, BlockStateProperties.WEST,
            Direction.UP, BlockStateProperties.UP, Direction.DOWN, BlockStateProperties.DOWN));

    public MultifaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Every face starts false; Minecraft also drops faces that lose their supporting side and
        // removes the block when none remain, which this stub never does.
        registerDefaultState(defaultBlockState().setValue(getFaceProperty(Direction.NORTH), false).setValue(getFaceProperty(Direction.EAST), false).setValue(getFaceProperty(Direction.SOUTH), false).setValue(getFaceProperty(Direction.WEST), false).setValue(getFaceProperty(Direction.UP), false).setValue(getFaceProperty(Direction.DOWN), false));
    }

    public static BooleanProperty getFaceProperty(Direction direction) {
        return FACES.get(direction);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        for (Direction d : Direction.values()) builder.add(getFaceProperty(d));
    }
}
