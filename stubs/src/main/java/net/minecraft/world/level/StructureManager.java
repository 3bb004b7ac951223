/** Stand-in for Minecraft's StructureManager: only what this mod uses; not the real library. */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** The structures generated in a level, and which one stands where. */
public class StructureManager {
    private record Entry(Holder<Structure> structure, StructureStart start) {
    }

    private final List<Entry> starts = new ArrayList<>();

    /** Records a generated structure start. */
    public synchronized void addStart(Holder<Structure> structure, StructureStart start) {
        if (start.isValid()) starts.add(new Entry(structure, start));
    }

    /** The start of a structure passing the test with a piece whose box holds the position, or an invalid start. */
    public synchronized StructureStart getStructureWithPieceAt(BlockPos pos, Predicate<Holder<Structure>> test) {
        for (Entry e : starts) {
            if (!test.test(e.structure())) continue;
            for (StructurePiece p : e.start().getPieces()) {
                if (p.getBoundingBox().isInside(pos)) return e.start();
            }
        }
        return StructureStart.INVALID_START;
    }
}
