/** Small working replacement for Brigadier's Suggestion: only what this mod uses, written from its callers; not the real library. */
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;

/** One completion: the text that replaces the input from {@code start} to {@code end}. */
public record Suggestion(int start, int end, String text, Message tooltip) {
    public String getText() { return text; }
    public Message getTooltip() { return tooltip; }

    /** The input with this completion put in. */
    public String apply(String input) {
        return input.substring(0, start) + text + input.substring(Math.min(end, input.length()));
    }
}
