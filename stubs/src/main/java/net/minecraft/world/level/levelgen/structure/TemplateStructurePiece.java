/** Stand-in for Minecraft's TemplateStructurePiece: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen.structure;

public class TemplateStructurePiece {
}
