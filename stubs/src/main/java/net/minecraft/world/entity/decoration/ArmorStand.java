/** Stand-in for Minecraft's ArmorStand: only what this mod uses; not the real library. */
package net.minecraft.world.entity.decoration;

public class ArmorStand {
}
