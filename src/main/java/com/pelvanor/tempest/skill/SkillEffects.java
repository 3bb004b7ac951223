package com.pelvanor.tempest.skill;

import com.pelvanor.tempest.ActiveSpells;
import com.pelvanor.tempest.KatanaSwing;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.boss.charybdis.CharybdisBoss;
import com.pelvanor.tempest.boss.ifrit.IfritBoss;
import com.pelvanor.tempest.entity.beast.BeastsA;
import com.pelvanor.tempest.entity.beast.JuraBeasts;
import com.pelvanor.tempest.entity.cave.CaveBeasts;
import com.pelvanor.tempest.entity.cave.CaveLizards;
import com.pelvanor.tempest.entity.cave.LairBeasts;
import com.pelvanor.tempest.species.Reincarnation;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The server-side skill dispatcher: routes each {@link Skill} to the move class that casts it,
 * runs the timed effects those moves schedule, and holds the shared damage and targeting hooks.
 */
public final class SkillEffects {

    /**
     * Holds only static state and hooks, so it is never instantiated.
     */
    private SkillEffects() {}

    /** A running effect: ticks until it reports that it is done. */
    interface Timed {
        /**
         * Returns true once the effect is finished; the effect is then dropped from the running
         * list.
         */
        boolean tick();
    }

    /** {@link Skill#MAGIC_SENSE} magic vision. */
    public record SenseS2C(int ticks) implements CustomPacketPayload {
        /**
         * This type must be registered through registerPayloads before sendSense can send it.
         */
        public static final Type<SenseS2C> TYPE = new Type<>(PelvanorTempest.id("magic_sense"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SenseS2C> CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, SenseS2C::ticks, SenseS2C::new);

        @Override
        public Type<SenseS2C> type() {
            return TYPE;
        }
    }

    // Running effects; new ones wait in ADDED until the next tick picks them up.
    private static final List<Timed> RUNNING = new ArrayList<>();
    /**
     * New effects are queued here so that run can be called from inside a tick without changing
     * RUNNING while removeIf walks it.
     */
    private static final List<Timed> ADDED = new ArrayList<>();

    // Reset to -1 before every cast.
    static int cooldownOverride = -1;

    // The skill tied to each prey mob type.
    static final Map<EntityType<?>, Skill> PREY = Map.ofEntries(
            Map.entry(CaveBeasts.GIANT_BAT, Skill.ULTRASOUND),
            Map.entry(CaveBeasts.TEMPEST_SERPENT, Skill.POISON_BREATH),
            Map.entry(CaveLizards.ARMORSAURUS, Skill.BODY_ARMOR),
            Map.entry(LairBeasts.BLACK_SPIDER, Skill.STICKY_THREAD),
            Map.entry(LairBeasts.EVIL_CENTIPEDE, Skill.PARALYZING_BREATH),
            Map.entry(JuraBeasts.KNIGHT_SPIDER, Skill.STICKY_THREAD),
            Map.entry(JuraBeasts.HELL_MOTH, Skill.PARALYZING_BREATH),
            Map.entry(BeastsA.DIREWOLF, Skill.COERCION),
            Map.entry(EntityTypes.ENDERMAN, Skill.SPATIAL_MOTION),
            Map.entry(EntityTypes.ENDERMITE, Skill.SPATIAL_MOTION),
            Map.entry(EntityTypes.MAGMA_CUBE, Skill.BLACK_FLAME),
            Map.entry(EntityTypes.HOGLIN, Skill.BERSERK),
            Map.entry(EntityTypes.PIGLIN_BRUTE, Skill.BERSERK),
            Map.entry(EntityTypes.ZOGLIN, Skill.BERSERK),
            Map.entry(EntityTypes.SHULKER, Skill.BODY_ARMOR),
            Map.entry(EntityTypes.IRON_GOLEM, Skill.IRON_WALL),
            Map.entry(IfritBoss.IFRIT, Skill.FLAME_TRANSFORMATION),
            Map.entry(CharybdisBoss.CHARYBDIS, Skill.MANA_JAMMING));

    // ---- wiring -------------------------------------------------------------------

    static void registerPayloads() {
        PayloadTypeRegistry.clientboundPlay().register(SenseS2C.TYPE, SenseS2C.CODEC);
    }

    static void register() {
        Summons.register();
        SkillMoves.register();
        SkillMovesB.register();
        SkillMovesA.register();
    }

    /**
     * Also empties both effect queues, so every running bolt and timer is dropped without calling
     * its hit or step again.
     */
    static void clear() {
        RUNNING.clear();
        ADDED.clear();
        Summons.clear();
        Buffs.clear();
        SkillMoves.clear();
        SkillMovesB.clear();
        SkillMovesA.clear();
        SkillMovesC.clear();
    }

    /**
     * Stops every running effect <i>without</i> clearing summons or buffs, unlike {@link #clear}.
     */
    static void stopTasks() {
        RUNNING.clear();
        ADDED.clear();
    }

    static void run(Timed timed) {
        ADDED.add(timed);
    }

    /**
     * ADDED is merged first, so an effect queued during this tick first runs on the next one.
     * Effects whose tick returns true are removed in the same pass.
     */
    static void tick(MinecraftServer server) {
        RUNNING.addAll(ADDED);
        ADDED.clear();
        RUNNING.removeIf(Timed::tick);
        Summons.tick(server);
        Buffs.tick(server);
    }

    // ---- dispatch -----------------------------------------------------------------

    /**
     * Fires {@code skill}, returning whether it worked. The Mastery casting scope is open for
     * the duration of the cast and is closed again whatever the outcome.
     */
    static boolean use(ServerPlayer p, Skill skill) {
        // Opens the casting scope before run, so anything the move triggers sees this caster and
        // skill.
        Mastery.casting(p, skill);
        try {
            return run(p, skill);
        } finally {
            // This runs even if the move throws, so a failed cast never leaves the scope open.
            Mastery.casting(null, null);
        }
    }

    private static boolean run(ServerPlayer p, Skill skill) {
        // This happens before the silence check, so even a silenced attempt leaves no stale
        // override.
        cooldownOverride = -1;
        if (SkillMovesB.silenced(p, skill)) return false;

        boolean ok;
        // The switch expression has no default, so adding a Skill constant without a case here
        // fails to compile.
        ok = switch (skill) {
            case HEAL -> SkillMoves.heal(p);
            case HOLY_FIELD -> SkillMoves.holyField(p);
            case DISINTEGRATION -> castChannelled(p, skill);
            case PREDATOR -> SkillMoves.predator(p);
            case BLACK_LIGHTNING -> SkillMoves.blackLightning(p);
            case BEELZEBUB -> SkillMoves.beelzebub(p);
            case WATER_BLADE -> SkillMoves.waterBlade(p);
            case STICKY_THREAD -> SkillMoves.stickyThread(p);
            case SPATIAL_MOTION -> SkillMoves.spatialMotion(p);
            case ULTRASOUND -> SkillMoves.ultrasound(p);
            case STEALTH -> SkillMoves.stealth(p);
            case GOBLIN_RIDER -> SkillMoves.goblinRider(p);
            case BERSERK -> SkillMoves.berserk(p);
            case IRON_WALL -> SkillMoves.ironWall(p);
            case STARVED -> SkillMoves.starved(p);
            case CHAOS_EATER -> SkillMoves.chaosEater(p);
            case VORTEX_CRASH -> SkillMoves.vortexCrash(p);
            case DRAGON_BREATH -> SkillMoves.dragonBreath(p);
            case TIDAL_WAVE -> SkillMoves.tidalWave(p);
            case DRAGON_DIVE -> SkillMoves.dragonDive(p);
            case DRAGON_FEAR -> SkillMoves.dragonFear(p);
            case BLACK_FLAME -> SkillMoves.blackFlame(p);
            case OBORO -> SkillMoves.oboro(p);
            case HELL_FLARE -> SkillMoves.hellFlare(p);
            case COERCION -> SkillMoves.coercion(p);
            case DEATH_STORM -> SkillMoves.deathStorm(p);
            case ORE_SENSE -> SkillMoves.oreSense(p);
            case MASTER_SMITH -> SkillMoves.masterSmith(p);
            case HERO_MAJESTY -> SkillMoves.heroMajesty(p);
            case SPIRIT_ARROW -> SkillMoves.spiritArrow(p);
            case WIND_STEP -> SkillMoves.windStep(p);
            case ARROW_STORM -> SkillMoves.arrowStorm(p);
            case BEASTIFICATION -> SkillMoves.beastification(p);
            case LION_ROAR -> SkillMoves.lionRoar(p);
            case BEAST_CLAW -> SkillMoves.beastClaw(p);
            case GALE -> SkillMoves.gale(p);
            case FEATHER_STORM -> SkillMoves.featherStorm(p);
            case SKY_TEMPEST -> SkillMoves.skyTempest(p);
            case BLOOD_DRAIN -> SkillMoves.bloodDrain(p);
            case MIST_FORM -> SkillMoves.mistForm(p);
            case BLOOD_MOON -> SkillMoves.bloodMoon(p);
            case RAISE_DEAD -> SkillMoves.raiseDead(p);
            case MIASMA -> SkillMoves.miasma(p);
            case DEATH_PALADIN -> SkillMoves.deathPaladin(p);
            case ENTANGLE -> SkillMoves.entangle(p);
            case BLESSING -> SkillMoves.blessing(p);
            case AERIAL_BLADE -> SkillMoves.aerialBlade(p);
            case FAIRY_DUST -> SkillMoves.fairyDust(p);
            case LABYRINTH -> SkillMoves.labyrinth(p);
            case ELEMENTAL_BARRAGE -> SkillMoves.elementalBarrage(p);
            case TEMPTATION -> SkillMoves.temptation(p);
            case GRAVITY_COLLAPSE -> SkillMoves.gravityCollapse(p);
            case NUCLEAR_CANNON -> SkillMoves.nuclearCannon(p);
            case EARTHSHAKER -> SkillMoves.earthshaker(p);
            case HURL -> SkillMoves.hurl(p);
            case TITAN_FORM -> SkillMoves.titanForm(p);
            case FOX_FIRE -> SkillMoves.foxFire(p);
            case MIRAGE -> SkillMoves.mirage(p);
            case TAIL_BEASTS -> SkillMoves.tailBeasts(p);
            case VENOM_STING -> SkillMoves.venomSting(p);
            case BODY_ARMOR -> SkillMoves.bodyArmor(p);
            case WASP_SWARM -> SkillMoves.waspSwarm(p);
            case MAGIC_SENSE -> SkillMoves.magicSense(p);
            case MELT_SLASH -> EvolvedMoves.meltSlash(p);
            // Handled by SkillMovesA.use:
            case HOLY_CANNON, AURA_SLASH, HOLY_BELL, MAGIC_BARRIER, RESURRECTION, HYDRAULIC_PROPULSION, POISON_BREATH, PARALYZING_BREATH, INSTANTMOVE, FUSION, EARTH_MANIPULATION, DEATH_MARCH, THUNDER_BREATH, MULTILAYER_BARRIER, DRAGON_EYE, STONE_SHOT, EARTH_LOCK, STARVEIN_COMMUNION, STARFANG_CANNON -> SkillMovesA.use(p, skill);
            case UNIVERSAL_BARRIER -> EvolvedMoves.universalBarrier(p);
            case STORM_DRAGON -> EvolvedMoves.stormDragon(p);
            case MEAT_CRUSHER -> EvolvedMoves.meatCrusher(p);
            case DRAGON_BODY -> EvolvedMoves.dragonBody(p);
            case DRACONIC_BLAST -> EvolvedMoves.draconicBlast(p);
            case BODY_DOUBLE -> EvolvedMoves.bodyDouble(p);
            case SHADOW_MOTION -> EvolvedMoves.shadowMotion(p);
            case THUNDER_HEAVEN_EARTH -> EvolvedMoves.thunderHeavenEarth(p);
            case WIND_CHAKRAM -> EvolvedMoves.windChakram(p);
            case ROARING_LION_PUNCH -> EvolvedMoves.roaringLionPunch(p);
            case GARUDA_CLAW -> EvolvedMoves.garudaClaw(p);
            case BLOOD_RAY -> EvolvedMoves.bloodRay(p);
            case ROSA_ESPADA -> EvolvedMoves.rosaEspada(p);
            case CURSE_BIND -> EvolvedMoves.curseBind(p);
            case INVISIBLE_BLADE -> EvolvedMoves.invisibleBlade(p);
            case LABYRINTH_PRISON -> EvolvedMoves.labyrinthPrison(p);
            case MENTAL_CRUSH -> EvolvedMoves.mentalCrush(p);
            case DEATH_STREAK -> EvolvedMoves.deathStreak(p);
            case HARDENING -> EvolvedMoves.hardening(p);
            case MAELSTROM_BUSTER -> EvolvedMoves.maelstromBuster(p);
            case NINE_TAIL_STRIKE -> EvolvedMoves.nineTailStrike(p);
            case VOID_FIST -> EvolvedMoves.voidFist(p);
            case FLOWING_WATER_SLASH -> SkillMovesB.flowingWaterSlash(p);
            case OGRE_FLAME -> SkillMovesB.ogreFlame(p);
            case AIRFLIGHT -> SkillMovesB.airflight(p);
            case VOICE_CANNON -> SkillMovesB.voiceCannon(p);
            case FLIGHT_RUN -> SkillMovesB.flightRun(p);
            case SMALL_FORM -> SkillMovesB.smallForm(p);
            case WIND_CUTTER -> SkillMovesB.windCutter(p);
            case ESCAPE -> SkillMovesB.escape(p);
            case TORNADO_BLADE -> SkillMovesB.tornadoBlade(p);
            case MANA_BULLET -> SkillMovesB.manaBullet(p);
            case LEOPARD_FANG_PALM -> SkillMovesB.leopardFangPalm(p);
            case SNAKE_EYE -> SkillMovesB.snakeEye(p);
            case MANA_JAMMING -> SkillMovesB.manaJamming(p);
            case CELESTIAL_EYE -> SkillMovesB.celestialEye(p);
            case AIR_SHUT -> SkillMovesB.airShut(p);
            case CHARM -> SkillMovesB.charm(p);
            case PARALYZE -> SkillMovesB.paralyze(p);
            case BLOOD_RAISE -> SkillMovesB.bloodRaise(p);
            case THUNDERING_RUSH -> SkillMovesB.thunderingRush(p);
            case MOONFALL_HOWL -> SkillMovesB.moonfallHowl(p);
            case CLOUDSTEP -> SkillMovesB.cloudstep(p);
            case PEGASUS_KNIGHT -> SkillMovesB.pegasusKnight(p);
            case SLEEPING_MAGIC -> SkillMovesC.sleepingMagic(p);
            case PLANT_WHISPER -> SkillMovesC.plantWhisper(p);
            case WIND_PROTECT -> SkillMovesC.windProtect(p);
            case ARMY_MOVE -> SkillMovesC.armyMove(p);
            case CONFUSION -> SkillMovesC.confusion(p);
            case SPIRITUAL_DOMINATION -> SkillMovesC.spiritualDomination(p);
            case FIREBALL -> SkillMovesC.fireball(p);
            case MATERIAL_CREATION -> SkillMovesC.materialCreation(p);
            case EARTH_SOUL_MAGIC -> SkillMovesC.earthSoulMagic(p);
            case BEAST_UNIFICATION -> SkillMovesC.beastUnification(p);
            case DISTORTION_FIELD -> SkillMovesC.distortionField(p);
            case GODSPEED -> SkillMovesC.godspeed(p);
            case ACID_SHELL -> SkillMovesC.acidShell(p);
            case DAY_NIGHT_INVERSION -> SkillMovesC.dayNightInversion(p);
            case BOULDER_HURL -> SkillMovesC.boulderHurl(p);
            case NINEFOLD_REND -> SkillMovesC.ninefoldRend(p);
            case GLIMMER_BURST -> SkillMovesC.glimmerBurst(p);
            case SUMMON_SYLPHIDE -> SkillMovesC.summonSylphide(p);
            case SUMMON_WAR_GNOME -> SkillMovesC.summonWarGnome(p);
            case GRAVE_MUSTER -> SkillMovesC.graveMuster(p);
            case TWOFOLD_STING -> SkillMovesC.twofoldSting(p);
            case FLAME_TRANSFORMATION -> FlameTransformation.use(p);

            // Passive skills: nothing to fire here.
            case THOUGHT_ACCELERATION, SELF_REGENERATION, MALICE_PERCEPTION, STRENGTHEN, CORROSION, ARMOR_FUSION, SCALE_ARMOR, ULTRA_SENSE, DRAGON_SCALES, MAGIC_RESISTANCE, HEAT_SOURCE_PERCEPTION, ULTRA_SMELL, PACK_BOND, TALON_HANDS, PARALLEL_THOUGHT, BEAST_DOMINATION, EXOSKELETON -> false;
        };
        // The cast effect of every successful move. (Disintegration opens its own in
        // channelStart.)
        if (ok && skill != Skill.DISINTEGRATION) {
            // Only moves that returned true get the cast effect. Passive skills and failed casts
            // show nothing.
            Vfx.cast(p, skill.ordinal(), castTicks(skill));
        }
        return ok;
    }

    /**
     * How long a skill's cast effect lasts, in ticks; 16 for any skill not listed.
     */
    static int castTicks(Skill skill) {
        // Several groups share the same length, and any skill not listed gets 16.
        return switch (skill) {
            case HOLY_FIELD, BEELZEBUB, DEATH_STORM, HERO_MAJESTY, SKY_TEMPEST, BLOOD_MOON, ELEMENTAL_BARRAGE, STORM_DRAGON, DRAGON_BODY, DEATH_STREAK, MAELSTROM_BUSTER -> 22;
            case WATER_BLADE, STICKY_THREAD, MELT_SLASH, THUNDER_HEAVEN_EARTH, WIND_CHAKRAM, ROARING_LION_PUNCH, BLOOD_RAY, INVISIBLE_BLADE -> 8;
            case SPATIAL_MOTION, VORTEX_CRASH, DRAGON_DIVE, WIND_STEP, VENOM_STING, DRACONIC_BLAST, SHADOW_MOTION, GARUDA_CLAW -> 12;
            case DRAGON_BREATH -> 26;
            case LION_ROAR -> 30;
            case LABYRINTH -> 40;
            case NUCLEAR_CANNON -> 24;
            case HOLY_CANNON, AURA_SLASH, HYDRAULIC_PROPULSION, INSTANTMOVE, STONE_SHOT -> 10;
            case HOLY_BELL, RESURRECTION, FUSION, DEATH_MARCH, STARVEIN_COMMUNION -> 22;
            case STARFANG_CANNON -> 12;
            case ROSA_ESPADA -> 10;
            case PLANT_WHISPER, FIREBALL, GODSPEED -> 10;
            case SPIRITUAL_DOMINATION, BEAST_UNIFICATION, DAY_NIGHT_INVERSION, SUMMON_SYLPHIDE, SUMMON_WAR_GNOME, GRAVE_MUSTER -> 22;
            case TWOFOLD_STING -> 12;
            default -> 16;
        };
    }

    // ---- channelled casts ---------------------------------------------------------

    /**
     * How long a channelled cast lasts in ticks. Disintegration takes 40 with a Moonlight
     * katana in the main hand and 60 otherwise; anything else takes 20.
     */
    static int channelTicks(ServerPlayer p, Skill skill) {
        return switch (skill) {
            // Holding a Moonlight katana in the main hand shortens the channel from 60 to 40
            // ticks.
            case DISINTEGRATION -> KatanaSwing.isMoonlight(p.getMainHandItem()) ? 40 : 60;
            default -> 20;
        };
    }

    /**
     * Begins a channelled skill: opens its cast effect for the whole channel and plays the
     * chant sound. A no-op for a skill that does not channel.
     */
    static void channelStart(ServerPlayer p, Skill skill) {
        if (skill != Skill.DISINTEGRATION) return;
        // The cast effect spans the channel plus a short tail.
        Vfx.cast(p, skill.ordinal(), channelTicks(p, skill) + 12);
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(), PelvanorTempest.SOUND_CHANT, SoundSource.PLAYERS, 2f, 1f);
    }

    /**
     * One channelled tick: advances the chant toward the aim point and keeps the caster
     * slowed for a few more ticks. A no-op for a skill that does not channel.
     */
    static void channelTick(ServerPlayer p, Skill skill, int ticks) {
        if (skill != Skill.DISINTEGRATION) return;
        // The value is clamped to 1, so a channel held past its length stays at full progress. For
        // example, tick 30 of 60 gives 0.5, and tick 80 gives 1.
        double progress = Math.min(1, ticks / (double) channelTicks(p, skill));
        ActiveSpells.chantTick(p.level(), p, SkillFx.aimPoint(p, 64), progress, ticks);
        // ADD_MULTIPLIED_TOTAL with -0.55 leaves the caster at 45% speed. The buff is added every
        // channel tick with a short 3-tick length, so the slow runs out soon after the ticks stop,
        // even without channelEnd.
        Buffs.add(p, skill, 0, Attributes.MOVEMENT_SPEED, -0.55, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, 3);
    }

    /**
     * Ends a channelled skill and lifts its slow. With {@code cast} true the spell is cast on
     * the aim point and true is returned; otherwise the chant fizzles out and false is
     * returned. Also false for a skill that does not channel.
     */
    static boolean channelEnd(ServerPlayer p, Skill skill, boolean cast) {
        if (skill != Skill.DISINTEGRATION) return false;
        // The slow is lifted before the branch, so it ends whether the spell is cast or fizzles.
        Buffs.stop(p, skill);
        ServerLevel level = p.level();
        if (!cast) {
            // The fizzle: the chant and its sound stop.
            ActiveSpells.endChant(p);
            ActiveSpells.stopChantSound(level);
            level.playSound(null, p.getX(), p.getY(), p.getZ(), PelvanorTempest.SOUND_FIZZLE, SoundSource.PLAYERS, 1.2f, 1f);
            return false;
        }
        ActiveSpells.cast(level, SkillFx.aimPoint(p, 64), p);
        return true;
    }

    /**
     * Casts a channelled skill at once, on the aim point, and returns true. A no-op returning
     * false for any other skill.
     */
    static boolean castChannelled(ServerPlayer p, Skill skill) {
        // This is the instant path the dispatcher uses. Unlike channelStart, it opens no cast
        // effect, and run skips the effect for this skill.
        if (skill != Skill.DISINTEGRATION) return false;
        ActiveSpells.cast(p.level(), SkillFx.aimPoint(p, 64), p);
        return true;
    }

    // ---- global damage hooks ------------------------------------------------------

    /** Game time of each player's last Universal Barrier ripple. */
    private static final Map<UUID, Long> BARRIER_RIPPLED = new HashMap<>();

    /**
     * Whether a player may take this damage; returning false cancels it. Damage that bypasses
     * invulnerability and damage to anything but a server player always goes through.
     */
    public static boolean allowDamage(LivingEntity entity, DamageSource source, float amount) {
        // Damage that bypasses invulnerability is let through before any skill check, so no buff
        // can block it.
        if (!(entity instanceof ServerPlayer player) || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return true;
        // This check comes before the barrier, mist and mirage checks, so a cancel there takes
        // priority over their effects.
        if (!SkillMovesC.allowDamage(player, source, amount)) return false;
        if (Buffs.active(player, Skill.UNIVERSAL_BARRIER)) {
            // The attack glances off the barrier: a ripple rolls out where the blow came from.
            Entity direct = source.getDirectEntity();
            // The centre of the direct entity is used if there is one; otherwise the source
            // position, which may be null.
            Vec3 from = direct != null ? direct.getBoundingBox().getCenter() : source.getSourcePosition();
            // Damage with no direct entity and no position is not stopped by the barrier and goes
            // on to the later checks.
            if (from != null) {
                // At most one ripple per player every 4 ticks.
                long now = player.level().getGameTime();
                Long last = BARRIER_RIPPLED.get(player.getUUID());
                // The condition now < last makes a ripple fire if game time has gone backwards.
                // For example, with last at 100, a hit at 103 is still cancelled but makes no
                // ripple; a hit at 104 makes one.
                if (last == null || now - last >= 4 || now < last) {
                    BARRIER_RIPPLED.put(player.getUUID(), now);
                    Vfx.at(player.level(), Vfx.Kind.BARRIER_HIT, from).entity(player).life(10).send();
                    SkillFx.cue(player.level(), from, com.pelvanor.tempest.ModSounds.BARRIER_HIT, 1.2f);
                }
                // The damage is cancelled on every hit, including those whose ripple is throttled.
                return false;
            }
        }
        // Mist Form: the hit is swallowed and a puff of mist shows where it landed.
        if (Buffs.active(player, Skill.MIST_FORM)) {
            Vfx.at(player.level(), Vfx.Kind.MIST_PUFF, player.position().add(0, 1, 0)).life(16).send();
            return false;
        }
        // Mirage: a blow with an attacker finds an afterimage instead of the player.
        if (Buffs.active(player, Skill.MIRAGE) && source.getEntity() != null) {
            SkillFx.cue(player.level(), player.position(), com.pelvanor.tempest.ModSounds.ILLUSION, 0.8f, 1.3f);
            // Tell the caster and everyone tracking them.
            Reincarnation.IllusionS2C out = new Reincarnation.IllusionS2C(player.getId());
            // The player is sent the packet directly, and the loop skips them so they do not get
            // it twice.
            net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(player, out);
            for (ServerPlayer other : net.fabricmc.fabric.api.networking.v1.PlayerLookup.tracking(player)) {
                if (other != player) net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(other, out);
            }
            return false;
        }
        return true;
    }

    /**
     * Runs after damage resolved — used for lifesteal, thorns, and breaking Stealth and Mist Form.
     */
    public static void afterDamage(LivingEntity entity, DamageSource source, float taken) {
        // A player dealing damage: Berserk heals on direct hits, and Stealth and Mist Form end.
        if (source.getEntity() instanceof ServerPlayer attacker && attacker != entity) {
            // The attacker must also be the direct source, so projectile hits do not heal. For
            // example, 10 damage taken heals 3.
            if (Buffs.active(attacker, Skill.BERSERK) && source.getDirectEntity() == attacker) attacker.heal(taken * 0.3f);
            // Any hit the player deals ends Stealth and Mist Form, along with the invisibility
            // they give.
            if (Buffs.active(attacker, Skill.STEALTH)) {
                Buffs.stop(attacker, Skill.STEALTH);
                attacker.removeEffect(net.minecraft.world.effect.MobEffects.INVISIBILITY);
            }
            if (Buffs.active(attacker, Skill.MIST_FORM)) {
                Buffs.stop(attacker, Skill.MIST_FORM);
                attacker.removeEffect(net.minecraft.world.effect.MobEffects.INVISIBILITY);
            }
        }
        // Body Armor: a player struck in melee returns a little of the blow.
        if (entity instanceof ServerPlayer armored && Buffs.active(armored, Skill.BODY_ARMOR)
                && source.getDirectEntity() instanceof LivingEntity hitter && hitter != armored && hitter == source.getEntity()) {
            // The hitter must be both the direct and the causing entity, so only melee is
            // returned. The damage is at least 1; for example, a 2-damage hit returns 1, and a
            // 10-damage hit returns 2.5.
            hitter.hurtServer(armored.level(), SkillFx.source(armored, Skill.BODY_ARMOR), Math.max(1, taken * 0.25f));
        }
    }

    /**
     * Whether {@code mob} may target {@code target}. Feared mobs target nobody, and a player in
     * Stealth can only be targeted by a mob they last hurt; summons decide the rest.
     */
    public static boolean canTarget(net.minecraft.world.entity.Mob mob, @Nullable LivingEntity target) {
        // A null target means the mob is clearing its target, which is always allowed.
        if (target == null) return true;
        // Fear is checked first, so a feared mob targets nobody, not even a stealthed player who
        // hurt it.
        if (SkillMoves.feared(mob)) return false;
        if (target instanceof Player player && Buffs.active(player, Skill.STEALTH) && mob.getLastHurtByMob() != player) {
            return false;
        }
        return Summons.allowTarget(mob, target);
    }

    // ---- the shared machinery ----------------------------------------------------

    /**
     * A travelling shot. It moves in small steps each tick so it does not tunnel through a
     * thin target or a block.
     *
     * <p>Its look is sent once through the {@link Vfx} channel when it starts and closed when it
     * lands; the server only does the hit detection.
     */
    static final class Bolt implements Timed {
        final ServerPlayer owner;
        final ServerLevel level;
        Vec3 pos;
        Vec3 vel;
        final double range;
        final double radius;
        final boolean pierce;
        final Vfx.Kind look;
        final int color;
        /**
         * This id links the client-side look opened at age 0 to the Vfx.end call in landed.
         */
        final int id = Vfx.nextId();
        final BiConsumer<@Nullable LivingEntity, Vec3> hit;
        /**
         * This holds entity ids already hit, so a piercing bolt damages each entity at most once.
         */
        final Set<Integer> struck = new HashSet<>();
        @Nullable LivingEntity homing;
        double turn;
        double travelled;
        int age;

        Bolt(ServerPlayer owner, Vec3 pos, Vec3 vel, double range, double radius, boolean pierce, Vfx.Kind look, int color, BiConsumer<@Nullable LivingEntity, Vec3> hit) {
            this.owner = owner;
            this.level = owner.level();
            this.pos = pos;
            this.vel = vel;
            this.range = range;
            this.radius = radius;
            this.pierce = pierce;
            this.look = look;
            this.color = color;
            this.hit = hit;
        }

        Bolt homing(@Nullable LivingEntity target, double turn) {
            this.homing = target;
            this.turn = turn;
            return this;
        }

        @Override
        public boolean tick() {
            // Open the channel once: the look, which way it points, and what to track.
            if (age == 0) {
                // This is the expected flight time plus 4 ticks of margin. The 0.05 floor avoids
                // dividing by a zero speed. For example, range 32 at speed 2 gives 16 + 4 = 20.
                int ticks = (int) Math.ceil(range / Math.max(0.05, vel.length())) + 4;
                Vfx.at(level, look, pos).dir(vel).life(ticks).id(id)
                        .entity(owner).target(homing).param(homing == null ? 0 : turn).color(color).send();
            }
            age++;
            // A bolt still flying after 200 ticks is ended where it is.
            if (owner.isRemoved() || age > 200) return landed(pos);
            double speed = vel.length();
            if (homing != null && homing.isAlive()) {
                Vec3 to = homing.getBoundingBox().getCenter().subtract(pos);
                // The turn is skipped when the bolt is almost on its target, where normalizing the
                // offset is unstable.
                if (to.lengthSqr() > 1e-4) {
                    // The bolt turns by the fraction turn toward the target, then is rescaled so
                    // homing never changes its speed.
                    vel = vel.normalize().lerp(to.normalize(), turn).normalize().scale(speed);
                }
            }
            // Each sub-step is at most 0.4 blocks. For example, speed 1.5 gives 4 steps of 0.375.
            int steps = Math.max(1, (int) Math.ceil(speed / 0.4));
            Vec3 step = vel.scale(1.0 / steps);
            for (int i = 0; i < steps; i++) {
                Vec3 next = pos.add(step);
                BlockHitResult block = level.clip(new net.minecraft.world.level.ClipContext(pos, next,
                        net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, owner));
                // Blocks are checked before entities in each sub-step, so an entity behind a wall
                // is never hit. A block hit passes a null entity to hit.
                if (block.getType() != HitResult.Type.MISS) {
                    hit.accept(null, block.getLocation());
                    return landed(block.getLocation());
                }
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(pos, next).inflate(radius + 0.5), candidate -> SkillFx.harmable(owner, candidate) && !struck.contains(candidate.getId()))) {
                    AABB box = e.getBoundingBox().inflate(radius);
                    // The target counts as hit if the segment ends inside its widened box or
                    // passes through it.
                    if (box.contains(next) || box.clip(pos, next).isPresent()) {
                        struck.add(e.getId());
                        hit.accept(e, next);
                        if (!pierce) return landed(next);
                    }
                }
                pos = next;
                travelled += step.length();
                // The range check runs after each sub-step, so a bolt can overshoot by at most one
                // sub-step. Running out of range calls hit with a null entity at the last
                // position.
                if (travelled >= range) {
                    hit.accept(null, pos);
                    return landed(pos);
                }
            }
            return false;
        }

        /**
         * This always returns true, so any landing removes the bolt from RUNNING.
         */
        private boolean landed(Vec3 at) {
            Vfx.end(level, id, at);
            return true;
        }
    }

    /**
     * Spawns a {@link Bolt} and runs its flight. A start point close to the eye that a block
     * separates from the eye is moved to the eye, so the bolt does not begin inside a wall.
     */
    static Bolt bolt(ServerPlayer owner, Vec3 pos, Vec3 vel, double range, double radius, boolean pierce,
                     Vfx.Kind look, int color, BiConsumer<@Nullable LivingEntity, Vec3> hit) {
        Vec3 eye = owner.getEyePosition();
        // 2.25 is 1.5 squared, so only start points within 1.5 blocks of the eye are checked.
        if (pos.distanceToSqr(eye) < 2.25) {
            BlockHitResult seen = owner.level().clip(new net.minecraft.world.level.ClipContext(
                    eye, pos, net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, owner));
            // If a block lies between the eye and the start point, the bolt starts at the eye
            // instead of inside the wall.
            if (seen.getType() != HitResult.Type.MISS) pos = eye;
        }
        Bolt b = new Bolt(owner, pos, vel, range, radius, pierce, look, color, hit);
        // The bolt is queued, so its first tick, and its visuals, come on the next server tick.
        run(b);
        return b;
    }

    /** Runs {@code step} every tick for up to {@code ticks}, handing it the elapsed count; it stops early once {@code step} returns true. */
    static void every(int ticks, java.util.function.IntPredicate step) {
        run(new Timed() {
            int age;

            @Override
            public boolean tick() {
                // age is already 1 on the first call, and step runs before the limit is checked,
                // so step sees 1 through ticks. A ticks value of 0 or less still runs step once.
                age++;
                return step.test(age) || age >= ticks;
            }
        });
    }

    static void sendSense(ServerPlayer p, int ticks) {
        // SenseS2C must already be registered through registerPayloads before this is called.
        ServerPlayNetworking.send(p, new SenseS2C(ticks));
    }
}
