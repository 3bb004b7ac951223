/** Stand-in for Minecraft's EntityTypeTest: only what this mod uses; not the real library. */
package net.minecraft.world.level.entity;

public class EntityTypeTest {
}
