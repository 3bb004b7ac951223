/** Stand-in for Minecraft's Goal: only what this mod uses; not the real library. */
package net.minecraft.world.entity.ai.goal;

public class Goal {
    public static class Flag {
        public static class LOOK {
        }
        public static class MOVE {
        }
    }
}
