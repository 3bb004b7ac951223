/** Stand-in for Minecraft's HangingMossBlock: only what this mod uses; not the real library. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** Moss hanging from a ceiling; TIP is true on the lowest piece. */
public class HangingMossBlock extends Block {
    public static final BooleanProperty TIP = BooleanProperty.create("tip");

    public HangingMossBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(TIP, true));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(TIP);
    }
}
