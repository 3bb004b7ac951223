/*
 * Turns one visual-effect cue into the client-side object that draws it, picking the object by the
 * cue's kind. Most kinds build one concrete effect class directly. Families of related kinds are
 * handed as a group to a family factory, which receives the kind and chooses among its own
 * classes. SOUL_FADE is the one kind whose choice also depends on the cue's contents, namely its
 * direction vector. CAST and END produce no effect at all. The class holds no state, so calls are
 * independent and can come in any order.
 */
package com.pelvanor.tempest.client.vfx.fx;

import com.pelvanor.tempest.client.vfx.Effect;
import com.pelvanor.tempest.vfx.Vfx;

import org.jspecify.annotations.Nullable;

/**
 * Factory mapping each {@link Vfx.Kind} to its {@link Effect}.
 */
public final class Effects {

    /**
     * The private constructor keeps the class from being instantiated, so its static factory
     * method is the only way in.
     */
    private Effects() {}

    /** The effect for a kind, or null for the engine sentinels. */
    public static @Nullable Effect create(final Vfx.Kind kind, final Vfx.CueS2C c) {
        // This is a switch expression over an enum with no default branch, so the compiler
        // requires a label for every Vfx.Kind constant. A kind added to the enum without a label
        // here fails to compile instead of silently drawing nothing. Java also rejects a constant
        // listed twice, so the order of the labels never changes which branch runs.
        return switch (kind) {
            // Each one-to-one label passes only the cue to the constructor, because the class
            // itself already fixes which effect is drawn.
            case SKILL_BURN -> new BurnFx.Burn(c);
            case KATANA_SPIN -> new KatanaFx.Spin(c);
            case KATANA_CUT -> new KatanaFx.Cut(c);
            case KATANA_DASH -> new KatanaFx.Dash(c);
            case HEAL -> new HumanFx.Heal(c);
            case HEAL_TARGET -> new HumanFx.HealTarget(c);
            case HOLY_FIELD -> new HumanFx.HolyField(c);
            case HOLY_SMITE -> new HumanFx.HolySmite(c);
            case DISINTEGRATION_CHANT -> new DisintegrationFx.Chant(c);
            case DISINTEGRATION -> new DisintegrationFx.Pillar(c);
            case DISINTEGRATE -> new DisintegrationFx.Dissolve(c);
            case DEVOUR -> new SlimeFx.Devour(c);
            case DEVOUR_WATER -> new SlimeFx.DevourWater(c);
            case GULP -> new SlimeFx.Gulp(c);
            case BLACK_LIGHTNING -> new SlimeFx.BlackLightning(c);
            case BEELZEBUB -> new SlimeFx.Beelzebub(c);
            case DARK_TENDRIL -> new SlimeFx.DarkTendril(c);
            case WATER_BLADE -> new SlimeFx.WaterBlade(c);
            case WATER_IMPACT -> new SlimeFx.WaterImpact(c);
            case STICKY_THREAD -> new SlimeFx.StickyThread(c);
            case WEB_WRAP -> new SlimeFx.WebWrap(c);
            case SPATIAL_RIFT -> new SlimeFx.SpatialRift(c);
            case ULTRASOUND -> new SlimeFx.Ultrasound(c);
            case SMOKE_VANISH -> new GoblinOrcFx.SmokeVanish(c);
            case SHADOW_SUMMON -> new GoblinOrcFx.ShadowSummon(c);
            case AURA -> new GoblinOrcFx.Aura(c);
            case IRON_WALL -> new GoblinOrcFx.IronWall(c);
            case STARVED -> new GoblinOrcFx.Starved(c);
            case LIFE_DRAIN -> new GoblinOrcFx.LifeDrain(c);
            case CHAOS_EATER -> new GoblinOrcFx.ChaosEater(c);
            case VORTEX_CRASH -> new DragonFx.VortexCrash(c);
            case DRAGON_BREATH -> new DragonFx.DragonBreath(c);
            case TIDAL_WAVE -> new DragonFx.TidalWave(c);
            case DIVE_TRAIL -> new DragonFx.DiveTrail(c);
            case DIVE_IMPACT -> new DragonFx.DiveImpact(c);
            case DRAGON_FEAR -> new DragonFx.DragonFear(c);
            case BLACK_FLAME -> new KijinWolfFx.BlackFlame(c);
            case BLACK_FLAME_BURST -> new KijinWolfFx.BlackFlameBurst(c);
            case OBORO_DASH -> new KijinWolfFx.OboroDash(c);
            case OBORO_CUT -> new KijinWolfFx.OboroCut(c);
            case HELL_FLARE -> new KijinWolfFx.HellFlare(c);
            case HOWL -> new KijinWolfFx.Howl(c);
            case DEATH_STORM -> new KijinWolfFx.DeathStorm(c);
            case SONAR -> new DwarfElfBeastFx.Sonar(c);
            case FORGE -> new DwarfElfBeastFx.Forge(c);
            case MAJESTY -> new DwarfElfBeastFx.Majesty(c);
            case LIGHT_ARROW -> new DwarfElfBeastFx.LightArrow(c);
            case ARROW_HIT -> new DwarfElfBeastFx.ArrowHit(c);
            case WIND_DASH -> new DwarfElfBeastFx.WindDash(c);
            case ARROW_RAIN -> new DwarfElfBeastFx.ArrowRain(c);
            case BEAST_SURGE -> new DwarfElfBeastFx.BeastSurge(c);
            case ROAR -> new DwarfElfBeastFx.Roar(c);
            case BEAST_CLAW -> new DwarfElfBeastFx.BeastClaw(c);
            case CLAW_HIT -> new DwarfElfBeastFx.ClawHit(c);
            case GALE -> new SkyNightFx.Gale(c);
            case FEATHER -> new SkyNightFx.Feather(c);
            case FEATHER_HIT -> new SkyNightFx.FeatherHit(c);
            case TORNADO -> new SkyNightFx.Tornado(c);
            case BLOOD_DRAIN -> new SkyNightFx.BloodDrain(c);
            case MIST_FORM -> new SkyNightFx.MistForm(c);
            case MIST_PUFF -> new SkyNightFx.MistPuff(c);
            case BLOOD_MOON -> new SkyNightFx.BloodMoon(c);
            case GRAVE_RISE -> new SkyNightFx.GraveRise(c);
            case MIASMA -> new SkyNightFx.Miasma(c);
            case SOUL_PILLAR -> new SkyNightFx.SoulPillar(c);
            // The squared length of the cue's direction is compared with 1.0E-4, which is the same
            // as testing whether the length itself exceeds 0.01, without taking a square root. For
            // example, a direction of (0, 0.02, 0) has a squared length of 4.0E-4, so a
            // SummonFx.SoulHome is built. A direction of (0.005, 0, 0.005) has a squared length of
            // 5.0E-5, so a SkyNightFx.SoulFade is built instead. A zero direction also gives
            // SoulFade.
            case SOUL_FADE -> c.dir().lengthSqr() > 1.0E-4d ? new SummonFx.SoulHome(c) : new SkyNightFx.SoulFade(c);
            case VINES -> new NatureFairyFx.Vines(c);
            case VINE_WRAP -> new NatureFairyFx.VineWrap(c);
            case BLOSSOM -> new NatureFairyFx.Blossom(c);
            case WIND_BLADE -> new NatureFairyFx.WindBlade(c);
            case FAIRY_DUST -> new NatureFairyFx.FairyDust(c);
            case LABYRINTH -> new NatureFairyFx.Labyrinth(c);
            case LABYRINTH_ARRIVE -> new NatureFairyFx.LabyrinthArrive(c);
            case ELEMENT_ORBS -> new NatureFairyFx.ElementOrbs(c);
            case ELEMENT_SHOT -> new NatureFairyFx.ElementShot(c);
            case CHARM -> new DemonFx.Charm(c);
            case GRAVITY -> new DemonFx.Gravity(c);
            case CANNON_CHARGE -> new DemonFx.CannonCharge(c);
            case CANNON_BEAM -> new DemonFx.CannonBeam(c);
            case EXPLOSION -> new DemonFx.Explosion(c);
            case QUAKE -> new GiantFx.Quake(c);
            case HURL_TRAIL -> new GiantFx.HurlTrail(c);
            case HURL_IMPACT -> new GiantFx.HurlImpact(c);
            case TITAN -> new GiantFx.Titan(c);
            case FOX_FIRE -> new FoxInsectFx.FoxFire(c);
            case FOX_FIRE_BURST -> new FoxInsectFx.FoxFireBurst(c);
            case MIRAGE -> new FoxInsectFx.Mirage(c);
            case FIRE_SUMMON -> new FoxInsectFx.FireSummon(c);
            case STING -> new FoxInsectFx.Sting(c);
            case VENOM_HIT -> new FoxInsectFx.VenomHit(c);
            case CARAPACE -> new FoxInsectFx.Carapace(c);
            case HIVE -> new FoxInsectFx.Hive(c);
            case MAGIC_SENSE -> new FoxInsectFx.MagicSense(c);
            case MELT_SLASH -> new EvolvedFxA.MeltSlash(c);
            case MELT_HIT -> new EvolvedFxA.MeltHit(c);
            case BARRIER -> new EvolvedFxA.Barrier(c);
            case STORM_DRAGON -> new EvolvedFxA.StormDragon(c);
            case CRUSH -> new EvolvedFxA.Crush(c);
            case DRAGON_BODY -> new EvolvedFxA.DragonBody(c);
            case DRACONIC_BLAST -> new EvolvedFxA.DraconicBlast(c);
            case SHADOW_STEP -> new EvolvedFxB.ShadowStep(c);
            case HEAVEN_THUNDER -> new EvolvedFxB.HeavenThunder(c);
            case CHAKRAM -> new EvolvedFxB.Chakram(c);
            case LION_PUNCH -> new EvolvedFxB.LionPunch(c);
            case GARUDA_DIVE -> new EvolvedFxB.GarudaDive(c);
            case BLOOD_RAY -> new EvolvedFxB.BloodRay(c);
            case ROSA_ESPADA -> new EvolvedFxB.RosaEspada(c);
            case CURSE_BIND -> new EvolvedFxC.CurseBind(c);
            case INVISIBLE_CUT -> new EvolvedFxC.InvisibleCut(c);
            case LABYRINTH_CAGE -> new EvolvedFxC.LabyrinthCage(c);
            case MIND_CRUSH -> new EvolvedFxC.MindCrush(c);
            case DEATH_STREAK -> new EvolvedFxC.DeathStreak(c);
            case MAELSTROM -> new EvolvedFxC.Maelstrom(c);
            case NINE_TAILS -> new EvolvedFxC.NineTails(c);
            case VOID_FIST -> new EvolvedFxC.VoidFist(c);
            case SOUL_CLEAVE -> new SummonFx.SoulCleave(c);
            case THUNDER_POUNCE -> new SummonFx.ThunderPounce(c);
            case GRAVITY_STOMP -> new SummonFx.GravityStomp(c);
            case SERPENT_BITE -> new SummonFx.SerpentBite(c);
            case THIN_AIR -> new SummonFx.ThinAir(c);
            case TAIL_SUMMON -> new SummonFx.TailSummon(c);
            case BARRIER_HIT -> new EvolvedFxA.BarrierHit(c);
            case STORM_LASH -> new EvolvedFxA.StormLash(c);
            case LION_HIT -> new EvolvedFxB.LionHit(c);
            case ROAR_BEAM -> new RoarBeamFx.RoarBeam(c);
            case FOX_FIRE_FADE -> new SummonFx.FoxFireFade(c);
            // The whole P1A group shares one factory. That factory receives the kind because the
            // shared label alone cannot tell it which effect is wanted. A kind moved out of this
            // list must also be handled wherever it is moved to, or that factory will still expect
            // it.
            case P1A_HOLY_CANNON, P1A_AURA_SLASH, P1A_DEATH_BULLET, P1A_STONE_SHOT, P1A_HIT,
                 P1A_HOLY_BELL, P1A_MAGIC_BARRIER, P1A_BARRIER_PATCH, P1A_RESURRECT, P1A_HYDRO_JET,
                 P1A_BREATH, P1A_PARALYZED, P1A_INSTANTMOVE, P1A_FUSION, P1A_EARTH, P1A_DEATH_ORB,
                 P1A_THUNDER_BREATH, P1A_MULTI_BARRIER, P1A_LAYER_POP, P1A_DRAGON_EYE, P1A_STONE_RISE,
                 P1A_STARVEIN, P1A_STARFANG -> SkillMovesFxA.create(kind, c);
            // One-to-one labels resume here after the group. Their position between the grouped
            // labels has no effect on dispatch.
            case WASP_DART -> new FoxInsectFx.WaspDart(c);
            case ARCS -> new SummonFx.Arcs(c);
            case HEX_RIPPLE -> new SummonFx.HexRipple(c);
            case BONE_CHOP -> new SummonFx.BoneChop(c);
            case GRAVE_BREAK -> new SummonFx.GraveBreak(c);
            // This group works the same way as the P1A group, but delegates to SkillMovesFxB.
            case P1B_FLOW_SLASH, P1B_OGRE_FLAME, P1B_AIRFLIGHT, P1B_VOICE_CANNON, P1B_FLIGHT_RUN,
                 P1B_SMALL_FORM, P1B_WIND_CUTTER, P1B_ESCAPE, P1B_TORNADO, P1B_MANA_BULLET,
                 P1B_LEOPARD_PALM, P1B_SNAKE_EYE, P1B_MANA_JAMMING, P1B_CELESTIAL_EYE, P1B_AIR_SHUT,
                 P1B_CHARM, P1B_PARALYZE, P1B_BLOOD_RAISE,
                 P1B_RUSH, P1B_MOONFALL, P1B_CLOUDSTEP, P1B_PEGASUS -> SkillMovesFxB.create(kind, c);
            case LEAF_CUT -> new NatureFairyFx.LeafCut(c);
            // PassiveFx.create receives only the cue and not the kind, so any variation among
            // passive effects has to come from the cue's own fields.
            case PASSIVE -> PassiveFx.create(c);
            // SkillMovesFxC receives its whole group of kinds; keep this label list and that factory's
            // handling in step when adding or moving a kind.
            case P1C_SLEEP_POLLEN, P1C_SLEEPER, P1C_PLANT_STEP, P1C_WIND_CURTAIN, P1C_WIND_DEFLECT,
                 P1C_ARMY_MARCH, P1C_CONFUSION_SCENT, P1C_CALM_WAVE, P1C_DARK_FIREBALL,
                 P1C_DARK_FIREBALL_BURST, P1C_CONJURED_BLADE, P1C_STONE_SPEARS, P1C_BEAST_UNITY,
                 P1C_DISTORTION_SKIN, P1C_DISTORTION_HIT, P1C_GODSPEED, P1C_ACID_GLOBE, P1C_ACID_POOL,
                 P1C_DAY_NIGHT, P1C_BOULDER_RIP, P1C_BOULDER, P1C_BOULDER_IMPACT, P1C_NINEFOLD,
                 P1C_GLIMMER, P1C_ELEMENTAL_CALL, P1C_ELEMENTAL_HIT, P1C_GRAVE_MUSTER, P1C_TWOFOLD -> SkillMovesFxC.create(kind, c);
            // From here down, each label list names every kind its family factory is asked to
            // build. The kind is forwarded so the factory can select the matching class.
            case BEAST_LOVE, BEAST_FEED -> BeastFx.create(kind, c);
            // WildStrikeFx is given the kind even though this label holds only one constant, so
            // its create method has the same shape as the other family factories.
            case WILD_STRIKE -> WildStrikeFx.create(kind, c);
            case SPIDER_STRIKE, MOTH_DUST, SILK_SPIT, SILK_HARVEST, BEAR_SLAM, UNICORN_HORN -> JuraBeastFx.create(kind, c);
            // The dragon kinds are split across WildDragonFx, ArchdragonFx and ArchEarthWindFx.
            // Moving a dragon kind between these three lines means changing the receiving factory
            // as well.
            case DRAGON_GUST, DRAGON_SWOOP, DRAGON_TAIL, DRAGON_ROAR, DRAGON_FIRE_BREATH -> WildDragonFx.create(kind, c);
            case DRAGON_FROST_BREATH -> ArchdragonFx.create(kind, c);
            case DRAGON_EARTH_STOMP, DRAGON_GALE_BREATH -> ArchEarthWindFx.create(kind, c);
            // SALAMANDER_BREATH is grouped with the IFRIT kinds, so IfritFx has to build that
            // effect too.
            case IFRIT_MANTLE, IFRIT_RISE, IFRIT_BREATH, IFRIT_CLAW, IFRIT_STRIDE, IFRIT_SUMMON,
                 IFRIT_SPLIT, IFRIT_FLARE_CIRCLE, IFRIT_FIRE_WALL, IFRIT_PILLAR, IFRIT_TELL,
                 IFRIT_STEAM, IFRIT_DISPERSE, IFRIT_CIRCLE_CALL, SALAMANDER_BREATH -> IfritFx.create(kind, c);
            case UNDEAD_RISE, UNDEAD_SEAR, UNDEAD_CRUMBLE, GHOST_FEAR, KNIGHT_SLASH -> UndeadFx.create(kind, c);
            case DAEMON_SMOKE, DAEMON_CLAW, DAEMON_FEED, FIRE_LANCE, FIRE_LANCE_FORM, FIRE_LANCE_HIT,
                 NUCLEAR_GATHER, NUCLEAR_FLAME -> DaemonMobFx.create(kind, c);
            case INSECT_FORM, INSECT_SNAP, INSECT_STING, INSECT_CHARGE, INSECT_CALL -> InsectoidFx.create(kind, c);
            case ZOMBIE_BREATH, WIGHT_CAST -> UndeadIIFx.create(kind, c);
            case UNDEAD_MOVE, UNDEAD_BOLT -> UndeadMovesFx.create(kind, c);
            case DAEMON_MOVE, DAEMON_SHARD -> DaemonMovesFx.create(kind, c);
            case ANGEL_LIGHT, ANGEL_SPEAR, HOLY_RAY, LIGHT_RAIN -> AngelFx.create(kind, c);
            // CRYPTID_MAGICULES is routed to PhantomFx together with the PHANTOM kinds and
            // SPLIT_BODY.
            case PHANTOM_SHADE, SPLIT_BODY, PHANTOM_BARRIER, PHANTOM_FLARE, CRYPTID_MAGICULES ->
                    PhantomFx.create(kind, c);
            // Both MEGALODON kinds go to CharybdisFx along with the CHARYBDIS kinds, so that
            // factory must handle all twelve constants in this list.
            case CHARYBDIS_RISE, CHARYBDIS_AURA, CHARYBDIS_SCALE_STORM, CHARYBDIS_SCALE_STRIKE,
                 CHARYBDIS_RAY, CHARYBDIS_BLIZZARD, CHARYBDIS_JAM, CHARYBDIS_DIVE, CHARYBDIS_REGEN,
                 CHARYBDIS_DEATH, MEGALODON_CHARGE, MEGALODON_SUMMON -> CharybdisFx.create(kind, c);
            // This is the largest group. It sends the PELIOD, ZELANUS and BROOD kinds to a single
            // factory, ZelanusFx, so every constant listed here must be handled there.
            case PELIOD_RISE, PELIOD_TETHER, BROOD_HATCH, BROOD_BURST, PELIOD_SAND, PELIOD_PULL,
                 PELIOD_CHARGE, PELIOD_GALE, PELIOD_BIRTH, PELIOD_SWOOP, PELIOD_RESTORE, PELIOD_DEATH,
                 ZELANUS_FORM, ZELANUS_AURA, ZELANUS_TELL, ZELANUS_SLASH, ZELANUS_TAIL, ZELANUS_DASH,
                 ZELANUS_BOLT, ZELANUS_VIRUS, ZELANUS_RESTORE, ZELANUS_DRAIN, ZELANUS_JAM, ZELANUS_SENSE,
                 ZELANUS_DEATH, BROOD_SCENT,
                 PELIOD_PRISM, PELIOD_PRISM_HIT, PELIOD_PRISM_BREAK, PELIOD_RIFT, PELIOD_DOMAIN,
                 PELIOD_METEOR_SKY, PELIOD_METEOR -> ZelanusFx.create(kind, c);
            // The lair effects are split between two factories: LairBeastFx receives two kinds and
            // LairLizardFx receives one.
            case LAIR_STEEL_THREAD, LAIR_MOVE -> LairBeastFx.create(kind, c);
            case ROCK_GNAW -> LairLizardFx.create(kind, c);
            // CreatureTellFx and JuraMovesFx each receive a single kind, but the kind is still
            // passed, matching the other family factories.
            case CREATURE_TELL -> CreatureTellFx.create(kind, c);
            case JURA_MOVE -> JuraMovesFx.create(kind, c);
            // CAST and END are the only labels in this switch that return null directly. Callers
            // must check the result for null before using it as an effect.
            case CAST, END -> null;
        };
    }
}
