/** Stand-in for Minecraft's GameRuleCategory: only what this mod uses; not the real library. */
package net.minecraft.world.level.gamerules;

public class GameRuleCategory {
}
