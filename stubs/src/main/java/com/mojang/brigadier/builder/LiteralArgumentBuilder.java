/** Stand-in for Brigadier's LiteralArgumentBuilder: only what this mod uses; not the real library. */
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<T> {
}
