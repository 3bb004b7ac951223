/*
 * Runs a leading flying angel with five moves: spear sweep, light rain, a two-pass holy ray, a
 * flash blink and a disintegration chant. startAttack, farAttack and testMove pick a move, set its
 * cooldown and call begin. The effect then lands in impact, on the server only, and the blow it is
 * handed decides what happens. aiStep counts the cooldowns down, runs the ray's second pass and
 * ages the ground zones that rain and chant leave behind. It also sears undead within six blocks
 * once every twenty ticks.
 */
package com.pelvanor.tempest.entity.angel;

import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The seraph: a leading angel with a spear sweep, light rain, holy ray,
 * flash teleport and the disintegration chant. Sears nearby undead.
 */
public class Seraph extends AngelMob {

    public static final int EP = 900_000;

    /**
     * Each blow object is compared by identity in impact and aiStep, so each move needs exactly
     * one shared instance.
     */
    private static final Blow SWEEP = new Blow("sweep", 18, 9);
    private static final Blow RAIN = new Blow("rain", 32, 16);
    private static final Blow CHANT = new Blow("chant", 46, 40);
    private static final RawAnimation SWEEP_ANIM = RawAnimation.begin().thenPlay("attack.sweep");
    private static final RawAnimation RAIN_ANIM = RawAnimation.begin().thenPlay("attack.rain");
    private static final RawAnimation CHANT_ANIM = RawAnimation.begin().thenPlay("attack.chant");

    private static final Blow HOLY_RAY = new Blow("holy_ray", 30, 12);
    private static final Blow FLASH = new Blow("flash", 16, 8);
    private static final RawAnimation HOLY_RAY_ANIM = RawAnimation.begin().thenPlay("attack.holy_ray");
    private static final RawAnimation FLASH_ANIM = RawAnimation.begin().thenPlay("attack.flash");

    /** Holy Ray: beam length, hit width and damage per pass. */
    public static final double HOLY_RAY_RANGE = 26.0;
    /**
     * Added around each foe's bounding box in strikeAlong, so the beam can count as a hit even
     * when it passes just outside the box.
     */
    public static final double HOLY_RAY_WIDTH = 0.6;
    public static final float HOLY_RAY_DAMAGE = 9.0F;
    /** Flash: how far back the seraph blinks when retreating. */
    static final double FLASH_AWAY = 11.0;

    /**
     * These names must match the cases in testMove and the animation keys registered in
     * attackAnims.
     */
    public static final String[] MOVES = { "sweep", "rain", "chant", "holy_ray", "flash" };

    // cooldowns in ticks, counted down in aiStep
    private int holyRayWait = 50;
    private int flashWait = 60;
    /** true when the flash blinks away from the target instead of next to it. */
    private boolean flashAway;
    /**
     * Set by a flash that lands next to the target, so the next attackInterval call returns 0 and
     * a sweep can follow at once.
     */
    private boolean sweepNext;
    /** where the ray ended, for the second damage pass. */
    private @org.jspecify.annotations.Nullable Vec3 holyRayEnd;

    // rain of light
    /** Light Rain: radius, damage per stroke, duration in ticks. */
    public static final float RAIN_RADIUS = 4.5F;
    /**
     * Rain strikes at zone ages 6, 9, ..., 30, which is nine strokes, so a foe that stays in the
     * zone can take up to 27 before armour and faction factors.
     */
    public static final float RAIN_SPEAR = 3.0F;
    public static final int RAIN_TICKS = 30;
    /** Disintegration Pillar: the first strike vs the following pulses. */
    public static final float PILLAR_STRIKE = 30.0F;
    /**
     * The pillar hits at age 16 for PILLAR_STRIKE, then every 4 ticks up to age 88, which is 18
     * pulses. A foe that stays in the whole time can take 30 + 18 × 4 = 102.
     */
    public static final float PILLAR_PULSE = 4.0F;

    /**
     * These start values delay the first rain and chant after spawning, because aiStep counts them
     * down like the other cooldowns.
     */
    private int rainWait = 80;
    private int chantWait = 200;
    /**
     * Only ever incremented while the seraph is alive. The aura fires whenever it reaches a
     * multiple of 20.
     */
    private int auraTick;
    // disintegration chant state (server side)
    /** -1 = no chant vfx currently playing. */
    private int chantId = -1;
    /**
     * Saved when the chant starts because impact uses this foe, not the target passed to it, to
     * place the pillar and to end the chant visuals.
     */
    private @Nullable LivingEntity chantFoe;
    // ground effects
    private final java.util.List<Zone> zones = new java.util.ArrayList<>();

    /** A patch of ground that damages the seraph's foes standing in it. */
    private static final class Zone {
        /**
         * pillar picks the damage timeline in tickZone, c is the ground point the zone is centred
         * on, and age counts ticks since the zone was placed.
         */
        final boolean pillar;
        final Vec3 c;
        int age;

        Zone(boolean pillar, Vec3 c) {
            this.pillar = pillar;
            this.c = c;
        }
    }

    public Seraph(EntityType<? extends Seraph> type, Level level) {
        super(type, level);
        this.xpReward = 400;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 520.0)
                .add(Attributes.ATTACK_DAMAGE, 16.0)
                .add(Attributes.ARMOR, 14.0)
                .add(Attributes.ARMOR_TOUGHNESS, 6.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.32)
                .add(Attributes.FLYING_SPEED, 0.55)
                .add(Attributes.FOLLOW_RANGE, 48.0);
    }

    @Override
    public String look() {
        return "radiant";
    }

    @Override
    public boolean leads() {
        return true;
    }

    @Override
    protected double reach() {
        return 2.6;
    }

    @Override
    public void startAttack(LivingEntity target) {
        // With 520 max health, the retreat needs health below 260, the flash ready and the chant
        // at most 40 ticks away. The away-flash then pulls chantWait down to 10, so the seraph
        // blinks out and soon chants.
        if (this.flashWait <= 0 && this.chantWait <= 40 && this.getHealth() < this.getMaxHealth() * 0.5F) {
            flash(target, true);
        } else {
            sweep();
        }
    }

    /** Wide spear sweep, the melee opener. */
    private void sweep() {
        begin(SWEEP);
        playSound(Angels.SPEAR, 1.0F, 0.7F);
    }

    /** Holy Ray: a beam toward the target, hitting twice. */
    public void holyRay(LivingEntity target) {
        begin(HOLY_RAY);
        // The cooldown is rolled between 110 and 159 ticks. holyRayEnd is cleared so aiStep's
        // second pass cannot reuse the previous beam's end before this beam fires.
        this.holyRayWait = 110 + this.random.nextInt(50);
        this.holyRayEnd = null;
        this.getLookControl().setLookAt(target, 30.0F, 30.0F);
    }

    /**
     * Flash: blinks away from the target when {@code away}, otherwise next
     * to or behind it.
     */
    public void flash(LivingEntity target, boolean away) {
        begin(FLASH);
        // The cooldown is spent even if flashTo later finds no clear spot and never teleports.
        this.flashWait = 120 + this.random.nextInt(60);
        this.flashAway = away;
        this.getLookControl().setLookAt(target, 30.0F, 30.0F);
    }

    @Override
    public String[] moves() {
        return MOVES;
    }

    @Override
    public void testMove(String move, LivingEntity target) {
        // Setting the target first gives the chosen move and its later impact a target. An unknown
        // name throws rather than doing nothing.
        this.setTarget(target);
        switch (move) {
            case "sweep" -> sweep();
            case "rain" -> rain(target);
            case "chant" -> chant(target);
            case "holy_ray" -> holyRay(target);
            case "flash" -> flash(target, false);
            default -> throw new IllegalArgumentException("seraph has no move " + move);
        }
    }

    @Override
    protected int attackInterval() {
        // The flag is consumed here, so only the one interval right after a close flash is cut to
        // zero.
        if (this.sweepNext) {
            this.sweepNext = false;
            return 0;
        }
        return super.attackInterval();
    }

    @Override
    protected boolean farAttack(LivingEntity target, double distance) {
        // Checks run in priority order and the first ready move wins. At distance 20 with every
        // cooldown at zero, the chant is chosen even though ray, rain and flash all fit.
        if (this.chantWait <= 0 && distance < 30.0) {
            chant(target);
            return true;
        }
        if (this.holyRayWait <= 0 && distance > 4.0 && distance < HOLY_RAY_RANGE) {
            holyRay(target);
            return true;
        }
        if (this.rainWait <= 0 && distance < 28.0) {
            rain(target);
            return true;
        }
        if (this.flashWait <= 0 && distance > 9.0 && distance < 32.0) {
            flash(target, false);
            return true;
        }
        return false;
    }

    /** Disintegration Chant: the long cast, then a pillar under the target. */
    public void chant(LivingEntity target) {
        begin(CHANT);
        this.chantFoe = target;
        // The cooldown is rolled between 500 and 699 ticks.
        this.chantWait = 500 + this.random.nextInt(200);
        this.getLookControl().setLookAt(target, 30.0F, 30.0F);
        playSound(Angels.SERAPH_VOICE, 2.5F, 1.0F);
        if (this.level() instanceof ServerLevel level) {
            // The id is kept so endChant can stop this effect at impact, or earlier if the seraph
            // dies.
            this.chantId = Vfx.nextId();
            Vfx.at(level, Vfx.Kind.DISINTEGRATION_CHANT, this.position())
                    .dir(target.position().subtract(this.position()))
                    .entity(this).target(target).id(this.chantId)
                    .param(CHANT.impact())
                    .size(0.0).life(CHANT.length() + 20).send();
        }
    }

    /** Light Rain: a zone of falling light under the target. */
    public void rain(LivingEntity target) {
        begin(RAIN);
        this.rainWait = 140 + this.random.nextInt(60);
        this.getLookControl().setLookAt(target, 30.0F, 30.0F);
    }

    @Override
    protected void impact(Blow b, @Nullable LivingEntity target) {
        if (!(this.level() instanceof ServerLevel level)) return;
        if (b == CHANT) {
            // The passed target is replaced by the stored foe and then cleared. A second chant
            // impact therefore finds null and places no pillar.
            target = this.chantFoe;
            this.chantFoe = null;
            endChant(level, target);
            if (target != null && target.isAlive()) {
                // The pillar sits on the first block below the foe, so a foe in the air still gets
                // a zone on the ground under it.
                Vec3 c = ground(level, target.position());
                this.zones.add(new Zone(true, c));
                Vfx.at(level, Vfx.Kind.DISINTEGRATION, c).entity(this)
                        .size(4.0).param(38.0).life(170).send();
                level.playSound(null, c.x, c.y, c.z, PelvanorTempest.SOUND_CAST, SoundSource.HOSTILE,
                        4.0F, 0.9F);
            }
            return;
        }
        if (b == HOLY_RAY) {
            fireHolyRay(level, target);
            return;
        }
        if (b == FLASH) {
            flashTo(level, target);
            return;
        }
        if (b == RAIN) {
            if (target != null && target.isAlive()) {
                Vec3 c = ground(level, target.position());
                this.zones.add(new Zone(false, c));
                Vfx.at(level, Vfx.Kind.LIGHT_RAIN, c).entity(this)
                        .size(RAIN_RADIUS).life(RAIN_TICKS).send();
                level.playSound(null, c.x, c.y, c.z, Angels.RAIN, SoundSource.HOSTILE, 2.5F, 1.0F);
            }
            return;
        }
        // sweep: cone melee with a light spear trail
        Vfx.at(level, Vfx.Kind.ANGEL_SPEAR, hand()).dir(Vec3.directionFromRotation(0, this.yBodyRot))
                .entity(this).size(3.2F).param(2.0).life(10).send();
        // The sweep reaches 3.5 blocks, that is reach plus 0.9. Its damage is the ATTACK_DAMAGE
        // attribute, 16 at base, and lightHit follows only when holyHit reports a hit.
        for (LivingEntity e : inFront(level, reach() + 0.9, 75.0)) {
            if (holyHit(level, e, (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE), false)) {
                lightHit(level, e);
            }
        }
    }

    // the ray itself
    private void fireHolyRay(ServerLevel level, @Nullable LivingEntity target) {
        Vec3 from = hand().add(0, 0.25, 0);
        // The beam aims at the centre of the target's box. Without a target it follows the
        // seraph's look direction.
        Vec3 aim = target != null ? target.getBoundingBox().getCenter().subtract(from)
                : this.getLookAngle();
        // A near-zero aim vector would normalize badly, so it falls back to the look direction.
        if (aim.lengthSqr() < 1.0E-4) aim = this.getLookAngle();
        Vec3 end = from.add(aim.normalize().scale(HOLY_RAY_RANGE));
        var hit = level.clip(new ClipContext(from, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        // The beam is shortened at the first solid block, so it cannot hit foes behind walls.
        if (hit.getType() == HitResult.Type.BLOCK) end = hit.getLocation();
        this.holyRayEnd = end;
        // lasts until shortly before the blow ends
        Vfx.at(level, Vfx.Kind.HOLY_RAY, from).dir(end.subtract(from)).entity(this)
                .size(0.5).param(1.0)
                .life(HOLY_RAY.length() - HOLY_RAY.impact() - 4).send();
        playSound(Angels.HOLY_RAY, 2.2F, 1.0F);
        strikeAlong(level, from, end);
    }

    /** Damages every foe whose box the beam segment passes through. */
    private void strikeAlong(ServerLevel level, Vec3 from, Vec3 end) {
        Vec3 line = end.subtract(from);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, end).inflate(1.6), this::foe)) {
            Vec3 c = e.getBoundingBox().getCenter();
            // k is the clamped projection of the foe's centre onto the beam. With from (0,0,0),
            // end (26,0,0) and centre (10,1,0), k is 10/26 and the nearest beam point is (10,0,0).
            double k = Math.max(0, Math.min(1, c.subtract(from).dot(line)
                    / Math.max(1.0E-6, line.lengthSqr())));
            // The foe is hit only if that nearest beam point falls inside its box widened by
            // HOLY_RAY_WIDTH.
            if (e.getBoundingBox().inflate(HOLY_RAY_WIDTH)
                    .contains(from.add(line.scale(k)))
                    && holyHit(level, e, HOLY_RAY_DAMAGE, true)) {
                lightHit(level, e);
            }
        }
    }

    private void flashTo(ServerLevel level, @Nullable LivingEntity target) {
        if (target == null || !target.isAlive()) return;
        Vec3 me = this.position();
        // way is the flat unit direction to the target. When the target is directly above or
        // below, it falls back to the body's facing, and side is perpendicular to it with a random
        // sign.
        Vec3 way = new Vec3(target.getX() - me.x, 0, target.getZ() - me.z);
        way = way.lengthSqr() < 1.0E-4 ? Vec3.directionFromRotation(0, this.yBodyRot) : way.normalize();
        Vec3 side = new Vec3(-way.z, 0, way.x)
                .scale(this.random.nextBoolean() ? 1.0 : -1.0);
        Vec3[] tries;
        if (this.flashAway) {
            // back and up, away from the target
            Vec3 back = me.subtract(way.scale(FLASH_AWAY)).add(0, 4, 0);
            // Tries, in order: 11 blocks back and 4 up, the same point shifted 4 to either side,
            // then 6 blocks straight up.
            tries = new Vec3[] { back, back.add(side.scale(4)), back.subtract(side.scale(4)), me.add(0, 6, 0) };
        } else {
            // beside or behind the target
            double off = (this.getBbWidth() + target.getBbWidth()) / 2.0F + 1.2;
            // Close tries sit off to either side of the target, then back along the line toward
            // the seraph. The offset is half of both widths plus 1.2, lifted by 0.8.
            Vec3 t = target.position().add(0, 0.8, 0);
            tries = new Vec3[] { t.add(side.scale(off)), t.subtract(side.scale(off)),
                    t.subtract(way.scale(off)) };
        }
        for (Vec3 at : tries) {
            // The first spot where the seraph's box fits without collision wins. If none fits, the
            // flash does nothing.
            if (!level.noCollision(this, this.getBoundingBox().move(at.subtract(me)))) continue;
            Vfx.at(level, Vfx.Kind.ANGEL_LIGHT, me).dir(at.subtract(me)).entity(this)
                    .size(this.getBbHeight()).param(6.0).life(10).send();
            playSound(Angels.FLASH, 2.0F, 1.0F);
            teleportTo(at.x, at.y, at.z);
            this.setDeltaMovement(Vec3.ZERO);
            double dx = target.getX() - at.x;
            double dz = target.getZ() - at.z;
            // The yaw is computed from atan2(-dx, dz) so the seraph faces the target after the
            // teleport.
            this.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
            this.yBodyRot = this.getYRot();
            this.sweepNext = !this.flashAway;
            // Retreating brings the chant up quickly: a cooldown of 300 drops to 10.
            if (this.flashAway) this.chantWait = Math.min(this.chantWait, 10);
            return;
        }
    }

    private void endChant(ServerLevel level, @Nullable LivingEntity target) {
        // The guard makes repeated calls harmless, which matters because both impact and aiStep
        // can end the chant.
        if (this.chantId < 0) return;
        Vfx.end(level, this.chantId, this.position());
        if (target != null) Vfx.end(level, this.chantId, target.position());
        this.chantId = -1;
    }

    private Vec3 ground(ServerLevel level, Vec3 p) {
        // Casts from half a block above p down to 24 below. If nothing is hit, p is returned
        // unchanged.
        var hit = level.clip(new ClipContext(p.add(0, 0.5, 0), p.add(0, -24.0, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : p;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!(this.level() instanceof ServerLevel level)) return;
        if (this.rainWait > 0) this.rainWait--;
        if (this.chantWait > 0) this.chantWait--;
        if (this.holyRayWait > 0) this.holyRayWait--;
        if (this.flashWait > 0) this.flashWait--;
        // second damage pass of the holy ray
        if (blow() == HOLY_RAY && blowAge() == 20 && this.holyRayEnd != null) {
            // The second pass starts from the hand's current position but keeps the first pass's
            // end point.
            strikeAlong(level, hand().add(0, 0.25, 0), this.holyRayEnd);
        }
        // Ends the chant visuals if the seraph dies before the chant's impact.
        if (isDeadOrDying() && this.chantId >= 0) endChant(level, this.chantFoe);
        // Zones tick in place and are dropped once tickZone reports them spent.
        this.zones.removeIf(z -> tickZone(level, z));
        // undead nearby take holy damage once a second
        if (isAlive() && ++this.auraTick % 20 == 0) {
            // Every living undead within 6 blocks of the box takes 2 holy damage per pulse.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().inflate(6.0),
                    e -> e.isAlive() && e.typeHolder().is(EntityTypeTags.UNDEAD))) {
                Vfx.at(level, Vfx.Kind.UNDEAD_SEAR, e.position()).entity(e)
                        .size(e.getBbHeight()).param(0.0).life(22).send();
                holyHit(level, e, 2.0F, true);
            }
        }
    }

    /**
     * Ages one ground zone, pillar or rain, and deals its damage.
     * @return true once the zone is spent
     */
    private boolean tickZone(ServerLevel level, Zone z) {
        z.age++;
        if (z.pillar) {
            if (z.age == 16) level.playSound(null, z.c.x, z.c.y, z.c.z,
                    PelvanorTempest.SOUND_IMPACT, SoundSource.HOSTILE, 6.0F, 0.9F);
            if (z.age == 90) level.playSound(null, z.c.x, z.c.y, z.c.z,
                    PelvanorTempest.SOUND_FADE, SoundSource.HOSTILE, 3.0F, 0.9F);
            // Ages 16, 20, ..., 88 deal damage: the first uses the strike value and the rest use
            // the pulse value.
            if (z.age >= 16 && z.age < 90 && (z.age - 16) % 4 == 0) {
                float dmg = z.age == 16 ? PILLAR_STRIKE : PILLAR_PULSE;
                // The pillar covers a 4-block radius and 38 blocks of height.
                for (LivingEntity e : inside(level, z.c, 4.0F, 38.0F)) {
                    holyHit(level, e, dmg, true);
                }
            }
            // The zone stays until age 170 to match the pillar effect's 170-tick life, long after
            // its damage has ended.
            return z.age >= 170;
        }
        // rain: a stroke every 3 ticks from tick 6 until the rain ends
        if (z.age >= 6 && z.age <= RAIN_TICKS && z.age % 3 == 0) {
            // Each stroke that lands has a one-in-three chance of also calling lightHit.
            for (LivingEntity e : inside(level, z.c, RAIN_RADIUS, 4.0F)) {
                if (holyHit(level, e, RAIN_SPEAR, true) && this.random.nextInt(3) == 0) {
                    lightHit(level, e);
                }
            }
        }
        // A rain zone is removed at age 31, right after its last stroke.
        return z.age > RAIN_TICKS;
    }

    private List<LivingEntity> inside(ServerLevel level, Vec3 c, float r, float h) {
        var out = new java.util.ArrayList<LivingEntity>();
        // The box runs from one block below the centre up to h above it. The loop then narrows it
        // to a horizontal circle measured at each foe's feet.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(c.x - r, c.y - 1.0, c.z - r, c.x + r, c.y + h, c.z + r), this::foe)) {
            double dx = e.getX() - c.x;
            double dz = e.getZ() - c.z;
            if (dx * dx + dz * dz <= r * r) out.add(e);
        }
        return out;
    }

    @Override
    protected int deathTicks() {
        // The death animation runs for 34 ticks.
        return 34;
    }

    @Override
    protected void attackAnims(AnimationController<AngelMob> attack) {
        attack.triggerableAnim("sweep", SWEEP_ANIM)
                .triggerableAnim("rain", RAIN_ANIM)
                .triggerableAnim("chant", CHANT_ANIM)
                .triggerableAnim("holy_ray", HOLY_RAY_ANIM)
                .triggerableAnim("flash", FLASH_ANIM);
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return Angels.SERAPH_VOICE;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 400;
    }

    @Override
    public float getVoicePitch() {
        return 0.85F;
    }
}
