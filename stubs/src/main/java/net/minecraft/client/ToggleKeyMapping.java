/** Stand-in for Minecraft's ToggleKeyMapping: only what this mod uses; not the real library. */
package net.minecraft.client;

import java.util.function.BooleanSupplier;

/** A key mapping that can latch (sneak, sprint). */
public class ToggleKeyMapping extends KeyMapping {
    private final BooleanSupplier needsToggle;

    public ToggleKeyMapping(String name, int keyCode, Category category, BooleanSupplier needsToggle) {
        super(name, keyCode, category);
        this.needsToggle = needsToggle;
    }

    @Override
    public void setDown(boolean down) {
        if (needsToggle.getAsBoolean()) {
            if (down) super.setDown(!isDown());
        } else {
            super.setDown(down);
        }
    }
}
