/*
 * Describes one Sealed Palace as a structure with a fixed origin and a list of template parts,
 * each placed at its own offset from that origin. The codec reads both from data. During
 * generation, `findGenerationPoint` accepts only the chunk that contains the origin and adds one
 * `Piece` per part. `placeAll` instead stamps the same parts straight into a live level, using the
 * same `Piece.settings`. The structure type comes from `SealedPalace.TYPE`, and the piece type
 * from `SealedPalace.PIECE`.
 */
package com.pelvanor.tempest.world.realm.other;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * One Sealed Palace as a {@link Structure}: a fixed origin plus template parts placed at offsets
 * from it. The structure starts only in the chunk containing the origin; {@link #placeAll} places
 * the whole set directly into a level.
 */
public final class SealedPalaceStructure extends Structure {

    /**
     * A part's offset must be exactly three integers (x, y, z), which the codec enforces with
     * `listOf(3, 3)`. It is added to the origin, so an offset of [4, 0, -8] from origin (100, 64,
     * 200) places the template at (104, 64, 192).
     */
    public record Part(net.minecraft.resources.Identifier template, List<Integer> offset) {
        public static final Codec<Part> CODEC = RecordCodecBuilder.create(i -> i.group(
                net.minecraft.resources.Identifier.CODEC.fieldOf("template").forGetter(Part::template),
                Codec.INT.listOf(3, 3).fieldOf("offset").forGetter(Part::offset)).apply(i, Part::new));
    }

    /**
     * The origin is likewise required to be a three-integer list, and `parts` may be empty, in
     * which case the structure starts with no pieces.
     */
    public static final MapCodec<SealedPalaceStructure> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            settingsCodec(i),
            Codec.INT.listOf(3, 3).fieldOf("origin").forGetter(s -> s.origin),
            Part.CODEC.listOf().fieldOf("parts").forGetter(s -> s.parts)
    ).apply(i, SealedPalaceStructure::new));

    /**
     * Kept as the decoded list so the codec can write it back unchanged; index 0, 1 and 2 are x, y
     * and z.
     */
    final List<Integer> origin;
    final List<Part> parts;

    SealedPalaceStructure(StructureSettings settings, List<Integer> origin, List<Part> parts) {
        super(settings);
        this.origin = origin;
        this.parts = parts;
    }

    /**
     * Builds a new `BlockPos` on each call rather than caching one.
     */
    public BlockPos origin() {
        return new BlockPos(this.origin.get(0), this.origin.get(1), this.origin.get(2));
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext ctx) {
        var ox = this.origin.get(0);
        var oy = this.origin.get(1);
        var oz = this.origin.get(2);

        var cp = ctx.chunkPos();
        // A shift right by 4 is floor division by 16, so origin x = 37 gives chunk 2 and x = -1
        // gives chunk -1. Every other chunk yields no start, so the palace is generated once.
        if (cp.x() != (ox >> 4) || cp.z() != (oz >> 4)) return Optional.empty();

        StructureTemplateManager tm = ctx.structureTemplateManager();
        return Optional.of(new GenerationStub(new BlockPos(ox, oy, oz), b -> {
            for (Part p : this.parts) {
                var o = p.offset();
                b.addPiece(new Piece(tm, p.template(),
                        new BlockPos(ox + o.get(0), oy + o.get(1), oz + o.get(2))));
            }
        }));
    }

    /** Try to place every part directly (parts whose template is missing are skipped). Returns the count placed. */
    public int placeAll(ServerLevel level) {
        // Each part's template is looked up in the server's template manager. Parts without a
        // loaded template are not counted, so the result can be less than `parts.size()`.
        var n = 0;
        var ox = this.origin.get(0);
        var oy = this.origin.get(1);
        var oz = this.origin.get(2);
        for (Part p : this.parts) {
            var t = level.getServer().getStructureTemplateManager().get(p.template());
            if (t.isEmpty()) continue;
            var o = p.offset();
            var at = new BlockPos(ox + o.get(0), oy + o.get(1), oz + o.get(2));
            // The position doubles as the pivot, and the settings use `Rotation.NONE` and
            // `Mirror.NONE`, so the template lands with its corner at `at`. The random is seeded
            // from the position, so repeated calls place the same output for the same part.
            t.get().placeInWorld(level, at, at, Piece.settings(p.template()),
                    RandomSource.create(at.asLong()), 18);
            n++;
        }
        return n;
    }

    @Override
    public StructureType<?> type() {
        return SealedPalace.TYPE;
    }

    /** One template part, placed unrotated and unmirrored without its entities. */
    public static final class Piece extends TemplateStructurePiece {

        /**
         * The template id doubles as the stored template name. The loading constructor rebuilds
         * the piece from that name, so saved pieces find their template again.
         */
        Piece(StructureTemplateManager tm, net.minecraft.resources.Identifier id, BlockPos pos) {
            super(SealedPalace.PIECE, 0, tm, id, id.toString(), settings(id), pos);
        }

        /**
         * Used when a saved structure is read back; settings are rebuilt through `Piece::settings`
         * so a loaded piece places exactly as a freshly generated one.
         */
        public Piece(StructurePieceSerializationContext ctx, CompoundTag tag) {
            super(SealedPalace.PIECE, tag, ctx.structureTemplateManager(), Piece::settings);
        }

        /**
         * The id is ignored; every part gets the same unrotated, unmirrored, entity-free settings,
         * shared by `placeAll` and both constructors.
         */
        static StructurePlaceSettings settings(net.minecraft.resources.Identifier id) {
            return new StructurePlaceSettings()
                    .setRotation(Rotation.NONE)
                    .setMirror(Mirror.NONE)
                    .setIgnoreEntities(true)
                    .setKnownShape(true);
        }

        @Override
        protected void handleDataMarker(String marker, BlockPos pos, ServerLevelAccessor level,
                                        RandomSource random, BoundingBox box) {
            // no data markers are handled
        }
    }
}
