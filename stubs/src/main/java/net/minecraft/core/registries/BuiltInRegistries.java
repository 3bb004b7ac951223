/** Stand-in for Minecraft's BuiltInRegistries: only what this mod uses; not the real library. Registries are maps. */
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.material.Fluid;

/**
 * Creates one registry per built-in kind when the class loads, and each enters Registry.ALL under
 * its key, so calling init only forces that loading. Here they hold only what code registers into
 * them, unlike the game's, which already hold its entries after bootstrap.
 */
public final class BuiltInRegistries {
    private BuiltInRegistries() {
    }

    private static final Identifier AIR = Identifier.withDefaultNamespace("air");
    private static final Identifier EMPTY = Identifier.withDefaultNamespace("empty");
    private static final Identifier PIG = Identifier.withDefaultNamespace("pig");

    public static final Registry<Attribute> ATTRIBUTE = new Registry<>(Registries.ATTRIBUTE);
    public static final Registry<MapCodec<? extends BiomeSource>> BIOME_SOURCE = new Registry<>(Registries.BIOME_SOURCE);
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK, AIR);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new Registry<>(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new Registry<>(Registries.CREATIVE_MODE_TAB);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = new Registry<>(Registries.DATA_COMPONENT_TYPE);
    public static final Registry<MapCodec<? extends DensityFunction>> DENSITY_FUNCTION_TYPE = new Registry<>(Registries.DENSITY_FUNCTION_TYPE);
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE, PIG);
    public static final Registry<MapCodec<? extends Feature>> FEATURE_TYPE = new Registry<>(Registries.FEATURE_TYPE);
    public static final Registry<Fluid> FLUID = new Registry<>(Registries.FLUID, EMPTY);
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM, AIR);
    public static final Registry<MapCodec<?>> PLACEMENT_MODIFIER_TYPE = new Registry<>(Registries.PLACEMENT_MODIFIER_TYPE);
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>(Registries.SOUND_EVENT);
    public static final Registry<StructurePieceType> STRUCTURE_PIECE = new Registry<>(Registries.STRUCTURE_PIECE);
    public static final Registry<MapCodec<?>> STRUCTURE_PLACEMENT = new Registry<>(Registries.STRUCTURE_PLACEMENT);
    public static final Registry<StructureType<?>> STRUCTURE_TYPE = new Registry<>(Registries.STRUCTURE_TYPE);

    /** Creates the built-in registries (a no-op once this class is loaded), so lookups by key find them. */
    public static void init() {
    }
}
