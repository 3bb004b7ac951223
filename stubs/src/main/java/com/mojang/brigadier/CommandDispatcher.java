/** Stand-in for Brigadier's CommandDispatcher: only what this mod uses; not the real library. */
package com.mojang.brigadier;

public class CommandDispatcher<T> {
}
