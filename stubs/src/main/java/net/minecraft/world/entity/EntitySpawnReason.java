/** Stand-in for Minecraft's EntitySpawnReason: only what this mod uses; not the real library. */
package net.minecraft.world.entity;

public class EntitySpawnReason {
    public static class MOB_SUMMONED {
    }
    public static class REINFORCEMENT {
    }
}
