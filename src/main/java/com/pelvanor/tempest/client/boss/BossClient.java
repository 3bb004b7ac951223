/*
 * Installs the boss bar HUD and then the renderer factories for the boss entity types. Most of
 * them are SummonRenderer instances built from a model name and a scale, with a cullInflate value
 * set per type. The Ifrit and its double share the "ifrit" model, and the salamander's renderer
 * also gets a wing membrane layer. Charybdis, Zelanus and Peliod have dedicated renderer classes,
 * and boss parts get NoopRenderer.
 */
package com.pelvanor.tempest.client.boss;

import com.pelvanor.tempest.boss.BossPart;
import com.pelvanor.tempest.boss.charybdis.CharybdisBoss;
import com.pelvanor.tempest.boss.ifrit.IfritBoss;
import com.pelvanor.tempest.boss.ifrit.Salamander;
import com.pelvanor.tempest.boss.zelanus.ZelanusBoss;
import com.pelvanor.tempest.client.entity.SummonRenderer;
import com.pelvanor.tempest.client.entity.wing.WingMembraneLayer;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.renderer.entity.NoopRenderer;

/**
 * Boss client: the boss bar HUD and the boss entity renderers.
 */
public final class BossClient {
    private BossClient() {}

    public static void register() {
        BossBarHud.register();
        EntityRendererRegistry.register(IfritBoss.IFRIT, ctx -> new SummonRenderer<>(ctx,
                "ifrit", 1.0f).cullInflate(3.5));
        // The double shares the Ifrit model with a smaller cull inflation.
        EntityRendererRegistry.register(IfritBoss.IFRIT_DOUBLE, ctx -> new SummonRenderer<>(ctx,
                "ifrit", 1.0f).cullInflate(1.5));
        // The salamander carries a wing membrane layer.
        EntityRendererRegistry.register(IfritBoss.SALAMANDER, ctx -> {
            SummonRenderer<Salamander> r = new SummonRenderer<Salamander>(ctx, "salamander", 1.0f).cullInflate(1.0);
            // The layer is added inside the factory before the renderer is returned, so every
            // salamander renderer built by the registry carries it.
            r.withRenderLayer(new WingMembraneLayer<>(r));
            return r;
        });
        // Charybdis, Zelanus and Peliod use their own renderer classes instead of SummonRenderer.
        EntityRendererRegistry.register(CharybdisBoss.CHARYBDIS, CharybdisRenderer::new);
        EntityRendererRegistry.register(CharybdisBoss.MEGALODON,
                ctx -> new SummonRenderer<>(ctx, "megalodon", 4.0f).cullInflate(10.0));
        EntityRendererRegistry.register(ZelanusBoss.ZELANUS, ZelanusRenderer::new);
        EntityRendererRegistry.register(ZelanusBoss.PELIOD, PeliodRenderer::new);
        EntityRendererRegistry.register(ZelanusBoss.BROOD_CLUSTER,
                ctx -> new SummonRenderer<>(ctx, "brood_cluster", 1.0f).cullInflate(1.0));
        // Boss parts render nothing of their own.
        EntityRendererRegistry.register(BossPart.TYPE, NoopRenderer::new);
    }
}
