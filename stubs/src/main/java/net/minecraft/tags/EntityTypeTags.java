/** Stand-in for Minecraft's EntityTypeTags: only what this mod uses; not the real library. */
package net.minecraft.tags;

public class EntityTypeTags {
    public static class UNDEAD {
    }
}
