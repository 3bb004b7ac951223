/** Stand-in for Minecraft's Projectile: only what this mod uses; not the real library. */
package net.minecraft.world.entity.projectile;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

/** Something thrown or shot, with the entity that owns it. */
public abstract class Projectile extends Entity {
    private @Nullable EntityReference<Entity> owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(@Nullable Entity owner) {
        this.owner = owner == null ? null : EntityReference.of(owner);
    }

    public @Nullable Entity getOwner() {
        return owner == null ? null : owner.getEntity(level(), Entity.class);
    }

    /** Sets the velocity along the direction, with a random spread scaled by inaccuracy. */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 dir = new Vec3(x, y, z).normalize();
        net.minecraft.util.RandomSource r = getRandom();
        dir = dir.add(r.nextGaussian() * 0.0075 * inaccuracy, r.nextGaussian() * 0.0075 * inaccuracy,
                r.nextGaussian() * 0.0075 * inaccuracy).scale(velocity);
        setDeltaMovement(dir);
        double h = dir.horizontalDistance();
        setYRot((float) (Math.atan2(dir.x, dir.z) * 180.0 / Math.PI));
        setXRot((float) (Math.atan2(dir.y, h) * 180.0 / Math.PI));
        yRotO = getYRot();
        xRotO = getXRot();
    }

    public static <T extends Projectile> T spawnProjectileUsingShoot(T projectile, ServerLevel level, ItemStack stack,
                                                                     double x, double y, double z, float velocity, float inaccuracy) {
        // The item stack is ignored here. The game uses it to apply its enchantment effects to the
        // spawned projectile.
        projectile.shoot(x, y, z, velocity, inaccuracy);
        level.addFreshEntity(projectile);
        return projectile;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }
}
