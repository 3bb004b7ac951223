/** Stand-in for Minecraft's MouseButtonEvent: only what this mod uses; not the real library. */
package net.minecraft.client.input;

/** A mouse button event at a point on the screen (buttons: 1 left, 2 middle, 3 right). */
public record MouseButtonEvent(double x, double y, int button, int modifiers) {
    public MouseButtonEvent(double x, double y, int button) {
        this(x, y, button, 0);
    }
}
