/** Stand-in for Minecraft's Avatar: only what this mod uses; not the real library. */
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A humanoid body with player-like poses. */
public abstract class Avatar extends LivingEntity {
    public static final EntityDimensions STANDING_DIMENSIONS = EntityDimensions.scalable(0.6F, 1.8F).withEyeHeight(1.62F);
    private static final java.util.Map<Pose, EntityDimensions> POSES = java.util.Map.of(
            Pose.STANDING, STANDING_DIMENSIONS,
            Pose.SLEEPING, EntityDimensions.fixed(0.2F, 0.2F).withEyeHeight(0.2F),
            Pose.FALL_FLYING, EntityDimensions.scalable(0.6F, 0.6F).withEyeHeight(0.4F),
            Pose.SWIMMING, EntityDimensions.scalable(0.6F, 0.6F).withEyeHeight(0.4F),
            Pose.SPIN_ATTACK, EntityDimensions.scalable(0.6F, 0.6F).withEyeHeight(0.4F),
            Pose.CROUCHING, EntityDimensions.scalable(0.6F, 1.5F).withEyeHeight(1.27F),
            Pose.DYING, EntityDimensions.fixed(0.2F, 0.2F).withEyeHeight(1.62F));

    protected Avatar(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        return POSES.getOrDefault(pose, STANDING_DIMENSIONS);
    }
}
