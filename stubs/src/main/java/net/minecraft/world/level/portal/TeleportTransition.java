/** Stand-in for Minecraft's TeleportTransition: only what this mod uses; not the real library. */
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Where and how an entity is moved to a level, and what runs after. */
public record TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot,
        PostTeleportTransition postTeleportTransition) {
    /** Nothing after the move. */
    public static final PostTeleportTransition DO_NOTHING = e -> { };
    /** The portal sound (the stand-in plays no sound). */
    public static final PostTeleportTransition PLAY_PORTAL_SOUND = e -> { };
    /** Keeps the arrival area loaded for a while (the stand-in's levels are always loaded). */
    public static final PostTeleportTransition PLACE_PORTAL_TICKET = e -> { };

    /** Something done to the entity once it has arrived. */
    @FunctionalInterface
    public interface PostTeleportTransition {
        void onTransition(Entity entity);

        default PostTeleportTransition then(PostTeleportTransition next) {
            return e -> {
                onTransition(e);
                next.onTransition(e);
            };
        }
    }
}
