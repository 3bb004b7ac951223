/** Stand-in for Minecraft's TemplateStructurePiece: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen.structure;

import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A piece that places a saved template at a position. */
public abstract class TemplateStructurePiece extends StructurePiece {
    protected final String templateName;
    protected final StructureTemplate template;
    protected final StructurePlaceSettings placeSettings;
    protected BlockPos templatePosition;

    public TemplateStructurePiece(StructurePieceType type, int genDepth, StructureTemplateManager manager, Identifier id,
            String templateName, StructurePlaceSettings settings, BlockPos pos) {
        super(type, genDepth, new BoundingBox(pos));
        this.templateName = templateName;
        this.template = manager.get(id).orElseGet(() -> new StructureTemplate(BlockPos.ZERO, java.util.List.of()));
        this.placeSettings = settings;
        this.templatePosition = pos;
        this.boundingBox = template.getBoundingBox(settings, pos);
    }

    public TemplateStructurePiece(StructurePieceType type, CompoundTag tag, StructureTemplateManager manager,
            Function<Identifier, StructurePlaceSettings> settings) {
        super(type, tag);
        this.templateName = tag.getStringOr("Template", "minecraft:empty");
        Identifier id = Identifier.parse(templateName);
        this.template = manager.get(id).orElseGet(() -> new StructureTemplate(BlockPos.ZERO, java.util.List.of()));
        this.placeSettings = settings.apply(id);
        this.templatePosition = new BlockPos(tag.getIntOr("TPX", 0), tag.getIntOr("TPY", 0), tag.getIntOr("TPZ", 0));
        this.boundingBox = template.getBoundingBox(placeSettings, templatePosition);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("TPX", templatePosition.getX());
        tag.putInt("TPY", templatePosition.getY());
        tag.putInt("TPZ", templatePosition.getZ());
        tag.putString("Template", templateName);
    }

    /** Places the template, clipped to the chunk box, then hands each data marker to the piece. */
    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        // At this point Minecraft also recomputes the piece's box from the settings; this stub
        // keeps the box worked out at construction.
        placeSettings.setBoundingBox(chunkBox);
        if (template.placeInWorld(level, templatePosition, pivot, placeSettings, random, 2)) {
            // Here any block saved with a "metadata" string counts as a marker; Minecraft takes
            // only structure blocks in data mode, and it also turns placed jigsaw blocks into
            // their final state, which this stub skips.
            for (StructureTemplate.StructureBlockInfo info : template.dataMarkers(templatePosition, placeSettings)) {
                if (chunkBox.isInside(info.pos())) {
                    handleDataMarker(info.nbt().getStringOr("metadata", ""), info.pos(), level, random, chunkBox);
                }
            }
        }
    }

    protected abstract void handleDataMarker(String marker, BlockPos pos, ServerLevelAccessor level, RandomSource random,
            BoundingBox box);
}
