/** Stand-in for Minecraft's AvatarRenderState: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.animal.parrot.Parrot;

/** A player-like entity's render state. */
public class AvatarRenderState extends HumanoidRenderState {
    /**
     * Unlike Minecraft's state, this one holds no skin, so renderers here cannot read one from it.
     */
    public int id;
    public boolean showHat = true;
    public boolean showJacket = true;
    public boolean showLeftPants = true;
    public boolean showRightPants = true;
    public boolean showLeftSleeve = true;
    public boolean showRightSleeve = true;
    public boolean showCape = true;
    public float fallFlyingTimeInTicks;
    public boolean shouldApplyFlyingYRot;
    public float flyingYRot;
    public Component scoreText;
    public Parrot.Variant parrotOnLeftShoulder;
    public Parrot.Variant parrotOnRightShoulder;
    public boolean isSpectator;
    public boolean showExtraEars;
    public int arrowCount;
    public int stingerCount;
    public float capeFlap;
    public float capeLean;
    public float capeLean2;
    public final ItemStackRenderState heldOnHead = new ItemStackRenderState();
}
