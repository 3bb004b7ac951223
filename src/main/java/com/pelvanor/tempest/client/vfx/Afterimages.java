package com.pelvanor.tempest.client.vfx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * The same mesh of a mob, drawn again where it was a moment ago.
 *
 * Positions, body yaw and walk phase are recorded once per tick into a ring. Each ghost is
 * tagged through the render state with its colour.
 */
public final class Afterimages {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final RenderStateDataKey<Integer> GHOST_KEY =
            RenderStateDataKey.create(() -> "pelvanor_tempest:ghost");

    /**
     * One slot per tick of history; ticks must be above 0, or record divides by zero.
     */
    private final double[] xs;
    private final double[] ys;
    private final double[] zs;
    private final float[] yaws;
    private final float[] walks;
    /**
     * Total writes, never reduced; the slot is recorded modulo the ring length.
     */
    private int recorded;

    record Ghost(Entity entity, double x, double y, double z, float bodyYaw, float walkPos, int argb) {}

    public Afterimages(int ticks) {
        xs = new double[ticks];
        ys = new double[ticks];
        zs = new double[ticks];
        yaws = new float[ticks];
        walks = new float[ticks];
    }

    /** Call from the effect's own tick so the ring is written once per game tick. */
    public void record(Entity e) {
        if (e == null) return;
        int i = recorded % xs.length;
        xs[i] = e.getX();
        ys[i] = e.getY();
        zs[i] = e.getZ();
        // Non-living entities have no body yaw or walk cycle.
        yaws[i] = e instanceof LivingEntity le ? le.yBodyRot : e.getYRot();
        walks[i] = e instanceof LivingEntity le ? le.walkAnimation.position() : 0f;
        recorded++;
    }

    /**
     * Draw the tape. {@code count} ghosts, {@code spacing} recorded ticks apart (so they fan out
     * along the motion), {@code rgb} their colour, {@code alpha} the nearest one's opacity.
     * No-op until the ring has history and the mob has actually moved.
     */
    public void draw(Draw d, Entity e, int count, int spacing, int rgb, float alpha) {
        if (e == null || alpha <= 0.01f) return;
        Vec3 now = e.position();
        for (int k = 1; k <= count; k++) {
            int back = k * spacing;
            // Stops once the sample is older than anything recorded, or has already been
            // overwritten.
            if (back > recorded || back > xs.length) break;
            // With a ring of 10, 23 recorded and back 4, this is slot 9, written by the 20th
            // record call.
            int i = ((recorded - back) % xs.length);
            double dx = xs[i] - now.x, dy = ys[i] - now.y, dz = zs[i] - now.z;
            // 0.25 is 0.5 blocks squared; a skipped copy doesn't stop the older ones.
            if (dx * dx + dy * dy + dz * dz < 0.25) continue; // standing still leaves no trail
            // Older copies fade.
            float a = alpha * (1f - (float) (k - 1) / count);
            d.ghost(new Ghost(e, xs[i], ys[i], zs[i], yaws[i], walks[i], Draw.argb(a, rgb)));
        }
    }

    /** A single copy of the mesh at an explicit spot. */
    public static void ghost(Draw d, Entity e, Vec3 at, float bodyYaw, int rgb, float alpha) {
        if (e == null || alpha <= 0.01f) return;
        float walk = e instanceof LivingEntity le ? le.walkAnimation.position() : 0f;
        d.ghost(new Ghost(e, at.x, at.y, at.z, bodyYaw, walk, Draw.argb(alpha, rgb)));
    }

    /**
     * Submit every queued ghost. The entity is re-extracted for each ghost but never ticked, so
     * the live mob is not moved and its own, untinted draw still happens normally.
     */
    static void submit(Draw d, List<Ghost> ghosts, SubmitNodeCollector collector, PoseStack pose,
                       CameraRenderState camera) {
        Minecraft mc = Minecraft.getInstance();
        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        for (Ghost g : ghosts) {
            // A removed entity can still be queued from earlier in the frame.
            if (g.entity().isRemoved()) continue;
            try {
                // A fresh state per ghost, so the edits below never touch the live mob's state.
                EntityRenderState s = dispatcher.extractEntity(g.entity(), d.partialTick);
                // Shadows off, so copies don't darken the ground.
                s.shadowRadius = 0f;
                s.shadowPieces.clear();
                // No fire, nametag or hit flash of the live entity on a copy of where it was.
                s.displayFireAnimation = false;
                s.nameTag = null;
                if (s instanceof LivingEntityRenderState ls) {
                    // Pose the ghost as the tape remembers the mob.
                    ls.bodyRot = g.bodyYaw();
                    ls.walkAnimationPos = g.walkPos();
                    // The live mob's death fall and hit flash must not show on a ghost.
                    ls.deathTime = 0f;
                    ls.hasRedOverlay = false;
                }
                ((FabricRenderState) s).setData(GHOST_KEY, g.argb());
                // Placed at the recorded spot, relative to the camera.
                dispatcher.submit(s, camera, g.x() - d.camX, g.y() - d.camY, g.z() - d.camZ,
                        pose, collector);
            } catch (RuntimeException ex) {
                // Stop at the first failure.
                LOGGER.error("An afterimage of {} failed to draw", g.entity(), ex);
                // Returns, so the rest of this list is dropped for this frame.
                return;
            }
        }
    }
}
