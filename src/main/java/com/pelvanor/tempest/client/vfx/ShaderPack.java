package com.pelvanor.tempest.client.vfx;

import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Whether a shader pack is in use: with one, the shader mod replaces the world's render targets,
 * so the VFX composite stays off. Asked through the shader mod's public API by reflection, since
 * that mod is optional; without it, or if the question fails, there is no pack.
 */
public final class ShaderPack {

    private ShaderPack() {
    }

    private static final String[] MODS = {"iris", "oculus"};
    private static final String API = "net.irisshaders.iris.api.v0.IrisApi";

    /** The API's instance and its query, found once; null when no shader mod is there. */
    private static Object api;
    private static Method query;
    private static boolean looked;

    public static boolean inUse() {
        if (!looked) {
            looked = true;
            find();
        }
        if (query == null) return false;
        try {
            return (Boolean) query.invoke(api);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A failing query switches the check off for the rest of the session.
            query = null;
            return false;
        }
    }

    private static void find() {
        boolean loaded = false;
        for (String mod : MODS) loaded |= FabricLoader.getInstance().isModLoaded(mod);
        if (!loaded) return;
        try {
            Class<?> type = Class.forName(API);
            api = type.getMethod("getInstance").invoke(null);
            query = type.getMethod("isShaderPackInUse");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            api = null;
            query = null;
        }
    }
}
