/** Stand-in for Minecraft's ItemFrame: only what this mod uses; not the real library. */
package net.minecraft.world.entity.decoration;

public class ItemFrame {
}
