/** Stand-in for Minecraft's NbtAccounter: only what this mod uses; not the real library. A size limit for reading. */
package net.minecraft.nbt;

public final class NbtAccounter {
    private final long quota;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    public long quota() {
        return quota;
    }
}
