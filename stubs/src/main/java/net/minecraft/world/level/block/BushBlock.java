/** Stand-in for Minecraft's BushBlock: only what this mod uses; not the real library. */
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** A small bush on dirt-like ground. */
public class BushBlock extends VegetationBlock {
    public BushBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BushBlock> codec() {
        return simpleCodec(BushBlock::new);
    }
}
