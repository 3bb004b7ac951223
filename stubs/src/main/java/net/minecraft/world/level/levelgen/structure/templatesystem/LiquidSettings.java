/** Stand-in for Minecraft's LiquidSettings: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class LiquidSettings {
}
