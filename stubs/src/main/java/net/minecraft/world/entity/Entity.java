/** Stand-in for Minecraft's Entity: only what this mod uses; not the real library. */
package net.minecraft.world.entity;

public class Entity {
    public static class RemovalReason {
        public static class KILLED {
        }
    }
}
