/** Stand-in for Minecraft's TamableAnimal: only what this mod uses; not the real library. */
package net.minecraft.world.entity;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
    private boolean tame;
    private boolean inSittingPose;
    private boolean orderedToSit;
    private @Nullable EntityReference<LivingEntity> owner;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public boolean isTame() {
        return tame;
    }

    public void setTame(boolean tame, boolean applyTameSideEffects) {
        this.tame = tame;
        if (applyTameSideEffects) applyTamingSideEffects();
    }

    protected void applyTamingSideEffects() {
    }

    public void tame(Player player) {
        // Unlike the game, taming here fires no tame-animal advancement trigger for a server
        // player.
        setTame(true, true);
        setOwner(player);
    }

    public void setOwner(@Nullable LivingEntity owner) {
        this.owner = owner == null ? null : EntityReference.of(owner);
    }

    public void setOwnerReference(@Nullable EntityReference<LivingEntity> owner) {
        this.owner = owner;
    }

    @Override
    public @Nullable EntityReference<LivingEntity> getOwnerReference() {
        return owner;
    }

    public boolean isOwnedBy(LivingEntity entity) {
        return owner != null && owner.matches(entity);
    }

    public boolean isInSittingPose() {
        return inSittingPose;
    }

    public void setInSittingPose(boolean sitting) {
        this.inSittingPose = sitting;
    }

    public boolean isOrderedToSit() {
        return orderedToSit;
    }

    public void setOrderedToSit(boolean orderedToSit) {
        this.orderedToSit = orderedToSit;
    }

    public boolean shouldTryTeleportToOwner() {
        LivingEntity o = getOwner();
        return o != null && distanceToSqr(o) >= 144.0;
    }

    protected boolean canFlyToOwner() {
        return false;
    }

    public boolean unableToMoveToOwner() {
        return isOrderedToSit() || isPassenger() || mayBeLeashed();
    }

    private boolean mayBeLeashed() {
        return false;
    }

    public void tryToTeleportToOwner() {
        LivingEntity o = getOwner();
        // Lands exactly on the owner; the game instead tries up to ten random nearby spots it can
        // stand on.
        if (o != null) teleportTo(o.getX(), o.getY(), o.getZ());
    }

    public boolean wantsToAttack(LivingEntity target, LivingEntity owner) {
        return true;
    }

    @Override
    public boolean isAlliedTo(@Nullable Entity other) {
        if (isTame()) {
            LivingEntity o = getOwner();
            if (other == o) return true;
            if (o != null) return o.isAlliedTo(other);
        }
        return super.isAlliedTo(other);
    }
}
