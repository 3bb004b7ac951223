/** Stand-in for Minecraft's Entity: only what this mod uses; not the real library. */
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public abstract class Entity implements SyncedDataHolder, net.fabricmc.fabric.api.attachment.v1.AttachmentTarget {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final SynchedEntityData entityData;
    protected final net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create();

    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    private float eyeHeight;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    public int tickCount;
    public boolean noPhysics;
    public double fallDistance;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean verticalCollisionBelow;
    public boolean hurtMarked;
    /** Set when this entity's state should be sent out this tick. */
    public boolean needsSync;
    /** Set when a player's changed velocity must go to that player's own client. */
    public boolean syncVelocity;
    public boolean hasImpulse;
    public float walkDist;
    public float walkDistO;
    public float moveDist;
    private float nextStepAt;
    protected boolean onGround;
    protected boolean wasTouchingWater;
    protected boolean wasInLava;
    protected int invulnerableTime;
    private @Nullable RemovalReason removalReason;
    private final Set<String> tags = new LinkedHashSet<>();
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    /**
     * These flags, and the air supply, pose, frozen ticks and custom name fields below, are plain
     * fields that do not reach clients; the game's Entity keeps them in synced entity data
     * (invulnerable excepted).
     */
    private boolean invisible;
    private boolean silent;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean glowing;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean swimming;
    private int remainingFireTicks;
    private int ticksFrozen;
    private int airSupply = 300;
    private Pose pose = Pose.STANDING;
    private net.minecraft.network.chat.@Nullable Component customName;
    private boolean customNameVisible;
    private @Nullable Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        this.eyeHeight = this.dimensions.eyeHeight();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        this.defineSynchedData(builder);
        this.entityData = builder.build();
        this.setPos(0.0, 0.0, 0.0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    // ---- identity ----
    public EntityType<?> getType() {
        return type;
    }

    public net.minecraft.core.Holder<EntityType<?>> typeHolder() {
        return type.builtInRegistryHolder();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public boolean is(Entity other) {
        return this == other;
    }

    public boolean is(net.minecraft.tags.TagKey<EntityType<?>> tag) {
        return type.is(tag);
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public net.minecraft.util.RandomSource getRandom() {
        return random;
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    // ---- position ----
    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public double getX(double scale) {
        return position.x + getBbWidth() * scale;
    }

    public double getY(double scale) {
        return position.y + getBbHeight() * scale;
    }

    public double getZ(double scale) {
        return position.z + getBbWidth() * scale;
    }

    public int getBlockX() {
        return (int) Math.floor(position.x);
    }

    public int getBlockY() {
        return (int) Math.floor(position.y);
    }

    public int getBlockZ() {
        return (int) Math.floor(position.z);
    }

    public BlockPos blockPosition() {
        return new BlockPos(getBlockX(), getBlockY(), getBlockZ());
    }

    public net.minecraft.world.level.ChunkPos chunkPosition() {
        return new net.minecraft.world.level.ChunkPos(getBlockX() >> 4, getBlockZ() >> 4);
    }

    public double getEyeY() {
        return position.y + eyeHeight;
    }

    public float getEyeHeight() {
        return eyeHeight;
    }

    public float getEyeHeight(Pose pose) {
        return getDimensions(pose).eyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    public Vec3 getEyePosition(float partialTick) {
        double x = xo + (getX() - xo) * partialTick;
        double y = yo + (getY() - yo) * partialTick + eyeHeight;
        double z = zo + (getZ() - zo) * partialTick;
        return new Vec3(x, y, z);
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (getX() - xo) * partialTick, yo + (getY() - yo) * partialTick,
                zo + (getZ() - zo) * partialTick);
    }

    public Vec3 getLightProbePosition(float partialTicks) {
        return getEyePosition(partialTicks);
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.bb = makeBoundingBox();
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void setPosRaw(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void snapTo(double x, double y, double z) {
        setPos(x, y, z);
        setOldPosAndRot();
    }

    public void snapTo(Vec3 pos) {
        snapTo(pos.x, pos.y, pos.z);
    }

    public void snapTo(BlockPos pos, float yRot, float xRot) {
        snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        snapTo(x, y, z, yRot, xRot);
    }

    public void teleportTo(double x, double y, double z) {
        snapTo(x, y, z, getYRot(), getXRot());
    }

    /** Moves to the position (relative axes add to the current ones) in the given level; true when it went. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives,
                              float yRot, float xRot, boolean resetCamera) {
        double nx = relatives.contains(Relative.X) ? getX() + x : x;
        double ny = relatives.contains(Relative.Y) ? getY() + y : y;
        double nz = relatives.contains(Relative.Z) ? getZ() + z : z;
        float ny2 = relatives.contains(Relative.Y_ROT) ? getYRot() + yRot : yRot;
        float nx2 = relatives.contains(Relative.X_ROT) ? getXRot() + xRot : xRot;
        snapTo(nx, ny, nz, ny2, nx2);
        // The same object changes levels here; the game's Entity instead creates a copy of a
        // non-player entity in the target level and removes the original, so the caller holds a
        // different object afterwards.
        if (level != this.level) {
            // Into the other level's entity list (out of this one's).
            this.level.entitiesView().remove(this);
            this.level = level;
            level.addFreshEntity(this);
        }
        setYHeadRot(ny2);
        resetFallDistance();
        return true;
    }

    public void setRot(float yRot, float xRot) {
        setYRot(yRot % 360.0F);
        setXRot(xRot % 360.0F);
    }

    public void turn(double yRotDelta, double xRotDelta) {
        float dx = (float) xRotDelta * 0.15F;
        float dy = (float) yRotDelta * 0.15F;
        setXRot(getXRot() + dx);
        setYRot(getYRot() + dy);
        xRotO += dx;
        yRotO += dy;
    }

    /** Adds the input, turned by this entity's yaw and scaled by speed, to the motion. */
    public void moveRelative(float speed, Vec3 input) {
        double len = input.lengthSqr();
        if (len < 1.0E-7) return;
        Vec3 v = (len > 1.0 ? input.normalize() : input).scale(speed);
        float sin = (float) Math.sin(getYRot() * (Math.PI / 180.0));
        float cos = (float) Math.cos(getYRot() * (Math.PI / 180.0));
        setDeltaMovement(getDeltaMovement().add(v.x * cos - v.z * sin, v.y, v.z * cos + v.x * sin));
    }

    public void setOldPosAndRot() {
        xo = xOld = getX();
        yo = yOld = getY();
        zo = zOld = getZ();
        yRotO = getYRot();
        xRotO = getXRot();
    }

    public void setOldPos() {
        xo = xOld = getX();
        yo = yOld = getY();
        zo = zOld = getZ();
    }

    public double distanceTo(Entity other) {
        return Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 pos) {
        return position.distanceToSqr(pos);
    }

    public double distanceToSqr(double x, double y, double z) {
        return position.distanceToSqr(x, y, z);
    }

    public boolean closerThan(Entity other, double distance) {
        return distanceToSqr(other) < distance * distance;
    }

    // ---- rotation ----
    public float getYRot() {
        return yRot;
    }

    public float getYRot(float partialTick) {
        return partialTick == 1.0F ? yRot : yRotO + (yRot - yRotO) * partialTick;
    }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public float getXRot(float partialTick) {
        return partialTick == 1.0F ? xRot : xRotO + (xRot - xRotO) * partialTick;
    }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot));
    }

    public float getViewYRot(float partialTick) {
        return getYRot(partialTick);
    }

    public float getViewXRot(float partialTick) {
        return getXRot(partialTick);
    }

    public float getYHeadRot() {
        return 0.0F;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    public float getVisualRotationYInDegrees() {
        return getYRot();
    }

    public Vec3 getViewVector(float partialTick) {
        return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float x = xRot * ((float) Math.PI / 180F);
        float y = -yRot * ((float) Math.PI / 180F);
        float cy = (float) Math.cos(y);
        float sy = (float) Math.sin(y);
        float cx = (float) Math.cos(x);
        float sx = (float) Math.sin(x);
        return new Vec3(sy * cx, -sx, cy * cx);
    }

    public void lookAt(Vec3 target) {
        Vec3 from = getEyePosition();
        double dx = target.x - from.x;
        double dy = target.y - from.y;
        double dz = target.z - from.z;
        double h = Math.sqrt(dx * dx + dz * dz);
        setXRot((float) -(Math.atan2(dy, h) * 180.0F / Math.PI));
        setYRot((float) (Math.atan2(dz, dx) * 180.0F / Math.PI) - 90.0F);
        setYHeadRot(getYRot());
        xRotO = getXRot();
        yRotO = getYRot();
    }

    // ---- motion ----
    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        this.deltaMovement = new Vec3(x, y, z);
    }

    public void addDeltaMovement(Vec3 add) {
        this.deltaMovement = deltaMovement.add(add);
    }

    public void push(double x, double y, double z) {
        this.deltaMovement = deltaMovement.add(x, y, z);
        this.hasImpulse = true;
    }

    public void push(Vec3 v) {
        push(v.x, v.y, v.z);
    }

    public void push(Entity other) {
        if (isPassengerOfSameVehicle(other) || other.noPhysics || this.noPhysics) return;
        double dx = other.getX() - getX();
        double dz = other.getZ() - getZ();
        double d = Math.max(Math.abs(dx), Math.abs(dz));
        if (d >= 0.01) {
            d = Math.sqrt(d);
            dx /= d;
            dz /= d;
            double f = Math.min(1.0, 1.0 / d) * 0.05;
            dx *= f;
            dz *= f;
            if (!isVehicle() && isPushable()) push(-dx, 0.0, -dz);
            if (!other.isVehicle() && other.isPushable()) other.push(dx, 0.0, dz);
        }
    }

    public Vec3 getKnownMovement() {
        return deltaMovement;
    }

    /** Moves by the given offset; the stand-in lands on the level's ground (its flat floor or set blocks). */
    public void move(MoverType type, Vec3 movement) {
        if (noPhysics) {
            setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
            return;
        }
        double nx = getX() + movement.x;
        double ny = getY() + movement.y;
        double nz = getZ() + movement.z;
        // Lands on the top of the block the feet would end in, when that block is solid.
        boolean landed = false;
        if (movement.y <= 0) {
            BlockPos feet = new BlockPos((int) Math.floor(nx), (int) Math.floor(ny), (int) Math.floor(nz));
            if (level.getBlockState(feet).isSolid()) {
                ny = feet.getY() + 1.0;
                landed = true;
            } else if (ny == Math.floor(ny) && level.getBlockState(feet.below()).isSolid()) {
                landed = true;
            }
        }
        verticalCollision = landed;
        verticalCollisionBelow = landed;
        // Walls are never met: there is no horizontal collision and the box is not tested against
        // block shapes at all; the game's Entity.move clips the motion against collision shapes on
        // every axis.
        horizontalCollision = false;
        if (movement.y < 0 && !landed) fallDistance -= movement.y;
        setPos(nx, ny, nz);
        setOnGround(landed);
        BlockPos belowPos = blockPosition().below();
        BlockState below = landed ? level.getBlockState(belowPos) : null;
        if (landed) {
            // A fall onto the block bounces back up by its bounciness (none for most blocks).
            double bounce = fallDistance > 0 ? getBlockBounciness(below.getBlock()) : 0.0;
            if (fallDistance > 0) checkFallDamage(movement.y, true, below, belowPos);
            setDeltaMovement(deltaMovement.x, -deltaMovement.y * bounce, deltaMovement.z);
        }
        if (type == MoverType.SELF) {
            walkDistO = walkDist;
            walkDist += (float) movement.horizontalDistance() * 0.6F;
            moveDist += (float) movement.horizontalDistance() * 0.6F;
            // A step sounds each time the walked distance passes the next step, on the ground.
            if (landed && moveDist > nextStepAt) {
                nextStepAt = nextStep();
                playStepSound(belowPos, below);
            }
        }
    }

    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
        if (onGround) {
            // Damage is asked for directly with multiplier 1; in the game the landed-on block's
            // fallOn is called instead, so hay bales cut the damage and slime blocks cancel it.
            if (fallDistance > 0.0) causeFallDamage(fallDistance, 1.0F, damageSources().fall());
            resetFallDistance();
        }
    }

    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    public void resetFallDistance() {
        fallDistance = 0.0;
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public double getGravity() {
        return isNoGravity() ? 0.0 : getDefaultGravity();
    }

    protected double getDefaultGravity() {
        return 0.0;
    }

    public void makeStuckInBlock(BlockState state, Vec3 speedMultiplier) {
        // Only the fall is reset; the game's Entity also stores the speed multiplier, which slows
        // later movement inside cobwebs, berry bushes and powder snow.
        resetFallDistance();
    }

    /** How much of a fall onto the block bounces back up (0: none). */
    protected double getBlockBounciness(Block block) {
        return 0.0;
    }

    // ---- size ----
    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    public final float getBbWidth() {
        return dimensions.width();
    }

    public final float getBbHeight() {
        return dimensions.height();
    }

    public final AABB getBoundingBox() {
        return bb;
    }

    public final void setBoundingBox(AABB bb) {
        this.bb = bb;
    }

    protected AABB makeBoundingBox() {
        return dimensions.makeBoundingBox(position);
    }

    public void refreshDimensions() {
        EntityDimensions d = getDimensions(getPose());
        this.dimensions = d;
        this.eyeHeight = d.eyeHeight();
        this.bb = makeBoundingBox();
    }

    public AABB getBoundingBoxForCulling() {
        return getBoundingBox();
    }

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
    }

    public boolean hasPose(Pose pose) {
        return this.pose == pose;
    }

    public float getPickRadius() {
        return 0.0F;
    }

    // ---- lifecycle ----
    public void tick() {
        baseTick();
    }

    public void baseTick() {
        // The size can depend on state set after construction (scale, age, pose), so it is taken on the first tick.
        if (tickCount == 0) refreshDimensions();
        setOldPosAndRot();
        BlockPos feet = blockPosition();
        var fluid = level.getFluidState(feet);
        wasTouchingWater = fluid.is(net.minecraft.tags.FluidTags.WATER);
        wasInLava = fluid.is(net.minecraft.tags.FluidTags.LAVA);
        if (wasTouchingWater) clearFire();
        tickCount++;
        if (invulnerableTime > 0) invulnerableTime--;
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (level instanceof ServerLevel server && !isRemoved()) {
            // Lava sets the entity alight and burns it, and burning hurts once a second, unless it is fire immune.
            if (wasInLava && !fireImmune()) {
                igniteForSeconds(15.0F);
                hurtServer(server, damageSources().lava(), 4.0F);
            } else if (remainingFireTicks > 0 && remainingFireTicks % 20 == 0 && !fireImmune()) {
                hurtServer(server, damageSources().onFire(), 1.0F);
            }
            applyEffectsFromBlocks(server);
            handlePortal(server);
        }
    }

    /** Tells each block the entity's box is in that the entity is inside it. */
    private void applyEffectsFromBlocks(ServerLevel server) {
        AABB box = getBoundingBox();
        BlockPos from = BlockPos.containing(box.minX + 1.0E-7, box.minY + 1.0E-7, box.minZ + 1.0E-7);
        BlockPos to = BlockPos.containing(box.maxX - 1.0E-7, box.maxY - 1.0E-7, box.maxZ - 1.0E-7);
        for (BlockPos p : BlockPos.betweenClosed(from, to)) {
            BlockState state = server.getBlockState(p);
            // NOOP drops whatever the block hands to the applier; in the game those effects are
            // collected and applied afterwards, which is how fire blocks set an entity alight.
            if (!state.isAir()) state.entityInside(server, p.immutable(), this, InsideBlockEffectApplier.NOOP, true);
            if (isRemoved() || level != server) return;
        }
    }

    // ---- portals: the portal the entity stands in, and for how many ticks ----
    private net.minecraft.world.level.block.@Nullable Portal portal;
    private @Nullable BlockPos portalPos;
    private int portalTime;
    private boolean insidePortal;

    /** Counts the ticks in a portal; when its transition time is reached, the entity goes to its destination. */
    private void handlePortal(ServerLevel server) {
        if (portal == null) return;
        if (!insidePortal) {
            portal = null;
            portalTime = 0;
            return;
        }
        insidePortal = false;
        if (++portalTime < portal.getPortalTransitionTime(server, this)) return;
        net.minecraft.world.level.portal.TeleportTransition to = portal.getPortalDestination(server, this, portalPos);
        portal = null;
        portalTime = 0;
        // No portal cooldown is set; the game's Entity sets one after a portal trip so an entity
        // that arrives inside a portal does not go straight back through.
        if (to != null) teleport(to);
    }

    /** Goes where the transition says, then runs what comes after it. */
    public @Nullable Entity teleport(net.minecraft.world.level.portal.TeleportTransition t) {
        teleportTo(t.newLevel(), t.position().x, t.position().y, t.position().z, Set.of(), t.yRot(), t.xRot(), true);
        setDeltaMovement(t.deltaMovement());
        t.postTeleportTransition().onTransition(this);
        // Always returns this entity; in the game a change of level returns the new copy instead.
        return this;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public final boolean isRemoved() {
        return removalReason != null;
    }

    public @Nullable RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public final void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        // Riding ends for every reason; the game's Entity only stops this entity's own riding when
        // the reason destroys it (KILLED or DISCARDED), so an unloaded or dimension-changing rider
        // keeps its vehicle there.
        onRemoval(reason);
        ejectPassengers();
        stopRiding();
    }

    public void onRemoval(RemovalReason reason) {
    }

    /** Whether pressure plates, tripwires and the like ignore this entity. */
    public boolean isIgnoringBlockTriggers() {
        return false;
    }

    /** A player uses this entity (right-click); mobs answer in mobInteract. */
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player,
                                                          net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    public boolean isAttackable() {
        return true;
    }

    public boolean canBeHitByProjectile() {
        return isAlive() && isPickable();
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    /** Brings a removed entity back (a player moving to another level). */
    public void unsetRemoved() {
        removalReason = null;
    }

    public void kill(ServerLevel level) {
        remove(RemovalReason.KILLED);
    }

    public abstract boolean hurtServer(ServerLevel level, DamageSource source, float amount);

    public final boolean hurtOrSimulate(DamageSource source, float amount) {
        return level instanceof ServerLevel sl ? hurtServer(sl, source, amount) : false;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isInvulnerableToBase(DamageSource source) {
        // Only removal and the invulnerable flag count here; the game's check also lets creative
        // players through invulnerability, makes fire-immune entities ignore fire damage and makes
        // fall-immune types ignore falls.
        return isRemoved() || invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    public void setInvulnerableTime(int ticks) {
        this.invulnerableTime = ticks;
    }

    public int getInvulnerableTime() {
        return invulnerableTime;
    }

    public boolean shouldBeSaved() {
        // Every removed entity is left unsaved here; the game's Entity still saves one removed
        // with a reason whose shouldSave is true (UNLOADED_TO_CHUNK), and skips a vehicle whose
        // only passenger is a player.
        return !isRemoved() && !isPassenger();
    }

    public void handleEntityEvent(byte id) {
    }

    public boolean isLocalInstanceAuthoritative() {
        return !level.isClientSide();
    }

    public boolean broadcastToPlayer(ServerPlayer player) {
        return true;
    }

    public boolean shouldRenderAtSqrDistance(double distance) {
        double d = getBoundingBox().getSize() * 64.0;
        return distance < d * d;
    }

    // ---- save ----
    protected abstract void readAdditionalSaveData(ValueInput input);

    protected abstract void addAdditionalSaveData(ValueOutput output);

    // ---- tags and flags ----
    public Set<String> entityTags() {
        return tags;
    }

    public Set<String> getTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isCurrentlyGlowing() {
        return glowing;
    }

    public void setGlowingTag(boolean glowing) {
        this.glowing = glowing;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean isCrouching() {
        return hasPose(Pose.CROUCHING);
    }

    public boolean isDiscrete() {
        return isShiftKeyDown();
    }

    public boolean isSteppingCarefully() {
        return isShiftKeyDown();
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public void setSwimming(boolean swimming) {
        this.swimming = swimming;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isInWater() {
        return wasTouchingWater;
    }

    public boolean isUnderWater() {
        return isEyeInFluid(net.minecraft.tags.FluidTags.WATER);
    }

    public boolean isInLava() {
        return wasInLava;
    }

    public boolean isInWaterOrRain() {
        return isInWater() || level.isRainingAt(blockPosition());
    }

    public boolean isEyeInFluid(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> fluid) {
        return level.getFluidState(new BlockPos(getBlockX(), (int) Math.floor(getEyeY()), getBlockZ())).is(fluid);
    }

    /** Brightness at the eyes, 0 to 1. */
    public float getLightLevelDependentMagicValue() {
        // Linear here: light 15 gives 1.0 and light 7 about 0.47; the game's Entity maps the light
        // level through the dimension's ambient brightness curve instead.
        return level.getMaxLocalRawBrightness(BlockPos.containing(getX(), getEyeY(), getZ())) / 15.0F;
    }

    public boolean isPushedByFluid() {
        return true;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean canBeCollidedWith(@Nullable Entity other) {
        return false;
    }

    /** Teams make allies; this world has no teams. */
    public boolean isAlliedTo(@Nullable Entity other) {
        return false;
    }

    public boolean fireImmune() {
        return type.fireImmune();
    }

    public boolean isOnFire() {
        return !fireImmune() && remainingFireTicks > 0;
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void setRemainingFireTicks(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public void igniteForSeconds(float seconds) {
        igniteForTicks((int) (seconds * 20.0F));
    }

    public void igniteForTicks(int ticks) {
        // Only the fire changes; the game's igniteForTicks also clears freezing, setting the
        // frozen ticks to 0.
        if (remainingFireTicks < ticks) remainingFireTicks = ticks;
    }

    public void clearFire() {
        remainingFireTicks = 0;
    }

    public int getTicksFrozen() {
        return ticksFrozen;
    }

    public void setTicksFrozen(int ticks) {
        this.ticksFrozen = ticks;
    }

    public int getTicksRequiredToFreeze() {
        return 140;
    }

    public boolean isFullyFrozen() {
        return ticksFrozen >= getTicksRequiredToFreeze();
    }

    public boolean canFreeze() {
        return true;
    }

    public int getAirSupply() {
        return airSupply;
    }

    public void setAirSupply(int air) {
        this.airSupply = air;
    }

    public int getMaxAirSupply() {
        return 300;
    }

    public boolean canUsePortal(boolean allowPassengers) {
        return (allowPassengers || !isPassenger()) && isAlive();
    }

    public void setAsInsidePortal(net.minecraft.world.level.block.Portal portal, BlockPos pos) {
        if (this.portal != portal) portalTime = 0;
        this.portal = portal;
        this.portalPos = pos.immutable();
        this.insidePortal = true;
    }

    protected boolean canSpawnSprintParticle() {
        return isSprinting() && !isInWater() && !isSpectator() && !isCrouching() && !isInLava() && isAlive();
    }

    // ---- drops ----
    public net.minecraft.world.entity.item.@Nullable ItemEntity spawnAtLocation(ServerLevel level, net.minecraft.world.item.ItemStack stack) {
        return spawnAtLocation(level, stack, 0.0F);
    }

    public net.minecraft.world.entity.item.@Nullable ItemEntity spawnAtLocation(ServerLevel level, net.minecraft.world.item.ItemStack stack, float yOffset) {
        if (stack.isEmpty()) return null;
        net.minecraft.world.entity.item.ItemEntity e = new net.minecraft.world.entity.item.ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        e.setDefaultPickUpDelay();
        level.addFreshEntity(e);
        return e;
    }

    // ---- names ----
    public net.minecraft.network.chat.Component getName() {
        net.minecraft.network.chat.Component custom = getCustomName();
        return custom != null ? custom : getTypeName();
    }

    protected net.minecraft.network.chat.Component getTypeName() {
        return type.getDescription();
    }

    public net.minecraft.network.chat.Component getDisplayName() {
        return getName();
    }

    public net.minecraft.network.chat.@Nullable Component getCustomName() {
        return customName;
    }

    public void setCustomName(net.minecraft.network.chat.@Nullable Component name) {
        this.customName = name;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    public String getScoreboardName() {
        return getStringUUID();
    }

    // ---- sound ----
    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!isSilent()) {
            level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
        }
    }

    public void playSound(SoundEvent sound) {
        playSound(sound, 1.0F, 1.0F);
    }

    public net.minecraft.sounds.SoundSource getSoundSource() {
        return net.minecraft.sounds.SoundSource.NEUTRAL;
    }

    protected void playStepSound(BlockPos pos, BlockState state) {
    }

    protected float nextStep() {
        return (float) ((int) moveDist + 1);
    }

    // ---- riding ----
    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public @Nullable Entity getVehicle() {
        return vehicle;
    }

    /** The vehicle this entity rides and steers, if it is the vehicle's controlling passenger. */
    public @Nullable Entity getControlledVehicle() {
        return vehicle != null && vehicle.getControllingPassenger() == this ? vehicle : null;
    }

    public Entity getRootVehicle() {
        Entity e = this;
        while (e.vehicle != null) e = e.vehicle;
        return e;
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public @Nullable Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public boolean hasPassenger(Entity e) {
        return passengers.contains(e);
    }

    public @Nullable LivingEntity getControllingPassenger() {
        return null;
    }

    public boolean isPassengerOfSameVehicle(Entity other) {
        return vehicle != null && vehicle == other.vehicle;
    }

    public boolean startRiding(Entity vehicle) {
        return startRiding(vehicle, false, true);
    }

    public boolean startRiding(Entity vehicle, boolean force, boolean sendEvent) {
        // There is no cycle check: the game's startRiding also refuses when this entity already
        // sits somewhere up the vehicle's own chain of vehicles, and asks canRide unless forced.
        if (vehicle == this || vehicle == this.vehicle) return false;
        if (!force && !vehicle.canAddPassenger(this)) return false;
        if (isPassenger()) stopRiding();
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        return true;
    }

    public void stopRiding() {
        Entity v = this.vehicle;
        if (v != null) {
            this.vehicle = null;
            v.removePassenger(this);
        }
    }

    public void ejectPassengers() {
        for (Entity p : List.copyOf(passengers)) p.stopRiding();
    }

    protected void addPassenger(Entity passenger) {
        passengers.add(passenger);
    }

    protected void removePassenger(Entity passenger) {
        passengers.remove(passenger);
    }

    protected boolean canAddPassenger(Entity passenger) {
        return passengers.isEmpty();
    }

    public boolean isFlyingVehicle() {
        return false;
    }

    /** A player touches this entity; most things do nothing. */
    public void playerTouch(net.minecraft.world.entity.player.Player player) {
    }

    /** A passenger's tick: it has no motion of its own, and after its tick it sits on its vehicle. */
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (vehicle != null) vehicle.positionRider(this);
    }

    /** Puts the passenger on its seat: this entity's position plus the attachment point for it, at this body's scale. */
    protected void positionRider(Entity passenger) {
        if (!hasPassenger(passenger)) return;
        float scale = this instanceof LivingEntity living ? living.getScale() : 1.0F;
        // The seat is this entity's position plus the attachment point, with nothing taken off for
        // the passenger; the game's Entity also subtracts the passenger's own vehicle attachment
        // point.
        passenger.setPos(position.add(getPassengerAttachmentPoint(passenger, dimensions, scale)));
    }

    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        // Every passenger gets the same first point, not turned with the body; the game's default
        // picks the point by the passenger's index and rotates it by this entity's yaw.
        return dimensions.attachments().passenger();
    }

    // ---- Fabric attachments: the get/set/remove methods come from AttachmentTarget; this entity keeps the map ----
    @Override
    public Map<AttachmentType<?>, Object> attachmentsView() {
        return attachments;
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }
}
