/** Stand-in for Minecraft's StructureTemplate: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplate {
    public static class StructureBlockInfo {
    }
}
