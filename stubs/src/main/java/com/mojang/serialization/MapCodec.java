/** Stand-in for DataFixerUpper's MapCodec: only what this mod uses; not the real library. */
package com.mojang.serialization;

public class MapCodec<T> {
}
