package com.pelvanor.tempest.skill;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Tracks conjured summons and charmed mobs, each bound to one owning player for a limited time.
 */
public final class Summons {
    /**
     * This tag marks conjured mobs for the load hook. Charmed mobs never receive it.
     */
    static final String TAG = "tempest_summon";
    public static final String OWNER_TAG = "tempest_owner:";
    /** Every tracked summon and charmed mob. */
    private static final List<Summon> SUMMONS = new ArrayList<>();
    /** UUIDs of live summons; a tagged entity loaded without one is discarded. */
    private static final Set<UUID> LIVE = new HashSet<>();

    private static final class Summon {
        final Mob mob;
        final UUID owner;
        final long expires;
        /** {@code true} for a conjured mob, {@code false} for a charmed one. */
        final boolean summoned;

        Summon(Mob mob, UUID owner, long expires, boolean summoned) {
            this.mob = mob;
            this.owner = owner;
            this.expires = expires;
            this.summoned = summoned;
        }
    }

    private Summons() {
    }

    static void register() {
        // Discard tagged summons that are no longer tracked, e.g. ones saved with their chunk.
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            // Tracking lives only in memory. Tagged mobs reloaded after a restart or clear() are
            // therefore discarded.
            if (entity.entityTags().contains(TAG) && !LIVE.contains(entity.getUUID())) {
                entity.discard();
            }
        });
    }

    static void clear() {
        // Both collections are cleared together so LIVE never holds UUIDs without a tracked entry.
        SUMMONS.clear();
        LIVE.clear();
    }

    /**
     * Conjures a summon under the player's control, mastery-boosted and tagged. {@code setup}
     * runs before it enters the world.
     */
    static <T extends Mob> @Nullable T spawn(ServerPlayer owner, EntityType<T> type, Vec3 pos,
            int life, @Nullable Consumer<T> setup) {
        ServerLevel level = owner.level();
        T mob = type.create(level, EntitySpawnReason.MOB_SUMMONED);
        if (mob == null) {
            return null;
        }
        mob.snapTo(pos.x, pos.y, pos.z, owner.getYRot(), 0);
        mob.setYHeadRot(owner.getYRot());
        mob.addTag(TAG);
        // This stops natural despawning. Expiry is handled by tick() instead.
        mob.setPersistenceRequired();
        if (setup != null) {
            setup.accept(mob);
        }
        int rank = Mastery.castingRank(owner);
        if (rank > 0) {
            for (Holder<Attribute> attribute : List.of(Attributes.MAX_HEALTH, Attributes.ATTACK_DAMAGE)) {
                AttributeInstance instance = mob.getAttribute(attribute);
                if (instance != null) {
                    // ADD_MULTIPLIED_TOTAL with support − 1: a support of 1.5 adds 50% to max
                    // health and attack damage.
                    instance.addPermanentModifier(new AttributeModifier(
                            PelvanorTempest.id("mastery"), Mastery.support(rank) - 1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                }
            }
            // Without this the mob would keep its unboosted health under the raised maximum.
            mob.setHealth(mob.getMaxHealth());
        }
        // Register before entering the world so the load hook does not discard it.
        LIVE.add(mob.getUUID());
        level.addFreshEntity(mob);
        // Beast Domination: summons last 25% longer.
        if (Passives.knows(owner, Skill.BEAST_DOMINATION)) {
            // For example, a life of 600 ticks becomes 750.
            life = Math.round(life * 1.25f);
        }
        SUMMONS.add(new Summon(mob, owner.getUUID(), level.getGameTime() + life, true));
        return mob;
    }

    /** Charms a mob to the owner's side for {@code ticks}. */
    static void charm(ServerPlayer owner, Mob mob, int ticks) {
        // Any earlier entry for this mob, summon or charm, is replaced, so each mob has one owner
        // and one expiry.
        SUMMONS.removeIf(s -> s.mob == mob);
        SUMMONS.add(new Summon(mob, owner.getUUID(), owner.level().getGameTime() + ticks, false));
        // Clears the current target so a mob aimed at the new owner stops attacking them.
        mob.setTarget(null);
    }

    private static @Nullable Summon of(@Nullable Entity entity) {
        if (entity == null) {
            return null;
        }
        for (Summon summon : SUMMONS) {
            if (summon.mob == entity) {
                return summon;
            }
        }
        return null;
    }

    /** {@code true} for anything summoned or charmed on {@code owner}'s behalf. */
    public static boolean isAlly(@Nullable Entity owner, @Nullable Entity entity) {
        Summon summon = of(entity);
        // A null owner is never an ally.
        return summon != null && owner != null && summon.owner.equals(owner.getUUID());
    }

    /** Every living summon/charm {@code owner} currently has out. */
    static List<Mob> summonsOf(ServerPlayer owner) {
        List<Mob> out = new ArrayList<>();
        for (Summon summon : SUMMONS) {
            if (summon.owner.equals(owner.getUUID()) && summon.mob.isAlive()) {
                out.add(summon.mob);
            }
        }
        return out;
    }

    /** The online player a tracked mob answers to, or null. */
    public static @Nullable ServerPlayer owner(Mob mob) {
        Summon summon = of(mob);
        if (summon != null && mob.level() instanceof ServerLevel level) {
            return level.getServer().getPlayerList().getPlayer(summon.owner);
        }
        return null;
    }

    /**
     * Whether {@code summon} may strike {@code e}: a hostile mob or its current target, and only
     * what its owner could harm with an area attack. Without an online owner, only hostile mobs.
     */
    public static boolean canHit(Mob summon, LivingEntity e) {
        if (e == summon || !e.isAlive()) {
            return false;
        }
        ServerPlayer owner = owner(summon);
        if (owner == null) {
            // Without an online owner there is no area filter to apply, so only Enemy mobs
            // qualify.
            return e instanceof Enemy;
        }
        return SkillFx.harmableInArea(owner, e) && (e instanceof Enemy || e == summon.getTarget());
    }

    public static boolean isSummoned(Entity entity) {
        Summon summon = of(entity);
        return summon != null && summon.summoned;
    }

    static @Nullable Mob find(ServerPlayer owner, EntityType<?> type) {
        for (Summon summon : SUMMONS) {
            if (summon.summoned && summon.owner.equals(owner.getUUID()) && summon.mob.getType() == type
                    && summon.mob.isAlive()) {
                return summon.mob;
            }
        }
        return null;
    }

    public static int count(ServerPlayer owner, EntityType<?> type) {
        int n = 0;
        for (Summon summon : SUMMONS) {
            if (summon.summoned && summon.owner.equals(owner.getUUID()) && summon.mob.getType() == type
                    && summon.mob.isAlive()) {
                n++;
            }
        }
        return n;
    }

    /**
     * Whether a tracked mob may target {@code target}: never its owner nor another mob of the same
     * owner.
     */
    public static boolean allowTarget(Mob mob, @Nullable LivingEntity target) {
        if (target == null) {
            return true;
        }
        Summon self = of(mob);
        if (self == null) {
            return true;
        }
        // Compares by UUID, so this holds even while the owner is offline.
        if (target.getUUID().equals(self.owner)) {
            return false;
        }
        Summon theirs = of(target);
        return theirs == null || !theirs.owner.equals(self.owner);
    }

    /** Expires summons and charms, and periodically guides the rest. */
    static void tick(MinecraftServer server) {
        SUMMONS.removeIf(s -> {
            ServerLevel level = (ServerLevel) s.mob.level();
            ServerPlayer owner = server.getPlayerList().getPlayer(s.owner);
            boolean gone = s.mob.isRemoved() || !s.mob.isAlive();
            // An entry also ends when its owner is offline, dead or in another dimension than the
            // mob.
            boolean over = level.getGameTime() >= s.expires || owner == null || !owner.isAlive()
                    || owner.level() != level;
            if (gone || over) {
                // Conjured mobs are removed with a fade effect. Charmed mobs stay in the world and
                // only drop their target.
                if (!gone && s.summoned) {
                    Vfx.at(level, Vfx.Kind.SOUL_FADE, s.mob.position().add(0, s.mob.getBbHeight() / 2f, 0))
                            .life(20).send();
                    s.mob.discard();
                } else if (!gone) {
                    // A charm runs out: the mob drops its target.
                    s.mob.setTarget(null);
                }
                LIVE.remove(s.mob.getUUID());
                return true;
            }
            // Offsetting by entity id spreads guidance across ticks. Each mob is still guided once
            // every 10 ticks.
            if ((s.mob.tickCount + s.mob.getId()) % 10 == 0) {
                guide(owner, s);
            }
            return false;
        });
    }

    /** Retargets the mob and, for a conjured summon with nothing to fight, keeps it near the owner. */
    private static void guide(ServerPlayer owner, Summon summon) {
        Mob mob = summon.mob;
        if (mob instanceof TamableAnimal tame && tame.isTame() && !summon.summoned) {
            // A tamed charmed animal follows its own AI.
            return;
        }
        LivingEntity target = mob.getTarget();
        if (target == null || !target.isAlive() || !valid(owner, summon, target)) {
            target = pick(owner, summon);
            mob.setTarget(target);
        }
        double dist = mob.distanceToSqr(owner);
        if (target == null && summon.summoned) {
            // Too far: teleport behind the owner; moderately far: walk back.
            if (dist > 24 * 24) {
                Vec3 near = owner.position().add(SkillFx.horizontalLook(owner).scale(-2));
                // If the spot behind the owner is blocked for this mob's size, the mob lands on
                // the owner's position.
                if (!mob.level().noCollision(mob, mob.getType().getSpawnAABB(near.x, owner.getY(), near.z))) {
                    near = owner.position();
                }
                mob.snapTo(near.x, owner.getY(), near.z, mob.getYRot(), mob.getXRot());
            } else if (dist > 6 * 6) {
                // 1.15 is a speed multiplier for walking back.
                mob.getNavigation().moveTo(owner, 1.15);
            }
        }
    }

    /**
     * Whether {@code target} is fair game for this mob: for a charmed mob, anything the owner could
     * hit with an area attack except the owner's own; for a summon, any harmable foe within 32 blocks.
     */
    private static boolean valid(ServerPlayer owner, Summon summon, LivingEntity target) {
        if (!summon.summoned) {
            // Charmed mobs never turn on their owner or the owner's other summons and charms.
            return target != owner && !isAlly(owner, target) && SkillFx.harmableInArea(owner, target);
        }
        // The 32-block limit is measured from the mob, not the owner.
        return SkillFx.harmable(owner, target) && target.distanceToSqr(summon.mob) < 32 * 32;
    }

    /**
     * Chooses a new target: whatever hurt the mob, then (for a summon) the owner's recent attacker
     * or victim, then the nearest valid hostile mob.
     */
    private static @Nullable LivingEntity pick(ServerPlayer owner, Summon summon) {
        LivingEntity hitter = summon.mob.getLastHurtByMob();
        if (hitter != null && hitter.isAlive() && valid(owner, summon, hitter)) {
            return hitter;
        }
        owner.level().getGameTime();
        if (summon.summoned) {
            LivingEntity attacker = owner.getLastHurtByMob();
            // 200 ticks is 10 seconds at 20 ticks per second. The attacker must also be within 24
            // blocks of the owner.
            if (attacker != null && attacker.isAlive() && owner.tickCount - owner.getLastHurtByMobTimestamp() < 200
                    && SkillFx.harmable(owner, attacker) && attacker.distanceToSqr(owner) < 24 * 24) {
                return attacker;
            }
            LivingEntity victim = owner.getLastHurtMob();
            if (victim != null && victim.isAlive() && owner.tickCount - owner.getLastHurtMobTimestamp() < 200
                    && SkillFx.harmable(owner, victim) && victim.distanceToSqr(owner) < 24 * 24) {
                return victim;
            }
        }
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        // The fallback searches 14 blocks around the mob's block and only considers Enemy mobs,
        // nearest first.
        for (LivingEntity e : summon.mob.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(summon.mob.blockPosition()).inflate(14),
                e -> e != summon.mob && e instanceof Enemy && valid(owner, summon, e))) {
            double d = e.distanceToSqr(summon.mob);
            if (d < bestDist) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }
}
