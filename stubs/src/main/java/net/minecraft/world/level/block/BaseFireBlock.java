/** Stand-in for Minecraft's BaseFireBlock: only what this mod uses; not the real library. */
package net.minecraft.world.level.block;

public class BaseFireBlock {
}
