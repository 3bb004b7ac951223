package com.pelvanor.tempest.entity.undead;

import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.pelvanor.tempest.ModSounds;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.combat.Hurts;
import com.pelvanor.tempest.sound.Footsteps;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Adalmann: a persistent wight king with three signature moves of his own — acid globes
 * lobbed in a cluster, a pillar of disintegration under a foe after a chant, and a short
 * retreat away from whoever stands too close.
 */
public class Adalmann extends WightKing {

    /**
     * A single look, so pickLook below can always return index 0.
     */
    private static final String[] LOOKS = {"cardinal"};

    private static final UndeadMob.Blow SWING = new UndeadMob.Blow("strike", 26, 7);
    private static final UndeadMob.Blow RAISE_HIM = new UndeadMob.Blow("raise", 36, 14);
    private static final UndeadMob.Blow BIND = new UndeadMob.Blow("curse", 24, 8);
    private static final RawAnimation SWING_ANIM = RawAnimation.begin().thenPlay("attack.swing");
    private static final RawAnimation RAISE_ANIM = RawAnimation.begin().thenPlay("attack.raise");
    private static final RawAnimation BIND_ANIM = RawAnimation.begin().thenPlay("attack.bind");

    private static final UndeadMob.Blow ACID = new UndeadMob.Blow("acid", 24, 12);
    private static final UndeadMob.Blow DISINTEGRATE = new UndeadMob.Blow("disintegrate", 48, 40);
    private static final UndeadMob.Blow RETREAT = new UndeadMob.Blow("retreat", 18, 4);
    private static final RawAnimation ACID_ANIM = RawAnimation.begin().thenPlay("attack.acid");
    private static final RawAnimation DISINTEGRATE_ANIM = RawAnimation.begin().thenPlay("attack.disintegrate");
    // Retreat plays from the misc animation group.
    private static final RawAnimation RETREAT_ANIM = RawAnimation.begin().thenPlay("misc.retreat");

    /** Move ticks at which each of the four globes is thrown. */
    private static final int[] GLOBES = {12, 15, 18, 21};
    private static final double ACID_G = 0.06;             // blocks/tick² gravity on a globe
    private static final float ACID_DAMAGE = 4.0F;         // hit where a globe lands
    private static final float ACID_POOL = 1.0F;           // per lingering pool bite
    private static final float PILLAR_STRIKE = 24.0F;      // first pillar hit
    private static final float PILLAR_PULSE = 3.0F;        // linger bites

    /**
     * Opening cooldowns in ticks: no acid for the first 60 ticks and no disintegration for the
     * first 200. Retreat starts at 0, so it is ready at once.
     */
    private int acidWait = 60;
    private int disWait = 200;
    private int retreatWait;

    /** The active disintegration chant (Vfx id) and its foe (for the burst). */
    private int chantId = -1;
    private @Nullable LivingEntity chantFoe;

    /** The active disintegration pillars. */
    private final List<Pillar> pillars = new ArrayList<>();

    private static final double WALK = 0.9;

    private static final class Pillar {
        final Vec3 c;
        int age;
        Pillar(Vec3 c) { this.c = c; }
    }

    public Adalmann(EntityType<? extends Adalmann> type, Level level) {
        super(type, level);
        this.setPersistenceRequired();
    }

    @Override
    protected String[] looks() {
        return LOOKS;
    }

    @Override
    protected int pickLook(ServerLevelAccessor level, BlockPos at) {
        return 0; // one knight, one armour
    }

    @Override
    protected UndeadMob.Blow strikeBlow() {
        return SWING;
    }

    @Override
    protected UndeadMob.Blow raiseBlow() {
        return RAISE_HIM;
    }

    @Override
    protected UndeadMob.Blow curseBlow() {
        return BIND;
    }

    @Override
    protected void attackAnims(AnimationController<UndeadMob> c) {
        c.triggerableAnim("strike", SWING_ANIM)
                .triggerableAnim("raise", RAISE_ANIM)
                .triggerableAnim("curse", BIND_ANIM)
                .triggerableAnim("acid", ACID_ANIM)
                .triggerableAnim("disintegrate", DISINTEGRATE_ANIM)
                .triggerableAnim("retreat", RETREAT_ANIM);
    }

    @Override
    protected boolean wildArts() {
        return false;
    }

    /** Picks a signature by distance: very close → retreat; far → disintegration;
     *  mid → acid. */
    @Override
    protected boolean cast(net.minecraft.server.level.ServerLevel level, LivingEntity t, double dist) {
        // Retreat is tested first, so a foe inside 3.2 blocks never draws the other two. Between
        // 3.2 and 4 blocks nothing fires. Between 6 and 18 blocks disintegration wins over acid
        // whenever both are ready.
        if (retreatWait <= 0 && dist < 3.2) {
            retreat(t);
            return true;
        }
        if (disWait <= 0 && dist > 6 && dist < 26) {
            disintegrate(t);
            return true;
        }
        if (acidWait <= 0 && dist > 4 && dist < 18) {
            acid(t);
            return true;
        }
        return false;
    }

    /** Starts the acid globe volley at the target. */
    public void acid(LivingEntity target) {
        setTarget(target);
        // Cooldown of 120 to 179 ticks, counted down in aiStep.
        acidWait = 120 + random.nextInt(60);
        begin(ACID);
        getLookControl().setLookAt(target, 30.0F, 30.0F);
        playSound(UndeadII.WIGHT_CURSE, 1.1F, 1.2F);
    }

    /** Starts the disintegration chant at the target. */
    public void disintegrate(LivingEntity target) {
        setTarget(target);
        // Cooldown of 600 to 799 ticks.
        disWait = 600 + random.nextInt(200);
        chantFoe = target;
        begin(DISINTEGRATE);
        getLookControl().setLookAt(target, 30.0F, 30.0F);
        playSound(UndeadII.WIGHT_RAISE, 1.6F, 1.15F);
        if (level() instanceof ServerLevel level) {
            // chantId stays at or above 0 until endChant runs. aiStep uses that to close the
            // effect if the move is cut short.
            chantId = Vfx.nextId();
            // Chant effect toward the foe, closed at the burst.
            Vfx.at(level, Vfx.Kind.DISINTEGRATION_CHANT, position())
                    .dir(target.position().subtract(position()))
                    .entity(this)
                    .target(target)
                    .id(chantId)
                    .param(DISINTEGRATE.impact())
                    .size(0)
                    .life(DISINTEGRATE.length() + 20)
                    .send();
        }
    }

    /** The retreat: a short step back away from the given entity (or his facing). */
    public void retreat(@Nullable LivingEntity from) {
        if (from != null) setTarget(from);
        // Cooldown of 100 to 159 ticks. A null foe is allowed; during() then slides back from his
        // facing.
        retreatWait = 100 + random.nextInt(60);
        begin(RETREAT);
    }

    @Override
    public boolean perform(String move, @Nullable LivingEntity target) {
        // The target is set before the switch, so even an unknown move passed on to super keeps
        // it.
        if (target != null) setTarget(target);
        switch (move) {
            case "acid", "disintegrate" -> {
                // Acid and disintegration need a foe to aim at, so a null target is refused.
                // Retreat accepts null.
                if (target == null) return false;
                if (move.equals("acid")) acid(target);
                else disintegrate(target);
                return true;
            }
            case "retreat" -> {
                retreat(target);
                return true;
            }
            default -> {
                return super.perform(move, target);
            }
        }
    }

    @Override
    protected void during(UndeadMob.Blow blow, int age, @Nullable LivingEntity target) {
        super.during(blow, age, target);
        if (!(level() instanceof ServerLevel level)) return;
        if (blow == ACID) {
            // Each globe is thrown at its own tick.
            for (int k = 0; k < GLOBES.length; k++) {
                // Each listed tick matches exactly once per volley, so every globe is thrown once.
                if (age == GLOBES[k]) globe(level, target, k);
            }
        } else if (blow == RETREAT && age == RETREAT.impact()) {
            // A short slide back, away from the target.
            Vec3 from = target != null
                    ? target.position()
                    : position().add(Vec3.directionFromRotation(0, getYRot()));
            // Flattened to the horizontal so the slide never lifts or sinks him.
            Vec3 away = position().subtract(from).multiply(1, 0, 1);
            // With the foe standing on the same spot (under 0.01 blocks apart), normalize would
            // have no usable direction, so he backs off opposite his facing instead.
            away = away.lengthSqr() < 1.0E-4
                    ? Vec3.directionFromRotation(0, getYRot() + 180.0F)
                    : away.normalize();
            drive.startBack(this, position().add(away.scale(4.0)), 10, 0.8);
            UndeadMoves.dust(level, this, away, 10);
            playSound(ModSounds.STEP_BONE, 0.9F, 0.6F);
        }
    }

    /** One globe: thrown from the hand in an arc, leaving an acid pool where it lands. */
    private void globe(ServerLevel level, @Nullable LivingEntity target, int k) {
        Vec3 hand = position().add(Vec3.directionFromRotation(0, yBodyRot).scale(0.5))
                .add(0, 1.5, 0);
        // The landing cluster: at the foe (or ahead of his facing), fanned sideways.
        Vec3 flat = Vec3.directionFromRotation(0, yBodyRot);
        Vec3 base = target != null ? target.position() : position().add(flat.scale(10));
        // The sideways fan for k = 0..3 is -1.35, -0.45, 0.45 and 1.35 blocks. The next line
        // staggers even globes 0.4 back and odd ones 0.4 forward.
        Vec3 side = new Vec3(-flat.z, 0, flat.x).scale((k - 1.5) * 0.9);
        Vec3 aim = UndeadMoves.ground(level,
                base.add(side).add(flat.scale((k % 2) * 0.8 - 0.4)).add(0, 1.0, 0),
                4, this);

        // Flight time grows with distance; the upward start offsets the globe's gravity
        // so it comes down on the aim point.
        double dist = Math.sqrt((aim.x - hand.x) * (aim.x - hand.x)
                + (aim.z - hand.z) * (aim.z - hand.z));
        // Roughly 0.7 blocks of horizontal travel per tick, at least 8 ticks. For example, 14
        // blocks gives 20 ticks.
        int flight = Math.max(8, (int) Math.round(dist / 0.7));
        // 0.03 is half of ACID_G. Under 0.06 blocks/tick² a globe drops 0.03·t² over t ticks, so
        // adding 0.03·t to its starting rise lands it on the aim point. For flight 20 that adds
        // 0.6 blocks/tick. Keep this in step with ACID_G.
        Vec3 vel = new Vec3((aim.x - hand.x) / flight,
                (aim.y - hand.y) / flight + 0.03 * flight,
                (aim.z - hand.z) / flight);
        Vfx.at(level, Vfx.Kind.P1C_ACID_GLOBE, hand).dir(vel).size(flight).life(flight + 2).send();
        level.playSound(null, hand.x, hand.y, hand.z, ModSounds.ACID_LOB,
                getSoundSource(), 0.9F, 1.0F + 0.1F * k);

        // The pool is scheduled for the tick the globe visually lands.
        later(flight, () -> {
            Vfx.at(level, Vfx.Kind.P1C_ACID_POOL, aim).life(60).send();
            level.playSound(null, aim.x, aim.y, aim.z, ModSounds.ACID_SIZZLE,
                    getSoundSource(), 1.2F, 1.0F);
            // The landing hit uses a 1.6-block reach, 4 damage and 3 points of armour wear.
            acidBite(level, aim, 1.6, ACID_DAMAGE, 3);
            // Five more bites while the pool lingers.
            for (int p = 1; p <= 5; p++) {
                // Pool bites land at 10, 20, 30, 40 and 50 ticks, all inside the pool's 60-tick
                // life. They are smaller (1.3 blocks, 1 damage) and cause no wear.
                later(p * 10, () -> acidBite(level, aim, 1.3, ACID_POOL, 0));
            }
        });
    }

    /** Hurts everything harmable near the spot, letting the hit through, and wears the
     *  armour of those it hit. */
    private void acidBite(ServerLevel level, Vec3 at, double r, float dmg, int wear) {
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(r, 1.5, r), this::harmable)) {
            // The box is square; this keeps only entities within r of the spot plus half their
            // width.
            if (e.position().distanceTo(at) > r + e.getBbWidth() / 2) continue;
            Hurts.letThrough(e);
            // Armour is worn only when the hit actually landed and wear is positive.
            if (e.hurtServer(level, damageSources().indirectMagic(this, this), dmg)
                    && wear > 0) {
                for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD,
                        EquipmentSlot.CHEST,
                        EquipmentSlot.LEGS,
                        EquipmentSlot.FEET}) {
                    ItemStack armor = e.getItemBySlot(slot);
                    if (!armor.isEmpty() && armor.isDamageableItem()) {
                        armor.hurtAndBreak(wear, e, slot);
                    }
                }
            }
        }
    }

    @Override
    protected void impact(UndeadMob.Blow blow, @Nullable LivingEntity target) {
        // Acid and retreat do their work in during().
        if (blow == ACID || blow == RETREAT) return;
        if (blow == DISINTEGRATE) {
            // The chant's burst: the pillar under the foe.
            if (!(level() instanceof ServerLevel level)) return;
            // chantFoe is cleared before anything else, so a second impact finds no foe and adds
            // no pillar.
            LivingEntity foe = chantFoe;
            chantFoe = null;
            // The chant is closed even when the foe is gone or dead.
            endChant(level, foe);
            if (foe == null || !foe.isAlive()) return;
            Vec3 c = UndeadMoves.ground(
                    level, foe.position(), 24, this);
            pillars.add(new Pillar(c));
            // param 38 and life 170 match the 38-block damage height and the 170-tick end in
            // tickPillar. Change them together.
            Vfx.at(level, Vfx.Kind.DISINTEGRATION, c)
                    .entity(this)
                    .size(4.0)
                    .param(38)
                    .life(170)
                    .send();
            level.playSound(null, c.x, c.y, c.z, PelvanorTempest.SOUND_CAST,
                    getSoundSource(), 4.0F, 0.85F);
            return;
        }
        super.impact(blow, target);
    }

    /** Close the chant effect (at him and where the foe now stands). */
    private void endChant(ServerLevel level, @Nullable LivingEntity target) {
        if (chantId < 0) return;
        Vfx.end(level, chantId, position());
        if (target != null) Vfx.end(level, chantId, target.position());
        // Reset to -1 so a repeated endChant does nothing.
        chantId = -1;
    }

    private static final float PILLAR_RADIUS = 4.0F;

    /** One pillar tick; returns true once the pillar is done. */
    private boolean tickPillar(ServerLevel level, Pillar pillar) {
        pillar.age++;
        if (pillar.age == 16) {
            level.playSound(null, pillar.c.x, pillar.c.y, pillar.c.z,
                    PelvanorTempest.SOUND_IMPACT, getSoundSource(), 6.0F, 0.9F);
        }
        if (pillar.age == 90) { // the pillar starts to fade
            level.playSound(null, pillar.c.x, pillar.c.y, pillar.c.z,
                    PelvanorTempest.SOUND_FADE, getSoundSource(), 3.0F, 0.9F);
        }
        // The opening strike, then a bite every 4 ticks, up to 38 blocks above the base.
        if (pillar.age >= 16 && pillar.age < 90 && (pillar.age - 16) % 4 == 0) {
            float dmg = pillar.age == 16 ? PILLAR_STRIKE : PILLAR_PULSE;
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(pillar.c.x - PILLAR_RADIUS, pillar.c.y - 1, pillar.c.z - PILLAR_RADIUS,
                            pillar.c.x + PILLAR_RADIUS, pillar.c.y + 38, pillar.c.z + PILLAR_RADIUS),
                    this::harmable)) {
                double dx = e.getX() - pillar.c.x, dz = e.getZ() - pillar.c.z;
                if (dx * dx + dz * dz > PILLAR_RADIUS * PILLAR_RADIUS) continue;
                Hurts.letThrough(e);
                e.hurtServer(level, damageSources().indirectMagic(this, this), dmg);
            }
        }
        return pillar.age >= 170; // 8.5 s in all
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!(level() instanceof ServerLevel level)) return;
        // Cooldowns only count down on the server.
        if (acidWait > 0) acidWait--;
        if (disWait > 0) disWait--;
        if (retreatWait > 0) retreatWait--;
        // The chant effect never outlives him.
        if (isDeadOrDying() && chantId >= 0) endChant(level, chantFoe);
        // An interrupted chant closes its effect too — without the burst nothing else would.
        if (chantId >= 0 && !"disintegrate".equals(currentMove())) {
            endChant(level, chantFoe);
        }
        // A pillar is ticked and dropped in one pass once tickPillar reports it done.
        pillars.removeIf(pillar -> tickPillar(level, pillar));
    }

    // Never despawns.
    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    protected double walkBps() {
        return 0.9;
    }

    @Override
    protected double runBps() {
        return 1.8;
    }

    private static final Footsteps.Gait STEPS =
            Footsteps.Gait.walk(Footsteps.Family.BONE, 0.9, 1.1, 2).plainSpeed();

    @Override
    protected Footsteps.Gait steps() {
        return STEPS;
    }
}
