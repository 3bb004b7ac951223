package com.pelvanor.tempest.client.boss;

import com.pelvanor.tempest.boss.zelanus.Peliod;
import com.pelvanor.tempest.client.entity.SummonRenderer;
import com.pelvanor.tempest.client.vfx.VfxClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class PeliodRenderer extends SummonRenderer<Peliod> {

    /** Rise age at which each entity was first checked for rendering, independent of drawing. */
    public static final Map<Integer, Integer> FIRST_SEEN = new ConcurrentHashMap<>();

    /** Rise age at which each entity was first actually drawn. */
    public static final Map<Integer, Integer> FIRST_DRAWN = new ConcurrentHashMap<>();

    public PeliodRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, "peliod", 2.0f);
        // Widen the culling box beyond the 2-block base size.
        cullInflate(8);
    }

    /** Ticks since Peliod's Rise effect started. */
    public static int riseAge(Peliod p) {
        // The effect name string must match the one the Rise effect was spawned under, or no age
        // is found for this entity.
        return VfxClient.ageFor("ZelanusFx$PeliodRise", p.getId());
    }

    @Override
    public boolean shouldRender(Peliod entity, Frustum frustum, double camX, double camY, double camZ, float partialTick) {
        int age = riseAge(entity);
        // Logged before the invisibility check. putIfAbsent keeps the first age seen for each
        // entity id.
        FIRST_SEEN.putIfAbsent(entity.getId(), age);
        if (entity.isInvisible()) return false;
        boolean drawn = super.shouldRender(entity, frustum, camX, camY, camZ, partialTick);
        // Only set once culling lets the entity through, so this can lag behind FIRST_SEEN.
        if (drawn) FIRST_DRAWN.putIfAbsent(entity.getId(), age);
        return drawn;
    }
}
