/** Stand-in for DataFixerUpper's JsonOps: only what this mod uses; not the real library. */
package com.mojang.serialization;

public class JsonOps {
}
