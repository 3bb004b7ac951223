/** Stand-in for Minecraft's BlockBehaviour: only what this mod uses; not the real library. */
package net.minecraft.world.level.block.state;

public class BlockBehaviour {
    public static class OffsetType {
    }
    public static class Properties {
    }
}
