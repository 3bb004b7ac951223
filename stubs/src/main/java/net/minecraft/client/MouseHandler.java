/** Stand-in for Minecraft's MouseHandler: only what this mod uses; not the real library. */
package net.minecraft.client;

public class MouseHandler {
    private double accumulatedDX;
    private double accumulatedDY;

    /** Turns the player by the mouse movement gathered since the last frame. */
    public void turnPlayer(double frameTime) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && (accumulatedDX != 0 || accumulatedDY != 0)) {
            mc.player.setYRot(mc.player.getYRot() + (float) accumulatedDX * 0.15F);
            mc.player.setXRot(Math.max(-90.0F, Math.min(90.0F, mc.player.getXRot() + (float) accumulatedDY * 0.15F)));
        }
        accumulatedDX = 0;
        accumulatedDY = 0;
    }

    public void move(double dx, double dy) {
        accumulatedDX += dx;
        accumulatedDY += dy;
    }
}
