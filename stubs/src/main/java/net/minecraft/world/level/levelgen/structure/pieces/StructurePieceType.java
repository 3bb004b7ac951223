/** Stand-in for Minecraft's StructurePieceType: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen.structure.pieces;

public class StructurePieceType {
}
