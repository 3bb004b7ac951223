/** Stand-in for Minecraft's MouseHandler: only what this mod uses; not the real library. */
package net.minecraft.client;

public class MouseHandler {
    private double accumulatedDX;
    private double accumulatedDY;

    /** Turns the player by the mouse movement gathered since the last frame. */
    public void turnPlayer(double frameTime) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && (accumulatedDX != 0 || accumulatedDY != 0)) {
            mc.player.turn(accumulatedDX, accumulatedDY);
        }
        accumulatedDX = 0;
        accumulatedDY = 0;
    }

    public void move(double dx, double dy) {
        accumulatedDX += dx;
        accumulatedDY += dy;
    }
}
