/*
 * Runs katana combat on the server: each server tick it works out, for every player, whether they
 * carry a katana and whether it is sheathed, and sends that as a flag byte to the player and to
 * everyone tracking them. Slash packets from clients pass a rate limit, cooldowns and a sheath
 * check, which may swap them for a weaker move, before sounds, motion and hits are applied.
 * Per-player timing lives in STATES, keyed by UUID. Dashes are stored in DASHES and finish over
 * the next ticks, inside the same tick hook that runs sheath logic. register must run before any
 * of this happens.
 */
package com.pelvanor.tempest;

import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * 도 전투의 서버 측 처리. 도집 상태("도를 가졌는가 / 도집에 꽂혔는가")를 감지해
 * {@link KatanaPayloads.SheathS2C} 로 동기화하고, 클라가 보낸 검격을 검증한 뒤 판정한다.
 */
public final class KatanaCombat {

    /** 마지막 공격·뽑기 후 이만큼 지나야 질주로 도를 거둔다. */
    private static final int SHEATHE_IDLE_TICKS = 40;

    /** 이 간격보다 촘촘한 검격 패킷은 버린다. */
    private static final int MIN_SLASH_GAP = 4;

    /**
     * Minimum ticks between accepted dashes or spins; a request that comes too soon still goes
     * through, but as a plain YOKO cut.
     */
    private static final int DASH_COOLDOWN = 25;
    private static final int SPIN_COOLDOWN = 16;

    /** 발도(IAI) 칼자국 마크의 지연(틱). */
    private static final int IAI_MARK_DELAY = 4;

    /** 돌진 칼자국 마크의 최소 지연(틱). */
    private static final int DASH_MARK_DELAY = 2;

    /**
     * Keyed by UUID rather than entity id, so state carries over when the player's entity id
     * changes; entries are made lazily by state().
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    private static final List<Dash> DASHES = new ArrayList<>();

    private KatanaCombat() {
    }

    /**
     * Wires three hooks: incoming slash packets, an end-of-tick pass that updates every online
     * player's sheath state and then advances and drops finished dashes, and a catch-up send for
     * players who start tracking someone.
     */
    public static void register() {
        ServerPlayNetworking.registerGlobalReceiver(KatanaPayloads.SlashC2S.TYPE,
                (payload, ctx) -> onSlash(ctx.player(), KatanaMove.byId(payload.move())));
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                tickSheath(p);
            }
            DASHES.removeIf(Dash::tick);
        });
        // A newly tracking viewer has missed earlier sheath packets, so it gets the last byte sent
        // for that player; players with no state entry send nothing.
        EntityTrackingEvents.START_TRACKING.register((tracked, viewer) -> {
            State st = STATES.get(tracked.getUUID());
            if (st != null && tracked instanceof ServerPlayer) {
                ServerPlayNetworking.send(viewer, new KatanaPayloads.SheathS2C(tracked.getId(), st.flags));
            }
        });
    }

    private static State state(ServerPlayer p) {
        return STATES.computeIfAbsent(p.getUUID(), id -> new State());
    }

    // ── 도집 토글 (감지는 서버, 연출은 클라) ──────────────────────────

    private static void tickSheath(ServerPlayer p) {
        // gameTime is the clock for every timestamp in State, so all deltas below are in ticks.
        State st = state(p);
        long now = p.level().getGameTime();
        boolean holding = KatanaSwing.isKatana(p.getMainHandItem());
        // While the katana is in hand the inventory scan is skipped; otherwise it runs only on
        // ticks divisible by 5, so hasKatana can trail a dropped or picked-up katana by up to 4
        // ticks.
        if (holding) {
            st.hasKatana = true;
        } else if (now % 5 == 0) {
            // 손에 없을 때는 5틱마다 인벤토리에 도가 있는지 다시 확인한다.
            st.hasKatana = p.getInventory().contains(KatanaSwing::isKatana);
        }
        // Branch order matters: a fresh grab draws, an empty hand mirrors hasKatana, a sheathe in
        // progress waits for sheatheAt, and only an idle, drawn, sprinting holder starts a new
        // sheathe.
        if (holding && !st.wasHolding) {
            draw(p, st, now);
        } else if (!holding) {
            // 손에서 놓으면 도가 인벤토리에 있는 한 곧바로 도집에 꽂힌 것으로 친다.
            if (st.wasHolding && st.hasKatana && !st.sheathed) {
                sound(p, PelvanorTempest.SOUND_SHEATHE, 0.8f, 1.0f);
            }
            st.sheathed = st.hasKatana;
            st.sheatheAt = 0;
        } else if (st.sheatheAt != 0) {
            // 꽂기 모션 중 — 도가 들어가는 시점보다 조금 앞서 꽂는 소리를 내고, 모션이 끝나면 도집 상태가 된다.
            long seatedAt = st.sheatheAt - Math.round(KatanaMove.SHEATHE.duration * 0.18f);
            // The sound is keyed to an exact tick, 6 ticks before seatedAt. If SHEATHE.duration
            // were 20, seatedAt would be sheatheAt minus 4 and the sound would play 10 ticks after
            // the sheathe began.
            if (now == seatedAt - 6) {
                sound(p, PelvanorTempest.SOUND_SHEATHE, 0.9f, 1.0f);
            }
            if (now >= st.sheatheAt) {
                st.sheathed = true;
                st.sheatheAt = 0;
            }
        } else if (!st.sheathed && p.isSprinting()
                && now - st.lastAttack > SHEATHE_IDLE_TICKS && now - st.lastDraw > SHEATHE_IDLE_TICKS) {
            // 질주하면 도를 거둔다 — 최근에 공격했거나 뽑은 직후는 제외한다.
            st.sheatheAt = now + KatanaMove.SHEATHE.duration;
            sound(p, PelvanorTempest.SOUND_SLASH, 0.5f, 1.4f);
            animate(p, KatanaMove.SHEATHE);
        } else if (st.sheathed && p.isUsingItem()) {
            // 도집에 꽂힌 채 아이템을 쓰면 뽑는다.
            draw(p, st, now);
        }
        // Saved after the branches so that the next tick can spot the moment the katana goes from
        // not held to held.
        st.wasHolding = holding;
        syncFlags(p, st);
    }

    /**
     * Cancels any sheathe in progress and stamps lastDraw, which keeps sprinting from sheathing
     * again for SHEATHE_IDLE_TICKS.
     */
    private static void draw(ServerPlayer p, State st, long now) {
        st.sheathed = false;
        st.sheatheAt = 0;
        st.lastDraw = now;
        sound(p, PelvanorTempest.SOUND_DRAW, 0.9f, 1.1f);
        animate(p, KatanaMove.DRAW);
    }

    /** 본인과 주변 추적자에게 같은 모션을 보낸다. */
    private static void animate(ServerPlayer p, KatanaMove move) {
        KatanaPayloads.SlashS2C msg = new KatanaPayloads.SlashS2C(p.getId(), move.ordinal());
        ServerPlayNetworking.send(p, msg);
        for (ServerPlayer viewer : PlayerLookup.tracking(p)) {
            ServerPlayNetworking.send(viewer, msg);
        }
    }

    /**
     * Called every tick for every player, so the change check is what keeps packet traffic low.
     */
    private static void syncFlags(ServerPlayer p, State st) {
        // Bit 1 means hasKatana and bit 2 means sheathed, so holding a sheathed katana gives 3. A
        // packet goes out only when the byte or the player's entity id changes.
        byte flags = (byte) ((st.hasKatana ? 1 : 0) | (st.sheathed ? 2 : 0));
        if (flags == st.flags && p.getId() == st.entityId) {
            return;
        }
        st.flags = flags;
        st.entityId = p.getId();
        KatanaPayloads.SheathS2C msg = new KatanaPayloads.SheathS2C(p.getId(), flags);
        ServerPlayNetworking.send(p, msg);
        for (ServerPlayer viewer : PlayerLookup.tracking(p)) {
            ServerPlayNetworking.send(viewer, msg);
        }
    }

    // ── 발동 ─────────────────────────────────────────────────────────

    private static void onSlash(ServerPlayer p, KatanaMove move) {
        // The main hand is checked on the server too, so a slash packet without a katana in hand
        // is dropped.
        if (move.isScabbardMotion() || !KatanaSwing.isKatana(p.getMainHandItem())) {
            return; // 꽂기/뽑기는 서버가 직접 보내는 연출이라 클라 요청으로 받지 않는다.
        }
        State st = state(p);
        long now = p.level().getGameTime();
        // Measured from the last accepted slash: with lastSlash at 100, packets at ticks 101 to
        // 103 are dropped and one at 104 is accepted.
        if (now - st.lastSlash < MIN_SLASH_GAP) {
            return;
        }
        // 서버 쿨다운 게이팅 — 브로드캐스트되는 모션도 이것이 통과시킨 것만 나간다.
        if (move == KatanaMove.DASH && now - st.lastDash < DASH_COOLDOWN) {
            move = KatanaMove.YOKO;
        }
        // The cooldowns only downgrade the move, and lastDash or lastSpin is stamped only when the
        // move survives, so a downgraded request does not restart its own cooldown.
        if (move == KatanaMove.SPIN && now - st.lastSpin < SPIN_COOLDOWN) {
            move = KatanaMove.YOKO;
        }
        if (move == KatanaMove.IAI && !st.sheathed) {
            move = KatanaMove.KESA; // 발도(IAI)는 도집에서만 쓰인다.
        }
        // Taken before lastSlash is overwritten; vanillaHit turns it into swing charge. The -1000
        // start value means the first slash is fully charged.
        long sinceLast = now - st.lastSlash;
        st.lastSlash = now;
        st.lastAttack = now; // 질주 납도 판정의 기준 시각
        // An attack cancels any sheathe in progress.
        st.sheatheAt = 0;
        if (move == KatanaMove.DASH) {
            st.lastDash = now;
        }
        if (move == KatanaMove.SPIN) {
            st.lastSpin = now;
        }

        if (st.sheathed) {
            // 도집에서 바로 베면 그대로 뽑은 상태가 된다.
            st.sheathed = false;
            st.lastDraw = now;
            syncFlags(p, st);
        }

        ServerLevel level = p.level();
        // Only trackers are sent the animation here, unlike animate, which also sends it to the
        // player.
        for (ServerPlayer viewer : PlayerLookup.tracking(p)) {
            ServerPlayNetworking.send(viewer, new KatanaPayloads.SlashS2C(p.getId(), move.ordinal()));
        }

        // Random factor from 0.93 to 1.07 applied to the move's base pitch.
        float pitch = move.pitch * (0.93f + p.getRandom().nextFloat() * 0.14f);
        switch (move) {
            case DASH -> {
                sound(p, PelvanorTempest.SOUND_DASH, 1.2f, 1.0f);
                sound(p, PelvanorTempest.SOUND_SLASH, 1.0f, pitch);
                Vec3 dir = horizontalLook(p);
                // horizontalLook is zero when looking nearly straight up or down, and then the
                // dash only lifts by 0.12. syncVelocity pushes the new velocity to the player's
                // client.
                p.setDeltaMovement(dir.x * 2.3, 0.12, dir.z * 2.3);
                p.syncVelocity = true;
                DASHES.add(new Dash(level, p));
            }
            case SPIN -> {
                sound(p, PelvanorTempest.SOUND_SLASH, 1.2f, pitch);
                sound(p, PelvanorTempest.SOUND_DASH, 0.5f, 1.5f);
                sweep(level, p, move, sinceLast);
            }
            case IAI -> {
                sound(p, PelvanorTempest.SOUND_IAI, 1.3f, 1.0f);
                sweep(level, p, move, sinceLast);
            }
            case KARATAKE -> {
                sound(p, PelvanorTempest.SOUND_SLASH, 1.3f, pitch);
                sound(p, PelvanorTempest.SOUND_IAI, 0.4f, 0.7f);
                sweep(level, p, move, sinceLast);
            }
            default -> {
                sound(p, PelvanorTempest.SOUND_SLASH, 1.0f, pitch);
                sweep(level, p, move, sinceLast);
            }
        }
    }

    /**
     * A look vector with a flat length squared under 1e-4 gives ZERO rather than normalizing a
     * near-zero vector.
     */
    private static Vec3 horizontalLook(ServerPlayer p) {
        Vec3 look = p.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        return flat.lengthSqr() < 1.0e-4 ? Vec3.ZERO : flat.normalize();
    }

    // ── 판정 ─────────────────────────────────────────────────────────

    /** 공격력 속성값 — 평타의 기저 대미지. */
    private static float baseDamage(ServerPlayer p) {
        return (float) p.getAttributeValue(Attributes.ATTACK_DAMAGE);
    }

    /**
     * Hits every non-allied living entity within move.range of the eye (plus half its width) and
     * inside a cone of halfAngle around the look. The aimed entity is always struck once, with at
     * least vanilla damage.
     */
    private static void sweep(ServerLevel level, ServerPlayer p, KatanaMove move, long sinceLast) {
        Vec3 eye = p.getEyePosition();
        // For SPIN the look is zero, so the cone test sees a dot product of 0. It passes only if
        // halfAngle is 90 or more, and a halfAngle of 180 or more skips the test.
        Vec3 look = move == KatanaMove.SPIN ? Vec3.ZERO : p.getLookAngle();
        double cos = Math.cos(Math.toRadians(move.halfAngle));
        DamageSource src = level.damageSources().playerAttack(p);
        float dmg = baseDamage(p) * move.damage;
        int delay = move == KatanaMove.IAI ? IAI_MARK_DELAY : 0;
        LivingEntity aimed = aimedAt(level, p);
        boolean aimedHit = false;

        // The query box is padded by one block beyond range so that wide entities whose centre
        // lies past range are still found.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(move.range + 1.0f),
                e -> e != p && e.isAlive() && !p.isAlliedTo(e))) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            // 정조준한 적은 거리·부채꼴 판정 없이 맞고, 대미지는 바닐라 평타 수치 아래로 내려가지 않는다.
            if (e != aimed) {
                if (to.length() > move.range + e.getBbWidth() / 2) {
                    continue;
                }
                if (move.halfAngle < 180 && to.normalize().dot(look) < cos) {
                    continue;
                }
            } else {
                aimedHit = true;
            }
            hit(level, p, e, src, e == aimed ? Math.max(dmg, vanillaHit(level, p, e, src, sinceLast)) : dmg, move, delay, e == aimed);
        }

        // The aimed entity can be within interaction reach but outside the query box; it then gets
        // its hit here. aimedHit stops a second hit.
        if (aimed != null && !aimedHit && aimed.isAlive() && !p.isAlliedTo(aimed)) {
            hit(level, p, aimed, src, Math.max(dmg, vanillaHit(level, p, aimed, src, sinceLast)), move, delay, true);
        }
    }

    /**
     * 상호작용 사거리 안에서 시선이 가리키는 가장 가까운 적. 블록에 가려지면 잡지 않는다.
     */
    private static LivingEntity aimedAt(ServerLevel level, ServerPlayer p) {
        double reach = p.entityInteractionRange();
        Vec3 eye = p.getEyePosition();
        Vec3 end = eye.add(p.getLookAngle().scale(reach));
        HitResult block = level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p));
        double best = block.getType() == HitResult.Type.MISS ? reach : block.getLocation().distanceTo(eye);
        LivingEntity aimed = null;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(eye, end).inflate(1.0),
                e -> e != p && e.isAlive() && e.isPickable() && !e.isSpectator())) {
            AABB box = e.getBoundingBox().inflate(e.getPickRadius());
            double dist;
            if (box.contains(eye)) {
                dist = 0.0;
            } else {
                Optional<Vec3> at = box.clip(eye, end);
                if (at.isEmpty()) {
                    continue;
                }
                dist = at.get().distanceTo(eye);
            }
            if (dist <= best) {
                best = dist;
                aimed = e;
            }
        }
        return aimed;
    }

    /**
     * 바닐라 평타와 같은 방식(충전도·인챈트·치명타)으로 계산한 대미지.
     */
    private static float vanillaHit(ServerLevel level, ServerPlayer p, LivingEntity e, DamageSource src, long sinceLast) {
        float base = baseDamage(p);
        float enchanted = EnchantmentHelper.modifyDamage(level, p.getMainHandItem(), e, src, base) - base;
        float charge = Mth.clamp((sinceLast + 0.5f) / p.getCurrentItemAttackStrengthDelay(), 0.0f, 1.0f);
        float dmg = base * (0.2f + charge * charge * 0.8f) + enchanted * charge;
        // Critical only at charge above 0.9 while falling and airborne, not climbing, swimming,
        // riding or sprinting; it multiplies damage by 1.5.
        boolean crit = charge > 0.9f && p.fallDistance > 0.0 && !p.onGround()
                && !p.onClimbable() && !p.isInWater() && !p.isPassenger() && !p.isSprinting();
        return crit ? dmg * 1.5f : dmg;
    }

    /**
     * Knockback and enchantment follow-ups apply only if hurtServer reports damage; the cut mark
     * is sent either way.
     */
    private static void hit(ServerLevel level, ServerPlayer p, LivingEntity e, DamageSource src, float dmg, KatanaMove move, int delay, boolean aimed) {
        boolean hurt = e.hurtServer(level, src, dmg);
        // Post-attack enchantment effects run only for the aimed target, so bystanders caught by a
        // sweep or dash do not trigger them.
        if (hurt && aimed) {
            EnchantmentHelper.doPostAttackEffects(level, e, src);
        }
        float knockback = move.knockback;
        if (hurt && knockback > 0) {
            Vec3 away = new Vec3(e.getX() - p.getX(), 0, e.getZ() - p.getZ());
            // When the target stands at the caster's x and z, the tiny vector is left unscaled, so
            // the push is almost purely the vertical 0.2 × knockback.
            if (away.lengthSqr() > 1.0e-4) {
                away = away.normalize().scale(knockback * 0.7);
            }
            e.push(away.x, 0.2 * knockback, away.z);
            e.needsSync = true;
            if (e instanceof Player) {
                e.syncVelocity = true; // 플레이어 넉백은 클라 제어 — 수동 푸시는 명시적 동기화가 필요하다.
            }
        }

        // 칼자국 마크는 적의 앞면(시전자 쪽)에 얹는다.
        Vec3 c = e.getBoundingBox().getCenter();
        Vec3 toEye = p.getEyePosition().subtract(c);
        // The mark sits half the target's width plus 0.12 out from its centre, toward the caster's
        // eye; if the eye is at the centre, the centre itself is used.
        Vec3 mark = toEye.lengthSqr() < 1.0e-6 ? c : c.add(toEye.normalize().scale(e.getBbWidth() * 0.5 + 0.12));
        // A 0.6-wide, 1.8-tall target gives 1.8 × 0.85 = 1.53; small or huge targets are clamped
        // to 1.1–3.6.
        float length = Mth.clamp(Math.max(e.getBbWidth(), e.getBbHeight()) * 0.85f, 1.1f, 3.6f);
        Vfx.at(level, Vfx.Kind.KATANA_CUT, mark)
                .dir(cutDirection(p, move, c))
                .size(length)
                .param(delay)
                .entity(e)
                .target(p)
                .life(6)
                .send();
    }

    /**
     * 모션별 칼자국 기울기(도). 시전자 시선 기준 오른쪽이 0도, 위쪽이 90도다.
     */
    private static float cutAngle(KatanaMove move) {
        // Moves not listed, such as DASH and SPIN, fall back to the horizontal 180.
        return switch (move) {
            case YOKO -> 180;
            case KESA -> 225;
            case GYAKU -> 45;
            case KARATAKE -> 270;
            case IAI -> 18;
            default -> 180;
        };
    }

    /**
     * Builds right and up axes perpendicular to the line from the eye to the target, then returns
     * the unit vector at the cut angle in that plane.
     */
    private static Vec3 cutDirection(ServerPlayer p, KatanaMove move, Vec3 at) {
        float deg = cutAngle(move);
        if (p.getMainArm() == HumanoidArm.LEFT) {
            // Left-handed players get the angle mirrored across vertical: 225 becomes -45, and 45
            // becomes 135. Then up to ±10 degrees of jitter is added.
            deg = 180f - deg;
        }
        deg += (p.getRandom().nextFloat() - 0.5f) * 20f;
        Vec3 f = at.subtract(p.getEyePosition());
        f = f.lengthSqr() < 1.0e-6 ? p.getLookAngle() : f.normalize();
        Vec3 right = f.cross(new Vec3(0, 1, 0));
        if (right.lengthSqr() < 1.0e-4) { // 시선이 수직 — 몸통 기준 오른쪽으로 대체
            float yaw = p.getYRot() * Mth.DEG_TO_RAD;
            // With yaw 0, facing +Z, this gives (-1, 0, 0), the same right vector the cross
            // product gives for a level forward of +Z.
            right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
        }
        right = right.normalize();
        Vec3 up = right.cross(f).normalize();
        double a = Math.toRadians(deg);
        return right.scale(Math.cos(a)).add(up.scale(Math.sin(a)));
    }

    private static void sound(ServerPlayer p, SoundEvent sound, float volume, float pitch) {
        // A null player argument means the owner hears the sound too.
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(), sound, SoundSource.PLAYERS, volume, pitch);
    }

    // ── 상태 ─────────────────────────────────────────────────────────

    private static final class State {
        /**
         * The last byte sent. Because entityId starts at -1, the first syncFlags call always
         * sends, even when the byte is still 0.
         */
        byte flags;
        /** 마지막으로 도집 상태를 보낸 플레이어 엔티티 id — -1이면 아직 보내지 않았다. */
        int entityId = -1;
        boolean hasKatana;
        boolean sheathed;
        boolean wasHolding;

        /**
         * Starting at -1000 ticks puts every idle and cooldown check past its limit from the first
         * tick.
         */
        long lastAttack = -1000;
        long lastDraw = -1000;
        long lastSlash = -1000;
        long lastDash = -1000;
        long lastSpin = -1000;

        /** 꽂기 모션이 끝나 도집 상태가 되는 게임 틱 — 0이면 꽂는 중이 아니다. */
        long sheatheAt;
    }

    /** 돌진 판정 — 6틱 동안 주변 적을 한 번씩 벤다. */
    private static final class Dash {
        final ServerLevel level;
        final ServerPlayer p;
        /**
         * Entity ids already struck; add returns false for repeats, so each entity is hit at most
         * once per dash.
         */
        final Set<Integer> hit = new HashSet<>();
        int age;

        Dash(ServerLevel level, ServerPlayer p) {
            this.level = level;
            this.p = p;
        }

        /** @return 수명이 끝났으면 true */
        boolean tick() {
            age++;
            // Runs every dash tick, so landing at the end of the dash deals no fall damage from
            // the launch.
            p.fallDistance = 0; // 돌진 중에는 낙하 거리를 쌓지 않는다.
            DamageSource src = level.damageSources().playerAttack(p);
            float dmg = baseDamage(p) * KatanaMove.DASH.damage;
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    p.getBoundingBox().inflate(KatanaMove.DASH.range),
                    e -> e != p && e.isAlive() && !p.isAlliedTo(e))) {
                // The mark delay shrinks as the dash ages: age 1 gives 5 + 2 = 7 ticks and age 6
                // gives 2, so marks line up with the end of the dash.
                if (hit.add(e.getId())) {
                    // 인챈트 후처리 없이 치고, 마크는 남은 돌진 틱에 맞춰 늦춘다.
                    KatanaCombat.hit(level, p, e, src, dmg, KatanaMove.DASH, Math.max(0, 6 - age) + 2, false);
                }
            }
            // The dash ends after its sixth tick or as soon as the player dies; the tick hook's
            // removeIf then drops it.
            return age >= 6 || !p.isAlive();
        }
    }
}
