/*
 * Binds each phantom and cryptid entity type to a factory that builds an OtherworldMobRenderer
 * from the renderer context, passing name, look getter, default look, cull inflation, lean flag,
 * head pitch and yaw limits, shadow radius and model scale in that order.
 */
package com.pelvanor.tempest.client.entity.otherworld;

import com.pelvanor.tempest.entity.cryptid.CryptidFox;
import com.pelvanor.tempest.entity.cryptid.CryptidHare;
import com.pelvanor.tempest.entity.cryptid.Cryptids;
import com.pelvanor.tempest.entity.phantom.PhantomCommander;
import com.pelvanor.tempest.entity.phantom.PhantomSoldier;
import com.pelvanor.tempest.entity.phantom.Phantoms;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;

/** Registers the Otherworld mob renderers (phantoms + cryptids). */
public final class OtherworldMobRenderers {
    private OtherworldMobRenderers() {
    }

    public static void register() {
        // Phantoms lean (speed tilt) + bank (turn roll) on their `body` bone; cryptids don't.
        EntityRendererRegistry.register(Phantoms.SOLDIER,
                ctx -> new OtherworldMobRenderer<>(ctx, "phantom_soldier", PhantomSoldier::look, "shade", 1.4, true,  35F, 50F, 0.35f, 1.0f));
        // Cull 0.6 grows the culling box by 0.6 blocks per side at entity scale 1, against the
        // soldier's 1.4.
        EntityRendererRegistry.register(Phantoms.COMMANDER,
                ctx -> new OtherworldMobRenderer<>(ctx, "phantom_commander", PhantomCommander::look, "slate", 0.6, true, 35F, 50F, 0.4f, 1.0f));

        // Model scale 0.5 is not 1.0, so the constructor calls withScale and draws cryptids at
        // half size.
        EntityRendererRegistry.register(Cryptids.FOX,
                ctx -> new OtherworldMobRenderer<>(ctx, "cryptid_fox", CryptidFox::look, "void", 1.2, false, 30F, 45F, 0.5f, 0.5f));
        EntityRendererRegistry.register(Cryptids.HARE,
                ctx -> new OtherworldMobRenderer<>(ctx, "cryptid_hare", CryptidHare::look, "ash", 0.6, false, 30F, 45F, 0.5f, 0.5f));
    }
}
