/** Stand-in for Minecraft's Items: only what this mod uses; not the real library. */
package net.minecraft.world.item;

public class Items {
    public static class AIR {
    }
    public static class BONE {
    }
    public static class BONE_MEAL {
    }
    public static class SKELETON_SKULL {
    }
}
