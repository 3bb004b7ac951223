/*
 * Creates the eight summon entity types and registers them in the vanilla entity-type registry as
 * the class's static fields initialise. Each is given a hitbox size, eye height, client tracking
 * range and no loot table. register() then binds each type to the default attributes built by its
 * entity class, through Fabric's attribute registry. Because register() reads the static fields,
 * calling it first forces every type to be registered before any attributes are attached.
 */
package com.pelvanor.disintegration.entity;

import com.pelvanor.disintegration.DisintegrationMod;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class ModEntities {

    /**
     * sized takes width then height in blocks. The tracking range counts in chunks, and MISC is
     * the category used by every type here except the wolf.
     */
    public static final EntityType<BoneSoldier> BONE_SOLDIER = register("bone_soldier",
            EntityType.Builder.of(BoneSoldier::new, MobCategory.MISC)
                    .sized(0.6f, 1.99f)
                    .eyeHeight(1.72f)
                    .clientTrackingRange(10)
                    .noLootTable());

    public static final EntityType<ShadowDouble> SHADOW_DOUBLE = register("shadow_double",
            EntityType.Builder.of(ShadowDouble::new, MobCategory.MISC)
                    .sized(0.6f, 1.8f)
                    .eyeHeight(1.62f)
                    .clientTrackingRange(10)
                    .noLootTable());

    /**
     * This is the only type registered under CREATURE rather than MISC.
     */
    public static final EntityType<TempestWolf> TEMPEST_WOLF = register("tempest_wolf",
            EntityType.Builder.of(TempestWolf::new, MobCategory.CREATURE)
                    .sized(1.4f, 1.7f)
                    .eyeHeight(1.53f)
                    .clientTrackingRange(10)
                    .noLootTable());

    /**
     * The field and the registry name are "albert", but the type builds DeathPaladin instances,
     * and its attributes below come from DeathPaladin.
     */
    public static final EntityType<DeathPaladin> ALBERT = register("albert",
            EntityType.Builder.of(DeathPaladin::new, MobCategory.MISC)
                    .sized(0.9f, 2.2f)
                    .eyeHeight(1.9f)
                    .clientTrackingRange(10)
                    .noLootTable());

    public static final EntityType<ThunderTiger> THUNDER_TIGER = register("thunder_tiger",
            EntityType.Builder.of(ThunderTiger::new, MobCategory.MISC)
                    .sized(1.4f, 1.6f)
                    .eyeHeight(1.4f)
                    .clientTrackingRange(10)
                    .noLootTable());

    public static final EntityType<WingedSerpent> WINGED_SERPENT = register("winged_serpent",
            EntityType.Builder.of(WingedSerpent::new, MobCategory.MISC)
                    .sized(1.3f, 2.0f)
                    .eyeHeight(1.75f)
                    .clientTrackingRange(10)
                    .noLootTable());

    public static final EntityType<MoonRabbit> MOON_RABBIT = register("moon_rabbit",
            EntityType.Builder.of(MoonRabbit::new, MobCategory.MISC)
                    .sized(1.4f, 1.8f)
                    .eyeHeight(1.45f)
                    .clientTrackingRange(10)
                    .noLootTable());

    /**
     * This is the smallest hitbox and the shortest tracking range, 8 chunks against 10 for the
     * rest.
     */
    public static final EntityType<ArmyWasp> ARMY_WASP = register("army_wasp",
            EntityType.Builder.of(ArmyWasp::new, MobCategory.MISC)
                    .sized(0.5f, 0.75f)
                    .eyeHeight(0.65f)
                    .clientTrackingRange(8)
                    .noLootTable());

    /**
     * A holder of constants, so it is never instantiated.
     */
    private ModEntities() {
    }

    /**
     * The key is created first because builder.build needs it. The same key then names the type in
     * the registry, under the mod's namespace through DisintegrationMod.id.
     */
    private static <T extends Entity> EntityType<T> register(final String name, final EntityType.Builder<T> builder) {
        final ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE,
                DisintegrationMod.id(name));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }

    /**
     * Each type is paired with the attributes method of the class it constructs, so adding a type
     * means adding both a field and a line here.
     */
    public static void register() {
        FabricDefaultAttributeRegistry.register(BONE_SOLDIER, BoneSoldier.attributes());
        FabricDefaultAttributeRegistry.register(SHADOW_DOUBLE, ShadowDouble.attributes());
        FabricDefaultAttributeRegistry.register(TEMPEST_WOLF, TempestWolf.attributes());
        FabricDefaultAttributeRegistry.register(ALBERT, DeathPaladin.attributes());
        FabricDefaultAttributeRegistry.register(THUNDER_TIGER, ThunderTiger.attributes());
        FabricDefaultAttributeRegistry.register(WINGED_SERPENT, WingedSerpent.attributes());
        FabricDefaultAttributeRegistry.register(MOON_RABBIT, MoonRabbit.attributes());
        FabricDefaultAttributeRegistry.register(ARMY_WASP, ArmyWasp.attributes());
    }
}
