/** Stand-in for Brigadier's LiteralMessage: only what this mod uses; not the real library. */
package com.mojang.brigadier;

/** A plain-text message. */
public record LiteralMessage(String text) implements Message {
    @Override
    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
