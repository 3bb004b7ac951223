package com.pelvanor.tempest.entity.insect;

import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.pelvanor.tempest.combat.Guard;
import com.pelvanor.tempest.combat.Tells;
import com.pelvanor.tempest.entity.beast.BeastKit;
import com.pelvanor.tempest.sound.Footsteps;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Beetle -- the heavy armored insect. A slow, hard-hitting carapace brute with a charge that locks its heading
 * and rams, a forward rake, a toss that hurls prey up and back, and a hop to reach targets above or far off.
 */
public class InsectoidBeetle extends InsectoidMob {

    /**
     * Order matters. Index 0 is the base look, and a natural spawn picks index 1 one time in four.
     * Any further entries are only reachable through setLook.
     */
    public static final int EP = 8_700;

    private static final String[] LOOKS = {"gunmetal", "verdigris"};

    /** Charge: a locked-heading drive that ends in a ram. */
    static final BeastKit.Strike CHARGE = new BeastKit.Strike("charge", 11, 22, 9.0, 60);
    /**
     * RAKE's reach also serves as meleeReach, so changing it moves isWithinMeleeAttackRange as
     * well.
     */
    static final BeastKit.Strike RAKE   = new BeastKit.Strike("rake",    7, 16, 1.8, 16);
    /** Toss -- snap the head down and hurl the target up and back over the Beetle. */
    static final BeastKit.Strike TOSS   = new BeastKit.Strike("toss",    9, 22, 1.5, 18);
    /** Hop -- a low leap toward a target that is above or beyond charge reach. */
    static final BeastKit.Strike HOP    = new BeastKit.Strike("hop",     6, 26, 14.0, 20);
    /**
     * The damage multiplier handed to hit for the toss contact.
     */
    public static final float TOSS_MULT = 1.0f;
    /**
     * Vertical part of the toss. push adds it to the target's current velocity rather than
     * replacing it.
     */
    static final double TOSS_UP = 0.85;
    /** The Beetle's named moves, as accepted by {@link #testMove}. */
    public static final String[] MOVES = {"charge", "rake", "toss", "hop"};
    /** Per-move cooldowns (ticks) gating the toss and the hop. */
    private int tossIn = 30;
    /**
     * Both cooldowns start armed, so a fresh Beetle can't toss for 30 ticks or hop for 40. They
     * count down in tick on the server.
     */
    private int hopIn = 40;
    /**
     * An inclusive window on the charge counter, which is incremented before this check. The drive
     * runs on counts 6 through 12, seven ticks, and the earlier ticks are the wind-up.
     */
    static final int DRIVE_FROM = 6, DRIVE_TO = 12;
    /**
     * Horizontal speed in blocks per tick, forced each drive tick. Seven ticks at 0.85 gives about
     * 6 blocks before friction.
     */
    static final double DRIVE_SPEED = 0.85;

    /** Ticks into the charge (-1 = idle) / the locked forward direction. */
    private int charging = -1;
    /**
     * Stays ZERO until the first charge. ram falls back to the current facing while it is zero.
     */
    private Vec3 chargeDir = Vec3.ZERO;

    /**
     * Built once on first use and shared by every Beetle.
     */
    private static Footsteps.Gait STEPS;

    /** Running and walking pace (blocks per second) used for footsteps and the locomotion animation. */
    static final double RUN_BPS = 4.09;
    /**
     * The base controller switches walk to run at the midpoint, (1.21 + 4.09) / 2 = 2.65, which
     * matches the 2.65 passed to the run gait.
     */
    static final double WALK_BPS = 1.21;

    public InsectoidBeetle(EntityType<? extends InsectoidBeetle> type, Level level) {
        super(type, level);
        this.xpReward = 18;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 59.0)
                .add(Attributes.ATTACK_DAMAGE, 10.0)
                .add(Attributes.ARMOR, 14.0)
                .add(Attributes.ARMOR_TOUGHNESS, 4.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.9)
                .add(Attributes.MOVEMENT_SPEED, 0.27)
                .add(Attributes.FOLLOW_RANGE, 28.0)
                .add(Attributes.STEP_HEIGHT, 1.5);
    }

    @Override public String[] looks() { return LOOKS; }

    /**
     * Magic damage is scaled by 0.55 in hurtServer, so a 10-point spell lands as 5.5.
     */
    @Override public float magicTaken() { return 0.55f; }
    /** Warm gold tint. */
    @Override public int ciliaRgb() { return 0xFFD860; }

    @Override
    protected BeastKit.StrikeGoal<InsectoidBeetle> strikes() {
        return new BeastKit.StrikeGoal<>(this, 1.2, new BeastKit.Striker<>() {
            @Override
            public BeastKit.Strike pick(InsectoidBeetle b, LivingEntity t, double gap) {
                // Nothing is picked while the spawn tremor runs.
                if (b.forming()) return null;
                // Toss when close and off cooldown: always against a guarding player, else 1-in-3.
                if (gap <= InsectoidBeetle.TOSS.reach() && b.tossIn <= 0) {
                    // Blocking with a shield or holding a Guard guard both count, and either one
                    // forces the toss.
                    boolean guards = t instanceof Player p && (Guard.guarding(p) || p.isBlocking());
                    if (guards || b.random.nextInt(3) == 0) return InsectoidBeetle.TOSS;
                }
                // Close enough to follow through: rake.
                if (gap <= InsectoidBeetle.RAKE.reach()) return InsectoidBeetle.RAKE;
                // Hop to reach a target that's above the Beetle or beyond charge reach. Not at melee range.
                boolean above = t.getY() - b.getY() > 1.5;
                // Hop is tested before charge, so a target more than 1.5 blocks above the Beetle
                // is hopped at even inside charge reach. Inside 3 blocks it never hops.
                if (b.hopIn <= 0 && gap >= 3.0 && gap <= InsectoidBeetle.HOP.reach()
                        && (above || gap > InsectoidBeetle.CHARGE.reach())) return InsectoidBeetle.HOP;
                // Mid-range: charge, skipped 1-in-3.
                if (gap < 3.0 || gap > InsectoidBeetle.CHARGE.reach() || b.random.nextInt(3) == 0) return null;
                return InsectoidBeetle.CHARGE;
            }

            @Override
            public void begin(InsectoidBeetle b, LivingEntity t, BeastKit.Strike s) {
                if (s == InsectoidBeetle.CHARGE) {
                    // startCharge plays its own sound, so the charge skips the wind-up click.
                    b.startCharge(t);
                } else if (s == InsectoidBeetle.HOP) {
                    // HOP applies its own force in land(); just cool down.
                    b.hopIn = 80 + b.random.nextInt(40);
                } else {
                    if (s == InsectoidBeetle.TOSS) b.tossIn = 70 + b.random.nextInt(40);
                    b.playSound(Insectoids.BEETLE_CLICK, 1f, 0.9f);   // the wind-up click on beginning a strike
                }
            }

            @Override
            public void land(InsectoidBeetle b, LivingEntity t, BeastKit.Strike s) {
                // Any strike that is not charge, toss or hop lands as a rake.
                if (s == InsectoidBeetle.CHARGE) b.ram();
                else if (s == InsectoidBeetle.TOSS) b.toss(t);
                else if (s == InsectoidBeetle.HOP) b.hop(t);
                else b.rake();
            }
        });
    }

    /** Start driving at {@code target} (or straight ahead), lock that heading, and signal the wind-up. */
    public void startCharge(@Nullable LivingEntity target) {
        // Counter 0 means the charge has started. aiStep advances it, and -1 means idle.
        this.charging = 0;
        Vec3 to = target != null ? target.position().subtract(this.position())
                : Vec3.directionFromRotation(0f, this.getYRot());
        // Y is dropped so the drive stays level. Vec3.normalize gives ZERO when the target shares
        // the Beetle's x/z, and the drive then adds no horizontal push.
        this.chargeDir = new Vec3(to.x, 0, to.z).normalize();
        playSound(Insectoids.BEETLE_CHARGE, 1.4f, 1.0f);
        if (this.level() instanceof ServerLevel level)
            Vfx.at(level, Vfx.Kind.INSECT_CHARGE, this.position()).entity(this).param(0).life(12).send();   // phase 0 = wind-up
    }

    public boolean charging() { return charging >= 0; }

    @Override
    public void aiStep() {
        super.aiStep();
        // Charge motion is driven only on the server, and the client sees it through the normal
        // movement sync.
        if (charging < 0 || this.level().isClientSide()) return;
        charging++;
        if (charging >= DRIVE_FROM && charging <= DRIVE_TO) {
            // Yaw in Minecraft's convention: heading +z gives 0°, heading -x gives 90°. Body
            // rotation follows so the model faces the drive.
            this.setYRot((float) Math.toDegrees(Math.atan2(-chargeDir.x, chargeDir.z)));
            this.setYBodyRot(this.getYRot());
            // Vertical velocity is kept, so gravity and step-ups still apply during the drive.
            this.setDeltaMovement(chargeDir.x * DRIVE_SPEED, this.getDeltaMovement().y, chargeDir.z * DRIVE_SPEED);
        }
        // The charge ends after CHARGE.length() ticks. A length shorter than DRIVE_TO would cut
        // the drive short.
        if (charging > CHARGE.length()) charging = -1;
    }

    /** The ram contact: hit and shove whatever is in front along the charge direction. */
    public void ram() {
        if (!(this.level() instanceof ServerLevel level)) return;
        Vec3 f = chargeDir.lengthSqr() > 0 ? chargeDir : Vec3.directionFromRotation(0f, this.getYRot());
        // The impact effect sits 0.8 blocks beyond the front half of the box along the locked
        // heading.
        Vec3 at = this.position().add(f.scale(this.getBbWidth() * 0.5 + 0.8));
        playSound(Insectoids.BEETLE_RAM, 1.5f, 0.9f + 0.1f * this.random.nextFloat());
        Vfx.at(level, Vfx.Kind.INSECT_CHARGE, at).dir(f).size(2.2).param(1).life(14).send();   // phase 1 = ram impact
        // The box is pushed 0.8 along the heading. The dot > 0.3 filter keeps only entities within
        // about 72° of it, and an entity at the Beetle's exact position normalizes to ZERO and is
        // dropped.
        List<LivingEntity> hit = level.getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(1.6, 0.4, 1.6).move(f.scale(0.8)),
                e -> e != this && e.isAlive() && !(e instanceof InsectoidMob)
                        && e.position().subtract(this.position()).normalize().dot(f) > 0.3);
        for (LivingEntity e : hit) {
            // Heavy hit plus a strong shove along the charge.
            hit(level, e, 1.4f, h -> BeastKit.shove(h, 1.8, f));
        }
        this.setDeltaMovement(this.getDeltaMovement().multiply(0.2, 1.0, 0.2));   // bleed the charge off
    }

    /** The forward rake contact: a broad, modest cut. */
    public void rake() {
        if (!(this.level() instanceof ServerLevel level)) return;
        // The rake uses the current facing, not the charge heading.
        Vec3 f = Vec3.directionFromRotation(0f, this.getYRot());
        playSound(Insectoids.BEETLE_CLICK, 1.2f, 0.8f);
        Vfx.at(level, Vfx.Kind.SPIDER_STRIKE, this.front(1.0, 0.4)).dir(f).size(2.4).param(1).life(14).send();
        // The box is not shifted. The dot > 0.2 filter (about 78° either side) and line of sight
        // narrow it to a forward arc.
        List<LivingEntity> hit = level.getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(2.4, 0.5, 2.4),
                e -> e != this && e.isAlive() && !(e instanceof InsectoidMob)
                        && e.position().subtract(this.position()).normalize().dot(f) > 0.2 && this.hasLineOfSight(e));
        for (LivingEntity e : hit) hit(level, e, 0.9f, h -> BeastKit.shove(h, 0.6, f));
    }

    /** The toss: snap the head down and, if the target is still in reach, hurl it up and back, with a full
     *  motion sync so the launch shows on the client. */
    public void toss(@Nullable LivingEntity target) {
        if (!(this.level() instanceof ServerLevel level)) return;
        Vec3 f = Vec3.directionFromRotation(0f, this.getYRot());
        Vec3 at = target != null ? target.getBoundingBox().getCenter() : this.front(1.0, 0.6);
        playSound(Insectoids.BEETLE_TOSS, 1.5f, 0.9f + 0.1f * this.random.nextFloat());
        // The snap effect plays even when the target is gone or out of reach.
        Vfx.at(level, Vfx.Kind.INSECT_SNAP, at).dir(f).size(1.4).param(2).life(12).send();   // phase 2 = body toss
        // The contact allows 0.8 blocks beyond toss reach, since the target may have stepped back
        // during the wind-up.
        if (target == null || BeastKit.StrikeGoal.gap(this, target) > InsectoidBeetle.TOSS.reach() + 0.8) return;
        hit(level, target, TOSS_MULT, t -> {
            // -f sends the target behind the Beetle, so it goes over its back.
            t.push(-f.x * 0.55, TOSS_UP, -f.z * 0.55);            // up and back, against the Beetle's facing
            // Velocity set on the server doesn't reach a player's client on its own, so both flags
            // are raised.
            t.needsSync = true;
            if (t instanceof Player p) p.syncVelocity = true;
        });
    }

    /** The hop: a low leap toward the target (or ahead), set on the server and synced. Horizontal speed scales
     *  with distance (capped at 12), upward speed with the target's height (capped at 4). */
    public void hop(@Nullable LivingEntity target) {
        if (!(this.level() instanceof ServerLevel level)) return;
        Vec3 to = target != null ? target.position().subtract(this.position())
                : Vec3.directionFromRotation(0f, this.getYRot()).scale(6.0);
        Vec3 flat = new Vec3(to.x, 0, to.z);
        double d = Math.min(12.0, flat.length());                 // horizontal travel, capped
        // Speed is 0.25 + 0.06 per block. A target 10 blocks off and 2 up gives 0.85 across and
        // 0.75 up, and at the 12-block cap the speed is 0.97. With no target the hop covers 6
        // blocks ahead at 0.61.
        Vec3 v = flat.lengthSqr() < 1.0E-4 ? Vec3.ZERO : flat.normalize().scale(0.25 + d * 0.06);
        // A target below counts as level, so the upward speed is never under 0.55 and never over
        // 0.95.
        double up = 0.55 + Math.max(0.0, Math.min(4.0, to.y)) * 0.1;    // clear the target's height
        this.setDeltaMovement(v.x, up, v.z);
        this.needsSync = true;
        playSound(Insectoids.BEETLE_HOP, 1.5f, 1.0f);
        Vfx.at(level, Vfx.Kind.INSECT_CHARGE, this.position()).entity(this).param(4).life(20).send();   // phase 4 = leap
    }

    /** Fire a named move at {@code target}: arm its {@link Tells} tell, play the anim, and schedule the contact. */
    public void testMove(String move, LivingEntity target) {
        this.setTarget(target);
        // An unknown move falls back to the charge contact here, and the switch below then throws.
        int contact = switch (move) {
            case "rake" -> RAKE.contact();
            case "toss" -> TOSS.contact();
            case "hop" -> HOP.contact();
            default -> CHARGE.contact();
        };
        Tells.begin(this, move, contact);
        switch (move) {
            case "charge" -> {
                triggerAnim("action", "charge");
                startCharge(target);
                // The tell, the animation and the scheduled contact all use the same contact tick,
                // so they line up.
                show.schedule(CHARGE.contact(), this::ram);
            }
            case "rake" -> {
                triggerAnim("action", "rake");
                show.schedule(RAKE.contact(), this::rake);
            }
            case "toss" -> {
                triggerAnim("action", "toss");
                // The target is captured now. The contact hits whoever it was at scheduling time,
                // even if the AI retargets.
                show.schedule(TOSS.contact(), () -> toss(target));
            }
            case "hop" -> {
                triggerAnim("action", "hop");
                show.schedule(HOP.contact(), () -> hop(target));
            }
            default -> throw new IllegalArgumentException("beetle has no move " + move);
        }
    }

    /** Per-move cooldowns (server only). */
    @Override
    public void tick() {
        super.tick();
        if (!this.level().isClientSide()) {
            // Only the server counts down, and both stop at 0.
            if (tossIn > 0) tossIn--;
            if (hopIn > 0) hopIn--;
        }
    }

    /** Melee reach = rake reach. */
    @Override
    protected double meleeReach() { return RAKE.reach(); }

    /** Perform a named action without a target: charge and rake also land their contact, threat buzzes,
     *  anything else only plays its anim. */
    @Override
    public void perform(String action) {
        // Only rake has its own contact tick. Every other action, threat and anim-only ones
        // included, arms the tell with the charge contact.
        Tells.begin(this, action, action.equals("rake") ? RAKE.contact() : CHARGE.contact());
        switch (action) {
            // With no target, the charge drives straight along the current facing.
            case "charge" -> { triggerAnim("action", "charge"); startCharge(null); show.schedule(CHARGE.contact(), this::ram); }
            case "rake" -> { triggerAnim("action", "rake"); show.schedule(RAKE.contact(), this::rake); }
            case "threat" -> { triggerAnim("action", "threat"); playSound(Insectoids.BEETLE_BUZZ, 1.3f, 1.0f); }
            default -> triggerAnim("action", action);   // anim only
        }
    }

    @Override
    protected void actions(AnimationController<InsectoidMob> action) {
        // These keys must match the names passed to triggerAnim in testMove and perform.
        action.triggerableAnim("charge", RawAnimation.begin().thenPlay("attack.charge"))
              .triggerableAnim("rake", RawAnimation.begin().thenPlay("attack.rake"))
              .triggerableAnim("toss", RawAnimation.begin().thenPlay("attack.toss"))
              .triggerableAnim("hop", RawAnimation.begin().thenPlay("attack.hop"));
    }

    // -- sound (registered events) ---------------------------------------------------------------
    @Override protected SoundEvent ambient() { return Insectoids.BEETLE_AMBIENT; }
    @Override protected SoundEvent hurt() { return Insectoids.BEETLE_HURT; }
    @Override protected SoundEvent death() { return Insectoids.BEETLE_DEATH; }

    // -- stepping ----------------------------------------------------------------------------------
    @Override
    protected Footsteps.Gait steps() {
        if (STEPS == null)
            STEPS = Footsteps.Gait.walk(Footsteps.Family.CARAPACE, WALK_BPS, 1.0, 2)
                    .run(RUN_BPS, 0.55, 2, 2.65);
        return STEPS;
    }

    @Override protected double walkBps() { return WALK_BPS; }
    @Override protected double runBps() { return RUN_BPS; }

}
