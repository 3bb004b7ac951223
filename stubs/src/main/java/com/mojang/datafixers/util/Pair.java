/** Stand-in for DataFixerUpper's Pair: only what this mod uses; not the real library. */
package com.mojang.datafixers.util;

public class Pair<T, U> {
}
