/*
 * Runs every passive skill on the server. register() hooks the end-of-tick loop, the damage, death
 * and kill events, disconnects and server stop into this class. tick() staggers each player's work
 * by entity id: attribute refresh, regeneration, malice scans, armor fusion and the once-a-second
 * sweeps. Incoming hits pass through modifyDamage for scaling, allowDamage for scale deflection
 * and allowDeath for revival; afterDamage then records uses, corrosion and bleeding. Per-player
 * state lives in static maps keyed by UUID, while use counts persist in the USES attachment. use()
 * raises those counts and announces any mastery rank gained.
 */
package com.pelvanor.tempest.skill;

import com.mojang.serialization.Codec;
import com.pelvanor.tempest.ModSounds;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.combat.Guard;
import com.pelvanor.tempest.combat.Hurts;
import com.pelvanor.tempest.species.Evolution;
import com.pelvanor.tempest.species.Reincarnation;
import com.pelvanor.tempest.species.Species;
import com.pelvanor.tempest.species.Toughness;
import com.pelvanor.tempest.vfx.Vfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityCombatEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Passive skills: applied automatically on the server, every tick and whenever damage is
 * dealt or taken.
 */
public final class Passives {

    /**
     * Holds only static hooks and state, so it is never instantiated.
     */
    private Passives() {
    }

    /** How many times each passive has been used, per skill id. */
    public static final AttachmentType<Map<String, Integer>> USES = AttachmentRegistry.create(
            PelvanorTempest.id("passive_uses"),
            b -> b.persistent(Codec.unboundedMap(Codec.STRING, Codec.INT))
                    .copyOnDeath()
                    .syncWith(ByteBufCodecs.map(HashMap::new, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.VAR_INT),
                            AttachmentSyncPredicate.targetOnly()));

    /** Use counts at which the use rank steps up. */
    public static final int[] USE_RANKS = {30, 120, 400, 1000};

    /** Looks of the passive cue effect, one per kind of mark. */
    public static final int FX_REGEN = 0, FX_SPELL_BREAK = 1, FX_SCALES = 2, FX_CORRODE = 3;
    public static final int FX_SEAMS = 4, FX_SONAR = 5, FX_THREAD = 6, FX_GLYPH = 7;
    public static final int FX_TUNNEL = 8, FX_FLEX = 9, FX_TRAILS = 10, FX_REGROW = 11, FX_SHEEN = 12;

    /**
     * The slot order is shared with the per-slot arrays in FUSED and FUSED_DAMAGE, so index i
     * always means ARMOR[i].
     */
    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST,
            EquipmentSlot.LEGS, EquipmentSlot.FEET};

    // Transient modifiers, re-applied idempotently every time a passive asks.
    private static final Identifier STRENGTH_ID = PelvanorTempest.id("passive_strengthen");
    private static final Identifier STRENGTH_KB_ID = PelvanorTempest.id("passive_strengthen_kb");
    private static final Identifier STRENGTH_SPEED_ID = PelvanorTempest.id("passive_steel_strength");
    private static final Identifier SCALES_ID = PelvanorTempest.id("passive_scales");
    private static final Identifier SCALES_MOVE_ID = PelvanorTempest.id("passive_scales_move");
    private static final Identifier SCALES_WATER_ID = PelvanorTempest.id("passive_scales_water");
    /**
     * Armor Fusion and Exoskeleton both add armor toughness; separate ids let the two amounts add
     * up and be removed independently.
     */
    private static final Identifier FUSION_ID = PelvanorTempest.id("passive_armor_fusion");
    private static final Identifier EXO_ID = PelvanorTempest.id("passive_exoskeleton");

    // ------------------------------------------------------------------ state (per server life)

    /** Game time of each player's last hurt — recovery rests outside combat. */
    private static final Map<UUID, Long> LAST_HURT = new HashMap<>();
    /** Game time each player last ate — Iron Stomach's window. */
    private static final Map<UUID, Long> ATE_AT = new HashMap<>();
    /**
     * The food level each player had on the last regeneration tick; a rise against it marks the
     * moment they ate.
     */
    private static final Map<UUID, Integer> FOOD = new HashMap<>();
    /** Game time the scales may next deflect a hit. */
    private static final Map<UUID, Long> SHED_READY = new HashMap<>();
    /** Game time Self Regeneration may next save a player from death. */
    private static final Map<UUID, Long> REGROW_READY = new HashMap<>();
    /** Game time until which each entity is corroded. */
    private static final Map<UUID, Long> CORRODED = new HashMap<>();
    /** Bleeding targets and the attacker whose claws opened them. */
    private static final Map<UUID, Bleed> BLEEDING = new HashMap<>();
    /** Per player, the durability each worn armor piece last reported — damage taken is unmade. */
    private static final Map<UUID, ItemStack[]> FUSED = new HashMap<>();
    /**
     * The damage value recorded per armor slot, alongside the exact stack held in FUSED.
     */
    private static final Map<UUID, int[]> FUSED_DAMAGE = new HashMap<>();
    /** Pack members counted at the last sweep — Pack Bond's count. */
    private static final Map<UUID, Integer> PACK = new HashMap<>();
    /** Dangerous mobs each player has already been warned about. */
    private static final Map<UUID, Set<Integer>> DANGERS = new HashMap<>();
    /** Warnings that count as a Malice Perception use once their check time has passed. */
    private static final List<Warning> WARNINGS = new ArrayList<>();
    /** Hidden entities already known to each player's Ultra Sense. */
    private static final Map<UUID, Set<Integer>> FOUND = new HashMap<>();
    /**
     * Last cue time per player and throttle key; the key is the player's UUID string with the
     * throttle name appended.
     */
    private static final Map<String, Long> CUE_AT = new HashMap<>();
    /** Glyph effect id per player while chanting. */
    private static final Map<UUID, Integer> GLYPHS = new HashMap<>();

    /**
     * until is the game time the bleed stops; the attacker must still be online for it to deal
     * damage.
     */
    private record Bleed(UUID attacker, long until) {}

    /**
     * checkAt is the game time after which tick() credits one Malice Perception use, provided the
     * player is still alive and knows the skill.
     */
    private record Warning(UUID player, long checkAt) {}

    // ------------------------------------------------------------------ malice

    /** Tells a player whether one of the mobs targeting them is currently dangerous. */
    public record MaliceS2C(int entity, boolean danger) implements CustomPacketPayload {
        public static final Type<MaliceS2C> TYPE = new Type<>(PelvanorTempest.id("malice"));
        /**
         * Wire format: the entity id as a var-int, then the danger flag as a boolean.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, MaliceS2C> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, MaliceS2C::entity, ByteBufCodecs.BOOL, MaliceS2C::danger, MaliceS2C::new);

        @Override
        public Type<MaliceS2C> type() {
            return TYPE;
        }
    }

    // ------------------------------------------------------------------ registration

    public static void register() {
        // The payload type must be registered before malice() can send it to clients.
        PayloadTypeRegistry.clientboundPlay().register(MaliceS2C.TYPE, MaliceS2C.CODEC);
        Objects.requireNonNull(USES);

        // Runs once per server tick, after the worlds have ticked.
        ServerTickEvents.END_SERVER_TICK.register(Passives::tick);

        // Thought Acceleration widens the parry window by its mastery rank.
        Guard.registerWindowBonus(Passives::parryWindowBonus);

        // Fabric calls ALLOW_DAMAGE listeners in registration order and stops at the first false,
        // so a scale deflection cancels the hit before Toughness sees it.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(Passives::allowDamage);
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(Toughness::allowDamage);
        // Returning false from this listener cancels the death, which is how Self Regeneration
        // revives a player.
        ServerLivingEntityEvents.ALLOW_DEATH.register(Passives::allowDeath);

        ServerLivingEntityEvents.AFTER_DAMAGE.register(Passives::afterDamage);

        // A kill made by a mob that Summons reports as a player's summon counts one Beast
        // Domination use for that owner.
        ServerEntityCombatEvents.AFTER_KILLED_OTHER_ENTITY.register((level, killer, killed, source) -> {
            if (killer instanceof net.minecraft.world.entity.Mob mob) {
                ServerPlayer owner = Summons.owner(mob);
                if (owner != null && knows(owner, Skill.BEAST_DOMINATION)) use(owner, Skill.BEAST_DOMINATION, 1);
            }
        });
        // forget leaves out the cooldown, corrosion, bleed and cue maps, so those timers survive a
        // reconnect within the same server life.
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> forget(h.player.getUUID()));
        // The maps are static, so without this wipe they would carry into the next server started
        // in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            LAST_HURT.clear();
            ATE_AT.clear();
            FOOD.clear();
            SHED_READY.clear();
            REGROW_READY.clear();
            CORRODED.clear();
            BLEEDING.clear();
            FUSED.clear();
            FUSED_DAMAGE.clear();
            PACK.clear();
            DANGERS.clear();
            WARNINGS.clear();
            FOUND.clear();
            CUE_AT.clear();
            GLYPHS.clear();
        });
    }

    private static void forget(UUID id) {
        LAST_HURT.remove(id);
        ATE_AT.remove(id);
        FOOD.remove(id);
        FUSED.remove(id);
        FUSED_DAMAGE.remove(id);
        PACK.remove(id);
        DANGERS.remove(id);
        FOUND.remove(id);
        GLYPHS.remove(id);
    }

    // ------------------------------------------------------------------ reading the skills

    /** Whether the player knows the skill and it is a passive. */
    public static boolean knows(@Nullable Player player, Skill skill) {
        // A null player never knows a skill, and a non-passive skill returns false even when the
        // player has learned it.
        return player != null && skill.passive && Skills.knows(player, skill);
    }

    /** The look the player's species shows of the skill at its current Evolution tier. */
    public static int tier(@Nullable Player player, Skill skill) {
        Species species = Reincarnation.species(player);
        // A player without a species always shows the base look, tier 0.
        return species == null ? 0 : Evolution.passiveTier(species, Evolution.tier(player), skill);
    }

    /** The name key of a specific look. */
    public static String nameKey(Skill skill, int tier) {
        // Tier 0 or below gives the base key; for example, tier 2 gives the base name key followed
        // by ".tier2".
        return tier <= 0 ? skill.nameKey() : skill.nameKey() + ".tier" + tier;
    }

    public static String descKey(Skill skill, int tier) {
        // A tiered description key is built from the name key, not the base description key,
        // giving the name key followed by ".tier1.desc" at tier 1.
        return tier <= 0 ? skill.descKey() : skill.nameKey() + ".tier" + tier + ".desc";
    }

    /** The name a player with this passive sees — its look, evaluated there. */
    public static String nameKey(@Nullable Player player, Skill skill) {
        // Active skills have no tiered looks, so they always use their base key.
        return skill.passive ? nameKey(skill, tier(player, skill)) : skill.nameKey();
    }

    public static String descKey(@Nullable Player player, Skill skill) {
        return skill.passive ? descKey(skill, tier(player, skill)) : skill.descKey();
    }

    // ------------------------------------------------------------------ mastery by use

    public static int uses(@Nullable Player player, Skill skill) {
        if (player == null) return 0;
        Map<String, Integer> uses = player.getAttached(USES);
        // With no attachment yet, every skill reads as 0 uses.
        return uses == null ? 0 : uses.getOrDefault(skill.id, 0);
    }

    public static int useRank(@Nullable Player player, Skill skill) {
        int n = uses(player, skill), rank = 0;
        // Counts how many thresholds the use total has reached; 150 uses passes 30 and 120, giving
        // rank 2. This is separate from the mastery rank that rank() reads.
        for (int need : USE_RANKS) if (n >= need) rank++;
        return Math.min(4, rank);
    }

    /** Counts a use, and announces it when it raised the passive's mastery rank. */
    public static void use(ServerPlayer player, Skill skill, int amount) {
        // Zero or negative amounts and active skills are ignored.
        if (amount <= 0 || !skill.passive) return;
        int before = rank(player, skill);
        // The fallback Map.of() cannot be changed, so the merge works on a fresh copy; setting the
        // new map stores it through the attachment, which persists it and syncs it to that player
        // only.
        Map<String, Integer> uses = new HashMap<>(player.getAttachedOrElse(USES, Map.of()));
        uses.merge(skill.id, amount, Integer::sum);
        player.setAttached(USES, uses);
        // The rank is read before and after the merge, so the message is sent only on the use that
        // crosses a threshold.
        int now = rank(player, skill);
        if (now > before) player.sendSystemMessage(Component.translatable("skill.pelvanor_tempest.mastery.grew",
                Component.translatable(nameKey(player, skill)).withColor(skill.color)
                        .append(Component.literal(" " + Mastery.numeral(now)))).withStyle(ChatFormatting.AQUA));
    }

    /**
     * Every rank-scaled formula in this class goes through this mastery rank.
     */
    private static int rank(Player player, Skill skill) {
        return Mastery.rank(player, skill);
    }

    /**
     * Tells the player which passives changed look between two Evolution tiers. Skills that
     * only appear at the later tier are not announced here.
     */
    public static void announceUpgrades(ServerPlayer player, Species species, int from, int to) {
        // Walks the later tier's skill list, so a skill dropped by the later tier is never
        // considered.
        for (Skill skill : Evolution.skills(species, to)) {
            if (!skill.passive) continue;
            int before = Evolution.passiveTier(species, from, skill);
            int after = Evolution.passiveTier(species, to, skill);
            // Skips passives whose look did not rise, and skills absent at the earlier tier,
            // because those are new rather than upgraded.
            if (after <= before || !Evolution.skills(species, from).contains(skill)) continue;
            player.sendSystemMessage(Component.translatable("skill.pelvanor_tempest.upgraded",
                    Component.translatable(nameKey(skill, before)).withColor(skill.color),
                    Component.translatable(nameKey(skill, after)).withColor(skill.color))
                    .withStyle(ChatFormatting.AQUA, ChatFormatting.ITALIC));
        }
    }

    // ------------------------------------------------------------------ parry integration

    /** Thought Acceleration widens the parry window by its mastery rank. */
    public static int parryWindowBonus(@Nullable Player player) {
        // The bonus equals the mastery rank, from 0 up to whatever Mastery.rank returns.
        return knows(player, Skill.THOUGHT_ACCELERATION) ? rank(player, Skill.THOUGHT_ACCELERATION) : 0;
    }

    /**
     * Called when the player parries: counts a Thought Acceleration use, and a perfect parry
     * also shows a cue and plays a heartbeat.
     */
    public static void onParry(ServerPlayer player, boolean perfect) {
        if (!knows(player, Skill.THOUGHT_ACCELERATION)) return;
        use(player, Skill.THOUGHT_ACCELERATION, 1);
        // Every parry counts a use; only a perfect parry goes on to draw the tunnel cue and play
        // the heartbeat.
        if (!perfect) return;
        cue(player, FX_TUNNEL, player, null, player.position(),
                Skill.THOUGHT_ACCELERATION.color, 16, 0);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.HEARTBEAT, SoundSource.PLAYERS, 0.9f, 0.9f);
    }

    // ------------------------------------------------------------------ casting

    /** Parallel Thought lets the player cast while chanting. */
    public static boolean castsWhileChanting(Player player) {
        return knows(player, Skill.PARALLEL_THOUGHT);
    }

    /** Parallel Thought shortens cooldowns by 10%, and by 2.5% more per mastery rank. */
    public static int cooldown(ServerPlayer player, int ticks) {
        if (!knows(player, Skill.PARALLEL_THOUGHT)) return ticks;
        use(player, Skill.PARALLEL_THOUGHT, 1);
        // Every cooldown computed counts one use. For example, 100 ticks at rank 2 becomes
        // round(100 × (0.90 − 0.05)) = 85 ticks.
        return Math.round(ticks * (0.90f - 0.025f * rank(player, Skill.PARALLEL_THOUGHT)));
    }

    /** Shows Parallel Thought's glyph on the player while the chant lasts. */
    static void chantStarted(ServerPlayer player, int ticks) {
        if (!knows(player, Skill.PARALLEL_THOUGHT)) return;
        // The effect id is kept so chantEnded can end this exact effect; a second chant start
        // overwrites the stored id.
        int id = Vfx.nextId();
        GLYPHS.put(player.getUUID(), id);
        // The effect's life runs 400 ticks past the chant length; chantEnded removes it by id.
        Vfx.at(player.level(), Vfx.Kind.PASSIVE, player.position()).param(FX_GLYPH)
                .entity(player).color(Skill.PARALLEL_THOUGHT.color)
                .life(ticks + 400).id(id).send();
    }

    static void chantEnded(ServerPlayer player) {
        // The id is null when the player lacked Parallel Thought at chant start or the glyph was
        // already ended.
        Integer id = GLYPHS.remove(player.getUUID());
        if (id != null) Vfx.end(player.level(), id, player.position());
    }

    // ------------------------------------------------------------------ environment

    /** Scale Armor lets the player walk on powder snow. */
    public static boolean walksOnPowderSnow(@Nullable Entity entity) {
        return entity instanceof Player player && knows(player, Skill.SCALE_ARMOR);
    }

    // ------------------------------------------------------------------ damage

    /** Skill damage, witch-resisted damage and disintegration count as magic. */
    static boolean isMagic(DamageSource source) {
        // Any one of the three tests is enough for a source to count as magic.
        return source instanceof SkillDamageSource
                || source.is(DamageTypeTags.WITCH_RESISTANT_TO)
                || source.is(PelvanorTempest.DISINTEGRATION_DAMAGE);
    }

    /** A melee swing of the player's own hands — Strengthen's, Corrosion's, claws' subject. */
    private static boolean isMelee(DamageSource source, ServerPlayer attacker) {
        // The direct entity must be the player, so projectiles, whose direct entity is the
        // projectile, never count; skill damage is excluded even when dealt directly.
        return source.getDirectEntity() == attacker && !(source instanceof SkillDamageSource);
    }

    /**
     * Scales incoming damage: magic resistances, corrosion, Pack Bond and Talon Hands, then
     * Toughness. What depends on the hit having landed lives in {@link #afterDamage}.
     */
    public static float modifyDamage(LivingEntity target, DamageSource source, float amount) {
        // Zero or negative amounts, and any call on the client side, come back unchanged.
        if (amount <= 0.0f || target.level().isClientSide()) return amount;
        float out = amount;

        if (target instanceof ServerPlayer player && isMagic(source)) {
            float cut = 0.0f;
            // Only the larger of the two cuts applies, never their sum. Magic Resistance gives
            // 0.25 + 0.0375 per rank, for example 0.325 at rank 2, but gives nothing while the
            // player has the Magic Nullification perk.
            if (knows(player, Skill.MAGIC_RESISTANCE) && !Reincarnation.has(player, Species.Perk.MAGIC_NULLIFICATION))
                cut = Math.max(cut, 0.25f + 0.0375f * rank(player, Skill.MAGIC_RESISTANCE));
            // Exoskeleton scales with armor value and is capped at 0.35. With 20 armor at rank 0
            // the cut is 0.15 + (20/30) × 0.20 ≈ 0.283.
            if (knows(player, Skill.EXOSKELETON))
                cut = Math.max(cut, Math.min(0.35f, 0.15f + (player.getArmorValue() / 30f) * 0.20f
                        + 0.0125f * rank(player, Skill.EXOSKELETON)));
            if (cut > 0) out *= 1.0f - cut;
        }

        Long corroded = CORRODED.get(target.getUUID());
        // Corrosion applies only until its stored expiry time; an expired entry has no effect even
        // before the periodic cleanup removes it.
        if (corroded != null && corroded > target.level().getGameTime()) out *= 1.15f;

        if (source.getEntity() instanceof ServerPlayer attacker && attacker != target) {
            // Pack Bond adds 10% per pack member counted at the last sweep, capped at three
            // members for ×1.3.
            if (knows(attacker, Skill.PACK_BOND))
                out *= 1.0f + 0.10f * Math.min(3, PACK.getOrDefault(attacker.getUUID(), 0));
            // The flat +3 comes after every multiplier. For example, 10 damage to a corroded
            // target with two pack members becomes 10 × 1.15 × 1.2 = 13.8, then 16.8.
            if (isMelee(source, attacker) && attacker.getMainHandItem().isEmpty()
                    && knows(attacker, Skill.TALON_HANDS))
                out += 3.0f;
        }
        // Toughness always has the last word, working on the already-scaled amount.
        return Toughness.modify(target, source, out);
    }

    private static boolean allowDamage(LivingEntity entity, DamageSource source, float amount) {
        if (!(entity instanceof ServerPlayer player) || amount <= 0.0f) return true;
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return true;
        // Hits with no causing or direct entity, such as falls or fire, are never deflected.
        if (source.getEntity() == null && source.getDirectEntity() == null) return true;
        // Scale Armor at tier 1 or higher takes precedence over Dragon Scales.
        boolean lizard = knows(player, Skill.SCALE_ARMOR) && tier(player, Skill.SCALE_ARMOR) >= 1;
        boolean dragon = knows(player, Skill.DRAGON_SCALES);
        if (!lizard && !dragon) return true;

        // When both scale skills qualify, Scale Armor's tiers and rank govern the deflection.
        Skill skill = lizard ? Skill.SCALE_ARMOR : Skill.DRAGON_SCALES;
        // The faster cooldown needs Scale Armor at tier 2 or Dragon Scales at tier 1, the same
        // looks dragonSkin checks.
        boolean skin = lizard ? tier(player, skill) >= 2 : tier(player, skill) >= 1;
        long now = player.level().getGameTime();
        // Outside the cooldown the first eligible hit is always deflected; there is no chance
        // roll.
        if (SHED_READY.getOrDefault(player.getUUID(), 0L) > now) return true;
        // The next deflection is 400 or 200 ticks away, less 20 per rank. Dragon Scales at tier 0
        // and rank 3 waits 400 − 60 = 340 ticks.
        SHED_READY.put(player.getUUID(), now + (skin ? 200 : 400) - 20L * rank(player, skill));
        use(player, skill, 1);
        Vec3 from = source.getSourcePosition();
        cue(player, FX_SCALES, player, null, from == null ? player.position() : from,
                skill.color, 18, 1);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.SCALE_DEFLECT, SoundSource.PLAYERS, 1.0f, 1.0f);
        // Returning false cancels the hit entirely, so afterDamage never runs for it.
        return false;
    }

    /** Self Regeneration at tier 2 or higher revives the player at half health, once a minute. */
    private static boolean allowDeath(LivingEntity entity, DamageSource source, float amount) {
        // Damage that bypasses invulnerability kills normally.
        if (!(entity instanceof ServerPlayer player) || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY))
            return true;
        if (!knows(player, Skill.SELF_REGENERATION) || tier(player, Skill.SELF_REGENERATION) < 2)
            return true;
        long now = player.level().getGameTime();
        // At 20 ticks a second, the 1200-tick cooldown allows one revival a minute.
        if (REGROW_READY.getOrDefault(player.getUUID(), 0L) > now) return true;
        REGROW_READY.put(player.getUUID(), now + 1200L);
        player.setHealth(player.getMaxHealth() * 0.5f);
        // A revival counts as five uses.
        use(player, Skill.SELF_REGENERATION, 5);
        cue(player, FX_REGROW, player, null, player.position(), Skill.SELF_REGENERATION.color, 30, 0);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.REGROW, SoundSource.PLAYERS, 1.2f, 1.0f);
        return false;
    }

    // ------------------------------------------------------------------ the afters

    private static void afterDamage(LivingEntity entity, DamageSource source, float base, float taken, boolean blocked) {
        // AFTER_DAMAGE is fired on the server, so the level is always a ServerLevel here.
        ServerLevel level = (ServerLevel) entity.level();
        long now = level.getGameTime();
        if (entity instanceof ServerPlayer player) {
            // Every hurt event restarts regeneration's out-of-combat window, even one where no
            // damage was taken.
            LAST_HURT.put(player.getUUID(), now);
            if (taken > 0) hurtBy(player, source, taken, now);
        }
        // Everything below needs a landed, unblocked hit from a player on someone else.
        if (blocked || taken <= 0 || !(source.getEntity() instanceof ServerPlayer attacker) || attacker == entity) return;

        if (knows(attacker, Skill.BEAST_DOMINATION) && !Summons.isAlly(attacker, entity)) {
            for (net.minecraft.world.entity.Mob summon : Summons.summonsOf(attacker)) {
                // Only summons within 32 blocks of the attacker are redirected onto the struck
                // entity, and never the struck summon itself.
                if (summon == entity || summon.distanceToSqr(attacker) > 32 * 32) continue;
                summon.setTarget(entity);
                // The key includes the summon's id, so each summon has its own 40-tick cue
                // throttle.
                if (throttle(attacker, "dominate" + summon.getId(), 40))
                    cue(attacker, FX_THREAD, attacker, summon, attacker.position(),
                            Skill.BEAST_DOMINATION.color, 14, 0);
            }
        }
        // Strengthen, Corrosion, Talon Hands and Pack Bond below respond only to the player's own
        // melee hits.
        if (!isMelee(source, attacker)) return;

        if (knows(attacker, Skill.STRENGTHEN)) {
            use(attacker, Skill.STRENGTHEN, 1);
            // The flex cue appears only for hits dealing at least 8 damage, and at most once a
            // second.
            if (taken >= 8.0f && throttle(attacker, "flex", 20))
                cue(attacker, FX_FLEX, entity, attacker, hitPoint(entity, attacker),
                        Skill.STRENGTHEN.color, 10, 0);
        }
        if (knows(attacker, Skill.CORROSION)) {
            use(attacker, Skill.CORROSION, 1);
            // Corrosion lasts 60 ticks plus 20 per rank, so 100 ticks at rank 2; a new hit
            // replaces the timer rather than adding to it.
            CORRODED.put(entity.getUUID(), now + 60L + 20L * rank(attacker, Skill.CORROSION));
            for (EquipmentSlot slot : ARMOR) {
                ItemStack armor = entity.getItemBySlot(slot);
                // Each damageable armor piece the victim wears loses 2 durability per corroding
                // hit.
                if (!armor.isEmpty() && armor.isDamageableItem()) armor.hurtAndBreak(2, entity, slot);
            }
            if (throttle(attacker, "corrode" + entity.getId(), 10))
                cue(attacker, FX_CORRODE, entity, attacker, hitPoint(entity, attacker),
                        Skill.CORROSION.color, 30, 0);
        }
        if (knows(attacker, Skill.TALON_HANDS) && attacker.getMainHandItem().isEmpty()) {
            use(attacker, Skill.TALON_HANDS, 1);
            // One bleed per target: a later clawing replaces the timer and the credited attacker.
            // Duration is 60 ticks plus 10 per rank.
            BLEEDING.put(entity.getUUID(), new Bleed(attacker.getUUID(), now + 60L + 10L * rank(attacker, Skill.TALON_HANDS)));
            Vfx.at(level, Vfx.Kind.CLAW_HIT, hitPoint(entity, attacker)).entity(entity)
                    .color(Skill.TALON_HANDS.color).life(10).send();
        }
        // No use is counted unless the last sweep found at least one pack member.
        if (knows(attacker, Skill.PACK_BOND) && PACK.getOrDefault(attacker.getUUID(), 0) > 0) {
            use(attacker, Skill.PACK_BOND, 1);
            if (throttle(attacker, "pack", 40))
                for (LivingEntity ally : pack(attacker))
                    cue(attacker, FX_THREAD, attacker, ally, attacker.position(),
                            Skill.PACK_BOND.color, 16, 1);
        }
    }

    private static void hurtBy(ServerPlayer player, DamageSource source, float taken, long now) {
        Vec3 from = source.getSourcePosition();
        // Without a source position, the cue sits at mid-body height.
        Vec3 at = from == null ? player.position().add(0, player.getBbHeight() * 0.5, 0) : hitPoint(player, from);

        if (isMagic(source)) {
            if (knows(player, Skill.MAGIC_RESISTANCE)) {
                use(player, Skill.MAGIC_RESISTANCE, 1);
                if (throttle(player, "spell", 10)) cue(player, FX_SPELL_BREAK, player, null, at, Skill.MAGIC_RESISTANCE.color, 12, 0);
            }
            if (knows(player, Skill.EXOSKELETON)) {
                use(player, Skill.EXOSKELETON, 1);
                if (throttle(player, "sheen", 10)) cue(player, FX_SHEEN, player, null, at, Skill.EXOSKELETON.color, 12, 0);
            }
        }
        // Any hurt while wearing at least one armor piece counts a fusion use.
        if (knows(player, Skill.ARMOR_FUSION) && worn(player) > 0) {
            use(player, Skill.ARMOR_FUSION, 1);
            if (throttle(player, "seams", 30))
                cue(player, FX_SEAMS, player, null, player.position(), Skill.ARMOR_FUSION.color, 24, 0);
        }
        // Scale Armor takes precedence over Dragon Scales when the player knows both.
        Skill scales = knows(player, Skill.SCALE_ARMOR) ? Skill.SCALE_ARMOR
                : knows(player, Skill.DRAGON_SCALES) ? Skill.DRAGON_SCALES : null;
        // Only hits with a causing entity count for scales, matching the deflection rule in
        // allowDamage.
        if (scales != null && source.getEntity() != null) {
            use(player, scales, 1);
            if (throttle(player, "glint", 10)) cue(player, FX_SCALES, player, null, at, scales.color, 10, 0);
        }
    }

    // ------------------------------------------------------------------ the tick

    private static void tick(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Dead players and players without a species do no passive work.
            if (!player.isAlive() || Reincarnation.species(player) == null) continue;
            long now = player.level().getGameTime();
            // Each player's work is staggered by entity id so the load stays flat.
            int phase = (int) ((now + player.getId()) % 20L);
            if (phase == 0) refresh(player);
            // Regeneration is checked every tick; it staggers its own heals by entity id.
            regenerate(player, now);
            // Malice Perception, four times a second.
            if (phase % 5 == 0) malice(player, now);
            // Armor fusion runs every tick so lost durability is restored within one tick. Losing
            // the skill drops the stored baselines.
            if (knows(player, Skill.ARMOR_FUSION)) fuseArmor(player);
            else if (FUSED.containsKey(player.getUUID())) {
                FUSED.remove(player.getUUID());
                FUSED_DAMAGE.remove(player.getUUID());
            }
            // The sweeps, once a second, half a second after the refresh.
            if (phase == 10) senses(player);
            // Phase 10 comes half a second after the refresh, so each sweep runs once a second per
            // player.
            if (phase == 10) dragonSkin(player, now);
            if (phase == 10) packBond(player);
        }
        // Bleeding and corrosion cleanup are global, so they follow overworld time rather than any
        // player's level.
        long now = server.overworld().getGameTime();
        if (now % 20L == 0L) bleed(server, now);
        // Expired corrosion entries are pruned every 5 seconds.
        if (now % 100L == 0L) CORRODED.values().removeIf(t -> t < now);

        Iterator<Warning> it = WARNINGS.iterator();
        while (it.hasNext()) {
            Warning w = it.next();
            // Warnings not yet due stay queued; due ones are removed whether or not a use is
            // credited.
            if (w.checkAt > now) continue;
            it.remove();
            ServerPlayer p = server.getPlayerList().getPlayer(w.player);
            // The use is credited only if the warned player is still online, alive and knows the
            // skill.
            if (p != null && p.isAlive() && knows(p, Skill.MALICE_PERCEPTION))
                use(p, Skill.MALICE_PERCEPTION, 1);
        }
    }

    private static void refresh(ServerPlayer player) {
        // Strengthen
        boolean strong = knows(player, Skill.STRENGTHEN);
        boolean steel = strong && tier(player, Skill.STRENGTHEN) >= 1;
        int r = strong ? rank(player, Skill.STRENGTHEN) : 0;
        // Attack damage grows by 10% of the total, or 20% with the tier-1 look, plus 2.5% per
        // rank; the tier-1 look at rank 2 gives +25%.
        modifier(player, Attributes.ATTACK_DAMAGE, STRENGTH_ID,
                strong ? (steel ? 0.20 : 0.10) + 0.025 * r : 0.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // Knockback resistance is 0.20 plus 0.05 per rank.
        modifier(player, Attributes.KNOCKBACK_RESISTANCE, STRENGTH_KB_ID,
                strong ? 0.20 + 0.05 * r : 0.0, AttributeModifier.Operation.ADD_VALUE);
        // The tier-1 look also adds 10% of base attack speed.
        modifier(player, Attributes.ATTACK_SPEED, STRENGTH_SPEED_ID,
                steel ? 0.10 : 0.0, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // Armour: whichever of the two scales asks more answers, never a stack.
        double armor = 0.0;
        // Scale Armor gives 2 armor, or 4 at tier 1, plus 0.5 per rank.
        if (knows(player, Skill.SCALE_ARMOR))
            armor = (tier(player, Skill.SCALE_ARMOR) >= 1 ? 4 : 2) + 0.5 * rank(player, Skill.SCALE_ARMOR);
        // Dragon Scales gives 3 plus 0.5 per rank; only the larger value is applied. Scale Armor
        // at tier 1 and rank 2 gives 5 and Dragon Scales at rank 2 gives 4, so 5 applies.
        if (knows(player, Skill.DRAGON_SCALES))
            armor = Math.max(armor, 3.0 + 0.5 * rank(player, Skill.DRAGON_SCALES));
        // Every modifier here gets 0 when its skill is unknown, which removes it, so a lost
        // skill's bonus disappears at the next refresh.
        modifier(player, Attributes.ARMOR, SCALES_ID, armor, AttributeModifier.Operation.ADD_VALUE);
        // Scale Armor: movement easier, swimming better.
        boolean webbed = knows(player, Skill.SCALE_ARMOR);
        modifier(player, Attributes.MOVEMENT_EFFICIENCY, SCALES_MOVE_ID,
                webbed ? 1.0 : 0.0, AttributeModifier.Operation.ADD_VALUE);
        modifier(player, Attributes.WATER_MOVEMENT_EFFICIENCY, SCALES_WATER_ID,
                webbed ? 0.35 : 0.0, AttributeModifier.Operation.ADD_VALUE);
        // Armor Fusion's toughness equals the number of worn armor pieces, from 0 to 4.
        modifier(player, Attributes.ARMOR_TOUGHNESS, FUSION_ID,
                knows(player, Skill.ARMOR_FUSION) ? worn(player) : 0.0, AttributeModifier.Operation.ADD_VALUE);
        modifier(player, Attributes.ARMOR_TOUGHNESS, EXO_ID,
                knows(player, Skill.EXOSKELETON) ? 1.0 : 0.0, AttributeModifier.Operation.ADD_VALUE);
    }

    /** Adds, updates or removes one passive's hold on one attribute. */
    private static void modifier(ServerPlayer player, Holder<Attribute> attribute, Identifier id,
                                 double amount, AttributeModifier.Operation op) {
        AttributeInstance instance = player.getAttribute(attribute);
        // An entity without this attribute is left alone.
        if (instance == null) return;
        if (amount == 0.0) {
            // A zero amount means the passive no longer applies, so any existing modifier is
            // removed.
            if (instance.hasModifier(id)) instance.removeModifier(id);
            return;
        }
        AttributeModifier current = instance.getModifier(id);
        // The modifier is replaced only when its amount changed. Transient modifiers are not saved
        // with the player, and the refresh puts them back each second.
        if (current == null || current.amount() != amount)
            instance.addOrUpdateTransientModifier(new AttributeModifier(id, amount, op));
    }

    private static int worn(Player player) {
        int n = 0;
        // Counts non-empty stacks in the four armor slots, ignoring durability.
        for (EquipmentSlot slot : ARMOR) if (!player.getItemBySlot(slot).isEmpty()) n++;
        return n;
    }

    // ------------------------------------------------------------------ regeneration

    private static void regenerate(ServerPlayer player, long now) {
        if (!knows(player, Skill.SELF_REGENERATION)) return;
        UUID id = player.getUUID();
        int food = player.getFoodData().getFoodLevel();
        // The food level is tracked before the full-health exit, so eating is noticed even while
        // healthy.
        Integer before = FOOD.put(id, food);
        if (before != null && food > before) ATE_AT.put(id, now);
        if (player.getHealth() >= player.getMaxHealth()) return;

        int tier = tier(player, Skill.SELF_REGENERATION);
        // Quiet means at least 60 ticks since the last hurt; a player never hurt this server life
        // counts from time 0 and is quiet.
        boolean quiet = now - LAST_HURT.getOrDefault(id, 0L) >= 60L;
        if (!quiet && tier < 1) return; // the base look sleeps in combat; the better one doesn't
        // Tier 1 or higher heals every 10 ticks when quiet and every 20 in combat; tier 0 heals
        // every 20 ticks and only when quiet.
        int interval = (tier >= 1 && quiet) ? 10 : 20;
        // Within 200 ticks of eating, Iron Stomach halves the interval, from 10 to 5 or from 20 to
        // 10. The -1000 default keeps the window closed for a player never seen eating.
        if (Reincarnation.has(player, Species.Perk.IRON_STOMACH)
                && now - ATE_AT.getOrDefault(id, -1000L) < 200L) interval /= 2;
        // Adding the entity id spreads players' heals over different ticks.
        if ((now + player.getId()) % interval != 0L) return;

        float cost = tier >= 1 ? 1.5f : 2.0f;
        boolean free = player.getAbilities().instabuild;
        float mp = Skills.magicules(player);
        // Each heal costs 1.5 magicules at tier 1 or higher and 2 below that; players with
        // instabuild pay nothing.
        if (!free && mp < cost) return;
        // The heal amount comes from Mastery.support at the current mastery rank.
        float heal = Mastery.support(rank(player, Skill.SELF_REGENERATION));
        player.heal(heal);
        if (!free) player.setAttached(Skills.MAGICULES, mp - cost);
        use(player, Skill.SELF_REGENERATION, 1);
        if (throttle(player, "regen", 40))
            cue(player, FX_REGEN, player, null, player.position(), Skill.SELF_REGENERATION.color, 24, tier);
    }

    // ------------------------------------------------------------------ malice perception

    private static void malice(ServerPlayer player, long now) {
        if (!knows(player, Skill.MALICE_PERCEPTION)) return;
        Set<Integer> dangers = DANGERS.computeIfAbsent(player.getUUID(), u -> new HashSet<>());
        Set<Integer> still = new HashSet<>();
        // The reach is 24 blocks plus 2 per rank.
        double range = 24 + 2 * rank(player, Skill.MALICE_PERCEPTION);
        for (Mob mob : player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(range),
                m -> m.getTarget() == player && m.isAlive())) {
            // The box search is trimmed to a true sphere of that radius.
            if (mob.distanceToSqr(player) > range * range) continue;
            // && binds tighter than ||: a ranged mob is dangerous while using an item, and a
            // creeper while swelling within 10 blocks.
            boolean danger = mob instanceof RangedAttackMob && mob.isUsingItem()
                    || mob instanceof Creeper creeper && creeper.getSwellDir() > 0 && creeper.distanceToSqr(player) < 10 * 10;
            if (danger) {
                still.add(mob.getId());
                // Only a mob's first dangerous scan sends true and queues a warning, checked 60
                // ticks later.
                if (dangers.add(mob.getId())) {
                    ServerPlayNetworking.send(player, new MaliceS2C(mob.getId(), true));
                    WARNINGS.add(new Warning(player.getUUID(), now + 60L));
                }
            } else if (((now / 5L) + mob.getId()) % 4L == 0L)
                ServerPlayNetworking.send(player, new MaliceS2C(mob.getId(), false));
        }
        // Ids no longer dangerous are dropped, so the same mob is warned again if it turns
        // dangerous later.
        dangers.retainAll(still);
    }

    // ------------------------------------------------------------------ armor fusion

    /** Armor Fusion undoes durability lost by the armour pieces the player keeps wearing. */
    private static void fuseArmor(ServerPlayer player) {
        ItemStack[] seen = FUSED.computeIfAbsent(player.getUUID(), u -> new ItemStack[ARMOR.length]);
        int[] damage = FUSED_DAMAGE.computeIfAbsent(player.getUUID(), u -> new int[ARMOR.length]);
        for (int i = 0; i < ARMOR.length; i++) {
            ItemStack stack = player.getItemBySlot(ARMOR[i]);
            // Repair needs the very same stack object, compared by identity, still in the slot. A
            // swapped-in piece only records a new baseline and gets no repair for damage taken
            // before it was worn.
            if (stack == seen[i] && stack.isDamageableItem() && stack.getDamageValue() > damage[i])
                stack.setDamageValue(damage[i]);
            seen[i] = stack;
            // Empty slots record 0.
            damage[i] = stack.isEmpty() ? 0 : stack.getDamageValue();
        }
    }

    /** Dragon Skin: worn armour mends itself, a point every few seconds. */
    private static void dragonSkin(ServerPlayer player, long now) {
        boolean skin = knows(player, Skill.SCALE_ARMOR) && tier(player, Skill.SCALE_ARMOR) >= 2
                || knows(player, Skill.DRAGON_SCALES) && tier(player, Skill.DRAGON_SCALES) >= 1;
        // Called once a second, this passes only when the second count is a multiple of five, so
        // each damaged worn piece mends one point every 5 seconds.
        if (!skin || (now / 20L) % 5L != 0L) return;
        for (EquipmentSlot slot : ARMOR) {
            ItemStack stack = player.getItemBySlot(slot);
            if (stack.isDamageableItem() && stack.getDamageValue() > 0)
                stack.setDamageValue(stack.getDamageValue() - 1);
        }
    }

    // ------------------------------------------------------------------ pack bond

    /** Owned tamed animals and allies within 24 blocks. */
    private static List<LivingEntity> pack(ServerPlayer player) {
        // The search area is a box grown 24 blocks around the player, not a sphere.
        return player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(24),
                e -> e != player && e.isAlive() && (e instanceof TamableAnimal pet && pet.isOwnedBy(player)
                        || Summons.isAlly(player, e)));
    }

    private static void packBond(ServerPlayer player) {
        if (!knows(player, Skill.PACK_BOND)) {
            PACK.remove(player.getUUID());
            return;
        }
        List<LivingEntity> pack = pack(player);
        // This count feeds Pack Bond's damage bonus in modifyDamage and its use check in
        // afterDamage.
        PACK.put(player.getUUID(), pack.size());
        // Only effects the player currently has are shared.
        for (Holder<MobEffect> effect : List.of(MobEffects.STRENGTH, MobEffects.SPEED)) {
            MobEffectInstance mine = player.getEffect(effect);
            if (mine == null) continue;
            for (LivingEntity member : pack)
                member.addEffect(new MobEffectInstance(effect, Math.min(mine.getDuration(), 60), mine.getAmplifier()), player);
        }
    }

    // ------------------------------------------------------------------ ultra sense

    private static void senses(ServerPlayer player) {
        // Ultra Sense: every hidden entity newly found in range is a mastery use.
        if (knows(player, Skill.ULTRA_SENSE)) {
            // This is part of a once-a-second sweep. Heat Source Perception and Ultra Smell each
            // count at most one use per sweep, and only while sneaking. Ultra Smell's window of 20
            // ticks in every 100 catches exactly one sweep in five.
            double range = ultraSenseRange(player);
            Set<Integer> found = FOUND.computeIfAbsent(player.getUUID(), u -> new HashSet<>());
            Set<Integer> now = new HashSet<>();
            for (LivingEntity e : player.level().getEntitiesOfClass(LivingEntity.class,
                    player.getBoundingBox().inflate(range),
                    e -> e != player && e.isAlive() && hidden(e) && e.distanceToSqr(player) < range * range)) {
                now.add(e.getId());
                // Only entities not found on the previous sweep count a use.
                if (!found.contains(e.getId())) use(player, Skill.ULTRA_SENSE, 1);
            }
            // The found set is replaced with this sweep's result, so an entity that leaves range
            // and returns counts again.
            found.clear();
            found.addAll(now);
        }
        // The two readings below only count while the player is sneaking.
        if (!player.isShiftKeyDown()) return;
        // Heat Source Perception: any warm entity within 20 blocks.
        if (knows(player, Skill.HEAT_SOURCE_PERCEPTION)
                && !player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(20),
                e -> e != player && warm(e)).isEmpty())
            use(player, Skill.HEAT_SOURCE_PERCEPTION, 1);
        // Ultra Smell: only during one second in five.
        if (knows(player, Skill.ULTRA_SMELL) && player.level().getGameTime() % 100L < 20L
                && !player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(32),
                e -> e != player && e.isAlive()).isEmpty())
            use(player, Skill.ULTRA_SMELL, 1);
    }

    /** The radius Ultra Sense reads at. */
    public static double ultraSenseRange(Player player) {
        // The radius is 16 plus 4 per rank, giving 32 at rank 4.
        return 16 + 4 * rank(player, Skill.ULTRA_SENSE);
    }

    /** Invisible, or hidden by StealthSync. */
    public static boolean hidden(Entity e) {
        // An entity is hidden if it is invisible or StealthSync reports it.
        return e.isInvisible() || StealthSync.is(e);
    }

    /** A living thing warm enough to read: alive, not undead, not meant for the cold. */
    public static boolean warm(Entity e) {
        // Undead entity types, freeze-immune types and entities with the Undead perk never count
        // as warm.
        return e instanceof LivingEntity living && living.isAlive()
                && !e.is(EntityTypeTags.UNDEAD)
                && !e.is(EntityTypeTags.FREEZE_IMMUNE_ENTITY_TYPES)
                && !Reincarnation.has(e, Species.Perk.UNDEAD);
    }

    // ------------------------------------------------------------------ bleeding

    private static void bleed(MinecraftServer server, long now) {
        // Runs every 20 ticks, so a bleeding target takes 1 damage a second until its timer ends.
        Iterator<Map.Entry<UUID, Bleed>> it = BLEEDING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Bleed> entry = it.next();
            Bleed bleed = entry.getValue();
            ServerPlayer attacker = server.getPlayerList().getPlayer(bleed.attacker);
            // A bleed ends once its time has passed or its attacker is offline.
            if (bleed.until < now || attacker == null) {
                it.remove();
                continue;
            }
            // The target is looked up in the attacker's level, so a target in another dimension is
            // dropped.
            Entity e = attacker.level().getEntity(entry.getKey());
            if (!(e instanceof LivingEntity living) || !living.isAlive()) {
                it.remove();
                continue;
            }
            Hurts.letThrough(living);
            // The damage is credited to the attacker as a Talon Hands skill source.
            living.hurtServer((ServerLevel) attacker.level(), SkillFx.source(attacker, Skill.TALON_HANDS), 1.0f);
        }
    }

    // ------------------------------------------------------------------ the cue language
    //
    // Every passive leaves a small, visible mark of its own, throttled per player and key.

    /** Somewhere on the struck body's near side — where the blow could actually have landed. */
    private static Vec3 hitPoint(LivingEntity struck, Entity striker) {
        // Aims from the striker's eyes.
        return hitPoint(struck, striker.getEyePosition());
    }

    private static Vec3 hitPoint(LivingEntity struck, Vec3 from) {
        // Uses 55% of body height as the vertical centre.
        Vec3 mid = struck.position().add(0, struck.getBbHeight() * 0.55, 0);
        Vec3 to = from.subtract(mid);
        Vec3 flat = new Vec3(to.x, 0, to.z);
        // Steps 55% of the body width toward the source horizontally, so a width of 0.6 puts the
        // point 0.33 blocks out. A source straight above or below gives no direction, and the
        // centre is used instead.
        return flat.lengthSqr() < 1.0e-6 ? mid : mid.add(flat.normalize().scale(struck.getBbWidth() * 0.55));
    }

    private static boolean throttle(ServerPlayer player, String key, int ticks) {
        long now = player.level().getGameTime();
        String k = player.getUUID() + key;
        Long last = CUE_AT.get(k);
        // Within the window the cue is skipped; otherwise the time is recorded and the cue
        // allowed.
        if (last != null && now - last < ticks) return false;
        CUE_AT.put(k, now);
        // Crossing 4096 keys clears every player's throttles at once, so cues may briefly appear
        // more often.
        if (CUE_AT.size() > 4096) CUE_AT.clear();
        return true;
    }

    /** Sends one passive cue effect. */
    private static void cue(ServerPlayer from, int look, @Nullable Entity entity, @Nullable Entity target,
                            Vec3 pos, int color, int life, double size) {
        // entity ties the effect to a body, and target gives thread effects their far end; size
        // and life pass through unchanged.
        Vfx.at(from.level(), Vfx.Kind.PASSIVE, pos).param(look).entity(entity).target(target)
                .color(color).life(life).size(size).send();
    }
}
