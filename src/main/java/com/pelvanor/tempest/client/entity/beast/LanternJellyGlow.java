package com.pelvanor.tempest.client.entity.beast;

import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.client.vfx.VfxClient;
import com.pelvanor.tempest.entity.beast.LanternJelly;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client glow for lantern jellies: a soft amber-gold haze around each jelly plus
 * glows at the bell and lower body and a bright core in the bell. All jellies
 * within reach of the camera are drawn by ONE effect; it ends itself once no
 * jelly has been near for a while. Each glow fades out between 24 and 40 blocks.
 */
final class LanternJellyGlow extends Effect {

    /**
     * Plain 0xRRGGBB colours. Each sprite supplies its own alpha through Draw.argb.
     */
    private static final int HAZE = 0xFFA634;   // warm haze
    private static final int GOLD = 0xFFC85A;   // bell lamp
    private static final int CORE = 0xFFF0C0;

    /**
     * Equals FADE_TO, so a jelly at the edge of reach is already fully faded.
     */
    private static final double REACH = 40.0;
    private static final float FADE_FROM = 24.0f, FADE_TO = 40.0f;

    /**
     * At most one group effect is tracked, and it is replaced only once it has lapsed.
     */
    private static @Nullable LanternJellyGlow current;

    private final List<LanternJelly> jellies = new ArrayList<>();
    private int none;
    private long ticked;

    private LanternJellyGlow(long now) {
        super(new Vfx.CueS2C(-1, 0.0, 0.0, 0.0, 0.0F, 1.0F, 0.0F, 1.0F, 0.0F, 536870911, GOLD, -1, -1, 0, 6782));
        ticked = now;
    }

    /** Twice a second: keep the group alive, re-seed if it has lapsed. */
    static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // Runs every 10 game ticks, twice a second at 20 ticks per second, and never while
            // paused.
            if (mc.level == null || mc.isPaused() || mc.level.getGameTime() % 10 != 0) return;
            LanternJellyGlow glow = current;
            // The current effect is kept only if it is unfinished, on this level and updated
            // within 30 ticks. Otherwise it is dropped and re-seeded.
            if (glow != null && !glow.finished && glow.level == mc.level
                    && mc.level.getGameTime() - glow.ticked < 30) return;
            current = null;
            // No effect is spawned unless at least one jelly is in reach.
            if (near(mc).isEmpty()) return;
            current = new LanternJellyGlow(mc.level.getGameTime());
            VfxClient.spawn(current);
        });
    }

    private static List<LanternJelly> near(Minecraft mc) {
        if (mc.level == null || mc.getCameraEntity() == null) return List.of();
        Vec3 p = mc.getCameraEntity().position();
        // This is a cube of side 80 around the camera, so its corners lie farther than 40 blocks
        // away. The fade in render drops those jellies.
        return mc.level.getEntitiesOfClass(LanternJelly.class,
                new AABB(p, p).inflate(REACH), j -> !j.isRemoved());
    }

    @Override
    protected void update() {
        // Refreshes the timestamp that register compares against its 30-tick limit.
        if (level != null) ticked = level.getGameTime();
        // Re-sample live jellies; the effect ends after more than 40 updates
        // without any jelly in reach.
        jellies.clear();
        jellies.addAll(near(Minecraft.getInstance()));
        // Counts consecutive empty updates, and any jelly in reach resets it to 0.
        none = jellies.isEmpty() ? none + 1 : 0;
        if (none > 40) finished = true;
    }

    @Override
    protected void render(Draw draw) {
        for (LanternJelly j : jellies) {
            // The list is from the last update, so a jelly may have been removed since.
            if (j.isRemoved()) continue;
            Vec3 at = j.getPosition(draw.partialTick);
            float near = 1.0f - Draw.ramp((float) draw.dist(at), FADE_FROM, FADE_TO);
            if (near <= 0.0f) continue;

            // Dying jellies fade out over 24 ticks.
            float alive = j.isDeadOrDying()
                    ? Draw.clamp01(1.0f - (j.deathTime + draw.partialTick) / 24.0f) : 1.0f;

            // The darker the spot at the bell, the stronger the glow.
            int raw = level == null ? 0 : level.getMaxLocalRawBrightness(
                    BlockPos.containing(at.x, at.y + 1.2, at.z));
            // Raw light runs 0..15. For example, raw 15 gives 0.3 and raw 0 gives 1.0.
            float dark = 0.3f + 0.7f * (1.0f - raw / 15.0f);

            // Pulse stays within 0.6..1.0 with a period of about 48 ticks. The id offset puts
            // neighbouring jellies out of phase.
            float pulse = 0.8f + 0.2f * (float) Math.sin(
                    (j.tickCount + draw.partialTick + (j.getId() & 63)) * 0.1308996938995747);
            float w = near * alive * dark * pulse;
            if (w <= 0.01f) continue;

            // The core and lower glow are pulled toward the camera, while the haze stays at the
            // body.
            Vec3 core = toward(draw, at.add(0, 1.6, 0), 0.45);
            Vec3 tendrilA = toward(draw, at.add(0, 0.8, 0), 0.30);
            Vec3 tendrilB = at.add(0, 1.1, 0);

            // Wide haze; the bell's lamp; the lower glow; a bright core in the bell.
            draw.add(Tex.GLOW).sprite(tendrilB, 2.6f, 0, Draw.argb(0.20f * w, HAZE));
            draw.add(Tex.GLOW).sprite(core, 0.95f, 0, Draw.argb(0.42f * w, GOLD));
            draw.add(Tex.GLOW).sprite(tendrilA, 0.75f, 0, Draw.argb(0.26f * w, GOLD));
            draw.add(Tex.GLOW_CORE).sprite(core.add(0, -0.08, 0), 0.22f, 0, Draw.argb(0.55f * w, CORE));
        }
    }

    /** Pull a point {@code by} blocks toward the camera so it draws over the model
     *  (at most half the distance to the camera). */
    private static Vec3 toward(Draw draw, Vec3 point, double by) {
        Vec3 toCam = draw.cam.subtract(point);
        double len = toCam.length();
        // With the camera on the point there is no direction, and this avoids dividing by zero.
        if (len < 1.0E-4) return point;
        // For example, a point 0.6 from the camera with by 0.45 moves only 0.3, half the distance.
        return point.add(toCam.scale(Math.min(by, len * 0.5) / len));
    }
}
