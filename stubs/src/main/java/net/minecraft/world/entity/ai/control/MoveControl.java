/** Stand-in for Minecraft's MoveControl: only what this mod uses; not the real library. */
package net.minecraft.world.entity.ai.control;

public class MoveControl<T> {
    public static class Operation {
    }
}
