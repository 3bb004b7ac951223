/** Stand-in for Minecraft's TridentItem: only what this mod uses; not the real library. */
package net.minecraft.world.item;

public class TridentItem {
}
