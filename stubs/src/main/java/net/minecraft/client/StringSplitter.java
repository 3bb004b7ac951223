/** Stand-in for Minecraft's StringSplitter: only what this mod uses; not the real library. */
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Breaks text at word boundaries to fit a width, with a fixed advance per character. */
public class StringSplitter {
    private final int charWidth;

    public StringSplitter(int charWidth) {
        this.charWidth = charWidth;
    }

    /** The characters of a formatted sequence, without their styles. */
    public static String plain(FormattedCharSequence seq) {
        StringBuilder sb = new StringBuilder();
        seq.accept((index, style, codePoint) -> {
            sb.appendCodePoint(codePoint);
            return true;
        });
        return sb.toString();
    }

    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        List<FormattedText> out = new ArrayList<>();
        for (String line : wrap(text.getString(), maxWidth)) out.add(Component.literal(line));
        return out;
    }

    public List<FormattedText> splitLines(String text, int maxWidth, Style style) {
        return splitLines(Component.literal(text), maxWidth, style);
    }

    public String plainHead(String text, int maxWidth) {
        int n = Math.max(0, maxWidth / charWidth);
        int cps = text.codePointCount(0, text.length());
        return n >= cps ? text : text.substring(0, text.offsetByCodePoints(0, n));
    }

    /** Word wrap: hard breaks at newlines, soft breaks at the last space that fits. */
    public List<String> wrap(String text, int maxWidth) {
        int perLine = Math.max(1, maxWidth / charWidth);
        List<String> lines = new ArrayList<>();
        for (String para : text.split("\n", -1)) {
            String rest = para;
            while (rest.codePointCount(0, rest.length()) > perLine) {
                int cut = rest.offsetByCodePoints(0, perLine);
                int space = rest.lastIndexOf(' ', cut);
                if (space > 0) {
                    lines.add(rest.substring(0, space));
                    rest = rest.substring(space + 1);
                } else {
                    lines.add(rest.substring(0, cut));
                    rest = rest.substring(cut);
                }
            }
            lines.add(rest);
        }
        return lines;
    }
}
