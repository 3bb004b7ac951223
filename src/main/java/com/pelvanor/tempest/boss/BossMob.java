package com.pelvanor.tempest.boss;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.util.GeckoLibUtil;
import com.pelvanor.tempest.cutscene.Cutscenes;
import com.pelvanor.tempest.skill.Skill;
import com.pelvanor.tempest.skill.SkillDamageSource;
import com.pelvanor.tempest.skill.Summons;
import com.pelvanor.tempest.world.WorldScars;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Shared fight logic for the Tempest's bosses. The tuning comes from a {@link BossDef} looked up
 * by {@link #bossId()}; subclasses supply the fight itself through {@link #tickFight} and the
 * other hooks.
 *
 * <h3>The lifecycle</h3>
 * <ol>
 *   <li><b>Dormant.</b> The boss waits at its anchor until a challenger enters the arena.</li>
 *   <li><b>Entrance (optional).</b> If the definition names an intro cutscene, it plays for
 *       nearby players while the boss is held still and cannot be hurt.</li>
 *   <li><b>Fight.</b> Health is scaled to the number of challengers. Phases advance on their
 *       {@code next} triggers. An arena left empty long enough resets the boss.</li>
 *   <li><b>Stagger.</b> At 0 HP the boss collapses instead of dying (when stagger ticks are
 *       set); only a devouring skill or the end of the stagger kills it. Damage that bypasses
 *       invulnerability kills it directly.</li>
 *   <li><b>Death.</b> Loot is handed to every winner, and subclasses add extras in
 *       {@link #dropExtras}.</li>
 * </ol>
 */
public abstract class BossMob extends Monster implements GeoEntity, TempestBoss {

    public enum State { INTRO, FIGHT, STAGGER, DORMANT }

    private static final EntityDataAccessor<Byte> STATE =
            SynchedEntityData.defineId(BossMob.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(BossMob.class, EntityDataSerializers.INT);

    /** Max health above this is scaled down; damage taken is divided by the same factor. */
    private static final float HEALTH_CAP = 1000f;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** The point the leash holds the boss to. */
    private Vec3 anchor = Vec3.ZERO;
    private float anchorYaw;
    private boolean anchored;
    private String origin = "command";

    private int stateTicks;
    private int phaseTicks;
    private int emptyTicks;
    private float healthScale = 1;
    /** Players the current fight scaled for. */
    private int challengers = 1;

    private @Nullable String raised;

    /** Damage dealt per player, so every contributor shares the win. */
    private final Map<UUID, Float> damageBy = new HashMap<>();
    private final Set<UUID> adds = new LinkedHashSet<>();
    private int addsCalled;
    private @Nullable UUID lastAttacker;
    /** The stagger ended in a devouring skill rather than running out. */
    private boolean devoured;

    private @Nullable BossDef fallback;
    private boolean pendingStagger;
    /** True inside kill(); keeps setHealth from arming the stagger. */
    private boolean killing;
    /** fallen() has already run. */
    private boolean fallFired;

    protected BossMob(EntityType<? extends BossMob> type, Level level) {
        super(type, level);
        setPersistenceRequired();
        xpReward = 50;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(STATE, (byte) State.DORMANT.ordinal());
        builder.define(PHASE, 0);
    }

    // -- the definition and its state ---------------------------------------------------------

    public BossDef def() {
        // The registry is asked on every call, so a definition registered later replaces the
        // cached fallback.
        BossDef d = Bosses.def(bossId());
        if (d != null) return d;
        if (fallback == null) {
            fallback = new BossDef(bossId(), getType().getDescriptionId(), "", "", "", "",
                    (float) getAttributeBaseValue(Attributes.MAX_HEALTH),
                    List.of(new BossDef.Phase("fight", List.of(), 1, 1, false, "")),
                    null, 0, 48, 32, 600, 16, 0.6, 4, 1, List.of(),
                    null, 0.05, null, "", 0, true, "boss_battle");
        }
        return fallback;
    }

    public State state() {
        int s = entityData.get(STATE);
        // The clamp turns a bad synced or loaded byte into a valid state. Negative bytes become
        // INTRO.
        return State.values()[Mth.clamp(s, 0, State.values().length - 1)];
    }

    private void setState(State s) {
        entityData.set(STATE, (byte) s.ordinal());
        stateTicks = 0;
    }

    public int phase() { return entityData.get(PHASE); }

    public boolean fighting() { return state() == State.FIGHT; }

    /**
     * Before arming, the boss's current position stands in for the anchor.
     */
    public Vec3 anchor() { return anchored ? anchor : position(); }
    public float anchorYaw() { return anchorYaw; }
    public String origin() { return origin; }
    public int stateTicks() { return stateTicks; }
    public int phaseTicks() { return phaseTicks; }
    public int challengers() { return challengers; }
    public boolean wasDevoured() { return devoured; }

    // -- arming ---------------------------------------------------------------------------------

    /**
     * Puts the boss at its post and starts either the entrance or the fight.
     */
    public void begin(ServerLevel level, Vec3 anchor, float yaw, String origin) {
        this.anchor = anchor;
        this.anchorYaw = yaw;
        this.anchored = true;
        this.origin = origin;
        BossDef d = def();

        setHealth(getMaxHealth());

        if (d.intro() != null && d.introTicks() > 0) {
            setState(State.INTRO);
            com.pelvanor.tempest.cutscene.Cutscenes.playNear(level, d.intro(), anchor, yaw,
                    d.introRadius());
            introBegins(level);
        } else {
            beginFight(level);
        }
    }

    /** Hook: runs when the entrance starts. */
    protected void introBegins(ServerLevel level) {}

    /** Whether the boss is hidden until its entrance reveals it. Defaults off. */
    protected boolean hiddenUntilRevealed() { return false; }

    /**
     * Makes the boss invisible for its entrance, if it hides until revealed and has an intro.
     */
    public void hideForEntrance() {
        BossDef d = def();
        if (!hiddenUntilRevealed() || d.intro() == null || d.introTicks() <= 0) return;
        setInvisible(true);
    }

    /** Health scales to whoever is in the arena, then the fight begins. */
    private void beginFight(ServerLevel level) {
        BossDef d = def();
        List<ServerPlayer> in = challengersInArena(level);
        challengers = Math.max(1, in.size());

        // With health 800, healthPerPlayer 0.5, maxMultiplier 3 and 3 challengers, mult is min(3,
        // 2) = 2, so wanted is 1600. An empty arena still counts as 1 challenger.
        double mult = Math.min(d.maxMultiplier(), 1 + d.healthPerPlayer() * (challengers - 1));
        float wanted = (float) (d.health() * mult);
        // The scale is never below 1, so a boss under the cap keeps its real health and takes
        // unscaled damage.
        healthScale = Math.max(1, wanted / HEALTH_CAP);
        AttributeInstance max = getAttribute(Attributes.MAX_HEALTH);
        if (max != null) max.setBaseValue(wanted / healthScale);
        setHealth(getMaxHealth());
        damageBy.clear();

        entityData.set(PHASE, 0);
        phaseTicks = 0;
        setState(State.FIGHT);
        phaseBegins(level, 0);
        voice(level, d.phase(0).voice());
    }

    /** Add count for a pack with this many challengers in it. */
    protected int addsFor(int base) {
        // With base 3, addsPerPlayer 2 and 3 challengers, this gives 3 + 2 × 2 = 7.
        return base + def().addsPerPlayer() * (challengers - 1);
    }

    // -- the ticks --------------------------------------------------------------------------------

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);

        // begin() sets anchored, so this arms an unarmed boss at most once. A boss loaded with
        // Anchored set never comes here.
        if (!anchored && state() == State.DORMANT && tickCount >= 2) {
            // A boss that was never armed arms where it stands.
            begin(level, position(), getYRot(), "spawned");
        }

        stateTicks++;
        BossDef d = def();
        switch (state()) {
            case INTRO -> {
                getNavigation().stop();
                // Horizontal motion is removed but vertical is kept, so a held boss can still
                // fall.
                setDeltaMovement(getDeltaMovement().multiply(0, 1, 0));
                introTick(level, stateTicks);
                // Health is scaled to whoever is in the arena when the entrance ends, not when it
                // began.
                if (stateTicks >= d.introTicks()) beginFight(level);
            }
            case FIGHT -> {
                phaseTicks++;
                List<ServerPlayer> in = challengersInArena(level);
                if (in.isEmpty()) {
                    // resetAfter counts consecutive empty fight ticks. Any challenger returning
                    // sets the count back to 0.
                    if (++emptyTicks >= d.resetAfter()) {
                        reset(level);
                        break;
                    }
                } else {
                    emptyTicks = 0;
                }
                if (state() != State.FIGHT) break; // the fight may have ended during this tick

                leash(level);
                pruneAdds(level);
                nextPhase(level);
                tickFight(level, phase(), in);
            }
            case STAGGER -> {
                getNavigation().stop();
                setDeltaMovement(getDeltaMovement().multiply(0, 1, 0));
                staggerTick(level, stateTicks);
                if (stateTicks >= d.staggerTicks()) finish(level);
            }
            case DORMANT -> {
                getNavigation().stop();
                Vec3 rest = restingSpot();
                // 4 is a squared distance, so the boss snaps back once it is more than 2 blocks
                // from its spot.
                if (anchored && position().distanceToSqr(rest) > 4) teleportTo(rest.x, rest.y, rest.z);
                // Challengers are checked every 10 ticks. A fight started from here has no intro.
                if (anchored && stateTicks % 10 == 0
                        && !challengersInArena(level).isEmpty()) beginFight(level);
            }
        }

        // The boss bar is sent every 5 ticks, whatever the state.
        if (tickCount % 5 == 0) BossBars.send(level, this);
    }

    /** Runs every tick of the entrance. Held still and untargetable around it. */
    protected void introTick(ServerLevel level, int tick) {}

    /** Runs every tick the boss lies collapsed. */
    protected void staggerTick(ServerLevel level, int tick) {}

    /**
     * Everything a fight does with itself: its attacks, its deployments, its ways of noticing a
     * charge coming. Runs every fight tick.
     */
    protected abstract void tickFight(ServerLevel level, int phase, List<ServerPlayer> challengers);

    /** One-time theatrics for entering a phase. Add calling, arena scarring… */
    protected void phaseBegins(ServerLevel level, int phase) {}

    /** Called by your phase tick. Cleared after each phase check, so a stale trigger never lingers. */
    protected void raise(String event) { raised = event; }

    /** Moves on when the current phase's trigger is met. Never past the last phase. */
    private void nextPhase(ServerLevel level) {
        BossDef d = def();
        int p = phase();
        // A trigger raised during the last phase is also dropped, so it can never carry over.
        if (p >= d.phases().size() - 1) { raised = null; return; }
        // Health and max health are both scaled, so this share equals the unscaled share. The
        // max(1) keeps a zero max from dividing by zero.
        float share = getHealth() / Math.max(1, getMaxHealth());
        boolean addsDead = addsAlive(level) == 0;
        for (BossDef.Trigger t : d.phase(p).next()) {
            if (t.met(share, addsDead, phaseTicks, raised)) {
                entityData.set(PHASE, p + 1);
                phaseTicks = 0;
                raised = null;
                phaseBegins(level, p + 1);
                voice(level, d.phase(p + 1).voice());
                return;
            }
        }
        raised = null;
    }

    // -- the arena --------------------------------------------------------------------------------

    public List<ServerPlayer> challengersInArena(ServerLevel level) {
        double r = def().arenaRadius();
        Vec3 c = anchor();
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            // The arena is a sphere around the anchor, so height counts toward the distance as
            // well.
            if (p.isAlive() && !p.isSpectator() && p.position().distanceToSqr(c) <= r * r) out.add(p);
        }
        return out;
    }

    /** The nearest challenger that is not in creative mode or watching a cutscene. */
    protected @Nullable ServerPlayer foe(List<ServerPlayer> in) {
        ServerPlayer best = null;
        double bestD = Double.MAX_VALUE;
        for (ServerPlayer p : in) {
            if (p.isCreative() || com.pelvanor.tempest.cutscene.Cutscenes.isPlaying(p)) continue;
            double dd = p.distanceToSqr(this);
            if (dd < bestD) { bestD = dd; best = p; }
        }
        return best;
    }

    private void leash(ServerLevel level) {
        if (!anchored) return;
        BossDef d = def();
        double dd = position().distanceTo(anchor);
        // This uses plain distance, not squared. Past radius plus margin the boss teleports home.
        // Between the radius and that limit it walks back at speed 1.2.
        if (dd > d.arenaRadius() + d.leaveMargin()) {
            Vec3 rest = restingSpot();
            teleportTo(rest.x, rest.y, rest.z);
        } else if (dd > d.arenaRadius()) {
            getNavigation().moveTo(anchor.x, anchor.y, anchor.z, 1.2);
        }
    }

    /** Where the boss idles between fights. Default: the anchor. */
    protected Vec3 restingSpot() { return anchor(); }

    // -- reset, adds, staggering ----------------------------------------------------------------

    /** Empties the arena and forgets the fight. */
    public void reset(ServerLevel level) {
        discardAdds(level);
        AttributeInstance max = getAttribute(Attributes.MAX_HEALTH);
        // This is min(health, HEALTH_CAP) at the single-player size. For a health of 2500 that
        // gives max 1000 and healthScale 2.5.
        if (max != null) max.setBaseValue(def().health() / Math.max(1, def().health() / HEALTH_CAP));
        setHealth(getMaxHealth());
        healthScale = Math.max(1, def().health() / HEALTH_CAP);
        damageBy.clear();
        emptyTicks = 0;
        entityData.set(PHASE, 0);
        phaseTicks = 0;
        setTarget(null);
        if (anchored) {
            Vec3 rest = restingSpot();
            teleportTo(rest.x, rest.y, rest.z);
        }
        setState(State.DORMANT);
        resetDone(level);
    }

    protected void resetDone(ServerLevel level) {}

    /** Summons an add at a world position. Boss link and persistence set for you. */
    protected <T extends Mob & BossAdd> T callAdd(ServerLevel level, T add, Vec3 at) {
        add.setPos(at.x, at.y, at.z);
        add.setBossUuid(getUUID());
        add.setPersistenceRequired();
        level.addFreshEntity(add);
        adds.add(add.getUUID());
        addsCalled++;
        return add;
    }

    public int addsAlive(ServerLevel level) {
        int n = 0;
        // An add that is not found in this level counts as dead.
        for (UUID id : adds) if (level.getEntity(id) instanceof LivingEntity e && e.isAlive()) n++;
        return n;
    }

    /** -1 when nothing was ever called; otherwise 0..1 of what was summoned still fights. */
    public float addsShare(ServerLevel level) {
        // Once every add has died but before pruneAdds runs (up to 20 ticks), this returns 0.
        // After pruning, addsCalled is back to 0 and it returns -1.
        if (addsCalled == 0 || adds.isEmpty()) return -1;
        return (float) addsAlive(level) / Math.max(1, addsCalled);
    }

    private void pruneAdds(ServerLevel level) {
        // Pruning only runs once a second (every 20 ticks).
        if (tickCount % 20 != 0) return;
        adds.removeIf(id -> {
            Entity e = level.getEntity(id);
            return !(e instanceof LivingEntity le) || !le.isAlive();
        });
        // Resetting the counter on an empty set makes addsShare return -1 again.
        if (adds.isEmpty()) addsCalled = 0;
    }

    protected void discardAdds(ServerLevel level) {
        for (UUID id : adds) {
            Entity e = level.getEntity(id);
            // Adds that are not loaded are only forgotten, not discarded.
            if (e != null) e.discard();
        }
        adds.clear();
        addsCalled = 0;
    }

    // -- being hurt ---------------------------------------------------------------------------------

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Damage that bypasses invulnerability kills the boss outright.
        boolean bypass = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);

        // The boss cannot be hurt before its fight has begun.
        State s = state();
        // Before the fight starts, only damage that bypasses invulnerability gets through.
        if (!bypass && (s == State.INTRO || s == State.DORMANT)) return false;

        if (s == State.STAGGER && !bypass) {
            // While the boss is down, only a devouring skill ends it.
            if (source instanceof SkillDamageSource sk
                    && (sk.skill == Skill.PREDATOR || sk.skill == Skill.BEELZEBUB)) {
                devoured = true;
                if (source.getEntity() instanceof Player swallower) lastAttacker = swallower.getUUID();
                // The killing blow is GENERIC_KILL for Float.MAX_VALUE, credited to the swallower.
                // lastAttacker only changes when the swallower is a player.
                return kill(level, level.damageSources().source(DamageTypes.GENERIC_KILL, source.getEntity()),
                        Float.MAX_VALUE);
            }
            return false;
        }

        // This goes through kill() so the stagger rule cannot catch it. The amount skips damage
        // rules, phase factors and the health scale.
        if (bypass) return kill(level, source, amount);

        BossDef d = def();
        BossDef.DamageRule rule = d.rule(source);
        float a = amount * (rule == null ? 1 : rule.factor());
        a = adjustDamage(level, source, a, rule);

        BossDef.Phase ph = d.phase(phase());
        boolean addsUp = addsAlive(level) > 0;
        // Zeroing here makes the multiplication below keep 0, so the hit goes to blocked().
        if (addsUp && ph.invulnerableWhileAdds()) a = 0;
        a *= ph.damageTaken() * (addsUp ? ph.damageWhileAdds() : 1);

        // Written as !(a > 0) so that zero, negative and NaN amounts all count as blocked and
        // never reach super.hurtServer.
        if (!(a > 0)) {
            blocked(level, source, rule);
            return false;
        }
        // Health above HEALTH_CAP is stored shrunk, so damage is shrunk by the same factor. With
        // wanted 1600 and healthScale 1.6, max health is 1000 and a 16-damage hit takes 10, so the
        // fight still lasts as long as 1600 HP would.
        a /= healthScale;

        float before = getHealth();
        boolean hurt = super.hurtServer(level, source, a);
        // This measures the health really lost, after armor and the 1 HP floor of the stagger
        // rule, in scaled units. damageBy and winners() both use these units.
        float lost = before - getHealth();

        Player who = credit(source);
        // Credit is only given when the hit landed and health actually dropped.
        if (who != null && hurt && lost > 0) {
            damageBy.merge(who.getUUID(), lost, Float::sum);
            lastAttacker = who.getUUID();
        }
        // The flag is consumed right after the hit that armed it, so the collapse follows the
        // credit for the lethal blow.
        if (pendingStagger) {
            pendingStagger = false;
            stagger(level);
        }
        return hurt;
    }

    /**
     * During the fight, lethal health on the server leaves the boss at 1 HP and arms the stagger
     * instead, when the definition has stagger ticks. kill() sets {@code killing} so the real
     * death gets through.
     */
    @Override
    public void setHealth(float health) {
        // This runs inside super.hurtServer, so it only arms a flag. The stagger itself starts in
        // hurtServer after the blow has been credited. The killing check lets kill() bring health
        // to 0 for real.
        if (!killing && health <= 0 && state() == State.FIGHT
                && def().staggerTicks() > 0 && !level().isClientSide()) {
            super.setHealth(1);
            pendingStagger = true;
            return;
        }
        super.setHealth(health);
    }

    protected float adjustDamage(ServerLevel level, DamageSource source, float amount,
                                 BossDef.@Nullable DamageRule rule) { return amount; }

    protected void blocked(ServerLevel level, DamageSource source, BossDef.@Nullable DamageRule rule) {}

    /** Who deserves credit for a blow — the player, or the player behind the summon that dealt it. */
    private static @Nullable Player credit(DamageSource source) {
        Entity e = source.getEntity();
        if (e instanceof Player p) return p;
        if (e instanceof Mob m) {
            Player owner = Summons.isSummoned(m) ? Summons.owner(m) : null;
            if (owner != null) return owner;
        }
        if (e instanceof OwnableEntity o && o.getOwner() instanceof Player p) return p;
        return null;
    }

    private void stagger(ServerLevel level) {
        // A second lethal hit during the collapse does not restart the stagger or its timer.
        if (state() == State.STAGGER) return;
        discardAdds(level);
        setTarget(null);
        setState(State.STAGGER);
        staggerBegins(level);
    }

    /** Hook: runs when the boss collapses into its stagger. */
    protected void staggerBegins(ServerLevel level) {}

    /**
     * The stagger ran out; the boss dies, credited to the last attacker if still present.
     */
    private void finish(ServerLevel level) {
        // If the last attacker is offline or unloaded, the death is credited to no one.
        Entity by = lastAttacker == null ? null : level.getEntity(lastAttacker);
        kill(level, level.damageSources().source(DamageTypes.GENERIC_KILL, by), Float.MAX_VALUE);
    }

    /** Deals damage past the stagger rule in setHealth. */
    private boolean kill(ServerLevel level, DamageSource source, float amount) {
        killing = true;
        // The finally always clears killing, so an exception inside the hit cannot leave the
        // stagger rule switched off for the rest of the fight.
        try {
            return super.hurtServer(level, source, amount);
        } finally {
            killing = false;
        }
    }

    @Override
    public boolean devourableBy(ServerPlayer player) {
        // Only the stagger window lets the boss be devoured.
        return state() == State.STAGGER;
    }

    // -- dying ----------------------------------------------------------------------------------------

    /** Loot goes to every winner, not just whoever landed the last hit. */
    @Override
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        BossDef d = def();
        Set<ServerPlayer> winners = winners(level);
        // The definition's loot overrides the entity's own table. With no table at all, records
        // and extras still run.
        ResourceKey<LootTable> table = d.loot() != null ? d.loot()
                : getLootTable().orElse(null);
        for (ServerPlayer p : winners) {
            if (table != null) {
                // Each winner gets a separate roll of the table. Every stack is dropped for that
                // player only.
                dropFromLootTable(level, source, true, table, stack -> give(level, p, stack));
            }
            BossRecords.beaten(p, this);
        }
        dropExtras(level, source, winners);
        discardAdds(level);
    }

    /** Hook for subclass loot on top of the loot table. */
    protected void dropExtras(ServerLevel level, DamageSource source, Set<ServerPlayer> winners) {}

    /**
     * Hook: runs once when the boss has fallen.
     */
    protected void fallen(ServerLevel level) {}

    /** Runs {@link #fallen} once, on the server. */
    protected final void fall() {
        if (fallFired || !(level() instanceof ServerLevel level)) return;
        // The flag is set before the hook runs, and it is saved, so fallen() runs once even across
        // reloads.
        fallFired = true;
        fallen(level);
    }

    /** Whether {@link #fallen} has already run. */
    public boolean hasFallen() { return fallFired; }

    /** A dead boss that is removed for good counts as fallen. */
    @Override
    public void onRemoval(Entity.RemovalReason reason) {
        // Only destruction after death counts, so unloading a living boss never triggers fallen().
        if (reason.shouldDestroy() && isDeadOrDying()) fall();
        super.onRemoval(reason);
    }

    /** Contributors above the minimum share, everyone in the arena, and the last attacker. */
    public Set<ServerPlayer> winners(ServerLevel level) {
        BossDef d = def();
        Set<ServerPlayer> out = new LinkedHashSet<>();
        // The share is taken against the scaled max health at death. With a max of 1000 and
        // minShare 0.05, a player needs 50 credited health.
        float total = Math.max(1, getMaxHealth());
        for (Map.Entry<UUID, Float> e : damageBy.entrySet()) {
            if (e.getValue() / total < d.minShare()) continue;
            // Only online contributors can win. Offline ones are skipped.
            if (level.getServer().getPlayerList().getPlayer(e.getKey()) instanceof ServerPlayer p) {
                out.add(p);
            }
        }
        // Everyone standing in the arena wins even with no damage dealt. The set removes
        // duplicates.
        out.addAll(challengersInArena(level));
        if (lastAttacker != null && level.getServer().getPlayerList().getPlayer(lastAttacker)
                instanceof ServerPlayer p) out.add(p);
        return out;
    }

    private void give(ServerLevel level, ServerPlayer p, ItemStack stack) {
        // Loot starts at half the boss's height.
        Vec3 at = position().add(0, getBbHeight() * 0.5, 0);
        ItemEntity item = new ItemEntity(level, at.x, at.y, at.z, stack);
        item.setTarget(p.getUUID());
        // 20 ticks is one second before the stack can be picked up.
        item.setPickUpDelay(20);
        item.setDeltaMovement((random.nextDouble() - 0.5) * 0.3, 0.35,
                (random.nextDouble() - 0.5) * 0.3);
        level.addFreshEntity(item);
    }

    // -- voice -----------------------------------------------------------------------------------

    protected void voice(ServerLevel level, String key) {
        // A phase without a voice key sends nothing.
        if (key == null || key.isEmpty()) return;
        for (ServerPlayer p : challengersInArena(level)) {
            p.sendSystemMessage(Component.translatable(key));
        }
    }

    // -- scarring ----------------------------------------------------------------------------------

    /** Carves a scar, if this boss is allowed to break blocks. */
    protected void scar(ServerLevel level, Vec3 at, double radius, WorldScars.Style style) {
        if (def().breaksBlocks()) WorldScars.carve(level, at, radius, style, this);
    }

    // -- fixed rules ----------------------------------------------------------------------------------

    @Override
    public boolean removeWhenFarAway(double distance) { return false; }

    @Override
    public boolean requiresCustomPersistence() { return true; }

    @Override
    public void checkDespawn() {}

    @Override
    public boolean causeFallDamage(double distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean isPushable() { return false; }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    // -- persistence -------------------------------------------------------------------------------

    public AABB arenaBox() {
        double r = def().arenaRadius();
        Vec3 c = anchor();
        // This is the cube enclosing the spherical arena, so its corners reach past the radius.
        return new AABB(c.x - r, c.y - r, c.z - r, c.x + r, c.y + r, c.z + r);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        out.putBoolean("Anchored", anchored);
        out.putDouble("AnchorX", anchor.x);
        out.putDouble("AnchorY", anchor.y);
        out.putDouble("AnchorZ", anchor.z);
        out.putFloat("AnchorYaw", anchorYaw);
        out.putString("Origin", origin);
        out.putBoolean("FallFired", fallFired);
        // Only a stagger survives a reload; any other state comes back dormant.
        out.putByte("State", (byte) (state() == State.STAGGER ? State.STAGGER.ordinal()
                : State.DORMANT.ordinal()));
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        anchored = in.getBooleanOr("Anchored", false);
        anchor = new Vec3(in.getDoubleOr("AnchorX", getX()), in.getDoubleOr("AnchorY", getY()),
                in.getDoubleOr("AnchorZ", getZ()));
        anchorYaw = in.getFloatOr("AnchorYaw", 0);
        origin = in.getStringOr("Origin", "command");
        fallFired = in.getBooleanOr("FallFired", false);
        // The raw byte is stored as read; state() clamps any out-of-range value.
        entityData.set(STATE, in.getByteOr("State", (byte) State.DORMANT.ordinal()));
        // Only a living dormant boss is rebuilt at its single-challenger health. A staggered boss
        // keeps its saved health and a healthScale of 1. Stagger damage never uses the scale,
        // because it is either blocked or passed straight to kill().
        if (state() == State.DORMANT && !isDeadOrDying()) {
            healthScale = Math.max(1, def().health() / HEALTH_CAP);
            AttributeInstance max = getAttribute(Attributes.MAX_HEALTH);
            if (max != null) max.setBaseValue(def().health() / healthScale);
            setHealth(getMaxHealth());
        }
    }

    // -- inspection and control -------------------------------------------------------------------

    public float healthScale() { return healthScale; }

    /**
     * This is an immutable snapshot, so callers cannot change the credit.
     */
    public Map<UUID, Float> damageCredited() { return Map.copyOf(damageBy); }

    /** Jumps to a phase without waiting for its trigger. Only during the fight. */
    public void forcePhase(ServerLevel level, int p) {
        if (state() != State.FIGHT) return;
        // Out-of-range phases are clamped. Unlike nextPhase, no voice line is sent.
        int to = Mth.clamp(p, 0, def().phases().size() - 1);
        entityData.set(PHASE, to);
        phaseTicks = 0;
        phaseBegins(level, to);
    }

    /**
     * Ends the entrance at once, with its intro cutscene for the players watching it, and starts the fight.
     */
    public void skipIntro(ServerLevel level) {
        // This does nothing outside the entrance.
        if (state() != State.INTRO) return;
        Cutscenes.stopAt(level, def().intro(), anchor);
        beginFight(level);
    }
}
