/*
 * Draws the tamed wyvern with GeckoLib at twice model scale, plus a wing membrane layer. Each
 * frame the nested Model copies the look name, saddle flag, airborne flag, bank and pitch from the
 * entity into the render state. adjustModelBonesForRender then reads them back to pose bones. It
 * hides or shows the harness bones. In the air it tilts the body and flaps the wings; on the
 * ground it turns the head; while dying it does neither.
 */
package com.pelvanor.tempest.client.entity.beast;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.client.entity.FlightPose;
import com.pelvanor.tempest.client.entity.HeadLook;
import com.pelvanor.tempest.client.entity.wing.WingMembraneLayer;
import com.pelvanor.tempest.entity.beast.dragon.TamedWyvern;
import com.pelvanor.tempest.entity.flight.Flyers;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/**
 * The tamed wyvern: a look-keyed skin driven from synced data, tack shown when saddled,
 * a banked and pitched flight pose with flapping wings, and the wing membrane layer.
 */
public class TamedWyvernRenderer extends GeoEntityRenderer<TamedWyvern, LivingEntityRenderState> {
    /**
     * Converts degrees to radians, because bank and pitch are carried in degrees while bone
     * rotations are set in radians.
     */
    private static final float DEG = (float) (Math.PI / 180.0);

    /**
     * These tickets carry values from addAdditionalStateData to the bone pass; a key missing from
     * the state falls back to the default given at each read.
     */
    static final DataTicket<String> LOOK =
            DataTicket.create("pelvanor_tempest_tamed_wyvern_look", String.class);
    static final DataTicket<Boolean> SADDLED =
            DataTicket.create("pelvanor_tempest_tamed_wyvern_saddled", Boolean.class);
    static final DataTicket<Boolean> AIR =
            DataTicket.create("pelvanor_tempest_tamed_wyvern_air", Boolean.class);
    static final DataTicket<Float> BANK =
            DataTicket.create("pelvanor_tempest_tamed_wyvern_bank", Float.class);
    /** Nose pitch in degrees; zero on the ground. */
    static final DataTicket<Float> PITCH =
            DataTicket.create("pelvanor_tempest_tamed_wyvern_pitch", Float.class);

    /** The model's harness bones, shown only when saddled. */
    private static final String[] TACK = {"tack_saddle", "tack_bridle", "tack_rein1", "tack_rein2"};

    public TamedWyvernRenderer(EntityRendererProvider.Context ctx) {
        // Each renderer gets its own Model, so the texture cache below belongs to this renderer
        // instance.
        super(ctx, new Model());
        withScale(2.0f);
        shadowRadius = 1.5f;
        withRenderLayer(new WingMembraneLayer<>(this));
    }

    /** GeckoLib bindings. Textures are cached per look name. */
    static final class Model extends GeoModel<TamedWyvern> {
        private final Identifier model = PelvanorTempest.id("entity/tamed_wyvern");
        private final Map<String, Identifier> textures = new HashMap<>();

        @Override public Identifier getModelResource(GeoRenderState state) { return model; }

        public Identifier getTextureResource(GeoRenderState state) {
            String look = state.getOrDefaultGeckolibData(LOOK, "tan");
            // A null look becomes "tan", and each distinct name builds its identifier only once;
            // for example "tan" maps to textures/entity/tamed_wyvern/tan.png.
            return textures.computeIfAbsent(look == null ? "tan" : look,
                    name -> PelvanorTempest.id("textures/entity/tamed_wyvern/" + name + ".png"));
        }

        @Override public Identifier getAnimationResource(TamedWyvern animatable) { return model; }

        /** Push the synced look/tack and the flight bank and pitch into the render state each frame. */
        @Override
        public void addAdditionalStateData(TamedWyvern animatable, Object relatedObject, GeoRenderState state) {
            super.addAdditionalStateData(animatable, relatedObject, state);
            // If the partial tick is missing, 1.0 is used, so bank and pitch are read at the
            // end-of-tick values.
            Float partialTicks = state.getOrDefaultGeckolibData(DataTickets.PARTIAL_TICK, 1.0f);
            float t = partialTicks == null ? 1.0f : partialTicks;
            state.addGeckolibData(LOOK, animatable.lookName());
            state.addGeckolibData(SADDLED, animatable.saddled());
            state.addGeckolibData(AIR, animatable.airborne());
            state.addGeckolibData(BANK, animatable.bank(t));
            // Pitch is forced to zero on the ground, so a landed wyvern stays level even if its
            // stored X rotation is not zero.
            state.addGeckolibData(PITCH, animatable.airborne() ? animatable.getXRot(t) : 0.0f);
        }
    }

    @Override
    protected AABB getBoundingBoxForCulling(TamedWyvern entity, float partialTick) {
        // The box is widened by 6 blocks on each horizontal axis and 3 blocks vertically, so
        // spread wings still draw when the hitbox is just off-screen.
        return super.getBoundingBoxForCulling(entity, partialTick).inflate(6.0, 3.0, 6.0);
    }

    @Override
    public int getPackedOverlay(TamedWyvern animatable, Void relatedObject, float u, float partialTick) {
        // The red hurt tint shows only while hurtTime is positive and the wyvern is not dying, so
        // death frames are not tinted red.
        return OverlayTexture.pack(OverlayTexture.u(u),
                OverlayTexture.v(animatable.hurtTime > 0 && !animatable.isDeadOrDying()));
    }

    /**
     * Returning zero sets no death rotation, so the body is not rolled over as it dies.
     */
    protected float getDeathMaxRotation(GeoRenderState state) { return 0.0f; }

    /** Show the tack only when saddled; in the air bank + pitch the body and flap the wings;
     *  on the ground turn the head. */
    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots snapshots) {
        LivingEntityRenderState state = info.renderState();

        Boolean saddled = state.getOrDefaultGeckolibData(SADDLED, false);
        boolean tack = saddled != null && saddled;
        for (String id : TACK) {
            // skipRender(true) hides a bone. ifPresent leaves out any harness id the model lacks.
            snapshots.ifPresent(id, bone -> bone.skipRender(!tack));
        }

        // A dying wyvern keeps the tack visibility just set, but gets no flight or head posing.
        if (state.deathTime > 0.0f) return;

        Boolean air = state.getOrDefaultGeckolibData(AIR, false);
        if (air != null && air) {
            Float pitch = state.getOrDefaultGeckolibData(PITCH, 0.0f);
            Float bank = state.getOrDefaultGeckolibData(BANK, 0.0f);
            float bankValue = bank == null ? 0.0f : bank;
            snapshots.ifPresent("body", body -> {
                // Both values are subtracted as radians; for example, a pitch of 20 degrees lowers
                // the body's X rotation by about 0.349.
                body.setRotX(body.getRotX() - (pitch == null ? 0.0f : pitch) * DEG);
                body.setRotZ(body.getRotZ() - bankValue * DEG);
            });
            Entity entity = FlightPose.entity(info);
            if (entity != null) {
                // Bank is divided by the wyvern's bankMax to give a fraction; a bank of half of
                // bankMax passes 0.5.
                FlightPose.wings(entity, snapshots, DragonRenderer.WINGS_L, DragonRenderer.WINGS_R,
                        bankValue / (float) Flyers.TAMED_WYVERN.bankMax, true);
            }
            // Returning here keeps head tracking off while flying.
            return;
        }

        // On the ground only the head bone turns, with the same 30 and 45 limits the unicorn uses.
        HeadLook.apply(info, snapshots, "head", 30.0f, 45.0f);
    }
}
