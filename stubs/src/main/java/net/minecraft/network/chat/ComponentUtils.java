/** Stand-in for Minecraft's ComponentUtils: only what this mod uses; not the real library. */
package net.minecraft.network.chat;

import java.util.Collection;

public final class ComponentUtils {
    private ComponentUtils() {
    }

    public static MutableComponent formatList(Collection<? extends Component> items, Component separator) {
        MutableComponent out = Component.empty();
        boolean first = true;
        for (Component c : items) {
            if (!first) out.append(separator);
            out.append(c);
            first = false;
        }
        return out;
    }
}
