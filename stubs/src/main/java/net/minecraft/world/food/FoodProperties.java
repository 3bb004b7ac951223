/** Stand-in for Minecraft's FoodProperties: only what this mod uses; not the real library. */
package net.minecraft.world.food;

public class FoodProperties {
    public static class Builder {
    }
}
