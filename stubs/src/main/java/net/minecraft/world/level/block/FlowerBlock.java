/** Stand-in for Minecraft's FlowerBlock: only what this mod uses; not the real library. */
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** A flower; it names the effect and seconds a stew made from it gives. */
public class FlowerBlock extends VegetationBlock {
    private final Holder<MobEffect> suspiciousStewEffect;
    private final float seconds;

    public FlowerBlock(Holder<MobEffect> suspiciousStewEffect, float seconds, BlockBehaviour.Properties properties) {
        super(properties);
        this.suspiciousStewEffect = suspiciousStewEffect;
        this.seconds = seconds;
    }

    @Override
    protected MapCodec<? extends FlowerBlock> codec() {
        return simpleCodec(p -> new FlowerBlock(suspiciousStewEffect, seconds, p));
    }
}
