/** Small working replacement for Brigadier's LiteralMessage: only what this mod uses, written from its callers; not the real library. */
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
