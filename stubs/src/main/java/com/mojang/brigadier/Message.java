/** Stand-in for Brigadier's Message: only what this mod uses; not the real library. */
package com.mojang.brigadier;

/** A text shown to the player; Minecraft's Component is one. */
public interface Message {
    String getString();
}
