/*
 * Registers the Charybdis boss content in the game's built-in registries as this class
 * initializes. Static fields run in declaration order and cover two entity types, the sound
 * events, the items, the Storm Seal block with its block item, and two spawn eggs. The damage
 * types and the placed feature are only keys here; nothing in this class registers them.
 * register() adds default attributes, places the seal feature in four biomes and fills two
 * creative tabs. Calling register() loads the class first, so every static registration has
 * already run before its body starts.
 */
package com.pelvanor.tempest.boss.charybdis;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.art.TempestSoundTypes;
import com.pelvanor.tempest.boss.BossPart;

import java.util.function.Function;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * The registries for Charybdis and its megalodons.
 */
public final class CharybdisBoss {
	private CharybdisBoss() {}

	public static final Identifier ID = PelvanorTempest.id("charybdis");

	/**
	 * These only build keys in the damage type registry under the mod namespace; code that deals
	 * this damage resolves them against whatever the level's registry holds under these ids.
	 */
	public static final ResourceKey<DamageType> SCALES =
			ResourceKey.create(Registries.DAMAGE_TYPE, PelvanorTempest.id("charybdis_scales"));
	public static final ResourceKey<DamageType> RAY =
			ResourceKey.create(Registries.DAMAGE_TYPE, PelvanorTempest.id("charybdis_ray"));

	/**
	 * The hitbox is a 12 by 12 block cube with eyes 9 blocks up, and updateInterval(1) sends
	 * position updates every tick. entity() hands the builder the same key it registers under.
	 */
	public static final EntityType<Charybdis> CHARYBDIS =
			entity("charybdis", EntityType.Builder.of(Charybdis::new, MobCategory.MONSTER)
					.sized(12.0F, 12.0F).eyeHeight(9.0F).fireImmune()
					.clientTrackingRange(20).updateInterval(1));

	public static final EntityType<Megalodon> MEGALODON =
			entity("megalodon", EntityType.Builder.of(Megalodon::new, MobCategory.MONSTER)
					.sized(4.5F, 4.0F).eyeHeight(2.6F)
					.clientTrackingRange(16).updateInterval(1));

	/**
	 * Each sound is registered under the same id it plays as, so a name here must match the id
	 * used by the sound definitions.
	 */
	public static final SoundEvent SOUND_ROAR = sound("charybdis.roar");
	public static final SoundEvent SOUND_VOICE = sound("charybdis.voice");
	public static final SoundEvent SOUND_HURT = sound("charybdis.hurt");
	public static final SoundEvent SOUND_DEATH = sound("charybdis.death");
	public static final SoundEvent SOUND_RISE = sound("charybdis.rise");
	public static final SoundEvent SOUND_REVEAL = sound("charybdis.reveal");
	public static final SoundEvent SOUND_WINGS = sound("charybdis.wings");
	public static final SoundEvent SOUND_SCALES = sound("charybdis.scales");
	public static final SoundEvent SOUND_SCALE_HIT = sound("charybdis.scale_hit");
	public static final SoundEvent SOUND_RAY_CHARGE = sound("charybdis.ray_charge");
	public static final SoundEvent SOUND_RAY = sound("charybdis.ray");
	public static final SoundEvent SOUND_BLAST = sound("charybdis.blast");
	public static final SoundEvent SOUND_BLIZZARD = sound("charybdis.blizzard");
	public static final SoundEvent SOUND_JAM = sound("charybdis.jam");

	public static final SoundEvent SOUND_MEGALODON = sound("megalodon.ambient");
	public static final SoundEvent SOUND_MEGALODON_HURT = sound("megalodon.hurt");
	public static final SoundEvent SOUND_MEGALODON_DEATH = sound("megalodon.death");
	public static final SoundEvent SOUND_MEGALODON_CHARGE = sound("megalodon.charge");
	public static final SoundEvent SOUND_MEGALODON_BITE = sound("megalodon.bite");

	/**
	 * item() passes in properties that already carry the item's id; the lambda only adds rarity,
	 * fire resistance or food on top of them.
	 */
	public static final Item CORE = item("charybdis_core", p -> new Item(p.rarity(Rarity.EPIC).fireResistant()));
	public static final Item SCALE = item("charybdis_scale", p -> new Item(p.rarity(Rarity.RARE)));

	public static final Item MEGALODON_SCALE = item("megalodon_scale", Item::new);
	public static final Item MEGALODON_FANG = item("megalodon_fang", Item::new);
	/**
	 * Cooking more than doubles the value, from 4 nutrition at 0.4 saturation to 9 at 0.9.
	 */
	public static final Item RAW_MEGALODON = item("raw_megalodon_meat", p ->
			new Item(p.food(new net.minecraft.world.food.FoodProperties.Builder()
					.nutrition(4).saturationModifier(0.4F).build())));
	public static final Item COOKED_MEGALODON = item("cooked_megalodon_meat", p ->
			new Item(p.food(new net.minecraft.world.food.FoodProperties.Builder()
					.nutrition(9).saturationModifier(0.9F).build())));

	/** The Storm Seal; it glows brighter once it is no longer resting. */
	public static final Block STORM_SEAL = block("storm_seal", StormSealBlock::new,
			BlockBehaviour.Properties.of()
					.mapColor(MapColor.STONE).requiresCorrectToolForDrops()
					.strength(4.0F, 1200.0F).sound(TempestSoundTypes.steps(SoundType.DEEPSLATE_BRICKS))
					.pushReaction(PushReaction.BLOCK)
					.lightLevel(s -> s.getValue(StormSealBlock.RESTING) ? 2 : 6));

	/**
	 * The spawn eggs read CHARYBDIS and MEGALODON while the class initializes. Both are declared
	 * above, so they are already registered; declared below, they would still be null at this
	 * point.
	 */
	public static final Item CHARYBDIS_SPAWN_EGG = item("charybdis_spawn_egg",
			p -> new SpawnEggItem(p.spawnEgg(CHARYBDIS)));
	public static final Item MEGALODON_SPAWN_EGG = item("megalodon_spawn_egg",
			p -> new SpawnEggItem(p.spawnEgg(MEGALODON)));

	/**
	 * Key of the seal's placed feature, which register() adds to the Jura biomes; the feature
	 * itself is not defined in this class.
	 */
	public static final net.minecraft.resources.ResourceKey<net.minecraft.world.level.levelgen.placement.PlacedFeature>
			SEAL_FEATURE = net.minecraft.resources.ResourceKey.create(
			net.minecraft.core.registries.Registries.PLACED_FEATURE, PelvanorTempest.id("storm_seal"));

	/**
	 * BossPart.init() runs before anything else here. The default attribute sets come from each
	 * entity class's attributes() and are tied to the entity types registered above.
	 */
	public static void register() {
		BossPart.init();
		FabricDefaultAttributeRegistry.register(CHARYBDIS, Charybdis.attributes());
		FabricDefaultAttributeRegistry.register(MEGALODON, Megalodon.attributes());

		// Storm Seals generate in the Jura biomes.
		net.fabricmc.fabric.api.biome.v1.BiomeModifications.addFeature(
				net.fabricmc.fabric.api.biome.v1.BiomeSelectors.includeByKey(
						biome("jura_forest"), biome("jura_deep_forest"),
						biome("jura_clearing"), biome("jura_magicule_glade")),
				net.minecraft.world.level.levelgen.GenerationStep.Decoration.SURFACE_STRUCTURES,
				SEAL_FEATURE);

		// The tab is looked up by key only; this class does not create it. Entries are appended in
		// the order they are accepted.
		net.minecraft.resources.ResourceKey<net.minecraft.world.item.CreativeModeTab> items =
				net.minecraft.resources.ResourceKey.create(
						net.minecraft.core.registries.Registries.CREATIVE_MODE_TAB,
						PelvanorTempest.id("pelvanor_items"));
		net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents.modifyOutputEvent(items)
				.register(out -> {
					out.accept(STORM_SEAL);
					out.accept(CORE);
					out.accept(SCALE);
					out.accept(MEGALODON_SCALE);
					out.accept(MEGALODON_FANG);
					out.accept(RAW_MEGALODON);
					out.accept(COOKED_MEGALODON);
				});
		net.minecraft.resources.ResourceKey<net.minecraft.world.item.CreativeModeTab> mobs =
				net.minecraft.resources.ResourceKey.create(
						net.minecraft.core.registries.Registries.CREATIVE_MODE_TAB,
						PelvanorTempest.id("pelvanor_mobs"));
		// Only the two spawn eggs go into the mobs tab; the block and materials go into the items
		// tab above.
		net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents.modifyOutputEvent(mobs)
				.register(out -> {
					out.accept(CHARYBDIS_SPAWN_EGG);
					out.accept(MEGALODON_SPAWN_EGG);
				});
	}

	/**
	 * Builds a biome key in the mod namespace without checking that such a biome exists.
	 */
	private static net.minecraft.resources.ResourceKey<net.minecraft.world.level.biome.Biome> biome(String name) {
		return net.minecraft.resources.ResourceKey.create(
				net.minecraft.core.registries.Registries.BIOME, PelvanorTempest.id(name));
	}

	/**
	 * The key is created first because builder.build needs it, and the same key is then used for
	 * the registration.
	 */
	private static <T extends Entity> EntityType<T> entity(String name, EntityType.Builder<T> builder) {
		ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, PelvanorTempest.id(name));
		return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
	}

	private static Item item(String name, Function<Item.Properties, Item> make) {
		ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
		return Registry.register(BuiltInRegistries.ITEM, key, make.apply(new Item.Properties().setId(key)));
	}

	/**
	 * Registers the block and then a BlockItem under the same id. useBlockDescriptionPrefix gives
	 * the item the block's translation key. Only the block is returned; the item is not kept in a
	 * field.
	 */
	private static Block block(String name, Function<BlockBehaviour.Properties, Block> make,
							   BlockBehaviour.Properties props) {
		ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, PelvanorTempest.id(name));
		Block block = Registry.register(BuiltInRegistries.BLOCK, key, make.apply(props.setId(key)));
		// The block item shares the block's id.
		ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
		Registry.register(BuiltInRegistries.ITEM, itemKey,
				new net.minecraft.world.item.BlockItem(block,
						new Item.Properties().setId(itemKey).useBlockDescriptionPrefix()));
		return block;
	}

	/**
	 * createVariableRangeEvent gives the sound no fixed range, so how far it carries follows the
	 * volume it is played at.
	 */
	private static SoundEvent sound(String name) {
		return Registry.register(BuiltInRegistries.SOUND_EVENT, PelvanorTempest.id(name),
				SoundEvent.createVariableRangeEvent(PelvanorTempest.id(name)));
	}
}
