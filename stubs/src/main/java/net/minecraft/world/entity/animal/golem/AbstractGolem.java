/** Stand-in for Minecraft's AbstractGolem: only what this mod uses; not the real library. */
package net.minecraft.world.entity.animal.golem;

public class AbstractGolem {
}
