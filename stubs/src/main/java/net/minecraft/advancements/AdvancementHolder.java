/** Stand-in for Minecraft's AdvancementHolder: only what this mod uses; not the real library. */
package net.minecraft.advancements;

public class AdvancementHolder {
}
