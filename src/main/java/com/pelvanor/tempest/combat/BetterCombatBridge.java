package com.pelvanor.tempest.combat;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.vfx.Vfx;

import net.bettercombat.api.AttackHand;
import net.bettercombat.api.CombatFlags;
import net.bettercombat.logic.PlayerAttackHelper;
import net.bettercombat.logic.PlayerAttackProperties;
import net.bettercombat.logic.WeaponRegistry;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Glue between this mod's combat and Better Combat.
 * <p>
 * Keeps Better Combat's attack-disabled flag in step with humanoid form and stagger, and turns
 * landed Better Combat melee hits into hit effects: a katana cut for Moonlight, a hit clash otherwise.
 */
public final class BetterCombatBridge {
	private BetterCombatBridge() {}

	static void register() {
		//re-sync the attack flag for every player each tick
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			// Checked every tick, so form or stagger changes reach Better Combat within a tick.
			for (var p : server.getPlayerList().getPlayers()) syncFlags(p);
		});
		ServerLivingEntityEvents.AFTER_DAMAGE.register(BetterCombatBridge::afterDamage);
	}

	/** Disable Better Combat attacks while not humanoid or while staggered. */
	private static void syncFlags(ServerPlayer p) {
		boolean off = !Combat.humanoid(p) || Guard.staggered(p);
		boolean isOff = (CombatFlags.get(p) & 2) != 0;    //bit 2: attacks disabled
		// Written only on a change, not every tick.
		if (off != isOff) CombatFlags.setAttacksDisabled(p, off);
	}

	/**
	 * The attack Better Combat has active for the player's current combo step.  Null when the
	 * main-hand item has no Better Combat attributes.
	 */
	public static @Nullable AttackHand currentAttack(ServerPlayer p) {
		if (WeaponRegistry.getAttributes(p.getMainHandItem()) == null) return null;
		// The cast relies on Better Combat adding PlayerAttackProperties to every player.
		return PlayerAttackHelper.getCurrentAttack(p, ((PlayerAttackProperties) p).getComboCount());
	}

	private static void afterDamage(LivingEntity victim, DamageSource source, float base, float taken, boolean blocked) {
		// Only damage actually dealt, and only by a player.
		if (taken <= 0 || !(source.getEntity() instanceof ServerPlayer p)) return;
		// Projectiles and other indirect or non-melee damage fail here.
		if (source.getDirectEntity() != p || !source.is(DamageTypes.PLAYER_ATTACK)) return;
		if (!Combat.humanoid(p) || !(victim.level() instanceof ServerLevel level)) return;

		var hand = currentAttack(p);
		if (hand == null) return; //a non-Better-Combat weapon: no attack to time the cut against

		// Better Combat may give no animation name; cut() then gets an empty string.
		String animation = hand.attack().animation();
		if (p.getMainHandItem().is(PelvanorTempest.MOONLIGHT))
			cut(level, p, victim, animation == null ? "" : animation);
		else {
			Vec3 c = victim.getBoundingBox().getCenter();
			Vec3 dir = p.getEyePosition().subtract(c);
			// If the eye sits at the victim's centre there is no direction, so the reversed look
			// is used.
			dir = dir.lengthSqr() < 1.0e-6 ? p.getLookAngle().reverse() : dir.normalize();
			// Puts the effect just outside the victim's half-width, 0.1 toward the attacker.
			Vec3 at = c.add(dir.scale(victim.getBbWidth() * 0.5 + 0.1));
			Combat.broadcast(victim, new CombatPayloads.ClashS2C(CombatPayloads.Clash.HIT, victim.getId(), p.getId(), at, dir), true);
			// broadcast() reaches the attacker only through tracking, so it is sent directly
			// otherwise, never twice.
			if (!PlayerLookup.tracking(victim).contains(p)) ServerPlayNetworking.send(p, new CombatPayloads.ClashS2C(CombatPayloads.Clash.HIT, victim.getId(), p.getId(), at, dir));
		}
	}

	/** A landed Moonlight blow: a katana cut effect on the struck entity, drawn along the stroke. */
	private static void cut(ServerLevel level, ServerPlayer p, LivingEntity e, String animation) {
		Vec3 c = e.getBoundingBox().getCenter();
		Vec3 toEye = p.getEyePosition().subtract(c);
		Vec3 mark = toEye.lengthSqr() < 1.0e-6 ? c : c.add(toEye.normalize().scale(e.getBbWidth() * 0.5 + 0.12));
		//thrusts draw a shorter cut than swings
		boolean thrust = animation.endsWith("thrust") || animation.endsWith("riposte");
		// A 0.6×1.8 body gives 1.8 × 0.85 = 1.53 for a swing and 0.81 for a thrust; bounds are
		// 1.1–3.6 and 0.6–3.6.
		float length = Mth.clamp(Math.max(e.getBbWidth(), e.getBbHeight()) * (thrust ? 0.45f : 0.85f), thrust ? 0.6f : 1.1f, 3.6f);
		Vfx.at(level, Vfx.Kind.KATANA_CUT, mark)
				.dir(cutDirection(p, cutAngle(animation), c)).size(length).param(0).entity(e).target(p).life(6).send();
	}

	/**
	 * The stroke direction: {@code deg} measured in the plane facing the player, spanned by
	 * {@code right} (horizontal) and {@code up}, both perpendicular to the line from eye to {@code at}.
	 */
	private static Vec3 cutDirection(ServerPlayer p, float deg, Vec3 at) {
		//left-handed players cut mirrored
		if (p.getMainArm() == HumanoidArm.LEFT) deg = 180f - deg;
		//up to ±10 degrees of jitter so no two strokes are the same
		deg += (p.getRandom().nextFloat() - 0.5f) * 20f;
		Vec3 f = at.subtract(p.getEyePosition());
		f = f.lengthSqr() < 1.0e-6 ? p.getLookAngle() : f.normalize();
		// right is horizontal and goes to zero when f is vertical.
		Vec3 right = f.cross(new Vec3(0, 1, 0));
		if (right.lengthSqr() < 1.0e-4) {
			//looking straight up or down at the mark: take right from the player's yaw
			float yaw = p.getYRot() * Mth.DEG_TO_RAD;
			right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
		}
		right = right.normalize();
		Vec3 up = right.cross(f).normalize();
		double a = Math.toRadians(deg);
		// 0° points right, 90° up, 180° left.
		return right.scale(Math.cos(a)).add(up.scale(Math.sin(a)));
	}

	/** The stroke angle for an attack animation, in degrees. */
	private static float cutAngle(String animation) {
		// A riposte gets a thrust's shorter length in cut() but the flat 180° here.
		if (animation.endsWith("moonlight_rise")) return 45f;
		if (animation.endsWith("thrust")) return 100f;
		return 180f;    //anything else: a flat stroke
	}
}
