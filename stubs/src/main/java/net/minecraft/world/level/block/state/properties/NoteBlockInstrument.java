/** Stand-in for Minecraft's NoteBlockInstrument: only what this mod uses; not the real library. */
package net.minecraft.world.level.block.state.properties;

/** The values of the NoteBlockInstrument block-state property. */
public enum NoteBlockInstrument {
    HARP, BASEDRUM, SNARE, HAT, BASS, FLUTE, BELL, GUITAR, CHIME, XYLOPHONE, IRON_XYLOPHONE, COW_BELL, DIDGERIDOO, BIT, BANJO, PLING
}
