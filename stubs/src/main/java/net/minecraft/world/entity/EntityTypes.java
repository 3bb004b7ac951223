/** Stand-in for Minecraft's EntityTypes: only what this mod uses; not the real library. */
package net.minecraft.world.entity;

public class EntityTypes {
    public static class BLOCK_DISPLAY {
    }
    public static class ELDER_GUARDIAN {
    }
    public static class ENDER_DRAGON {
    }
    public static class WARDEN {
    }
    public static class WITHER {
    }
    public static class WOLF {
    }
}
