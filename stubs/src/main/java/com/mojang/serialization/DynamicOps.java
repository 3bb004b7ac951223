/** Stand-in for DataFixerUpper's DynamicOps: only what this mod uses; not the real library. */
package com.mojang.serialization;

public class DynamicOps<T> {
}
