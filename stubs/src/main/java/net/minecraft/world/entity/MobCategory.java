/** Stand-in for Minecraft's MobCategory: only what this mod uses; not the real library. */
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER("monster", 70, false, false),
    CREATURE("creature", 10, true, true),
    AMBIENT("ambient", 15, true, false),
    AXOLOTLS("axolotls", 5, true, false),
    UNDERGROUND_WATER_CREATURE("underground_water_creature", 5, true, false),
    WATER_CREATURE("water_creature", 5, true, false),
    WATER_AMBIENT("water_ambient", 20, true, false),
    MISC("misc", -1, true, true);

    private final String name;
    private final int max;
    private final boolean isFriendly;
    private final boolean isPersistent;

    MobCategory(String name, int max, boolean isFriendly, boolean isPersistent) {
        this.name = name;
        this.max = max;
        this.isFriendly = isFriendly;
        this.isPersistent = isPersistent;
    }

    public String getName() { return name; }
    public String getSerializedName() { return name; }
    public int getMaxInstancesPerChunk() { return max; }
    public boolean isFriendly() { return isFriendly; }
    public boolean isPersistent() { return isPersistent; }
}
