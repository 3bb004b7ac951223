/** Stand-in for Minecraft's AttributeSupplier: only what this mod uses; not the real library. */
package net.minecraft.world.entity.ai.attributes;

public class AttributeSupplier {
    public static class Builder {
    }
}
