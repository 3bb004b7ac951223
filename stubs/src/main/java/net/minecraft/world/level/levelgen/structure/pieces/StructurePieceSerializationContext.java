/** Stand-in for Minecraft's StructurePieceSerializationContext: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** What a piece needs to be saved or read back. */
public record StructurePieceSerializationContext(StructureTemplateManager structureTemplateManager) {
}
