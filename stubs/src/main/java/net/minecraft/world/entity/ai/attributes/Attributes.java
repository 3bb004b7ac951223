/** Stand-in for Minecraft's Attributes: only what this mod uses; not the real library. */
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
    public static class ARMOR {
    }
    public static class ATTACK_DAMAGE {
    }
    public static class FOLLOW_RANGE {
    }
    public static class KNOCKBACK_RESISTANCE {
    }
    public static class MAX_HEALTH {
    }
    public static class MOVEMENT_SPEED {
    }
    public static class STEP_HEIGHT {
    }
}
