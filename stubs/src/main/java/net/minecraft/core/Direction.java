/** Stand-in for Minecraft's Direction: only what this mod uses; not the real library. */
package net.minecraft.core;

public class Direction {
    public static class Axis {
        public static class X {
        }
        public static class Y {
        }
        public static class Z {
        }
    }
    public static class AxisDirection {
    }
    public static class EAST {
    }
    public static class NORTH {
    }
    public static class Plane {
    }
    public static class SOUTH {
    }
    public static class UP {
    }
    public static class WEST {
    }
}
