/** Stand-in for Minecraft's BlockSetType: only what this mod uses; not the real library. */
package net.minecraft.world.level.block.state.properties;

/** A named set of door/trapdoor/button behaviours (wood kinds). */
public record BlockSetType(String name) {
    public static final BlockSetType OAK = new BlockSetType("oak");
    public static final BlockSetType SPRUCE = new BlockSetType("spruce");
    public static final BlockSetType BIRCH = new BlockSetType("birch");
    public static final BlockSetType ACACIA = new BlockSetType("acacia");
    public static final BlockSetType DARK_OAK = new BlockSetType("dark_oak");
    public static final BlockSetType PALE_OAK = new BlockSetType("pale_oak");
}
