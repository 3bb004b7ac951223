/*
 * Implements a group of player skills and the server hooks that let some of them outlast the cast.
 * use routes a Skill to one method. Most methods send visual and sound cues, then schedule a
 * repeating callback through SkillEffects.every that waits out a windup before firing bolts or
 * applying effects. Lasting effects live in static UUID-keyed collections (wards, layers,
 * dragon-eye reads, fused wolves, starvein boosts) and a list of barrier domes. The damage and
 * death hooks installed by register read these collections, and clear empties all six of them. The
 * reacting flag lets this class's own follow-up damage pass its own hooks.
 */
package com.pelvanor.tempest.skill;

import com.pelvanor.tempest.ModSounds;
import com.pelvanor.tempest.combat.Hurts;
import com.pelvanor.tempest.entity.TempestWolf;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.entity.projectile.hurtingprojectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Skill moves: holy magic, barriers, resurrection, breaths, movement, the
 * wolf fusion, earth magic, the dragon eye and the starvein pair.
 * <p>
 * Also registers the damage and death hooks (barriers, wards, the fusion blow,
 * the dragon eye) and releases fused wolves on disconnect, server stop and
 * entity load.
 */
final class SkillMovesA {

	/** Holy cannon and aura slash: the windup before their bolts. */
	static final int HOLY_CANNON_WINDUP = 3;
	static final int AURA_SLASH_WINDUP = 3;
	/**
	 * Ticks before the bell rings; also passed to the bell visual as its param and counted in that
	 * visual's lifetime.
	 */
	static final int HOLY_BELL_CHARGE = 8;
	/**
	 * Ticks of charging before the wards are handed out.
	 */
	static final int RESURRECTION_CHARGE = 8;
	/**
	 * Ticks before either breath takes effect; cone targets are chosen only when it ends.
	 */
	static final int BREATH_WINDUP = 5;
	/**
	 * Ticks before the thunder breath picks its first target and strikes.
	 */
	static final int THUNDER_CHARGE = 5;

	private SkillMovesA() {
	}

	/**
	 * Each call adds another listener to every Fabric event below, so this must run once or every
	 * hook would fire twice per event.
	 */
	static void register() {
		// Returning false from an ALLOW_DAMAGE listener cancels the hit; that is how both barriers
		// absorb or replace damage.
		ServerLivingEntityEvents.ALLOW_DAMAGE.register(SkillMovesA::allowDamage);
		// The base amount and blocked flag are dropped; afterDamage works only from the damage
		// actually taken.
		ServerLivingEntityEvents.AFTER_DAMAGE.register(
				(entity, source, base, taken, blocked) -> afterDamage(entity, source, taken));
		// Returning false from ALLOW_DEATH keeps the entity alive; the resurrection ward uses
		// this.
		ServerLivingEntityEvents.ALLOW_DEATH.register(SkillMovesA::allowDeath);
		EarthWalls.register();

		// Fused wolves are released when their partner leaves or the server stops.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
				unfuseAll(handler.getPlayer()));
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
			// Each online player's fusion is ended so no wolf stays hidden and invulnerable once
			// the server shuts down.
			for (ServerPlayer p : server.getPlayerList().getPlayers()) unfuseAll(p);
		});
		// A wolf that loads still tagged as fused, with no partner holding it, is released.
		ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
			// Entity tags are saved with the entity, so a wolf saved mid-fusion comes back still
			// tagged; the containsValue check spares a wolf that a running fusion still holds.
			if (entity instanceof TempestWolf w
					&& w.entityTags().contains(FUSED_TAG) && !FUSED.containsValue(w)) {
				release(w);
			}
		});
	}

	/**
	 * Empties every collection of per-cast state; it changes nothing on entities and removes no
	 * buffs.
	 */
	static void clear() {
		BARRIERS.clear();
		WARDS.clear();
		LAYERS.clear();
		EYES.clear();
		FUSED.clear();
		STARVEIN_BOOSTED.clear();
	}

	/** Runs the skill; false when it could not be cast. */
	static boolean use(ServerPlayer p, Skill skill) {
		// Skills not listed fall to default and return false, the same result as a failed cast.
		return switch (skill) {
			case HOLY_CANNON -> holyCannon(p);
			case AURA_SLASH -> auraSlash(p);
			case HOLY_BELL -> holyBell(p);
			case MAGIC_BARRIER -> magicBarrier(p);
			case RESURRECTION -> resurrection(p);
			case HYDRAULIC_PROPULSION -> hydraulicPropulsion(p);
			case POISON_BREATH -> breath(p, false);
			case PARALYZING_BREATH -> breath(p, true);
			case INSTANTMOVE -> instantmove(p);
			case FUSION -> fusion(p);
			case EARTH_MANIPULATION -> earthManipulation(p);
			case DEATH_MARCH -> deathMarch(p);
			case THUNDER_BREATH -> thunderBreath(p);
			case MULTILAYER_BARRIER -> multilayerBarrier(p);
			case DRAGON_EYE -> dragonEye(p);
			case STONE_SHOT -> stoneShot(p);
			case EARTH_LOCK -> earthLock(p);
			case STARVEIN_COMMUNION -> starveinCommunion(p);
			case STARFANG_CANNON -> starfangCannon(p);
			default -> false;
		};
	}

	/** Skill damage, magic, sonic booms and spell-like projectiles. */
	private static boolean magic(DamageSource source) {
		// Used both to choose the multilayer barrier's magic layer and to decide whether the magic
		// barrier dome reduces a hit; every SkillDamageSource counts, whatever the skill.
		return source instanceof SkillDamageSource || source.is(DamageTypes.MAGIC)
				|| source.is(DamageTypes.INDIRECT_MAGIC)
				|| source.is(DamageTypes.SONIC_BOOM)
				|| source.getDirectEntity() instanceof AbstractHurtingProjectile
				|| source.getDirectEntity() instanceof ShulkerBullet;
	}

	private static void wearArmor(LivingEntity e, int amount) {
		// Only the four armor slots; held items are never worn down.
		for (EquipmentSlot slot : new EquipmentSlot[] {
				EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
			ItemStack armor = e.getItemBySlot(slot);
			// Empty slots and items that cannot take damage are skipped; hurtAndBreak charges the
			// wear to the wearer and may break the piece.
			if (!armor.isEmpty() && armor.isDamageableItem()) armor.hurtAndBreak(amount, e, slot);
		}
	}

	/** Pin an enemy for the given ticks: heavy slowness, stopped navigation and
	 *  no horizontal or upward motion. */
	private static void hold(ServerPlayer p, LivingEntity e, int ticks) {
		// Amplifier 7, so the slowness is level VIII on top of the motion clamp below.
		SkillMoves.effect(e, MobEffects.SLOWNESS, ticks, 7, p);
		// The callback checks the entity on each tick of the hold; returning true when it dies
		// ends it early.
		SkillEffects.every(ticks, age -> {
			if (!e.isAlive()) return true;
			if (e instanceof Mob mob) mob.getNavigation().stop();
			Vec3 v = e.getDeltaMovement();
			// Only horizontal drift or upward motion is cancelled, so a held entity still falls;
			// for example v = (0.2, -0.4, 0.1) becomes (0, -0.4, 0).
			if (Math.abs(v.x) > 0.001 || Math.abs(v.z) > 0.001 || v.y > 0) {
				SkillMoves.velocity(e, new Vec3(0, Math.min(0, v.y), 0));
			}
			return false;
		});
	}

	/** A follow-up blow dealt with the hooks' re-entry guard set. */
	private static void extraBlow(ServerPlayer p, LivingEntity e, float amount, Skill skill) {
		// The flag is raised before the hurt so allowDamage and afterDamage return at once for
		// this blow; otherwise a dragon-eye half-blow could set off another half-blow, or a
		// barrier could cut it. The finally clears it even if the hurt throws.
		reacting = true;
		try {
			Hurts.letThrough(e);
			e.hurtServer(p.level(), SkillFx.source(p, skill), amount);
		} finally {
			reacting = false;
		}
	}

	/** Hit spark in the given style. */
	private static void hit(ServerLevel l, Vec3 at, Vec3 dir, int style) {
		// Styles used in this class: 0 holy, 1 slash, blink and fusion, 2 stone, 3 death march and
		// strain, 4 thunder, 5 starfang.
		Vfx.at(l, Vfx.Kind.P1A_HIT, at).dir(dir).param(style).life(14).send();
	}

	// ---- holy magic ------------------------------------------------------

	static boolean holyCannon(ServerPlayer p) {
		ServerLevel l = p.level();
		// The windup visual lives exactly as long as the windup, so it ends as the bolt leaves.
		Vfx.at(l, Vfx.Kind.P1A_HOLY_CANNON, p.getEyePosition()).entity(p).dir(Vec3.ZERO).life(HOLY_CANNON_WINDUP).send();
		SkillFx.cue(l, p.getEyePosition(), ModSounds.HOLY_CANNON, 1.0f);
		// The bolt fires after the windup.
		SkillEffects.every(HOLY_CANNON_WINDUP, age -> {
			if (!p.isAlive()) return true;
			if (age < HOLY_CANNON_WINDUP) return false;
			// Eye and look are read at firing time, so turning during the windup changes the aim.
			Vec3 eye = p.getEyePosition();
			Vec3 dir = p.getLookAngle();
			// The bolt starts 0.6 ahead of the eye and 0.15 below it and moves 2.4 blocks per tick
			// along the look.
			SkillEffects.bolt(p, eye.add(dir.scale(0.6)).subtract(0, 0.15, 0), dir.scale(2.4),
					24.0, 0.35, false, Vfx.Kind.P1A_HOLY_CANNON, 0xFFF0B8, (e, at) -> {
						if (e != null) {
							// Only enemies and undead are hurt; everything hit is pushed.
							if (e instanceof Enemy || SkillMoves.undead(e)) {
								// 3 * 4 * 16 / 15 works out to 12.8 damage.
								SkillFx.hurt(p, e, 3f * 4f * 16f / 15f, Skill.HOLY_CANNON);
							}
							// The push is outside the enemy check, so allies and neutral mobs hit
							// by the bolt are knocked back too, just not hurt.
							SkillFx.push(e, p.position(), 0.7, 0.25);
						}
						// The spark and smite sound play even when e is null, that is, when the
						// bolt struck nothing living.
						hit(l, at, dir, 0);
						SkillFx.cue(l, at, ModSounds.HOLY_SMITE, 0.8f);
					});
			return true;
		});
		return true;
	}

	static boolean auraSlash(ServerPlayer p) {
		ServerLevel l = p.level();
		SkillFx.cue(l, p.position(), ModSounds.AURA_SLASH, 1.0f);
		// Same pattern as the holy cannon: wait for the windup, fire once, stop.
		SkillEffects.every(AURA_SLASH_WINDUP, age -> {
			if (!p.isAlive()) return true;
			if (age < AURA_SLASH_WINDUP) return false;
			Vec3 eye = p.getEyePosition();
			Vec3 dir = p.getLookAngle();
			// Scales with the caster's attack damage.
			float damage = 3f + (float) p.getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.8f;
			// Starts 0.8 ahead and 0.25 below the eye at 1.8 blocks per tick; unlike the holy
			// cannon, every living thing struck is hurt.
			SkillEffects.bolt(p, eye.add(dir.scale(0.8)).subtract(0, 0.25, 0), dir.scale(1.8),
					16.0, 0.7, true, Vfx.Kind.P1A_AURA_SLASH, 0xE8E0D0, (e, at) -> {
						if (e != null) {
							SkillFx.hurt(p, e, damage, Skill.AURA_SLASH);
							SkillFx.push(e, p.position(), 0.35, 0.1);
						}
						hit(l, at, dir, 1);
					});
			return true;
		});
		return true;
	}

	static boolean holyBell(ServerPlayer p) {
		ServerLevel l = p.level();
		double reach = 12.0;
		// The visual lasts 16 + 8 + 18 = 42 ticks, covering the charge with time before and after
		// the ring.
		Vfx.at(l, Vfx.Kind.P1A_HOLY_BELL, p.position()).entity(p).size(reach)
				.param(HOLY_BELL_CHARGE).life(16 + HOLY_BELL_CHARGE + 18).send();
		SkillEffects.every(HOLY_BELL_CHARGE, age -> {
			if (!p.isAlive()) return true;
			if (age < HOLY_BELL_CHARGE) return false;
			Vec3 c = p.position();
			SkillFx.cue(l, c, ModSounds.HOLY_BELL, 3.0f);
			for (LivingEntity e : SkillFx.around(p, c, reach, false)) {
				// Math.max keeps the divisor at least 1, so a zero max health cannot divide by
				// zero.
				float frac = e.getHealth() / Math.max(1f, e.getMaxHealth());
				// Undead are checked first, so an undead enemy always takes 16 whatever its
				// health.
				if (SkillMoves.undead(e)) {
					SkillFx.hurt(p, e, 4f * 4f, Skill.HOLY_BELL);
				} else if (e instanceof Enemy) {
					boolean boss = SkillMoves.boss(e);
					// Bosses never take the finishing blow. At 1.5 of 20 health (frac 0.075) a
					// normal enemy takes 1.5 * 4 + 20 = 26; at exactly 2 of 20 frac is 0.1, not
					// below it, so it falls to the next branch.
					if (!boss && frac < 0.1f) {
						// Nearly dead non-boss enemies are finished off.
						SkillFx.hurt(p, e, e.getHealth() * 4f + 20f, Skill.HOLY_BELL);
					} else {
						// Below a quarter health the hit is 16, otherwise 7; for example 4 of 20
						// health (0.2) takes 16.
						SkillFx.hurt(p, e, frac < 0.25f ? 4f * 4f : 7f, Skill.HOLY_BELL);
					}
				}
			}
			// Friends in the same radius are cured of poison and wither only; nothing else is
			// removed.
			for (LivingEntity f : SkillMoves.friends(p, c, reach)) {
				f.removeEffect(MobEffects.POISON);
				f.removeEffect(MobEffects.WITHER);
			}
			return true;
		});
		return true;
	}

	// ---- magic barrier (temporary shield) -----------------------------------

	private record Barrier(ServerPlayer owner, ServerLevel level, Vec3 c, double r, long until) {
		boolean inside(Entity e) {
			// Comparing squared distances skips the square root; an expired dome counts as holding
			// nothing even before it is pruned.
			return e.level() == level && e.position().distanceToSqr(c) <= r * r && level.getGameTime() < until;
		}
	}

	/**
	 * Shared by each dome's ticking callback and by allowDamage; both remove expired entries, so a
	 * dome may be pruned by either.
	 */
	private static final List<Barrier> BARRIERS = new ArrayList<>();

	static boolean magicBarrier(ServerPlayer p) {
		ServerLevel l = p.level();
		// 160 ticks scaled by the mastery support factor and truncated; a factor of 1.5 gives 240
		// ticks.
		int ticks = (int) (8 * 20 * Mastery.support(Mastery.castingRank(p)));
		double r = 6.0;
		Vec3 c = p.position();
		Barrier b = new Barrier(p, l, c, r, l.getGameTime() + ticks);
		BARRIERS.add(b);
		Vfx.at(l, Vfx.Kind.P1A_MAGIC_BARRIER, c).entity(p).size(r).life(ticks).send();
		SkillFx.cue(l, c, ModSounds.BARRIER_HIT, 1.4f, 0.7f);
		// Spell projectiles from hostile sources break on the dome until it expires.
		SkillEffects.every(ticks, age -> {
			if (l.getGameTime() >= b.until()) {
				BARRIERS.remove(b);
				return true;
			}
			// The box is inflated to r + 2 to gather candidates; the exact squared-distance test
			// below trims them to the sphere.
			for (var shot : l.getEntitiesOfClass(Projectile.class,
					new AABB(c, c).inflate(r + 2))) {
				boolean spell = shot instanceof AbstractHurtingProjectile
						|| shot instanceof ShulkerBullet
						|| shot instanceof AbstractThrownPotion;
				Entity from = shot.getOwner();
				// Any player's shot counts as friendly, not only the caster's, and so do shots
				// from the caster's allies.
				boolean friendly = from == p || from instanceof Player
						|| (from instanceof LivingEntity le && Summons.isAlly(p, le));
				// Arrows and other non-spell projectiles pass; only fireball-type projectiles,
				// shulker bullets and thrown potions inside the sphere are destroyed.
				if (!spell || friendly || shot.position().distanceToSqr(c) > r * r) continue;
				Vec3 out = shot.position().subtract(c);
				Vfx.at(l, Vfx.Kind.P1A_BARRIER_PATCH, shot.position())
						.dir(out.lengthSqr() < 1e-4 ? new Vec3(0, 1, 0) : out.normalize())
						.size(r).life(12).send();
				SkillFx.cue(l, shot.position(), ModSounds.BARRIER_HIT, 0.8f, 1.2f);
				shot.discard();
			}
			// Returning false keeps the dome scanning until it expires.
			return false;
		});
		return true;
	}

	// ---- resurrection (death ward) -----------------------------------------

	private static final Map<UUID, Long> WARDS = new HashMap<>();

	static boolean resurrection(ServerPlayer p) {
		ServerLevel l = p.level();
		SkillFx.cue(l, p.position(), ModSounds.RESURRECTION, 1.6f);
		SkillEffects.every(RESURRECTION_CHARGE, age -> {
			if (!p.isAlive()) return true;
			if (age < RESURRECTION_CHARGE) return false;
			// 600 ticks scaled by the support factor, read when the charge ends.
			int ticks = (int) (600 * Mastery.support(Mastery.castingRank(p)));
			for (LivingEntity f : SkillMoves.friends(p, p.position(), 12.0)) {
				// put replaces any earlier ward, so recasting resets the expiry instead of
				// stacking wards.
				WARDS.put(f.getUUID(), l.getGameTime() + ticks);
				Vfx.at(l, Vfx.Kind.P1A_RESURRECT, f.position()).entity(f).param(0).life(30).send();
			}
			return true;
		});
		return true;
	}

	/** While the ward lasts, the lethal blow is refused once and the entity
	 *  returns at half health; the ward is spent either way. */
	private static boolean allowDeath(LivingEntity entity, DamageSource source, float amount) {
		Long until = WARDS.get(entity.getUUID());
		// Entities without a ward, or not on a server level, die normally.
		if (until == null || !(entity.level() instanceof ServerLevel l)) return true;
		// The ward is removed before the expiry check, so a stale ward is dropped on the first
		// lethal blow and cannot save anyone.
		WARDS.remove(entity.getUUID());
		// The test is strictly greater, so a death on the exact expiry tick is still refused.
		if (l.getGameTime() > until) return true;
		// The entity comes back at half its maximum health, however much damage the blow would
		// have done.
		entity.setHealth(entity.getMaxHealth() * 0.5f);
		entity.clearFire();
		// Resistance III for 3 seconds and Regeneration II for 5; ambient, particles hidden, icon
		// shown.
		entity.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 60, 2, true, false, true));
		entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 1, true, false, true));
		Vfx.at(l, Vfx.Kind.P1A_RESURRECT, entity.position()).entity(entity).param(1).life(40).send();
		SkillFx.cue(l, entity.position(), ModSounds.RESURRECTION, 1.4f, 1.15f);
		if (entity instanceof ServerPlayer sp) {
			sp.sendOverlayMessage(Component.translatable("skill.pelvanor_tempest.resurrection.saved")
					.withStyle(ChatFormatting.GOLD));
		}
		// False refuses the death, so the entity keeps the health set above.
		return false;
	}

	// ---- hydraulic propulsion ----------------------------------------------

	static boolean hydraulicPropulsion(ServerPlayer p) {
		ServerLevel l = p.level();
		Vec3 look = p.getLookAngle();
		boolean wet = p.isInWater();
		// The launch is 2.2 along the look in water and 1.6 on land, plus 0.15 upward.
		SkillMoves.velocity(p, look.scale(wet ? 2.2 : 1.6).add(0, 0.15, 0));
		p.resetFallDistance();
		// Whatever is behind feels it.
		for (LivingEntity e : SkillFx.around(p, p.position().subtract(look.scale(1.5)), 2.5, false)) {
			SkillFx.push(e, p.position(), 1.0, 0.3);
		}
		Vfx.at(l, Vfx.Kind.P1A_HYDRO_JET, p.position()).entity(p).dir(look).life(14).send();
		SkillFx.cue(l, p.position(), ModSounds.WATER_VORTEX, 1.2f, 1.3f);
		// No fall damage for a while after the launch.
		SkillEffects.every(40, age -> {
			p.resetFallDistance();
			return !p.isAlive();
		});
		return true;
	}

	// ---- breath weapons ------------------------------------------------------

	static boolean breath(ServerPlayer p, boolean paralyze) {
		ServerLevel l = p.level();
		Skill skill = paralyze ? Skill.PARALYZING_BREATH : Skill.POISON_BREATH;
		// Used only as the breath visual's lifetime.
		int finish = 39;
		Vfx.at(l, Vfx.Kind.P1A_BREATH, p.getEyePosition()).entity(p).dir(p.getLookAngle())
				.size(10.0).param(paralyze ? 1 : 0).life(finish).send();
		SkillEffects.every(BREATH_WINDUP, age -> {
			if (!p.isAlive()) return true;
			if (age < BREATH_WINDUP) return false;
			SkillFx.cue(l, p.getEyePosition(), ModSounds.POISON_BREATH, 1.3f,
					paralyze ? 1.35f : 1.0f);
			// Every entity in the cone when the windup ends is affected once; there is no
			// lingering cloud.
			for (LivingEntity e : SkillFx.cone(p, 10.0, 60.0)) {
				if (paralyze) {
					// Bosses are held only briefly.
					int ticks = SkillMoves.boss(e) ? 20
							: (int) (3 * 20 * Mastery.support(Mastery.castingRank(p)));
					hold(p, e, ticks);
					Vfx.at(l, Vfx.Kind.P1A_PARALYZED, e.position()).entity(e).life(ticks).send();
					// The paralyzing breath's damage is a token 1.
					SkillFx.hurt(p, e, 1f, skill);
				} else {
					// Poison, and the armor corrodes.
					SkillMoves.effect(e, MobEffects.POISON, 120, 1, p);
					// Each worn piece loses 6 durability.
					wearArmor(e, 6);
					SkillFx.hurt(p, e, 2f, skill);
				}
			}
			return true;
		});
		return true;
	}

	// ---- instantmove (blink, with the stealth ambush bonus) ------------------

	static boolean instantmove(ServerPlayer p) {
		ServerLevel l = p.level();
		Vec3 start = p.position();
		// A horizontal direction keeps the blink level even when looking up or down.
		Vec3 dir = SkillFx.horizontalLook(p);
		double dist = 6.0;
		// Stop short of the first wall.
		Vec3 from = start.add(0, 0.5, 0);
		BlockHitResult wall = l.clip(new ClipContext(from, from.add(dir.scale(dist)),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
		if (wall.getType() != HitResult.Type.MISS) {
			// The blink stops 0.6 short of the hit; a wall 4.0 blocks away gives 3.4, and Math.max
			// keeps it from going negative.
			dist = Math.max(0, wall.getLocation().distanceTo(from) - 0.6);
		}
		// Less than one block of room fails the cast with nothing moved or spent here.
		if (dist < 1.0) {
			Skills.fail(p, Component.translatable("skill.pelvanor_tempest.no_room"));
			return false;
		}
		Vec3 end = start.add(dir.scale(dist));
		// The nearest entity along the path takes the hit.
		LivingEntity first = null;
		double best = Double.MAX_VALUE;
		// The search sphere sits at the path's midpoint with radius half the distance plus 1.5, so
		// it covers the whole path and its sides.
		for (LivingEntity e : SkillFx.around(p, start.lerp(end, 0.5), dist * 0.5 + 1.5, false)) {
			Vec3 to = e.position().subtract(start);
			double along = to.dot(dir);
			// along is the distance forward along the path; anything behind the start or more than
			// 0.5 past the end is ignored.
			if (along < 0 || along > dist + 0.5) continue;
			// off is the sideways distance from the path; within 1.2 the entity counts, and the
			// smallest along wins, so an entity 2 blocks ahead beats one 4 ahead.
			double off = to.subtract(dir.scale(along)).horizontalDistance();
			if (off < 1.2 && along < best) {
				best = along;
				first = e;
			}
		}
		// Striking from stealth cuts deeper.
		boolean ambush = Buffs.active(p, Skill.STEALTH);
		Vfx.at(l, Vfx.Kind.P1A_INSTANTMOVE, start).dir(end.subtract(start)).entity(p).life(14).send();
		SkillFx.cue(l, start, ModSounds.INSTANTMOVE, 1.1f);
		// The target is chosen from the start position, and damage lands after the move.
		p.teleportTo(end.x, end.y, end.z);
		p.resetFallDistance();
		if (first != null) {
			// 7.5 damage from stealth, 5 otherwise.
			SkillFx.hurt(p, first, ambush ? 7.5f : 5f, Skill.INSTANTMOVE);
			hit(l, SkillMoves.center(first), dir, 1);
		}
		return true;
	}

	// ---- fusion ----------------------------------------------------------------

	private static final Map<UUID, TempestWolf> FUSED = new HashMap<>();
	/**
	 * Marks a wolf as fused in its saved tags, so the ENTITY_LOAD hook can find one left hidden.
	 */
	private static final String FUSED_TAG = "pelvanor_tempest_fused";

	static boolean fusion(ServerPlayer p) {
		ServerLevel l = p.level();
		// The partner must exist and be within 24 blocks.
		TempestWolf w = SkillMoves.partner(p);
		if (w == null || w.distanceTo(p) > 24f) {
			Skills.fail(p, Component.translatable("skill.pelvanor_tempest.fusion.no_partner"));
			return false;
		}
		// 600 ticks, not scaled by mastery.
		int ticks = 30 * 20;
		// put replaces any wolf already fused to this player; that wolf's loop then sees FUSED no
		// longer holds it and ends.
		FUSED.put(p.getUUID(), w);
		// Tagged at once, before the wolf is hidden at age 6.
		w.addTag(FUSED_TAG);               // a reload mid-way must find and free it
		// The player leaves the wolf's back and the wolf drops any riders before it is hidden and
		// moved onto the player.
		if (p.getVehicle() == w) p.stopRiding();
		w.ejectPassengers();
		// Movement speed +40% of the total and +3 flat attack damage, in slots 0 and 1 of the same
		// skill, both lasting the fusion's ticks.
		Buffs.add(p, Skill.FUSION, 0, Attributes.MOVEMENT_SPEED,
				0.4, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, ticks);
		Buffs.add(p, Skill.FUSION, 1, Attributes.ATTACK_DAMAGE, 3.0,
				AttributeModifier.Operation.ADD_VALUE, ticks);
		SkillMoves.lasting(p, Skill.FUSION, Vfx.at(l, Vfx.Kind.P1A_FUSION, p.position())
				.entity(p).target(w).life(ticks));
		SkillFx.cue(l, p.position(), ModSounds.WIND_GUST, 1.4f, 0.7f);
		// The wolf is hidden on the player until the fusion ends.
		SkillEffects.every(ticks + 1, age -> {
			// Any one of these ends the fusion: either side dead, the buff gone (ended early by
			// heavy damage in afterDamage), time up, different levels, the player gone, or this
			// wolf no longer the player's fused wolf.
			boolean over = !p.isAlive() || !w.isAlive()
					|| !Buffs.active(p, Skill.FUSION) || age > ticks
					|| p.level() != w.level() || p.hasDisconnected()
					|| FUSED.get(p.getUUID()) != w;
			if (over) {
				unfuse(p, w);
				return true;
			}
			// For the first 6 ticks the wolf stays visible; after that the hidden state is set
			// again and the wolf is snapped to the player on every tick.
			if (age >= 6) {                           // after a short delay
				w.setFused(true);
				w.setInvisible(true);
				w.setNoAi(true);
				w.noPhysics = true;
				w.setPermanentlyInvulnerable(true);
				w.teleportTo(p.getX(), p.getY(), p.getZ());
			}
			return false;
		});
		return true;
	}

	private static void unfuse(ServerPlayer p, TempestWolf w) {
		// The two-argument remove only removes when the map still holds this wolf, so an entry
		// from a newer fusion survives.
		FUSED.remove(p.getUUID(), w);
		Buffs.stop(p, Skill.FUSION);
		// A dead wolf is left as it is; it is neither moved nor released.
		if (!w.isAlive()) return;
		// The wolf reappears beside the player when they share a level.
		if (w.level() == p.level()) {
			// Crossing the horizontal look with up gives the player's right, so the wolf reappears
			// 1.2 blocks to the right.
			Vec3 side = SkillFx.horizontalLook(p).cross(new Vec3(0, 1, 0)).normalize();
			w.teleportTo(p.getX() + side.x * 1.2, p.getY(), p.getZ() + side.z * 1.2);
			Vfx.at(p.level(), Vfx.Kind.P1A_HIT, SkillMoves.center(w)).dir(side).param(1)
					.life(14).send();
		}
		release(w);
	}

	/**
	 * Undoes each flag and the tag that fusion set; FUSED is not touched, so callers remove the
	 * entry themselves.
	 */
	private static void release(TempestWolf w) {
		w.setFused(false);
		w.setInvisible(false);
		w.setNoAi(false);
		w.noPhysics = false;
		w.setPermanentlyInvulnerable(false);
		w.removeTag(FUSED_TAG);
	}

	/**
	 * Does nothing for a player with no fused wolf.
	 */
	private static void unfuseAll(ServerPlayer p) {
		TempestWolf w = FUSED.get(p.getUUID());
		if (w != null) unfuse(p, w);
	}

	// ---- earth manipulation (wall or launch) ----------------------------------

	static boolean earthManipulation(ServerPlayer p) {
		ServerLevel l = p.level();
		// The launch is only tried while sneaking; a sneaking player with no look target within 16
		// blocks raises a wall instead.
		LivingEntity target = p.isShiftKeyDown() ? SkillFx.lookTarget(p, 16.0, 0.5) : null;
		if (target != null) {
			// Sneaking: the earth launches the looked-at target upward.
			Vfx.at(l, Vfx.Kind.P1A_EARTH, target.position()).dir(SkillFx.horizontalLook(p))
					.param(1).life(30).send();
			SkillFx.cue(l, target.position(), ModSounds.QUAKE_SLAM, 1.2f, 1.2f);
			// Velocity is set, not added, to 1.25 straight up, replacing the target's current
			// motion.
			SkillMoves.velocity(target, new Vec3(0, 1.25, 0));
			SkillFx.hurt(p, target, 5f, Skill.EARTH_MANIPULATION);
			return true;
		}
		// Otherwise a curved wall, up to three blocks tall, rises in front and crumbles later.
		Vec3 fwd = SkillFx.horizontalLook(p);
		// The perpendicular to fwd in the horizontal plane, along which the wall's columns are
		// laid out.
		Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
		// The wall's middle column stands 2.6 blocks ahead.
		Vec3 c = p.position().add(fwd.scale(2.6));
		// 400 ticks scaled by the support factor; the same time sets when the blocks crumble.
		int ticks = (int) (20 * 20 * Mastery.support(Mastery.castingRank(p)));
		EarthWalls walls = EarthWalls.of(l);
		List<BlockPos> placed = new ArrayList<>();
		long crumbleAt = l.getGameTime() + ticks;
		// Five columns, k from -2 to 2, each pulled back by 0.18 * k * k: 0.18 for the inner pair
		// and 0.72 for the outer pair, so the wall bends around the player.
		for (int k = -2; k <= 2; k++) {
			Vec3 at = c.add(side.scale(k)).subtract(fwd.scale(0.18 * k * k));
			// The search starts at the player's height, not the column's; columns with no usable
			// floor are skipped.
			BlockPos base = ground(l, BlockPos.containing(at.x, p.getY(), at.z));
			if (base == null) continue;
			for (int y = 0; y < 3; y++) {
				BlockPos pos = base.above(y);
				BlockState cur = l.getBlockState(pos);
				// A column stops at its first solid, protected or occupied block, so no block is
				// ever placed above a gap.
				if (!cur.canBeReplaced() || !l.mayInteract(p, pos)
						|| !l.getEntitiesOfClass(LivingEntity.class, new AABB(pos)).isEmpty()) break;
				// Only positions that raise accepted are recorded, so a partly blocked wall still
				// counts as cast.
				if (walls.raise(l, pos, crumbleAt)) placed.add(pos);
			}
		}
		// Nothing placed at all fails the cast.
		if (placed.isEmpty()) {
			Skills.fail(p, Component.translatable("skill.pelvanor_tempest.no_room"));
			return false;
		}
		Vfx.at(l, Vfx.Kind.P1A_EARTH, c).dir(fwd).size(5.0).param(0).life(ticks).send();
		SkillFx.cue(l, c, ModSounds.QUAKE_SLAM, 1.4f, 0.9f);
		// The grind sound is scheduled for the crumble time, when the wall comes down.
		SkillFx.cueLater(l, ticks, c, ModSounds.STONE_GRIND, 1.2f, 0.8f);
		return true;
	}

	/** The open block whose floor is under {@code at}, searching a few up and down. */
	private static @Nullable BlockPos ground(ServerLevel l, BlockPos at) {
		BlockPos pos = at;
		// Climbs at most two blocks out of solid ground to find an open block.
		for (int up = 0; up < 2 && !l.getBlockState(pos).canBeReplaced(); up++) pos = pos.above();
		// Still solid after two steps up means there is no room for a column here.
		if (!l.getBlockState(pos).canBeReplaced()) return null;
		int down = 0;
		// Then drops through at most three open blocks toward the floor.
		while (down < 3 && l.getBlockState(pos.below()).canBeReplaced()) {
			pos = pos.below();
			down++;
		}
		// If the block below is still open after three steps, the column would float, so null; for
		// example at with four open blocks beneath it yields null.
		return l.getBlockState(pos.below()).canBeReplaced() ? null : pos;
	}

	// ---- death march (homing bullets, in bursts) --------------------------------

	static final int DEATH_MARCH_GATHER = 8;

	static boolean deathMarch(ServerPlayer p) {
		ServerLevel l = p.level();
		Vfx.at(l, Vfx.Kind.P1A_DEATH_ORB, p.position()).entity(p).param(DEATH_MARCH_GATHER)
				.life(DEATH_MARCH_GATHER + 4).send();
		SkillFx.cue(l, p.position(), ModSounds.DEATH_MARCH, 1.6f);
		// Two bullets in each burst.
		int bullets = 2;        // per burst
		// Bursts fire on ages 8 through 12, five in all, ten bullets; the return below ends the
		// callback on age 12.
		SkillEffects.every(DEATH_MARCH_GATHER + 5, age -> {
			if (!p.isAlive()) return true;
			if (age < DEATH_MARCH_GATHER) return false;
			// Foes are collected again for each burst, so new arrivals are targeted and dead ones
			// dropped.
			List<LivingEntity> foes = SkillFx.around(p, p.position(), 16.0, true);
			for (int k = 0; k < bullets; k++) {
				// i numbers bullets 0 to 9 across bursts; targets cycle by i modulo the foe count,
				// so with three foes the bullets go 0, 1, 2, 0, 1, 2 and so on.
				int i = (age - DEATH_MARCH_GATHER) * bullets + k;
				LivingEntity aim = foes.isEmpty() ? null : foes.get(i % foes.size());
				Vec3 hands = p.getEyePosition().add(0, 0.5, 0);
				// Spread in a fan; bullets with a target home in on it.
				double ang = i * 2.39996;
				Vec3 out = SkillFx.rotateY(SkillFx.horizontalLook(p), ang * 0.5 - 1.2)
						.add(0, 0.5 + 0.3 * Math.sin(ang), 0).normalize();
				// Without a target the bullet goes mostly along the look, bent 0.35 toward its fan
				// direction, at speed 1.1; with one it leaves along the fan direction at speed 1
				// and homing turns it in.
				Vec3 vel = aim == null ? p.getLookAngle().add(out.scale(0.35)).normalize().scale(1.1)
						: out.scale(1.0);
				SkillEffects.Bolt b = SkillEffects.bolt(p, hands.add(out.scale(0.6)), vel, 28.0, 0.4, false,
						Vfx.Kind.P1A_DEATH_BULLET, 0xB8A040, (e, at) -> {
							if (e != null) {
								Hurts.letThrough(e);
								SkillFx.hurt(p, e, 6f, Skill.DEATH_MARCH);
								SkillMoves.effect(e, MobEffects.WEAKNESS, 60, 0, p);
								wearArmor(e, 3);
							}
							hit(l, at, vel, 3);
						});
				// Homing is set after the bolt is created, only for bullets that had a target.
				if (aim != null) b.homing(aim, 0.22);
			}
			// One slam sound on the first burst.
			if (age == DEATH_MARCH_GATHER) {
				SkillFx.cue(l, p.position(), ModSounds.QUAKE_SLAM, 0.8f, 1.5f);
			}
			return age >= DEATH_MARCH_GATHER + 4;
		});
		return true;
	}

	// ---- thunder breath (chaining lightning) ------------------------------------

	static boolean thunderBreath(ServerPlayer p) {
		ServerLevel l = p.level();
		// Charge visual, param 0; later calls use 2 for the main arc and 1 for forks.
		Vfx.at(l, Vfx.Kind.P1A_THUNDER_BREATH, p.getEyePosition()).entity(p).param(0).life(6).send();
		SkillFx.cue(l, p.position(), ModSounds.BLACK_LIGHTNING_CHARGE, 1.0f, 1.2f);
		SkillEffects.every(THUNDER_CHARGE, age -> {
			if (!p.isAlive()) return true;
			if (age < THUNDER_CHARGE) return false;
			Vec3 mouth = p.getEyePosition().add(p.getLookAngle().scale(0.4)).subtract(0, 0.15, 0);
			// With no target within 14 the arc is drawn to the aim point and the lambda ends after
			// the visual and sound, with no damage.
			LivingEntity first = SkillFx.lookTarget(p, 14.0, 0.6);
			Vec3 end = first != null ? SkillMoves.center(first) : SkillFx.aimPoint(p, 14.0);
			Vfx.at(l, Vfx.Kind.P1A_THUNDER_BREATH, mouth).entity(p).target(first).dir(end.subtract(mouth))
					.param(2).life(12).send();
			SkillFx.cue(l, end, ModSounds.BLACK_LIGHTNING, 1.6f, 1.15f);
			if (first == null) return true;
			strike(p, first);
			// It forks: two foes near the first catch the arc.
			int chained = 0;
			// The forks come from living entities within 5 blocks of the first target, skipping
			// the first; once two have been struck the rest are passed over.
			for (LivingEntity e : SkillFx.around(p, SkillMoves.center(first), 5.0, false)) {
				if (e == first || chained >= 2) continue;
				Vfx.at(l, Vfx.Kind.P1A_THUNDER_BREATH, SkillMoves.center(first)).entity(p).target(e)
						.dir(SkillMoves.center(e).subtract(SkillMoves.center(first))).param(1).life(10).send();
				strike(p, e);
				chained++;
			}
			return true;
		});
		return true;
	}

	private static void strike(ServerPlayer p, LivingEntity e) {
		Hurts.letThrough(e);
		// 9 damage plus Slowness IV for one second; the spark falls straight down.
		SkillFx.hurt(p, e, 4.5f * 2f, Skill.THUNDER_BREATH);
		SkillMoves.effect(e, MobEffects.SLOWNESS, 20, 3, p);
		hit(p.level(), SkillMoves.center(e), new Vec3(0, -1, 0), 4);
	}

	// ---- multilayer barrier (three layers, each stops a different kind of hit) --

	/** Bit per layer: 0 fire, 1 physical, 2 magic. */
	private record Layers(int mask, long until) {
	}

	/**
	 * Player UUID to the layers left; only players are checked in allowDamage.
	 */
	private static final Map<UUID, Layers> LAYERS = new HashMap<>();

	static boolean multilayerBarrier(ServerPlayer p) {
		ServerLevel l = p.level();
		int ticks = (int) (10 * 20 * Mastery.support(Mastery.castingRank(p)));
		// Casting restores all three layers and a fresh expiry, replacing whatever was left.
		LAYERS.put(p.getUUID(), new Layers(0b111, l.getGameTime() + ticks));
		SkillMoves.lasting(p, Skill.MULTILAYER_BARRIER, Vfx.at(l, Vfx.Kind.P1A_MULTI_BARRIER, p.position())
				.entity(p).life(ticks));
		SkillFx.cue(l, p.position(), ModSounds.BARRIER_HIT, 1.2f, 0.85f);
		return true;
	}

	/** Each multilayer barrier layer absorbs one hit of its kind; a magic barrier
	 *  cuts magic damage on players and wolves inside it to 40%. */
	private static boolean allowDamage(LivingEntity entity, DamageSource source, float amount) {
		// Damage dealt by this class itself passes both barriers untouched.
		if (reacting) return true;
		// Damage that bypasses invulnerability, such as falling into the void, ignores both
		// barriers.
		if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return true;
		if (entity.level() instanceof ServerLevel l) {
			if (entity instanceof ServerPlayer p) {
				Layers layers = LAYERS.get(p.getUUID());
				if (layers != null) {
					// Expired layers are removed only when the next hit arrives.
					if (l.getGameTime() > layers.until()) {
						LAYERS.remove(p.getUUID());
					} else {
						// Fire is tested first, so a fire-tagged magic hit uses the fire layer;
						// everything neither fire nor magic uses the physical layer.
						int layer = source.is(DamageTypeTags.IS_FIRE) ? 0
								: (magic(source) ? 2 : 1);
						// An intact layer absorbs the hit and loses its bit; an arrow against mask
						// 0b111 uses layer 1 and leaves 0b101. A spent layer lets the hit fall
						// through to the dome check below.
						if ((layers.mask() & (1 << layer)) != 0) {
							int mask = layers.mask() & ~(1 << layer);
							// When the last layer goes, both the entry and the lasting visual are
							// removed.
							if (mask == 0) {
								LAYERS.remove(p.getUUID());
								SkillMoves.endLasting(p, Skill.MULTILAYER_BARRIER);
							} else LAYERS.put(p.getUUID(), new Layers(mask, layers.until()));
							Vfx.at(l, Vfx.Kind.P1A_LAYER_POP, p.position()).entity(p).param(layer)
									.life(14).send();
							SkillFx.cue(l, p.position(), ModSounds.BARRIER_HIT, 1.0f, 1.1f + 0.15f * layer);
							// False cancels the whole hit, however large.
							return false;
						}
					}
				}
			}
			// Only players and TempestWolf entities inside a dome are protected, not other allies.
			if (magic(source) && (entity instanceof Player || entity instanceof TempestWolf)) {
				Barrier b = null;
				// The first live dome holding the entity, unless its owner is the attacker.
				Iterator<Barrier> it = BARRIERS.iterator();
				while (it.hasNext()) {
					Barrier br = it.next();
					if (l.getGameTime() >= br.until()) {
						it.remove();
						continue;
					}
					// A dome never reduces damage dealt by its own owner.
					if (br.inside(entity) && source.getEntity() != br.owner()) {
						b = br;
						break;
					}
				}
				if (b != null) {
					Vec3 out = entity.position().subtract(b.c());
					// The patch is placed on the dome's surface in the entity's direction; an
					// entity at the exact center gets the top of the dome.
					Vec3 patch = b.c().add(out.lengthSqr() < 1e-4 ? new Vec3(0, b.r(), 0)
							: out.normalize().scale(b.r()));
					Vfx.at(l, Vfx.Kind.P1A_BARRIER_PATCH, patch).dir(out.lengthSqr() < 1e-4 ? new Vec3(0, 1, 0) : out.normalize()).size(b.r())
							.life(12).send();
					// The original hit is cancelled and replaced with 40% of it, for example 10
					// becoming 4; reacting stops the replacement from being reduced again.
					reacting = true;
					try {
						entity.hurtServer(l, source, amount * 0.4f);
					} finally {
						reacting = false;
					}
					return false;
				}
			}
		}
		return true;
	}

	// ---- dragon eye (a reading that adds a half-blow) ---------------------------

	private record Read(UUID reader, long until) {
	}

	/**
	 * Target UUID to its reading; a newer cast on the same target replaces the reader and expiry.
	 */
	private static final Map<UUID, Read> EYES = new HashMap<>();

	static boolean dragonEye(ServerPlayer p) {
		ServerLevel l = p.level();
		// The target must be looked at within 32 blocks, or the cast fails.
		LivingEntity t = SkillFx.lookTarget(p, 32.0, 0.6);
		if (t == null) {
			Skills.fail(p, Component.translatable("skill.pelvanor_tempest.no_target"));
			return false;
		}
		int ticks = 10 * 20;
		// The reading lasts 200 ticks.
		EYES.put(t.getUUID(), new Read(p.getUUID(), l.getGameTime() + ticks));
		Vfx.at(l, Vfx.Kind.P1A_DRAGON_EYE, t.position()).entity(p).target(t).life(ticks).send();
		SkillFx.cue(l, p.position(), ModSounds.DRAGON_EYE, 1.0f);
		// Show the target's health, armor and active effects.
		StringBuilder ails = new StringBuilder();
		// Effect names are translated and joined with commas; with no effects the message shows a
		// dash.
		for (var fx : t.getActiveEffects()) {
			if (ails.length() > 0) ails.append(", ");
			ails.append(Component.translatable(fx.getDescriptionId()).getString());
		}
		// Health and max health are rounded to whole numbers for display.
		p.sendOverlayMessage(Component.translatable("skill.pelvanor_tempest.dragon_eye.read",
				t.getDisplayName(), Math.round(t.getHealth()), Math.round(t.getMaxHealth()),
				t.getArmorValue(), ails.length() == 0 ? "-" : ails.toString()).withStyle(ChatFormatting.GOLD));
		return true;
	}

	// ---- stone shot ---------------------------------------------------------------
	static final int STONE_WINDUP = 5;

	static boolean stoneShot(ServerPlayer p) {
		ServerLevel l = p.level();
		Vfx.at(l, Vfx.Kind.P1A_STONE_RISE, p.position()).entity(p).life(STONE_WINDUP + 2).send();
		SkillFx.cue(l, p.position(), ModSounds.STONE_GRIND, 0.9f, 1.3f);
		// Three shards in a spread.
		SkillEffects.every(STONE_WINDUP, age -> {
			if (!p.isAlive()) return true;
			if (age < STONE_WINDUP) return false;
			Vec3 eye = p.getEyePosition();
			Vec3 look = p.getLookAngle();
			SkillFx.cue(l, eye, ModSounds.STONE_SHOT, 1.1f);
			// Three shards, turned -4, 0 and +4 degrees around the vertical axis.
			for (int k = -1; k <= 1; k++) {
				Vec3 dir = SkillFx.rotateY(look, Math.toRadians(4 * k)).normalize();
				// The shards also start 0.35 blocks apart sideways, so they do not begin inside
				// one another.
				Vec3 side = new Vec3(-look.z, 0, look.x).normalize();
				SkillEffects.bolt(p, eye.add(dir.scale(0.7)).add(side.scale(0.35 * k))
							.subtract(0, 0.3, 0),
						dir.scale(2.0), 24.0, 0.3, false, Vfx.Kind.P1A_STONE_SHOT, 0xB8A890,
						(e, at) -> {
							if (e != null) {
								Hurts.letThrough(e);
								SkillFx.hurt(p, e, 5f, Skill.STONE_SHOT);
								SkillFx.push(e, p.position(), 0.3, 0.1);
							}
							hit(l, at, dir, 2);
						});
			}
			return true;
		});
		return true;
	}

	// ---- earth lock ---------------------------------------------------------------

	static boolean earthLock(ServerPlayer p) {
		ServerLevel l = p.level();
		Vec3 at = SkillFx.aimPoint(p, 24.0);
		// 60 ticks scaled by the support factor, used for both the hold and the boss slowness.
		int ticks = (int) (3 * 20 * Mastery.support(Mastery.castingRank(p)));
		Vfx.at(l, Vfx.Kind.P1A_EARTH, at).param(3).size(4.0).life(24).send();
		SkillFx.cue(l, at, ModSounds.STONE_GRIND, 1.3f, 0.7f);
		// Every living entity within 4 blocks of the aim point is caught, once, at cast time.
		for (LivingEntity e : SkillFx.around(p, at, 4.0, false)) {
			// Bosses are only slowed; others are held in place.
			if (SkillMoves.boss(e)) {
				// Bosses get Slowness III instead of the full hold.
				SkillMoves.effect(e, MobEffects.SLOWNESS, ticks, 2, p);
			} else {
				hold(p, e, ticks);
			}
			Vfx.at(l, Vfx.Kind.P1A_EARTH, e.position()).entity(e).param(2).life(ticks).send();
		}
		return true;
	}

	// ---- starvein communion --------------------------------------------------------
	static final int STARVEIN_DRAW = 20;        // draw time before the boost lands

	/** Players whose latest starvein cast has finished its draw and landed the boost. */
	private static final Set<UUID> STARVEIN_BOOSTED = new HashSet<>();

	static boolean starveinCommunion(ServerPlayer p) {
		ServerLevel l = p.level();
		// The boost lasts 300 ticks scaled by the support factor.
		int lasts = (int) (15 * 20 * Mastery.support(Mastery.castingRank(p)));
		// Cleared first so a starfang fired during this draw does not count as charged from an
		// earlier cast.
		STARVEIN_BOOSTED.remove(p.getUUID());
		// Nearly rooted while drawing.
		Buffs.add(p, Skill.STARVEIN_COMMUNION, 0, Attributes.MOVEMENT_SPEED,
				-0.9, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, 20);
		SkillMoves.lasting(p, Skill.STARVEIN_COMMUNION, Vfx.at(l, Vfx.Kind.P1A_STARVEIN, p.position())
				.entity(p).param(STARVEIN_DRAW).life(STARVEIN_DRAW + lasts));
		SkillFx.cue(l, p.position(), ModSounds.STARVEIN, 1.6f);
		// Runs one tick past draw plus duration, so the natural-end branch is always reached.
		SkillEffects.every(STARVEIN_DRAW + lasts + 1, age -> {
			if (!p.isAlive()) return true;
			// Only on exactly age 20; dying during the draw ends the loop with no boost and no
			// strain.
			if (age == STARVEIN_DRAW) {
				float max = Skills.maxMagicules(p);
				// Refills half the maximum, capped at the maximum; with 100 max and 70 current the
				// result is 100.
				p.setAttached(Skills.MAGICULES, Math.min(max, Skills.magicules(p) + max * 0.5f));
				STARVEIN_BOOSTED.add(p.getUUID());
				// Slots 1 and 2 hold the boost, beside the root modifier in slot 0.
				Buffs.add(p, Skill.STARVEIN_COMMUNION, 1, Attributes.ATTACK_DAMAGE,
						4.0, AttributeModifier.Operation.ADD_VALUE, lasts);
				Buffs.add(p, Skill.STARVEIN_COMMUNION, 2, Attributes.ARMOR,
						4.0, AttributeModifier.Operation.ADD_VALUE, lasts);
				SkillFx.cue(l, p.position(), ModSounds.QUAKE_SLAM, 0.9f, 1.3f);
			}
			// The strain: the boost ending early or running out costs health.
			if (age > STARVEIN_DRAW && !Buffs.active(p, Skill.STARVEIN_COMMUNION)) {
				strain(p);
				return true;
			}
			// At the natural end the buff is stopped here, then the strain applies.
			if (age >= STARVEIN_DRAW + lasts) {
				Buffs.stop(p, Skill.STARVEIN_COMMUNION);
				strain(p);
				return true;
			}
			return false;
		});
		return true;
	}

	private static void strain(ServerPlayer p) {
		// Takes 4 health but never goes below 1, so the strain alone cannot kill; a player at 3
		// drops to 1.
		p.setHealth(Math.max(1f, p.getHealth() - 4f));
		// Slowness II for 3 seconds, with no source entity.
		SkillMoves.effect(p, MobEffects.SLOWNESS, 60, 1, null);
		Vfx.at(p.level(), Vfx.Kind.P1A_HIT, SkillMoves.center(p)).dir(new Vec3(0, 1, 0))
				.param(3).life(14).send();
	}

	// ---- starfang cannon -------------------------------------------------------------

	static final int STARFANG_LUNGE = 3;
	/**
	 * Ticks until the bolt fires.
	 */
	static final int STARFANG_RELEASE = 6;

	static boolean starfangCannon(ServerPlayer p) {
		ServerLevel l = p.level();
		// The visual lasts twice the lunge time, 6 ticks, ending at the release.
		Vfx.at(l, Vfx.Kind.P1A_STARFANG, p.getEyePosition()).entity(p).dir(Vec3.ZERO).life(STARFANG_LUNGE * 2).send();
		SkillFx.cue(l, p.position(), ModSounds.STARFANG, 1.6f);
		// A short lunge, then the bolt; an active starvein boost is spent for extra damage.
		SkillEffects.every(STARFANG_RELEASE, age -> {
			if (!p.isAlive()) return true;
			if (age == STARFANG_LUNGE) {
				// Velocity is set forward at 1.6 with a slight lift, replacing the current motion.
				SkillMoves.velocity(p, SkillFx.horizontalLook(p).scale(1.6).add(0, 0.1, 0));
				p.resetFallDistance();
			}
			if (age < STARFANG_RELEASE) return false;
			// The boosted set separates a landed boost from the draw, since the draw itself adds a
			// STARVEIN_COMMUNION buff.
			boolean charged = Buffs.active(p, Skill.STARVEIN_COMMUNION)
					&& STARVEIN_BOOSTED.contains(p.getUUID());
			// Stopping the buff makes the starvein loop apply its strain on its next tick.
			if (charged) { Buffs.stop(p, Skill.STARVEIN_COMMUNION); }
			// 16 damage, or 24 when charged.
			float damage = 16f * (charged ? 1.5f : 1f);
			Vec3 eye = p.getEyePosition();
			Vec3 dir = p.getLookAngle();
			SkillEffects.bolt(p, eye.add(dir.scale(1.0)).subtract(0, 0.3, 0),
					dir.scale(2.2), 22.0, 0.8, true, Vfx.Kind.P1A_STARFANG,
					charged ? 0xC8E070 : 0xF0C860, (e, at) -> {
						if (e != null) {
							Hurts.letThrough(e);
							SkillFx.hurt(p, e, damage, Skill.STARFANG_CANNON);
							SkillFx.push(e, p.position(), 1.2, 0.35);
						}
						Vfx.at(l, Vfx.Kind.P1A_HIT, at).dir(dir).param(5)
								.color(charged ? 0xC8E070 : 0xF0C860).life(14).send();
					});
			return true;
		});
		return true;
	}

	/** After a hit: the sprinting fused player's extra blow, fusion breaking on
	 *  heavy damage, and the dragon eye's half-blow for the reader's first hit. */
	private static void afterDamage(LivingEntity entity, DamageSource source, float taken) {
		// Skipped while this class deals its own damage, so extra blows never chain.
		if (reacting || !(entity.level() instanceof ServerLevel l)) return;
		// Only a direct hit by the attacking player counts, not projectiles, and only while fused
		// and sprinting.
		if (source.getEntity() instanceof ServerPlayer attacker
				&& attacker != entity && source.getDirectEntity() == attacker
				&& Buffs.active(attacker, Skill.FUSION) && attacker.isSprinting()) {
			// 3 damage scaled by the attacker's skill power.
			extraBlow(attacker, entity, 3f * SkillFx.power(attacker), Skill.FUSION);
			hit(l, SkillMoves.center(entity), entity.position().subtract(attacker.position()), 1);
		}
		// 6 or more damage taken after reductions ends the fusion buff; the fusion loop then
		// releases the wolf on its next tick.
		if (entity instanceof ServerPlayer p && Buffs.active(p, Skill.FUSION) && taken >= 6f) {
			Buffs.stop(p, Skill.FUSION);
		}
		Read read = EYES.get(entity.getUUID());
		// Hits from anyone but the reader leave the reading in place.
		if (read == null || !(source.getEntity() instanceof ServerPlayer reader)
				|| !reader.getUUID().equals(read.reader())) return;
		// The reader's first hit spends the reading, whether or not it is still in time.
		EYES.remove(entity.getUUID());
		// Expiry is inclusive; the extra blow is half the damage taken, so 8 taken adds 4.
		if (l.getGameTime() <= read.until() && entity.isAlive()) {
			extraBlow(reader, entity, taken * 0.5f, Skill.DRAGON_EYE);
			hit(l, SkillMoves.center(entity), entity.position().subtract(reader.position()), 0);
		}
	}

	// Set while this class deals damage itself, so its own hooks let that damage pass.
	private static boolean reacting;
}
