/*
 * Registers the mod's built-in resource pack with Fabric when register is called, enabled by
 * default and shown under a literal display name.
 */
package com.pelvanor.tempest.client;

import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.fabric.api.resource.v1.pack.PackActivationType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * The Tempest look, shipped as a Fabric built-in resource pack that is enabled
 * by default.
 */
public final class TempestLookPack {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("pelvanor_tempest", "tempest_look");
    /**
     * String form of ID, namespace and path joined by a colon.
     */
    public static final String PACK_ID = ID.toString();

    private TempestLookPack() {
    }

    static void register() {
        // orElseThrow stops registration with an exception if no mod with this id is loaded, since
        // the pack is sourced from that container.
        ModContainer mod = FabricLoader.getInstance().getModContainer("pelvanor_tempest").orElseThrow();

        // A false result means the pack was not registered; this only logs to standard error and
        // lets startup continue.
        if (!ResourceLoader.registerBuiltinPack(ID,
                mod,
                Component.literal("Pelvanor: Tempest look"),
                PackActivationType.DEFAULT_ENABLED)) {
            System.err.println("[pelvanor_tempest] the Tempest look pack could not be registered");
        }
    }
}
