/** Stand-in for Brigadier's FloatArgumentType: only what this mod uses; not the real library. */
package com.mojang.brigadier.arguments;

public class FloatArgumentType {
}
