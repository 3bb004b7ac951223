/** Stand-in for Minecraft's ClipContext: only what this mod uses; not the real library. */
package net.minecraft.world.level;

public class ClipContext {
    public static class Block {
        public static class COLLIDER {
        }
    }
    public static class Fluid {
        public static class ANY {
        }
        public static class NONE {
        }
    }
}
