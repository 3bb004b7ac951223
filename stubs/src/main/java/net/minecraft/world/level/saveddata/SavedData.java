/** Stand-in for Minecraft's SavedData: only what this mod uses; not the real library. */
package net.minecraft.world.level.saveddata;

/** Data a level keeps across saves; it notes when it has changed. */
public abstract class SavedData {
    private boolean dirty;

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }
}
