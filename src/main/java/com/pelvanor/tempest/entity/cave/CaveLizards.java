/*
 * Registers two cave lizard entity types with their sounds, drop items and spawn eggs, then
 * attaches attributes, spawn placement rules, biome spawns and creative tab entries to them. The
 * static fields register themselves during class initialization, in declaration order. Calling
 * register() first initializes the class, so every registry entry exists before the attribute,
 * spawn and tab wiring refers to it. The class only holds registry entries and cannot be
 * instantiated.
 */
package com.pelvanor.tempest.entity.cave;

import com.pelvanor.tempest.PelvanorTempest;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;

public final class CaveLizards {

	private CaveLizards() {}

	/**
	 * Spawning is gated on these biome tags, so which biomes get each lizard is decided by the tag
	 * contents rather than by code here.
	 */
	public static final TagKey<Biome> SPAWNS_GRAVE_LIZARD =
		TagKey.create(Registries.BIOME, PelvanorTempest.id("spawns_grave_lizard"));
	public static final TagKey<Biome> SPAWNS_ARMORSAURUS =
		TagKey.create(Registries.BIOME, PelvanorTempest.id("spawns_armorsaurus"));

	/**
	 * Monster category with a 2.2-wide, 1.8-tall hitbox and eyes 1.0 above its feet. The tracking
	 * range is counted in chunks.
	 */
	public static final EntityType<Armorsaurus> ARMORSAURUS =
		entity("armorsaurus", EntityType.Builder.of(Armorsaurus::new, MobCategory.MONSTER)
			.sized(2.2F, 1.8F)
			.eyeHeight(1.0F)
			.clientTrackingRange(10));

	/**
	 * Although it is larger than the armorsaurus, this type is in the CREATURE category, and its
	 * biome spawn entry below uses the same category.
	 */
	public static final EntityType<GraveLizard> GRAVE_LIZARD =
		entity("grave_lizard", EntityType.Builder.of(GraveLizard::new, MobCategory.CREATURE)
			.sized(2.6F, 4.0F)
			.eyeHeight(3.4F)
			.clientTrackingRange(12));

	/**
	 * Each sound uses one id both as its registry name and as its sound location, and has a
	 * variable range.
	 */
	public static final SoundEvent ARMORSAURUS_AMBIENT = sound("armorsaurus.ambient");
	public static final SoundEvent ARMORSAURUS_HURT = sound("armorsaurus.hurt");
	public static final SoundEvent ARMORSAURUS_DEATH = sound("armorsaurus.death");
	public static final SoundEvent ARMORSAURUS_BITE = sound("armorsaurus.bite");
	public static final SoundEvent ARMORSAURUS_TAIL = sound("armorsaurus.tail");
	public static final SoundEvent ARMORSAURUS_ARMOR = sound("armorsaurus.armor");
	public static final SoundEvent GRAVE_LIZARD_AMBIENT = sound("grave_lizard.ambient");
	public static final SoundEvent GRAVE_LIZARD_HURT = sound("grave_lizard.hurt");
	public static final SoundEvent GRAVE_LIZARD_DEATH = sound("grave_lizard.death");
	public static final SoundEvent GRAVE_LIZARD_BITE = sound("grave_lizard.bite");
	public static final SoundEvent GRAVE_LIZARD_ROAR = sound("grave_lizard.roar");
	public static final SoundEvent GRAVE_LIZARD_GNAW = sound("grave_lizard.gnaw");
	public static final SoundEvent GRAVE_LIZARD_STEP = sound("grave_lizard.step");

	public static final net.minecraft.world.item.Item ARMORSAURUS_SCALE = item("armorsaurus_scale", Item::new);
	public static final net.minecraft.world.item.Item ARMORSAURUS_SHELL_PLATE = item("armorsaurus_shell_plate", Item::new);
	public static final net.minecraft.world.item.Item ARMORSAURUS_HORN = item("armorsaurus_horn", Item::new);
	public static final net.minecraft.world.item.Item GRAVE_LIZARD_HIDE = item("grave_lizard_hide", Item::new);
	public static final net.minecraft.world.item.Item GRAVE_LIZARD_FANG = item("grave_lizard_fang", Item::new);
	/**
	 * Spawn eggs must be declared after the entity types, because static fields initialize in
	 * order and referring to an entity field before it is set would pass null.
	 */
	public static final net.minecraft.world.item.Item ARMORSAURUS_SPAWN_EGG =
		item("armorsaurus_spawn_egg", p -> new net.minecraft.world.item.SpawnEggItem(p.spawnEgg(ARMORSAURUS)));
	public static final net.minecraft.world.item.Item GRAVE_LIZARD_SPAWN_EGG =
		item("grave_lizard_spawn_egg", p -> new net.minecraft.world.item.SpawnEggItem(p.spawnEgg(GRAVE_LIZARD)));

	/**
	 * The key is created before building because build needs it, and the same key is then used for
	 * registration.
	 */
	private static <T extends Entity> EntityType<T> entity(final String name, final EntityType.Builder<T> builder) {
		final ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, PelvanorTempest.id(name));
		return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
	}

	private static net.minecraft.world.item.Item item(
		final String name,
		final java.util.function.Function<net.minecraft.world.item.Item.Properties, net.minecraft.world.item.Item> make
	) {
		// The properties carry the item's key before the factory runs. This lets the factory
		// either build a plain Item or add spawn-egg data to the properties.
		final ResourceKey<net.minecraft.world.item.Item> key = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
		return Registry.register(
			BuiltInRegistries.ITEM,
			key,
			make.apply(new net.minecraft.world.item.Item.Properties().setId(key))
		);
	}

	/**
	 * The id is built twice from the same name, so the registry name and the event's location
	 * always match.
	 */
	private static SoundEvent sound(final String name) {
		return Registry.register(BuiltInRegistries.SOUND_EVENT, PelvanorTempest.id(name), SoundEvent.createVariableRangeEvent(PelvanorTempest.id(name)));
	}

	public static void register() {
		// Each entity type needs its default attributes registered before instances are created.
		FabricDefaultAttributeRegistry.register(ARMORSAURUS, Armorsaurus.attributes());
		FabricDefaultAttributeRegistry.register(GRAVE_LIZARD, GraveLizard.attributes());

		// The armorsaurus uses the monster spawn check, while the grave lizard below uses the
		// general mob check. Both spawn on the ground at the heightmap that ignores leaves.
		SpawnPlacements.register(
			ARMORSAURUS,
			SpawnPlacementTypes.ON_GROUND,
			Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
			Monster::checkMonsterSpawnRules
		);
		SpawnPlacements.register(
			GRAVE_LIZARD,
			SpawnPlacementTypes.ON_GROUND,
			Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
			Mob::checkMobSpawnRules
		);

		// The arguments are weight, minimum group size and maximum group size. The grave lizard
		// has weight 2 and always spawns alone; the armorsaurus has weight 6 and spawns in groups
		// of one or two.
		BiomeModifications.addSpawn(BiomeSelectors.tag(SPAWNS_GRAVE_LIZARD), MobCategory.CREATURE, GRAVE_LIZARD, 2, 1, 1);
		BiomeModifications.addSpawn(BiomeSelectors.tag(SPAWNS_ARMORSAURUS), MobCategory.MONSTER, ARMORSAURUS, 6, 1, 2);

		// The tabs are referred to only by id. Each listener appends its items, in the order
		// listed, when that tab's contents are built.
		final ResourceKey<net.minecraft.world.item.CreativeModeTab> items =
			ResourceKey.create(Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_items"));
		CreativeModeTabEvents.modifyOutputEvent(items).register(out -> {
			out.accept(ARMORSAURUS_SCALE);
			out.accept(ARMORSAURUS_SHELL_PLATE);
			out.accept(ARMORSAURUS_HORN);
			out.accept(GRAVE_LIZARD_HIDE);
			out.accept(GRAVE_LIZARD_FANG);
		});
		final ResourceKey<net.minecraft.world.item.CreativeModeTab> mobs =
			ResourceKey.create(Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_mobs"));
		CreativeModeTabEvents.modifyOutputEvent(mobs).register(out -> {
			out.accept(ARMORSAURUS_SPAWN_EGG);
			out.accept(GRAVE_LIZARD_SPAWN_EGG);
		});
	}
}
