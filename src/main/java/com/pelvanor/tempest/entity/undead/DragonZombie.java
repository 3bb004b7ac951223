/*
 * Sets up a dragon that cannot fly by overriding tuning hooks inherited from DeadDragon. It
 * supplies one look, its attribute values, a shared WildDragon.Spec, and fixed values for jaw
 * offset, breath reach, breath damage and breath kind, crumble colour and voice pitch.
 */
package com.pelvanor.tempest.entity.undead;

import com.pelvanor.tempest.entity.beast.dragon.WildDragon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * A Dragon Zombie &mdash; a dead dragon that cannot fly, so it stays on its legs; bite and breath still work,
 * the breath of kind 0.
 */
public class DragonZombie extends DeadDragon {
	public static final int EP = 250_000;
	private static final String[] LOOKS = {"carrion"};
	/**
	 * One Spec record is built once and shared by every Dragon Zombie, and its values are passed
	 * to WildDragon.Spec as they stand.
	 */
	private static final WildDragon.Spec SPEC = new WildDragon.Spec(0.5, 1.0, 0.04,
			40, 26, 10, 16, 3.0, 12.0F, 120, 32, true, 100_000);

	public DragonZombie(EntityType<? extends DragonZombie> type, Level level) {
		super(type, level);
	}

	/**
	 * Starts from the standard monster attributes. A knockback resistance of 1.0 is the
	 * attribute's full value, and a step height of 2.0 lets it walk up two-block rises.
	 */
	public static AttributeSupplier.Builder attributes() {
		return createMonsterAttributes()
				.add(Attributes.MAX_HEALTH, 300.0)
				.add(Attributes.ARMOR, 8.0)
				.add(Attributes.ARMOR_TOUGHNESS, 2.0)
				.add(Attributes.ATTACK_DAMAGE, 16.0)
				.add(Attributes.MOVEMENT_SPEED, 0.17)
				.add(Attributes.FOLLOW_RANGE, 48.0)
				.add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
				.add(Attributes.STEP_HEIGHT, 2.0);
	}

	@Override protected WildDragon.Spec spec() { return SPEC; }
	@Override protected String[] looks() { return LOOKS; }
	@Override protected boolean canFly() { return false; }            // grounded
	@Override protected double takeoffLift() { return 0; }
	@Override protected double jawsAhead() { return 11; }
	@Override protected double jawsUp() { return 2.9; }
	@Override protected double breathReach() { return 14; }
	@Override protected float breathDamage() { return 3.0F; }
	@Override protected int breathKind() { return 0; }
	@Override protected int crumbleColor() { return 0x6B6A3E; }
	@Override protected float voicePitch() { return 0.82F; }
}
