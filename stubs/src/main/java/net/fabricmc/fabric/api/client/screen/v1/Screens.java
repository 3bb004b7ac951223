/** Stand-in for Fabric API's Screens: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

/** Access to a screen's parts. */
public final class Screens {
    private Screens() {
    }

    /** The screen's widgets, in the order added. */
    public static List<AbstractWidget> getWidgets(Screen screen) {
        return screen.children();
    }
}
