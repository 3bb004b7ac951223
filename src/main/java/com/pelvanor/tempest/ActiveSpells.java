package com.pelvanor.tempest;

import com.pelvanor.tempest.boss.TempestBoss;
import com.pelvanor.tempest.skill.Mastery;
import com.pelvanor.tempest.skill.Skill;
import com.pelvanor.tempest.species.Evolution;
import com.pelvanor.tempest.vfx.Vfx;
import com.pelvanor.tempest.world.WorldScars;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Spell effects that keep their own state between ticks: the disintegration
 * chant and the disintegration pillar.
 */
public final class ActiveSpells {
    private ActiveSpells() {
    }

    // Tag of the effect entity older versions spawned; such entities are
    // discarded when they load.
    private static final String OLD_FX_TAG = "disintegration_fx";

    // Timing of the pillar in ticks, its size in blocks.
    public static final int CHARGE = 14;
    public static final int FALL = 2;
    public static final int DESCEND = 16;
    public static final int FADE_START = 90;
    public static final int DURATION = 170;
    public static final float HEIGHT = 38f;
    public static final float RADIUS = 4f;
    // Erase effect timing and strike damage; damage is scaled by power().
    public static final int ERASE_FLASH = 3;
    public static final int ERASE_TICKS = 24;
    public static final float STRIKE = 80f;
    public static final float PULSE = 16f;
    // The most of a boss's maximum health one pillar can take.
    public static final float BOSS_CAST_SHARE = 0.6f;

    // Receives a line about each strike when set; null in normal play.
    public static Consumer<String> testLog;

    // Lifetime in ticks of the chant effect.
    private static final int CHANT_LIMIT = 420;
    private static final Map<UUID, Chant> CHANTS = new HashMap<>();
    private static final List<Cast> CASTS = new ArrayList<>();

    public static void register() {
        // The maps are static, so they are emptied on stop to keep casts and chants from one
        // server out of the next one started in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            CASTS.clear();
            CHANTS.clear();
            OverlayDefer.clear();
        });
        ServerTickEvents.END_SERVER_TICK.register(s -> {
            CASTS.removeIf(Cast::tick);
            OverlayDefer.tick(s);
            // A chant not refreshed for a few ticks has ended.
            CHANTS.values().removeIf(c -> {
                // Each server tick counts one idle tick and chantTick resets the count, so a chant
                // ends on the fourth tick in a row without a refresh.
                if (++c.idle > 3) {
                    c.remove();
                    return true;
                }
                return false;
            });
        });
        // Discard effect entities left behind by older versions.
        ServerEntityEvents.ENTITY_LOAD.register((e, l) -> {
            if (e.entityTags().contains(OLD_FX_TAG)) e.discard();
        });
    }

    // The chant effect of one caster, kept alive while the caster keeps charging.
    private static final class Chant {
        final ServerLevel level;
        final LivingEntity caster;
        final int id = Vfx.nextId();
        int idle;
        Vec3 target;

        Chant(ServerLevel level, LivingEntity caster, Vec3 target, double rate, int size) {
            this.level = level;
            this.caster = caster;
            this.target = target;
            // The length of the whole charge at this rate.
            int period = rate > 0 ? Math.max(1, (int) Math.round(size / rate)) : CHANT_LIMIT / 7;
            Vfx.at(level, Vfx.Kind.DISINTEGRATION_CHANT, caster.position())
                    .dir(target.subtract(caster.position())).entity(caster).id(id)
                    .param(period).size(size).life(CHANT_LIMIT).send();
        }

        void remove() {
            Vfx.end(level, id, target);
            // Also end it near the caster when the target is far away.
            if (caster.position().distanceToSqr(target) > 1024) Vfx.end(level, id, caster.position());
        }
    }

    /** Starts or refreshes the chant of this caster. */
    public static void chantTick(ServerLevel level, LivingEntity caster, Vec3 target, double rate, int size) {
        // Only the first call builds the effect, so a later rate or size is ignored. Only the
        // target follows each refresh.
        Chant c = CHANTS.computeIfAbsent(caster.getUUID(),
                k -> new Chant(level, caster, target, rate, size));
        c.idle = 0;
        c.target = target;
    }

    /** Ends the chant of this caster, if any. */
    public static void endChant(LivingEntity caster) {
        Chant c = CHANTS.remove(caster.getUUID());
        if (c != null) c.remove();
    }

    /** Stops the chant sound for every player in the level. */
    public static void stopChantSound(ServerLevel level) {
        ClientboundStopSoundPacket packet = new ClientboundStopSoundPacket(PelvanorTempest.id("chant"), SoundSource.PLAYERS);
        for (ServerPlayer p : level.players()) p.connection.send(packet);
    }

    /** Strength read from the caster now: tier and disintegration's own mastery. */
    static float power(LivingEntity caster) {
        if (caster instanceof Player p)
            return (1f + 0.25f * Evolution.tier(p)) * Mastery.damage(Mastery.rank(p, Skill.DISINTEGRATION));
        return 1f;
    }

    /** True for bosses, which are never erased and lose only a capped share to one pillar. */
    public static boolean resistsErasure(LivingEntity e) {
        return e instanceof TempestBoss || e instanceof EnderDragon || e instanceof WitherBoss
                || e instanceof Warden || e instanceof ElderGuardian;
    }

    /** Opens a pillar at the given center. */
    public static void cast(ServerLevel level, Vec3 center, LivingEntity caster) {
        // Casting ends the chant first, so its effect never outlives the cast.
        endChant(caster);
        CASTS.add(new Cast(level, center, caster));
        Vfx.at(level, Vfx.Kind.DISINTEGRATION, center).entity(caster).size(RADIUS).param(HEIGHT).life(DURATION).send();
        // Played at the pillar and at the caster.
        level.playSound(null, center.x, center.y, center.z, PelvanorTempest.SOUND_CAST, SoundSource.PLAYERS, 4f, 1f);
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), PelvanorTempest.SOUND_CAST, SoundSource.PLAYERS, 1.5f, 1f);
    }

    private static final class Cast {
        final ServerLevel level;
        final Vec3 c;
        final LivingEntity caster;
        final Set<UUID> erased = new HashSet<>();
        // Health each boss has lost to this pillar.
        final Map<UUID, Float> dealt = new HashMap<>();
        // Erased bodies and the age at which they are removed.
        final Map<LivingEntity, Integer> bodies = new HashMap<>();
        int age;

        Cast(ServerLevel level, Vec3 c, LivingEntity caster) {
            this.level = level;
            this.c = c;
            this.caster = caster;
        }

        boolean tick() {
            age++;
            // The pillar lands and carves the ground.
            if (age == DESCEND) {
                level.playSound(null, c.x, c.y, c.z, PelvanorTempest.SOUND_IMPACT, SoundSource.PLAYERS, 6f, 1f);
                WorldScars.carve(level, c, RADIUS, WorldScars.Style.ERASE, caster, Skill.DISINTEGRATION);
            }
            if (age == FADE_START)
                level.playSound(null, c.x, c.y, c.z, PelvanorTempest.SOUND_FADE, SoundSource.PLAYERS, 3f, 1f);

            // The strikes: the first at full force as the pillar lands, then
            // weaker pulses every four ticks.
            if (age >= DESCEND && age % 4 == 0 && age < 100) {
                DamageSource src = new DamageSource(
                        level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(PelvanorTempest.DISINTEGRATION_DAMAGE),
                        caster);
                // For example, at power 1 the strikes are 80 then 16 each.
                float flat = (age == DESCEND ? STRIKE : PULSE) * power(caster);
                // The column's bounds; the radius is checked again per entity.
                AABB box = new AABB(c.x - RADIUS, c.y - RADIUS, c.z - RADIUS,
                        c.x + RADIUS, c.y + HEIGHT, c.z + RADIUS);
                if (testLog != null) {
                    // The box is widened by 8 so that bosses just outside the column are logged
                    // too.
                    for (Entity e : level.getEntities(caster, box.inflate(8),
                            x -> x instanceof TempestBoss && x.isAlive())) {
                        double dx = e.getX() - c.x;
                        double dz = e.getZ() - c.z;
                        double d = Math.sqrt(dx * dx + dz * dz);
                        testLog.accept(String.format(Locale.ROOT,
                                "age %d: %s at %.1f from the axis, y %.2f (box %.2f to %.2f)%s",
                                age, e.getType(), d, e.getY(), box.minY, box.maxY,
                                box.intersects(e.getBoundingBox()) ? "" : ", outside the box"));
                    }
                }
                // The caster is excluded from the search and is never struck.
                for (Entity e : level.getEntities(caster, box, x -> x instanceof LivingEntity && x.isAlive())) {
                    double dx = e.getX() - c.x;
                    double dz = e.getZ() - c.z;
                    // Only the horizontal distance counts, so the column is a cylinder of radius 4
                    // inside the box.
                    if (dx * dx + dz * dz > RADIUS * RADIUS) continue;
                    LivingEntity victim = (LivingEntity) e;
                    boolean boss = resistsErasure(victim);
                    float before = victim.getHealth();
                    // A boss that has already given its full share takes nothing
                    // more from the column; the bodies around it still do.
                    if (boss && dealt.getOrDefault(e.getUUID(), 0f) >= BOSS_CAST_SHARE * victim.getMaxHealth())
                        continue;
                    if (caster instanceof ServerPlayer p) OverlayDefer.defer(p, 31);
                    // The strikes come a few ticks apart, and the damage cooldown
                    // would otherwise swallow all but the first of them.
                    int hurtAt = victim.damageCooldownTime;
                    // Without this reset, the vanilla invulnerability window after a hit would
                    // block the next strike four ticks later.
                    victim.damageCooldownTime = 0;
                    float amount = boss ? Math.min(flat, BOSS_CAST_SHARE * victim.getMaxHealth() - dealt.getOrDefault(e.getUUID(), 0f)) : flat;
                    boolean landed = victim.hurtServer(level, src, amount);
                    if (testLog != null)
                        testLog.accept(String.format(Locale.ROOT,
                                "age %d: %s %s %.1f (cooldown was %d): health %.1f -> %.1f",
                                age, victim.getType(), landed ? "hit" : "refused", flat, hurtAt,
                                before, victim.getHealth()));
                    // The loss is clamped at zero, so a boss that gains health during the hit
                    // never lowers its running total.
                    if (boss) dealt.merge(e.getUUID(), Math.max(0, before - victim.getHealth()), Float::sum);
                    // Bosses are never erased. The set makes each death trigger the effect only
                    // once per pillar.
                    if (victim.isDeadOrDying() && !boss && erased.add(e.getUUID())) {
                        // Players break up on screen; other bodies are erased.
                        boolean erase = !(victim instanceof Player);
                        Vfx.at(level, Vfx.Kind.DISINTEGRATE, e.position()).entity(e)
                                .size(e.getBbHeight()).param(erase ? e.getBbWidth() : -e.getBbWidth()).life(27).send();
                        // Removed once the flash and the erase effect have played.
                        if (erase) bodies.put(victim, age + 3 + ERASE_TICKS + 1);
                    }
                }
            }
            bodies.entrySet().removeIf(en -> {
                LivingEntity b = en.getKey();
                // A body removed by anything else is simply dropped.
                if (b.isRemoved()) return true;
                if (age >= en.getValue()) {
                    b.remove(Entity.RemovalReason.KILLED);
                    return true;
                }
                // Held partway through its death animation until it is removed.
                b.deathTime = Math.min(b.deathTime, 10);
                return false;
            });
            // The last removal falls by age 124, so a pillar normally ends at DURATION.
            return age >= DURATION && bodies.isEmpty();
        }
    }
}
