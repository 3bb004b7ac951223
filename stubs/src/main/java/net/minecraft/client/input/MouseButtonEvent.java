/** Stand-in for Minecraft's MouseButtonEvent: only what this mod uses; not the real library. */
package net.minecraft.client.input;

/** A mouse button event at a point on the screen (buttons: 0 left, 1 right, 2 middle). */
public record MouseButtonEvent(double x, double y, int button, int modifiers) {
    public MouseButtonEvent(double x, double y, int button) {
        this(x, y, button, 0);
    }
}
