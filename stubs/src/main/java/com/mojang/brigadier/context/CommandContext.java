/** Stand-in for Brigadier's CommandContext: only what this mod uses; not the real library. */
package com.mojang.brigadier.context;

public class CommandContext<T> {
}
