/*
 * A gravity-free entity with no physics that gives a living host an extra hitbox. The host's
 * entity id, the box's width and height, and a name travel in synced entity data, so clients
 * resize the box when new sizes arrive. The of factories fill that data and the damage factor on a
 * new part, and placeCentre moves it. On the server each tick, a part discards itself once, after
 * its first five ticks, its host is not a living entity that is alive. Damage to a part goes to
 * the host, scaled by the factor, through the Host callback or else the host's own hurtServer.
 */
package com.pelvanor.tempest.boss;

import com.pelvanor.tempest.PelvanorTempest;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * An invisible companion entity for a bigger boss.
 *
 * <p>Several parts spread a host's body over more than one hitbox. Damage
 * taken by a part is passed on to the host, scaled by the part's factor.
 */
public class BossPart extends Entity {
    /**
     * Holds the host's network entity id rather than a reference; host() looks it up in the level
     * on every call, and it stays -1 until of sets it.
     */
    private static final EntityDataAccessor<Integer> HOST =
            SynchedEntityData.defineId(BossPart.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Float> WIDTH =
            SynchedEntityData.defineId(BossPart.class, EntityDataSerializers.FLOAT);

    private static final EntityDataAccessor<Float> HEIGHT =
            SynchedEntityData.defineId(BossPart.class, EntityDataSerializers.FLOAT);

    private static final EntityDataAccessor<String> NAME =
            SynchedEntityData.defineId(BossPart.class, EntityDataSerializers.STRING);

    /**
     * Both types are registered while this class initialises, so calling the empty init only has
     * to load the class.
     */
    public static final EntityType<BossPart> TYPE = register("boss_part", 20);

    /** A second part type with a shorter client tracking range. */
    public static final EntityType<BossPart> CREATURE_TYPE = register("creature_part", 10);

    /**
     * Not synced and not saved: only the instance built by of carries the real value, and a copy
     * built on a client through the constructor keeps 1.0.
     */
    private float factor = 1.0F;

    public BossPart(EntityType<? extends BossPart> type, Level level) {
        super(type, level);
        // With no physics and no gravity, the part stays exactly where placeCentre puts it.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** A part standing in for one of the host's named bodies. */
    public static BossPart of(LivingEntity host, String name, float width, float height, float factor) {
        return of(TYPE, host, name, width, height, factor);
    }

    public static BossPart of(EntityType<BossPart> type, LivingEntity host, String name, float width, float height, float factor) {
        BossPart p = new BossPart(type, host.level());
        p.entityData.set(HOST, host.getId());
        p.entityData.set(WIDTH, width);
        p.entityData.set(HEIGHT, height);
        p.entityData.set(NAME, name);
        p.factor = factor;
        // Re-reads getDimensions at once, so the box matches the new width and height rather than
        // the 1x1 default.
        p.refreshDimensions();
        return p;
    }

    private static EntityType<BossPart> register(String name, int range) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(
                Registries.ENTITY_TYPE, PelvanorTempest.id(name));
        // The 1x1 size given here is overridden per instance by getDimensions, and an update
        // interval of 1 sends position changes every tick.
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key,
                EntityType.Builder.of(BossPart::new, MobCategory.MISC)
                        .sized(1.0F, 1.0F)
                        .noSave()
                        .noSummon()
                        .noLootTable()
                        .fireImmune()
                        .clientTrackingRange(range)
                        .updateInterval(1)
                        .build(key));
    }

    /** Forces the registration to run. */
    public static void init() {
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // These defaults match the type's 1x1 size, so a part whose values have not yet been set
        // behaves like the registered type.
        builder.define(HOST, -1);
        builder.define(WIDTH, 1.0F);
        builder.define(HEIGHT, 1.0F);
        builder.define(NAME, "");
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> data) {
        super.onSyncedDataUpdated(data);
        // A client constructs the part before it receives the real size, so without this refresh
        // its box would stay 1x1.
        if (WIDTH.equals(data) || HEIGHT.equals(data)) {
            refreshDimensions();
        }
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        // Builds the box straight from the synced values, for example width 2 and height 3 give a
        // 2-wide, 3-tall box.
        return EntityDimensions.scalable(entityData.get(WIDTH), entityData.get(HEIGHT));
    }

    public @Nullable Entity host() {
        // Null when no entity in this level has the stored id.
        return level().getEntity(entityData.get(HOST));
    }

    public String partName() {
        return entityData.get(NAME);
    }

    public float factor() {
        return factor;
    }

    /**
     * Place the part so that its box is centred on a point.
     */
    public void placeCentre(Vec3 centre) {
        // The entity position is the bottom centre of its box, so y is lowered by half the height:
        // centre y 70 with height 3 puts the position at 68.5.
        double h = entityData.get(HEIGHT);
        // Copies the current position into the previous-tick fields before moving, so
        // interpolation runs from the last spot to the new one.
        this.setOldPosAndRot();
        this.setPos(centre.x, centre.y - h / 2.0, centre.z);
    }

    @Override
    public void tick() {
        super.tick();
        // Only the server decides whether to discard the part.
        if (level().isClientSide()) {
            return;
        }
        // Parts don't outlive the host. Past the first ticks, any miss means
        // it's gone for good.
        if (tickCount > 5 && !(host() instanceof LivingEntity h && h.isAlive())) {
            discard();
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Rejected before any host lookup, so such a source never reaches the host.
        if (this.isInvulnerableToBase(source)) {
            return false;
        }
        Entity host = host();
        // A Host host takes priority and gets the already-scaled amount, for example 10 damage to
        // a part with factor 0.5 arrives as 5; this branch does not check whether the host is
        // alive.
        if (host instanceof Host h) {
            return h.hurtFromPart(level, this, source, amount * factor);
        }
        if (host instanceof LivingEntity l && l.isAlive()) {
            return l.hurtServer(level, source, amount * factor);
        }
        // Reached when no host is found, or the host is neither a Host nor a living entity that is
        // alive.
        return false;
    }

    @Override
    public boolean isPickable() {
        // The part can only be picked while its host is alive and visible.
        return host() instanceof LivingEntity h && h.isAlive() && !h.isInvisible();
    }

    /** A part counts as the same entity as its host. */
    @Override
    public boolean is(Entity other) {
        // Makes is() true for the host as well as the part itself.
        return this == other || host() == other;
    }

    /**
     * A host that handles damage dealt to its parts itself.
     */
    public interface Host {
        /**
         * The value returned here becomes the part's own hurtServer result.
         */
        boolean hurtFromPart(ServerLevel level, BossPart part, DamageSource source, float amount);
    }

    @Override
    public boolean shouldBeSaved() {
        // Agrees with the type's noSave, and the two save methods below stay empty because the
        // part has no state to persist.
        return false;
    }

    @Override
    public boolean canUsePortal(boolean allowPassengers) {
        return false;
    }

    @Override
    public boolean isIgnoringBlockTriggers() {
        return true;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double d) {
        // Never rendered at any distance.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
    }
}
