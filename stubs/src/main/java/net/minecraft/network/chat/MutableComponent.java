/** Stand-in for Minecraft's MutableComponent: only what this mod uses; not the real library. */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import org.jspecify.annotations.Nullable;

public class MutableComponent implements Component {
    /** What the text is: a literal, a translation key with arguments, or a key mapping's name. */
    enum Kind { LITERAL, TRANSLATABLE, KEYBIND }

    final Kind kind;
    final String text;
    final @Nullable String fallback;
    final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(Kind kind, String text, @Nullable String fallback, Object[] args) {
        this.kind = kind;
        this.text = text;
        this.fallback = fallback;
        this.args = args;
    }

    static MutableComponent literalOf(String text) {
        return new MutableComponent(Kind.LITERAL, text == null ? "null" : text, null, new Object[0]);
    }

    static MutableComponent translatableOf(String key, @Nullable String fallback, Object[] args) {
        return new MutableComponent(Kind.TRANSLATABLE, key, fallback, args == null ? new Object[0] : args.clone());
    }

    static MutableComponent keybindOf(String name) {
        return new MutableComponent(Kind.KEYBIND, name, null, new Object[0]);
    }

    /** The translation key (a translatable text) or the text itself. */
    public String getKey() {
        return text;
    }

    public Object[] getArgs() {
        return args.clone();
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    /**
     * Replaces the whole style, unlike Minecraft, where withStyle(Style) merges the given style
     * onto the current one and only setStyle replaces it.
     */
    public MutableComponent withStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        return setStyle(change.apply(style));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        return setStyle(style.applyFormats(formats));
    }

    public MutableComponent withStyle(ChatFormatting format) {
        return setStyle(style.applyFormat(format));
    }

    public MutableComponent withColor(int rgb) {
        return setStyle(style.withColor(rgb));
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public MutableComponent plainCopy() {
        return new MutableComponent(kind, text, fallback, args.clone());
    }

    /** This text without its siblings. */
    String ownString() {
        Language lang = Language.getInstance();
        return switch (kind) {
            case LITERAL -> text;
            // The name is looked up as a language key; Minecraft on a client shows the name of the
            // key bound to that mapping.
            case KEYBIND -> lang.getOrDefault(text, text);
            case TRANSLATABLE -> format(lang.has(text) ? lang.getOrDefault(text) : fallback != null ? fallback : text, args);
        };
    }

    /** Fills {@code %s} and {@code %n$s} with the arguments, {@code %%} with a percent sign. */
    static String format(String pattern, Object[] args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                continue;
            }
            char d = pattern.charAt(i + 1);
            if (d == '%') {
                out.append('%');
                i++;
            } else if (d == 's') {
                out.append(arg(args, next++));
                i++;
            } else if (Character.isDigit(d)) {
                int j = i + 1;
                while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
                if (j + 1 < pattern.length() && pattern.charAt(j) == '$' && pattern.charAt(j + 1) == 's') {
                    out.append(arg(args, Integer.parseInt(pattern.substring(i + 1, j)) - 1));
                    i = j + 1;
                } else {
                    out.append(c);
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String arg(Object[] args, int index) {
        // An index outside the arguments gives an empty string here; Minecraft treats the pattern
        // as malformed and shows it unformatted.
        if (index < 0 || index >= args.length) return "";
        Object a = args[index];
        return a instanceof Component comp ? comp.getString() : String.valueOf(a);
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(ownString());
        for (Component s : siblings) sb.append(s.getString());
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent m && kind == m.kind && text.equals(m.text) && Objects.equals(fallback, m.fallback)
                && Arrays.equals(args, m.args) && siblings.equals(m.siblings) && style.equals(m.style);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, text, fallback, Arrays.hashCode(args), siblings, style);
    }

    /**
     * Gives the read text; Minecraft's toString gives a debug form with contents, siblings and
     * style.
     */
    @Override
    public String toString() {
        return getString();
    }
}
