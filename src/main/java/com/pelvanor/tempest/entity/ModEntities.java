/*
 * Registers the mod's eleven entity types and their default attributes. Each static field builds
 * and registers one type while the class is initialised. The first call to register() therefore
 * triggers those registrations before it adds attributes to the already-registered types. Each
 * type registered here is paired with its own class's attributes() builder inside register(), so a
 * new type needs both a field and a line there.
 */
package com.pelvanor.tempest.entity;

import com.pelvanor.tempest.PelvanorTempest;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/** Entity types of the mod and their default attributes. */
public final class ModEntities {
    /**
     * Only holds static fields and methods, so it is never instantiated.
     */
    private ModEntities() {
    }

    /**
     * Sizes are hitbox width and height in blocks, eye height is measured from the feet, and
     * tracking range is in chunks; all but the wolf and the pegasus use the MISC category.
     */
    public static final EntityType<BoneSoldier> BONE_SOLDIER = register(
            "bone_soldier",
            EntityType.Builder.of(BoneSoldier::new, MobCategory.MISC)
                    .sized(0.55F, 1.75F).eyeHeight(1.51F).clientTrackingRange(10).noLootTable());

    public static final EntityType<ShadowDouble> SHADOW_DOUBLE = register(
            "shadow_double",
            EntityType.Builder.of(ShadowDouble::new, MobCategory.MISC)
                    .sized(0.6F, 1.8F).eyeHeight(1.62F).clientTrackingRange(10).noLootTable());

    /**
     * Uses the CREATURE category, like the pegasus, unlike the summoned MISC types.
     */
    public static final EntityType<TempestWolf> TEMPEST_WOLF = register(
            "tempest_wolf",
            EntityType.Builder.of(TempestWolf::new, MobCategory.CREATURE)
                    .sized(1.4F, 1.7F).eyeHeight(1.53F).clientTrackingRange(10).noLootTable());

    public static final EntityType<DeathPaladin> DEATH_PALADIN = register(
            "death_paladin",
            EntityType.Builder.of(DeathPaladin::new, MobCategory.MISC)
                    .sized(0.75F, 1.8F).eyeHeight(1.55F).clientTrackingRange(10).noLootTable());

    public static final EntityType<ThunderTiger> THUNDER_TIGER = register(
            "thunder_tiger",
            EntityType.Builder.of(ThunderTiger::new, MobCategory.MISC)
                    .sized(1.4F, 1.6F).eyeHeight(1.4F).clientTrackingRange(10).noLootTable());

    public static final EntityType<WingedSerpent> WINGED_SERPENT = register(
            "winged_serpent",
            EntityType.Builder.of(WingedSerpent::new, MobCategory.MISC)
                    .sized(1.3F, 2.0F).eyeHeight(1.75F).clientTrackingRange(10).noLootTable());

    public static final EntityType<MoonRabbit> MOON_RABBIT = register(
            "moon_rabbit",
            EntityType.Builder.of(MoonRabbit::new, MobCategory.MISC)
                    .sized(1.4F, 1.8F).eyeHeight(1.45F).clientTrackingRange(10).noLootTable());

    /**
     * The smallest type by far, and the only one tracked at 8 chunks instead of 10.
     */
    public static final EntityType<ArmyWasp> ARMY_WASP = register(
            "army_wasp",
            EntityType.Builder.of(ArmyWasp::new, MobCategory.MISC)
                    .sized(0.20F, 0.25F).eyeHeight(0.22F).clientTrackingRange(8).noLootTable());

    public static final EntityType<Sylphide> SYLPHIDE = register(
            "sylphide",
            EntityType.Builder.of(Sylphide::new, MobCategory.MISC)
                    .sized(0.65F, 1.6F).eyeHeight(1.4F).clientTrackingRange(10).noLootTable());

    public static final EntityType<WarGnome> WAR_GNOME = register(
            "war_gnome",
            EntityType.Builder.of(WarGnome::new, MobCategory.MISC)
                    .sized(1.6F, 2.6F).eyeHeight(2.0F).clientTrackingRange(10).noLootTable());

    public static final EntityType<Pegasus> PEGASUS = register(
            "pegasus",
            EntityType.Builder.of(Pegasus::new, MobCategory.CREATURE)
                    .sized(1.4F, 1.9F).eyeHeight(1.8F).clientTrackingRange(10).noLootTable());

    /**
     * Builds the key from the mod's namespace and the given name, and the built type needs that
     * same key. The registry returns the value it stored, which is what each field keeps.
     */
    private static <T extends Entity> EntityType<T> register(String name, EntityType.Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, PelvanorTempest.id(name));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }

    /**
     * Must run after the entity types exist; referencing the fields here forces class
     * initialisation first, so calling this once at mod start is enough.
     */
    public static void register() {
        FabricDefaultAttributeRegistry.register(BONE_SOLDIER, BoneSoldier.attributes());
        FabricDefaultAttributeRegistry.register(SHADOW_DOUBLE, ShadowDouble.attributes());
        FabricDefaultAttributeRegistry.register(TEMPEST_WOLF, TempestWolf.attributes());
        FabricDefaultAttributeRegistry.register(DEATH_PALADIN, DeathPaladin.attributes());
        FabricDefaultAttributeRegistry.register(THUNDER_TIGER, ThunderTiger.attributes());
        FabricDefaultAttributeRegistry.register(WINGED_SERPENT, WingedSerpent.attributes());
        FabricDefaultAttributeRegistry.register(MOON_RABBIT, MoonRabbit.attributes());
        FabricDefaultAttributeRegistry.register(ARMY_WASP, ArmyWasp.attributes());
        FabricDefaultAttributeRegistry.register(PEGASUS, Pegasus.attributes());
        FabricDefaultAttributeRegistry.register(SYLPHIDE, Sylphide.attributes());
        FabricDefaultAttributeRegistry.register(WAR_GNOME, WarGnome.attributes());
    }
}
