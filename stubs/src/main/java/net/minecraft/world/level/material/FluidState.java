/** Stand-in for Minecraft's FluidState: only what this mod uses; not the real library. */
package net.minecraft.world.level.material;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;

/** One state of a fluid; asks its fluid for behaviour. */
public final class FluidState extends StateHolder<Fluid, FluidState> {
    public FluidState(Fluid owner, Map<Property<?>, Object> values) {
        super(owner, values);
    }

    public Fluid getType() {
        return owner;
    }

    public boolean isEmpty() {
        return owner.isEmpty();
    }

    public boolean isSource() {
        return owner.isSource(this);
    }

    public boolean isSourceOfType(Fluid fluid) {
        return owner == fluid && isSource();
    }

    public boolean is(Fluid fluid) {
        return owner == fluid;
    }

    public boolean is(TagKey<Fluid> tag) {
        return owner.builtInRegistryHolder().is(tag);
    }

    public int getAmount() {
        return owner.getAmount(this);
    }

    public float getOwnHeight() {
        return owner.getOwnHeight(this);
    }

    /** The surface height in the cell: a full cell when the same fluid lies above. */
    public float getHeight(BlockGetter level, BlockPos pos) {
        return owner.isSame(level.getFluidState(pos.above()).getType()) ? 1.0F : getOwnHeight();
    }

    public BlockState createLegacyBlock() {
        return owner.createLegacyBlock(this);
    }
}
