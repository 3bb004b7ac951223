/*
 * Registers the content of the Ifrit fight: the damage type key, the three entity types, their
 * sounds, the loot items, the summoning circle block with its item, and the spawn eggs. All of
 * these are registered by static field initializers when the class is loaded. register() then adds
 * default attributes for each entity type and places entries in two creative tabs. Field order
 * matters: the spawn eggs read IFRIT and SALAMANDER, which are declared above them. The circle's
 * light level reads FlameCircleBlock.RESTING, and FlameCircleBlock.summon uses IFRIT and
 * SOUND_CALL.
 */
package com.pelvanor.tempest.boss.ifrit;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.art.TempestSoundTypes;

import java.util.function.Function;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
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
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public final class IfritBoss {
    private IfritBoss() {
    }

    public static final Identifier ID = PelvanorTempest.id("ifrit");

    /**
     * Only builds a key for a damage type under the mod's namespace; nothing is registered here.
     */
    public static final ResourceKey<DamageType> FLAME = ResourceKey.create(Registries.DAMAGE_TYPE,
            PelvanorTempest.id("boss_flame"));

    /**
     * 1.6 blocks wide and 3.5 tall, with eyes at 2.95. Fire immunity keeps the boss from burning
     * on the lava-heavy ground its circle requires. The tracking range is counted in chunks.
     */
    public static final EntityType<Ifrit> IFRIT = entity("ifrit", EntityType.Builder.of(Ifrit::new, MobCategory.MONSTER)
            .sized(1.6F, 3.5F)
            .eyeHeight(2.95F)
            .fireImmune()
            .clientTrackingRange(12));

    /**
     * Same size and immunity as IFRIT, but with no loot table, so killing it drops nothing.
     */
    public static final EntityType<IfritDouble> IFRIT_DOUBLE = entity("ifrit_double",
            EntityType.Builder.of(IfritDouble::new, MobCategory.MONSTER)
                    .sized(1.6F, 3.5F)
                    .eyeHeight(2.95F)
                    .fireImmune()
                    .clientTrackingRange(12)
                    .noLootTable());

    public static final EntityType<Salamander> SALAMANDER = entity("salamander",
            EntityType.Builder.of(Salamander::new, MobCategory.MONSTER)
                    .sized(1.0F, 1.7F)
                    .eyeHeight(1.4F)
                    .fireImmune()
                    .clientTrackingRange(10));

    /**
     * Each sound is registered under the id built from the string passed in, so these strings must
     * match the entries in the sound definitions.
     */
    public static final SoundEvent SOUND_ROAR = sound("ifrit.roar");
    public static final SoundEvent SOUND_HURT = sound("ifrit.hurt");
    public static final SoundEvent SOUND_DEATH = sound("ifrit.death");
    public static final SoundEvent SOUND_BREATH = sound("ifrit.breath");
    public static final SoundEvent SOUND_CIRCLE = sound("ifrit.flare_circle");
    public static final SoundEvent SOUND_RISE = sound("ifrit.rise");
    public static final SoundEvent SOUND_VOICE = sound("ifrit.voice");
    public static final SoundEvent SOUND_BURN = sound("ifrit.burn");
    public static final SoundEvent SOUND_WHOOSH = sound("ifrit.whoosh");
    public static final SoundEvent SOUND_FLARE_WARN = sound("ifrit.flare_warn");
    public static final SoundEvent SOUND_FLARE_ERUPT = sound("ifrit.flare_erupt");
    public static final SoundEvent SOUND_FIRE_WALL = sound("ifrit.fire_wall");
    public static final SoundEvent SOUND_PILLAR = sound("ifrit.pillar");
    public static final SoundEvent SOUND_DIVE = sound("ifrit.dive");
    public static final SoundEvent SOUND_REVEAL = sound("ifrit.reveal");

    public static final SoundEvent SOUND_SALAMANDER = sound("salamander.ambient");
    public static final SoundEvent SOUND_SALAMANDER_HURT = sound("salamander.hurt");
    public static final SoundEvent SOUND_SALAMANDER_FLAP = sound("salamander.flap");
    public static final SoundEvent SOUND_CALL = sound("boss.circle_call");

    /**
     * Both drops are fire resistant, so they survive falling into the surrounding lava or fire.
     */
    public static final Item EMBER_CORE = item("ifrit_ember_core", props -> new Item(props
            .rarity(Rarity.EPIC)
            .fireResistant()));

    public static final Item SALAMANDER_EMBER = item("salamander_ember", props -> new Item(props
            .rarity(Rarity.UNCOMMON)
            .fireResistant()));

    /** A circle of hot stone that calls Ifrit when lit with magisteel. */
    public static final Block SUMMONING_CIRCLE = block("flame_summoning_circle",
            FlameCircleBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .requiresCorrectToolForDrops()
                    .strength(3.0F, 1_200.0F)
                    .sound(TempestSoundTypes.steps(SoundType.DEEPSLATE_BRICKS))
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK)
                    .lightLevel(state -> state.getValue(FlameCircleBlock.RESTING) ? 3 : 8));

    /**
     * Declared after IFRIT because the egg reads that field while initializing.
     */
    public static final Item IFRIT_SPAWN_EGG = item("ifrit_spawn_egg",
            props -> new SpawnEggItem(props.spawnEgg(IFRIT)));

    public static final Item SALAMANDER_SPAWN_EGG = item("salamander_spawn_egg",
            props -> new SpawnEggItem(props.spawnEgg(SALAMANDER)));

    /**
     * Must run once during mod setup. Referencing the class here also loads it and runs every
     * static registration above. Each of the three entity types gets its attribute set from its
     * own class.
     */
    public static void register() {
        FabricDefaultAttributeRegistry.register(IFRIT, Ifrit.attributes());
        FabricDefaultAttributeRegistry.register(IFRIT_DOUBLE, IfritDouble.attributes());
        FabricDefaultAttributeRegistry.register(SALAMANDER, Salamander.attributes());

        ResourceKey<CreativeModeTab> items = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                PelvanorTempest.id("pelvanor_items"));
        // Adds content to two creative tabs by key, so both tabs must be registered elsewhere
        // under these ids.
        CreativeModeTabEvents.modifyOutputEvent(items).register(out -> {
            out.accept(SUMMONING_CIRCLE);
            out.accept(EMBER_CORE);
            out.accept(SALAMANDER_EMBER);
        });
        ResourceKey<CreativeModeTab> mobs = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                PelvanorTempest.id("pelvanor_mobs"));
        CreativeModeTabEvents.modifyOutputEvent(mobs).register(out -> {
            out.accept(IFRIT_SPAWN_EGG);
            out.accept(SALAMANDER_SPAWN_EGG);
        });
    }

    private static <T extends Entity> EntityType<T> entity(String name, EntityType.Builder<T> builder) {
        // Builds the key first because the builder needs it to build the type, and registers under
        // that same key.
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, PelvanorTempest.id(name));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }

    private static Item item(String name, Function<Item.Properties, Item> make) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        // The properties carry the item's id before the item is constructed, so make must build
        // the item from the properties it receives.
        return Registry.register(BuiltInRegistries.ITEM, key, make.apply(new Item.Properties().setId(key)));
    }

    private static Block block(String name, Function<BlockBehaviour.Properties, Block> make,
                               BlockBehaviour.Properties props) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, PelvanorTempest.id(name));
        // Registers the block and a BlockItem under the same name. useBlockDescriptionPrefix gives
        // the item the block's translation key, so the two share one display name.
        Block block = Registry.register(BuiltInRegistries.BLOCK, key, make.apply(props.setId(key)));
        ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        Registry.register(BuiltInRegistries.ITEM, itemKey, new BlockItem(block,
                new Item.Properties().setId(itemKey).useBlockDescriptionPrefix()));
        return block;
    }

    private static SoundEvent sound(String name) {
        // A variable-range event, so how far the sound carries depends on the volume it is played
        // at, such as the 3.0 used when the circle calls the boss.
        return Registry.register(BuiltInRegistries.SOUND_EVENT, PelvanorTempest.id(name),
                SoundEvent.createVariableRangeEvent(PelvanorTempest.id(name)));
    }
}
