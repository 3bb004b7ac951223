/*
 * Registers the village NPC entity types while the class initialises. Each type() call builds an
 * entity type from its spec's id and hitbox, registers a matching "<id>_spawn_egg" item and adds
 * it to EGGS. register() then gives both types their default attributes and appends every
 * collected egg to the pelvanor_mobs creative tab. EGGS follows field order, so the villager egg
 * comes first.
 */
package com.pelvanor.tempest.entity.npc;

import com.pelvanor.tempest.PelvanorTempest;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;

/**
 * The village NPC entity types. Each NPC registers its own spawn egg, and every egg is also put
 * into the mod's mobs creative tab.
 */
public final class Npcs {

    private Npcs() {
    }

    /**
     * Declared above the type fields because static initialisers run in textual order. If it were
     * below them, type() would find it null during class setup.
     */
    private static final List<Item> EGGS = new ArrayList<>();

    public static final EntityType<GoblinVillager> GOBLIN_VILLAGER = type(NpcSpecs.GOBLIN_VILLAGER, GoblinVillager::new);

    public static final EntityType<GoblinElder> GOBLIN_ELDER = type(NpcSpecs.GOBLIN_ELDER, GoblinElder::new);

    private static <T extends VillageNpc> EntityType<T> type(NpcSpecs.Spec spec, EntityType.EntityFactory<T> factory) {
        // Entity key from the spec id, e.g. "goblin_elder" under the mod namespace. The egg key
        // below appends "_spawn_egg" to the same id.
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, PelvanorTempest.id(spec.id()));
        // Hitbox and eye height come from the spec, e.g. the villager is 0.55 wide, 1.0 tall, with
        // eyes at 0.815.
        EntityType<T> type = Registry.register(BuiltInRegistries.ENTITY_TYPE, key,
                EntityType.Builder.of(factory, MobCategory.CREATURE)
                        .sized(spec.width(), spec.height())
                        .eyeHeight(spec.eyeHeight())
                        .clientTrackingRange(10)
                        .build(key));

        ResourceKey<Item> eggKey = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(spec.id() + "_spawn_egg"));
        Item egg = Registry.register(BuiltInRegistries.ITEM, eggKey,
                new SpawnEggItem(new Item.Properties().spawnEgg(type).setId(eggKey)));
        EGGS.add(egg);
        return type;
    }

    /** The creative-tab icon: the first registered spawn egg, or empty if there is none. */
    public static net.minecraft.world.item.ItemStack tabIcon() {
        // Given the field order, this is the goblin villager's egg.
        return EGGS.isEmpty() ? net.minecraft.world.item.ItemStack.EMPTY
                : new net.minecraft.world.item.ItemStack(EGGS.get(0));
    }

    public static void register() {
        // Attributes give max health and speed from each spec, and a follow range of 16.
        FabricDefaultAttributeRegistry.register(GOBLIN_VILLAGER, VillageNpc.attributes(NpcSpecs.GOBLIN_VILLAGER));
        FabricDefaultAttributeRegistry.register(GOBLIN_ELDER, VillageNpc.attributes(NpcSpecs.GOBLIN_ELDER));

        // The spawn eggs are appended to the pelvanor_mobs creative tab.
        ResourceKey<CreativeModeTab> tab = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                PelvanorTempest.id("pelvanor_mobs"));
        // The listener reads EGGS when the tab's contents are built, so it adds every egg
        // registered by then.
        CreativeModeTabEvents.modifyOutputEvent(tab).register(output -> EGGS.forEach(output::accept));
    }
}
