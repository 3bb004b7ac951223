/*
 * Registers two cryptid mob types (fox and hare), their sounds, drop items and spawn eggs as
 * static fields, so all are created in registries when the class is first loaded. register() then
 * wires them into the game: default attributes, ground spawn rules gated by canSpawn, biome spawn
 * entries chosen by two biome tags, a death hook that lets a cryptid feed after a kill, and
 * creative tab entries. canSpawn relies on mass to require that natural spawns stand on magicule
 * blocks. The spawn egg fields read FOX and HARE while initializing, so the entity fields must
 * stay declared above the item fields.
 */
package com.pelvanor.tempest.entity.cryptid;

import com.pelvanor.tempest.PelvanorTempest;

import java.util.function.Function;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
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

public final class Cryptids {


    private Cryptids() { }

    /**
     * Biome tags that select where register() adds natural spawn entries; a biome outside the tag
     * gets no natural spawns of that mob.
     */
    public static final TagKey<Biome> SPAWNS_FOX =
            TagKey.create(Registries.BIOME, PelvanorTempest.id("spawns_cryptid_fox"));
    public static final TagKey<Biome> SPAWNS_HARE =
            TagKey.create(Registries.BIOME, PelvanorTempest.id("spawns_cryptid_hare"));

    /**
     * Uses the monster category, matching the category of the biome spawn entries added in
     * register().
     */
    public static final EntityType<CryptidFox> FOX = entity("cryptid_fox",
            EntityType.Builder.of(CryptidFox::new, MobCategory.MONSTER)
                    .sized(0.8F, 0.85F).eyeHeight(0.7F).clientTrackingRange(10));
    public static final EntityType<CryptidHare> HARE = entity("cryptid_hare",
            EntityType.Builder.of(CryptidHare::new, MobCategory.MONSTER)
                    .sized(0.8F, 0.8F).eyeHeight(0.65F).clientTrackingRange(10));

    public static final SoundEvent GROW = sound("cryptid.grow");
    public static final SoundEvent FORM = sound("cryptid.form");

    public static final SoundEvent FOX_GROWL = sound("cryptid_fox.growl");
    public static final SoundEvent FOX_HURT = sound("cryptid_fox.hurt");
    public static final SoundEvent FOX_DEATH = sound("cryptid_fox.death");
    public static final SoundEvent FOX_BITE = sound("cryptid_fox.bite");
    public static final SoundEvent HARE_AMBIENT = sound("cryptid_hare.ambient");
    public static final SoundEvent HARE_HURT = sound("cryptid_hare.hurt");
    public static final SoundEvent HARE_DEATH = sound("cryptid_hare.death");
    public static final SoundEvent HARE_KICK = sound("cryptid_hare.kick");

    public static final SoundEvent FOX_SHAKE = sound("cryptid_fox.shake");
    public static final SoundEvent FOX_DASH = sound("cryptid_fox.dash");
    public static final SoundEvent HARE_CRYSTAL = sound("cryptid_hare.crystal");
    public static final SoundEvent HARE_BOUND = sound("cryptid_hare.bound");

    public static final Item PELT = item("cryptid_pelt", Item::new);
    public static final Item FANG = item("cryptid_fang", Item::new);
    public static final Item CRYSTAL = item("cryptid_crystal", Item::new);
    public static final Item FOX_STONE = item("cryptid_fox_magic_stone", Item::new);
    public static final Item HARE_STONE = item("cryptid_hare_magic_stone", Item::new);
    /**
     * The factory runs immediately during registration, so FOX must already be assigned; static
     * fields initialize in declaration order, which guarantees it here.
     */
    public static final Item FOX_EGG =
            item("cryptid_fox_spawn_egg", p -> new SpawnEggItem(p.spawnEgg(FOX)));
    public static final Item HARE_EGG =
            item("cryptid_hare_spawn_egg", p -> new SpawnEggItem(p.spawnEgg(HARE)));

    /**
     * Builds the type with the same key it is registered under, so the type's own id and its
     * registry entry agree.
     */
    private static <T extends Entity> EntityType<T> entity(
            String name, EntityType.Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(
                Registries.ENTITY_TYPE, PelvanorTempest.id(name));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }

    /**
     * Hands the factory properties already carrying the item key, so each factory only adds
     * item-specific settings such as the spawn egg's entity type.
     */
    private static Item item(String name, Function<Item.Properties, Item> make) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        return Registry.register(BuiltInRegistries.ITEM, key,
                make.apply(new Item.Properties().setId(key)));
    }

    /**
     * The same id serves as registry key and as the event's sound location; a variable-range event
     * has no fixed hearing range.
     */
    private static SoundEvent sound(String name) {
        return Registry.register(BuiltInRegistries.SOUND_EVENT, PelvanorTempest.id(name),
                SoundEvent.createVariableRangeEvent(PelvanorTempest.id(name)));
    }

    // True for this mod's magicule mass blocks and condensed magicule.
    public static boolean mass(BlockState s) {
        // Checks the registry id rather than block instances, so every block of this mod whose
        // path starts with magicule_mass qualifies without being listed.
        Identifier id = BuiltInRegistries.BLOCK.getKey(s.getBlock());
        return id.getNamespace().equals("pelvanor_tempest")
                && (id.getPath().startsWith("magicule_mass")
                    || id.getPath().equals("condensed_magicule"));
    }

    /**
     * Spawn predicate shared by both mobs. Peaceful refuses every reason. Natural and
     * chunk-generation spawns additionally need a fluid-free position, a mass block directly
     * below, and fewer than most cryptids of the same type within radius blocks.
     */
    static boolean canSpawn(
            EntityType<? extends CryptidMob> type,
            ServerLevelAccessor level,
            EntitySpawnReason reason,
            BlockPos pos,
            RandomSource random,
            int most,
            int radius) {

        if (level.getDifficulty() == Difficulty.PEACEFUL) {
            return false;
        }
        if (reason == EntitySpawnReason.NATURAL
                || reason == EntitySpawnReason.CHUNK_GENERATION) {

            if (!level.getFluidState(pos).isEmpty()
                    || !mass(level.getBlockState(pos.below()))) {
                return false;
            }
            // Counts only mobs of the exact requested type inside the one-block box around pos
            // grown by radius on every side, so foxes never limit hares. With most 4 and radius 32
            // the box is 65 blocks wide, and a fifth fox is refused while four are inside it.
            var near = level.getEntitiesOfClass(CryptidMob.class, new AABB(pos).inflate(radius),
                    c -> c.getType() == type);
            return near.size() < most;
        }
        // Every other spawn reason skips the block and crowding checks.
        return true;
    }

    public static void register() {

        // Each living entity type needs default attributes registered before it can be spawned.
        FabricDefaultAttributeRegistry.register(FOX, CryptidFox.attributes());
        FabricDefaultAttributeRegistry.register(HARE, CryptidHare.attributes());

        SpawnPlacements.register(FOX, SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) ->
                        canSpawn(type, level, reason, pos, random, 4, 32));
        SpawnPlacements.register(HARE, SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, reason, pos, random) ->
                        canSpawn(type, level, reason, pos, random, 4, 32));

        // Weight 5 with groups of 1 to 2, added only to biomes carrying the matching tag.
        BiomeModifications.addSpawn(BiomeSelectors.tag(SPAWNS_FOX),
                MobCategory.MONSTER, FOX, 5, 1, 2);
        BiomeModifications.addSpawn(BiomeSelectors.tag(SPAWNS_HARE),
                MobCategory.MONSTER, HARE, 5, 1, 2);

        // Fires after any living entity dies. feed runs only when the killer is a cryptid other
        // than the dying entity itself and the death happens in a server level.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (source.getEntity() instanceof CryptidMob c && c != entity
                    && entity.level() instanceof ServerLevel level) {
                c.feed(level);
            }
        });

        ResourceKey<CreativeModeTab> items = ResourceKey.create(
                Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_items"));
        CreativeModeTabEvents.modifyOutputEvent(items).register(out -> {
            // Drop items are appended to the items tab in this array order, while the spawn eggs
            // go to the separate mobs tab below.
            for (Item i : new Item[] { PELT, FANG, CRYSTAL, FOX_STONE, HARE_STONE }) {
                out.accept(i);
            }
        });
        ResourceKey<CreativeModeTab> mobs = ResourceKey.create(
                Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_mobs"));
        CreativeModeTabEvents.modifyOutputEvent(mobs).register(out -> {
            out.accept(FOX_EGG);
            out.accept(HARE_EGG);
        });
    }
}
