/** Stand-in for Minecraft's Font: only what this mod uses; not the real library. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/** Measures text with a fixed advance of {@link #CHAR_WIDTH} pixels per character; draws nothing. */
public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter(CHAR_WIDTH);

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(StringSplitter.plain(text));
    }

    public StringSplitter getSplitter() {
        return splitter;
    }

    /** The longest start of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        return splitter.plainHead(text, maxWidth);
    }

    /** The text broken into lines no wider than the width. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String line : splitter.wrap(text.getString(), maxWidth)) {
            out.add(Component.literal(line).getVisualOrderText());
        }
        return out;
    }

    public int wordWrapHeight(FormattedText text, int maxWidth) {
        return lineHeight * split(text, maxWidth).size();
    }
}
