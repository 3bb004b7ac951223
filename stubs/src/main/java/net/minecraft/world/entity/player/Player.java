/** Stand-in for Minecraft's Player: only what this mod uses; not the real library. */
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import org.jspecify.annotations.Nullable;

public abstract class Player extends Avatar implements ContainerUser, net.combat_roll.api.RollInvulnerable {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    protected FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    protected int attackStrengthTicker;
    public final net.minecraft.world.inventory.InventoryMenu inventoryMenu;
    public net.minecraft.world.inventory.AbstractContainerMenu containerMenu;

    public Player(Level level, GameProfile profile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = profile;
        this.setUUID(profile.id());
        this.inventoryMenu = new net.minecraft.world.inventory.InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.ATTACK_KNOCKBACK)
                .add(Attributes.MOVEMENT_SPEED, 0.1F)
                .add(Attributes.ATTACK_SPEED)
                .add(Attributes.LUCK)
                .add(Attributes.BLOCK_INTERACTION_RANGE, 4.5)
                .add(Attributes.ENTITY_INTERACTION_RANGE, 3.0)
                .add(Attributes.BLOCK_BREAK_SPEED)
                .add(Attributes.SUBMERGED_MINING_SPEED)
                .add(Attributes.SNEAKING_SPEED)
                .add(Attributes.MOVEMENT_EFFICIENCY);
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    @Override
    public String getScoreboardName() {
        return gameProfile.name();
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public abstract boolean isCreative();

    @Override
    public abstract boolean isSpectator();

    public boolean hasInfiniteMaterials() {
        return abilities.instabuild;
    }

    public boolean mayBuild() {
        return abilities.mayBuild;
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    public void onUpdateAbilities() {
    }

    public void displayClientMessage(Component message, boolean overlay) {
        if (overlay) sendOverlayMessage(message); else sendSystemMessage(message);
    }

    /** Shown above the hotbar; the server and client players show it. */
    public void sendOverlayMessage(Component message) {
    }

    /** Shown in the chat; the server and client players show it. */
    public void sendSystemMessage(Component message) {
    }

    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        return OptionalInt.empty();
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }

    @Override
    public LivingEntity getLivingEntity() {
        return this;
    }

    /** A player's main hand is the selected hotbar slot of the inventory. */
    @Override
    public void setItemSlot(net.minecraft.world.entity.EquipmentSlot slot, ItemStack stack) {
        if (slot == net.minecraft.world.entity.EquipmentSlot.MAINHAND && inventory != null) {
            inventory.setItem(inventory.getSelectedSlot(), stack);
        } else {
            super.setItemSlot(slot, stack);
        }
    }

    @Override
    public ItemStack getItemBySlot(net.minecraft.world.entity.EquipmentSlot slot) {
        return slot == net.minecraft.world.entity.EquipmentSlot.MAINHAND && inventory != null
                ? inventory.getSelectedItem() : super.getItemBySlot(slot);
    }

    /** Throws the stack from the eyes: ahead where the player looks, or (randomly) any way. */
    public @Nullable ItemEntity drop(ItemStack stack, boolean randomly) {
        if (stack.isEmpty()) return null;
        ItemEntity e = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack.copy());
        if (!randomly) e.setDeltaMovement(getLookAngle().scale(0.3).add(0.0, 0.1, 0.0));
        e.setPickUpDelay(40);
        level().addFreshEntity(e);
        stack.setCount(0);
        return e;
    }

    /** Uses the entity with the hand: Fabric's use-entity listeners first, then the entity's own answer. */
    public net.minecraft.world.InteractionResult interactOn(Entity entity, net.minecraft.world.InteractionHand hand) {
        if (isSpectator()) return net.minecraft.world.InteractionResult.PASS;
        net.minecraft.world.InteractionResult r = net.fabricmc.fabric.api.event.player.UseEntityCallback.EVENT.invoker()
                .interact(this, level(), hand, entity, null);
        if (r != net.minecraft.world.InteractionResult.PASS) return r;
        // Unlike the game's Player, nothing falls back to using the held item on a living entity
        // when the entity passes.
        return entity.interact(this, hand);
    }

    /** A melee hit: Fabric's attack listeners first, then the attack damage scaled by the attack strength, and a knockback. */
    public void attack(Entity target) {
        if (!target.isAttackable() || isSpectator()) return;
        net.minecraft.world.InteractionResult r = net.fabricmc.fabric.api.event.player.AttackEntityCallback.EVENT.invoker()
                .interact(this, level(), net.minecraft.world.InteractionHand.MAIN_HAND, target, null);
        if (r != net.minecraft.world.InteractionResult.PASS) return;
        // The game adds critical hits, sweeping and enchantment bonuses to a melee hit. This stub
        // has none of them.
        float strength = getAttackStrengthScale(0.5F);
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * (0.2F + strength * strength * 0.8F);
        resetAttackStrengthTicker();
        if (damage <= 0.0F || !(level() instanceof ServerLevel level)) return;
        if (target.hurtServer(level, damageSources().playerAttack(this), damage)) {
            float knock = (getAttributes().hasAttribute(Attributes.ATTACK_KNOCKBACK) ? (float) getAttributeValue(Attributes.ATTACK_KNOCKBACK) : 0.0F)
                    + (isSprinting() && strength > 0.9F ? 1.0F : 0.0F);
            if (knock > 0.0F && target instanceof LivingEntity le) {
                le.knockback(knock * 0.5F, Math.sin(getYRot() * Math.PI / 180.0), -Math.cos(getYRot() * Math.PI / 180.0));
            }
            setLastHurtMob(target);
        }
    }

    public double entityInteractionRange() {
        return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
    }

    public double blockInteractionRange() {
        return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
    }

    public float getCurrentItemAttackStrengthDelay() {
        return (float) (1.0 / getAttributeValue(Attributes.ATTACK_SPEED) * 20.0);
    }

    public float getAttackStrengthScale(float partialTick) {
        return Math.max(0.0F, Math.min(1.0F, (attackStrengthTicker + partialTick) / getCurrentItemAttackStrengthDelay()));
    }

    public void resetAttackStrengthTicker() {
        attackStrengthTicker = 0;
    }

    public void causeFoodExhaustion(float amount) {
        if (!abilities.invulnerable && !level().isClientSide()) foodData.addExhaustion(amount);
    }

    public void giveExperiencePoints(int amount) {
        experienceProgress += (float) amount / getXpNeededForNextLevel();
        totalExperience = Math.max(0, totalExperience + amount);
        while (experienceProgress < 0.0F) {
            float f = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                experienceLevel--;
                experienceProgress = 1.0F + f / getXpNeededForNextLevel();
            } else {
                experienceLevel = 0;
                experienceProgress = 0.0F;
            }
        }
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            experienceLevel++;
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    public boolean canHarmPlayer(Player other) {
        // Always true in this stub. The game refuses when both players are on a team that does not
        // allow friendly fire.
        return true;
    }

    /** Combat Roll's: while a roll lasts, no damage. */
    private int rollInvulnerableTicks;

    @Override
    public void setRollInvulnerableTicks(int ticks) {
        this.rollInvulnerableTicks = ticks;
    }

    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        // This stub has no game-rule checks for drowning, fall, fire or freeze damage, which the
        // game's Player applies here.
        return super.isInvulnerableTo(level, source) || rollInvulnerableTicks > 0 || abilities.invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    private int foodTickTimer;

    /** A player moves at the speed of its movement-speed attribute, then touches what it reaches (an item is picked up). */
    @Override
    public void aiStep() {
        setSpeed((float) getAttributeValue(Attributes.MOVEMENT_SPEED));
        super.aiStep();
        if (isAlive() && !isSpectator()) for (Entity e : level().getEntities(this, getBoundingBox().inflate(1.0, 0.5, 1.0))) e.playerTouch(this);
    }

    /** A rider that sneaks gets off its mount, on the server, as in the game. */
    @Override
    public void rideTick() {
        if (!level().isClientSide() && isShiftKeyDown() && isPassenger()) {
            stopRiding();
            setShiftKeyDown(false);
            return;
        }
        super.rideTick();
    }

    @Override
    public void tick() {
        attackStrengthTicker++;
        if (rollInvulnerableTicks > 0) rollInvulnerableTicks--;
        super.tick();
        foodData.tick();
        if (level() instanceof ServerLevel level && isAlive()) tickHunger(level);
        cooldowns.tick();
    }

    /** A fed body heals slowly (at a cost in exhaustion); a starving one takes starve damage. */
    private void tickHunger(ServerLevel level) {
        if (++foodTickTimer < 80) return;
        foodTickTimer = 0;
        // Unlike the game, this ignores the natural-regeneration game rule, has no fast healing
        // from saturation, and starves down to 1 health on every difficulty.
        if (foodData.getFoodLevel() >= 18 && getHealth() < getMaxHealth()) {
            heal(1.0F);
            causeFoodExhaustion(6.0F);
        } else if (foodData.getFoodLevel() <= 0 && getHealth() > 1.0F) {
            hurtServer(level, damageSources().starve(), 1.0F);
        }
    }

    @Override
    public SoundSource getSoundSource() {
        return SoundSource.PLAYERS;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        super.playStepSound(pos, state);
    }

    @Override
    protected @Nullable SoundEvent getHurtSound(DamageSource source) {
        return super.getHurtSound(source);
    }

    @Override
    protected @Nullable SoundEvent getDeathSound() {
        return super.getDeathSound();
    }

    @Override
    public float getVoicePitch() {
        return super.getVoicePitch();
    }

    @Override
    public boolean isAlliedTo(@Nullable Entity other) {
        return super.isAlliedTo(other);
    }

    @Override
    protected boolean isServerAi() {
        return false;
    }

    public boolean isLocalPlayer() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return !abilities.flying && super.isPushable();
    }

    public static boolean isValidUsername(String name) {
        return name.length() <= 16 && name.chars().allMatch(c -> c > 32 && c < 127);
    }

}
