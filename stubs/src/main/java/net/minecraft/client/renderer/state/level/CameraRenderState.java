/** Stand-in for Minecraft's CameraRenderState: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

/** The camera as the renderers see it this frame. */
public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public Quaternionf orientation = new Quaternionf();
    public boolean isFirstPerson = true;
    public boolean initialized;
}
