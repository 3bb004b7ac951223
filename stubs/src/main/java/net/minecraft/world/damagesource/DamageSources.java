/** Stand-in for Minecraft's DamageSources: only what this mod uses; not the real library. */
package net.minecraft.world.damagesource;

import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

/** Makes damage sources from the damage-type registry; the game's own types are put in it when missing. */
public class DamageSources {
    /** The game's damage types: message id and exhaustion. */
    private static final Map<ResourceKey<DamageType>, DamageType> VANILLA = Map.ofEntries(
            Map.entry(DamageTypes.IN_FIRE, new DamageType("inFire", 0.1F)),
            Map.entry(DamageTypes.ON_FIRE, new DamageType("onFire", 0.0F)),
            Map.entry(DamageTypes.LAVA, new DamageType("lava", 0.1F)),
            Map.entry(DamageTypes.DROWN, new DamageType("drown", 0.0F)),
            Map.entry(DamageTypes.STARVE, new DamageType("starve", 0.0F)),
            Map.entry(DamageTypes.CACTUS, new DamageType("cactus", 0.1F)),
            Map.entry(DamageTypes.FALL, new DamageType("fall", 0.0F)),
            Map.entry(DamageTypes.FELL_OUT_OF_WORLD, new DamageType("outOfWorld", 0.0F)),
            Map.entry(DamageTypes.GENERIC, new DamageType("generic", 0.0F)),
            Map.entry(DamageTypes.MAGIC, new DamageType("magic", 0.0F)),
            Map.entry(DamageTypes.WITHER, new DamageType("wither", 0.0F)),
            Map.entry(DamageTypes.SWEET_BERRY_BUSH, new DamageType("sweetBerryBush", 0.1F)),
            Map.entry(DamageTypes.FREEZE, new DamageType("freeze", 0.0F)),
            Map.entry(DamageTypes.GENERIC_KILL, new DamageType("genericKill", 0.0F)),
            Map.entry(DamageTypes.MOB_ATTACK, new DamageType("mob", 0.1F)),
            Map.entry(DamageTypes.MOB_ATTACK_NO_AGGRO, new DamageType("mob", 0.1F)),
            Map.entry(DamageTypes.PLAYER_ATTACK, new DamageType("player", 0.1F)),
            Map.entry(DamageTypes.MOB_PROJECTILE, new DamageType("mob", 0.1F)),
            Map.entry(DamageTypes.SPIT, new DamageType("mob", 0.1F)),
            Map.entry(DamageTypes.THORNS, new DamageType("thorns", 0.1F)),
            Map.entry(DamageTypes.EXPLOSION, new DamageType("explosion", DamageScaling.ALWAYS, 0.1F)),
            Map.entry(DamageTypes.PLAYER_EXPLOSION, new DamageType("explosion.player", DamageScaling.ALWAYS, 0.1F)),
            Map.entry(DamageTypes.INDIRECT_MAGIC, new DamageType("indirectMagic", 0.0F)),
            Map.entry(DamageTypes.SONIC_BOOM, new DamageType("sonic_boom", DamageScaling.ALWAYS, 0.0F)));
    /** The game's tag members among those types. */
    private static final Map<TagKey<DamageType>, java.util.List<ResourceKey<DamageType>>> VANILLA_TAGS = Map.of(
            DamageTypeTags.BYPASSES_ARMOR, java.util.List.of(DamageTypes.ON_FIRE, DamageTypes.DROWN, DamageTypes.STARVE,
                    DamageTypes.FALL, DamageTypes.FELL_OUT_OF_WORLD, DamageTypes.GENERIC_KILL, DamageTypes.MAGIC,
                    DamageTypes.WITHER, DamageTypes.FREEZE, DamageTypes.INDIRECT_MAGIC, DamageTypes.SONIC_BOOM),
            DamageTypeTags.BYPASSES_INVULNERABILITY, java.util.List.of(DamageTypes.FELL_OUT_OF_WORLD, DamageTypes.GENERIC_KILL),
            DamageTypeTags.BYPASSES_SHIELD, java.util.List.of(DamageTypes.ON_FIRE, DamageTypes.DROWN, DamageTypes.STARVE,
                    DamageTypes.FALL, DamageTypes.FELL_OUT_OF_WORLD, DamageTypes.GENERIC_KILL, DamageTypes.MAGIC,
                    DamageTypes.WITHER, DamageTypes.FREEZE, DamageTypes.SONIC_BOOM),
            DamageTypeTags.IS_EXPLOSION, java.util.List.of(DamageTypes.EXPLOSION, DamageTypes.PLAYER_EXPLOSION),
            DamageTypeTags.IS_FIRE, java.util.List.of(DamageTypes.IN_FIRE, DamageTypes.ON_FIRE, DamageTypes.LAVA),
            DamageTypeTags.IS_FREEZING, java.util.List.of(DamageTypes.FREEZE),
            DamageTypeTags.IS_PROJECTILE, java.util.List.of(DamageTypes.MOB_PROJECTILE, DamageTypes.SPIT),
            DamageTypeTags.WITCH_RESISTANT_TO, java.util.List.of(DamageTypes.MAGIC, DamageTypes.INDIRECT_MAGIC,
                    DamageTypes.SONIC_BOOM));

    private final Registry<DamageType> registry;

    /**
     * Unlike Minecraft's DamageSources, which only looks types up and expects the registry to hold
     * them from data, this stub writes each missing game type into the registry and adds each
     * listed key to its tags, under the registry's lock; types outside VANILLA and VANILLA_TAGS
     * get no tags here.
     */
    public DamageSources(RegistryAccess access) {
        this.registry = access.lookupOrThrow(Registries.DAMAGE_TYPE);
        synchronized (registry) {
            for (Map.Entry<ResourceKey<DamageType>, DamageType> e : VANILLA.entrySet()) {
                if (!registry.containsKey(e.getKey())) {
                    Registry.register(registry, e.getKey(), e.getValue());
                }
            }
            for (Map.Entry<TagKey<DamageType>, java.util.List<ResourceKey<DamageType>>> t : VANILLA_TAGS.entrySet()) {
                for (ResourceKey<DamageType> k : t.getValue()) {
                    if (!registry.getOrThrow(k).is(t.getKey())) registry.addToTag(t.getKey(), k.identifier());
                }
            }
        }
    }

    /**
     * A key the registry lacks is registered here as a type named after its path with no
     * exhaustion, where Minecraft's lookup throws for an unknown key.
     */
    private Holder<DamageType> holder(ResourceKey<DamageType> key) {
        synchronized (registry) {
            if (!registry.containsKey(key)) {
                // A type named in code but given by no data file: a plain one under its own name.
                Registry.register(registry, key, new DamageType(key.identifier().getPath(), 0.0F));
            }
            return registry.getOrThrow(key);
        }
    }

    public DamageSource source(ResourceKey<DamageType> key) {
        return new DamageSource(holder(key));
    }

    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity entity) {
        return new DamageSource(holder(key), entity);
    }

    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) {
        return new DamageSource(holder(key), direct, causing);
    }

    public DamageSource inFire() { return source(DamageTypes.IN_FIRE); }
    public DamageSource onFire() { return source(DamageTypes.ON_FIRE); }
    public DamageSource lava() { return source(DamageTypes.LAVA); }
    public DamageSource drown() { return source(DamageTypes.DROWN); }
    public DamageSource starve() { return source(DamageTypes.STARVE); }
    public DamageSource cactus() { return source(DamageTypes.CACTUS); }
    public DamageSource fall() { return source(DamageTypes.FALL); }
    public DamageSource fellOutOfWorld() { return source(DamageTypes.FELL_OUT_OF_WORLD); }
    public DamageSource generic() { return source(DamageTypes.GENERIC); }
    public DamageSource genericKill() { return source(DamageTypes.GENERIC_KILL); }
    public DamageSource magic() { return source(DamageTypes.MAGIC); }
    public DamageSource wither() { return source(DamageTypes.WITHER); }
    public DamageSource sweetBerryBush() { return source(DamageTypes.SWEET_BERRY_BUSH); }
    public DamageSource freeze() { return source(DamageTypes.FREEZE); }
    public DamageSource mobAttack(LivingEntity mob) { return source(DamageTypes.MOB_ATTACK, mob); }
    public DamageSource noAggroMobAttack(LivingEntity mob) { return source(DamageTypes.MOB_ATTACK_NO_AGGRO, mob); }
    public DamageSource playerAttack(Player player) { return source(DamageTypes.PLAYER_ATTACK, player); }
    public DamageSource mobProjectile(Entity projectile, @Nullable LivingEntity owner) { return source(DamageTypes.MOB_PROJECTILE, projectile, owner); }
    public DamageSource spit(Entity spit, @Nullable LivingEntity owner) { return source(DamageTypes.SPIT, spit, owner); }
    public DamageSource thorns(Entity entity) { return source(DamageTypes.THORNS, entity); }
    public DamageSource indirectMagic(Entity direct, @Nullable Entity causing) { return source(DamageTypes.INDIRECT_MAGIC, direct, causing); }
    public DamageSource sonicBoom(Entity entity) { return source(DamageTypes.SONIC_BOOM, entity); }

    public DamageSource explosion(@Nullable Entity direct, @Nullable Entity causing) {
        return source(causing != null && direct != null ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, direct, causing);
    }

    public DamageSource explosion(Vec3 pos) {
        return new DamageSource(holder(DamageTypes.EXPLOSION), pos);
    }
}
