package com.pelvanor.tempest.client.vfx;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.pelvanor.tempest.PelvanorTempest;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.feature.CustomFeatureRenderer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Lets the skill visuals work in front of water and glass.
 *
 * <p>When a visual was submitted last frame, the translucent terrain, the sky
 * work and the effects are held back and played afterwards in their own passes,
 * with copies of the scene's colour and depth taken before and after the
 * translucent blocks go in, and of the depth once the clouds are in. Those copies
 * are registered as textures so the visuals can sample them. The composite stays
 * off while improved transparency or a shader pack is in use.
 */
public final class VfxComposite {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * the depth of the scene with no water or glass in it; what a visual needs to
     * draw behind them
     */
    public static final Identifier OPAQUE_DEPTH = PelvanorTempest.id("vfx_scene/opaque_depth");

    /**
     * the depth of the scene once the translucent blocks are in it; what a visual
     * needs to draw in front of them
     */
    public static final Identifier SCENE_DEPTH = PelvanorTempest.id("vfx_scene/scene_depth");
    public static final Identifier BEFORE_COLOR = PelvanorTempest.id("vfx_scene/before_color");
    public static final Identifier AFTER_COLOR = PelvanorTempest.id("vfx_scene/after_color");
    public static final Identifier SKY_DEPTH = PelvanorTempest.id("vfx_scene/sky_depth");

    /** registered textures that point at the snapshot targets' textures */
    private static final SceneTexture OPAQUE_D = new SceneTexture();
    private static final SceneTexture SCENE_D = new SceneTexture();
    private static final SceneTexture BEFORE_C = new SceneTexture();
    private static final SceneTexture AFTER_C = new SceneTexture();
    private static final SceneTexture SKY_D = new SceneTexture();

    private static @Nullable TextureTarget before;
    private static @Nullable TextureTarget after;
    /** the scene's depth once the translucent blocks and the clouds are both in it */
    private static @Nullable TextureTarget skies;
    private static boolean registered;
    private static boolean broken;
    private static boolean used;
    private static boolean deferring;
    private static boolean ours;

    public enum Stage {TERRAIN, EFFECTS, SKY}

    /** translucent terrain work, held back while deferring */
    private static final List<Consumer<RenderPass>> TERRAIN = new ArrayList<>();

    /** clouds and weather work, held back while deferring */
    private static final List<Consumer<RenderPass>> SKY = new ArrayList<>();

    /** visuals drawn on top of the scene, in front of the water and the glass */
    private static final List<Consumer<RenderPass>> EFFECTS = new ArrayList<>();

    private VfxComposite() {
    }

    /**
     * registers the scene textures once and (re)builds the snapshot targets
     * whenever the main target's size changes
     */
    static void ensure() {
        // A failure turns the composite off for the rest of the session, and nothing in this class
        // clears the flag again.
        if (broken) return;
        try {
            RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
            // Without both of the main target's textures there is nothing to size or copy from, so
            // setup waits for a later call.
            if (main == null || main.getColorTexture() == null || main.getDepthTexture() == null)
                return;

            // The five textures are registered only once; after that they are re-pointed at the
            // new targets rather than registered again.
            if (!registered) {
                TextureManager tm = Minecraft.getInstance().getTextureManager();
                tm.register(OPAQUE_DEPTH, OPAQUE_D);
                tm.register(SCENE_DEPTH, SCENE_D);
                tm.register(BEFORE_COLOR, BEFORE_C);
                tm.register(AFTER_COLOR, AFTER_C);
                tm.register(SKY_DEPTH, SKY_D);
                registered = true;
            }

            // All three targets are rebuilt together, so checking only the first one's size covers
            // the other two.
            if (before == null || before.width != main.width || before.height != main.height) {
                if (before != null) before.destroyBuffers();
                if (after != null) after.destroyBuffers();
                if (skies != null) skies.destroyBuffers();
                // Matching the main target's formats and size lets the colour and depth copies go
                // straight across.
                before = new TextureTarget("pelvanor_tempest vfx before translucent",
                        main.width, main.height,
                        main.getColorTexture().getFormat(), main.getDepthTexture().getFormat());
                after = new TextureTarget("pelvanor_tempest vfx after translucent",
                        main.width, main.height,
                        main.getColorTexture().getFormat(), main.getDepthTexture().getFormat());
                skies = new TextureTarget("pelvanor_tempest vfx after clouds",
                        main.width, main.height,
                        main.getColorTexture().getFormat(), main.getDepthTexture().getFormat());
                // point the registered textures at the new targets
                SKY_D.set(skies.getDepthTexture(), skies.getDepthTextureView());
                // The opaque depth comes from the copy taken before the translucent blocks are
                // drawn.
                OPAQUE_D.set(before.getDepthTexture(), before.getDepthTextureView());
                BEFORE_C.set(before.getColorTexture(), before.getColorTextureView());
                SCENE_D.set(after.getDepthTexture(), after.getDepthTextureView());
                AFTER_C.set(after.getColorTexture(), after.getColorTextureView());
            }
        } catch (RuntimeException e) {
            fail("set up", e);
        }
    }

    /** whether the composite can be used right now */
    static boolean available() {
        // Setup has succeeded at least once only when it both registered the textures and built
        // the first target.
        return !broken && registered && before != null
                && !Minecraft.getInstance().options.improvedTransparency().get()
                && !ShaderPack.inUse();
    }

    /** a visual is being submitted this frame, so the composite is worth setting up for it */
    public static void markUsed() {
        used = true;
    }

    /**
     * clears the held-back work and decides, from what was submitted since the
     * last call, whether this frame defers its passes
     */
    public static void begin() {
        TERRAIN.clear();
        SKY.clear();
        EFFECTS.clear();
        // This goes by what was marked before this call, so a visual submitted in one frame turns
        // the composite on for the next.
        ours = used;
        // A frame can be ours without deferring; its effects are then still held until finish.
        deferring = used && available();
        // Each frame must be marked again, so the composite turns itself off one frame after
        // visuals stop.
        used = false;
    }

    /** runs the work now, or holds it back for {@link #play} or {@link #finish} */
    public static void run(RenderPass pass, Stage stage, Consumer<RenderPass> work) {
        if (deferring) {
            List<Consumer<RenderPass>> list = switch (stage) {
                case TERRAIN -> TERRAIN;
                case EFFECTS -> EFFECTS;
                case SKY -> SKY;
            };
            list.add(work);
        } else if (ours && stage == Stage.EFFECTS) {
            // held until finish, so it is drawn after the translucent pass
            EFFECTS.add(work);
        } else {
            // When not deferring, terrain and sky work always run at once, even in a frame that is
            // ours.
            work.accept(pass);
        }
    }

    /** draws the effects held back by {@link #run} when the frame is not deferring */
    public static void finish(RenderPass pass) {
        // When deferring, play draws these effects, so finish does nothing.
        if (deferring || EFFECTS.isEmpty()) return;
        // The list is copied and cleared first, so work that submits more effects does not change
        // the list being walked.
        List<Consumer<RenderPass>> work = new ArrayList<>(EFFECTS);
        EFFECTS.clear();
        for (Consumer<RenderPass> w : work) w.accept(pass);
    }

    /**
     * plays the held-back passes: the translucent terrain, then the clouds and
     * weather, then the effects, taking the scene snapshots in between
     */
    public static void play(@Nullable RenderTarget main) {
        if (!deferring) return;
        // Cleared first so that work submitted while the held-back work plays is not queued into
        // lists that are already emptied.
        deferring = false;
        List<Consumer<RenderPass>> terrain = new ArrayList<>(TERRAIN);
        List<Consumer<RenderPass>> skyWork = new ArrayList<>(SKY);
        List<Consumer<RenderPass>> work = new ArrayList<>(EFFECTS);
        TERRAIN.clear();
        SKY.clear();
        EFFECTS.clear();
        // With nothing held back, no pass is opened and no copy is taken.
        if (terrain.isEmpty() && skyWork.isEmpty() && work.isEmpty()) return;
        if (main == null) {
            LOGGER.error("No main target for the held-back translucent pass");
            // A frame that defers but has no main target turns the composite off for the session.
            broken = true;
            return;
        }

        // Copies are skipped if the targets do not match the main target's size. The visuals then
        // sample whatever the targets held before.
        boolean snap = before != null && after != null
                && before.width == main.width && before.height == main.height;
        if (snap) snap = snapshot(before, main, "before");

        try (RenderPass pass = open(main, "pelvanor_tempest translucent terrain")) {
            for (Consumer<RenderPass> w : terrain) w.accept(pass);
        }

        // Each copy runs only if the one before it succeeded, because a failure turns the
        // composite off.
        if (snap) snap = snapshot(after, main, "after");

        // The terrain pass is opened even when empty, but the sky pass only when there is sky
        // work.
        if (!skyWork.isEmpty()) {
            try (RenderPass pass = open(main, "pelvanor_tempest clouds and weather")) {
                for (Consumer<RenderPass> w : skyWork) w.accept(pass);
            }
        }

        // depth with the clouds in it, taken once the sky is in
        if (snap && skies != null && skies.width == main.width && skies.height == main.height) {
            try {
                skies.copyDepthFrom(main);
            } catch (RuntimeException e) {
                fail("snapshot the scene after the clouds", e);
            }
        }

        // The effects pass always opens here, even when empty, once any of the three lists held
        // work.
        try (RenderPass pass = open(main, "pelvanor_tempest after translucent terrain")) {
            for (Consumer<RenderPass> w : work) w.accept(pass);
        }
    }

    /**
     * once the translucent blocks are in: decides the frame, runs the after-terrain queue through
     * {@link #run} in its order and empties it, then draws what was held back
     */
    public static void afterTranslucent(LevelRenderContext context) {
        CustomFeatureRenderer.Storage queue = ((SubmitNodeCollection) context.submitNodeCollector()).afterTerrain;
        // Only a queued visual marks the composite used, so with none there is nothing to decide, run or draw.
        if (queue.submits().isEmpty()) return;
        MultiBufferSource.BufferSource buffers = context.bufferSource();
        RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        begin();
        try (RenderPass pass = open(main, "pelvanor_tempest after-terrain visuals")) {
            for (CustomFeatureRenderer.Submit s : queue.submits()) {
                run(pass, Stage.EFFECTS, p -> {
                    s.renderer().render(s.pose(), buffers.getBuffer(s.type()));
                    buffers.endBatch(s.type());
                });
            }
            finish(pass);
        }
        queue.clear();
        play(main);
    }

    /**
     * Returns false after turning the composite off, so the later copies in the frame are skipped.
     */
    private static boolean snapshot(RenderTarget into, RenderTarget main, String which) {
        try {
            into.copyColorFrom(main);
            into.copyDepthFrom(main);
            return true;
        } catch (RuntimeException e) {
            fail("snapshot the scene " + which + " the translucent blocks", e);
            return false;
        }
    }

    /**
     * With no clear colour and no clear depth, each pass draws over what the scene already holds.
     */
    private static RenderPass open(RenderTarget main, String label) {
        RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> label,
                main.getColorTextureView(), Optional.empty(),
                main.getDepthTextureView(), OptionalDouble.empty());
        RenderSystem.bindDefaultUniforms(pass);
        return pass;
    }

    private static void fail(String what, RuntimeException e) {
        // Only the first failure is logged; later ones just keep the flag set.
        if (!broken)
            LOGGER.error("The skill visuals' water and glass composite failed to {}; it is off for this session", what, e);
        broken = true;
        // Later calls to run in this frame then draw at once instead of queueing.
        deferring = false;
    }

    /** an {@link AbstractTexture} whose two views can be pointed elsewhere */
    private static final class SceneTexture extends AbstractTexture {
        /**
         * Only borrows the target's texture and view; setup re-points them right after destroying
         * and rebuilding the targets.
         */
        void set(GpuTexture t, GpuTextureView v) {
            texture = t;
            textureView = v;
        }

        /**
         * Closing must not free the textures, because the snapshot targets own them.
         */
        public void close() {
            // borrows the live targets' textures; there is nothing of its own to free
        }
    }
}
