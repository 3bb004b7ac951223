/** Stand-in for Minecraft's EndPortalBlock: only what this mod uses; not the real library. */
package net.minecraft.world.level.block;

public class EndPortalBlock {
}
