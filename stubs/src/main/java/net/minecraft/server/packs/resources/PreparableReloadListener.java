/** Stand-in for Minecraft's PreparableReloadListener: only what this mod uses; not the real library. */
package net.minecraft.server.packs.resources;

public class PreparableReloadListener {
    public static class SharedState {
    }
}
