/*
 * Makes a silent, player-shaped melee mob that mirrors one player. copy(Player) stores that
 * player's entity id in synced data, equips a copy of their main-hand item, derives attack damage
 * from theirs and turns to face their way. The synced id also sets the hitbox:
 * getDefaultDimensions takes the owner's standing size through owner(), onSyncedDataUpdated
 * refreshes it when the id arrives, and tick rechecks it. On the server, death sends a smoke
 * effect and removes the mob at once. It drops no loot, never despawns by distance and never uses
 * portals.
 */
package com.pelvanor.tempest.entity;

import com.pelvanor.tempest.vfx.Vfx;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Shadow Double — a silent, player-shaped melee mob linked to its owner. It takes the
 * owner's hitbox, a copy of their main-hand item and part of their attack damage, and
 * vanishes in smoke on death.
 */
public class ShadowDouble extends PathfinderMob {

    /**
     * Stores a per-level entity id, not a UUID, so owner() is null whenever that id does not
     * resolve to a Player in this mob's current level.
     */
    private static final EntityDataAccessor<Integer> OWNER =
            SynchedEntityData.defineId(ShadowDouble.class, EntityDataSerializers.INT);

    public ShadowDouble(EntityType<? extends ShadowDouble> type, Level level) {
        super(type, level);
        setSilent(true);
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 16.0D)
                .add(Attributes.ATTACK_DAMAGE, 6.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.34D)
                .add(Attributes.FOLLOW_RANGE, 24.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // -1 marks that copy has not yet been called.
        builder.define(OWNER, -1);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.25D, true));
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(9, new RandomLookAroundGoal(this));
    }

    /** Links this double to a player and copies their weapon, attack and facing. */
    public void copy(Player owner) {
        entityData.set(OWNER, owner.getId());
        // Resizes at once on the server; clients resize when the synced id reaches
        // onSyncedDataUpdated.
        refreshDimensions();
        ItemStack weapon = owner.getMainHandItem().copy();
        // Clears the copied item's attribute modifiers so the held weapon adds no bonus to this
        // mob's attributes. Damage then comes only from the base value set below.
        weapon.set(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        setItemSlot(EquipmentSlot.MAINHAND, weapon);
        setDropChance(EquipmentSlot.MAINHAND, 0.0F);
        AttributeInstance atk = getAttribute(Attributes.ATTACK_DAMAGE);
        if (atk != null) {
            // Uses 60% of the owner's attack damage, with a floor of 4. For example, 10 gives 6.0,
            // while 5 gives 3.0, which is raised to 4.0.
            atk.setBaseValue(Math.max(4.0D, owner.getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.6D));
        }
        // Keeps the current position and takes the owner's yaw and pitch. Head and body yaw are
        // copied next, so the whole model faces the owner's way.
        snapTo(getX(), getY(), getZ(), owner.getYRot(), owner.getXRot());
        setYHeadRot(owner.getYHeadRot());
        yBodyRot = owner.yBodyRot;
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        // entityData is not built while the super-constructor sizes the bounding box.
        Player owner = entityData == null ? null : owner();
        // With no resolvable owner, the type's registered size is used.
        return owner != null ? owner.getDimensions(Pose.STANDING)
                : super.getDefaultDimensions(pose);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (OWNER.equals(key)) {
            refreshDimensions();
        }
    }

    public @Nullable Player owner() {
        Entity e = level().getEntity(entityData.get(OWNER));
        return (e instanceof Player p) ? p : null;
    }

    @Override
    public void tick() {
        super.tick();
        // Periodically re-sync the size with the owner's standing dimensions.
        if (tickCount % 10 == 0) {
            Player owner = owner();
            // The check runs once every 10 ticks and refreshes only on a mismatch. This picks up
            // size changes on the owner that no synced-data event reports.
            if (owner != null && !owner.getDimensions(Pose.STANDING).equals(getDimensions(getPose()))) {
                refreshDimensions();
            }
        }
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (level() instanceof ServerLevel sl) {
            Vfx.at(sl, Vfx.Kind.SMOKE_VANISH, position()).life(24).send();
            // Discarding right after die removes the body immediately on the server instead of
            // leaving it for the usual death ticks.
            discard();
        }
    }

    @Override
    public boolean removeWhenFarAway(double dist) {
        return false;
    }

    @Override
    protected boolean shouldDropLoot(ServerLevel level) {
        return false;
    }

    @Override
    public boolean canUsePortal(boolean canRide) {
        return false;
    }
}
