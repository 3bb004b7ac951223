package com.pelvanor.tempest.world.gen.caverns;

import com.pelvanor.tempest.art.LairBlocks;
import com.pelvanor.tempest.client.vfx.Draw;
import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.client.vfx.Screen;
import com.pelvanor.tempest.client.vfx.Tex;
import com.pelvanor.tempest.client.vfx.VfxClient;
import com.pelvanor.tempest.vfx.Vfx;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The client half of the lair presence: a screen gloom while the server reports the local player
 * inside a lair, plus the {@link LairBlocks.Ambience} hooks (drips and dread sounds).
 */
public final class LairClient {

    private LairClient() {
    }

    /** The near-black RGB tint of the lair gloom. */
    private static final int LAIR_FOG = 0x030405;

    private static Screen.Pulse gloom;
    // True while the server says the local player is in a lair.
    private static boolean inLair;

    public static void register() {
        // Mirror the payload's kind into `inLair` (>= 0 = a lair, negative = none).
        ClientPlayNetworking.registerGlobalReceiver(LairPresence.InLairS2C.TYPE,
                (msg, ctx) -> inLair = msg.kind() >= 0);
        // Never carry the flag across a disconnect.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> inLair = false);

        // Keep the gloom alive while in a lair and a level is loaded; release it otherwise.
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            if (inLair && mc.level != null) {
                // The pulse is created once on entering a lair and touched every tick while
                // inside. It is released and dropped as soon as the flag clears or the level goes
                // away.
                if (gloom == null) gloom = Screen.gloom(LAIR_FOG).strength(1f).time(30, 20, 30).play();
                gloom.keep(20);
            } else if (gloom != null) {
                gloom.release();
                gloom = null;
            }
        });

        // Wire the cave-block ambience to the drip effect and the dread sound.
        LairBlocks.ambience = new LairBlocks.Ambience() {
            @Override
            public void drip(Level level, BlockPos tip, RandomSource rng) {
                // Find the surface the drop falls to: the first collidable block or fluid below the tip, within 48 blocks.
                int floor = tip.getY() - 1;
                BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(tip.getX(), floor, tip.getZ());
                // The search stops 48 blocks down or at the first collidable or fluid block. p is
                // left on that block, so the fluid check below reads the landing block.
                while (floor > tip.getY() - 48
                        && level.getBlockState(p.setY(floor)).getCollisionShape(level, p).isEmpty()
                        && level.getFluidState(p).isEmpty()) floor--;
                // When no surface is found within range, no drip is spawned.
                if (floor <= tip.getY() - 48) return;
                // Start just under the tip.
                Vec3 from = new Vec3(tip.getX() + 0.5, tip.getY() + 0.22, tip.getZ() + 0.5);
                // Land just above the surface, or a little lower into fluid.
                double landY = floor + 1.02 - (level.getFluidState(p).isEmpty() ? 0 : 0.12);
                VfxClient.spawn(new Drip(from, landY, rng.nextInt()));
            }

            @Override
            public void dread(Level level, BlockPos pos, RandomSource rng) {
                level.playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, LairBlocks.DREAD,
                        SoundSource.AMBIENT, 0.8F, 0.85F + rng.nextFloat() * 0.2F, false);
            }
        };
    }

    /**
     * A single droplet from a stalactite tip: it forms, falls under gravity, and lands with a widening
     * ring and a soft sound.
     */
    static final class Drip extends Effect {
        /** Phase lengths in ticks: the bead forms over FORM ticks, falls, then splashes over SPLASH ticks. */
        private static final int FORM = 16;
        private static final int SPLASH = 10;
        /** Gravity in blocks per tick². */
        private static final double G = 0.035;
        private static final int WATER = 0x7C98AE;

        private final Vec3 from;
        private final double landY;
        private final int fall;       // ticks in flight
        private boolean sounded;

        /** The cue spans the whole effect: forming, falling and splashing. */
        Drip(Vec3 from, double landY, int seed) {
            // The cue lasts FORM + fall + SPLASH ticks, and fall is computed the same way below.
            super(new Vfx.CueS2C(-1, from.x, from.y, from.z,
                    0f, -1f, 0f,
                    0.05f, 0f, FORM + fallTicks(from.y - landY) + SPLASH,
                    WATER, -1, -1, 0, seed));
            this.from = from;
            this.landY = landY;
            this.fall = fallTicks(from.y - landY);
        }

        /** Ticks to fall {@code h} blocks under {@link #G}, at least 1. */
        private static int fallTicks(double h) {
            // This follows from h = G/2·t². A 3-block drop takes ceil(√171.4) = 14 ticks, and the
            // 0.1 floor gives at least 3.
            return Math.max(1, (int) Math.ceil(Math.sqrt(2 * Math.max(0.1, h) / G)));
        }

        @Override
        protected void update() {
            // The sound plays once, on the first tick at or after landing, and only while a level
            // is set.
            if (!sounded && age >= FORM + fall && level != null) {
                sounded = true;
                level.playLocalSound(from.x, landY, from.z, LairBlocks.DRIP, SoundSource.AMBIENT, 0.55f,
                        0.85f + (seed & 0xF) / 40f, false);
            }
        }

        @Override
        protected void render(Draw d) {
            float t = time(d);
            if (t < FORM) {                                       // forming — a small bead grows at the tip
                float q = t / FORM;
                d.alpha(Tex.DROPLET).sprite(from.x, from.y - 0.02 * q, from.z, 0.02f + 0.035f * q, 0f,
                        Draw.argb(0.45f * q, WATER));
            } else if (t < FORM + fall) {                          // falling — accelerating down
                double s = (t - FORM);
                // fall is rounded up, so the last falling frame can overshoot. The clamp holds the
                // drop at landY.
                double y = Math.max(landY, from.y - 0.0175 * s * s);   // G/2 · s²
                d.alpha(Tex.DROPLET).sprite(from.x, y, from.z, 0.05f, 0f, Draw.argb(0.5f, WATER));
            } else {                                               // landed — a widening, fading ring
                // The ring grows from 0.08 to 0.43 while its alpha fades from 0.4 to 0.
                float q = Draw.clamp01((t - FORM - fall) / SPLASH);
                d.alpha(Tex.RING_SOFT)
                        .ground(new Vec3(from.x, landY + 0.01, from.z), 0.08f + 0.35f * q, 0f, Draw.argb(0.4f * (1 - q), WATER));
            }
        }
    }
}
