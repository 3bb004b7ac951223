package com.pelvanor.tempest.client.boss;

import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;
import com.pelvanor.tempest.boss.charybdis.Charybdis;
import com.pelvanor.tempest.client.entity.SummonRenderer;
import com.pelvanor.tempest.client.vfx.VfxClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

/**
 * Charybdis renderer. The root bone is tilted to match the body's pitch and bank.
 */
public class CharybdisRenderer extends SummonRenderer<Charybdis> {

    /** Rise age at which each entity was first checked for rendering, independent of drawing. */
    public static final Map<Integer, Integer> FIRST_SEEN = new ConcurrentHashMap<>();

    /** Rise age at which each entity was first actually drawn. */
    public static final Map<Integer, Integer> FIRST_DRAWN = new ConcurrentHashMap<>();

    public CharybdisRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, "charybdis", 8.0f);
        // Widen the culling box so the large model isn't culled while still on screen.
        cullInflate(72);
    }

    /**
     * Converts degrees to radians. Body pitch and bank are multiplied by this before being applied
     * to the bone, so 30 degrees becomes about 0.524 rad.
     */
    private static final float DEG = (float) (Math.PI / 180.0);

    @Override
    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots snapshots) {
        super.adjustModelBonesForRender(info, snapshots);
        Long id = info.getGeckolibData(DataTickets.ANIMATABLE_INSTANCE_ID);
        ClientLevel level = Minecraft.getInstance().level;
        // Bail out without touching the bones when the instance id is missing, no level is loaded,
        // or the id no longer maps to a Charybdis.
        if (id == null || level == null || !(level.getEntity(id.intValue()) instanceof Charybdis c)) return;
        float pitch = c.bodyPitch();
        float bank = c.bodyBank();
        if (pitch == 0f && bank == 0f) return;             // level flight: leave the animation untouched
        // A NaN or infinite angle would poison the root bone's rotation for the whole model, so
        // the tilt is skipped for that frame.
        if (!Float.isFinite(pitch) || !Float.isFinite(bank)) return;
        snapshots.ifPresent("root", s -> {
            // The tilt is layered onto the animation's own root rotation rather than replacing it.
            // Pitch is subtracted on X, and bank is added on Z.
            s.setRotX(s.getRotX() - pitch * DEG);
            s.setRotZ(s.getRotZ() + bank * DEG);
        });
    }

    /** Ticks since his Rise effect started. */
    public static int riseAge(Charybdis c) {
        return VfxClient.ageFor("CharybdisFx$Rise", c.getId());
    }

    @Override
    public boolean shouldRender(Charybdis entity, Frustum frustum, double camX, double camY, double camZ, float partialTick) {
        int age = riseAge(entity);
        // Recorded before the invisibility check so the first check is logged even while hidden.
        // putIfAbsent keeps only the earliest age per entity id.
        FIRST_SEEN.putIfAbsent(entity.getId(), age);
        if (entity.isInvisible()) return false;
        boolean drawn = super.shouldRender(entity, frustum, camX, camY, camZ, partialTick);
        // Only a frame that passes culling counts as drawn.
        if (drawn) FIRST_DRAWN.putIfAbsent(entity.getId(), age);
        return drawn;
    }
}
