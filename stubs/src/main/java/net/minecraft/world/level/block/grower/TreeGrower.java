/** Stand-in for Minecraft's TreeGrower: only what this mod uses; not the real library. */
package net.minecraft.world.level.block.grower;

/** A named kind of tree a sapling grows into. */
public final class TreeGrower {
    public static final TreeGrower OAK = new TreeGrower("oak");
    public static final TreeGrower SPRUCE = new TreeGrower("spruce");

    private final String name;

    public TreeGrower(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
