/** Stand-in for DataFixerUpper's DataResult: only what this mod uses; not the real library. */
package com.mojang.serialization;

public class DataResult {
}
