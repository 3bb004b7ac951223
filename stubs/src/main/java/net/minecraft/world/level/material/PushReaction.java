/** Stand-in for Minecraft's PushReaction: only what this mod uses; not the real library. */
package net.minecraft.world.level.material;

/** What a piston does to a block. */
public enum PushReaction {
    NORMAL, DESTROY, BLOCK
}
