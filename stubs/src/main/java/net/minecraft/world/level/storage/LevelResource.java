/** Stand-in for Minecraft's LevelResource: only what this mod uses; not the real library. */
package net.minecraft.world.level.storage;

public class LevelResource {
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");

    private final String id;

    public LevelResource(String id) {
        this.id = id;
    }

    /** The folder's name inside the world's save. */
    public String id() {
        return id;
    }
}
