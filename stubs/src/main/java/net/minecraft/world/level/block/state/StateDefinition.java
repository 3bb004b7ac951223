/** Stand-in for Minecraft's StateDefinition: only what this mod uses; not the real library. */
package net.minecraft.world.level.block.state;

public class StateDefinition {
    public static class Builder<T, U> {
    }
}
