/** Stand-in for Minecraft's GameRule: only what this mod uses; not the real library. */
package net.minecraft.world.level.gamerules;

public class GameRule<T> {
}
