/** Stand-in for DataFixerUpper's Codec: only what this mod uses; not the real library. */
package com.mojang.serialization;

public class Codec<T> {
}
