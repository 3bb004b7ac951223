/** Stand-in for Minecraft's AbstractArrow: only what this mod uses; not the real library. */
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    public double baseDamage = 2.0;
    private ItemStack pickupItemStack;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
        this.pickupItemStack = ItemStack.EMPTY;
    }

    private boolean inGround;

    /** Flies along its motion, falling a little; the first living body crossed is hurt, then the arrow is gone. */
    @Override
    public void tick() {
        super.tick();
        if (inGround) {
            // Counts ticks since spawn, not ticks spent in the ground as the game does, so an old
            // arrow can vanish soon after landing.
            if (tickCount > 1200) discard();
            return;
        }
        net.minecraft.world.phys.Vec3 from = position();
        net.minecraft.world.phys.Vec3 motion = getDeltaMovement();
        net.minecraft.world.phys.Vec3 to = from.add(motion);
        if (level() instanceof net.minecraft.server.level.ServerLevel level) {
            net.minecraft.world.entity.Entity owner = getOwner();
            net.minecraft.world.phys.EntityHitResult hit = net.minecraft.world.entity.projectile.ProjectileUtil.getEntityHitResult(
                    this, from, to, getBoundingBox().expandTowards(motion).inflate(1.0),
                    e -> e instanceof net.minecraft.world.entity.LivingEntity && e != owner && e.isAlive() && !e.isSpectator(),
                    Double.MAX_VALUE);
            if (hit != null) {
                float damage = (float) Math.ceil(Math.max(motion.length() * baseDamage, 0.0));
                // The game uses the arrow damage type, not the mob-projectile one. It also adds
                // crit damage, piercing and knockback, which this stub has none of.
                net.minecraft.world.damagesource.DamageSource src = level.damageSources().source(
                        net.minecraft.world.damagesource.DamageTypes.MOB_PROJECTILE, this, owner);
                hit.getEntity().hurtServer(level, src, damage);
                discard();
                return;
            }
        }
        move(net.minecraft.world.entity.MoverType.SELF, motion);
        if (onGround()) {
            inGround = true;
            setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            return;
        }
        setDeltaMovement(motion.scale(0.99).add(0.0, -0.05, 0.0));
    }

    public void setBaseDamage(double damage) {
        this.baseDamage = damage;
    }

    public double getBaseDamage() {
        return baseDamage;
    }

    public ItemStack getPickupItemStackOrigin() {
        return pickupItemStack;
    }

    public void setPickupItemStack(ItemStack stack) {
        this.pickupItemStack = stack;
    }

    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY
    }
}
