package com.pelvanor.disintegration;

import com.pelvanor.disintegration.vfx.Vfx;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Server-tick scheduler for the casting chant and the disintegration pillar.
 *
 * One {@link Vfx.Kind#DISINTEGRATION_CHANT} effect is kept per caster while {@code chantTick}
 * is called each tick; if a few ticks go by without a refresh the watchdog in
 * {@link #register} removes it.
 */
public final class ActiveSpells {
    /** Tag of legacy effect entities; any such entity is discarded on load. */
    private static final String OLD_FX_TAG = "disintegration_fx";

    // Cast timings (ticks).
    public static final int CHARGE = 14;
    public static final int FALL = 2;
    public static final int DESCEND = 16;    // impact sound plays and damage starts
    public static final int FADE_START = 90; // fade sound plays
    public static final int DURATION = 170;  // lifetime of the pillar effect

    // The pillar: height and radius of both the effect and the damage area.
    public static final float HEIGHT = 38f;
    public static final float RADIUS = 4.0f;
    public static final int ERASE_FLASH = 3;
    // Ticks a killed body is kept for its dissolve before it is removed.
    public static final int ERASE_TICKS = 24;

    private ActiveSpells() {}

    public static void register() {
        // Clear all running state when the server stops so nothing carries over into the next world.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            CASTS.clear();
            CHANTS.clear();
            OverlayDefer.clear();
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Each cast advances one tick per server tick and is dropped once tick() reports it
            // finished.
            CASTS.removeIf(Cast::tick);
            OverlayDefer.tick(server);
            // A chant that has not been refreshed for more than 3 ticks is removed.
            CHANTS.values().removeIf(c -> {
                // idle counts ticks since the last chantTick; reaching 4 means three full ticks
                // passed without a refresh.
                if (++c.idle <= 3) return false;
                c.remove();
                return true;
            });
        });
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            // Runs for every entity load, so leftover effect entities are discarded wherever they
            // turn up.
            if (entity.entityTags().contains(OLD_FX_TAG)) entity.discard();
        });
    }

    // ---------------------------------------------------------- casting chant --

    /** One living chant per caster, kept until {@code chantTick} stops being called
     *  long enough for the watchdog to reap it, or until it is ended explicitly. */
    private static final int CHANT_LIMIT = 420;
    private static final java.util.Map<UUID, Chant> CHANTS = new java.util.HashMap<>();
    private static final List<Cast> CASTS = new ArrayList<>();

    /** Keeps the caster's chant effect alive, creating it on the first call, and
     *  updates its target. */
    public static void chantTick(ServerLevel level, LivingEntity caster, Vec3 target,
                                  double charge, int chargeTicks) {
        // Level, caster, charge and chargeTicks are read only when the chant is created; later
        // calls only refresh idle and target.
        Chant c = CHANTS.computeIfAbsent(caster.getUUID(),
                id -> new Chant(level, caster, target, charge, chargeTicks));
        c.idle = 0;
        c.target = target;
    }

    /** Drop a caster's chant. */
    public static void endChant(LivingEntity caster) {
        // Removed from the map first, so the watchdog cannot end the same chant a second time.
        Chant c = CHANTS.remove(caster.getUUID());
        if (c != null) c.remove();
    }

    /** Stops the chant sound for every player in the level. */
    public static void stopChantSound(ServerLevel level) {
        net.minecraft.network.protocol.game.ClientboundStopSoundPacket packet =
                new net.minecraft.network.protocol.game.ClientboundStopSoundPacket(
                        DisintegrationMod.id("chant"), net.minecraft.sounds.SoundSource.PLAYERS);
        for (net.minecraft.server.level.ServerPlayer p : level.players())
            p.connection.send(packet);
    }

    private static final class Chant {
        final ServerLevel level;
        final LivingEntity caster;
        final int id = Vfx.nextId();
        Vec3 target;
        int idle;

        Chant(ServerLevel level, LivingEntity caster, Vec3 target, double charge, int chargeTicks) {
            this.level = level;
            this.caster = caster;
            this.target = target;
            // Effect length in ticks is chargeTicks divided by charge, and at least 1. For
            // example, 14 ticks at charge 0.5 gives 28. Zero or negative charge falls back to 60.
            int len = charge > 0 ? Math.max(1, (int) Math.round(chargeTicks / charge)) : 60;
            Vfx.at(level, Vfx.Kind.DISINTEGRATION_CHANT, caster.position())
                    .dir(target.subtract(caster.position())).entity(caster).id(id)
                    .param(len).size(chargeTicks).life(CHANT_LIMIT).send();
        }

        void remove() {
            // The distance check uses squared lengths, so the second end is sent only when the
            // target is more than 32 blocks away.
            Vfx.end(level, id, target);
            // For long-range casts, also end the effect anchored at the caster.
            if (caster.position().distanceToSqr(target) > 32f * 32f)
                Vfx.end(level, id, caster.position());
        }
    }

    /** Starts a cast at the given ground point: ends the chant and drops the pillar. */
    public static void cast(ServerLevel level, Vec3 center, LivingEntity caster) {
        // The chant is ended before the pillar effect starts.
        endChant(caster);
        CASTS.add(new Cast(level, center, caster));
        // Pillar effect at ground zero; size = radius, param = beam height.
        Vfx.at(level, Vfx.Kind.DISINTEGRATION, center)
                .entity(caster).size(RADIUS).param(HEIGHT).life(DURATION).send();

        // Cast sound at the point of impact.
        level.playSound(null, center.x, center.y, center.z, DisintegrationMod.SOUND_CAST,
                net.minecraft.sounds.SoundSource.PLAYERS, 4.0F, 1.0F);
        // And a quieter one at the caster.
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                DisintegrationMod.SOUND_CAST,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.5F, 1.0F);
    }

    private static final class Cast {
        final ServerLevel level;
        final Vec3 c;
        final LivingEntity caster;
        final java.util.Set<UUID> erased = new java.util.HashSet<>();
        final java.util.Map<LivingEntity, Integer> bodies = new java.util.HashMap<>();
        int age;

        Cast(ServerLevel level, Vec3 c, LivingEntity caster) {
            this.level = level;
            this.c = c;
            this.caster = caster;
        }

        /**
         * Age is 1 on the first call. Pulses land at ages 16, 20, ... 96, which is 21 pulses. The
         * cast finishes only once age reaches DURATION and every kept body has been removed.
         */
        boolean tick() { // true = finished
            age++;
            // Impact sound as the pillar lands.
            if (age == DESCEND) level.playSound(null, c.x, c.y, c.z,
                    DisintegrationMod.SOUND_IMPACT, net.minecraft.sounds.SoundSource.PLAYERS,
                    6.0F, 1.0F);
            // Fade sound as the pillar winds down.
            if (age == FADE_START) level.playSound(null, c.x, c.y, c.z,
                    DisintegrationMod.SOUND_FADE, net.minecraft.sounds.SoundSource.PLAYERS,
                    3.0F, 1.0F);
            // Damage pulse every 4 ticks from the impact until tick 100.
            if (age >= DESCEND && age % 4 == 0 && age < 100) {
                // Looked up on every pulse; getOrThrow throws if the damage type is missing from
                // the registry.
                DamageSource src = new DamageSource(
                        level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                                .getOrThrow(DisintegrationMod.DISINTEGRATION_DAMAGE), caster);
                AABB box = new AABB(c.x - RADIUS, c.y - 1, c.z - RADIUS,
                        c.x + RADIUS, c.y + HEIGHT, c.z + RADIUS);
                // The first argument excludes the caster, so the caster is never hit by its own
                // pillar.
                for (Entity e : level.getEntities(caster, box,
                        en -> en instanceof LivingEntity && en.isAlive())) {
                    double dx = e.getX() - c.x, dz = e.getZ() - c.z;
                    // The box is square, and this trims it to a circle. An entity at dx 3, dz 3
                    // gives 18 > 16, so it is skipped.
                    if (dx * dx + dz * dz > RADIUS * RADIUS) continue;
                    LivingEntity le = (LivingEntity) e;
                    // Open the deferred-overlay window before the damage lands.
                    if (caster instanceof net.minecraft.server.level.ServerPlayer sp)
                        OverlayDefer.defer(sp, 31);
                    // A kill is not assumed. Whether the victim died is checked afterwards.
                    le.hurtServer(level, src, 10000f);
                    // Death VFX for every kill, once per victim. A negative width marks a player;
                    // non-player bodies are kept for the dissolve and removed afterwards.
                    if (le.isDeadOrDying() && erased.add(e.getUUID())) {
                        boolean playerErase = !(le instanceof net.minecraft.world.entity.player.Player);
                        Vfx.at(level, Vfx.Kind.DISINTEGRATE, e.position())
                                .entity(e).size(e.getBbHeight())
                                .param(playerErase ? e.getBbWidth() : -e.getBbWidth()).life(27).send();
                        if (playerErase)
                            bodies.put(le, age + ERASE_FLASH + 24 + 1);
                    }
                }
            }
            // Hold deathTime at most 10 while a body dissolves, and remove the body once its
            // time is up.
            bodies.entrySet().removeIf(b -> {
                LivingEntity body = b.getKey();
                // A body already removed elsewhere is just dropped.
                if (body.isRemoved()) return true;
                if (age >= b.getValue()) {
                    body.remove(Entity.RemovalReason.KILLED);
                    return true;
                }
                // Vanilla removes a dying body when deathTime reaches 20, so the cap leaves
                // removal to the deadline above.
                body.deathTime = Math.min(body.deathTime, 10);
                return false;
            });
            return age >= DURATION && bodies.isEmpty();
        }
    }
}
