package com.pelvanor.tempest.art;

/**
 * Voxel masks for the {@link HellGatePieceBlock} pieces, in the layout of {@link GateRibShapes}: one
 * {@code long} per piece, a {@code 4×4×4} grid of {@code 4×4×4}-pixel cells read as
 * {@code bit = z*16 + y*4 + x}. The array index is the piece number, and the length sets the range
 * of the {@code piece} property.
 *
 * <p>The modelled masks are art that is not in this tree; until they are, each set is one full
 * cube ({@code -1L}), so the blocks stay solid and usable.</p>
 */
final class HellGatePieceShapes {

    private HellGatePieceShapes() {}

    /** The masonry pieces. */
    static final long[] MASONRY = {-1L};

    /** The frame pieces. */
    static final long[] FRAME = {-1L};
}
