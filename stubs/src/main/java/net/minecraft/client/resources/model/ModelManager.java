/** Stand-in for Minecraft's ModelManager: only what this mod uses; not the real library. */
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.FluidStateModelSet;

/** The baked model sets (no models are loaded by this stand-in). */
public class ModelManager {
    private final BlockStateModelSet blockStateModelSet = new BlockStateModelSet();
    private final FluidStateModelSet fluidStateModelSet = new FluidStateModelSet();

    public BlockStateModelSet getBlockStateModelSet() { return blockStateModelSet; }
    public FluidStateModelSet getFluidStateModelSet() { return fluidStateModelSet; }
}
