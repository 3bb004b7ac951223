package com.pelvanor.tempest.world.realm.other;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.art.AngelicBlocks;

import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The sealed palace.
 *
 * <p>Whatever enters its sphere is pushed back out, and a thrown ender
 * pearl inside it is discarded. Its seal veil cannot be broken.
 */
public final class SealedPalace {

    private SealedPalace() {
    }

    /**
     * Where the palace base is planted.
     */
    public static final BlockPos ORIGIN = new BlockPos(0, 130, 98);
    public static final int NEEDLE = 50;
    /**
     * Block centre, 10 above ORIGIN.
     */
    public static final Vec3 CENTER = new Vec3(0.5, 140.5, 98.5);
    public static final double RADIUS = 46.0;
    /**
     * A body whose centre is inside this is pushed out.
     */
    static final double INSIDE = 44.0;
    /**
     * What is pushed out to.
     */
    static final double OUTSIDE = 48.5;

    public static final StructureType<SealedPalaceStructure> TYPE = () -> SealedPalaceStructure.CODEC;
    public static final StructurePieceType PIECE = SealedPalaceStructure.Piece::new;

    public static void register() {
        Registry.register(BuiltInRegistries.STRUCTURE_TYPE,
            PelvanorTempest.id("sealed_palace"), TYPE);
        Registry.register(BuiltInRegistries.STRUCTURE_PIECE,
            PelvanorTempest.id("sealed_palace_piece"), PIECE);

        PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, be)
            -> !state.is(AngelicBlocks.PALACE_SEAL_VEIL));

        ServerTickEvents.END_SERVER_TICK.register(SealedPalace::tick);
    }

    public static boolean inside(Vec3 p) {
        return p.distanceToSqr(CENTER) < INSIDE * INSIDE;
    }

    private static void tick(MinecraftServer server) {
        ServerLevel level = Otherworld.level(server);
        // Nothing is checked while no one is in the Otherworld.
        if (level == null || level.players().isEmpty()) return;

        // Box around the palace sphere; the exact test is inside().
        double r = RADIUS + 1.0;
        AABB box = new AABB(CENTER.x - r, CENTER.y - r, CENTER.z - r,
            CENTER.x + r, CENTER.y + r, CENTER.z + r);

        // Only the bounding-box centre counts, so a large body can overlap the sphere unpushed.
        for (Entity e : level.getEntities((Entity) null, box, x ->
            !x.isSpectator() && inside(x.getBoundingBox().getCenter()))) {

            if (e instanceof ThrownEnderpearl) {
                // It struck a barrier and is no longer going anywhere.
                e.discard();
                continue;
            }

            pushOut(level, e);
        }
    }

    /**
     * Move one body to the surface of {@link #OUTSIDE} and send it
     * away from the centre.
     */
    static void pushOut(ServerLevel level, Entity e) {
        Vec3 c = e.getBoundingBox().getCenter();
        Vec3 d = c.subtract(CENTER);

        // A body at the exact centre has no direction, so it goes toward -z.
        if (d.lengthSqr() < 1.0e-4) {
            d = new Vec3(0, 0, -1);
        }

        d = d.normalize();
        // Lowered by half height so the body's centre, not its feet, lands on OUTSIDE.
        Vec3 to = CENTER.add(d.scale(OUTSIDE)).subtract(0, e.getBbHeight() / 2f, 0);

        if (e instanceof Player) {
            // The empty relative set makes the coordinates absolute, and the rotation is kept.
            e.teleportTo(level, to.x, to.y, to.z, Set.of(), e.getYRot(), e.getXRot(), false);
        } else {
            e.teleportTo(to.x, to.y, to.z);
        }

        e.setDeltaMovement(d.scale(0.4));
        // Makes the outward velocity reach clients.
        e.syncVelocity = true;
    }
}
