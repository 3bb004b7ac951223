package com.pelvanor.tempest.client.boss;

import com.pelvanor.tempest.boss.zelanus.Zelanus;
import com.pelvanor.tempest.client.entity.SummonRenderer;
import com.pelvanor.tempest.client.vfx.VfxClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class ZelanusRenderer extends SummonRenderer<Zelanus> {

    /** Form age at which each entity was first checked for rendering, independent of drawing. */
    public static final Map<Integer, Integer> FIRST_SEEN = new ConcurrentHashMap<>();

    /** Form age at which each entity was first actually drawn. */
    public static final Map<Integer, Integer> FIRST_DRAWN = new ConcurrentHashMap<>();

    public ZelanusRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, "zelanus", 1.0f);
        // Widen the culling box beyond the 1-block base size.
        cullInflate(4);
    }

    /** Ticks since Zelanus's form effect started. */
    public static int formAge(Zelanus z) {
        // The effect name string must match the one the form effect was spawned under, or no age
        // is found for this entity.
        return VfxClient.ageFor("ZelanusFx$ZelanusForm", z.getId());
    }

    @Override
    public boolean shouldRender(Zelanus entity, Frustum frustum, double camX, double camY, double camZ, float partialTick) {
        int age = formAge(entity);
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
