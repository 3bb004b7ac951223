/** Stand-in for Minecraft's MobEffects: only what this mod uses; not the real library. */
package net.minecraft.world.effect;

public class MobEffects {
    public static class ABSORPTION {
    }
    public static class GLOWING {
    }
    public static class INVISIBILITY {
    }
    public static class LUCK {
    }
    public static class NIGHT_VISION {
    }
    public static class REGENERATION {
    }
    public static class SATURATION {
    }
    public static class SLOWNESS {
    }
    public static class WITHER {
    }
}
