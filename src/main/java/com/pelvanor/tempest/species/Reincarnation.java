package com.pelvanor.tempest.species;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.serialization.Codec;
import com.pelvanor.tempest.LegacyIds;
import com.pelvanor.tempest.ModSounds;
import com.pelvanor.tempest.RespawnEvents;
import com.pelvanor.tempest.SlimeForm;
import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.config.CarryOver;
import com.pelvanor.tempest.config.DeathRules;
import com.pelvanor.tempest.skill.Buffs;
import com.pelvanor.tempest.skill.MagiculeFlow;
import com.pelvanor.tempest.skill.SkillMovesB;
import com.pelvanor.tempest.skill.Skill;
import com.pelvanor.tempest.skill.SkillBurn;
import com.pelvanor.tempest.skill.SkillDamageSource;
import com.pelvanor.tempest.skill.SkillEffects;
import com.pelvanor.tempest.skill.Skills;
import com.pelvanor.tempest.skill.Summons;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityCombatEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionCheck;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * Everything about being a reborn: the reincarnation itself, the body it
 * brings, and the passives it grants.
 *
 * <p>The choice is <b>stored on the player</b>, server-side — the
 * client never decides what it is reincarnated as, and getting shown
 * the screen again is just the server being willing to take an answer again.
 */
public final class Reincarnation {
    /// - attachments -------------------------------------------------------

    /**
     * Which {@link Species} this player is a reincarnation of, by id,
     * absent until they choose (and again after a reset).
     */
    public static final AttachmentType<String> ATTACHMENT = AttachmentRegistry.create(
            PelvanorTempest.id("species"),
            b -> b.persistent(Codec.STRING)
                    .copyOnDeath()
                    .syncWith(ByteBufCodecs.STRING_UTF8, AttachmentSyncPredicate.all())
    );

    /**
     * The player's gender — "male" / "female" / "nonbinary", and absent until
     * they say.
     *
     * <p>It only changes how the player's form is named; which body runs, and what
     * it can do, are settled by {@link #ATTACHMENT}.
     */
    public static final AttachmentType<String> GENDER = AttachmentRegistry.create(
            PelvanorTempest.id("gender"),
            b -> b.persistent(Codec.STRING)
                    .copyOnDeath()
                    .syncWith(ByteBufCodecs.STRING_UTF8, AttachmentSyncPredicate.all())
    );

    /**
     * The look this player chose, as an index shared by every species — or absent,
     * drawing the default.
     */
    public static final AttachmentType<Integer> LOOK = AttachmentRegistry.create(
            PelvanorTempest.id("look"),
            b -> b.persistent(Codec.INT)
                    .copyOnDeath()
                    .syncWith(ByteBufCodecs.VAR_INT, AttachmentSyncPredicate.all())
    );

    /**
     * The highest look index {@link #setLook} will store; hair and body type share the cap.
     */
    public static final int MAX_LOOK = 15;

    /**
     * The hair this player picked — an index, or absent drawing the default.
     * Stored on the player and shared across species, like the look.
     */
    public static final AttachmentType<Integer> HAIR = AttachmentRegistry.create(
            PelvanorTempest.id("hair"),
            b -> b.persistent(Codec.INT)
                    .copyOnDeath()
                    .syncWith(ByteBufCodecs.VAR_INT, AttachmentSyncPredicate.all())
    );

    /**
     * The body type this player picked — an index, or absent drawing the default.
     */
    public static final AttachmentType<Integer> BODY_TYPE = AttachmentRegistry.create(
            PelvanorTempest.id("type"),
            b -> b.persistent(Codec.INT)
                    .copyOnDeath()
                    .syncWith(ByteBufCodecs.VAR_INT, AttachmentSyncPredicate.all())
    );

    /**
     * Id of the transient (not persisted) night-hunter speed modifier.
     */
    private static final Identifier NIGHT_HUNTER = PelvanorTempest.id("species/night_hunter");

    /**  Vanilla fly speed, restored whenever a form no longer flies. */
    private static final float DEFAULT_FLY_SPEED = 0.05F;

    /**  Food exhaustion spent per tick of flight. */
    private static final float FLIGHT_EXHAUSTION = 0.02F;

    /**  The Tempest Wolf's body. */
    public static final EntityDimensions WOLF_DIMENSIONS
            = EntityDimensions.scalable(0.9F, 1.1F).withEyeHeight(0.95F);

    /** The picker's two axes, in {@link PickC2S}'s {@code kind}: hair and body type
     *  are different customisations, so they save to different places. */
    public static final int PICK_HAIR = 0;
    /**
     * These numbers travel in PickC2S, so client and server must agree on them.
     */
    public static final int PICK_TYPE = 1;

    private Reincarnation() {
    }

    /**
     * The collision box a player is wearing, or {@code null} to take the vanilla pose's.
     */
    public static @Nullable EntityDimensions bodyDimensions(Entity entity, Pose pose) {
        // Sleeping keeps the vanilla sleeping box in every form.
        if (pose == Pose.SLEEPING) {
            return null;
        }
        // Checked ahead of the species, so the slime box wins whenever the slime flag is set.
        if (SlimeForm.isSlime(entity)) {
            return SlimeForm.DIMENSIONS;
        }

        // Only the Tempest Wolf has its own box. Every other species, and a player without one,
        // keeps vanilla dimensions.
        return species(entity) == Species.TEMPEST_WOLF ? WOLF_DIMENSIONS : null;
    }

    @Nullable
    public static Species species(@Nullable Entity entity) {
        // Anything that is not a player always reads as having no species.
        return entity instanceof Player player ? Species.byId(player.getAttached(ATTACHMENT)) : null;
    }

    /// Who the player is, or {@code null} unless they have {@linkplain Gender said}.
    @Nullable
    public static Gender gender(@Nullable Entity entity) {
        return entity instanceof Player player ? Gender.byId(player.getAttached(GENDER)) : null;
    }

    /// The player's chosen look, as an index; {@code 0} — the default — when they have not said.
    public static int look(@Nullable Entity entity) {
        // Clamped on read as well as on write, so a stored 40 reads as 15 and a stored -3 reads as
        // 0.
        Integer look = entity instanceof Player player ? player.getAttached(LOOK) : null;

        return look == null ? 0 : Math.clamp(look, 0, MAX_LOOK);
    }

    /** The player's hair, as an index; {@code 0} — the default — when they have not said.
     *  Clamped to {@link #MAX_LOOK}: an attachment persists whatever it is handed, and the
     *  number is an index into a table. */
    public static int hair(@Nullable Entity entity) {
        return pick(entity, HAIR);
    }

    /** The player's body type — the same shape of read as {@link #hair}, and across the same cap. */
    public static int type(@Nullable Entity entity) {
        return pick(entity, BODY_TYPE);
    }

    /**
     * The shared read behind hair and type, with the same absent-means-0 rule and the same clamp
     * as the look.
     */
    private static int pick(@Nullable Entity entity, AttachmentType<Integer> what) {
        Integer v = entity instanceof Player player ? player.getAttached(what) : null;

        return v == null ? 0 : Math.clamp(v, 0, MAX_LOOK);
    }

    /// Whether the player has this perk <b>right now</b> — read against the
    /// current tier, so the perks come with growth.
    public static boolean has(@Nullable Entity entity, Species.Perk perk) {
        Species species = species(entity);

        // A player without a species has no perks; otherwise the perk must be in the current
        // tier's list.
        return species != null && Evolution.perks(species, Evolution.tier(entity)).contains(perk);
    }

    /// - wiring ------------------------------------------------------------

    /**
     * Registers runtime behaviour: the payloads, the choice UI, keeping the body,
     * the perks and the command. Attachments are declared statically by
     * {@link #ATTACHMENT} and friends.
     */
    public static void register() {
        // Each payload type has to be registered with its codec, for the direction it travels,
        // before it can be sent or received.
        PayloadTypeRegistry.clientboundPlay().register(OpenScreenS2C.TYPE, OpenScreenS2C.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(RebirthS2C.TYPE, RebirthS2C.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(IllusionS2C.TYPE, IllusionS2C.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ChooseC2S.TYPE, ChooseC2S.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(GenderC2S.TYPE, GenderC2S.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(LookC2S.TYPE, LookC2S.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(PickC2S.TYPE, PickC2S.CODEC);

        // the player saying how they would like to be spoken of; unknown ids are ignored
        ServerPlayNetworking.registerGlobalReceiver(GenderC2S.TYPE, (payload, ctx) -> {
            Gender gender = Gender.byId(payload.gender());

            if (gender != null) {
                ctx.player().setAttached(GENDER, gender.id);
            }
        });

        // the player choosing what they look like. Accepted without a
        // `species(player) == null` gate: the look belongs to the player rather than the form.
        // `setLook` clamps, so a hostile packet cannot store an out-of-range index.
        ServerPlayNetworking.registerGlobalReceiver(LookC2S.TYPE, (payload, ctx) -> {
            setLook(ctx.player(), payload.look());
        });

        // hair and body type — one handler, because the payload carries the axis
        ServerPlayNetworking.registerGlobalReceiver(PickC2S.TYPE, (payload, ctx) -> {
            // Any other kind is dropped without a reply.
            if (payload.kind() == PICK_HAIR) {
                setPick(ctx.player(), HAIR, payload.value());
            } else if (payload.kind() == Reincarnation.PICK_TYPE) {
                setPick(ctx.player(), BODY_TYPE, payload.value());
            }
        });

        // the choice. Accepted only before one is made — otherwise reincarnation
        // could be repeated at will
        ServerPlayNetworking.registerGlobalReceiver(ChooseC2S.TYPE, (payload, ctx) -> {
            if (species(ctx.player()) == null) {
                // An unknown id gives null here. However mayChoose answers, reincarnate does
                // nothing with null.
                Species chosen = Species.byId(payload.species());

                // the server must not grant what the rules forbid, because a malicious client will ask
                if (!DeathRules.mayChoose(ctx.player(), chosen)) {
                    return;
                }

                Reincarnation.reincarnate(ctx.player(), chosen);
            }
        });

        // The species check runs last, after both migrations, so it sees the data as they leave
        // it.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            CarryOver.onJoin(handler.player);

            LegacyIds.migrate(handler.player);

            Evolution.migrate(handler.player);

            // a player without a species is asked for one
            if (species(handler.player) == null) {
                sender.sendPacket(OpenScreenS2C.INSTANCE);
            }
        });

        // respawn: rebuild the body; after a real death, come back at full health
        RespawnEvents.afterRespawn((oldPlayer, newPlayer, alive) -> {
            // Attachments are copyOnDeath, so the new player already carries the species and tier
            // when the body is rebuilt. Health is set only after this, so getMaxHealth already
            // includes the trait modifiers.
            applyBody(newPlayer);

            if (!alive) {
                newPlayer.setHealth(newPlayer.getMaxHealth());
            }
        });

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                tick(player);
            }
        });

        // the species Illusion dodge first, then skill effects; either one can cancel the damage
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(
                (entity, source, amount) -> allowDamage(entity, source, amount) && SkillEffects.allowDamage(entity, source, amount)
        );
        ServerLivingEntityEvents.AFTER_DAMAGE.register(Reincarnation::afterDamage);

        ServerEntityCombatEvents.AFTER_KILLED_OTHER_ENTITY
                .register((level, killer, killed, source) -> {
                    // Checked first, so a summoned kill neither feeds Soul Eater nor grows the
                    // killer.
                    if (Summons.isSummoned(killed)) {
                        return; // a summoned creature gives nothing
                    }

                    // Soul Eater feeds on the kill
                    if (killer instanceof ServerPlayer player && has(player, Species.Perk.SOUL_EATER)) {
                        player.getFoodData().eat(2, 0.4F);
                        level.playSound(null, killed.getX(), killed.getY(), killed.getZ(),
                                ModSounds.SOUL_DRAWN, SoundSource.PLAYERS, 1.0F, 1.0F
                        );
                    }

                    // kills grow the killer
                    if (killer instanceof ServerPlayer player) {
                        // A player's own kill counts in full. A tamed companion's kill goes to its
                        // owner, scaled by the pet share.
                        Evolution.gainFrom(player, killed, 1.0D);
                    } else if (killer instanceof OwnableEntity pet && pet.getOwner() instanceof ServerPlayer owner) {
                        // a companion's kills, thinned
                        Evolution.gainFrom(owner, killed, EpScale.GAIN.petShare());
                    }
                });

        Evolution.register();

        CommandRegistrationCallback.EVENT.register(
                (dispatcher, access, environment) -> registerCommand(dispatcher)
        );
    }

    /**
     * Commits a choice: stores it, puts a tier-zero body on, and tells the
     * world about it. {@code species} {@code null} does nothing.
     */
    public static void reincarnate(ServerPlayer player, @Nullable Species species) {
        // Null does nothing, so an unknown id or a refused choice leaves the player untouched.
        if (species == null) {
            return;
        }

        // Order matters. The species, slime flag, tier and EP are all written before rebuildBody,
        // so the body is built for the new species at tier 0. Health is filled after it, so the
        // new maximum is the one used.
        player.setAttached(ATTACHMENT, species.id);

        // a Slime starts out in its slime form
        player.setAttached(SlimeForm.ATTACHMENT, species == Species.SLIME);

        // a reincarnation begins the life: back to the first tier of the new body
        player.setAttached(Evolution.TIER, 0);
        player.setAttached(Evolution.EP, Evolution.startingEp(species));
        Evolution.markCurrent(player);
        rebuildBody(player);

        // the skills start over with the new body
        Skills.reset(player);

        // a fresh body, not an inherited half-empty one
        player.setHealth(player.getMaxHealth());

        // A null player plays the sound to everyone nearby, this player included.
        player.level().playSound(
                null,
                player.getX(),
                player.getY(),
                player.getZ(),
                PelvanorTempest.SOUND_REINCARNATE,
                SoundSource.PLAYERS,
                1.0F,
                1.0F
        );

        // the effect is shown to the player and to everyone watching them
        RebirthS2C effect = new RebirthS2C(player.getId());

        ServerPlayNetworking.send(player, effect);

        // The self check guarantees the player gets exactly one copy, since it was already sent
        // above.
        for (ServerPlayer other : PlayerLookup.tracking(player)) {
            if (other != player) {
                ServerPlayNetworking.send(other, effect);
            }
        }

        player.sendSystemMessage(
                Component.translatable(
                        "species.pelvanor_tempest.reborn",
                        player.getDisplayName(),
                        Evolution.formWithLine(species, 0, gender(player)).withColor(species.color)
                ).withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC)
        );

        // Shown only when the tier-0 form of the species already flies.
        if (Evolution.flies(species, 0)) {
            player.sendSystemMessage(
                    Component.translatable("species.pelvanor_tempest.hint.flight").withStyle(ChatFormatting.GRAY)
            );
        }

        if (species == Species.SLIME) {
            player.sendSystemMessage(
                    Component.translatable("species.pelvanor_tempest.hint.slime", Component.keybind("key.pelvanor_tempest.slime_form"))
                            .withStyle(ChatFormatting.GRAY)
            );
            player.sendSystemMessage(
                    Component.translatable("species.pelvanor_tempest.hint.predator").withStyle(ChatFormatting.GRAY)
            );
        }

        player.sendSystemMessage(
                Component.translatable(
                        "species.pelvanor_tempest.hint.skills",
                        Component.keybind("key.pelvanor_tempest.skill_1"),
                        Component.keybind("key.pelvanor_tempest.species")
                ).withStyle(ChatFormatting.GRAY)
        );
    }

    /// Stores a look, clamped to the slots present.
    public static void setLook(ServerPlayer player, int look) {
        // 20 stores 15, and -1 or 0 clears the attachment.
        int clamped = Math.clamp(look, 0, MAX_LOOK);

        // 0 is "no choice", and an absent attachment reads the same way — clearing it keeps the
        // data to one spelling of the default, and the common case no bytes at all
        if (clamped == 0) {
            player.removeAttached(LOOK);
        } else {
            player.setAttached(LOOK, clamped);
        }
    }

    /** Stores a hair or a body type, clamped to the slots present — the same as {@link #setLook}. */
    public static void setPick(ServerPlayer player, AttachmentType<Integer> what, int value) {
        // The same rule as setLook: 0 or less clears the attachment, and anything above MAX_LOOK
        // stores MAX_LOOK.
        int clamped = Math.clamp(value, 0, MAX_LOOK);

        if (clamped == 0) {
            player.removeAttached(what);
        } else {
            player.setAttached(what, clamped);
        }
    }

    /**
     * Takes the life away: back to no species, tier, energy, loadout or magicules,
     * and {@link OpenScreenS2C opens the screen} again.
     */
    public static void reset(ServerPlayer player) {
        // the channel must end first: it belongs to the life being taken away
        Skills.cancelChannel(player);

        // Gender, look, hair and body type are left in place: they belong to the player, not to
        // the life being ended.
        player.removeAttached(ATTACHMENT);
        player.removeAttached(Evolution.TIER);
        player.removeAttached(Evolution.EP);
        player.removeAttached(Skills.LOADOUT);
        player.removeAttached(Skills.MAGICULES);
        // Set to false rather than removed; isSlime reads false for both.
        player.setAttached(SlimeForm.ATTACHMENT, false);

        // With the species removed, this strips every species modifier and takes flight away.
        rebuildBody(player);

        ServerPlayNetworking.send(player, OpenScreenS2C.INSTANCE);
    }

    /**
     * Each clock below keys off the player's own tickCount, so different players run on different
     * phases.
     */
    private static void tick(ServerPlayer player) {
        Species species = species(player);

        // Runs before the species check, so a player who just lost their species still has old
        // traits and flight stripped on the next tick.
        applyBody(player);

        // the passives serve the species, and a player without one has none
        if (species == null) {
            return;
        }

        // flight costs food, paid on the server
        Abilities abilities = player.getAbilities();

        // Creative and spectator flight is free.
        if (abilities.flying && !player.isCreative() && !player.isSpectator()) {
            player.causeFoodExhaustion(FLIGHT_EXHAUSTION);
        }

        int age = player.tickCount;
        var level = player.level();

        // EP training runs on its own interval, independent of the perk clocks.
        if (age % EpScale.TRAINING.intervalTicks() == 0) {
            Evolution.train(player);
        }

        // the passives, on their own clock
        if (age % 10 == 0) {
            boolean sunlit = inSunlight(player);

            // Day-Night Inversion suppresses the sun penalty while it is active.
            if (has(player, Species.Perk.SUN_WEAKNESS) && sunlit
                    && !Buffs.active(player, Skill.DAY_NIGHT_INVERSION)
            ) {
                effect(player, MobEffects.WEAKNESS, 40, 0, true);

                if (species == Species.VAMPIRE) {
                    effect(player, MobEffects.SLOWNESS, 40, 0, true);
                }
            }

            // the beast's rage comes out at or below 40% health
            if (has(player, Species.Perk.BEAST_RAGE) && player.getHealth() <= player.getMaxHealth() * 0.4F) {
                effect(player, MobEffects.STRENGTH, 30, 0, true);
                effect(player, MobEffects.SPEED, 30, 0, true);
            }

            if (has(player, Species.Perk.AQUATIC) && player.isInWater()) {
                effect(player, MobEffects.DOLPHINS_GRACE, 30, 0, false);
            }

            if (has(player, Species.Perk.COLD_BLOODED) && isCold(player)) {
                effect(player, MobEffects.SLOWNESS, 40, 0, true);
            }

            // sunlight heals and feeds a plant
            if (has(player, Species.Perk.PHOTOSYNTHESIS) && sunlit && age % 40 == 0) {
                if (player.getHealth() < player.getMaxHealth()) {
                    player.heal(1.0F);
                }

                if (player.getFoodData().needsFood()) {
                    player.getFoodData().eat(1, 0.3F);
                }
            }
        }

        // darkness, kept as a speed modifier rather than an effect
        if (age % 5 == 0) {
            AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
            boolean dark = has(player, Species.Perk.NIGHT_HUNTER) && level.getMaxLocalRawBrightness(
                    BlockPos.containing(player.getX(), player.getEyeY(), player.getZ())
            ) < 8;

            if (speed != null && dark != speed.hasModifier(NIGHT_HUNTER)) {
                if (dark) {
                    // ADD_MULTIPLIED_BASE adds 25% of the base speed; on the player base of 0.1
                    // that is +0.025. It is transient, so it is never saved and is rebuilt from
                    // light after a reload.
                    speed.addTransientModifier(
                            new AttributeModifier(NIGHT_HUNTER, 0.25, AttributeModifier.Operation.ADD_MULTIPLIED_BASE)
                    );
                } else {
                    speed.removeModifier(NIGHT_HUNTER);
                }
            }
        }
    }

    private static void effect(ServerPlayer player, Holder<MobEffect> effect, int ticks, int amplifier, boolean showIcon) {
        // Ambient, with no particles; only the icon is up to the caller.
        player.addEffect(new MobEffectInstance(effect, ticks, amplifier, true, false, showIcon));
    }

    private static boolean inSunlight(ServerPlayer player) {
        var level = player.level();
        BlockPos head = BlockPos.containing(player.getX(), player.getEyeY(), player.getZ());

        // The sky must be bright and seen from the head, with the player not in water and no rain
        // falling there.
        return level.isBrightOutside() && !player.isInWater() && !level.isRainingAt(head) && level.canSeeSky(head);
    }

    private static boolean isCold(ServerPlayer player) {
        var pos = player.blockPosition();

        // Uses the biome at the feet, at the sea level of the current level.
        return player.level().getBiome(pos).value().coldEnoughToSnow(pos, player.level().getSeaLevel());
    }

    /**
     * Keeps the body in agreement with the player's form: sets or drops every
     * species' trait modifiers, refreshes dimensions only when something actually
     * changed, and grants or takes flight.
     *
     * <p>Runs every tick, so the common case — the same form as last tick — writes nothing.</p>
     */
    public static void applyBody(ServerPlayer player) {
        Species species = species(player);
        int tier = Evolution.tier(player);
        // captured before anything below can change it, so a body that grows can be fitted afterwards
        float scaleBefore = player.getScale();
        // Runs before the modifier loop; its result seeds changed.
        boolean changed = Evolution.applyTraits(player, species, tier);

        // every species' modifiers are kept or dropped here, so a previous form's never linger
        for (Species other : Species.values()) {
            boolean active = other == species;

            for (int i = 0; i < other.traits.size(); i++) {
                if (keepModifier(player, other.traits.get(i), other.modifierId(i), active)) {
                    changed = true;
                }
            }
        }

        // only a Slime may stay in slime form
        if (species != Species.SLIME && SlimeForm.isSlime(player)) {
            player.setAttached(SlimeForm.ATTACHMENT, false);

            changed = true;
        }

        // Runs after the flag is cleared, so it sees the corrected form.
        SlimeForm.applyBody(player);

        // a changed body may change size, so the hitbox follows; a body that grew is fitted into its space
        if (changed) {
            player.refreshDimensions();

            // The 0.0001 margin keeps float noise from counting as growth. Only a body that got
            // bigger is fitted into its space; a shrinking one just takes the smaller box.
            if (player.getScale() > scaleBefore + 0.0001F) {
                GrowthRoom.fit(player);
            }
        }

        if (!player.isCreative() && !player.isSpectator()) {
            Abilities abilities = player.getAbilities();

            // flight comes from the species' wings (while fed above six and carried) or from a skill
            boolean skillFlight = SkillMovesB.airborne(player);
            // Wing flight needs a species that flies at this tier, a food level above 6, and wings
            // that carry. Skill flight ignores food and wings, but still requires some species.
            boolean canFly = species != null
                    && ((Evolution.flies(species, tier)
                            && player.getFoodData().getFoodLevel() > 6
                            && MagiculeFlow.wingsCarry(player))
                    || skillFlight);

            // Skill flight takes its speed from the skill, given the wings' speed, or 0 when the
            // form has no wings. Wing flight uses the species speed, and no flight restores the
            // vanilla value.
            float flySpeed = canFly
                    ? skillFlight
                    ? SkillMovesB.airSpeed(player, Evolution.flies(species, tier) ? Evolution.flySpeed(species, tier) : 0.0F)
                    : Evolution.flySpeed(species, tier) : DEFAULT_FLY_SPEED;
            boolean dirty = false;

            // Flags are compared before they are written, so onUpdateAbilities, which resends the
            // abilities to the client, fires only on a real change.
            if (abilities.mayfly != canFly) {
                abilities.mayfly = canFly;

                if (!canFly) {
                    // losing the right to fly ends any flight in progress
                    abilities.flying = false;
                }

                dirty = true;
            }

            // An exact comparison is enough: the value is always set from the same computation.
            if (abilities.getFlyingSpeed() != flySpeed) {
                abilities.setFlyingSpeed(flySpeed);
                dirty = true;
            }

            if (dirty) {
                player.onUpdateAbilities();
            }
        } else if (player.getAbilities().getFlyingSpeed() != DEFAULT_FLY_SPEED) {
            player.getAbilities().setFlyingSpeed(DEFAULT_FLY_SPEED);
            player.onUpdateAbilities();
        }
    }

    /**
     * Puts one trait's modifier on, or takes it off — returning whether anything was done,
     * because the caller has to know.
     *
     * <p>The early returns keep a modifier that is already right from being rewritten
     * every tick, which would mark the attributes dirty and resend them each time.</p>
     */
    static boolean keepModifier(ServerPlayer player, Species.Trait trait, Identifier id, boolean active) {
        // A player without this attribute is skipped, and that does not count as a change.
        AttributeInstance instance = player.getAttribute(trait.attribute());

        if (instance == null) {
            return false; // the player has no such attribute
        }

        AttributeModifier have = instance.getModifier(id);

        if (active) {
            // Amount and operation are both compared, so a trait whose numbers changed is replaced
            // rather than kept. The modifier is permanent, so it is saved with the player.
            if (have != null && have.amount() == trait.amount() && have.operation() == trait.op()) {
                return false; // already wearing it
            }

            instance.addOrReplacePermanentModifier(
                    new AttributeModifier(id, trait.amount(), trait.op())
            );

            return true;
        }

        if (have == null) {
            return false; // nothing wears it
        }

        instance.removeModifier(id);

        return true;
    }

    /**
     * Strips every species modifier this mod put on the player, then rebuilds the body.
     *
     * <p>Only ours are touched, so modifiers from gear and other mods survive becoming something else.
     */
    static void rebuildBody(ServerPlayer player) {
        // Walks every registered attribute, not only the ones the species list names, so a
        // modifier left by a trait that no longer exists is still found. Only ids in this mod's
        // namespace under "species/" go; the night-hunter id matches that prefix too, so it is
        // stripped here and re-added by the tick once it is dark again.
        BuiltInRegistries.ATTRIBUTE.listElements().forEach(attribute -> {
            AttributeInstance instance = player.getAttribute(attribute);

            if (instance == null) {
                return;
            }

            // iterate a copy: removing from the live collection would break the iteration
            for (AttributeModifier modifier : List.copyOf(instance.getModifiers())) {
                Identifier id = modifier.id();

                if (id.getNamespace().equals("pelvanor_tempest") && id.getPath().startsWith("species/")) {
                    instance.removeModifier(id);
                }
            }
        });

        // Runs after the strip, so the current form's traits are put back from nothing. With no
        // species every trait stays off, and flight is taken away.
        applyBody(player);
    }

    /**
     * The Illusion perk: one in five hits from an entity is dodged, unless the damage
     * bypasses invulnerability.
     */
    private static boolean allowDamage(LivingEntity entity, DamageSource source, float amount) {
        if (entity instanceof ServerPlayer player && has(player, Species.Perk.ILLUSION)) {
            // Only damage with an entity behind it can be dodged. Damage tagged as bypassing
            // invulnerability always lands.
            if (source.getEntity() != null && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
                // nextFloat is uniform in [0, 1), so 80% of hits pass here and the remaining 20%
                // are dodged.
                if (player.getRandom().nextFloat() >= 0.2F) {
                    return true;
                }

                player.level().playSound(
                        null,
                        player.getX(),
                        player.getY(),
                        player.getZ(),
                        ModSounds.ILLUSION,
                        SoundSource.PLAYERS,
                        0.8F,
                        1.3F
                );

                // the dodge is shown to the player and to everyone watching them
                IllusionS2C effect = new IllusionS2C(player.getId());

                ServerPlayNetworking.send(player, effect);

                for (ServerPlayer other : PlayerLookup.tracking(player)) {
                    if (other != player) {
                        ServerPlayNetworking.send(other, effect);
                    }
                }

                // Returning false cancels the damage. The ALLOW_DAMAGE handler then skips
                // SkillEffects, because of the short-circuit.
                return false;
            }
        }

        return true;
    }

    /**
     * Skill after-effects for any damage, then the attacking player's Lifesteal,
     * Hellfire and Venom perks on their direct hits.
     */
    private static void afterDamage(LivingEntity entity, DamageSource source, float baseDamage, float damageTaken, boolean blocked) {
        // A blocked or zero hit skips everything, the skill after-effects included.
        if (blocked || damageTaken <= 0.0F) {
            return;
        }

        SkillEffects.afterDamage(entity, source, damageTaken);

        if (!(source.getEntity() instanceof ServerPlayer attacker)) {
            return;
        }

        // The direct entity must be the attacking player, so projectiles and other indirect hits
        // do not trigger the perks. Hurting oneself does not either.
        if (source.getDirectEntity() != attacker || attacker == entity) {
            return;
        }

        // damage dealt by our own skills does not trigger the perks
        if (source instanceof SkillDamageSource) {
            return;
        }

        if (has(attacker, Species.Perk.LIFESTEAL)) {
            // A quarter of the damage actually taken; an 8-point hit heals 2.
            attacker.heal(damageTaken * 0.25F);
        }

        if (has(attacker, Species.Perk.HELLFIRE)) {
            SkillBurn.ignite(entity, 4.0F, SkillBurn.Style.BLACK_FLAME);
        }

        if (has(
                attacker,
                Species.Perk.VENOM
        )) {
            // Three seconds of Poison at amplifier 0, credited to the attacker.
            entity.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 0), attacker);
        }
    }

    private static void registerCommand(
            CommandDispatcher<CommandSourceStack> dispatcher
    ) {
        // Built once, when the command is registered, for suggestions only. Set still accepts any
        // word and then checks it.
        List<String> ids = Arrays.stream(Species.values()).map(s -> s.id).toList();

        dispatcher.register(
                Commands.literal("species")
                        .requires(Commands.hasPermission(new PermissionCheck.Require(Permissions.COMMANDS_GAMEMASTER)))
                        .then(
                                Commands.literal("set")
                                        .then(Commands.argument("targets", EntityArgument.players())
                                                .then(Commands.argument("species", StringArgumentType.word())
                                                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(ids, builder))
                                                        .executes(context -> set(
                                                                context.getSource(),
                                                                EntityArgument.getPlayers(context, "targets"),
                                                                StringArgumentType.getString(context, "species"),
                                                                -1
                                                        ))
                                                        .then(Commands.argument("look", IntegerArgumentType.integer(0, MAX_LOOK))
                                                                .executes(context -> set(
                                                                        context.getSource(),
                                                                        EntityArgument.getPlayers(context, "targets"),
                                                                        StringArgumentType.getString(context, "species"),
                                                                        IntegerArgumentType.getInteger(context, "look")
                                                                ))
                                                        )
                                                )
                                        )
                        )
                        .then(
                                Commands.literal("reset")
                                        .executes(context -> reset(
                                                context.getSource(),
                                                List.of(context.getSource().getPlayerOrException())
                                        ))
                                        .then(Commands.argument("targets", EntityArgument.players())
                                                .executes(context -> reset(
                                                        context.getSource(),
                                                        EntityArgument.getPlayers(context, "targets")
                                                ))
                                        )
                        )
                        .then(
                                Commands.literal("get")
                                        .executes(context -> get(
                                                context.getSource(),
                                                context.getSource().getPlayerOrException()
                                        ))
                                        .then(Commands.argument("target", EntityArgument.player())
                                                .executes(context -> get(
                                                        context.getSource(),
                                                        EntityArgument.getPlayer(context, "target")
                                                ))
                                        )
                        )
                        .then(
                                Commands.literal("gender")
                                        .then(Commands.argument("targets", EntityArgument.players())
                                                .then(Commands.argument("gender", StringArgumentType.word())
                                                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(List.of("male", "female", "nonbinary"), builder))
                                                        .executes(context -> gender(
                                                                context.getSource(),
                                                                EntityArgument.getPlayers(context, "targets"),
                                                                StringArgumentType.getString(context, "gender")
                                                        ))
                                                )
                                        )
                        )
                        .then(
                                Commands.literal("look")
                                        .then(Commands.argument("targets", EntityArgument.players())
                                                .then(Commands.argument("look", IntegerArgumentType.integer(0, MAX_LOOK))
                                                        .executes(context -> look(
                                                                context.getSource(),
                                                                EntityArgument.getPlayers(context, "targets"),
                                                                IntegerArgumentType.getInteger(context, "look")
                                                        ))
                                                )
                                        )
                        )
                        .then(
                                Commands.literal("hair")
                                        .then(Commands.argument("targets", EntityArgument.players())
                                                .then(Commands.argument("hair", IntegerArgumentType.integer(0, MAX_LOOK))
                                                        .executes(context -> pick(
                                                                context.getSource(),
                                                                EntityArgument.getPlayers(context, "targets"),
                                                                HAIR,
                                                                IntegerArgumentType.getInteger(context, "hair"),
                                                                "commands.pelvanor_tempest.species.hair"
                                                        ))
                                                )
                                        )
                        )
                        .then(
                                Commands.literal("type")
                                        .then(Commands.argument("targets", EntityArgument.players())
                                                .then(Commands.argument("type", IntegerArgumentType.integer(0, MAX_LOOK))
                                                        .executes(context -> pick(
                                                                context.getSource(),
                                                                EntityArgument.getPlayers(context, "targets"),
                                                                BODY_TYPE,
                                                                IntegerArgumentType.getInteger(context, "type"),
                                                                "commands.pelvanor_tempest.species.type"
                                                        ))
                                                )
                                        )
                        )
                        .then(
                                Commands.literal("evolve")
                                        .then(Commands.argument("targets", EntityArgument.players())
                                                .executes(context -> evolve(context.getSource(), EntityArgument.getPlayers(context, "targets"), -1))
                                                .then(Commands.argument("tier", IntegerArgumentType.integer(0, 4))
                                                        .executes(context -> evolve(context.getSource(), EntityArgument.getPlayers(context, "targets"),
                                                                IntegerArgumentType.getInteger(context, "tier")
                                                        ))
                                                )
                                        )
                        )
                        .then(
                                Commands.literal("ep")
                                        .then(Commands.argument("targets", EntityArgument.players())
                                                .then(Commands.literal("add")
                                                        .then(Commands.argument("amount", IntegerArgumentType.integer(0))
                                                                .executes(context -> ep(context.getSource(), EntityArgument.getPlayers(context, "targets"),
                                                                        IntegerArgumentType.getInteger(context, "amount"), true
                                                                ))
                                                        )
                                                )
                                                .then(Commands.literal("set")
                                                        .then(Commands.argument("amount", IntegerArgumentType.integer(0))
                                                                .executes(context -> ep(context.getSource(), EntityArgument.getPlayers(context, "targets"),
                                                                        IntegerArgumentType.getInteger(context, "amount"), false
                                                                ))
                                                        )
                                                )
                                        )
                        )
        );
    }

    /**
     * An unknown gender id fails with result 0 and changes nobody.
     */
    private static int gender(CommandSourceStack source, Collection<ServerPlayer> players, String id) {
        Gender gender = Gender.byId(id);

        if (gender == null) {
            source.sendFailure(
                    Component.translatable("commands.pelvanor_tempest.species.gender.unknown", id)
            );

            return 0;
        }

        for (ServerPlayer player : players) {
            player.setAttached(GENDER, gender.id);
        }

        source.sendSuccess(
                () -> Component.translatable(
                        "commands.pelvanor_tempest.species.gender",
                        players.size(),
                        Component.translatable(gender.nameKey())
                ),
                true
        );

        return players.size();
    }

    private static int look(CommandSourceStack source, Collection<ServerPlayer> players, int look) {
        for (ServerPlayer player : players) {
            setLook(player, look);
        }

        source.sendSuccess(
                () -> Component.translatable("commands.pelvanor_tempest.species.look", players.size(), look),
                true
        );

        return players.size();
    }

    /** Hair or type, by attachment — one body for both commands, as for {@link #look}. */
    private static int pick(CommandSourceStack source, Collection<ServerPlayer> players, AttachmentType<Integer> what, int value, String key) {
        for (ServerPlayer player : players) {
            setPick(player, what, value);
        }

        source.sendSuccess(() -> Component.translatable(key, players.size(), value), true);

        return players.size();
    }

    private static int evolve(CommandSourceStack source, Collection<ServerPlayer> players, int tier) {
        int count = 0;

        for (ServerPlayer player : players) {
            Species species = species(player);

            // Players without a species are skipped and not counted in the result.
            if (species == null) {
                continue;
            }

            // No tier argument means one step up, capped at the species' maximum: from tier 2 with
            // a maximum of 4 it goes to 3, and at 4 it stays at 4. An explicit tier from 0 to 4 is
            // passed through as given.
            int to = tier < 0 ? Math.min(Evolution.maxTier(species), Evolution.tier(player) + 1) : tier;

            Evolution.evolve(player, to);

            count++;
        }

        // A final copy of count, for the message lambda.
        int done = count;

        source.sendSuccess(
                () -> Component.translatable("commands.pelvanor_tempest.species.evolved", done),
                true
        );

        return count;
    }

    /**
     * Amounts are 0 or more, as the argument enforces. Add goes through gainEp, set goes through
     * setEp.
     */
    private static int ep(CommandSourceStack source, Collection<ServerPlayer> players, int amount, boolean add) {
        for (ServerPlayer player : players) {
            if (add) {
                Evolution.gainEp(player, amount);
            } else {
                Evolution.setEp(player, amount);
            }
        }

        source.sendSuccess(
                () -> Component.translatable(
                        add ? "commands.pelvanor_tempest.species.ep_added" : "commands.pelvanor_tempest.species.ep_set",
                        amount,
                        players.size()
                ),
                true
        );

        return players.size();
    }

    private static int set(CommandSourceStack source, Collection<ServerPlayer> players, String id, int look) {
        Species species = Species.byId(id);

        if (species == null) {
            source.sendFailure(Component.translatable("commands.pelvanor_tempest.species.unknown", id));

            return 0;
        }

        for (ServerPlayer player : players) {
            // -1 means the look argument was left out, and the look is not changed. 0 clears it.
            // The look is kept across reincarnate.
            if (look >= 0) {
                setLook(player, look);
            }
            reincarnate(player, species);
        }

        // The form is named with a gender only when there is exactly one target; otherwise it is
        // named without one.
        Gender gender = players.size() == 1 ? gender(players.iterator().next()) : null;

        source.sendSuccess(
                () -> Component.translatable("commands.pelvanor_tempest.species.set", players.size(), Evolution.formWithLine(species, 0, gender)),
                true
        );

        return players.size();
    }

    private static int reset(CommandSourceStack source, Collection<ServerPlayer> players) {
        for (ServerPlayer player : players) {
            reset(player);
        }

        source.sendSuccess(
                () -> Component.translatable("commands.pelvanor_tempest.species.reset", players.size()),
                true
        );

        return players.size();
    }

    /**
     * The result depends on the Species declaration order, so reordering the enum changes what
     * this returns.
     */
    private static int get(CommandSourceStack source, ServerPlayer player) {
        Species species = species(player);
        Component name = species == null
                ? Component.translatable("species.pelvanor_tempest.none")
                : Evolution.formWithLine(species, Evolution.tier(player), gender(player));

        source.sendSuccess(
                () -> Component.translatable("commands.pelvanor_tempest.species.get", player.getDisplayName(), name),
                false
        );

        // 0 for no species, otherwise the species' ordinal plus one
        return species == null ? 0 : species.ordinal() + 1;
    }

    /// Orders the client to ask for a choice. No payload: being sent IS the message.
    public record OpenScreenS2C() implements CustomPacketPayload {
        /**
         * The unit codec writes no bytes; every send and every decode uses this one instance.
         */
        public static final OpenScreenS2C INSTANCE = new OpenScreenS2C();
        public static final Type<OpenScreenS2C> TYPE =
                new Type<>(PelvanorTempest.id("open_species_screen"));

        public static final StreamCodec<RegistryFriendlyByteBuf, OpenScreenS2C> CODEC =
                StreamCodec.unit(INSTANCE);

        @Override
        public Type<OpenScreenS2C> type() {
            return TYPE;
        }
    }

    /**
     * The choice itself, as a species id rather than an index: a string is
     * readable in a packet dump.
     */
    public record ChooseC2S(String species) implements CustomPacketPayload {
        /**
         * The server resolves the id with Species.byId and acts only on a known one.
         */
        public static final Type<ChooseC2S> TYPE =
                new Type<>(PelvanorTempest.id("choose_species"));

        public static final StreamCodec<RegistryFriendlyByteBuf, ChooseC2S> CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.STRING_UTF8,
                        ChooseC2S::species,
                        ChooseC2S::new
                );

        @Override
        public Type<ChooseC2S> type() {
            return TYPE;
        }
    }

    /// The gender chosen, as an id — a string like the species rather than an index.
    public record GenderC2S(String gender) implements CustomPacketPayload {
        public static final Type<GenderC2S> TYPE = new Type<>(PelvanorTempest.id("choose_gender"));

        public static final StreamCodec<RegistryFriendlyByteBuf, GenderC2S> CODEC =
                StreamCodec.composite(ByteBufCodecs.STRING_UTF8, GenderC2S::gender, GenderC2S::new);

        @Override
        public Type<GenderC2S> type() {
            return TYPE;
        }
    }

    /// The look chosen, as an index. Unlike a species, it may be sent at any time.
    public record LookC2S(int look) implements CustomPacketPayload {
        /**
         * The look index is clamped by setLook on the server, so any int may arrive.
         */
        public static final Type<LookC2S> TYPE = new Type<>(PelvanorTempest.id("choose_look"));

        public static final StreamCodec<RegistryFriendlyByteBuf, LookC2S> CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, LookC2S::look, LookC2S::new);

        @Override
        public Type<LookC2S> type() {
            return TYPE;
        }
    }

    /**
     * The hair or the body type chosen, and which ({@link #PICK_HAIR} or {@link #PICK_TYPE}).
     * One payload carrying the axis rather than two near-identical ones.
     */
    public record PickC2S(int kind, int value) implements CustomPacketPayload {
        public static final Type<PickC2S> TYPE = new Type<>(PelvanorTempest.id("choose_pick"));

        /**
         * Kind is encoded first and value second; the fields are read back in that same order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, PickC2S> CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_INT, PickC2S::kind,
                        ByteBufCodecs.VAR_INT, PickC2S::value,
                        PickC2S::new
                );

        @Override
        public Type<PickC2S> type() {
            return TYPE;
        }
    }

    /**
     * Tells a client to show the rebirth effect on this entity.
     */
    public record RebirthS2C(int entity) implements CustomPacketPayload {
        /**
         * Carries the network entity id, which every receiving client resolves in its own level.
         */
        public static final Type<RebirthS2C> TYPE = new Type<>(PelvanorTempest.id("species_rebirth"));

        public static final StreamCodec<RegistryFriendlyByteBuf, RebirthS2C> CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, RebirthS2C::entity, RebirthS2C::new);

        @Override
        public Type<RebirthS2C> type() {
            return TYPE;
        }
    }

    /**
     * Tells a client to show the Illusion dodge on this entity.
     */
    public record IllusionS2C(int entity) implements CustomPacketPayload {
        public static final Type<IllusionS2C> TYPE = new Type<>(PelvanorTempest.id("species_illusion"));

        public static final StreamCodec<RegistryFriendlyByteBuf, IllusionS2C> CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, IllusionS2C::entity, IllusionS2C::new);

        @Override
        public Type<IllusionS2C> type() {
            return TYPE;
        }
    }
}
