/*
 * Creates the insectoid faction's entity types, sounds, drop items and spawn eggs, and puts them
 * in the built-in registries while the class's static fields are initialised. Calling register()
 * triggers that initialisation, so every registry entry exists before it adds default attributes,
 * spawn placement rules, biome spawn entries and creative tab contents for them. Each placement
 * rule goes through canSpawn, which calls mass to check the block under the spawn position. Static
 * fields are set in the order they are written, so anything that refers to another field must come
 * after it.
 */
package com.pelvanor.tempest.entity.insect;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.world.realm.other.Otherworld;

import java.util.function.Function;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * Insect faction: the three insectoid mobs, their sounds, drops, magic stones
 * and spawn eggs.
 */
@SuppressWarnings("java:S1192")
public final class Insectoids {

	private Insectoids() {
	}

	/**
	 * Only the tag keys are created here. Which entity types belong to them is not set in this
	 * class.
	 */
	public static final TagKey<EntityType<?>> INSECTOIDS =
			TagKey.create(Registries.ENTITY_TYPE, PelvanorTempest.id("insectoids"));
	public static final TagKey<EntityType<?>> FOES =
			TagKey.create(Registries.ENTITY_TYPE, PelvanorTempest.id("insectoid_foes"));

	/**
	 * register() uses these biome tags to choose where each mob's natural spawn entry is added.
	 */
	public static final TagKey<Biome> SPAWNS_ANT =
			TagKey.create(Registries.BIOME, PelvanorTempest.id("spawns_insectoid_ant"));
	public static final TagKey<Biome> SPAWNS_BEETLE =
			TagKey.create(Registries.BIOME, PelvanorTempest.id("spawns_insectoid_beetle"));
	public static final TagKey<Biome> SPAWNS_SCORPION =
			TagKey.create(Registries.BIOME, PelvanorTempest.id("spawns_insectoid_scorpion"));

	/**
	 * sized takes width then height in blocks, so the ant is 1.4 wide and 1.1 tall with its eyes
	 * at 0.9. Each of the three types uses a client tracking range of 10 chunks.
	 */
	public static final EntityType<InsectoidAnt> INSECTOID_ANT = entity("insectoid_ant",
			EntityType.Builder.of(InsectoidAnt::new, MobCategory.MONSTER)
					.sized(1.4F, 1.1F).eyeHeight(0.9F).clientTrackingRange(10));

	public static final EntityType<InsectoidBeetle> INSECTOID_BEETLE = entity("insectoid_beetle",
			EntityType.Builder.of(InsectoidBeetle::new, MobCategory.MONSTER)
					.sized(1.9F, 1.7F).eyeHeight(1.0F).clientTrackingRange(10));

	public static final EntityType<InsectoidScorpion> INSECTOID_SCORPION = entity("insectoid_scorpion",
			EntityType.Builder.of(InsectoidScorpion::new, MobCategory.MONSTER)
					.sized(1.8F, 2.0F).eyeHeight(0.9F).clientTrackingRange(10));

	public static final SoundEvent ANT_AMBIENT = insectoidSound("insectoid_ant.ambient");
	public static final SoundEvent ANT_HURT = insectoidSound("insectoid_ant.hurt");
	public static final SoundEvent ANT_DEATH = insectoidSound("insectoid_ant.death");
	public static final SoundEvent ANT_BITE = insectoidSound("insectoid_ant.bite");
	public static final SoundEvent ANT_CALL = insectoidSound("insectoid_ant.call");
	public static final SoundEvent BEETLE_AMBIENT = insectoidSound("insectoid_beetle.ambient");
	public static final SoundEvent BEETLE_HURT = insectoidSound("insectoid_beetle.hurt");
	public static final SoundEvent BEETLE_DEATH = insectoidSound("insectoid_beetle.death");
	public static final SoundEvent BEETLE_BUZZ = insectoidSound("insectoid_beetle.buzz");
	public static final SoundEvent BEETLE_RAM = insectoidSound("insectoid_beetle.ram");
	public static final SoundEvent SCORPION_AMBIENT = insectoidSound("insectoid_scorpion.ambient");
	public static final SoundEvent SCORPION_HURT = insectoidSound("insectoid_scorpion.hurt");
	public static final SoundEvent SCORPION_DEATH = insectoidSound("insectoid_scorpion.death");
	public static final SoundEvent SCORPION_PINCH = insectoidSound("insectoid_scorpion.pinch");
	public static final SoundEvent SCORPION_STING = insectoidSound("insectoid_scorpion.sting");
	// step sound shared by every insectoid
	public static final SoundEvent STEP = insectoidSound("insectoid.step");
	// mandible click shared by every insectoid
	public static final SoundEvent CLICK = insectoidSound("insectoid.click");
	/**
	 * These events are registered the same way as those above. They only come later in the
	 * declaration order.
	 */
	public static final SoundEvent ANT_ACID = insectoidSound("insectoid_ant.acid");
	public static final SoundEvent ANT_CLAMP = insectoidSound("insectoid_ant.clamp");
	public static final SoundEvent BEETLE_TOSS = insectoidSound("insectoid_beetle.toss");
	public static final SoundEvent BEETLE_HOP = insectoidSound("insectoid_beetle.hop");
	public static final SoundEvent SCORPION_SWEEP = insectoidSound("insectoid_scorpion.sweep");
	public static final SoundEvent SCORPION_BURROW = insectoidSound("insectoid_scorpion.burrow");
	public static final SoundEvent SCORPION_SPIT = insectoidSound("insectoid_scorpion.spit");

	// stand-ins: per-mob names that reuse the shared sounds above
	static final SoundEvent ANT_CLICK = CLICK;
	static final SoundEvent BEETLE_CLICK = CLICK;
	/**
	 * These names hold the same SoundEvent objects as the fields they copy. For example,
	 * BEETLE_CHARGE plays whatever sound file is bound to the insectoid_beetle.buzz id.
	 */
	static final SoundEvent BEETLE_CHARGE = BEETLE_BUZZ;
	static final SoundEvent SCORPION_CLICK = CLICK;
	static final SoundEvent SCORPION_RATTLE = SCORPION_AMBIENT;

	/**
	 * These drops and magic stones are plain items with default properties. They get no behaviour
	 * from this class.
	 */
	public static final Item INSECTOID_SHELL = item("insectoid_shell", Item::new);
	public static final Item INSECTOID_CLAW = item("insectoid_claw", Item::new);
	public static final Item INSECTOID_WING = item("insectoid_wing", Item::new);
	public static final Item ANT_MAGIC_STONE = item("insectoid_ant_magic_stone", Item::new);
	public static final Item BEETLE_MAGIC_STONE = item("insectoid_beetle_magic_stone", Item::new);
	public static final Item SCORPION_MAGIC_STONE = item("insectoid_scorpion_magic_stone", Item::new);
	/**
	 * Each spawn egg reads its entity type field while it is being built. That only works because
	 * the entity fields are declared, and so initialised, earlier in the class.
	 */
	public static final Item ANT_SPAWN_EGG = item("insectoid_ant_spawn_egg",
			p -> new SpawnEggItem(p.spawnEgg(INSECTOID_ANT)));
	public static final Item BEETLE_SPAWN_EGG = item("insectoid_beetle_spawn_egg",
			p -> new SpawnEggItem(p.spawnEgg(INSECTOID_BEETLE)));
	public static final Item SCORPION_SPAWN_EGG = item("insectoid_scorpion_spawn_egg",
			p -> new SpawnEggItem(p.spawnEgg(INSECTOID_SCORPION)));

	/**
	 * The key is built before the entity type because builder.build needs it to name the type. The
	 * registered value is then returned with its exact generic type.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Entity> EntityType<T> entity(String name, EntityType.Builder<T> builder) {
		ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, PelvanorTempest.id(name));
		return (EntityType<T>) Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
	}

	/**
	 * setId is called before the factory runs, so an item constructor such as SpawnEggItem gets
	 * properties that already carry the registry key.
	 */
	private static Item item(String name, Function<Item.Properties, Item> make) {
		ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
		return Registry.register(BuiltInRegistries.ITEM, key, make.apply(new Item.Properties().setId(key)));
	}

	/**
	 * The same namespaced id serves as the registry key and as the sound's location. Variable
	 * range means the hearing distance follows the volume the sound is played at.
	 */
	private static SoundEvent insectoidSound(String name) {
		return Registry.register(BuiltInRegistries.SOUND_EVENT, PelvanorTempest.id(name),
				SoundEvent.createVariableRangeEvent(PelvanorTempest.id(name)));
	}

	/**
	 * True for a pelvanor_tempest magicule-mass / condensed-magicule block, matched
	 * by block id.
	 */
	public static boolean mass(BlockState below) {
		// The check goes by registry id, not block class. Any path starting with magicule_mass
		// passes, such as the bare magicule_mass. condensed_magicule must match exactly, and a
		// block from another namespace never passes.
		Identifier id = BuiltInRegistries.BLOCK.getKey(below.getBlock());
		return id.getNamespace().equals("pelvanor_tempest")
				&& (id.getPath().startsWith("magicule_mass") || id.getPath().equals("condensed_magicule"));
	}

	/**
	 * Natural spawns only in the Otherworld, on a magicule mass and out of fluid,
	 * with a one-in-{@code oneIn} roll and at most {@code most} of the same type
	 * within {@code radius}. Other spawn reasons always pass outside peaceful.
	 */
	static boolean canSpawn(EntityType<? extends InsectoidMob> type, ServerLevelAccessor level,
			EntitySpawnReason reason, BlockPos pos, RandomSource random,
			int oneIn, int most, int radius) {
		// Peaceful difficulty blocks every spawn reason, spawn eggs and commands included.
		if (level.getDifficulty() == Difficulty.PEACEFUL) return false;
		// Only natural and chunk-generation spawns go on to the location checks below. Every other
		// reason is allowed at this point.
		if (reason != EntitySpawnReason.NATURAL && reason != EntitySpawnReason.CHUNK_GENERATION) return true;
		// Because && binds tighter than ||, the roll happens only when oneIn is above 1. With
		// oneIn 1 the ant and beetle skip it. With oneIn 2 the scorpion passes only when
		// nextInt(2) returns 0, about half the time.
		if (!Otherworld.is(level.getLevel()) || oneIn > 1 && random.nextInt(oneIn) != 0) return false;
		// The spawn cell itself must hold no fluid, and the block directly under it must be a
		// magicule mass.
		if (!level.getFluidState(pos).isEmpty() || !mass(level.getBlockState(pos.below()))) return false;
		// The one-block box at pos grows by radius on every side. With radius 32 it is 65 blocks
		// across. Only insectoids of the same type are counted, and the spawn passes while the
		// count is below most, so with most 8 a ninth ant is refused.
		return level.getEntitiesOfClass(InsectoidMob.class, new AABB(pos).inflate(radius),
				c -> c.getType() == type).size() < most;
	}

	public static void register() {
		// These pairs go into the default attribute registry, where the game reads an entity
		// type's base attributes.
		FabricDefaultAttributeRegistry.register(INSECTOID_ANT, InsectoidAnt.attributes());
		FabricDefaultAttributeRegistry.register(INSECTOID_BEETLE, InsectoidBeetle.attributes());
		FabricDefaultAttributeRegistry.register(INSECTOID_SCORPION, InsectoidScorpion.attributes());

		// The last three numbers are oneIn, most and radius. Ants always pass the roll and may
		// have up to 8 within 32 blocks, and beetles up to 3 within 40. A scorpion needs a won
		// half-chance roll and no other scorpion within 64 blocks.
		SpawnPlacements.register(INSECTOID_ANT, SpawnPlacementTypes.ON_GROUND,
				Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (t, level, reason, pos, random) ->
						canSpawn(t, level, reason, pos, random, 1, 8, 32));
		SpawnPlacements.register(INSECTOID_BEETLE, SpawnPlacementTypes.ON_GROUND,
				Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (t, level, reason, pos, random) ->
						canSpawn(t, level, reason, pos, random, 1, 3, 40));
		SpawnPlacements.register(INSECTOID_SCORPION, SpawnPlacementTypes.ON_GROUND,
				Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (t, level, reason, pos, random) ->
						canSpawn(t, level, reason, pos, random, 2, 1, 64));

		// natural spawning in the biomes of each spawn tag
		BiomeModifications.addSpawn(BiomeSelectors.tag(SPAWNS_ANT),
				MobCategory.MONSTER, INSECTOID_ANT, 10, 2, 4);
		// After the type come the weight and the minimum and maximum group size. Ants weigh 10 in
		// groups of 2 to 4, beetles 5 in groups of 1 or 2, and scorpions 3, always alone. The
		// weights count against the other monster entries of the same biome, and each attempt
		// still goes through the matching canSpawn rule.
		BiomeModifications.addSpawn(BiomeSelectors.tag(SPAWNS_BEETLE),
				MobCategory.MONSTER, INSECTOID_BEETLE, 5, 1, 2);
		BiomeModifications.addSpawn(BiomeSelectors.tag(SPAWNS_SCORPION),
				MobCategory.MONSTER, INSECTOID_SCORPION, 3, 1, 1);

		// The tabs are found by key only. These listeners add entries to the items and mobs tabs,
		// in the order of the accept calls.
		ResourceKey<CreativeModeTab> items =
				ResourceKey.create(Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_items"));
		CreativeModeTabEvents.modifyOutputEvent(items).register(out -> {
			out.accept(INSECTOID_SHELL);
			out.accept(INSECTOID_CLAW);
			out.accept(INSECTOID_WING);
			out.accept(ANT_MAGIC_STONE);
			out.accept(BEETLE_MAGIC_STONE);
			out.accept(SCORPION_MAGIC_STONE);
		});
		ResourceKey<CreativeModeTab> mobs =
				ResourceKey.create(Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_mobs"));
		CreativeModeTabEvents.modifyOutputEvent(mobs).register(out -> {
			out.accept(ANT_SPAWN_EGG);
			out.accept(BEETLE_SPAWN_EGG);
			out.accept(SCORPION_SPAWN_EGG);
		});
	}
}
