/** Stand-in for DataFixerUpper's RecordCodecBuilder: only what this mod uses; not the real library. */
package com.mojang.serialization.codecs;

public class RecordCodecBuilder {
}
