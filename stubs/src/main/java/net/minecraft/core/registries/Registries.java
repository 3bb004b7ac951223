/** Stand-in for Minecraft's Registries: only what this mod uses; not the real library. */
package net.minecraft.core.registries;

public class Registries {
    public static class BIOME {
    }
    public static class CREATIVE_MODE_TAB {
    }
    public static class PLACED_FEATURE {
    }
    public static class WOLF_VARIANT {
    }
}
