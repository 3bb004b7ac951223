/** Stand-in for Minecraft's Component: only what this mod uses; not the real library. Literal and translatable texts. */
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.List;
import net.minecraft.util.FormattedCharSequence;
import org.jspecify.annotations.Nullable;

public interface Component extends Message, FormattedText {
    /** The text as the player reads it: translatable keys looked up in the shipped language, arguments filled in. */
    @Override
    String getString();

    Style getStyle();

    List<Component> getSiblings();

    MutableComponent plainCopy();

    /**
     * Copies siblings deeply; Minecraft's copy reuses the same sibling objects.
     */
    default MutableComponent copy() {
        MutableComponent c = plainCopy().setStyle(getStyle());
        for (Component s : getSiblings()) c.append(s.copy());
        return c;
    }

    /**
     * Here the root style covers the whole string and siblings' own styles are dropped; Minecraft
     * keeps each part's own style.
     */
    default FormattedCharSequence getVisualOrderText() {
        return FormattedCharSequence.forward(getString(), getStyle());
    }

    static MutableComponent empty() {
        return MutableComponent.literalOf("");
    }

    static MutableComponent literal(String text) {
        return MutableComponent.literalOf(text);
    }

    static Component nullToEmpty(@Nullable String text) {
        return text == null ? empty() : literal(text);
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.translatableOf(key, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.translatableOf(key, null, args);
    }

    static MutableComponent translatableWithFallback(String key, @Nullable String fallback) {
        return MutableComponent.translatableOf(key, fallback, new Object[0]);
    }

    static MutableComponent translatableWithFallback(String key, @Nullable String fallback, Object... args) {
        return MutableComponent.translatableOf(key, fallback, args);
    }

    static MutableComponent keybind(String name) {
        return MutableComponent.keybindOf(name);
    }
}
