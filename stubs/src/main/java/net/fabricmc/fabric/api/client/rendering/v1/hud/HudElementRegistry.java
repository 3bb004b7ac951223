/** Stand-in for Fabric API's HudElementRegistry: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * The HUD elements in drawing order. The game's own elements are registered first (drawing
 * nothing, like the rest of this stand-in's renderer); mods add theirs around them or replace them.
 */
public final class HudElementRegistry {
    private static final List<Identifier> ORDER = new ArrayList<>();
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    static {
        for (Identifier id : VanillaHudElements.ALL) {
            ORDER.add(id);
            ELEMENTS.put(id, (graphics, delta) -> { });
        }
        ELEMENTS.put(VanillaHudElements.PLAYER_LIST, (graphics, delta) -> Minecraft.getInstance().gui.extractTabList(graphics));
    }

    private HudElementRegistry() {
    }

    public static synchronized void addFirst(Identifier id, HudElement element) {
        insert(0, id, element);
    }

    public static synchronized void addLast(Identifier id, HudElement element) {
        insert(ORDER.size(), id, element);
    }

    public static synchronized void attachElementBefore(Identifier beforeThis, Identifier id, HudElement element) {
        insert(indexOf(beforeThis), id, element);
    }

    public static synchronized void attachElementAfter(Identifier afterThis, Identifier id, HudElement element) {
        insert(indexOf(afterThis) + 1, id, element);
    }

    /** Replaces the element {@code id} with what {@code replacer} makes of it; throws IllegalArgumentException if there is none. */
    public static synchronized void replaceElement(Identifier id, Function<HudElement, HudElement> replacer) {
        HudElement old = ELEMENTS.get(id);
        if (old == null) throw new IllegalArgumentException("no HUD element " + id);
        ELEMENTS.put(id, replacer.apply(old));
    }

    public static synchronized void removeElement(Identifier id) {
        ORDER.remove(id);
        ELEMENTS.remove(id);
    }

    /** Host side: draws every element in order. */
    public static void extractAll(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        for (HudElement e : elements()) e.extractRenderState(graphics, delta);
    }

    public static synchronized List<HudElement> elements() {
        List<HudElement> out = new ArrayList<>();
        for (Identifier id : ORDER) out.add(ELEMENTS.get(id));
        return out;
    }

    public static synchronized List<Identifier> ids() {
        return List.copyOf(ORDER);
    }

    private static int indexOf(Identifier id) {
        int i = ORDER.indexOf(id);
        if (i < 0) throw new IllegalArgumentException("no HUD element " + id);
        return i;
    }

    private static void insert(int index, Identifier id, HudElement element) {
        if (ELEMENTS.containsKey(id)) throw new IllegalArgumentException("HUD element " + id + " is already registered");
        ORDER.add(index, id);
        ELEMENTS.put(id, element);
    }
}
