/** Small working replacement for Brigadier's Message: only what this mod uses, written from its callers; not the real library. */
package com.mojang.brigadier;

/** A text shown to the player; Minecraft's Component is one. */
public interface Message {
    String getString();
}
