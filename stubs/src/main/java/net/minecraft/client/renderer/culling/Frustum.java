/** Stand-in for Minecraft's Frustum: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** The view volume; this stand-in sees everything. */
public class Frustum {
    public boolean isVisible(AABB box) {
        return true;
    }
}
