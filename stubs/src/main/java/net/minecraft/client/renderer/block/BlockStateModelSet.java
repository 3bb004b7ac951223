/** Stand-in for Minecraft's BlockStateModelSet: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.block;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.world.level.block.state.BlockState;

/** The baked models per block state; no model is loaded here, so each state has an empty one. */
public class BlockStateModelSet {
    private final Map<BlockState, BlockStateModel> models = new ConcurrentHashMap<>();
    private final Material missing = new Material(net.minecraft.resources.Identifier.withDefaultNamespace("missingno"));

    public BlockStateModel get(BlockState state) {
        return models.computeIfAbsent(state, s -> new BlockStateModel(List.of(), missing));
    }

    public Material getParticleMaterial(BlockState state) {
        return get(state).particleMaterial();
    }
}
