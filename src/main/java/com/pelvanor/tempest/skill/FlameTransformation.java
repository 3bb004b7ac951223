package com.pelvanor.tempest.skill;

import com.pelvanor.tempest.ModSounds;
import com.pelvanor.tempest.species.Toughness;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** <i>Flame Transformation</i>: a short timed form. The cast surges the
 * player forward along their horizontal look; while the form lasts the
 * player cannot burn, is immune to physical and fire damage (unless the
 * source bypasses invulnerability), and every half second hurts and
 * ignites harmable entities right around them. */
public final class FlameTransformation {
    /** How long the form lasts after a cast, in ticks. */
    private static final int TICKS = 120;
    /** Player → ticks of the form left. */
    private static final Map<UUID, Integer> ACTIVE = new HashMap<>();

    private FlameTransformation() {}

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(FlameTransformation::tick);
        // Damage is cancelled only while the form is active, the source does not bypass
        // invulnerability, and it is physical or fire; in every other case the negated result lets
        // the damage through.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) ->
            !(entity instanceof ServerPlayer p && active(p)
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                // Physical and fire damage only; everything else still hurts.
                && (Toughness.physical(source)
                || source.is(DamageTypeTags.IS_FIRE))));
    }

    public static boolean active(ServerPlayer p) {
        return ACTIVE.containsKey(p.getUUID());
    }

    static boolean use(ServerPlayer p) {
        ServerLevel l = p.level();
        // A recast resets the counter to a full TICKS rather than adding to what is left.
        ACTIVE.put(p.getUUID(), TICKS);
        p.clearFire();
        // Horizontal look; straight ahead when looking (almost) vertically.
        Vec3 look = p.getLookAngle().multiply(1, 0, 1);
        // This compares the squared length, so the fallback applies when the horizontal length is
        // below 0.01.
        if (look.lengthSqr() < 1.0e-4) look = new Vec3(0, 0, 1);
        look = look.normalize();
        // Forward surge with a slight lift.
        Vec3 surge = look.scale(1.6).add(0, 0.25, 0);
        p.setDeltaMovement(surge);
        p.syncVelocity = true;
        Vfx.at(l, Vfx.Kind.IFRIT_STRIDE, p.position())
            .entity(p).dir(look.scale(6)).param(1).life(16).send();
        // The mantle effect runs for the whole form.
        Vfx.at(l, Vfx.Kind.IFRIT_MANTLE, p.position())
            .entity(p).param(2).life(TICKS).send();
        SkillFx.cue(l, p.position(), ModSounds.FLAME_CAST, 1.2f, 0.8f);
        return true;
    }

    private static void tick(MinecraftServer server) {
        if (ACTIVE.isEmpty()) return;
        // The counter is decremented before the pulse check, so a fresh 120-tick cast pulses at
        // 110, 100, … 10 and 0, which is 12 pulses.
        ACTIVE.replaceAll((id, left) -> left - 1);
        ACTIVE.entrySet().removeIf(e -> {
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            // A player who is offline or dead loses the rest of the form.
            if (p == null || !p.isAlive()) return true;
            p.clearFire(); // the holder never burns
            int left = e.getValue();
            // Every half second: hurt and ignite harmable entities close by.
            if (left % 10 == 0) for (LivingEntity t : p.level().getEntitiesOfClass(LivingEntity.class,
                    p.getBoundingBox().inflate(1.2), t -> SkillFx.harmable(p, t))) {
                // Targets are ignited only when the hit actually landed.
                if (SkillFx.hurt(p, t, 3, Skill.FLAME_TRANSFORMATION)) {
                    SkillBurn.ignite(t, 3, SkillBurn.Style.ELEMENT);
                }
            }
            // Removal comes after the pulse, so the pulse at 0 still fires on the last tick.
            return left <= 0;
        });
    }
}
