package com.pelvanor.tempest.client.entity.npc;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.client.entity.HeadLook;
import com.pelvanor.tempest.entity.npc.VillageNpc;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Renderer for {@link VillageNpc}. Each look has its own model, texture and
 * animation file, resolved by convention:
 * {@code entity/npc/<id>_<look>} for model and animations and
 * {@code textures/entity/npc/<id>_<look>.png} for the texture.
 */
public class NpcRenderer<T extends VillageNpc> extends GeoEntityRenderer<T, LivingEntityRenderState> {

    /** Degree→radian factor; bone rotations are stored in radians. */
    private static final float DEG = (float) (Math.PI / 180.0);

    /** Per-look render state so one model swaps model/texture/animation files. */
    static final DataTicket<Integer> LOOK = DataTicket.create("pelvanor_tempest_npc_look", Integer.class);

    /**
     * Builds a renderer for {@code looks} look variants of the NPC {@code id}, drawn at {@code scale}.
     */
    public NpcRenderer(EntityRendererProvider.Context ctx, String id, int looks, float scale) {
        // looks must be at least 1; with 0 the arrays are empty and every lookup throws.
        super(ctx, new LookModel<>(id, looks));
        withScale(scale);
    }

    /**
     * One model, texture and animation set per look; the active look is carried
     * through the {@link #LOOK} ticket.
     */
    static final class LookModel<T extends VillageNpc> extends GeoModel<T> {
        private final Identifier[] models;
        private final Identifier[] textures;
        private final Identifier[] anims;

        LookModel(String id, int looks) {
            models = new Identifier[looks];
            textures = new Identifier[looks];
            anims = new Identifier[looks];
            // Look indices start at 0: with looks = 3 the files are <id>_0, <id>_1 and <id>_2.
            for (int k = 0; k < looks; k++) {
                String name = id + "_" + k;
                models[k] = PelvanorTempest.id("entity/npc/" + name);
                textures[k] = PelvanorTempest.id("textures/entity/npc/" + name + ".png");
                // The model and animations use the same path; only the resource kind tells them
                // apart.
                anims[k] = PelvanorTempest.id("entity/npc/" + name);
            }
        }

        private int look(GeoRenderState state) {
            // With no ticket or a null value, look 0 is used. The clamp keeps an out-of-range look
            // on the last file, so look 5 with 3 looks gives 2.
            Integer k = state.getOrDefaultGeckolibData(LOOK, 0);
            return Mth.clamp(k == null ? 0 : k, 0, models.length - 1);
        }

        @Override
        public Identifier getModelResource(GeoRenderState state) {
            return models[look(state)];
        }

        public Identifier getTextureResource(GeoRenderState state) {
            return textures[look(state)];
        }

        @Override
        public Identifier getAnimationResource(T animatable) {
            // The animation is read from the entity rather than the render state, so it is clamped
            // the same way to stay in step with the model and texture.
            return anims[Mth.clamp(animatable.look(), 0, anims.length - 1)];
        }

        @Override
        public void addAdditionalStateData(T animatable, Object relatedObject, GeoRenderState state) {
            super.addAdditionalStateData(animatable, relatedObject, state);
            // Without this ticket every look would render as look 0.
            state.addGeckolibData(LOOK, animatable.look());
        }
    }

    /** Red hurt tint while {@code hurtTime > 0}. */
    @Override
    public int getPackedOverlay(T animatable, Void relatedObject, float u, float partialTick) {
        // The tint also shows while dying, since only hurtTime is checked.
        return OverlayTexture.pack(OverlayTexture.u(u),
                OverlayTexture.v(animatable.hurtTime > 0));
    }

    /**
     * Applies the shared head-look clamp to the {@code head} bone (see {@link HeadLook}).
     */
    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots snapshots) {
        LivingEntityRenderState state = info.renderState();
        // Returning early also skips HeadLook, so the head keeps its animated pose.
        if (state.deathTime > 0F) return; // no head tracking once dying
        HeadLook.apply(info, snapshots, "head", 40.0F, 55.0F);
    }
}
