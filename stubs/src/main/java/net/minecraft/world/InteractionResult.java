/** Stand-in for Minecraft's InteractionResult: only what this mod uses; not the real library. */
package net.minecraft.world;

public class InteractionResult {
    public static class FAIL {
    }
    public static class PASS {
    }
    public static class SUCCESS {
    }
    public static class TRY_WITH_EMPTY_HAND {
    }
}
