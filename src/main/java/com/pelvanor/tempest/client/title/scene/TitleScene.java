package com.pelvanor.tempest.client.title.scene;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.pelvanor.tempest.PelvanorTempest;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.GraphicsPreset;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.joml.Matrix3x2f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The backdrop behind the title menu: a baked scene meshed once on a worker thread and then
 * flown over, blended over the panorama.
 *
 * Everything degrades to the panorama, and every failure keeps it - the title screen must never
 * hang on this.
 */
public final class TitleScene {
    /**
     * Logs every first failure, as a warning for a missing scene and as an error otherwise.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Where the baked scene lives. */
    public static final Identifier RESOURCE = PelvanorTempest.id("title/scene.bin");

    /** Fade-in after the mesh is ready, so it doesn't pop. */
    private static final float FADE_SECONDS = 1.5F;

    /**
     * Read on every frame, so switching it takes effect on the next frame without a reload.
     */
    public enum Mode {
        AUTO, // off on fast, on above
        ON,
        OFF
    }

    /** Chosen by the user or the harness. */
    public static volatile Mode mode = Mode.AUTO;

    /**
     * IDLE goes to LOADING goes to READY; release drops READY back to IDLE. FAILED is left only
     * through the harness reset.
     */
    private enum State { IDLE, LOADING, READY, FAILED }

    private static State state = State.IDLE;
    private static @Nullable CompletableFuture<Loaded> loading;
    private static @Nullable SceneRenderer renderer;
    /** The model set the mesh was built from; a change means the models were reloaded. */
    private static @Nullable BlockStateModelSet meshedWith;
    /** Why it failed, for the harness. */
    private static @Nullable String failure;
    /**
     * Millis when READY was entered; the fade-in counts from here.
     */
    private static long readyAt;
    /** Millis at scene start, for the orbit clock. */
    private static long clockStart = -1;
    /**
     * Keeps the tick listener from being registered more than once.
     */
    private static boolean hooked;

    /** Harness levers (TitleSceneClientTest only). */
    private static @Nullable Path testSource;
    private static @Nullable Float frozen;
    private static boolean testFail;

    private record Loaded(SceneData data, ScenePath path, SceneMesher.Result mesh, long ms) {}

    private TitleScene() {}

    /** The user's say-so, before anything else. */
    public static boolean wanted() {
        Minecraft mc = Minecraft.getInstance();
        return switch (mode) {
            case AUTO -> mc.options.graphicsPreset().get() != GraphicsPreset.FAST;
            case ON -> true;
            case OFF -> false;
        };
    }

    /**
     * Paints the backdrop. Never throws and always leaves something on screen: the panorama is
     * drawn unless the scene is fully faded in, and the scene is blended over it once it can
     * render. If it can't (still loading, torn down, failed, throws) the panorama carries the
     * whole frame.
     */
    public static void extract(GuiGraphicsExtractor g, int width, int height, Runnable panorama) {
        // These defaults mean a throw before the renderer answers leaves alpha 0 and no view, so
        // the panorama is drawn.
        float alpha = 0;
        GpuTextureView view = null;
        try {
            alpha = prepare();
            if (alpha > 0) {
                Minecraft mc = Minecraft.getInstance();
                RenderTarget target = mc.gameRenderer.mainRenderTarget();
                float f = phase();
                float time = clock();
                // Alpha is above 0 only in READY, and READY is only entered with a renderer set.
                view = renderer.render(target.width, target.height, f, time);
            }
        } catch (Throwable t) {
            fail("draw", t);
            alpha = 0;
        }
        // The scene covers the panorama only at full opacity; during the fade both are drawn.
        if (alpha < 1 || view == null) panorama.run();
        if (view != null && alpha > 0) {
            // v runs from 1 to 0, so the rendered image is flipped vertically when it is blitted.
            g.guiRenderState.addBlitToCurrentLayer(new BlitRenderState(RenderPipelines.GUI_TEXTURED,
                    TextureSetup.singleTexture(view,
                            RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR)),
                    new Matrix3x2f(g.pose()), 0, 0, width, height,
                    0, 1, 1, 0, ARGB.white(alpha), null));
        }
    }

    /** State machine enterable every frame: returns blend alpha, 0 + kick-off work when not ready. */
    private static float prepare() {
        hook();
        if (!wanted()) return 0;
        // Once FAILED, the forced failure is not raised again until the lever is cleared.
        if (testFail && state != State.FAILED && failOnce()) return 0;
        Minecraft mc = Minecraft.getInstance();
        switch (state) {
            case IDLE -> start(mc);
            case LOADING -> {
                if (loading != null && loading.isDone()) {
                    // A failed worker makes join throw; extract catches it and fails with "draw",
                    // and fail unwraps the cause so a missing resource still only warns.
                    Loaded l = loading.join();
                    loading = null;
                    // The mesher result is closed on every way out of this block, including the
                    // rebuild; the renderer is built from it inside the block.
                    try (SceneMesher.Result mesh = l.mesh()) {
                        // The models were reloaded while the worker was meshing; build again.
                        if (mesh.models() != mc.getModelManager().getBlockStateModelSet()) {
                            start(mc);
                            return 0;
                        }
                        renderer = new SceneRenderer(l.data(), l.path(), mesh);
                        meshedWith = mesh.models();
                    }
                    state = State.READY;
                    readyAt = Util.getMillis();
                    LOGGER.info("Title scene ready: {} quads, {} ms ({})",
                            renderer.quads(), l.ms(), l.data().info);
                }
            }
            case READY -> {
                // Identity check: a model reload swaps in a new set object.
                if (meshedWith != mc.getModelManager().getBlockStateModelSet()) {
                    release();
                    start(mc);
                    return 0;
                }
                // The harness gets full opacity at once, with no fade.
                if (frozen != null) return 1;
                // 750 ms after READY gives 750 / 1500 = 0.5.
                return Mth.clamp((Util.getMillis() - readyAt) / (FADE_SECONDS * 1000f), 0, 1);
            }
            case FAILED -> {}
        }
        return 0;
    }

    /** The harness's forced failure; once failed, it isn't forced again. */
    private static boolean failOnce() {
        fail("draw (test)", new IllegalStateException("forced by the test"));
        return true;
    }

    private static void start(Minecraft mc) {
        state = State.LOADING;
        // Read once here, so the worker uses the source chosen at start even if the lever changes
        // meanwhile.
        Path test = testSource;
        long t0 = Util.getMillis();
        // Any exception in the worker comes back wrapped in a CompletionException when joined.
        loading = CompletableFuture.supplyAsync(() -> {
            try {
                SceneData data;
                if (test != null) {
                    try (InputStream in = Files.newInputStream(test)) { data = SceneData.read(in); }
                } else {
                    Optional<Resource> res = mc.getResourceManager().getResource(RESOURCE);
                    // Missing is what lets fail log a warning instead of an error.
                    if (res.isEmpty()) throw new Missing();
                    try (InputStream in = res.get().open()) { data = SceneData.read(in); }
                }
                ScenePath path = new ScenePath();
                path.fit(data);
                SceneMesher.Result mesh = SceneMesher.build(data, path);
                return new Loaded(data, path, mesh, Util.getMillis() - t0);
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, Util.backgroundExecutor());
    }

    private static float phase() {
        if (frozen != null) return frozen;
        // One orbit every 150 s: a clock of 225 s gives phase 0.5.
        return Mth.positiveModulo(clock() / 150f, 1);
    }

    private static float clock() {
        // A frozen phase maps back to seconds on the same 150 s orbit.
        if (frozen != null) return frozen * 150f;
        long now = Util.getMillis();
        // Set on the first call and never reset.
        if (clockStart < 0) clockStart = now;
        // Wrap so the float seconds keep their precision.
        return ((now - clockStart) % 6_000_000L) / 1000f;
    }

    private static final class Missing extends IllegalStateException {
        Missing() { super("no " + RESOURCE + " (bake it with TitleSceneClientTest and tools/title_scene.py)"); }
    }

    /** A missing scene only warns - the scene is optional. */
    private static void fail(String what, Throwable t) {
        // Only the unwrapped cause is checked for Missing; the full throwable is logged and
        // recorded.
        Throwable cause = t instanceof CompletionException && t.getCause() != null ? t.getCause() : t;
        // Logs only the first failure; later calls just update the recorded reason.
        if (state != State.FAILED) {
            if (cause instanceof Missing) LOGGER.warn("Title scene: {}; the panorama shows instead", cause.getMessage());
            else LOGGER.error("The title scene failed to {}; the panorama stays for this session", what, t);
        }
        state = State.FAILED;
        failure = what + ": " + t;
        // Swallowed so fail never throws out of the catch in extract.
        try { release(); } catch (Throwable ignored) {}
    }

    public static void release() {
        if (renderer != null) renderer.close();
        renderer = null;
        meshedWith = null;
        if (state == State.READY) state = State.IDLE; // failed and loading stay as they are
    }

    private static void hook() {
        if (hooked) return;
        hooked = true;
        // Only frees the renderer; the state goes to IDLE, and the next menu frame starts a
        // rebuild.
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // Entering a world frees the mesh; the menu rebuilds it in the background.
            if (mc.level != null && renderer != null) release();
        });
    }

    // --- Harness levers ----------------------------------------------------------------

    /** Aim the next load at a baked file; {@code null} back to the shipped resource. */
    public static void testSource(@Nullable Path file) {
        testSource = file;
        testReset();
    }

    /** Pin (a phase in 0..1) or free (null) the camera - and the clock with it. */
    public static void freezeAt(@Nullable Float f) { frozen = f; }

    /** Force a failure on the next draw, to prove the panorama takes over. */
    public static void testFail(boolean fail) {
        testFail = fail;
        if (!fail) testReset();
    }

    private static void testReset() {
        release();
        // Nothing will join this future any more, so its mesh is closed when it completes. A
        // future that fails has no mesh to close.
        if (loading != null) loading.thenAccept(l -> l.mesh().close());
        loading = null;
        state = State.IDLE;
        failure = null;
    }

    public static boolean ready() { return state == State.READY && renderer != null; }
    public static boolean failed() { return state == State.FAILED; }
    public static String status() {
        // Whole megabytes, rounded down.
        return state + (failure != null ? " (" + failure + ")" : "")
                + (renderer != null ? ", " + renderer.quads() + " quads, "
                    + renderer.gpuBytes() / (1024 * 1024) + " MB on the GPU" : "");
    }

    /**
     * How far the camera at phase {@code f} sits above the tallest terrain under it. NaN while
     * there is no renderer.
     */
    public static float clearance(float f) {
        if (renderer == null) return Float.NaN;
        Vector3f cam = renderer.camera(f);
        SceneData d = renderer.data();
        // Floor rather than a cast, so negative coordinates pick the right block.
        int top = d.topAt(Mth.floor(cam.x), Mth.floor(cam.z));
        return cam.y - top;
    }
}
