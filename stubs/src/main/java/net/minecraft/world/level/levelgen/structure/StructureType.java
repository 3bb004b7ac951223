/** Stand-in for Minecraft's StructureType: only what this mod uses; not the real library. */
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.MapCodec;

/** A kind of structure: its codec. */
@FunctionalInterface
public interface StructureType<S extends Structure> {
    MapCodec<S> codec();
}
