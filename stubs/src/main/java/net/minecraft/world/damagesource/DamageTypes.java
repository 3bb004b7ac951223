/** Stand-in for Minecraft's DamageTypes: only what this mod uses; not the real library. */
package net.minecraft.world.damagesource;

public class DamageTypes {
    public static class INDIRECT_MAGIC {
    }
    public static class WITHER {
    }
}
