/*
 * Builds one-shot effect cues on the server and sends them to nearby clients. at() creates a Cue
 * builder for a level, kind and position, and optional setters override its defaults. send() packs
 * the builder into a CueS2C payload and delivers it to every player in that level within 160
 * blocks whose connection accepts the payload type. The Kind ordinal travels as a plain int and is
 * mapped back with byId. nextId supplies ids for ongoing cues that end() later stops, and
 * chakramAt is a standalone path helper.
 */
package com.pelvanor.tempest.vfx;

import com.pelvanor.tempest.PelvanorTempest;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The cue channel: a one-shot packet telling nearby clients to play an effect.
 */
public final class Vfx {
    /**
     * No instances exist; every entry point is static.
     */
    private Vfx() {}

    /** Cue radius in blocks around the cue position. */
    private static final double RANGE = 160.0;

    /**
     * Shared by all levels and starts at 1, so nextId never hands out 0, which is the id a Cue
     * keeps when id() is never called.
     */
    private static int nextId = 1;

    /** Ids wrap back to 1 before the counter overflows. */
    public static int nextId() {
        // Once the counter reaches Integer.MAX_VALUE, it resets before use. After returning
        // MAX_VALUE - 1, the next call returns 1, so the post-increment never overflows and
        // MAX_VALUE itself is never returned.
        if (nextId == Integer.MAX_VALUE) nextId = 1;
        return nextId++;
    }

    /**
     * Only builds the cue; nothing is sent until send() is called on the result.
     */
    public static Cue at(ServerLevel level, Kind kind, Vec3 pos) {
        return new Cue(level, kind, pos);
    }

    /** Wind-up cue on the caster — seed keys the cued skill, life the wind-up length. */
    public static void cast(Entity entity, int skillId, int windupTicks) {
        // When the entity's level is not a ServerLevel, the call does nothing.
        if (entity.level() instanceof ServerLevel level) {
            // The skill id replaces the random seed the builder starts with, and the wind-up
            // length replaces the default life of 20 ticks. The caster's entity id rides along,
            // and the position is read once, at call time.
            at(level, Kind.CAST, entity.position()).entity(entity).seed(skillId).life(windupTicks).send();
        }
    }

    /** Stops the ongoing cue with the given id. */
    public static void end(ServerLevel level, int id, Vec3 pos) {
        // Only id matters for matching, and the other fields keep their defaults. pos still picks
        // the recipients, so a player farther than RANGE from pos does not receive the END.
        at(level, Kind.END, pos).id(id).send();
    }

    /**
     * Consecutive values 0 through 9, an index space separate from the Kind ordinals.
     */
    public static final int AURA_BERSERK = 0;
    public static final int AURA_BEAST = 1;
    public static final int AURA_TITAN = 2;
    public static final int AURA_FOX = 3;
    public static final int AURA_SOUL = 4;
    public static final int AURA_DRAGON = 5;
    public static final int AURA_STONE = 6;
    public static final int AURA_SHADOW = 7;
    public static final int AURA_THUNDER = 8;
    public static final int AURA_SHIMMER = 9;

    /** The Chakram's out-and-back arc, eased from start toward home. */
    public static Vec3 chakramAt(Vec3 start, Vec3 home, Vec3 forward, int side, double phase, double reach) {
        // Drops the vertical part so the sideways axis stays horizontal.
        Vec3 flat = new Vec3(forward.x, 0, forward.z);
        // Rotates the flat heading 90 degrees about the vertical axis. When forward is almost
        // straight up or down, its squared flat length is below 1e-6, so +x is used instead of
        // normalizing a near-zero vector.
        Vec3 lat = flat.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : new Vec3(-flat.z, 0, flat.x).normalize();
        // The outward push is 0 at phase 0 and 1 and peaks at reach when phase is 0.5. For
        // example, reach 10 at phase 0.25 gives about 7.07.
        double out = reach * Math.sin(Math.PI * phase);
        // Equals side * 3 * sin²(pi * phase). It is 0 at both ends and 3 * side at phase 0.5, so
        // the sign of side chooses which way the arc bows.
        double bow = side * 3.0 * (1 - Math.cos(2 * Math.PI * phase)) / 2;
        // Smoothstep 3p² − 2p³ eases the base from start to home. Phase 0.25 gives 0.15625, and
        // 0.5 gives 0.5.
        Vec3 base = start.lerp(home, phase * phase * (3 - 2 * phase));
        // Both offsets vanish at the ends, so phase 0 lands on start and phase 1 lands essentially
        // on home.
        return base.add(forward.normalize().scale(out)).add(lat.scale(bow));
    }

    /** Effect kinds; the ordinal goes on the wire, so the order matters. */
    public enum Kind {
        /** An ongoing cue, keyed by id, ended. */
        END,
        /** Skill wind-up; seed keys the cued skill, life the duration. */
        CAST,
        /**
         * Ordinals count up from END at 0, so this one is 2. Adding constants after the last one
         * keeps every existing ordinal unchanged.
         */
        KATANA_CUT,
        KATANA_DASH,
        KATANA_SPIN,
        HEAL,
        HEAL_TARGET,
        HOLY_FIELD,
        HOLY_SMITE,
        DISINTEGRATION_CHANT,
        DISINTEGRATION,
        DISINTEGRATE,
        DEVOUR,
        DEVOUR_WATER,
        GULP,
        BLACK_LIGHTNING,
        BEELZEBUB,
        DARK_TENDRIL,
        WATER_BLADE,
        WATER_IMPACT,
        STICKY_THREAD,
        WEB_WRAP,
        SPATIAL_RIFT,
        ULTRASOUND,
        SMOKE_VANISH,
        SHADOW_SUMMON,
        AURA,
        IRON_WALL,
        STARVED,
        LIFE_DRAIN,
        CHAOS_EATER,
        VORTEX_CRASH,
        DRAGON_BREATH,
        TIDAL_WAVE,
        DIVE_TRAIL,
        DIVE_IMPACT,
        DRAGON_FEAR,
        BLACK_FLAME,
        BLACK_FLAME_BURST,
        OBORO_DASH,
        OBORO_CUT,
        HELL_FLARE,
        HOWL,
        DEATH_STORM,
        SONAR,
        FORGE,
        MAJESTY,
        LIGHT_ARROW,
        ARROW_HIT,
        WIND_DASH,
        ARROW_RAIN,
        BEAST_SURGE,
        ROAR,
        BEAST_CLAW,
        CLAW_HIT,
        GALE,
        FEATHER,
        FEATHER_HIT,
        TORNADO,
        BLOOD_DRAIN,
        MIST_FORM,
        MIST_PUFF,
        BLOOD_MOON,
        GRAVE_RISE,
        MIASMA,
        SOUL_PILLAR,
        SOUL_FADE,
        VINES,
        VINE_WRAP,
        BLOSSOM,
        WIND_BLADE,
        FAIRY_DUST,
        LABYRINTH,
        LABYRINTH_ARRIVE,
        ELEMENT_ORBS,
        ELEMENT_SHOT,
        CHARM,
        GRAVITY,
        CANNON_CHARGE,
        CANNON_BEAM,
        EXPLOSION,
        QUAKE,
        HURL_TRAIL,
        HURL_IMPACT,
        TITAN,
        FOX_FIRE,
        FOX_FIRE_BURST,
        MIRAGE,
        FIRE_SUMMON,
        STING,
        VENOM_HIT,
        CARAPACE,
        HIVE,
        MAGIC_SENSE,
        MELT_SLASH,
        MELT_HIT,
        BARRIER,
        STORM_DRAGON,
        CRUSH,
        DRAGON_BODY,
        DRACONIC_BLAST,
        SHADOW_STEP,
        HEAVEN_THUNDER,
        CHAKRAM,
        LION_PUNCH,
        GARUDA_DIVE,
        BLOOD_RAY,
        ROSA_ESPADA,
        CURSE_BIND,
        INVISIBLE_CUT,
        LABYRINTH_CAGE,
        MIND_CRUSH,
        DEATH_STREAK,
        MAELSTROM,
        NINE_TAILS,
        VOID_FIST,
        SOUL_CLEAVE,
        THUNDER_POUNCE,
        GRAVITY_STOMP,
        SERPENT_BITE,
        THIN_AIR,
        TAIL_SUMMON,
        BARRIER_HIT,
        STORM_LASH,
        LION_HIT,
        ROAR_BEAM,
        FOX_FIRE_FADE,
        P1A_HOLY_CANNON,
        P1A_AURA_SLASH,
        P1A_DEATH_BULLET,
        P1A_STONE_SHOT,
        P1A_HIT,
        P1A_HOLY_BELL,
        P1A_MAGIC_BARRIER,
        P1A_BARRIER_PATCH,
        P1A_RESURRECT,
        P1A_HYDRO_JET,
        P1A_BREATH,
        P1A_PARALYZED,
        P1A_INSTANTMOVE,
        P1A_FUSION,
        P1A_EARTH,
        P1A_DEATH_ORB,
        P1A_THUNDER_BREATH,
        P1A_MULTI_BARRIER,
        P1A_LAYER_POP,
        P1A_DRAGON_EYE,
        P1A_STONE_RISE,
        P1A_STARVEIN,
        P1A_STARFANG,
        SKILL_BURN,
        WASP_DART,
        ARCS,
        HEX_RIPPLE,
        BONE_CHOP,
        GRAVE_BREAK,
        PASSIVE,
        P1B_FLOW_SLASH,
        P1B_OGRE_FLAME,
        P1B_AIRFLIGHT,
        P1B_VOICE_CANNON,
        P1B_FLIGHT_RUN,
        P1B_SMALL_FORM,
        P1B_WIND_CUTTER,
        P1B_ESCAPE,
        P1B_TORNADO,
        P1B_MANA_BULLET,
        P1B_LEOPARD_PALM,
        P1B_SNAKE_EYE,
        P1B_MANA_JAMMING,
        P1B_CELESTIAL_EYE,
        P1B_AIR_SHUT,
        P1B_CHARM,
        P1B_PARALYZE,
        P1B_BLOOD_RAISE,
        P1B_RUSH,
        P1B_MOONFALL,
        P1B_CLOUDSTEP,
        P1B_PEGASUS,
        LEAF_CUT,
        P1C_SLEEP_POLLEN,
        P1C_SLEEPER,
        P1C_PLANT_STEP,
        P1C_WIND_CURTAIN,
        P1C_WIND_DEFLECT,
        P1C_ARMY_MARCH,
        P1C_CONFUSION_SCENT,
        P1C_CALM_WAVE,
        P1C_DARK_FIREBALL,
        P1C_DARK_FIREBALL_BURST,
        P1C_CONJURED_BLADE,
        P1C_STONE_SPEARS,
        P1C_BEAST_UNITY,
        P1C_DISTORTION_SKIN,
        P1C_DISTORTION_HIT,
        P1C_GODSPEED,
        P1C_ACID_GLOBE,
        P1C_ACID_POOL,
        P1C_DAY_NIGHT,
        P1C_BOULDER_RIP,
        P1C_BOULDER,
        P1C_BOULDER_IMPACT,
        P1C_NINEFOLD,
        P1C_GLIMMER,
        P1C_ELEMENTAL_CALL,
        P1C_ELEMENTAL_HIT,
        P1C_GRAVE_MUSTER,
        P1C_TWOFOLD,
        BEAST_LOVE,
        BEAST_FEED,
        WILD_STRIKE,
        SPIDER_STRIKE,
        MOTH_DUST,
        SILK_SPIT,
        SILK_HARVEST,
        BEAR_SLAM,
        UNICORN_HORN,
        DRAGON_GUST,
        DRAGON_SWOOP,
        DRAGON_TAIL,
        DRAGON_ROAR,
        DRAGON_FIRE_BREATH,
        DRAGON_FROST_BREATH,
        DRAGON_EARTH_STOMP,
        DRAGON_GALE_BREATH,
        IFRIT_MANTLE,
        IFRIT_RISE,
        IFRIT_BREATH,
        IFRIT_CLAW,
        IFRIT_STRIDE,
        IFRIT_SUMMON,
        IFRIT_SPLIT,
        IFRIT_FLARE_CIRCLE,
        IFRIT_FIRE_WALL,
        IFRIT_PILLAR,
        IFRIT_TELL,
        IFRIT_STEAM,
        IFRIT_DISPERSE,
        IFRIT_CIRCLE_CALL,
        SALAMANDER_BREATH,
        UNDEAD_RISE,
        UNDEAD_SEAR,
        UNDEAD_CRUMBLE,
        GHOST_FEAR,
        KNIGHT_SLASH,
        DAEMON_SMOKE,
        DAEMON_CLAW,
        DAEMON_FEED,
        FIRE_LANCE,
        FIRE_LANCE_FORM,
        FIRE_LANCE_HIT,
        NUCLEAR_GATHER,
        NUCLEAR_FLAME,
        DAEMON_MOVE,
        DAEMON_SHARD,
        INSECT_FORM,
        INSECT_SNAP,
        INSECT_STING,
        INSECT_CHARGE,
        INSECT_CALL,
        ZOMBIE_BREATH,
        WIGHT_CAST,
        UNDEAD_MOVE,
        UNDEAD_BOLT,
        ANGEL_LIGHT,
        ANGEL_SPEAR,
        HOLY_RAY,
        LIGHT_RAIN,
        PHANTOM_SHADE,
        SPLIT_BODY,
        PHANTOM_BARRIER,
        PHANTOM_FLARE,
        CRYPTID_MAGICULES,
        CHARYBDIS_RISE,
        CHARYBDIS_AURA,
        CHARYBDIS_SCALE_STORM,
        CHARYBDIS_SCALE_STRIKE,
        CHARYBDIS_RAY,
        CHARYBDIS_BLIZZARD,
        CHARYBDIS_JAM,
        CHARYBDIS_DIVE,
        CHARYBDIS_REGEN,
        CHARYBDIS_DEATH,
        MEGALODON_CHARGE,
        MEGALODON_SUMMON,
        PELIOD_RISE,
        PELIOD_TETHER,
        BROOD_HATCH,
        BROOD_BURST,
        PELIOD_SAND,
        PELIOD_PULL,
        PELIOD_CHARGE,
        PELIOD_GALE,
        PELIOD_BIRTH,
        PELIOD_SWOOP,
        PELIOD_RESTORE,
        PELIOD_DEATH,
        ZELANUS_FORM,
        ZELANUS_AURA,
        ZELANUS_TELL,
        ZELANUS_SLASH,
        ZELANUS_TAIL,
        ZELANUS_DASH,
        ZELANUS_BOLT,
        ZELANUS_VIRUS,
        ZELANUS_RESTORE,
        ZELANUS_DRAIN,
        ZELANUS_JAM,
        ZELANUS_SENSE,
        ZELANUS_DEATH,
        BROOD_SCENT,
        PELIOD_PRISM,
        PELIOD_PRISM_HIT,
        PELIOD_PRISM_BREAK,
        PELIOD_RIFT,
        PELIOD_DOMAIN,
        PELIOD_METEOR_SKY,
        PELIOD_METEOR,
        LAIR_STEEL_THREAD,
        ROCK_GNAW,
        LAIR_MOVE,
        CREATURE_TELL,
        /**
         * As the final constant, its ordinal is ALL.length - 1, the highest value byId accepts.
         */
        JURA_MOVE;

        /**
         * values() returns a fresh array on every call, so caching it spares each lookup an
         * allocation.
         */
        private static final Kind[] ALL = values();

        /** The kind with the given wire ordinal, or null when out of range. */
        public static @Nullable Kind byId(int id) {
            // Any decoded int outside 0 to ALL.length - 1, such as -1 or ALL.length, yields null,
            // which the caller must handle.
            return id >= 0 && id < ALL.length ? ALL[id] : null;
        }
    }

    /**
     * Carries kind as the raw ordinal rather than a Kind, so decoding succeeds even for an unknown
     * ordinal and the receiver resolves it with byId. In entity and target, -1 means none.
     */
    public record CueS2C(int kind, double x, double y, double z, float dx, float dy, float dz,
            float size, float param, int life, int color, int entity, int target, int id, int seed)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CueS2C> TYPE =
                new CustomPacketPayload.Type<>(PelvanorTempest.id("vfx"));

        /**
         * The encoder and decoder must read and write fields in the same order. Position is sent
         * as doubles, while direction, size and param are sent as floats. Color and seed use fixed
         * 4-byte ints because they can take any 32-bit value, including negative random seeds,
         * which would cost five bytes as varints.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CueS2C> CODEC = StreamCodec.of(
                (buf, c) -> {
                    buf.writeVarInt(c.kind);
                    buf.writeDouble(c.x);
                    buf.writeDouble(c.y);
                    buf.writeDouble(c.z);
                    buf.writeFloat(c.dx);
                    buf.writeFloat(c.dy);
                    buf.writeFloat(c.dz);
                    buf.writeFloat(c.size);
                    buf.writeFloat(c.param);
                    buf.writeVarInt(c.life);
                    buf.writeInt(c.color);
                    // The +1 shift turns the "none" value -1 into 0, a one-byte varint, where a
                    // negative varint would take five bytes. For example, entity id 41 is written
                    // as 42, and the decoder subtracts 1.
                    buf.writeVarInt(c.entity + 1);
                    buf.writeVarInt(c.target + 1);
                    buf.writeVarInt(c.id);
                    buf.writeInt(c.seed);
                },
                buf -> new CueS2C(buf.readVarInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                        buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                        buf.readVarInt(), buf.readInt(), buf.readVarInt() - 1, buf.readVarInt() - 1,
                        buf.readVarInt(), buf.readInt()));

        @Override
        public Type<CueS2C> type() {
            return TYPE;
        }

        /**
         * Rebuilt on each call from the stored doubles.
         */
        public Vec3 pos() {
            return new Vec3(x, y, z);
        }

        /**
         * Carries only float precision, since the direction was narrowed before encoding.
         */
        public Vec3 dir() {
            return new Vec3(dx, dy, dz);
        }
    }

    public static void register() {
        // Binds TYPE to CODEC for the clientbound play phase. The canSend check in send() skips
        // any client that has not declared this type.
        PayloadTypeRegistry.clientboundPlay().register(CueS2C.TYPE, CueS2C.CODEC);
    }

    /** Fluent builder for a single cue; send() delivers it to players in range. */
    public static final class Cue {
        private final ServerLevel level;
        private final Kind kind;
        private final Vec3 pos;
        /**
         * Defaults when a setter is skipped: a zero direction, size 1, param 0, a life of 20
         * ticks, white color, no entity or target (-1), and id 0.
         */
        private Vec3 dir = Vec3.ZERO;
        private float size = 1;
        private float param;
        private int life = 20;
        private int color = 0xFFFFFF;
        private int entity = -1;
        private int target = -1;
        private int id;
        private int seed;

        private Cue(ServerLevel level, Kind kind, Vec3 pos) {
            this.level = level;
            this.kind = kind;
            this.pos = pos;
            // Each cue gets a random seed from the level's RNG unless seed() overrides it, as
            // cast() does with the skill id.
            this.seed = level.getRandom().nextInt();
        }

        public Cue dir(Vec3 dir) {
            this.dir = dir;
            return this;
        }

        /**
         * Narrowed to float here because the payload carries size as a float.
         */
        public Cue size(double size) {
            this.size = (float) size;
            return this;
        }

        public Cue param(double param) {
            this.param = (float) param;
            return this;
        }

        public Cue life(int ticks) {
            this.life = ticks;
            return this;
        }

        public Cue color(int rgb) {
            this.color = rgb;
            return this;
        }

        public Cue entity(@Nullable Entity entity) {
            // Only the numeric entity id is kept, and null becomes -1.
            this.entity = entity == null ? -1 : entity.getId();
            return this;
        }

        public Cue target(@Nullable Entity entity) {
            this.target = entity == null ? -1 : entity.getId();
            return this;
        }

        public Cue id(int id) {
            this.id = id;
            return this;
        }

        public Cue seed(int seed) {
            this.seed = seed;
            return this;
        }

        public void send() {
            // The payload is built once from the current fields and shared by all recipients.
            // Calling send() again resends the same values, including the same seed.
            CueS2C msg = new CueS2C(kind.ordinal(), pos.x, pos.y, pos.z,
                (float) dir.x, (float) dir.y, (float) dir.z, size, param, life, color, entity, target, id, seed);
            // Only players in this cue's own level are considered.
            for (ServerPlayer player : level.players()) {
                // Comparing squared distances avoids a square root. Because the test is strict, a
                // player exactly 160 blocks away is excluded.
                if (player.distanceToSqr(pos) < RANGE * RANGE && ServerPlayNetworking.canSend(player, CueS2C.TYPE)) {
                    ServerPlayNetworking.send(player, msg);
                }
            }
        }
    }
}
