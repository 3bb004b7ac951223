/** Stand-in for Minecraft's DeltaTracker: only what this mod uses; not the real library. */
package net.minecraft.client;

/** The partial tick between two client ticks. */
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean ignoreFreeze);

    /** The client's tracker: ticks land on whole ticks, so the partial tick is the one last set. */
    class Timer implements DeltaTracker {
        private float partialTick;
        private long ticks;

        public void advance() { ticks++; }
        public long ticks() { return ticks; }
        public void setPartialTick(float partialTick) { this.partialTick = partialTick; }

        @Override
        public float getGameTimeDeltaPartialTick(boolean ignoreFreeze) { return partialTick; }
    }
}
