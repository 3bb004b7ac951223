/*
 * Sets up the Otherworld dimension and gives its players reduced gravity and softer falls.
 * register adds the build blocks, the sealed palace and two feature types, then hooks tick to the
 * end of every server tick. On each tick, players in the dimension get three transient attribute
 * modifiers, with gravity scaled by how close solid ground is below them. Players elsewhere lose
 * those modifiers, checked once every 20 ticks. The CAME_FROM attachment is saved with the player
 * and copied over on death.
 */
package com.pelvanor.tempest.world.realm.other;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.art.AngelicBlocks;
import com.pelvanor.tempest.art.OtherworldBuildBlocks;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Otherworld dimension: registration and its reduced gravity.
 */
public final class Otherworld {

    private Otherworld() {
    }

    /**
     * The dimension.
     */
    public static final ResourceKey<Level> LEVEL = ResourceKey.create(Registries.DIMENSION,
        PelvanorTempest.id("otherworld"));

    /**
     * Where a player came from before entering the Otherworld. Kept
     * across death.
     */
    public static final AttachmentType<GlobalPos> CAME_FROM = AttachmentRegistry.create(
        PelvanorTempest.id("otherworld_came_from"),
        builder -> builder.persistent(GlobalPos.CODEC).copyOnDeath()
    );

    /**
     * Gravity share with no solid block below in range.
     */
    public static final double VOID_GRAVITY = 0.15;
    /**
     * Gravity share standing right above a solid block.
     */
    public static final double MASS_GRAVITY = 0.8;
    /**
     * How far below a solid block still pulls.
     */
    public static final int PULL_RANGE = 10;
    /**
     * Added to the safe fall distance, in blocks, while the player is in the dimension.
     */
    public static final double SAFE_FALL = 4.0;
    /**
     * Applied as -0.5 with ADD_MULTIPLIED_TOTAL, which halves fall damage.
     */
    public static final double FALL_DAMAGE = 0.5;

    /**
     * Fixed ids let set find and update the same modifier on each tick and let clear remove it.
     */
    private static final Identifier GRAVITY_ID = PelvanorTempest.id("otherworld_gravity");
    private static final Identifier SAFE_FALL_ID = PelvanorTempest.id("otherworld_safe_fall");
    private static final Identifier FALL_DAMAGE_ID = PelvanorTempest.id("otherworld_fall_damage");

    public static void register() {
        OtherworldBuildBlocks.register();
        AngelicBlocks.register();
        SealedPalace.register();

        Registry.register(BuiltInRegistries.FEATURE_TYPE,
            PelvanorTempest.id("phantom_ruin"), PhantomRuinFeature.CODEC);

        Registry.register(BuiltInRegistries.FEATURE_TYPE,
            PelvanorTempest.id("underworld_gate"), UnderworldGateFeature.CODEC);

        ServerTickEvents.END_SERVER_TICK.register(Otherworld::tick);
    }

    public static boolean is(Level level) {
        // Keys are compared by reference, which works because ResourceKey.create returns one
        // shared instance for each registry and id.
        return level.dimension() == LEVEL;
    }

    public static ServerLevel level(MinecraftServer server) {
        // Returns null when the server has no such level loaded, and SealedPalace.tick checks for
        // that.
        return server.getLevel(LEVEL);
    }

    private static void tick(MinecraftServer server) {
        // This is false only on every 20th tick, so the clearing branch runs once a second.
        boolean slow = server.getTickCount() % 20 != 0;

        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (is(p.level())) {
                // A gravity modifier of g - 1 with ADD_MULTIPLIED_TOTAL scales gravity by g. A
                // share of 0.8 gives -0.2, which leaves 80% of normal gravity.
                double g = gravityShare(p.level(), p.blockPosition());
                set(p.getAttribute(Attributes.GRAVITY), GRAVITY_ID, g - 1.0,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
                set(p.getAttribute(Attributes.SAFE_FALL_DISTANCE), SAFE_FALL_ID, SAFE_FALL,
                    AttributeModifier.Operation.ADD_VALUE);
                set(p.getAttribute(Attributes.FALL_DAMAGE_MULTIPLIER), FALL_DAMAGE_ID, -FALL_DAMAGE,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            } else if (!slow) {
                // Outside the dimension, modifiers are cleared once a second.
                clear(p.getAttribute(Attributes.GRAVITY), GRAVITY_ID);
                clear(p.getAttribute(Attributes.SAFE_FALL_DISTANCE), SAFE_FALL_ID);
                clear(p.getAttribute(Attributes.FALL_DAMAGE_MULTIPLIER), FALL_DAMAGE_ID);
            }
        }
    }

    /**
     * How much of this position's gravity is the mass below, in
     * {@code [0.15, 0.8]}.
     *
     * <p>Nearest block with a collision shape within {@link #PULL_RANGE}
     * below; the share falls off linearly with its distance.
     */
    public static double gravityShare(Level level, BlockPos pos) {
        BlockPos.MutableBlockPos q = pos.mutable();

        for (int d = 0; d <= PULL_RANGE; d++) {
            q.setY(pos.getY() - d);
            // The scan stops at the world's minimum height and falls through to the void share.
            if (q.getY() < level.getMinY()) break;

            BlockState s = level.getBlockState(q);
            // Blocks with no collision shape, such as air, exert no pull.
            if (s.getCollisionShape(level, q).isEmpty()) continue;

            // A block at distance 0 or 1 gives the full 0.8, and each further block takes 0.065
            // off. For example, d = 6 gives 0.475 and d = 10 gives 0.215, and with nothing in
            // range the share drops straight to 0.15.
            double t = Math.max(0, d - 1) / (double) PULL_RANGE;
            return MASS_GRAVITY + (VOID_GRAVITY - MASS_GRAVITY) * t;
        }

        return VOID_GRAVITY;
    }

    private static void set(net.minecraft.world.entity.ai.attributes.AttributeInstance a,
                            Identifier id, double value,
                            AttributeModifier.Operation op) {
        // An entity without this attribute gets no modifier.
        if (a == null) return;

        AttributeModifier have = a.getModifier(id);
        // Changes under 0.01 are ignored, so the modifier is not replaced on every tick as the
        // share shifts slightly.
        if (have != null && Math.abs(have.amount() - value) < 1.0E-2) return;

        // Transient modifiers are not saved with the player, so the next tick in the dimension
        // sets them again.
        a.addOrUpdateTransientModifier(new AttributeModifier(id, value, op));
    }

    private static void clear(net.minecraft.world.entity.ai.attributes.AttributeInstance a,
                               Identifier id) {
        // Only attributes that already hold the modifier are touched.
        if (a != null && a.hasModifier(id)) {
            a.removeModifier(id);
        }
    }
}
