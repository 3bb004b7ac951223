/** Stand-in for Fabric API's BlockTransformerHelper: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.item.v1;

public class BlockTransformerHelper {
}
