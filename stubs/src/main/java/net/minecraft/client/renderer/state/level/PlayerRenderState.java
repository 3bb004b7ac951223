/** Stand-in for Minecraft's PlayerRenderState: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/** The local player as the first-person renderers see it. */
public class PlayerRenderState {
    public AvatarRenderState avatarRenderState;
    public boolean isOnFire;
}
