/** Stand-in for Minecraft's WoodType: only what this mod uses; not the real library. */
package net.minecraft.world.level.block.state.properties;

/** A named wood kind for fences, gates and signs. */
public record WoodType(String name, BlockSetType setType) {
    public static final WoodType OAK = new WoodType("oak", BlockSetType.OAK);
    public static final WoodType SPRUCE = new WoodType("spruce", BlockSetType.SPRUCE);
    public static final WoodType BIRCH = new WoodType("birch", BlockSetType.BIRCH);
    public static final WoodType ACACIA = new WoodType("acacia", BlockSetType.ACACIA);
    public static final WoodType DARK_OAK = new WoodType("dark_oak", BlockSetType.DARK_OAK);
    public static final WoodType PALE_OAK = new WoodType("pale_oak", BlockSetType.PALE_OAK);
}
