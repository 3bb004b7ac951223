/** Stand-in for Minecraft's EntityRenderState: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.entity.state;

import com.geckolib.renderer.base.GeoRenderState;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/** What an entity looks like this frame, taken from the entity before drawing. */
public class EntityRenderState implements FabricRenderState, GeoRenderState {
    public static final int NO_OUTLINE = 0;

    public EntityType<?> entityType;
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public float eyeHeight;
    public double distanceToCameraSq;
    public boolean isInvisible;
    public boolean isDiscrete;
    public boolean displayFireAnimation;
    public int lightCoords = 0xF000F0;
    public int outlineColor = NO_OUTLINE;
    public Vec3 passengerOffset;
    public Component nameTag;
    public Vec3 nameTagAttachment;
    public float shadowRadius;
    public final List<ShadowPiece> shadowPieces = new ArrayList<>();

    public boolean appearsGlowing() {
        return outlineColor != NO_OUTLINE;
    }

    /** One block the shadow falls on. */
    public record ShadowPiece(float relativeX, float relativeY, float relativeZ, float alpha) {
    }
}
