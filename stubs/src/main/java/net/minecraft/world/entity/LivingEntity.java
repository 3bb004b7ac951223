/** Stand-in for Minecraft's LivingEntity: only what this mod uses; not the real library. */
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityCombatEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public int damageCooldownTime;
    protected float lastHurt;
    public float xxa;
    public float yya;
    public float zza;
    public float attackAnim;
    public float oAttackAnim;
    public boolean swinging;
    public int swingTime;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    protected boolean jumping;
    protected boolean dead;
    protected int noJumpDelay;
    private float speed;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    private @Nullable LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private @Nullable LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    private @Nullable Player lastHurtByPlayer;
    private int lastHurtByPlayerMemoryTime;
    private @Nullable DamageSource lastDamageSource;
    private long lastDamageStamp;
    private boolean fallFlying;
    private boolean sleeping;
    private boolean usingItem;
    private final net.minecraft.world.damagesource.CombatTracker combatTracker = new net.minecraft.world.damagesource.CombatTracker(this);

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
        this.yBodyRot = this.yHeadRot = getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.MAX_ABSORPTION)
                .add(Attributes.STEP_HEIGHT)
                .add(Attributes.SCALE)
                .add(Attributes.GRAVITY)
                .add(Attributes.SAFE_FALL_DISTANCE)
                .add(Attributes.FALL_DAMAGE_MULTIPLIER)
                .add(Attributes.JUMP_STRENGTH)
                .add(Attributes.OXYGEN_BONUS)
                .add(Attributes.BURNING_TIME)
                .add(Attributes.MOVEMENT_EFFICIENCY)
                .add(Attributes.WATER_MOVEMENT_EFFICIENCY);
    }

    /**
     * Registers no synced values, so health and other state live only in plain fields; in
     * Minecraft, health and several flags are synced entity data.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    /**
     * This method and addAdditionalSaveData do nothing here, so health, effects and attributes are
     * neither saved nor loaded; Minecraft stores them.
     */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    // ---- attributes ----
    public AttributeMap getAttributes() {
        return attributes;
    }

    public @Nullable AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    public double getAttributeBaseValue(Holder<Attribute> attribute) {
        return attributes.getBaseValue(attribute);
    }

    // ---- health ----
    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public final float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        float h = getHealth();
        if (h > 0.0F) setHealth(h + amount);
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    public float getAbsorptionAmount() {
        return absorptionAmount;
    }

    public void setAbsorptionAmount(float amount) {
        this.absorptionAmount = Math.max(0.0F, amount);
    }

    public int getArmorValue() {
        return (int) Math.floor(getAttributeValue(Attributes.ARMOR));
    }

    public float getScale() {
        AttributeInstance scale = getAttribute(Attributes.SCALE);
        return scale == null ? 1.0F : (float) scale.getValue();
    }

    public float getAgeScale() {
        return isBaby() ? 0.5F : 1.0F;
    }

    public boolean isBaby() {
        return false;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return getDefaultDimensions(pose).scale(getScale());
    }

    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return getType().getDimensions().scale(getAgeScale());
    }

    // ---- damage ----
    public net.minecraft.world.damagesource.CombatTracker getCombatTracker() {
        return combatTracker;
    }

    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return isInvulnerableToBase(source);
    }

    /** Lowers health by the damage (after the cooldown window, armor and absorption), and runs Fabric's damage and death events. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source)) return false;
        if (isRemoved() || isDeadOrDying()) return false;
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) return false;
        if (amount < 0.0F) amount = 0.0F;
        float base = amount;
        float blocked = applyItemBlocking(level, source, amount);
        amount -= blocked;
        boolean wasBlocked = blocked > 0.0F;
        boolean full = true;
        if (damageCooldownTime > 10.0F && !source.is(DamageTypes.GENERIC_KILL)) {
            if (amount <= lastHurt) return false;
            actuallyHurt(level, source, amount - lastHurt);
            lastHurt = amount;
            full = false;
        } else {
            lastHurt = amount;
            damageCooldownTime = 20;
            actuallyHurt(level, source, amount);
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity la) {
            setLastHurtByMob(la);
            la.setLastHurtMob(this);
            if (attacker instanceof Player p) {
                lastHurtByPlayer = p;
                lastHurtByPlayerMemoryTime = 100;
            }
        }
        if (full && !source.is(DamageTypes.GENERIC_KILL)) {
            markHurt();
            if (attacker != null && !wasBlocked) {
                double dx = attacker.getX() - getX();
                double dz = attacker.getZ() - getZ();
                knockback(0.4, dx, dz);
            }
        }
        if (isDeadOrDying()) {
            if (!ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(this, source, amount)) {
                if (getHealth() <= 0.0F) setHealth(1.0F);
            } else {
                die(source);
            }
        }
        lastDamageSource = source;
        lastDamageStamp = level.getGameTime();
        ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(this, source, base, amount, wasBlocked);
        return !wasBlocked || amount > 0.0F;
    }

    /**
     * Always 0 here, so no damage is ever blocked and knockback always applies; in Minecraft a
     * raised shield or other blocking item can absorb the hit.
     */
    protected float applyItemBlocking(ServerLevel level, DamageSource source, float damage) {
        return 0.0F;
    }

    protected void markHurt() {
        this.hurtMarked = true;
    }

    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source)) return;
        amount = getDamageAfterArmorAbsorb(source, amount);
        amount = getDamageAfterMagicAbsorb(source, amount);
        float afterAbsorption = Math.max(amount - getAbsorptionAmount(), 0.0F);
        setAbsorptionAmount(getAbsorptionAmount() - (amount - afterAbsorption));
        if (afterAbsorption != 0.0F) {
            combatTracker.recordDamage(source, afterAbsorption);
            setHealth(getHealth() - afterAbsorption);
        }
    }

    /**
     * Follows Minecraft's armor formula but does not wear down armor items. Example: 10 damage,
     * armor 10, toughness 0 gives f 2, g 5, max(2, 5) / 25 = 0.2, so 8 damage.
     */
    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        if (source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_ARMOR)) return amount;
        float armor = getArmorValue();
        float toughness = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        float f = 2.0F + toughness / 4.0F;
        float g = Math.max(0.0F, Math.min(20.0F, armor - amount / f));
        return amount * (1.0F - Math.max(armor / 5.0F, g) / 25.0F);
    }

    /**
     * Only Resistance lowers damage here, while Minecraft also subtracts protection enchantments.
     * Example: amplifier 1 gives k 10, so 10 damage becomes 10 × 15 / 25 = 6.
     */
    protected float getDamageAfterMagicAbsorb(DamageSource source, float amount) {
        if (source.is(DamageTypes.GENERIC_KILL)) return amount;
        MobEffectInstance resistance = getEffect(net.minecraft.world.effect.MobEffects.RESISTANCE);
        if (resistance != null) {
            int k = (resistance.getAmplifier() + 1) * 5;
            amount = Math.max(amount * (25 - k) / 25.0F, 0.0F);
        }
        return amount;
    }

    /**
     * When the direction is almost zero, no push is added, though hasImpulse is already set;
     * Minecraft instead picks a tiny random direction and still pushes.
     */
    public void knockback(double strength, double dx, double dz) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) return;
        this.hasImpulse = true;
        Vec3 motion = getDeltaMovement();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1.0E-5) return;
        Vec3 push = new Vec3(dx / len * strength, 0.0, dz / len * strength);
        setDeltaMovement(motion.x / 2.0 - push.x, onGround() ? Math.min(0.4, motion.y / 2.0 + strength) : motion.y,
                motion.z / 2.0 - push.z);
    }

    public float getHurtDir() {
        return 0.0F;
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        dead = true;
        Entity killer = source.getEntity();
        if (level() instanceof ServerLevel sl) {
            if (killer != null) {
                ServerEntityCombatEvents.AFTER_KILLED_OTHER_ENTITY.invoker().afterKilledOtherEntity(sl, killer, this, source);
            }
            dropAllDeathLoot(sl, source);
        }
        setPose(Pose.DYING);
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        boolean byPlayer = lastHurtByPlayer != null;
        if (shouldDropLoot(level)) {
            dropFromLootTable(level, source, byPlayer);
            dropCustomDeathLoot(level, source, byPlayer);
        }
        // A mob a player killed gives the killer its experience (the stand-in has no orbs to pick up).
        if (byPlayer && shouldDropExperience() && this instanceof Mob mob) {
            lastHurtByPlayer.giveExperiencePoints(mob.getExperienceReward(level, source.getEntity()));
        }
    }

    public java.util.Optional<net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable>> getLootTable() {
        return getType().getDefaultLootTable();
    }

    protected void dropFromLootTable(ServerLevel level, DamageSource source, boolean playerKill) {
        getLootTable().ifPresent(key -> dropFromLootTable(level, source, playerKill, key));
    }

    public void dropFromLootTable(ServerLevel level, DamageSource source, boolean playerKill,
                                  net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> table) {
        dropFromLootTable(level, source, playerKill, table, stack -> spawnAtLocation(level, stack));
    }

    public void dropFromLootTable(ServerLevel level, DamageSource source, boolean playerKill,
                                  net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> table,
                                  java.util.function.Consumer<ItemStack> drop) {
        LootDrops.roll(table, level, this, source, playerKill, drop);
    }

    protected void spawnItemParticles(ItemStack stack, int count) {
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean killedByPlayer) {
    }

    protected boolean shouldDropLoot(ServerLevel level) {
        return !isBaby();
    }

    protected boolean shouldDropExperience() {
        return !isBaby();
    }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !isRemoved()) {
            level().broadcastEntityEvent(this, (byte) 60);
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    public void kill(ServerLevel level) {
        hurtServer(level, damageSources().genericKill(), Float.MAX_VALUE);
    }

    public @Nullable DamageSource getLastDamageSource() {
        if (level().getGameTime() - lastDamageStamp > 40L) lastDamageSource = null;
        return lastDamageSource;
    }

    public @Nullable LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public void setLastHurtByMob(@Nullable LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = tickCount;
    }

    public @Nullable LivingEntity getLastHurtMob() {
        return lastHurtMob;
    }

    public int getLastHurtMobTimestamp() {
        return lastHurtMobTimestamp;
    }

    public void setLastHurtMob(Entity mob) {
        this.lastHurtMob = mob instanceof LivingEntity le ? le : null;
        this.lastHurtMobTimestamp = tickCount;
    }

    public @Nullable Player getLastHurtByPlayer() {
        return lastHurtByPlayer;
    }

    public int getLastHurtByPlayerMemoryTime() {
        return lastHurtByPlayerMemoryTime;
    }

    public void setLastHurtByPlayer(@Nullable Player player, int memoryTime) {
        this.lastHurtByPlayer = player;
        this.lastHurtByPlayerMemoryTime = memoryTime;
    }

    public boolean isInvertedHealAndHarm() {
        return false;
    }

    public boolean canAttack(LivingEntity target) {
        return !(target instanceof Player p && (p.isCreative() || p.isSpectator())) && target.canBeSeenAsEnemy();
    }

    public boolean canBeSeenAsEnemy() {
        return !isInvulnerable() && canBeSeenByAnyone();
    }

    public boolean canBeSeenByAnyone() {
        return !isSpectator() && isAlive();
    }

    /**
     * Checks only the level and a 128-block range, so walls never block sight here; Minecraft also
     * traces a ray against blocks.
     */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        return distanceToSqr(other) < 128.0 * 128.0;
    }

    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        int damage = calculateFallDamage(fallDistance, multiplier);
        if (damage > 0 && level() instanceof ServerLevel sl) {
            hurtServer(sl, source, damage);
            return true;
        }
        return false;
    }

    protected int calculateFallDamage(double fallDistance, float multiplier) {
        double safe = getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
        return (int) Math.ceil((fallDistance - safe) * multiplier * getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER));
    }

    // ---- effects ----
    public boolean canBeAffected(MobEffectInstance effect) {
        // Accepts every effect; Minecraft refuses some by entity type.
        return true;
    }

    public boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        if (!canBeAffected(effect)) return false;
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        if (old == null) {
            activeEffects.put(effect.getEffect(), effect);
            effect.getEffect().value().addAttributeModifiers(this, effect.getAmplifier());
            return true;
        }
        return old.update(effect);
    }

    /**
     * Only stores the effect: unlike addEffect and Minecraft, it applies none of the effect's
     * attribute modifiers.
     */
    public void forceAddEffect(MobEffectInstance effect, @Nullable Entity source) {
        activeEffects.put(effect.getEffect(), effect);
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    public @Nullable MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance old = activeEffects.remove(effect);
        if (old != null) old.getEffect().value().removeAttributeModifiers(this);
        return old != null;
    }

    public boolean removeAllEffects() {
        if (activeEffects.isEmpty()) return false;
        for (Holder<MobEffect> h : java.util.List.copyOf(activeEffects.keySet())) removeEffect(h);
        return true;
    }

    /**
     * Returns a copy, unlike Minecraft's live view of the map's values.
     */
    public Collection<MobEffectInstance> getActiveEffects() {
        return java.util.List.copyOf(activeEffects.values());
    }

    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() {
        return activeEffects;
    }

    protected void tickEffects() {
        for (MobEffectInstance e : java.util.List.copyOf(activeEffects.values())) {
            if (!e.tick(this)) removeEffect(e.getEffect());
        }
    }

    // ---- equipment ----
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        ItemStack s = equipment.get(slot);
        return s == null ? ItemStack.EMPTY : s;
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /**
     * Fixed to RIGHT here; in Minecraft this method is abstract and each subclass chooses.
     */
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    /**
     * Nothing here sets usingItem, so this stays false; in Minecraft it is true while an item is
     * being used.
     */
    public boolean isUsingItem() {
        return usingItem;
    }

    /**
     * Always false; Minecraft reports true while a blocking item is raised.
     */
    public boolean isBlocking() {
        return false;
    }

    public boolean isSwinging() {
        return swinging;
    }

    public void swing(InteractionHand hand) {
        swing(hand, false);
    }

    /**
     * Ignores sync and sends nothing to watching players; Minecraft broadcasts the swing from the
     * server.
     */
    public void swing(InteractionHand hand, boolean sync) {
        startSwing(hand);
    }

    public boolean swing(InteractionHand hand, SwingAnimation animation, boolean sync) {
        return startSwing(hand);
    }

    /**
     * A swing lasts a fixed 6 ticks and can restart once swingTime reaches 3; Minecraft varies the
     * length, for example with haste and mining fatigue.
     */
    private boolean startSwing(InteractionHand hand) {
        if (swinging && swingTime < 3 && swingTime >= 0) return false;
        swingTime = -1;
        swinging = true;
        swingingArm = hand;
        return true;
    }

    public SwingState getCurrentSwing() {
        return new SwingState(swingingArm);
    }

    public float getSwingAnimation(float partialTick) {
        return getAttackAnim(partialTick);
    }

    public float getAttackAnim(float partialTick) {
        float d = attackAnim - oAttackAnim;
        if (d < 0.0F) d += 1.0F;
        return oAttackAnim + d * partialTick;
    }

    protected void updateSwingTime() {
        if (swinging) {
            swingTime++;
            if (swingTime >= 6) {
                swingTime = 0;
                swinging = false;
            }
        } else {
            swingTime = 0;
        }
        attackAnim = swingTime / 6.0F;
    }

    public int getTeamColor() {
        return 0xFFFFFF;
    }

    // ---- movement ----
    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float rot) {
        this.yHeadRot = rot;
    }

    @Override
    public void setYBodyRot(float rot) {
        this.yBodyRot = rot;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    public boolean isFallFlying() {
        return fallFlying;
    }

    public void stopFallFlying() {
        fallFlying = false;
    }

    public boolean isAutoSpinAttack() {
        return false;
    }

    public boolean isSleeping() {
        return sleeping;
    }

    /**
     * Always false, so no ladder or vine counts as climbable here, unlike Minecraft.
     */
    public boolean onClimbable() {
        return false;
    }

    public boolean canBreatheUnderwater() {
        return false;
    }

    public boolean isSensitiveToWater() {
        return false;
    }

    protected float getJumpPower() {
        return (float) getAttributeValue(Attributes.JUMP_STRENGTH);
    }

    /**
     * Unlike Minecraft, no forward boost is added while sprinting, and getJumpPower ignores the
     * jump boost effect and block jump factors.
     */
    public void jumpFromGround() {
        float power = getJumpPower();
        if (power > 1.0E-5F) {
            Vec3 m = getDeltaMovement();
            setDeltaMovement(m.x, Math.max(power, m.y), m.z);
            hasImpulse = true;
        }
    }

    @Override
    protected double getDefaultGravity() {
        return getAttributeValue(Attributes.GRAVITY);
    }

    public boolean isImmobile() {
        return isDeadOrDying();
    }

    @Override
    public boolean isPushable() {
        return isAlive() && !isSpectator() && !onClimbable();
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean canBeCollidedWith(@Nullable Entity other) {
        return false;
    }

    protected void doPush(Entity other) {
        other.push(this);
    }

    /** Applies changed attributes: a new scale resizes the body, a lower max health caps the health. */
    private void refreshDirtyAttributes() {
        java.util.Set<AttributeInstance> dirty = attributes.getAttributesToUpdate();
        if (dirty.isEmpty()) return;
        for (AttributeInstance i : java.util.List.copyOf(dirty)) {
            if (i.getAttribute() == Attributes.SCALE) refreshDimensions();
            if (i.getAttribute() == Attributes.MAX_HEALTH && getHealth() > getMaxHealth()) setHealth(getMaxHealth());
        }
        dirty.clear();
    }

    private ItemStack lastMainHand = ItemStack.EMPTY;

    /** The held stack's main-hand attribute modifiers are on the body while it is held; when it changes, the last one's come off. */
    private void detectEquipmentUpdates() {
        // Only the main hand is tracked, so modifiers from armor and the off hand never reach the
        // attributes; Minecraft tracks every equipment slot.
        ItemStack held = getMainHandItem();
        if (ItemStack.matches(held, lastMainHand)) return;
        handModifiers(lastMainHand, false);
        handModifiers(held, true);
        lastMainHand = held.copy();
    }

    private void handModifiers(ItemStack stack, boolean add) {
        for (ItemAttributeModifiers.Entry e : stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY).modifiers()) {
            AttributeInstance i = getAttribute(e.attribute());
            if (i == null || !e.slot().test(EquipmentSlot.MAINHAND)) continue;
            if (add) i.addOrUpdateTransientModifier(e.modifier());
            else i.removeModifier(e.modifier().id());
        }
    }

    @Override
    public void tick() {
        detectEquipmentUpdates();
        refreshDirtyAttributes();
        super.tick();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        oAttackAnim = attackAnim;
        if (hurtTime > 0) hurtTime--;
        if (damageCooldownTime > 0) damageCooldownTime--;
        if (lastHurtByPlayerMemoryTime > 0 && --lastHurtByPlayerMemoryTime == 0) lastHurtByPlayer = null;
        if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || tickCount - lastHurtByMobTimestamp > 100)) lastHurtByMob = null;
        if (isDeadOrDying() && level() instanceof ServerLevel) tickDeath();
        if (!isRemoved()) {
            tickEffects();
            aiStep();
        }
        updateSwingTime();
    }

    public void aiStep() {
        if (noJumpDelay > 0) noJumpDelay--;
        if (isImmobile()) {
            jumping = false;
            xxa = 0.0F;
            zza = 0.0F;
        }
        if (jumping && onGround() && noJumpDelay == 0) {
            jumpFromGround();
            noJumpDelay = 10;
        }
        if (isServerAi() && !isImmobile()) serverAiStep(); // a dying body thinks no more
        LivingEntity self = this;
        Player rider = getControllingPassenger() instanceof Player p ? p : null;
        Vec3 input = new Vec3(xxa, yya, zza);
        if (rider != null && isAlive()) {
            travelRidden(rider, input);
        } else {
            self.travel(input);
        }
    }

    protected boolean isServerAi() {
        return level() instanceof ServerLevel;
    }

    protected void serverAiStep() {
    }

    private void travelRidden(Player rider, Vec3 selfInput) {
        Vec3 input = getRiddenInput(rider, selfInput);
        tickRidden(rider, input);
        setSpeed(getRiddenSpeed(rider));
        travel(input);
    }

    protected Vec3 getRiddenInput(Player controller, Vec3 selfInput) {
        return selfInput;
    }

    protected void tickRidden(Player controller, Vec3 riddenInput) {
    }

    protected float getRiddenSpeed(Player controller) {
        return getSpeed();
    }

    /** Moves by the input at this body's speed (flying bodies steer in the air too), falling by gravity and slowing with friction. */
    public void travel(Vec3 input) {
        boolean flying = isNoGravity() && !onGround();
        float factor = onGround() ? getSpeed() * 0.6F : flying ? getSpeed() * 0.1F : 0.02F;
        moveRelative(factor, input);
        move(MoverType.SELF, getDeltaMovement());
        Vec3 after = getDeltaMovement();
        if (flying) {
            setDeltaMovement(after.scale(0.91));
            return;
        }
        double y = after.y;
        if (!isNoGravity()) y -= getGravity();
        // Ground friction is fixed at 0.546 (0.6 × 0.91), and there is no water, lava or elytra
        // movement; Minecraft takes slipperiness from the block below and handles fluids.
        float friction = onGround() ? 0.546F : 0.91F;
        setDeltaMovement(after.x * friction, y * 0.98, after.z * friction);
    }

    // ---- sound ----
    protected @Nullable SoundEvent getHurtSound(DamageSource source) {
        // Null here, so playHurtSound is silent, and hurtServer plays no hurt or death sound at
        // all; Minecraft defaults to generic hurt and death sounds.
        return null;
    }

    protected @Nullable SoundEvent getDeathSound() {
        return null;
    }

    protected float getSoundVolume() {
        return 1.0F;
    }

    public float getVoicePitch() {
        return isBaby() ? (random.nextFloat() - random.nextFloat()) * 0.2F + 1.5F
                : (random.nextFloat() - random.nextFloat()) * 0.2F + 1.0F;
    }

    protected void playHurtSound(DamageSource source) {
        SoundEvent s = getHurtSound(source);
        if (s != null) playSound(s, getSoundVolume(), getVoicePitch());
    }

    public void makeSound(@Nullable SoundEvent sound) {
        if (sound != null) playSound(sound, getSoundVolume(), getVoicePitch());
    }

    /**
     * Silent here; Minecraft plays the block's step sound.
     */
    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
    }
}
