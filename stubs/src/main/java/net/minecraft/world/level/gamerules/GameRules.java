/** Stand-in for Minecraft's GameRules: only what this mod uses; not the real library. */
package net.minecraft.world.level.gamerules;

public class GameRules {
    public static class SPAWN_MOBS {
    }
    public static class SPAWN_MONSTERS {
    }
}
