/** Stand-in for Minecraft's PreparableReloadListener: only what this mod uses; not the real library. */
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    /** What a reload hands its listeners. */
    class SharedState {
        private final ResourceManager resourceManager;

        public SharedState(ResourceManager resourceManager) {
            this.resourceManager = resourceManager;
        }

        public ResourceManager resourceManager() {
            return resourceManager;
        }
    }
}
